/*
 * Tests RestApi on its own against a local MockWebServer. One test checks that a PUT carries its
 * method, path, extra header, JSON content type and body, and that a 404 comes back as an ordinary
 * Response. The other checks that a refused connection surfaces as RemoteServiceException.
 */
package co.talvinia.sdk.restapi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.util.HttpBuilder;

import java.net.ServerSocket;
import java.util.Optional;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

public class RestApiTest
{
	@Test
	public void sendsRequestAndReturnsNon2xxAsResponse() throws Exception
	{
		try(MockWebServer server = new MockWebServer())
		{
			server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
			HttpUrl url = HttpBuilder.buildHttpUrl(server.getHostName(), server.getPort(), "api/v1/domains");

			Response response = new RestApi().put(url, HttpBuilder.buildJsonRequestBody("{\"name\":\"d\"}"),
					Optional.of(Headers.of("X-Trace", "7")));

			assertEquals(404, response.code());
			assertEquals("missing", response.body().string());
			RecordedRequest request = server.takeRequest();
			assertEquals("PUT", request.getMethod());
			assertEquals("/api/v1/domains", request.getPath());
			assertEquals("7", request.getHeader("X-Trace"));
			// The charset suffix comes from the media type HttpBuilder attaches to every JSON body
			// it builds.
			assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
			assertEquals("{\"name\":\"d\"}", request.getBody().readUtf8());
		}
	}

	@Test
	public void refusedConnectionThrowsRemoteServiceException() throws Exception
	{
		int port;
		// Port 0 asks the OS for a free port; closing the socket at once leaves that port with no
		// listener, so the GET is refused.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		HttpUrl url = HttpBuilder.buildHttpUrl("127.0.0.1", port, "api");

		assertThrows(RemoteServiceException.class, () -> new RestApi().get(url, Optional.empty()));
	}
}
