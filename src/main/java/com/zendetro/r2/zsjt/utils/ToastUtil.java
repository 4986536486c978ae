/*
 * Shows a message briefly as a short-duration toast in the given context.
 */
package com.zendetro.r2.zsjt.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 短时间显示提示文字
	 */
	public static void showPrompt(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
