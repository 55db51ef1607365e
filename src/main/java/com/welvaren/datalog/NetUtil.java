package com.welvaren.datalog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP requests to the log server, the signing digest, and the network state.
 */
class NetUtil {

	/** Hex MD5 of the UTF-8 bytes of s. */
	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				// Each byte gives two hex digits, so the result is always 32 characters; a byte of
				// 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends params in the query string with the given method (every caller uses GET) and returns
	 * the reply body as the server sent it. The last argument is null at every call and is not
	 * read.
	 */
	static String openUrl(Context context, String url, String method, WelvarenParameters params,
			Object unused) throws WelvarenException {
		HttpURLConnection conn = null;
		try {
			// Parameters always travel in the query string; url must not carry its own query, or
			// two "?" appear.
			conn = (HttpURLConnection) new URL(url + "?" + params.encodeUrl()).openConnection();
			conn.setRequestMethod(method);
			// HttpURLConnection throws here for a status of 400 or more, so such replies become a
			// WelvarenException.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever the reply's Content-Type says.
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new WelvarenException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Sends params as openUrl does, for callers that do not read the reply. */
	static void request(Context context, String url, String method, WelvarenParameters params,
			Object unused) throws WelvarenException {
		openUrl(context, url, method, params, unused);
	}

	static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** "wifi" on Wi-Fi, the network's type name on another network, "" with none. */
	static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return info.getTypeName() == null ? "" : info.getTypeName();
	}

	/** The name of the mobile operator, "" when there is none. */
	static String getMobileOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null with no connectivity service or no active network; callers treat both as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

}
