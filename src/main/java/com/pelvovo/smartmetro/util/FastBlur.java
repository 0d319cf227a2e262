package com.pelvovo.smartmetro.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap: each pixel becomes the mean of the pixels within radius along its row, then
 * along its column, twice over. The bitmap is blurred in place when it may be reused and is
 * mutable, otherwise a copy is.
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			blur(pix, h, w, w, 1, radius);
			blur(pix, w, h, 1, w, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Box-blurs each of the lines (rows or columns) of length pixels, lineStep apart, step between pixels.
	private static void blur(int[] pix, int lines, int length, int lineStep, int step, int radius) {
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				line[i] = pix[l * lineStep + i * step];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++, n++) {
					a += line[j] >>> 24;
					r += (line[j] >> 16) & 0xff;
					g += (line[j] >> 8) & 0xff;
					b += line[j] & 0xff;
				}
				pix[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}
}
