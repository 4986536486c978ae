/*
 * A single static timestamp is shared by every caller, so a quick click on a different button is
 * also ignored.
 */
package com.zendetro.r2.zsjt.utils;

/**
 * 防止按钮连续点击
 */
public class ClickTimeUtils {
	private static long lastClickTime;

	/**
	 * 距上次有效点击不足500毫秒时返回true，此次点击应忽略
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
