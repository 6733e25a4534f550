/*
 * Card-front image view whose measured height is one static value shared by every instance. That
 * value is lowered when a drawable's scaled height is small enough. After each draw, the view
 * copies its own height onto the layout_front view in its parent, so that layout follows the
 * image.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.seltefen.delta.AppResources.IdRes;

/**
 * 이미지 크기에 맞게 뷰 크기 조절
 */
public class CardFrontImageView extends AppCompatImageView {

    /**
     * Shared by all instances and public; onMeasure only ever lowers it, so whatever it holds sets
     * each card's height.
     */
    public static int cardLayoutImageViewHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no drawable or zero intrinsic width, layout_front keeps its current height.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0) {
            return;
        }
        try {
            // 앞면 레이아웃 높이를 이미지 높이에 맞춤
            ((View) getParent()).findViewById(IdRes.layout_front).getLayoutParams().height = getHeight();
            ((View) getParent()).findViewById(IdRes.layout_front).requestLayout();
        } catch (NullPointerException e) {
            // A missing parent or layout_front view is logged here instead of ending the draw.
            e.printStackTrace();
        }
    }

    public CardFrontImageView(Context context) {
        super(context);
    }

    public CardFrontImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardFrontImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final float scaleWidth = width - getPaddingLeft() - getPaddingRight();
            final int scaleHeight = (int) Math.ceil(scaleWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            final int measuredHeight = scaleHeight + getPaddingTop() + getPaddingBottom();

            final float whRatio = 0.6321053F;

            // Replaced only when the scaled height is positive, its ratio to scaleWidth is at
            // least whRatio, and the padded height is below the shared value. For example,
            // 780/1040 gives 0.75, which passes the ratio test.
            if (scaleHeight > 0 && (scaleHeight / scaleWidth) >= whRatio && measuredHeight < cardLayoutImageViewHeight) {
                cardLayoutImageViewHeight = measuredHeight;
            }

            /** 카드 메인이미지는 세로사이즈 비율을 유지한다. */
            setMeasuredDimension(width, cardLayoutImageViewHeight);

            setMinimumHeight(cardLayoutImageViewHeight);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
