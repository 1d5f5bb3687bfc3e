/*
 * A plain stand-in for the authentication service that RestClient logs in to, not a rebuild of it:
 * one account, random tokens kept in memory, and any other call made with such a token echoed back.
 *
 * Run: java stubs/AuthServerStub.java PORT ACCOUNT PASSWORD   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServerStub
{
	private static final String LOGIN_PATH = "/api/v1/accounts/login";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException
	{
		String account = args[1];
		String password = args[2];
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if(method.equals("POST") && path.equals(LOGIN_PATH))
			{
				if(!account.equals(field(body, "accountName")) || !password.equals(field(body, "accountPassword")))
				{
					send(exchange, 401, null);
					return;
				}
				byte[] random = new byte[24];
				RANDOM.nextBytes(random);
				String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
				TOKENS.add(token);
				Instant expiry = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
				send(exchange, 200, "{\"jwtToken\":\"" + token + "\",\"expirationTimestamp\":\"" + expiry + "\"}");
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if(authorization == null || !authorization.startsWith("Bearer ")
					|| !TOKENS.contains(authorization.substring("Bearer ".length())))
				send(exchange, 401, null);
			else
				send(exchange, 200, "{\"method\":\"" + method + "\",\"path\":\"" + escape(path)
						+ "\",\"body\":\"" + escape(body) + "\"}");
		});
		server.start();
		System.out.println("AuthServerStub listening on 127.0.0.1:" + args[0]);
	}

	/** The string value of the first field of that name in the body, or null when it has none. */
	private static String field(String json, String name)
	{
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static void send(HttpExchange exchange, int code, String json) throws IOException
	{
		byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		boolean noBody = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, noBody ? -1 : bytes.length);
		if(!noBody)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
