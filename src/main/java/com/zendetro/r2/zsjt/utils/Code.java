/*
 * Makes an image captcha. createBitmap picks a new four-character code, stores it, and draws it
 * with random dark colours, skew, position jitter and interference lines; getCode returns that
 * stored text. getInstance hands out one shared instance holding the code, so getCode reflects
 * only the latest createBitmap.
 */
package com.zendetro.r2.zsjt.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码：createBitmap() 生成新的验证码并画成图片，getCode() 返回最近一次生成的验证码文字
 */
public class Code {
	private static final char[] CHARS = { '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r',
			's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	private static Code bmpCode;

	// 验证码位数、图片大小、字号、干扰线条数
	private static final int CODE_LENGTH = 4;
	private static final int WIDTH = 120, HEIGHT = 48;
	private static final int FONT_SIZE = 32;
	private static final int LINE_NUMBER = 3;

	private String code;
	private Random random = new Random();

	public static Code getInstance() {
		if (bmpCode == null) {
			bmpCode = new Code();
		}
		return bmpCode;
	}

	public Bitmap createBitmap() {
		code = createCode();
		Bitmap bp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bp);
		c.drawColor(Color.WHITE);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(FONT_SIZE);
		paint.setFakeBoldText(true);
		// step is 120 / 5 = 24, so the characters start near x = 12, 36, 60 and 84, each shifted
		// right by 0 to 5 pixels.
		int step = WIDTH / (CODE_LENGTH + 1);
		for (int i = 0; i < code.length(); i++) {
			paint.setColor(randomColor());
			paint.setTextSkewX(random.nextInt(11) / 10f - 0.5f);
			// Baseline 24 + 10 = 34, moved up or down by up to 3, giving 31 to 37 on the 48-pixel
			// image.
			int y = HEIGHT / 2 + FONT_SIZE / 3 + random.nextInt(7) - 3;
			c.drawText(String.valueOf(code.charAt(i)), step / 2 + i * step + random.nextInt(6), y, paint);
		}
		paint.setStrokeWidth(2);
		for (int i = 0; i < LINE_NUMBER; i++) {
			paint.setColor(randomColor());
			c.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
					random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bp;
	}

	public String getCode() {
		return code;
	}

	private String createCode() {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			buffer.append(CHARS[random.nextInt(CHARS.length)]);
		}
		return buffer.toString();
	}

	// 深色，保证白底上看得清
	private int randomColor() {
		return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
	}
}
