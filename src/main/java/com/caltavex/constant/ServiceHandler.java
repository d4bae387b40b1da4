/*
 * Opens one HttpURLConnection per call. For method 2 it writes the pairs as a URL-encoded form
 * body and then reads the response; any other method value sends the connection's default GET. The
 * whole body is read as UTF-8 text.
 */
package com.caltavex.constant;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP calls: method GET (1) or a form-encoded POST (2); returns the response body, or null
 * when the call fails.
 */
public class ServiceHandler {

	public final static int GET = 1;
	public final static int POST = 2;

	public String makeServiceCall(String url, int method) {
		return makeServiceCall(url, method, null);
	}

	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (method == POST) {
				StringBuilder body = new StringBuilder();
				if (params != null) {
					for (NameValuePair pair : params) {
						// Pairs are joined with '&' and each name and value is encoded, e.g. name
						// "a b" and id "1" become name=a+b&id=1.
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
								.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Status 400 and above reads the error stream, so error bodies come back as text; only
			// an exception gives null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// getErrorStream can be null when there is no body, and then the result is an empty
			// string.
			while (in != null && (n = in.read(buffer)) > 0) {
				response.write(buffer, 0, n);
			}
			connection.disconnect();
			return response.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
