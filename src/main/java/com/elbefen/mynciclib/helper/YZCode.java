/*
 * Makes a picture captcha. createBitmap picks four random characters and keeps them in code. It
 * then paints them onto a white 200 by 80 bitmap, each with a random colour, boldness and height,
 * and crosses them with three random lines. getCode returns whatever the last createBitmap stored,
 * so each new bitmap replaces the code to check against.
 */
package com.elbefen.mynciclib.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码: 每次createBitmap生成新的4位验证码，getCode取当前验证码
 */
public class YZCode {
	/**
	 * The set leaves out 0, 1, I, O, i, l and o.
	 */
	private static final char[] CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz".toCharArray();
	private int width = 200, height = 80;
	private int codeLength = 4;
	private String code = "";
	private Random random = new Random();

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codeLength; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(height * 0.6f);
		// 文字
		for (int i = 0; i < codeLength; i++) {
			paint.setColor(randomColor());
			paint.setFakeBoldText(random.nextBoolean());
			// Letters sit at x = 20, 65, 110 and 155 with a 48 px text size, and the baseline is
			// 56 px plus 0 to 9 px of jitter.
			canvas.drawText(code.substring(i, i + 1), 20 + i * 45, height * 0.7f + random.nextInt(10), paint);
		}
		// 干扰线
		for (int i = 0; i < 3; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}

	private int randomColor() {
		// Each channel stays below 150, so every colour is dark enough to read on the white
		// ground.
		return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
	}
}
