/*
 * Tests RestClient's login handling against a MockWebServer started fresh for each test, with the
 * client's credentials fixed as admin and secret. Queued responses are served in order, so each
 * test's enqueue sequence decides what the login and resource calls receive, and takeRequest()
 * reads the recorded requests back in that same order. The tests cover explicit authenticate(),
 * the new login and retry after a 401, a refused re-login, a refused retry, and connection reuse
 * shown by per-connection sequence numbers.
 */
package co.talvinia.sdk.restapi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.util.HttpBuilder;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class RestClientTest
{
	private static final String LOGIN_PATH = "/api/v1/accounts/login";
	/**
	 * Canned login reply; its UTC timestamp must come back from authenticate() as the same
	 * Instant.
	 */
	private static final String LOGIN_OK = "{\"jwtToken\":\"tok-1\",\"expirationTimestamp\":\"2026-12-12T06:00:00Z\"}";

	private MockWebServer server;
	private RestClient client;
	private HttpUrl url;

	@BeforeEach
	public void start() throws Exception
	{
		server = new MockWebServer();
		server.start();
		client = new RestClient(server.getHostName(), server.getPort(), "admin", "secret");
		url = HttpBuilder.buildHttpUrl(server.getHostName(), server.getPort(), "api/v1/domains");
	}

	@AfterEach
	public void stop() throws Exception
	{
		server.shutdown();
	}

	@Test
	public void authenticatePostsCredentialsAndNextCallSendsToken() throws Exception
	{
		server.enqueue(new MockResponse().setBody(LOGIN_OK));
		// An empty 200 for the follow-up GET that checks the bearer header.
		server.enqueue(new MockResponse());

		AuthResponseModel auth = client.authenticate();

		assertEquals("tok-1", auth.getJwtToken());
		assertEquals(Instant.parse("2026-12-12T06:00:00Z"), auth.getExpirationTimestamp().toInstant());
		RecordedRequest login = server.takeRequest();
		assertEquals("POST", login.getMethod());
		assertEquals(LOGIN_PATH, login.getPath());
		// The serialized login model sends accountName and accountPassword, in that order.
		assertEquals("{\"accountName\":\"admin\",\"accountPassword\":\"secret\"}", login.getBody().readUtf8());

		client.get(url, Optional.empty()).close();
		assertEquals("Bearer tok-1", server.takeRequest().getHeader("AUTHORIZATION"));
	}

	@Test
	public void refusedLoginThrowsRemoteServiceException() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
		server.enqueue(new MockResponse());

		assertThrows(RemoteServiceException.class, client::authenticate);
		client.get(url, Optional.empty()).close();
		// Discards the recorded, refused login.
		server.takeRequest();
		// MockWebServer numbers requests on each connection from 0, so sequence number 1 means the
		// GET reused the refused login's connection instead of opening a new one.
		assertEquals(1, server.takeRequest().getSequenceNumber(), "the refused login's connection is reused");
	}

	@Test
	public void unauthorizedCallLogsInAndIsSentAgain() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
		// Connection: close drops the login's connection after it answers, so a sequence number of
		// 1 on the repeated request can only come from the connection that carried the first 401.
		server.enqueue(new MockResponse().setBody(LOGIN_OK).setHeader("Connection", "close"));
		server.enqueue(new MockResponse().setBody("ok"));

		Response response = client.get(url, Optional.empty());

		assertEquals(200, response.code());
		assertEquals("ok", response.body().string());
		// Skips the first, refused resource request.
		server.takeRequest();
		assertEquals(LOGIN_PATH, server.takeRequest().getPath());
		RecordedRequest repeated = server.takeRequest();
		assertEquals("/api/v1/domains", repeated.getPath());
		assertEquals(1, repeated.getSequenceNumber(), "the 401's connection is reused");
		assertEquals("Bearer tok-1", repeated.getHeader("AUTHORIZATION"));
	}

	@Test
	public void refusedReloginReturnsThe401() throws Exception
	{
		// The resource call and the login both get 401.
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse().setResponseCode(401));

		Response response = client.get(url, Optional.empty());

		assertEquals(401, response.code());
		// Only two requests reach the server, and a 401 Response comes back rather than an
		// exception, so no retry follows a refused re-login.
		assertEquals(2, server.getRequestCount());
	}

	@Test
	public void second401ThrowsRemoteServiceExceptionFromEveryVerb() throws Exception
	{
		AtomicInteger resourceCalls = new AtomicInteger();
		// Answering by path instead of from a queue makes every login succeed and every resource
		// call get 401, however many requests a verb sends.
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				if(LOGIN_PATH.equals(request.getPath()))
					return new MockResponse().setBody(LOGIN_OK);
				resourceCalls.incrementAndGet();
				return new MockResponse().setResponseCode(401);
			}
		});
		RequestBody body = HttpBuilder.buildJsonRequestBody("{}");
		List<Executable> verbs = List.of(
				() -> client.head(url, Optional.empty()),
				() -> client.get(url, Optional.empty()),
				() -> client.post(url, body, Optional.empty()),
				() -> client.delete(url, Optional.empty(), null),
				() -> client.put(url, body, Optional.empty()));

		for(Executable verb : verbs)
		{
			assertThrows(RemoteServiceException.class, verb);
			// Two resource calls per verb: the first 401, then a single retry after a successful
			// login, whose 401 becomes the exception. getAndSet(0) resets the count before the
			// next verb.
			assertEquals(2, resourceCalls.getAndSet(0));
		}
	}
}
