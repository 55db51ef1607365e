/*
 * Stand-in for the log server that the SDK reports to. It takes any "*.php" path, checks the
 * flag against MD5(data + time + "YOUR_SIGN_KEY"), prints the endpoint and the data, and answers
 * "1" when the flag holds and "-1" when it does not.
 * Run it with: java stubs/com/welvaren/logserver/LogServer.java [port]   (8080 by default)
 */
package com.welvaren.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogServer {

	/** One report as the server took it. */
	public static final class Report {
		public final String endpoint;
		public final String data;
		public final boolean signed;

		Report(String endpoint, String data, boolean signed) {
			this.endpoint = endpoint;
			this.data = data;
			this.signed = signed;
		}
	}

	/** The reports in the order they arrived. */
	public final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
	private final HttpServer server;

	/** Starts serving on port; 0 takes a free one. */
	public LogServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(1);
		if (endpoint.endsWith(".php")) {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> form = new HashMap<>();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String data = form.getOrDefault("data", "");
			boolean signed = md5(data + form.getOrDefault("time", "") + "YOUR_SIGN_KEY")
					.equals(form.get("flag"));
			System.out.println(endpoint + " " + data);
			reply(exchange, 200, signed ? "1" : "-1");
			reports.add(new Report(endpoint, data, signed));
		} else {
			reply(exchange, 404, "-1");
		}
	}

	private static void reply(HttpExchange exchange, int status, String reply) throws IOException {
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new LogServer(port);
		System.out.println("log server on port " + port);
	}

}
