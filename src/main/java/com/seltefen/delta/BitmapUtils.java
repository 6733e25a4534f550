package com.seltefen.delta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {

	/**
	 * Returns a new ARGB copy of the card image, of the same size, whose corners are rounded like
	 * a card's: the radius is 1/25 of the width. The source bitmap is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		return drawRounded(bitmap, new Rect(0, 0, width, height), width, height, width / 25f);
	}

	/**
	 * Draws the src part of the bitmap scaled to width x height inside a rounded rectangle of the
	 * given corner radius. Outside the rounded rectangle the result is transparent.
	 */
	static Bitmap drawRounded(Bitmap bitmap, Rect src, int width, int height, float radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF bounds = new RectF(0, 0, width, height);

		canvas.drawRoundRect(bounds, radius, radius, paint);
		// SRC_IN keeps the image only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, bounds, paint);
		return output;
	}
}
