// Stand-in for the IP2Location download site (https://www.ip2location.com/download), which is not
// reachable here. It serves on loopback the databases put into it, zipped, to requests carrying its
// one token, and answers as the site does: a text reply "INVALID TOKEN" for another token and "NO
// PERMISSION" for a file it does not hold. The system property ip2location.downloadUrl points the
// service at getUrl().
package com.ip2location.www;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DownloadSite implements AutoCloseable {

	private final HttpServer server;

	private final String token;

	/** The zipped files by their code, e.g. DB11LITEBIN. */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	private final AtomicInteger downloads = new AtomicInteger();

	public DownloadSite(String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/download", this::handle);
		server.start();
	}

	/**
	 * Holds a database under its code, zipped as one entry of the name.
	 */
	public void put(String code, String entryName, byte[] bin) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(entryName));
			out.write(bin);
		}
		files.put(code, zip.toByteArray());
	}

	/**
	 * @return the URL of the download, without query
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/download";
	}

	/**
	 * @return the number of download requests answered
	 */
	public int getDownloadCount() {
		return downloads.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		byte[] zip = files.get(String.valueOf(query.get("file")));
		downloads.incrementAndGet();
		if (!token.equals(query.get("token"))) {
			reply(exchange, "text/plain", "INVALID TOKEN".getBytes(StandardCharsets.US_ASCII));
		} else if (zip == null) {
			reply(exchange, "text/plain", "NO PERMISSION".getBytes(StandardCharsets.US_ASCII));
		} else {
			reply(exchange, "application/zip", zip);
		}
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
