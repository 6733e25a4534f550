package com.seltefen.delta;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks to fit its width. resizeText() is called after each setText, and
 * the size is worked out at the next layout, when the view's width is known.
 */
public class AutoResizeTextView extends TextView {

	/**
	 * The size the layout gives. Every resize starts again from it, so a short name after a long
	 * one gets the full size back.
	 */
	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		// The text never shrinks below 8sp, or below the layout's own size if that is smaller.
		minTextSize = Math.min(maxTextSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics()));
	}

	/**
	 * Restores the full size and has the next layout shrink the text until it fits the view's
	 * width within its maximum lines (one line when the view sets no limit).
	 */
	public void resizeText() {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (needsResize && width > 0) {
			needsResize = false;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fittingTextSize(width));
		}
	}

	/**
	 * Steps down 1px at a time from the full size until the text takes no more lines than
	 * allowed at this width.
	 */
	private float fittingTextSize(int width) {
		int maxLines = (getMaxLines() == Integer.MAX_VALUE) ? 1 : getMaxLines();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		while (size > minTextSize) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), false);
			if (layout.getLineCount() <= maxLines) {
				break;
			}
			size = Math.max(minTextSize, size - 1);
		}
		return size;
	}
}
