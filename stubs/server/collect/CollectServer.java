/*
 * Stand-in for the collection server and the TV-tracking server, on loopback.
 * GET /tvtracking?channel=..&priority=..&lifetime=.. answers the campaign as JSON, with "time"
 * now; without a channel it answers 404. Any other GET is a hit: its query is printed and kept.
 * Run by hand: java stubs/server/collect/CollectServer.java PORT
 */
package collect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CollectServer {
	/** Queries of the hits received, oldest first. */
	public final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();
	/** How many times /tvtracking was asked. */
	public final AtomicInteger tvTrackingRequests = new AtomicInteger();

	private final HttpServer server;

	public CollectServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				if (exchange.getRequestURI().getPath().equals("/tvtracking")) {
					tvTrackingRequests.incrementAndGet();
					Map<String, String> campaign = parse(query);
					if (!campaign.containsKey("channel")) {
						answer(exchange, 404, "");
						return;
					}
					campaign.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					answer(exchange, 200, toJson(campaign));
				} else {
					answer(exchange, 200, "");
					System.out.println("hit " + query);
					hits.add(String.valueOf(query));
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The decoded params of a query, in their order. */
	public static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String toJson(Map<String, String> values) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		CollectServer server = new CollectServer(Integer.parseInt(args[0]));
		System.out.println("CollectServer on http://127.0.0.1:" + server.getPort());
	}
}
