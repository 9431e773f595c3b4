/*
 * Stand-in for the app's registration backend, which cannot be had here: a small HTTP server on
 * this machine's loopback address. POST /register records the form's regId under its prjId,
 * POST /unregister drops it again; both answer 200 with a line that says what was done.
 * Start: java stubs/backend/RegistrationBackend.java [port]   (port 8765 by default, as the app's
 * URL settings say)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationBackend {
	final Map<String, Set<String>> registered = new ConcurrentHashMap<>();
	final HttpServer server;

	public RegistrationBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", exchange -> answer(exchange, true));
		server.createContext("/unregister", exchange -> answer(exchange, false));
		server.start();
	}

	/** The registration IDs recorded under a project (sender) ID. */
	public Set<String> registered(String prjId) {
		return registered.getOrDefault(prjId, ConcurrentHashMap.newKeySet());
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange, boolean register) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String regId = form.get("regId"), prjId = form.get("prjId");
		int status = 200;
		String reply;
		if (!"POST".equals(exchange.getRequestMethod()) || regId == null || prjId == null) {
			status = 400;
			reply = "POST regId and prjId";
		} else if (register) {
			registered.computeIfAbsent(prjId, k -> ConcurrentHashMap.newKeySet()).add(regId);
			reply = "registered " + regId + " for " + prjId;
		} else {
			registered(prjId).remove(regId);
			reply = "unregistered " + regId + " for " + prjId;
		}
		System.out.println(reply);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new RegistrationBackend(port);
		System.out.println("Registration backend listening on http://localhost:" + port);
	}
}
