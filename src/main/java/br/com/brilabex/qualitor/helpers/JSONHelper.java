/*
 * Sends a JSON request as a UTF-8 POST body and parses the reply body as a JSONObject. The
 * one-argument overload passes "" so the default URL is used. A non-2xx status or any exception is
 * logged and turns into null, so callers only need a null check. The connection is disconnected in
 * every case.
 */
package br.com.brilabex.qualitor.helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Posts a request to the Qualitor dispatcher and returns the parsed reply, or null on any failure
public class JSONHelper {

	private static final String TAG = "JSONHelper";
	/**
	 * Timeouts are in milliseconds. The read timeout limits each wait for incoming data, not the
	 * whole transfer.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 120000;

	public JSONObject GetJSON(JSONObject request) {
		return GetJSON(request, "");
	}

	// serverUrl: base URL of another server (as typed in ProfileEdit); "" uses Globals.globalMainAppURL
	public JSONObject GetJSON(JSONObject request, String serverUrl) {
		String url = Globals.globalMainAppURL;
		if (serverUrl != null && serverUrl.length() > 0) {
			url = serverUrl;
			if (!url.endsWith(Globals.MAIN_APP_URL)) {
				while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
				url = url + Globals.MAIN_APP_URL;
			}
		}

		HttpURLConnection connection = null;
		try {
			// The body is encoded before connecting because its byte count, not its character
			// count, sets the fixed length.
			byte[] body = request.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// This must be set before getOutputStream. The request is then streamed with that
			// Content-Length instead of being buffered.
			connection.setFixedLengthStreamingMode(body.length);

			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();

			// Error statuses are turned away here, because getInputStream would throw on them.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				Log.e(TAG, "HTTP " + status + " from " + url);
				return null;
			}

			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			is.close();

			// The body is decoded as UTF-8 whatever charset the server declares. A reply that is
			// not a JSON object throws, is caught below and returns null.
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "Request to " + url + " failed", e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
