/*
 * An ImageView that takes the width its parent offers and sets its height to keep the drawable's
 * aspect ratio. Once a bitmap is set, it hides a progress bar found under its parent.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitWidthImageView extends ImageView {
	public FitWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitWidthImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final Drawable drawable = getDrawable();
		if ( drawable != null ) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int diw = drawable.getIntrinsicWidth();
			int dih = drawable.getIntrinsicHeight();
			// The height follows the width at the drawable's ratio and is rounded up: a width of
			// 1080 with a 400x300 drawable gives 1080*300/400 = 810.
			int height = (int) Math.ceil((float) width * (float) dih / (float) diw );
			setMeasuredDimension( width, height );
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Looks for a view with the progress_bar id under the parent, so the image must already
		// have a parent; if none is found, nothing changes.
		View progress = ((View)this.getParent()).findViewById( AppResources.IdRes.progress_bar );
		if( progress != null ){
			progress.setVisibility( View.INVISIBLE );
		}
	}
}
