/*
 * An image view that, on each bitmap set, also makes a shadow image visible; the shadow is found
 * by id from the parent view.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.seltefen.delta.AppResources.IdRes;

public class BannerImageView extends ImageView{

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // The parent must be a View holding a view with that id; findViewById searches the parent
        // and its children, so the shadow can be a sibling.
        final View root = (View)this.getParent();
        final ImageView view = (ImageView)root.findViewById(IdRes.homepage_image_photo_shadow);
        view.setVisibility(View.VISIBLE);
    }

    public BannerImageView(Context context) {
        super(context);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
