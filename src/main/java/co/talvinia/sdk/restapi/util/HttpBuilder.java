package co.talvinia.sdk.restapi.util;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds the urls and request bodies that RestApi sends.
 */
public class HttpBuilder
{
	/**
	 * The charset is sent as part of Content-Type, and the tests compare that header literally.
	 */
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * Gives "http://host:port/" followed by the path, whose slashes separate its segments.
	 */
	public static HttpUrl buildHttpUrl(String host, int port, String path)
	{
		// The scheme is always http, so this never builds an https url.
		return new HttpUrl.Builder()
				.scheme("http")
				.host(host)
				.port(port)
				.addPathSegments(path)
				.build();
	}

	public static RequestBody buildJsonRequestBody(String json)
	{
		return RequestBody.create(json, JSON);
	}
}
