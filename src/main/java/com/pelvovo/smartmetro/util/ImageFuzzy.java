/*
 * Draws the bitmap scaled down by eight, with bitmap filtering, onto a new ARGB_8888 bitmap sized
 * from width and height. It then returns whatever FastBlur.doBlur gives for that small copy at
 * radius 2.
 */
package com.pelvovo.smartmetro.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageFuzzy {

	public static Bitmap blur(Bitmap bkg, int width, int height) {
		System.currentTimeMillis();

		float radius = 2;
		float scaleFactor = 8;
		// 创建一个按比例缩小的位图
		Bitmap overlay = Bitmap.createBitmap((int) (width / scaleFactor),
				(int) (height / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);// 创建画布
		canvas.translate(-0 / scaleFactor, -0 / scaleFactor);
		// When bkg is width by height, a 1/8 scale makes it exactly fill the overlay; 800x480
		// gives 100x60.
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();// 创建画笔
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);// 在缩小的画布上绘制原图
		overlay = FastBlur.doBlur(overlay, (int) radius, true);

		return overlay;
	}
}
