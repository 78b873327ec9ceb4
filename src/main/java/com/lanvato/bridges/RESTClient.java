/*
 * Sends one GET or POST to a fixed URL with 10-second connect and read timeouts, and keeps the
 * body of a 2xx reply as UTF-8 text. The caller calls Execute first and reads the result
 * afterwards through getResponse.
 */
package com.lanvato.bridges;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTP client for the rank server: sends one request and keeps the response body as text.
 */
public class RESTClient {

	public enum RequestMethod { GET, POST }

	private static final int TIMEOUT_MS = 10000;

	private final String url;
	private String response;

	public RESTClient(String url) {
		this.url = url;
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws IOException {
		// Cleared first, so a failed call leaves getResponse returning null rather than an earlier
		// body.
		response = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method.name());
			if (method == RequestMethod.POST) {
				conn.setDoOutput(true);
				// A POST sends an empty body: the length is fixed at zero and the stream is closed
				// before the status is read.
				conn.setFixedLengthStreamingMode(0);
				conn.getOutputStream().close();
			}
			int status = conn.getResponseCode();
			// Any status outside 200..299, such as 404, throws before any body is read.
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " from " + url);
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
				response = out.toString(StandardCharsets.UTF_8.name());
			}
		} finally {
			// Runs whether the read succeeds or throws, so the connection is released on both
			// paths.
			conn.disconnect();
		}
	}
}
