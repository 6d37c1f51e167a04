import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the crash-report server, which cannot be had here. Run: java stubs/CrashServer.java [port]
 * (default 8080). Takes POST /cpi/crash, prints each report with its action, and answers {"en":0}
 * for a JSON body and {"en":1} otherwise.
 */
public class CrashServer {

	static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null|[{}\\[\\]:,])");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cpi/crash", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getQuery();
			System.out.println(exchange.getRequestMethod() + " action=" + (query == null ? "" : query.replace("action=", "")) + " " + body);
			boolean json = exchange.getRequestMethod().equals("POST") && isJson(body);
			byte[] reply = ("{\"en\":" + (json ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("crash server on http://127.0.0.1:" + port + "/cpi/crash");
	}

	static boolean isJson(String text) {
		Matcher m = TOKEN.matcher(text);
		int[] pos = {0};
		try {
			value(m, pos, next(m, pos));
			return text.substring(pos[0]).trim().isEmpty();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	static String next(Matcher m, int[] pos) {
		if (!m.find(pos[0]) || m.start() != pos[0]) {
			throw new IllegalStateException("bad token at " + pos[0]);
		}
		pos[0] = m.end();
		return m.group(1);
	}

	static void value(Matcher m, int[] pos, String token) {
		if (token.equals("{") || token.equals("[")) {
			String close = token.equals("{") ? "}" : "]";
			String t = next(m, pos);
			while (!t.equals(close)) {
				if (close.equals("}")) {
					if (!t.startsWith("\"") || !next(m, pos).equals(":")) {
						throw new IllegalStateException("bad member");
					}
					t = next(m, pos);
				}
				value(m, pos, t);
				t = next(m, pos);
				if (t.equals(",")) {
					if ((t = next(m, pos)).equals(close)) {
						throw new IllegalStateException("trailing comma");
					}
				} else if (!t.equals(close)) {
					throw new IllegalStateException("bad list");
				}
			}
		} else if (":,}]".contains(token)) {
			throw new IllegalStateException("unexpected " + token);
		}
	}
}
