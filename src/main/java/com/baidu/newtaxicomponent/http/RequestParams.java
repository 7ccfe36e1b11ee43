package com.baidu.newtaxicomponent.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters: text values are kept as given (or URL-encoded on request), files go out as
 * multipart parts. A second put of the same key replaces the value.
 */
public class RequestParams {
	final TreeMap<String, String> params = new TreeMap<String, String>();
	final TreeMap<String, File> files = new TreeMap<String, File>();

	public void put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	public void put(String key, String value, boolean encode) {
		put(key, encode && value != null ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		files.put(key, file);
	}

	/**
	 * The text signed by the checksum: k=v pairs, keys in descending order, without the checksum
	 * itself and without files.
	 */
	public String getReverseOrderString() {
		return join(params.descendingMap(), "checksum");
	}

	/** The query string: k=v pairs joined by '&', values as stored. */
	String getQueryString() {
		return join(params, null);
	}

	private static String join(Map<String, String> map, String skip) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (!e.getKey().equals(skip)) {
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}
}
