package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the licence server of the PRO version (UpdateService.UPDATE_URL_PRO), written from
 * LoginUtility.sendLoginRequest and isCorrectlyLoggedIn. It answers the login request, a POST of
 * {@code get_version.asp} with a url-encoded form (ISO-8859-1, as UrlEncodedFormEntity sends it) whose
 * {@code nome_utente} and {@code numero_serie} are the MD5 of the lower-case user name and of the serial
 * number, followed by the V3-coded device data. It holds no accounts and makes no key: every login is
 * refused with {@code ERRORE 101} (unknown user name or serial number), the refusal LoginUtility and
 * AccountActivity know, so no answer it gives passes isCorrectlyLoggedIn. Other requests get 404.
 * It counts the login requests and keeps the named fields of the last one.
 */
public class LicenceServer {

	/** The refusal for an unknown user name or serial number (LoginUtility.LOGIN_RESPONSE_ERROR_USERDATA). */
	private static final String REFUSAL_USERDATA = "ERRORE 101";

	private static HttpServer server;
	private static final AtomicInteger requests = new AtomicInteger();
	private static volatile Map<String, String> lastLogin = Collections.emptyMap();

	/** Starts the server on an ephemeral port of 127.0.0.1, once, and returns url(). */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", LicenceServer::handle);
			server.start();
		}
		return url();
	}

	/** The address to put in UPDATE_URL_PRO, ending with '/'. */
	public static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** How many login requests the server has received since it started. */
	public static int requests() {
		return requests.get();
	}

	/** The named fields (nome_utente, numero_serie, virit, scan) of the last login request. */
	public static Map<String, String> lastLogin() {
		return lastLogin;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/get_version.asp")
				|| !exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		lastLogin = fields;
		requests.incrementAndGet();

		// No account is known, so the user name and serial number never match one.
		byte[] body = REFUSAL_USERDATA.getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Licence server on " + start() + " (set UpdateService.UPDATE_URL_PRO to it)");
	}
}
