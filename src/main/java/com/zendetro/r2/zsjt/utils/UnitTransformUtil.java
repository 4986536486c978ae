/*
 * Scales dpValue by the screen height in pixels divided by 50, then rounds: 10 on a
 * 1920-pixel-high screen gives 384.
 */
package com.zendetro.r2.zsjt.utils;

import android.content.Context;

public class UnitTransformUtil {
	public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().heightPixels;
        return (int) (dpValue * scale / 50 + 0.5f);
    }

}
