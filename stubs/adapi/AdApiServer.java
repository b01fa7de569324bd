// Stand-in for the ad API server: serves /v1/init.json, /v2/ad.json and /v2/beacon.json on loopback
// (the JDK's HTTP server), answering from adapi.json beside it, and records the beacons it gets.
package adapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdApiServer {
	public static class Beacon {
		public final String event, placement, deviceInfo;

		Beacon(String event, String placement, String deviceInfo) {
			this.event = event;
			this.placement = placement;
			this.deviceInfo = deviceInfo;
		}

		public String toString() {
			return event + " " + placement + " [" + deviceInfo + "]";
		}
	}

	private final JSONObject apps;
	private final HttpServer server;
	public final List<Beacon> beacons = new CopyOnWriteArrayList<Beacon>();

	public AdApiServer() throws Exception {
		try (InputStream in = AdApiServer.class.getResourceAsStream("adapi.json")) {
			apps = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("apps");
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/init.json", e -> answer(e, () -> init(query(e))));
		server.createContext("/v2/ad.json", e -> answer(e, () -> ad(e, query(e))));
		server.createContext("/v2/beacon.json", e -> answer(e, () -> {
			Map<String, String> q = query(e);
			beacons.add(new Beacon(q.get("event"), q.get("placement"), e.getRequestHeaders().getFirst("Device-Info")));
			return new JSONObject().put("status", "success");
		}));
		server.start();
	}

	// The address to give the SDK in the coronaads.api.base setting.
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject init(Map<String, String> q) throws Exception {
		JSONObject app = apps.optJSONObject(String.valueOf(q.get("api_key")));
		if (app == null) {
			return new JSONObject().put("status", "error");
		}
		JSONArray placements = new JSONArray();
		for (int i = 0; i < app.getJSONArray("placements").length(); i++) {
			JSONObject place = new JSONObject(app.getJSONArray("placements").getJSONObject(i).toString());
			place.remove("ad");
			placements.put(place);
		}
		JSONObject data = new JSONObject().put("fan", app.getJSONObject("fan")).put("placements", placements);
		return new JSONObject().put("status", "success").put("data", data);
	}

	// The placement's ad, or null (an empty answer) when it has none; an ad given as a status only
	// answers that status.
	private JSONObject ad(HttpExchange e, Map<String, String> q) throws Exception {
		JSONObject app = apps.optJSONObject(String.valueOf(q.get("api_key")));
		JSONArray placements = app == null ? new JSONArray() : app.getJSONArray("placements");
		for (int i = 0; i < placements.length(); i++) {
			JSONObject ad = placements.getJSONObject(i).optJSONObject("ad");
			if (ad != null && placements.getJSONObject(i).getString("slug").equals(q.get("placement"))) {
				if (ad.has("status")) {
					return new JSONObject().put("status", ad.getString("status"));
				}
				e.getResponseHeaders().set("X-Network-Ident", ad.getString("id"));
				JSONObject data = new JSONObject().put("size", ad.getString("size")).put("content", ad.getString("content"));
				return new JSONObject().put("status", "success").put("data", data);
			}
		}
		return null;
	}

	private interface Answer {
		JSONObject get() throws Exception;
	}

	private static void answer(HttpExchange e, Answer answer) throws IOException {
		JSONObject body;
		try {
			body = answer.get();
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		if (body == null) {
			e.sendResponseHeaders(204, -1);
		} else {
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			e.getResponseHeaders().set("Content-Type", "application/json");
			e.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = e.getResponseBody()) {
				out.write(bytes);
			}
		}
		e.close();
	}

	private static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = e.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}
}
