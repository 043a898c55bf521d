/*
 * Stand-in for the coupon app's API server and image host (NetConfig.serverRootAddr and
 * serverResourceAddr), which can't be had here: a small working replacement on the JDK's
 * com.sun.net.httpserver. It answers the app's API calls from the stores, coupons and offered
 * update in stubs/data, serves the images and the update APK under stubs/data/res, records every
 * call and writes each coupon mail to an outbox folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

	private final File dataDir;
	private final File outbox;
	private final JSONArray stores;
	private final JSONArray coupons;
	private final JSONObject update;
	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private final HttpServer server;
	private int mailCount;

	/** Starts on the loopback address; port 0 takes a free one. */
	public StubServer(File dataDir, File outbox, int port) throws IOException, JSONException {
		this.dataDir = dataDir;
		this.outbox = outbox;
		stores = new JSONArray(read(new File(dataDir, "stores.json")));
		coupons = new JSONArray(read(new File(dataDir, "coupons.json")));
		update = new JSONObject(read(new File(dataDir, "update.json")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api", this::api);
		server.createContext("/res/", this::resource);
		server.start();
	}

	public String rootAddr() {
		return base() + "api";
	}

	public String resourceAddr() {
		return base() + "res/";
	}

	/** The params of every call of this api so far, oldest first. */
	public synchronized List<JSONObject> received(String api) {
		List<JSONObject> calls = received.get(api);
		return calls == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(calls);
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : read(exchange.getRequestBody().readAllBytes()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String api = String.valueOf(form.get("api"));
		String host = exchange.getRequestHeaders().getFirst("Host");
		String resources = (host == null ? base() : "http://" + host + "/") + "res/";
		JSONObject answer;
		try {
			JSONObject param = new JSONObject(String.valueOf(form.get("param")));
			synchronized (this) {
				if (!received.containsKey(api)) {
					received.put(api, new ArrayList<JSONObject>());
				}
				received.get(api).add(param);
			}
			answer = answer(api, param, resources);
		} catch (JSONException e) {
			answer = error("1", "param is not JSON: " + e.getMessage());
		}
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private JSONObject answer(String api, JSONObject param, String resources) throws JSONException {
		switch (api) {
		case "Coupon.StoreList":
			return ok(page(stores, null, param, resources));
		case "Coupon.CouponList":
			return ok(page(coupons, param.getString("store"), param, resources));
		case "Coupon.OnClickCoupon":
		case "Device.ReportInfo":
			return ok("");
		case "Service.GetUpdate":
			return ok(update(param, resources));
		case "Service.SendCouponMail":
			return sendMail(param);
		case "Service.SendFeedback":
			return param.optString("feedback").trim().isEmpty() ? error("3", "empty feedback") : ok("");
		default:
			return error("1", "unknown api: " + api);
		}
	}

	/** The items of that store (all items when store is null) from offset, at most count. */
	private JSONArray page(JSONArray items, String store, JSONObject param, String resources) throws JSONException {
		int offset = param.getInt("offset");
		int count = param.getInt("count");
		JSONArray page = new JSONArray();
		int index = 0;
		for (int i = 0; i < items.length() && page.length() < count; i++) {
			JSONObject item = items.getJSONObject(i);
			if (store != null && !store.equals(item.getString("store"))) {
				continue;
			}
			if (index++ < offset) {
				continue;
			}
			JSONObject out = new JSONObject(item.toString());
			if (store == null) {
				out.put("url", resources + out.remove("icon"));
			} else {
				out.put("img", resources + "coupon/" + item.getString("_id") + ".jpg");
			}
			page.put(out);
		}
		return page;
	}

	private JSONObject update(JSONObject param, String resources) throws JSONException {
		JSONObject detail = new JSONObject();
		boolean newer = update.getString("package_name").equals(param.optString("package_name"))
				&& update.getInt("version_code") > param.getInt("version_code");
		detail.put("updateable", String.valueOf(newer));
		if (newer) {
			detail.put("version_code", String.valueOf(update.getInt("version_code")));
			detail.put("url", resources + update.getString("file"));
			detail.put("title", update.getString("title"));
			detail.put("content", update.getString("content"));
		}
		return detail;
	}

	private JSONObject sendMail(JSONObject param) throws JSONException {
		String to = param.optString("send_to");
		if (!ADDRESS.matcher(to).matches()) {
			return error("2", "bad address");
		}
		JSONObject coupon = null;
		for (int i = 0; i < coupons.length(); i++) {
			if (coupons.getJSONObject(i).getString("_id").equals(param.optString("cid"))) {
				coupon = coupons.getJSONObject(i);
			}
		}
		if (coupon == null) {
			return error("4", "unknown coupon");
		}
		String mail = "To: " + to + "\nReply-To: " + param.optString("reply_to") + "\nSubject: " + coupon.getString("title")
				+ "\n\n" + coupon.getString("desc") + "\n" + coupon.getString("endtime") + "\n" + param.optString("url") + "\n";
		try {
			outbox.mkdirs();
			synchronized (this) {
				Files.write(new File(outbox, "mail-" + (++mailCount) + "-" + coupon.getString("_id") + ".txt").toPath(),
						mail.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			return error("5", "outbox: " + e.getMessage());
		}
		return ok("");
	}

	private void resource(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/res/".length());
		File file = new File(new File(dataDir, "res"), path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()), path.endsWith(".apk")
					? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png" : "image/jpeg");
		}
	}

	private static JSONObject ok(Object detail) throws JSONException {
		return new JSONObject().put("err_code", "0").put("detail", detail);
	}

	private static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("err_code", code).put("detail", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(File file) throws IOException {
		return read(Files.readAllBytes(file.toPath()));
	}

	private static String read(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Runs alone: args are the port (default 0, a free one) and the outbox folder. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File outbox = new File(args.length > 1 ? args[1] : "target/stub-outbox");
		StubServer stub = new StubServer(new File("stubs/data"), outbox, port);
		System.out.println("API:       " + stub.rootAddr());
		System.out.println("Resources: " + stub.resourceAddr());
		System.out.println("Outbox:    " + outbox.getAbsolutePath());
	}
}
