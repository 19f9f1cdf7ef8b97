/*
 * Stand-in for the app's update server, for running and testing the app here; it is not the real service.
 *   POST /game2048/getUpdateInfo  answers the form field app_id from DIR/<app_id>.properties
 *                                 (app_ver, app_desc, is_update, archive), or header code 1 when there is none
 *   GET  /files/<name>            serves DIR/<name>; "Range: bytes=a-b" answers 206 with those bytes
 * Run: java stubs/update/UpdateServer.java PORT DIR   (listens on 127.0.0.1 only)
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/game2048/getUpdateInfo");
	}

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/game2048/getUpdateInfo", ex -> answerUpdateInfo(ex, dir));
		server.createContext("/files/", ex -> serveFile(ex, dir));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void answerUpdateInfo(HttpExchange ex, File dir) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String appId = form.get("app_id");
		File release = new File(dir, appId + ".properties");
		String json = "{\"__header\":{\"code\":1}}";
		if (appId != null && release.isFile()) {
			Properties p = new Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(release), StandardCharsets.UTF_8)) {
				p.load(in);
			}
			InetSocketAddress self = ex.getLocalAddress();
			String url = "http://" + self.getAddress().getHostAddress() + ":" + self.getPort() + "/files/" + p.getProperty("archive");
			json = "{\"__header\":{\"code\":0},\"app_ver\":" + quote(p.getProperty("app_ver")) + ",\"app_url\":" + quote(url)
					+ ",\"app_desc\":" + quote(p.getProperty("app_desc")) + ",\"is_update\":" + quote(p.getProperty("is_update")) + "}";
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void serveFile(HttpExchange ex, File dir) throws IOException {
		File file = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			send(ex, 404, new byte[0]);
			return;
		}
		long length = file.length();
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
			return;
		}
		String[] bounds = range.replace("bytes=", "").split("-", -1);
		long first = Long.parseLong(bounds[0].trim());
		long last = bounds[1].isBlank() ? length - 1 : Math.min(Long.parseLong(bounds[1].trim()), length - 1);
		if (first > last) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
			send(ex, 416, new byte[0]);
			return;
		}
		byte[] part = new byte[(int) (last - first + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(first);
			raf.readFully(part);
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		send(ex, 206, part);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
