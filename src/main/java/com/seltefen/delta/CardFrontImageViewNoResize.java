/*
 * Replaces the shared-height measuring: each instance fills the given width and takes its height
 * from its own drawable's aspect ratio, leaving the static height untouched. With no drawable it
 * measures as a plain ImageView. The inherited onDraw still copies the height to layout_front.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class CardFrontImageViewNoResize extends CardFrontImageView {

    public CardFrontImageViewNoResize(Context context) {
        super(context);
    }

    public CardFrontImageViewNoResize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardFrontImageViewNoResize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final float scaleWidth = width - getPaddingLeft() - getPaddingRight();
            final int scaleHeight = (int) Math.ceil(scaleWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            // This local shadows the inherited static field, so measuring here never changes the
            // shared height.
            final int cardLayoutImageViewHeight = scaleHeight + getPaddingTop() + getPaddingBottom();

            setMeasuredDimension(width, cardLayoutImageViewHeight);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
