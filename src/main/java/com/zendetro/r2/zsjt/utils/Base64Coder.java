/*
 * Static wrappers over android.util.Base64: encode gives the text as a char array, and decode
 * takes a string and returns the bytes.
 */
package com.zendetro.r2.zsjt.utils;

import android.util.Base64;

/**
 * Base64 编码/解码（不换行）
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
