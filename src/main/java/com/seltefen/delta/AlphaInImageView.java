/*
 * An ImageView that fades in over 150 ms when a bitmap is set while it shows no bitmap, and swaps
 * the picture without animation when one is already shown.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AlphaInImageView extends ImageView {
    public AlphaInImageView(final Context context) {
        super(context);
    }

    public AlphaInImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaInImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs,defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stops any fade left from an earlier call, so it cannot keep running over the new bitmap.
        clearAnimation();

        BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();

        // Either no drawable or a drawable without a bitmap counts as empty.
        boolean noImage = drawable == null || drawable.getBitmap() == null;

        if (noImage) {
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(150);
            // Fill-after holds the fully opaque end frame until the listener clears the animation.
            animation.setFillAfter(true);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            this.startAnimation(animation);
        }

        // Runs in both cases; only the fade depends on the check above.
        super.setImageBitmap(bm);
    }
}
