/*
 * Gives a ZoomImageView the same behaviour as FitWidthImageView: its height follows the offered
 * width at the drawable's ratio, and it hides a sibling progress bar once a bitmap is set.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FitWidthZoomImageView extends ZoomImageView {
	public FitWidthZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final Drawable drawable = getDrawable();
		// Without a drawable, ZoomImageView's own measuring decides the size.
		if ( drawable != null ) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int diw = drawable.getIntrinsicWidth();
			int dih = drawable.getIntrinsicHeight();
			// Example: an offered width of 720 and a 100x150 drawable give ceil(720*150/100) =
			// 1080.
			int height = (int) Math.ceil((float) width * (float) dih / (float) diw );
			setMeasuredDimension( width, height );
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		View progress = ((View)this.getParent()).findViewById( AppResources.IdRes.progress_bar );
		if( progress != null ){
			progress.setVisibility( View.INVISIBLE );
		}
	}
}
