/*
 * Both public calls go through request. It opens a connection, applies the timeouts and headers,
 * streams any body and checks the status. It then copies the answer out and always disconnects at
 * the end, even when it throws.
 */
package com.android.aserver.engine.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP over HttpURLConnection. A failed connection or an error status throws an IOException.
 */
public class EasyHttp {

	/**
	 * Milliseconds, used for both connecting and reading: 15000 ms is 15 seconds.
	 */
	private static final int TIMEOUT = 15000;

	/** GETs url; the answer goes to out, when there is one. */
	public static void get(String url, OutputStream out, Map<String, String> headers) throws IOException {
		request(url, null, out, headers);
	}

	/** POSTs the streams, in order, as the body; the answer goes to out. */
	public static void post(String url, InputStream[] body, OutputStream out, Map<String, String> headers)
			throws IOException {
		request(url, body, out, headers);
	}

	private static void request(String url, InputStream[] body, OutputStream out, Map<String, String> headers)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// A null body means GET. Any array, even an empty one, turns on output, which makes
			// HttpURLConnection send a POST.
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					for (InputStream is : body) {
						copy(is, os);
					}
				}
			}
			// getResponseCode sends the request if it has not gone yet. Statuses of 400 and above
			// become an IOException naming the code and url, e.g. "HTTP 404 from …".
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			// The answer stream is opened and closed even when out is null; its content is then
			// dropped unread.
			try (InputStream in = conn.getInputStream()) {
				if (out != null) {
					copy(in, out);
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, so the caller
	 * keeps ownership of both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
	}
}
