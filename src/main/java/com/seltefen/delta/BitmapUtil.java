package com.seltefen.delta;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapUtil {

	/**
	 * Returns the coupon thumbnail: the centre of the photo, cut to the width:height ratio and
	 * scaled to width x height, with corners rounded by 1/10 of the shorter side.
	 */
	public static Bitmap getRoundedCornerBitmapCouponItem(Bitmap bitmap, int width, int height) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		Rect src;
		// The side that is too long for the target ratio is cut equally on both ends.
		if ((long) srcWidth * height > (long) srcHeight * width) {
			int cutWidth = (int) ((long) srcHeight * width / height);
			int left = (srcWidth - cutWidth) / 2;
			src = new Rect(left, 0, left + cutWidth, srcHeight);
		} else {
			int cutHeight = (int) ((long) srcWidth * height / width);
			int top = (srcHeight - cutHeight) / 2;
			src = new Rect(0, top, srcWidth, top + cutHeight);
		}
		return BitmapUtils.drawRounded(bitmap, src, width, height, Math.min(width, height) / 10f);
	}
}
