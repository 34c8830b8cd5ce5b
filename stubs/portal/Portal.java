/*
 * Stand-in for the community portal at http://www.life-portal.example/life,
 * which can't be had here. It serves, under /life/3g/, what the app asks of it:
 *   apk.txt                          the newest version (data/apk.txt)
 *   3g.apk                           the package file (data/3g.apk)
 *   job.php?job=msg&user_key=K&mid=M 0, or the first message of user K numbered above M as JSON
 *   pm.php?job=read&mid=M&user_key=K a page showing that message
 *   (nothing)                        the home page
 * Messages are read from data/messages.txt at each request, one a line:
 * number, user key, sender, title, separated by tabs (UTF-8). Its answers are GB2312.
 * Start: java stubs/portal/Portal.java DATA_FOLDER PORT
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Portal {

	static final String ROOT = "/life/3g/";
	static final Charset GB2312 = Charset.forName("GB2312");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("portal on http://127.0.0.1:" + server.getAddress().getPort() + ROOT);
	}

	// port 0 takes a free one
	public static HttpServer start(final File data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex, data);
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		return server;
	}

	static void serve(HttpExchange ex, File data) throws IOException {
		String name = ex.getRequestURI().getPath().substring(ROOT.length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (name.equals("apk.txt") || name.equals("3g.apk")) {
			File file = new File(data, name);
			if (!file.isFile()) {
				send(ex, 404, "text/plain", "not found".getBytes(GB2312));
			} else if (name.equals("apk.txt")) {
				send(ex, 200, "text/plain; charset=GB2312", Files.readString(file.toPath()).trim().getBytes(GB2312));
			} else {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
			}
		} else if (name.equals("job.php") && "msg".equals(q.get("job"))) {
			long mid = Long.parseLong(q.getOrDefault("mid", "0"));
			String[] m = message(data, q.get("user_key"), mid, false);
			String body = m == null ? "0"
				: "{\"mid\":\"" + m[0] + "\",\"title\":" + json(m[3]) + ",\"username\":" + json(m[2]) + "}";
			send(ex, 200, "text/plain; charset=GB2312", body.getBytes(GB2312));
		} else if (name.equals("pm.php") && "read".equals(q.get("job"))) {
			String[] m = message(data, q.get("user_key"), Long.parseLong(q.getOrDefault("mid", "0")), true);
			String body = m == null ? "<p>没有这条消息</p>"
				: "<h3>" + html(m[3]) + "</h3><p>发件人：" + html(m[2]) + "</p>";
			page(ex, m == null ? 404 : 200, body);
		} else if (name.isEmpty()) {
			page(ex, 200, "<h3>生活社区</h3><p>欢迎访问手机版</p>");
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(GB2312));
		}
	}

	// the first message of the user numbered above mid, or numbered mid when exact
	static String[] message(File data, String userKey, long mid, boolean exact) throws IOException {
		File file = new File(data, "messages.txt");
		if (userKey == null || !file.isFile()) {
			return null;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] m = line.split("\t", 4);
			if (m.length == 4 && m[1].equals(userKey)) {
				long n = Long.parseLong(m[0].trim());
				if (exact ? n == mid : n > mid) {
					return m;
				}
			}
		}
		return null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void page(HttpExchange ex, int status, String body) throws IOException {
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GB2312\"></head><body>"
			+ body + "</body></html>";
		send(ex, status, "text/html; charset=GB2312", html.getBytes(GB2312));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
