package com.zendetro.r2.zsjt.utils;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 字符串的MD5（UTF-8），32位小写十六进制
	 */
	public static String toMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives the unsigned value 0-255, so each byte becomes exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
