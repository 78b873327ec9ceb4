/*
 * RankServer: a plain stand-in for the game's score server, which is not available here.
 * It is not a rebuild of that server; it only answers the rank queries the app makes,
 * keeping submitted scores in memory per level.
 *
 * Start:   java stubs/RankServer.java PORT
 *
 * The app's URLs (http://api.example/... and http://api.puzzles.example/...) stay as they are;
 * the JVM reaches this server through its standard proxy setting:
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 * Requests then arrive in absolute form (GET http://api.example/bridges/rankquery/1?... HTTP/1.1).
 *
 * /bridges/rankquery/{level}?time=T[&eff=E&name=N&key=K]
 *   GET  answers the rank time T would hold on that level, recording nothing.
 *   POST records the score, then answers its rank.
 * Rank = 1 + number of recorded scores on that level with a strictly smaller time.
 * The answer is the number as plain text; a request without level or time gets 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

	record Score(long time, String eff, String name) {}

	private static final Map<Integer, List<Score>> scores = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bridges/rankquery/", RankServer::handle);
		server.start();
		System.out.println("RankServer listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			// getRequestURI() is the request target as sent, absolute when it came via a proxy
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = null;
			Integer level = null;
			Long time = null;
			try {
				query = parseQuery(ex.getRequestURI().getRawQuery());
				level = Integer.valueOf(path.substring("/bridges/rankquery/".length()));
				time = Long.valueOf(query.get("time"));
			} catch (RuntimeException e) {
			}
			if (level == null || time == null || !(method.equals("GET") || method.equals("POST"))) {
				reply(ex, 400, "bad request");
				return;
			}
			int rank;
			synchronized (scores) {
				List<Score> list = scores.computeIfAbsent(level, k -> new ArrayList<>());
				if (method.equals("POST"))
					list.add(new Score(time, query.get("eff"), query.get("name")));
				rank = 1;
				for (Score s : list)
					if (s.time() < time)
						rank++;
			}
			reply(ex, 200, Integer.toString(rank));
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
