/*
 * Drives one RestClient against a running service: a GET and then a POST on the domains url, an
 * explicit authenticate() whose token expiry is printed, and finally a GET from a second client
 * whose password was altered. Each Response sits in try-with-resources, so its body is closed once
 * printed.
 */
package co.talvinia.sdk.restapi.example;

import co.talvinia.sdk.restapi.rest.RestClient;
import co.talvinia.sdk.restapi.util.HttpBuilder;

import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Runs RestClient against an authentication service: java stubs/AuthServerStub.java stands in for
 * one. Arguments: host, port, account and password.
 */
public class RestClientExample
{
	public static void main(String[] args) throws Exception
	{
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		RestClient client = new RestClient(host, port, args[2], args[3]);
		HttpUrl url = HttpBuilder.buildHttpUrl(host, port, "api/v1/domains");

		// No authenticate() call comes before this GET or the POST below, so their printed codes
		// show how RestClient handles calls made without a prior login.
		try(Response response = client.get(url, Optional.empty()))
		{
			System.out.println("GET before login: " + response.code() + " " + response.body().string());
		}
		try(Response response = client.post(url, HttpBuilder.buildJsonRequestBody("{\"name\":\"example\"}"), Optional.empty()))
		{
			System.out.println("POST: " + response.code() + " " + response.body().string());
		}
		System.out.println("authenticate() token expires at " + client.authenticate().getExpirationTimestamp());

		// Appending "-wrong" makes this client's password differ from the one the server accepts,
		// so the printed code shows what get() gives back after a refused login.
		RestClient wrongPassword = new RestClient(host, port, args[2], args[3] + "-wrong");
		try(Response response = wrongPassword.get(url, Optional.empty()))
		{
			System.out.println("GET with a wrong password: " + response.code());
		}
	}
}
