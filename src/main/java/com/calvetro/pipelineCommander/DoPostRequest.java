/*
 * Collects URL-encoded name=value pairs into one body and sends it with doPost to the URL given by
 * setURL, so setURL has to come first. The body is never cleared, so a second doPost on the same
 * object sends every pair added so far again.
 */
package com.calvetro.pipelineCommander;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form-encoded HTTP POST of the parameters, in the order they are added.
 */
public class DoPostRequest {

	private String url;
	private final StringBuilder parameters = new StringBuilder();

	public void setURL(String url) {
		this.url = url;
	}

	public void addParamters(String name, String value) {
		// The '&' goes only between pairs, so adding (a, 1) then (b, x y) gives "a=1&b=x+y".
		if (parameters.length() > 0)
			parameters.append('&');
		parameters.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/** Returns the response body. */
	public String doPost() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Closing this stream ends the request body. For an HTTP error status, getInputStream
			// throws IOException, so doPost throws instead of returning the error text.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(parameters.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs even when writing or reading throws, so the connection is released either way.
			connection.disconnect();
		}
	}
}
