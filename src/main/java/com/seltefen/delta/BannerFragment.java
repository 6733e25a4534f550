/*
 * Shows one banner image and turns a tap on it into navigation. onCreateView inflates the layout,
 * hands the image URL to the shared downloader and wires the click to openBanner, which reads the
 * banner held in bannerItem. A nonzero event id opens the event web view; otherwise the link's
 * scheme picks a page, an activity or an external view intent. The banner must be set through
 * setBannerItem before the view is created, and it is kept across recreation under the "bannerTag"
 * key in the saved state. loadingPhotoComplete lets callers poll whether the bitmap has arrived,
 * until onDestroy drops the view.
 */
package com.seltefen.delta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class BannerFragment extends Fragment {
    /**
     * Inflated layout. It is null before onCreateView and again after onDestroy, and
     * loadingPhotoComplete treats both cases as not loaded.
     */
    private View rootView = null;

    private app.res.Banner bannerItem;

    /**
     * Only stored and returned for callers; nothing in this class reads it.
     */
    private int tagId;

    /**
     * Latches to true once a bitmap is seen, so later polls skip the view lookup.
     */
    private boolean photoLoaded = false;

    /**
     * A nonzero event id wins over the URL. For other banners the URL prefix picks the target, and
     * everything after the first "://" is its argument. A URL that matches none of the prefixes
     * does nothing.
     */
    private void openBanner() {
        long eventId = bannerItem.getId();

        if (eventId != 0) {
            Intent intent = new Intent(MainActivity.getInstance(), EventWebviewActivity.class);
            intent.putExtra("eventId", eventId);
            intent.putExtra("isValid", bannerItem.isValid());

            MainActivity.getInstance().startActivity(intent);
            MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

            // Two analytics events are recorded for each event click, only in release builds.
            if (AppResources.BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("dashboard_action", "click_banner", "eventId-" + eventId, 1l);
            }

            if (AppResources.BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("main_banner", "click_link", "eventId-" + eventId, 1l);
            }
        } else {
            String url = bannerItem.getUrl();

            if (url.startsWith("page")) {
                String pageName = url.substring(url.indexOf("://") + 3);

                if (pageName.equals("card")) {
                    MainActivity.setPage(1, false);
                } else if (pageName.equals("coupon")) {
                    MainActivity.setPage(2, false);
                } else if (pageName.equals("shop")) {
                    MainActivity.setPage(3, false);
                } else if (pageName.equals("touchingmoney")) {
                    MainActivity.setPage(4, false);
                } else if (pageName.equals("info")) {
                    MainActivity.setPage(5, false);
                } else if (pageName.equals("setting")) {
                    MainActivity.setPage(6, false);
                }
            } else if (url.startsWith("shop")) {
                // The part after "://" must be a plain integer, otherwise parseInt throws
                // NumberFormatException out of the click handler.
                int shopId = Integer.parseInt(url.substring(url.indexOf("://") + 3));

                Intent intent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
                intent.putExtra("shopId", shopId);

                MainActivity.getInstance().startActivity(intent);
                MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
            } else if (url.startsWith("brand")) {
                // brand://<id>@<name>
                url = url.substring(url.indexOf("://") + 3);

                int brandId = Integer.parseInt(url.substring(0, url.lastIndexOf("@")));
                String brandName = url.substring(url.lastIndexOf("@") + 1);

                Intent intent = new Intent(MainActivity.getInstance(), BrandActivity.class);
                intent.putExtra("brandId", brandId);
                intent.putExtra("brandName", brandName);

                MainActivity.getInstance().startActivity(intent);
                MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
            } else if (url.startsWith("search")) {
                // Switches to the shops page first, then hands the keyword to the ShopsFragment
                // instance.
                MainActivity.setPage(3, false);
                String keyword = url.substring(url.indexOf("://") + 3);

                ShopsFragment.getInstance().onClickBannerShopSearch(keyword);
            } else if (url.startsWith("coupondown")) {
                long couponId = Long.parseLong(url.substring(url.indexOf("://") + 3));

                Intent intent = new Intent(MainActivity.getInstance(), PopupCouponActivity.class);
                intent.putExtra("is_downloadable", true);
                intent.putExtra("couponId", couponId);

                MainActivity.getInstance().startActivity(intent);
                MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
            } else if (url.startsWith("survey")) {
                // survey://<id>@<byWho>
                url = url.substring(url.indexOf("://") + 3);

                int surveyId = Integer.parseInt(url.substring(0, url.lastIndexOf("@")));
                String surveyByWho = url.substring(url.lastIndexOf("@") + 1);

                Intent intent = new Intent(MainActivity.getInstance(), SurveyActivity.class);
                intent.putExtra("surveyID", surveyId);
                intent.putExtra("surveyByWho", surveyByWho);

                MainActivity.getInstance().startActivity(intent);
                MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
            } else if (url.startsWith("http")) {
                Intent lIntent = null;

                // an "@<id>" suffix names a Facebook page to open instead of the web view
                if (url.contains("@")) {
                    // A bare trailing '@' carries no page id, so only the suffix is stripped and
                    // the web view is used.
                    if (!url.endsWith("@")) {
                        Uri uri = Uri.parse("fb://page/" + url.substring(url.lastIndexOf("@") + 1));
                        lIntent = new Intent(Intent.ACTION_VIEW, uri);
                    }

                    url = url.substring(0, url.lastIndexOf("@"));
                }

                Intent webviewIntent = new Intent(getActivity(), WebviewActivity.class);
                webviewIntent.putExtra("url", url);

                try {
                    if (lIntent != null) {
                        // The page intent runs in a new task with any existing task cleared.
                        lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MainActivity.getInstance().startActivity(lIntent);
                    } else {
                        MainActivity.getInstance().startActivity(webviewIntent);
                    }

                    MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                } catch (ActivityNotFoundException e) {
                    // no app handles the link, fall back to the web view
                    Intent memIntent = new Intent(getActivity(), WebviewActivity.class);
                    // Built from the already-stripped url, so the fallback shows the same page
                    // webviewIntent would have shown.
                    memIntent.putExtra("url", url);
                    MainActivity.getInstance().startActivity(memIntent);
                    MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                } catch (Exception e) {
                    // Any other failure is only logged, and no screen opens for the click.
                    e.printStackTrace();
                }
            }
        }
    }

    public int getTagId() {
        return tagId;
    }

    /**
     * Polled by callers to learn when the banner's bitmap has arrived. Once the ImageView holds
     * any drawable, this method assumes it is a BitmapDrawable.
     */
    public boolean loadingPhotoComplete() {
        if (rootView == null) {
            return false;
        }

        if (photoLoaded) {
            return true;
        }

        ImageView photoImageView = (ImageView) rootView.findViewById(AppResources.IdRes.imageView);

        Drawable drawable = photoImageView.getDrawable();

        if (drawable == null) {
            return false;
        } else {
            if (((BitmapDrawable) drawable).getBitmap() == null) {
                return false;
            }

            photoLoaded = true;
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            bannerItem = (app.res.Banner) savedInstanceState.getParcelable("bannerTag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment machinery adds it to container.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_main_banner_page, container, false);

        // Restores the banner when the fragment is recreated. On first creation bannerItem comes
        // from setBannerItem, and getImageUrl below needs it to be non-null.
        if (savedInstanceState != null) {
            bannerItem = (app.res.Banner) savedInstanceState.getParcelable("bannerTag");
        }

        ImageView imageView = (ImageView) rootView.findViewById(AppResources.IdRes.imageView);

        // Passes the URL and the target view to the shared downloader; this class learns of
        // completion only by polling loadingPhotoComplete.
        AppState.getInstance().getImageDownloaderMC().download(bannerItem.getImageUrl(), imageView, 5);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBanner();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the view tree and drops the reference, so later polls report false.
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

        // Pairs with the reads in onCreate and onCreateView under the same key, so Banner must be
        // Parcelable.
        outState.putParcelable("bannerTag", bannerItem);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setBannerItem(app.res.Banner bannerItem) {
        this.bannerItem = bannerItem;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
