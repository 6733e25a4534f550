/*
 * Image view that hides the progress_bar view under its parent as soon as a bitmap is set, so a
 * loading indicator disappears when the image arrives.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.seltefen.delta.AppResources.ViewIds;

public class ProgressBarImageView extends FitWidthImageView {

	public ProgressBarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The lookup searches the parent's subtree, so the progress bar can be a sibling of this
		// view.
		View progressBar = ((View)this.getParent()).findViewById(ViewIds.progress_bar);
		if(progressBar!=null)progressBar.setVisibility(View.GONE);
		super.setImageBitmap(bm);
	}

}
