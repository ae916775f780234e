/*
 * A STAND-IN for the ad server, which can't be had here; it is compiled with the tests only.
 * An HTTP server on 127.0.0.1 (a free port) with three paths:
 *   /ads    an ad request, AES-encrypted with the project's AESUtility: it answers, encrypted, the
 *           request's count of ads, each made from the request's ad id and type, with a title, a text
 *           and a landing url of its own;
 *   /track  ad tracking urls: each GET is kept and answered 200;
 *   /rtlog  the real-time log: the signature is checked with AdURLSecret and the record decrypted and
 *           kept; it answers {"result":200}, or {"result":403} when the signature does not match.
 */
package com.android.aserver.stub;

import com.android.aserver.util.AESUtility;
import com.android.aserver.util.AdURLSecret;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStub {

	private final HttpServer mServer;
	/** the path and query of each tracking GET */
	public final List<String> trackedUrls = new CopyOnWriteArrayList<>();
	/** each real-time log record, decrypted */
	public final List<JSONObject> logs = new CopyOnWriteArrayList<>();

	public AdServerStub() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/ads", exchange -> handle(exchange, () -> encode(ads(new JSONObject(decode(read(exchange)))))));
		mServer.createContext("/track", exchange -> handle(exchange, () -> {
			trackedUrls.add(exchange.getRequestURI().toString());
			return "";
		}));
		mServer.createContext("/rtlog", exchange -> handle(exchange, () -> rtlog(new JSONObject(read(exchange)))));
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	private String ads(JSONObject request) throws Exception {
		JSONArray ads = new JSONArray();
		for (int i = 0; i < request.getInt("count"); i++) {
			String id = request.getString("adid") + "-" + request.getInt("adtype") + "-" + i;
			ads.put(new JSONObject().put("title", "Ad " + id).put("body", "The text of ad " + id)
					.put("url", url("/landing/" + id)));
		}
		return new JSONObject().put("ads", ads).toString();
	}

	private String rtlog(JSONObject post) throws Exception {
		String signature = new AdURLSecret().generateSignature(String.valueOf(post.getLong("timestamp")),
				post.getString("appId"));
		if (!signature.equals(post.getString("signature"))) {
			return "{\"result\":403}";
		}
		logs.add(new JSONObject(decode(post.getString("json"))));
		return "{\"result\":200}";
	}

	private interface Answer {
		String get() throws Exception;
	}

	private static void handle(HttpExchange exchange, Answer answer) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = answer.get().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			status = 500;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String encode(String text) throws Exception {
		return AESUtility.encode(text, AESUtility.PKEY_ENGINE, AESUtility.PSECRETS.get(AESUtility.PKEY_ENGINE),
				AESUtility.IV.get(AESUtility.PKEY_ENGINE));
	}

	private static String decode(String text) throws Exception {
		return AESUtility.decode(text, AESUtility.PKEY_ENGINE, AESUtility.PSECRETS.get(AESUtility.PKEY_ENGINE),
				AESUtility.IV.get(AESUtility.PKEY_ENGINE));
	}
}
