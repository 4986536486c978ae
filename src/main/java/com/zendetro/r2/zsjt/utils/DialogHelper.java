/*
 * Shows a two-button confirm dialog in one call. It returns at once, and the user's choice reaches
 * the caller only through the listeners.
 */
package com.zendetro.r2.zsjt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：标题、内容、确定按钮和取消按钮，按钮监听可为null（只关闭对话框）
 */
public class DialogHelper {

	public static void Confirm(Context ctx, int titleId, int msgId, int okTextId,
			DialogInterface.OnClickListener okListener, int cancelTextId,
			DialogInterface.OnClickListener cancelListener) {
		// Resolves the resource ids with getText, which keeps any styling in the strings, then
		// uses the text overload.
		Confirm(ctx, ctx.getText(titleId), ctx.getText(msgId), ctx.getText(okTextId),
				okListener, ctx.getText(cancelTextId), cancelListener);
	}

	public static void Confirm(Context ctx, CharSequence title, CharSequence msg,
			CharSequence okText, DialogInterface.OnClickListener okListener,
			CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.show();
	}
}
