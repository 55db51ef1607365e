package com.welvaren.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters, kept in the order they are added.
 */
public class WelvarenParameters {

	private final List<String> keys = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	/**
	 * A repeated key is kept as a second pair and encoded twice.
	 */
	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/** The value added under key, or null when there is none. */
	public String getValue(String key) {
		// For a repeated key, the first value added is returned.
		int index = keys.indexOf(key);
		return index < 0 ? null : values.get(index);
	}

	/** key=value pairs joined by "&", URL-encoded, for the query string. */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(values.get(i) == null ? "" : values.get(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

}
