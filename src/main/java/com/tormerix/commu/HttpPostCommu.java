/*
 * Runs its stages in order, building the form, connecting, sending and reading, and reports each
 * CommuStatus to the listener as that stage begins. Any exception, one thrown by the listener
 * included, ends in OnError with the current stage's code, and an opened connection is
 * disconnected in every case.
 */
package com.tormerix.commu;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.CommuStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP POST: the form fields of params.getHttpParams() to params.getURL(), with the headers of
 * params.getHttpCommuParams(). Reports the CommuStatus steps, and the response body with FINISH,
 * to the listener itself; an answer other than 2xx is error 5.
 */
public class HttpPostCommu {

	public void dataCommu(CommuParams params, CommuListener listener) {
		// 3 covers building the form, opening and connecting; it becomes 4 for sending and 5 for
		// reading the answer.
		int errorCode = 3;
		HttpURLConnection conn = null;
		try {
			listener.OnStatus(CommuStatus.INIT_COMMU, null);
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : params.getHttpParams().entrySet()) {
				// Pairs are URL-encoded as UTF-8 and joined with '&'; a field a with value "x y"
				// gives a=x+y.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			listener.OnStatus(CommuStatus.CONNECTING, null);
			conn = (HttpURLConnection) new URL(params.getURL()).openConnection();
			// One timeout in milliseconds bounds the connect and each read; 0 means no limit.
			conn.setConnectTimeout(params.getTimeout());
			conn.setReadTimeout(params.getTimeout());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Set before the custom headers, so a Content-Type among them replaces it.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			for (Map.Entry<String, String> header : params.getHttpCommuParams().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			conn.connect();
			listener.OnStatus(CommuStatus.SENDING, null);
			errorCode = 4;
			OutputStream out = conn.getOutputStream();
			try {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			listener.OnStatus(CommuStatus.RECVING, null);
			errorCode = 5;
			int code = conn.getResponseCode();
			// Integer division passes 200 to 299; 404 / 100 = 4, so a 404 fails with code 5.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// The whole body is gathered in memory before FINISH delivers it.
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				listener.OnStatus(CommuStatus.FINISH, body.toByteArray());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			listener.OnError(errorCode, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
