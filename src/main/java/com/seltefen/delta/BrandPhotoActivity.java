/*
 * Full-screen activity that shows one brand photo with a title and a page label. onCreate reads
 * three intent extras, fills two text views and starts a download into the image view under key 2.
 * onDestroy clears the fields, releases the view tree and releases the loader under that same key
 * 2. Back finishes with a slide transition.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

public class BrandPhotoActivity extends Activity {

    /**
     * Callers must put the extras under these exact names; a missing extra gives null text and a
     * null URL.
     */
    public static final String BRAND_NAME = "brandName";
    public static final String BUTTON_NAME = "buttonName";
    public static final String IMAGE_URL="imageUrl";
    private TextView textView;
    private String imageUrl;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so these animations replace the default closing transition.
        overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView, so the layout is inflated into a
        // full-screen window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(LayoutRes.activity_brand_photo);

        textView = (TextView) findViewById(IdRes.text_title);
        textView.setText(getIntent().getStringExtra(BRAND_NAME));

        imageUrl = getIntent().getStringExtra(IMAGE_URL);

        // The textView field is reused, so from here on it points at the page label, not the
        // title.
        textView = (TextView) findViewById(IdRes.text_page);
        textView.setText(getIntent().getStringExtra(BUTTON_NAME));

        ImageView imageView = (ImageView) findViewById(IdRes.imageView);

        BrandActivity.getImageLoader().download(imageUrl, imageView, 2);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        textView = null;
        imageUrl = null;
        MainActivity.releaseViewTree(findViewById(IdRes.rootView));
        BrandActivity.getImageLoader().release(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
