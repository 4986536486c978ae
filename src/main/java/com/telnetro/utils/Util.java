/*
 * Byte helpers for the signalling and media frames, all static and keeping no state. A signalling
 * frame is built by XOR-ing header and body with GetCode, appending that code, and passing the
 * whole to Add7E. Media fields are read with byte2Short for the length and with byteHigh and
 * byteLow for the type and split flag.
 */
package com.telnetro.utils;

/*************************************************
 *   信令与媒体帧的字节工具
 *   信令帧: 0x7e + 转义后的(消息头 + 消息体 + 校验码) + 0x7e
 *   转义: 0x7e -> 0x7d 0x02, 0x7d -> 0x7d 0x01
 *   校验码: 消息头到消息体末尾逐字节异或
 *************************************************/
public class Util {

	/**
	 * 数字串转BCD码, 每字节两位, 高半字节在前。位数为奇数时在前面补一个0,
	 * 如终端号"88888888888"得到 08 88 88 88 88 88。
	 */
	public static byte[] str2Bcd(String str) {
		if (str.length() % 2 != 0)
			str = "0" + str;
		byte[] bcd = new byte[str.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			int high = Character.digit(str.charAt(2 * i), 16);
			int low = Character.digit(str.charAt(2 * i + 1), 16);
			bcd[i] = (byte) ((high << 4) | (low & 0x0f));
		}
		return bcd;
	}

	/**
	 * BCD码转数字串。str2Bcd补的那个前导0在这里去掉, 所以奇数位的终端号原样还原。
	 */
	public static String bcd2Str(byte[] bcd) {
		StringBuilder sb = new StringBuilder(bcd.length * 2);
		for (byte b : bcd) {
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		// Drops any zero first digit, so 01 23 gives "123" and 08 88 gives "888".
		if (sb.length() > 0 && sb.charAt(0) == '0')
			sb.deleteCharAt(0);
		return sb.toString();
	}

	/**
	 * short转两字节, 低字节在前: 调用者先放[1]再放[0], 线上即为高字节在前的流水号。
	 */
	public static byte[] short2byte(short s) {
		// Example: 300 (0x012C) gives {0x2C, 0x01}.
		return new byte[] { (byte) s, (byte) (s >> 8) };
	}

	/**
	 * 两字节转short, [0]为高字节(媒体帧的负载长度按此读)。
	 */
	public static short byte2Short(byte[] b) {
		// The 0xff masks stop sign extension; {0x01, 0x2C} gives 300.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/** 高4位, 媒体帧中为数据类型 */
	public static byte byteHigh(byte b) {
		return (byte) ((b >> 4) & 0x0f);
	}

	/** 低4位, 媒体帧中为分包标记 */
	public static byte byteLow(byte b) {
		return (byte) (b & 0x0f);
	}

	/** 校验码: data[offset]起len个字节逐字节异或 */
	public static byte GetCode(byte[] data, int offset, int len) {
		byte code = 0;
		for (int i = offset; i < offset + len; i++)
			code ^= data[i];
		return code;
	}

	/** 前len个字节转义后加首尾标识0x7e */
	public static byte[] Add7E(byte[] data, int len) {
		// Escaping every byte would double it, and the two flags add two more, hence len*2+2; the
		// copy at the end trims to what was written.
		byte[] buf = new byte[len * 2 + 2];
		int n = 0;
		buf[n++] = 0x7e;
		for (int i = 0; i < len; i++) {
			// Example: 30 7e 08 becomes 7e 30 7d 02 08 7e.
			if (data[i] == 0x7e) {
				buf[n++] = 0x7d;
				buf[n++] = 0x02;
			} else if (data[i] == 0x7d) {
				buf[n++] = 0x7d;
				buf[n++] = 0x01;
			} else {
				buf[n++] = data[i];
			}
		}
		buf[n++] = 0x7e;
		byte[] frame = new byte[n];
		System.arraycopy(buf, 0, frame, 0, n);
		return frame;
	}

	/** 字节转十六进制串(大写, 无分隔) */
	public static String BytesToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
