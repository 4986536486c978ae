package com.zendetro.r2.zsjt.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetHelper {

	/**
	 * GET 请求，返回响应内容（UTF-8）
	 */
	public static String httpStringGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// The body is buffered whole before decoding, so a multi-byte character split across
			// two 1024-byte reads still decodes correctly.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			// Runs even when reading throws, so a failed request still releases its connection.
			conn.disconnect();
		}
	}
}
