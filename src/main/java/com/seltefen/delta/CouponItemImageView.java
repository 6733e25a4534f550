/*
 * Rounds the corners of each bitmap set on this view, sizing it to the coupon list photo
 * dimension; a null bitmap is passed on as null.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class CouponItemImageView extends SquareImageView {
    public CouponItemImageView(Context context) {
        super(context);
    }

    public CouponItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CouponItemImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Bitmap newBitmap = null;

        if (bitmap != null) {
            // getDimension returns pixels as a float and the cast truncates them, so 72.75 becomes
            // 72. The same value is used for both width and height.
            int coupon_list_photo_size = (int) MyApplication.getInstance().getResources().getDimension(AppResources.DimenRes.coupon_list_photo_size);
            newBitmap = BitmapUtil.getRoundedCornerBitmapCouponItem(bitmap, coupon_list_photo_size, coupon_list_photo_size);
        }

        super.setImageBitmap(newBitmap);
    }
}
