/*
 * Encrypts a string with DES in CBC mode, using the key's UTF-8 bytes as both key and vector, and
 * returns the ciphertext as Base64 text.
 */
package com.zendetro.r2.zsjt.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FormUtils {

	/**
	 * 按 .NET DESCryptoServiceProvider 的方式加密：key 的字节同时作密钥和向量，
	 * DES/CBC/PKCS5Padding，结果转为 Base64
	 */
	public static String EncryptAsDoNet(String message, String key) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// The CBC vector must be one 8-byte block, so in practice the key must encode to exactly 8
		// UTF-8 bytes or init fails.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(keyBytes));
		return new String(Base64Coder.encode(cipher.doFinal(message.getBytes("UTF-8"))));
	}
}
