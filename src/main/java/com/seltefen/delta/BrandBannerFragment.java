/*
 * Shows one banner image from a Banner item in a fragment and turns taps on it into navigation
 * chosen by the banner's type string. The item is set by the caller or restored from saved state
 * under one key, and the image is loaded through BrandActivity's shared loader. A "photo" banner
 * opens a photo screen, "coupondown" opens a coupon popup, "none" does nothing, and any other type
 * opens a URL, trying an alternate URL first when one is present. loadingPhotoComplete lets the
 * host check whether the image has arrived, and onDestroy releases the view tree.
 */
package com.seltefen.delta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BrandBannerFragment extends Fragment {

    /**
     * Must be set through setBannerItem before the view is created, or restored from "bannerTag";
     * onCreateView dereferences it.
     */
    private app.res.Banner bannerItem;
    private View rootView = null;
    private int tagId;
    /**
     * Latches to true the first time a bitmap is seen, so later checks skip the view lookup.
     */
    private boolean photoLoaded = false;

    public int getTagId() {
        return tagId;
    }

    /**
     * Returns false before the view exists or after onDestroy, and also while the ImageView has no
     * drawable or its drawable has no bitmap. It returns true from the first call that finds a
     * bitmap.
     */
    public boolean loadingPhotoComplete() {
        if (rootView == null)
            return false;
        if (photoLoaded)
            return true;
        Drawable imageView_drawble = ((ImageView) rootView.findViewById(AppResources.IdRes.imageView)).getDrawable();
        if (imageView_drawble == null)
            return false;

        // Assumes the loader put a BitmapDrawable into the view; any other drawable type makes
        // this cast throw ClassCastException.
        Bitmap imageView_bitmap = ((BitmapDrawable) imageView_drawble).getBitmap();
        if (imageView_bitmap == null)
            return false;

        photoLoaded = true;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads under the same key that onSaveInstanceState writes, so a recreated fragment
            // gets its banner back without setBannerItem.
            bannerItem = savedInstanceState.getParcelable("bannerTag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(AppResources.LayoutRes.fragment_brand_banner_page, container, false);

        if (savedInstanceState != null)
            bannerItem = savedInstanceState.getParcelable("bannerTag");

        ImageView imageView = (ImageView) rootView.findViewById(AppResources.IdRes.imageView);

        BrandActivity.getImageLoader().download(bannerItem.getImageUrl(), imageView, 0);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getType must be non-null. The branches are tested in order, and a type of "none"
                // falls through all of them with no action.
                if (bannerItem.getType().equals("photo")) {
                    Intent intent = new Intent(getActivity(), BrandPhotoActivity.class);
                    // Forwards the brand name from the intent that started the host activity.
                    intent.putExtra("brandName", getActivity().getIntent().getStringExtra("brandName"));
                    intent.putExtra("imageUrl", bannerItem.getUrl());
                    startActivity(intent);
                    getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

                    if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_photo", "brand_banner_photo", BrandActivity.nameForGA, 1L);
                } else if (bannerItem.getType().equals("coupondown")) {
                    Intent intent = new Intent(getActivity(), PopupCouponActivity.class);
                    intent.putExtra("is_downloadable", true);
                    // The url field carries the coupon id here. A non-numeric value makes
                    // Long.parseLong throw NumberFormatException, and this listener does not catch
                    // it.
                    intent.putExtra("couponId", Long.parseLong(bannerItem.getUrl()));
                    startActivity(intent);
                    getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

                    if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_coupondown", "brand_banner_coupondown", BrandActivity.nameForGA, 1L);
                } else if (!bannerItem.getType().equals("none")) {
                    Uri uri = Uri.parse(bannerItem.getUrl());
                    Intent itWeb = new Intent(Intent.ACTION_VIEW, uri);

                    Intent itWebFB = null;
                    // getUrlFB must be non-null. A non-empty value makes the alternate intent the
                    // first choice.
                    if (bannerItem.getUrlFB().length() > 0) {
                        Uri uriFB = Uri.parse(bannerItem.getUrlFB());
                        itWebFB = new Intent(Intent.ACTION_VIEW, uriFB);
                    }
                    try {
                        if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_webpage", "brand_baner_webpage", BrandActivity.nameForGA, 1L);
                        if (itWebFB != null) {
                            // The alternate intent starts with NEW_TASK and CLEAR_TASK flags; the
                            // plain web intent gets no extra flags.
                            itWebFB.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(itWebFB);
                        } else
                            startActivity(itWeb);
                        getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles the first intent, the plain URL intent is tried
                        // once; a second failure is only logged.
                        try {
                            startActivity(itWeb);
                            getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Other failures, such as errors thrown while starting the activity, are
                        // logged; the toast appears only in non-release builds.
                        e.printStackTrace();
                        if (!AppResources.BuildFlags.RELEASE)
                            Toast.makeText(MyApplication.getContext(), "주소가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // rootView is nulled after release, so loadingPhotoComplete returns false from then on.
        MainActivity.releaseViewTree(rootView);
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bannerTag", bannerItem);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setBannerItem(app.res.Banner bannerItem) {
        this.bannerItem = bannerItem;
    }

    /**
     * Stored only so the host can read it back through getTagId.
     */
    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
