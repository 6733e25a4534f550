/*
 * A ViewPager that stops claiming touches for paging whenever ZoomImageView reports a zoomed
 * state, so pans and pinches reach the image.
 */
package com.seltefen.delta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class HomepagePhotoViewPager extends ViewPager {
    public HomepagePhotoViewPager(Context context) {
        super(context);
    }

    public HomepagePhotoViewPager(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While an image is zoomed, touches go to the image instead of paging
        if (ZoomImageView.isZoomed()){
            return false;
        }else{
            // When not zoomed, the standard interception lets horizontal swipes change pages.
            return super.onInterceptTouchEvent(ev);
        }
    }

}
