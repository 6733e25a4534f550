/*
 * Image view that fills the given width and takes whatever height keeps its drawable's aspect
 * ratio, plus vertical padding. With no drawable it falls back to the normal ImageView measuring.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class CardBackImageViewNoResize extends CardBackImageView {

    public CardBackImageViewNoResize(Context context) {
        super(context);
    }

    public CardBackImageViewNoResize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardBackImageViewNoResize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            // The spec's size is used whatever its mode, so this view always reports the full
            // offered width.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final float scaleWidth = width - getPaddingLeft() - getPaddingRight();
            // For example, width 1080 with 20px left and right padding gives 1040. An 800x600
            // drawable then gives ceil(1040*600/800)=780, and 10px top and bottom padding makes
            // 800.
            final int scaleHeight = (int) Math.ceil(scaleWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            final int cardLayoutImageViewHeight = scaleHeight + getPaddingTop() + getPaddingBottom();

            setMeasuredDimension(width, cardLayoutImageViewHeight);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
