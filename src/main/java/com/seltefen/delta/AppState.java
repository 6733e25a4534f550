/*
 * Builds a dashboard from two JSON payloads. The main one is handed in through setStartJSONObject
 * or refetched by PostDashboardTask, and it fills the looping banner pager, then the order shops,
 * the card and the coupon. The location one is fetched by LocationDashboardTask with
 * integer-microdegree coordinates, and it fills the download coupons and the nearest store. Each
 * successful render ends by hiding the progress layout and revealing the scroll view. Static
 * fields let static entry points reach the live fragment, so onCreateView must run first, and
 * onDestroy clears them. A Timer advances banners every 5 seconds while resumed, and one flipping
 * flag keeps flips from overlapping.
 */
package com.seltefen.delta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.AnimRes;
import app.res.Banner;
import com.seltefen.delta.AppResources.BuildFlags;
import app.res.ColorRes;
import app.res.Coupon;
import com.seltefen.delta.AppResources.DrawableRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.MileEntry;
import app.res.Shop;
import app.res.ShopInfo;
import app.res.TextResourceIds;
import app.res.ViewFlipAnimation;
import com.seltefen.delta.AppResources.layout;

/**
 * Fragment that owns the dashboard views. It registers itself as the TwoButtonDialogActivity
 * callback when a possessed download coupon is tapped, so the dialog's answer lands in onCallback.
 */
public class AppState extends Fragment implements TwoButtonDialogActivity.OnCallbackListener {

    /**
     * Adapter for the horizontal order-shop list. It is replaced each time showDashboardSections
     * finds a non-empty mobile_order_shops array.
     */
    OrderShopAdapter orderAdapter;
    /**
     * Looked up once in onCreateView. The adapter's shared click listener asks it for the tapped
     * child's adapter position.
     */
    RecyclerView orderRecyclerView;
    /**
     * Static so that showMergeText and the render methods can reach the inflated layout. It is
     * null before onCreateView and after onDestroy, and every view lookup in this class goes
     * through it.
     */
    private static View rootView;
    /**
     * Static so that the task classes can start and stop its refresh indicator; onDestroy sets it
     * to null.
     */
    private static SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by showMergeText when no view exists yet. onCreateView then shows the merge text and
     * resets the flag, so the request survives until a view is inflated.
     */
    static boolean pendingMergeText = false;
    /**
     * Cleared when a view is created and when PostDashboardTask starts, and set again at the end
     * of either render method. onResume restarts the banner timer only while it is true.
     */
    static boolean dataLoaded = false;
    /**
     * The only write in this class is the reset to false at the start of refreshDashboard.
     */
    static boolean refreshing = false;
    /**
     * The fragment whose view is current. refreshDashboard dereferences it, so a refresh must only
     * be triggered while a view exists.
     */
    private static AppState instance = null;
    /**
     * Most recent main-payload request. refreshDashboard cancels an unfinished one before
     * replacing it, so an older response cannot render over a newer one.
     */
    private static PostDashboardTask postTask = null;
    /**
     * Same role as postTask, for the location request. onCreateView also starts one directly.
     */
    private static LocationDashboardTask locationTask = null;
    /**
     * Checked by the load thread while it waits. Once true, the wait ends with an error alert
     * shown through showAlertAndFinish on MainActivity.
     */
    static boolean dashboardEmpty = false;

    /**
     * Main payload that the load thread polls for. onDestroy resets it, so a new view waits for
     * fresh data instead of rendering the old object again.
     */
    private static JSONObject startJson = null;
    /**
     * Created in onCreateView on the main thread, so every runnable posted to it runs there.
     * showBanners and showMergeText rely on it being set.
     */
    private static Handler handler = null;
    /**
     * Built by the first payload that has banners. While it is non-null, showBanners skips the
     * whole banner block, so refreshes keep the existing carousel.
     */
    private BannerPagerAdapter bannerAdapter;
    /**
     * Number of banners shown, from 0 to 5. It also sets the adapter size, the number of visible
     * indicators and whether the timer runs.
     */
    private int bannerCount;
    /**
     * True between onPause and onResume. The timer task skips its page change while it is set.
     */
    private boolean paused = false;
    /**
     * One flag shared by the card and both download coupons. A tap is ignored while any flip
     * started by a tap is still animating, and each animation's end clears the flag.
     */
    private boolean flipping = false;
    private ViewPager bannerPager;
    /**
     * Banner auto-advance timer, created only when more than one banner is shown. onPause stops it
     * and sets it to null; cancelTimer stops it but keeps the reference.
     */
    Timer bannerTimer;
    /**
     * Downloads images tagged with caller id 5, the same id that cleanUp cancels. It loads the
     * nearest-store photo and the order-shop images.
     */
    private ImageDownloader2 imageDownloader;
    /**
     * Background thread started in onCreateView that waits for startJson.
     */
    private Thread loadThread;
    /**
     * Backing fragments of the banner pager. BannerPagerAdapter's constructor sizes and fills the
     * array, and getItem indexes it by position modulo its length.
     */
    private BannerFragment[] bannerFragments;
    /**
     * Model of the first download coupon. Its flip state follows the face shown on screen, and
     * flipAllToFront reads it.
     */
    private Shop coupon1;
    /**
     * Second download coupon. It stays null when the location payload holds only one.
     */
    private Shop coupon2;
    /**
     * Set in onDestroy so that the waiting load thread returns instead of rendering into a
     * destroyed view.
     */
    private boolean destroyed = false;

    /**
     * Renders the main payload in two steps queued on handler: the banner carousel first, then
     * showDashboardSections 50 ms later. Because all view work goes through handler, callers may
     * be the load thread or a task callback. A JSONException in the banner step is only logged,
     * and the section step still runs.
     */
    private void showBanners(final JSONObject dashboard) {
        // A null payload shows a sync-failure alert and renders nothing else. It arrives when the
        // load thread gives up, or when a request returned no object without throwing.
        if (dashboard == null) {
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first successful banner payload builds the adapter. A payload with
                    // zero banners leaves the adapter null, so a later payload can still build it.
                    if (bannerAdapter == null) {
                        JSONArray banners = dashboard.getJSONArray("main_banners");
                        bannerCount = banners.length();
                        // Capped at five, the number of indicator views and adapter layouts
                        // available. For example, 7 banners from the server show as the first 5 in
                        // array order.
                        if (bannerCount > 5) {
                            bannerCount = 5;
                        }
                        if (bannerCount > 0) {
                            rootView.findViewById(IdRes.section_banner).setVisibility(View.VISIBLE);
                            ArrayList<Banner> bannerItems = new ArrayList<Banner>();

                            for (int i = 0; i < bannerCount; i++) {
                                String imagePath = banners.getJSONObject(i).getString("image_url");
                                // image_url is required, so a banner without it throws and aborts
                                // the whole banner block. A missing id reads as 0 and a missing
                                // link as an empty string.
                                bannerItems.add(new Banner(imagePath, banners.getJSONObject(i).optLong("id"), "none", banners.getJSONObject(i).optString("link"), "", true));
                            }

                            // Uses the activity's fragment manager, which the adapter also uses
                            // directly to add and remove banner fragments.
                            bannerAdapter = new BannerPagerAdapter(getActivity().getSupportFragmentManager(), bannerItems);
                            bannerPager.setAdapter(bannerAdapter);
                            // One banner gets no indicator and no timer, and getCount reports a
                            // single page. Two or more banners show the indicator row and make the
                            // pager loop.
                            if (bannerCount > 1) {
                                bannerPager.addOnPageChangeListener(new IndicatorPageListener());
                                // Only indicators 3 to 5 are toggled, each one only when that many
                                // banners exist.
                                rootView.findViewById(IdRes.page_indicator_layout).setVisibility(View.VISIBLE);
                                if (bannerCount > 2) {
                                    rootView.findViewById(IdRes.page_indicator_3).setVisibility(View.VISIBLE);
                                }
                                if (bannerCount > 3) {
                                    rootView.findViewById(IdRes.page_indicator_4).setVisibility(View.VISIBLE);
                                }
                                if (bannerCount > 4) {
                                    rootView.findViewById(IdRes.page_indicator_5).setVisibility(View.VISIBLE);
                                }
                                // Starting halfway through the 600 looped positions lets the user
                                // swipe backward as well as forward. Position 300 is a multiple of
                                // the slot counts 4, 6 and 10, so it starts on slot 0. With 8
                                // slots, 300 % 8 = 4 selects bannerFragments[4], which also holds
                                // banner 0. Every banner count therefore starts on the first
                                // banner.
                                bannerPager.setCurrentItem(BannerPagerAdapter.LOOPS_COUNT / 2);
                                // The first tick comes after 5000 ms, then one every 5000 ms at a
                                // fixed rate. onPause cancels this timer and onResume creates a
                                // new one.
                                bannerTimer = new Timer();
                                bannerTimer.scheduleAtFixedRate(new BannerTimerTask(), 5000, 5000);
                            } else {
                                // A single banner needs no page listener. Clearing also drops any
                                // listener the pager still holds.
                                bannerPager.clearOnPageChangeListeners();
                            }
                        }
                    }
                } catch (JSONException jsonEx) {
                    // A parsing error ends the banner step here, but it does not cancel the
                    // section runnable queued below.
                    jsonEx.printStackTrace();
                }
            }

        });
        // Queued on the same handler with a 50 ms delay, so section rendering runs after the
        // banner runnable above has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDashboardSections(dashboard);
            }
        }, 50);
    }

    /**
     * Renders the location payload on the UI thread, called from LocationDashboardTask. It fills
     * up to two download coupons from download_coupons, then the nearest store when location use
     * is allowed, then runs the same reveal steps as showDashboardSections. A JSONException or
     * NullPointerException anywhere is logged and skips everything after it, including the reveal,
     * so the progress layout stays up.
     */
    private void showCoupons(JSONObject dashboard) {
        try {
            // download_coupons is required; without it nothing in this method renders.
            JSONArray couponsFromServer = dashboard.getJSONArray("download_coupons");

            // An empty array hides the coupon section, but the nearest-store block and the reveal
            // still run.
            if (couponsFromServer.length() > 0) {
                rootView.findViewById(IdRes.section_downcoupon).setVisibility(View.VISIBLE);
                JSONObject jsonCoup = couponsFromServer.getJSONObject(0);

                // cond entries are copied into a String array. An empty array passes null to Shop
                // rather than a zero-length array.
                JSONArray condArray = jsonCoup.getJSONArray("cond");
                int length = condArray.length();
                String[] condArray2 = null;
                if (length > 0) {
                    condArray2 = new String[length];
                    for (int i = 0; i < length; i++) {
                        condArray2[i] = condArray.optString(i);
                    }
                }

                // Keys read with get* are required and throw when missing. Keys read with opt*
                // fall back to an empty string or false.
                coupon1 = new Shop(jsonCoup.getString("name_kor"), jsonCoup.getString("branch_name_kor"), jsonCoup.getInt("shop_id"), jsonCoup.getLong("id"), jsonCoup.getString("dtl"), condArray2, jsonCoup.getString("valid_until"), ApiClient.getImageUrl(jsonCoup.getString("logo_url")), ApiClient.getImageUrl(jsonCoup.getString("img_url")), jsonCoup.getString("og_coupon_url"), jsonCoup.getString("address"), jsonCoup.getDouble("lat_code"), jsonCoup.getDouble("long_code"), jsonCoup.optString("weblink"), jsonCoup.optBoolean("possessed"), jsonCoup.optBoolean("sold_out"), jsonCoup.optBoolean("multi_place_usable"));
                final ImageView logo1 = ((ImageView) rootView.findViewById(IdRes.downcoupon_logo_1));
                // The target size is half the screen width minus 25 dp. For example, a 1080 px
                // wide screen at density 3 gives 540 - 75 = 465 px.
                DownCouponFragment.getInstance().getImageDownloaderMCForDowncouponList().downloadByMaxSquareSize(coupon1.getImageUrl(), logo1, MyApplication.getDisplayMetrics2().widthPixels / 2 - (int) (25 * MyApplication.getDisplayMetrics2().density), 5);
                ((TextView) rootView.findViewById(IdRes.downcoupon_title_1)).setText(coupon1.getDtl());
                ((TextView) rootView.findViewById(IdRes.downcoupon_shop_name_1)).setText(coupon1.getNameAndBranch());
                ((TextView) rootView.findViewById(IdRes.downcoupon_title_back_1)).setText(coupon1.getDtl());

                // The distance is filled only when location is approved, permitted and switched
                // on. Otherwise the text view keeps whatever it already showed.
                if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
                    ((TextView) rootView.findViewById(IdRes.downcoupon_shop_distance_1)).setText(LocationTracker.getInstance().distanceStrTo(coupon1.getLocation()));
                }

                // Attaches the pre-draw listener that DownCouponFragment builds for this section
                // view.
                rootView.findViewById(IdRes.section_downcoupon).getViewTreeObserver().addOnPreDrawListener(DownCouponFragment.getInstance().getDownCouponViewOnPreDrawListener(rootView.findViewById(IdRes.section_downcoupon)));

                // At most three conditions are shown, each prefixed with a bullet character.
                // Further entries are ignored, and unused rows keep their earlier text.
                if (coupon1.getCondLength() > 0) {
                    ((TextView) rootView.findViewById(IdRes.coupon_cond_1_1)).setText("\u2022" + coupon1.getCond(0));
                }
                if (coupon1.getCondLength() > 1) {
                    ((TextView) rootView.findViewById(IdRes.coupon_cond_2_1)).setText("\u2022" + coupon1.getCond(1));
                }
                if (coupon1.getCondLength() > 2) {
                    ((TextView) rootView.findViewById(IdRes.coupon_cond_3_1)).setText("\u2022" + coupon1.getCond(2));
                }

                // The sold-out overlay is set both ways, so a coupon that is no longer sold out
                // after a refresh loses it.
                if (coupon1.isSoldOut()) {
                    rootView.findViewById(IdRes.downcoupon_logo_soldout_1).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(IdRes.downcoupon_logo_soldout_1).setVisibility(View.GONE);
                }

                // The back face's left button shows a sold-out label in light grey or a download
                // label in darker grey, matching the click handling below.
                if (coupon1.isSoldOut()) {
                    ((ImageView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_icon)).setImageResource(DrawableRes.icon_downcoupon_soldout);
                    ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_text)).setText("매진");
                    ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 221, 221, 221));
                } else {
                    ((ImageView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_icon)).setImageResource(DrawableRes.icon_downcoupon_down);
                    ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_text)).setText("쿠폰받기");
                    ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 102, 102, 102));
                }

                final View downcoupon1 = rootView.findViewById(IdRes.downcoupon_1);
                final View front1 = rootView.findViewById(IdRes.downcoupon_1_front);
                final View back1 = rootView.findViewById(IdRes.downcoupon_1_back);

                downcoupon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while any flip is animating, so a half-finished
                        // rotation is never restarted from the wrong face.
                        if (flipping) {
                            return;
                        }

                        // The pivot is the centre of the front face. When the front is not visible
                        // the back is showing, so the animation is reversed to rotate back to the
                        // front.
                        ViewFlipAnimation flip = new ViewFlipAnimation(front1, back1, null, null, front1.getWidth() / 2, front1.getHeight() / 2);
                        if (front1.getVisibility() != View.VISIBLE) {
                            flip.reverse();
                        }

                        flipping = true;
                        flip.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                flipping = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // The model's face is toggled before the animation starts, so isFlipped
                        // already reports the side that will end up visible. flipAllToFront
                        // depends on this.
                        coupon1.flip();

                        downcoupon1.startAnimation(flip);
                        // Events are sent only in release builds.
                        if (BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("dashboard_action", "flip_downcoupon", coupon1.getNameForGA(), (long) 1);
                        }
                    }
                });

                rootView.findViewById(IdRes.downcoupon_btn_back_left_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A possessed coupon opens a two-button dialog whose callback goes to
                        // onCallback. A sold-out coupon gets an alert. Otherwise the download goes
                        // through DownCouponFragment with the dashboard as its source label.
                        if (coupon1.isPossessed()) {
                            // The dialog takes its image, text, button names and listener from
                            // static setters, so all of them must be set before the activity is
                            // started.
                            TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                            TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                            TwoButtonDialogActivity.setOnCallbackListener(AppState.this);
                            Intent intoutside = new Intent(getActivity(), TwoButtonDialogActivity.class);
                            startActivity(intoutside);
                        } else if (coupon1.isSoldOut()) {
                            AlertDialogHelper.showAlert(getActivity(), "매진 쿠폰", "오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                        } else {
                            DownCouponFragment.downloadCoupon(coupon1.getId(), "대시보드", coupon1.getNameForGA(), null, getActivity());
                        }
                    }
                });

                rootView.findViewById(IdRes.downcoupon_btn_back_right_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The right back-face button opens the coupon's popup through
                        // DownCouponFragment, whatever its possession or sold-out state.
                        DownCouponFragment.getInstance().launchPopupCouponActivity(coupon1);
                    }
                });

                // A second slot needs both a second entry and for that entry to be a JSON object;
                // otherwise the slot is made invisible.
                if (couponsFromServer.length() > 1 && couponsFromServer.optJSONObject(1) != null) {
                    JSONObject jsonCoup2 = couponsFromServer.getJSONObject(1);
                    JSONArray condJson2 = jsonCoup2.getJSONArray("cond");
                    int length2 = condJson2.length();
                    String[] condArray2_2 = null;
                    if (length2 > 0) {
                        condArray2_2 = new String[length2];
                        for (int i = 0; i < length2; i++) {
                            condArray2_2[i] = condJson2.optString(i);
                        }
                    }

                    coupon2 = new Shop(jsonCoup2.getString("name_kor"), jsonCoup2.getString("branch_name_kor"), jsonCoup2.getInt("shop_id"), jsonCoup2.getLong("id"), jsonCoup2.getString("dtl"), condArray2_2, jsonCoup2.getString("valid_until"), ApiClient.getImageUrl(jsonCoup2.getString("logo_url")), ApiClient.getImageUrl(jsonCoup2.getString("img_url")), jsonCoup2.getString("og_coupon_url"), jsonCoup2.getString("address"), jsonCoup2.getDouble("lat_code"), jsonCoup2.getDouble("long_code"), jsonCoup2.optString("weblink"), jsonCoup2.optBoolean("possessed"), jsonCoup2.optBoolean("sold_out"), jsonCoup2.optBoolean("multi_place_usable"));
                    final ImageView logo2 = ((ImageView) rootView.findViewById(IdRes.downcoupon_logo_2));
                    // Same size rule as the first logo.
                    DownCouponFragment.getInstance().getImageDownloaderMCForDowncouponList().downloadByMaxSquareSize(coupon2.getImageUrl(), logo2, MyApplication.getDisplayMetrics2().widthPixels / 2 - (int) (25 * MyApplication.getDisplayMetrics2().density), 5);
                    ((TextView) rootView.findViewById(IdRes.downcoupon_title_2)).setText(coupon2.getDtl());
                    ((TextView) rootView.findViewById(IdRes.downcoupon_shop_name_2)).setText(coupon2.getNameAndBranch());
                    ((TextView) rootView.findViewById(IdRes.downcoupon_title_back_2)).setText(coupon2.getDtl());

                    if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
                        ((TextView) rootView.findViewById(IdRes.downcoupon_shop_distance_2)).setText(LocationTracker.getInstance().distanceStrTo(coupon2.getLocation()));
                    }

                    if (coupon2.getCondLength() > 0) {
                        ((TextView) rootView.findViewById(IdRes.coupon_cond_1_2)).setText("\u2022" + coupon2.getCond(0));
                    }
                    if (coupon2.getCondLength() > 1) {
                        ((TextView) rootView.findViewById(IdRes.coupon_cond_2_2)).setText("\u2022" + coupon2.getCond(1));
                    }
                    if (coupon2.getCondLength() > 2) {
                        ((TextView) rootView.findViewById(IdRes.coupon_cond_3_2)).setText("\u2022" + coupon2.getCond(2));
                    }

                    if (coupon2.isSoldOut()) {
                        rootView.findViewById(IdRes.downcoupon_logo_soldout_2).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(IdRes.downcoupon_logo_soldout_2).setVisibility(View.GONE);
                    }

                    if (coupon2.isSoldOut()) {
                        ((ImageView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_icon)).setImageResource(DrawableRes.icon_downcoupon_soldout);
                        ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_text)).setText("매진");
                        ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 221, 221, 221));
                    } else {
                        ((ImageView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_icon)).setImageResource(DrawableRes.icon_downcoupon_down);
                        ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_text)).setText("쿠폰받기");
                        ((TextView) rootView.findViewById(IdRes.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 102, 102, 102));
                    }

                    final View downcoupon2 = rootView.findViewById(IdRes.downcoupon_2);
                    // Made visible explicitly because an earlier payload with only one coupon may
                    // have hidden it.
                    downcoupon2.setVisibility(View.VISIBLE);
                    final View front2 = rootView.findViewById(IdRes.downcoupon_2_front);
                    final View back2 = rootView.findViewById(IdRes.downcoupon_2_back);

                    downcoupon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (flipping) {
                                return;
                            }

                            ViewFlipAnimation flip = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth() / 2, front2.getHeight() / 2);
                            if (front2.getVisibility() != View.VISIBLE) {
                                flip.reverse();
                            }

                            flipping = true;
                            flip.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    flipping = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            coupon2.flip();

                            downcoupon2.startAnimation(flip);
                            if (BuildFlags.RELEASE) {
                                MyApplication.getInstance().sendEvent("dashboard_action", "flip_downcoupon", coupon2.getNameForGA(), (long) 1);
                            }
                        }
                    });

                    rootView.findViewById(IdRes.downcoupon_btn_back_left_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (coupon2.isPossessed()) {
                                TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                                TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                                TwoButtonDialogActivity.setOnCallbackListener(AppState.this);
                                Intent intoutside = new Intent(getActivity(), TwoButtonDialogActivity.class);
                                startActivity(intoutside);
                            } else if (coupon2.isSoldOut()) {
                                AlertDialogHelper.showAlert(getActivity(), "매진 쿠폰", "오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                            } else {
                                DownCouponFragment.downloadCoupon(coupon2.getId(), "대시보드", coupon2.getNameForGA(), null, getActivity());
                            }
                        }
                    });

                    rootView.findViewById(IdRes.downcoupon_btn_back_right_2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownCouponFragment.getInstance().launchPopupCouponActivity(coupon2);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the slot's layout space, so the first
                    // coupon keeps its width.
                    rootView.findViewById(IdRes.downcoupon_2).setVisibility(View.INVISIBLE);
                }
            } else {
                // With no download coupons the whole section is hidden.
                rootView.findViewById(IdRes.section_downcoupon).setVisibility(View.GONE);
            }

            // The nearest store is shown only under the same three location conditions as the
            // distances above. near_store is then required, and without it the reveal below is
            // skipped.
            if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
                JSONObject nearStoreJson = dashboard.getJSONObject("near_store");
                final ShopInfo nearStore = new ShopInfo(nearStoreJson.getString("name_kor"), nearStoreJson.getString("name_eng"), nearStoreJson.getString("branch_name_kor"), nearStoreJson.getString("branch_name_eng"), nearStoreJson.getInt("id"), nearStoreJson.getInt("biztype_id"), nearStoreJson.optInt("download_coupon_count"), nearStoreJson.optInt("event_count"), nearStoreJson.getString("event_or_intro"), nearStoreJson.getString("mile_policy"), ApiClient.getImageUrl(nearStoreJson.getString("shoplist_img_url")), nearStoreJson.getInt("total_users"), nearStoreJson.getDouble("lat_code"), nearStoreJson.getDouble("long_code"), nearStoreJson.getBoolean("is_new"), nearStoreJson.optBoolean("is_partner_shop"), nearStoreJson.optBoolean("is_payment_shop"));

                ImageView storePhoto = (ImageView) rootView.findViewById(IdRes.store_photo);
                // Downloaded with caller id 5, so cleanUp can cancel it.
                imageDownloader.download(nearStore.getImageUrl(), storePhoto, 5);
                TextView branch = (TextView) rootView.findViewById(IdRes.store_branch_new);
                branch.setText(nearStore.getBranchKor());
                branch.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                TextView name = (TextView) rootView.findViewById(IdRes.store_name_new);
                name.setText(nearStore.getNameKor());
                name.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                TextView userCount = ((TextView) rootView.findViewById(IdRes.store_user_count));
                userCount.setText(String.valueOf(nearStore.getTotalUsers()));
                userCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // The mile policy text is preferred; an empty policy falls back to the shop
                // comment.
                if (nearStore.getPolicy().length() > 0) {
                    ((TextView) rootView.findViewById(IdRes.store_content_1_text)).setText(nearStore.getPolicy());
                } else {
                    ((TextView) rootView.findViewById(IdRes.store_content_1_text)).setText(nearStore.getComment());
                }

                ((TextView) rootView.findViewById(IdRes.store_text_place)).setText(LocationTracker.getInstance().distanceStrTo(nearStore.getLocation()));

                // Each count label appears only for a positive count, and tapping it shows a toast
                // with that number.
                if (nearStore.getDowncouponCount() > 0) {
                    ((TextView) rootView.findViewById(IdRes.store_coupon_count)).setText(String.valueOf(nearStore.getDowncouponCount()));
                    rootView.findViewById(IdRes.store_label_coupon).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(MyApplication.getContext(), "이용가능한 쿠폰이" + nearStore.getDowncouponCount() + "개 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    rootView.findViewById(IdRes.store_label_coupon).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(IdRes.store_label_coupon).setVisibility(View.GONE);
                }
                if (nearStore.getEventCount() > 0) {
                    ((TextView) rootView.findViewById(IdRes.store_event_count)).setText(String.valueOf(nearStore.getEventCount()));
                    rootView.findViewById(IdRes.store_label_event).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(MyApplication.getContext(), String.valueOf(nearStore.getEventCount()) + "건의 매장 소식이 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    rootView.findViewById(IdRes.store_label_event).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(IdRes.store_label_event).setVisibility(View.GONE);
                }
                // Both badge icons open the same badge dialog on MainActivity, and each one is
                // hidden when its flag is false.
                if (nearStore.isTouchingmoneyShop()) {
                    rootView.findViewById(IdRes.store_icon_touchingmoney_shop).setVisibility(View.VISIBLE);
                    rootView.findViewById(IdRes.store_icon_touchingmoney_shop).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.getInstance().showBadgeDialog();
                        }
                    });
                } else {
                    rootView.findViewById(IdRes.store_icon_touchingmoney_shop).setVisibility(View.GONE);
                }
                if (nearStore.isAlliancePointShop()) {
                    rootView.findViewById(IdRes.store_icon_alliancepoint_shop).setVisibility(View.VISIBLE);
                    rootView.findViewById(IdRes.store_icon_alliancepoint_shop).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.getInstance().showBadgeDialog();
                        }
                    });
                } else {
                    rootView.findViewById(IdRes.store_icon_alliancepoint_shop).setVisibility(View.GONE);
                }

                // Tapping the store opens its homepage by shop id with a right-to-left slide. The
                // two events are sent only in release builds.
                rootView.findViewById(IdRes.store_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent2 = new Intent(getActivity(), HomepageActivity.class);
                        intent2.putExtra("shopId", nearStore.getId());
                        if (BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("dashboard_action", "click_shop", nearStore.getNameForGA(), (long) 1);
                        }
                        if (BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("go_homepage", "from_dashboard_shop", nearStore.getNameForGA(), (long) 1);
                        }
                        getActivity().startActivity(intent2);
                        getActivity().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    }
                });

                rootView.findViewById(IdRes.section_nearshop).setVisibility(View.VISIBLE);
            }

            // The same reveal runs at the end of showDashboardSections. Whichever render finishes
            // first hides the progress layout and shows the content.
            dataLoaded = true;
            rootView.findViewById(IdRes.progress_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(IdRes.home_merge_text).setVisibility(View.GONE);
            rootView.findViewById(IdRes.scrollview).setVisibility(View.VISIBLE);

            MainActivity.getInstance().showNoticePopup();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Renders the order shops, the my_card entry and the my_coupon entry of the main payload. It
     * runs on handler 50 ms after the banner step. Sections are filled in that order, so a
     * JSONException or NullPointerException in one is logged and leaves the later sections and the
     * final reveal undone.
     */
    private void showDashboardSections(final JSONObject dashboard) {
        try {

            // mobile order shops
            JSONArray orderShops = dashboard.optJSONArray("mobile_order_shops");
            // A missing or empty mobile_order_shops array hides the order section.
            if (orderShops != null && orderShops.length() != 0) {

                ArrayList<ShopOrderItem> items = new ArrayList<>();
                for (int i = 0; i < orderShops.length(); i++) {
                    // All five keys are required for every shop, so one malformed entry skips the
                    // list and everything after it.
                    items.add(new ShopOrderItem(orderShops.getJSONObject(i).getInt("shop_id"), orderShops.getJSONObject(i).getString("name_kor"), orderShops.getJSONObject(i).getString("branch_name_kor"), orderShops.getJSONObject(i).getString("image_url"), orderShops.getJSONObject(i).getBoolean("active_yn")));
                }
                orderAdapter = new OrderShopAdapter(items);
                // A horizontal, non-reversed list. A new layout manager and a new adapter are set
                // on every render.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                orderRecyclerView.setLayoutManager(layoutManager);
                orderRecyclerView.setAdapter(orderAdapter);
                rootView.findViewById(IdRes.section_order).setVisibility(View.VISIBLE);

            } else {
                // hide orders
                rootView.findViewById(IdRes.section_order).setVisibility(View.GONE);
            }


            // my_card is optional; without it a placeholder is shown instead of the card.
            final JSONObject cardData = dashboard.optJSONObject("my_card");
            if (cardData == null) {
                // The more link is made INVISIBLE, keeping its space, and the counter is emptied.
                // Tapping the placeholder switches MainActivity to page 3.
                rootView.findViewById(IdRes.section_mycard_more).setVisibility(View.INVISIBLE);
                rootView.findViewById(IdRes.card_null).setVisibility(View.VISIBLE);
                rootView.findViewById(IdRes.card_layout).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(IdRes.section_mycard_label_counter)).setText("");

                rootView.findViewById(IdRes.card_null).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.setPage(3, false);
                    }
                });

            } else {
                rootView.findViewById(IdRes.section_mycard_more).setVisibility(View.VISIBLE);
                rootView.findViewById(IdRes.card_null).setVisibility(View.GONE);
                rootView.findViewById(IdRes.card_layout).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(IdRes.section_mycard_label_counter)).setText(String.valueOf(dashboard.getInt("card_count")));
                // Each render starts on the front layout, whatever face was shown before.
                rootView.findViewById(IdRes.layout_front).setVisibility(View.VISIBLE);
                rootView.findViewById(IdRes.layout_back).setVisibility(View.INVISIBLE);


                // last_4records is optional. Every entry present is converted, and each one needs
                // both mile and timest.
                final JSONArray recordsArray = cardData.optJSONArray("last_4records");
                final ArrayList<MileEntry> records = new ArrayList<MileEntry>();
                if (recordsArray != null) {
                    for (int i1 = 0; i1 < recordsArray.length(); i1++) {
                        records.add(new MileEntry(recordsArray.getJSONObject(i1).getInt("mile"), recordsArray.getJSONObject(i1).getString("timest")));
                    }
                }

                // Stays empty when mile_code_menu is absent, because calling toString on the null
                // result then throws the NullPointerException caught below.
                String mileCodeMenuStr = "";
                try {
                    mileCodeMenuStr = cardData.optJSONObject("mile_code_menu").toString();
                } catch (NullPointerException ne) {
                    // no menu: keep the empty string
                }

                final CardData card = new CardData(cardData.getInt("id"), cardData.getInt("shop_id"), cardData.getInt("branch_id"), cardData.optInt("brand_id_for_home_button"), cardData.getString("name_kor"), cardData.getString("name_eng"), cardData.getString("branch_name_kor"), cardData.getInt("biztype_id"), cardData.getInt("mile_mode"), cardData.getInt("max_mile"), cardData.optInt("mile_code"), mileCodeMenuStr, cardData.getInt("current_mile"), cardData.getInt("last_mile"), cardData.optInt("total_mile"), cardData.optString("customer_type"), cardData.optString("current_mile_field"), cardData.optString("first_key"), cardData.optString("first_value"), ApiClient.getImageUrl(cardData.getString("front_img_url")), ApiClient.getImageUrl(cardData.getString("back_img_url")), cardData.getString("stamp_img_url"), ApiClient.getImageUrl(cardData.getString("custom_stamp_img_url")), cardData.optString("bar_rgb"), cardData.getString("valid_until"), cardData.getString("timest"), cardData.getString("mts"), cardData.getString("sts"), records, cardData.optInt("is_partner_shop"), cardData.optInt("is_payment_shop"), null);
                CardData.subtractBitmapCountToLoad(2);

                // The home button rereads cardData at tap time. A JSONException there is logged
                // and nothing opens.
                rootView.findViewById(IdRes.section_mycard_go_homepage).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        try {
                            Intent intent;
                            // An absent brand_id_for_home_button reads as zero, as in the
                            // constructor above.
                            // A value of zero opens the shop homepage, and any other value opens
                            // the brand page.
                            if (cardData.optInt("brand_id_for_home_button") == 0) {
                                intent = new Intent(getActivity(), HomepageActivity.class);
                                intent.putExtra("shopId", cardData.getInt("shop_id"));
                            } else {
                                intent = new Intent(getActivity(), BrandActivity.class);
                                intent.putExtra("brandId", cardData.getInt("brand_id_for_home_button"));
                                intent.putExtra("brandName", cardData.getString("name_kor"));
                            }
                            if (BuildFlags.RELEASE) {
                                MyApplication.getInstance().sendEvent("dashboard_action", "click_card_home", card.getNameForGA(), (long) 1);
                            }
                            if (BuildFlags.RELEASE) {
                                MyApplication.getInstance().sendEvent("go_homepage", "from_dashboard_card", card.getNameForGA(), (long) 1);
                            }
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                ((TextView) rootView.findViewById(IdRes.section_mycard_shop_name)).setText(card.getNameKor());
                ((TextView) rootView.findViewById(IdRes.section_mycard_shop_branch)).setText(card.getBranchNameKor());

                // Groups thousands with the default locale's separator; for example 12345 shows as
                // 12,345 and 0 shows as 0.
                DecimalFormat format = new DecimalFormat("#,##0");
                ((TextView) rootView.findViewById(IdRes.section_mycard_current_mile)).setText(format.format(card.getCurrentMile()));

                // mile_mode picks the suffix. Mode 1 shows the cap, for example "/10" after the
                // current count for a maximum of 10. Mode 2 shows points, and mode 3 shows a
                // visit-count suffix. Any other mode leaves the previous text.
                if (card.getMileMode() == 1) {
                    ((TextView) rootView.findViewById(IdRes.section_mycard_max_mile)).setText("/" + card.getMaxMile());
                } else if (card.getMileMode() == 2) {
                    ((TextView) rootView.findViewById(IdRes.section_mycard_max_mile)).setText("P");
                } else if (card.getMileMode() == 3) {
                    ((TextView) rootView.findViewById(IdRes.section_mycard_max_mile)).setText("회 방문");
                }

                ((TextView) rootView.findViewById(IdRes.section_mycard_last_visit)).setText(card.getLastVisitString());

                // Expired cards get the icon and the shadow on both faces, so the state still
                // shows after a flip.
                if (card.isExpired()) {
                    rootView.findViewById(IdRes.expired_icon).setVisibility(View.VISIBLE);
                    rootView.findViewById(IdRes.expired_shadow_front).setVisibility(View.VISIBLE);
                    rootView.findViewById(IdRes.expired_icon_back).setVisibility(View.VISIBLE);
                    rootView.findViewById(IdRes.expired_shadow_back).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(IdRes.expired_icon).setVisibility(View.GONE);
                    rootView.findViewById(IdRes.expired_shadow_front).setVisibility(View.GONE);
                    rootView.findViewById(IdRes.expired_icon_back).setVisibility(View.GONE);
                    rootView.findViewById(IdRes.expired_shadow_back).setVisibility(View.GONE);
                }

                final View cardLayout = rootView.findViewById(IdRes.layout_card);
                final ImageView frontView = (ImageView) rootView.findViewById(IdRes.imageView1);
                final CardBackImageView backView = (CardBackImageView) rootView.findViewById(IdRes.imageView2);
                // The back view gets the card model before either bitmap is assigned.
                backView.setCardItem(card);


                // The initial face follows the card's stored flip state. A bitmap the card already
                // holds is set directly; a missing one is requested from the card cache, which
                // fills the view.
                if (card.isFlipped()) {
                    frontView.setVisibility(View.INVISIBLE);
                    backView.setVisibility(View.VISIBLE);

                    Bitmap bmBack = card.getBitmapBack();
                    if (bmBack == null) {
                        AppController.getCardCache().setCardImageBitmap(card, false, card.getImageBack(), backView);
                    } else {
                        backView.setImageBitmap(bmBack);
                    }
                } else {
                    frontView.setVisibility(View.VISIBLE);
                    backView.setVisibility(View.INVISIBLE);

                    Bitmap bmFront = card.getBitmapFront();
                    if (bmFront == null) {
                        AppController.getCardCache().setCardImageBitmap(card, true, card.getImageFront(), frontView);
                    } else {
                        frontView.setImageBitmap(bmFront);
                    }

                    // On the front-facing path the back image is loaded too, so it is ready before
                    // the first flip.
                    Bitmap bmBack = card.getBitmapBack();
                    if (bmBack == null) {
                        AppController.getCardCache().setCardImageBitmap(card, false, card.getImageBack(), backView);
                    } else {
                        backView.setImageBitmap(bmBack);
                    }
                }

                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (flipping) {
                            return;
                        }

                        // Before rotating, the face about to appear gets its bitmap, from the card
                        // if present and otherwise from the card cache.
                        if (card.isFlipped()) {
                            Bitmap bmFront = card.getBitmapFront();
                            if (bmFront == null) {
                                AppController.getCardCache().setCardImageBitmap(card, true, card.getImageFront(), frontView);
                            } else {
                                frontView.setImageBitmap(bmFront);
                            }
                        } else {
                            Bitmap bmBack = card.getBitmapBack();
                            if (bmBack == null) {
                                AppController.getCardCache().setCardImageBitmap(card, false, card.getImageBack(), backView);
                            } else {
                                backView.setImageBitmap(bmBack);
                            }
                        }


                        // Unlike the coupon flips, this flip also swaps layout_front and
                        // layout_back along with the two image views.
                        ViewFlipAnimation flip = new ViewFlipAnimation(frontView, backView, rootView.findViewById(IdRes.layout_front), rootView.findViewById(IdRes.layout_back), frontView.getWidth() / 2, frontView.getHeight() / 2);
                        if (frontView.getVisibility() != View.VISIBLE) {
                            flip.reverse();
                        }

                        flipping = true;
                        flip.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                flipping = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // Toggled before the animation starts, as for the download coupons.
                        card.flip();

                        cardLayout.startAnimation(flip);
                        if (BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("dashboard_action", "flip_card", card.getNameForGA(), (long) 1);
                        }
                    }
                });
            }

            // if Coupon available
            final JSONObject couponData = dashboard.optJSONObject("my_coupon");
            // my_coupon is optional; without it the whole coupon section is hidden.
            if (couponData == null) {
                rootView.findViewById(IdRes.section_mycoupon).setVisibility(View.GONE);
            } else {
                rootView.findViewById(IdRes.section_mycoupon).setVisibility(View.VISIBLE);
                rootView.findViewById(IdRes.coupon_null).setVisibility(View.GONE);
                rootView.findViewById(IdRes.coupon_layout).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(IdRes.section_mycoupon_label_counter)).setText(String.valueOf(dashboard.getInt("coupon_count")));

                JSONArray condArray = couponData.getJSONArray("cond");
                int length = condArray.length();
                String[] condArray2 = null;
                if (length > 0) {
                    condArray2 = new String[length];
                    for (int i = 0; i < length; i++) {
                        condArray2[i] = condArray.optString(i);
                    }
                }

                // show_how_to_use defaults to true when missing, while the other opt* values
                // default to false or 0.
                final Coupon coupon = new Coupon(couponData.getString("name_kor"), couponData.getString("branch_name_kor"), couponData.optLong("coupon_id"), couponData.getInt("shop_id"), couponData.optInt("status"), couponData.getString("dtl"), condArray2, couponData.getString("address"), couponData.optBoolean("show_how_to_use", true), couponData.getString("valid_from"), couponData.getString("valid_until"), "", ApiClient.getImageUrl(couponData.getString("logo_url")), ApiClient.getImageUrl(couponData.getString("img_url")), couponData.getString("og_coupon_url"), couponData.optString("weblink"), couponData.optBoolean("multi_place_usable"), couponData.optInt("coupon_type"));
                ((TextView) rootView.findViewById(IdRes.coupon_shop_name)).setText(coupon.getNameKor());
                ((TextView) rootView.findViewById(IdRes.coupon_shop_branch)).setText(coupon.getBranchKor());
                ((TextView) rootView.findViewById(IdRes.coupon_title)).setText(coupon.getDtl());

                // Status 3 shows the start date in the pending text style. Otherwise a non-empty
                // validity end shows the end date and fills the urgency text. With neither, the
                // date line is hidden.
                if (coupon.getStatus() == 3) {
                    rootView.findViewById(IdRes.coupon_extra_2).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(IdRes.coupon_extra_2)).setText(coupon.getValidFromStr());
                    ((TextView) rootView.findViewById(IdRes.coupon_extra_2)).setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponDatePending);
                } else if (!coupon.getValidUntil().equals("")) {
                    rootView.findViewById(IdRes.coupon_extra_2).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(IdRes.coupon_extra_2)).setText(coupon.getValidUntilStr());
                    ((TextView) rootView.findViewById(IdRes.coupon_text_urgent)).setText(coupon.getValidUntilUrgent());
                } else {
                    rootView.findViewById(IdRes.coupon_extra_2).setVisibility(View.GONE);
                }

                ImageView logo = ((ImageView) rootView.findViewById(IdRes.coupon_logo));
                // The logo is loaded through the card cache rather than this fragment's
                // downloader.
                AppController.getCardCache().download(coupon.getLogoUrl(), logo, false);

                // Tapping the coupon opens its popup through CouponListFragment.
                rootView.findViewById(IdRes.coupon_layout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CouponListFragment.getInstance().launchPopupCouponActivity(coupon);
                        if (BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("dashboard_action", "click_coupon", coupon.getNameForGA(), (long) 1);
                        }
                    }
                });
            }

            // Marks the data as loaded, which lets onResume restart the banner timer, then swaps
            // the progress layout for the content.
            dataLoaded = true;
            rootView.findViewById(IdRes.progress_bar_layout).setVisibility(View.GONE);
            rootView.findViewById(IdRes.home_merge_text).setVisibility(View.GONE);
            rootView.findViewById(IdRes.scrollview).setVisibility(View.VISIBLE);

            MainActivity.getInstance().showNoticePopup();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Returns the fragment whose view is live, or null before the first onCreateView and after
     * onDestroy.
     */
    static AppState getInstance() {
        return instance;
    }

    /**
     * Restarts both requests, cancelling each unfinished task before replacing it. AsyncTask
     * delivers onCancelled instead of onPostExecute for a cancelled task, so only the newest
     * responses render. It dereferences instance, so it must only run while a view exists.
     */
    static void refreshDashboard() {
        refreshing = false;

        // Debug builds show a toast on each refresh.
        if (!BuildFlags.RELEASE) {
            Toast.makeText(MyApplication.getContext(), "refreshing dashboard", Toast.LENGTH_SHORT).show();
        }

        if (postTask != null && postTask.getStatus() != AsyncTask.Status.FINISHED) {
            postTask.cancel(true);
        }
        // A fresh task is created each time because an AsyncTask instance can execute only once.
        postTask = instance.getPostDashBoardTask();
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        if (locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED) {
            locationTask.cancel(true);
        }

        // Coordinates travel as integer microdegrees, truncated toward zero; for example, latitude
        // 37.5665 becomes 37566500. Both values stay 0 when location cannot be used. A live
        // latitude of 0 switches both values to the fixed fallback position.
        int latitudeE6 = 0;
        int longitudeE6 = 0;
        if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
            latitudeE6 = (int) (LocationTracker.getInstance().getLatitude() * 1e6);
            longitudeE6 = (int) (LocationTracker.getInstance().getLongitude() * 1e6);

            if (latitudeE6 == 0) {
                latitudeE6 = (int) (LocationTracker.getInstance().getFixedLatitude() * 1e6);
                longitudeE6 = (int) (LocationTracker.getInstance().getFixedLongitude() * 1e6);
            }
        }

        locationTask = instance.getGetDashBoardLocTask();
        // The thread-pool executor lets this request run alongside the main-payload request
        // instead of queuing behind it on the default serial executor.
        locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitudeE6, longitudeE6);
    }

    /**
     * The load thread polls this field every 20 ms, so setting it ends the wait and triggers
     * showBanners.
     */
    public static void setStartJSONObject(JSONObject jsonObjext) {
        startJson = jsonObjext;
    }

    /**
     * When a view exists, the merge text is shown through handler, so this may be called from any
     * thread. Without a view the request is stored and applied in onCreateView.
     */
    public static void showMergeText() {
        if (rootView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(IdRes.home_merge_text).setVisibility(View.VISIBLE);
                }

            });
        } else {
            pendingMergeText = true;
        }
    }

    /**
     * Stops the banner timer but keeps the reference, whereas onPause both stops it and sets it to
     * null.
     */
    public void cancelTimer() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer.purge();
        }
    }

    /**
     * Cancels pending downloads tagged with caller id 5: the nearest-store photo and the
     * order-shop images requested in this class.
     */
    void cleanUp() {
        if (imageDownloader != null) {
            imageDownloader.cancelForCaller(5);
        }
    }

    /**
     * Turns any download coupon whose model reports the back face back to its front, using the
     * same flip animation as a tap. Coupons already on the front, and the card, are left alone.
     */
    public void flipAllToFront() {
        // A coupon that was never loaded is null and is skipped.
        if (coupon1 != null && coupon1.isFlipped()) {
            final View downcoupon1 = rootView.findViewById(IdRes.downcoupon_1);
            final View front1 = rootView.findViewById(IdRes.downcoupon_1_front);
            final View back1 = rootView.findViewById(IdRes.downcoupon_1_back);

            ViewFlipAnimation flip = new ViewFlipAnimation(front1, back1, null, null, front1.getWidth() / 2, front1.getHeight() / 2);
            if (front1.getVisibility() != View.VISIBLE) {
                flip.reverse();
            }

            flipping = true;
            flip.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flipping = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Toggling here keeps the model in step with the face shown, as in the tap handlers.
            coupon1.flip();

            downcoupon1.startAnimation(flip);
        }
        if (coupon2 != null && coupon2.isFlipped()) {
            final View downcoupon2 = rootView.findViewById(IdRes.downcoupon_2);
            final View front2 = rootView.findViewById(IdRes.downcoupon_2_front);
            final View back2 = rootView.findViewById(IdRes.downcoupon_2_back);

            ViewFlipAnimation flip = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth() / 2, front2.getHeight() / 2);
            if (front2.getVisibility() != View.VISIBLE) {
                flip.reverse();
            }

            flipping = true;
            flip.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flipping = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            coupon2.flip();

            downcoupon2.startAnimation(flip);
        }
    }

    /**
     * Each call returns a new, unstarted task, and the caller executes it.
     */
    public LocationDashboardTask getGetDashBoardLocTask() {
        return new LocationDashboardTask();
    }

    /**
     * Returns the caller-5 downloader, or null after onDestroy.
     */
    public ImageDownloader2 getImageDownloaderMC() {
        return imageDownloader;
    }

    public PostDashboardTask getPostDashBoardTask() {
        return new PostDashboardTask();
    }

    /**
     * Called by TwoButtonDialogActivity after the possessed-coupon dialog. Page 2 is also where
     * the my-coupon more link goes.
     */
    @Override
    public void onCallback() {
        // 내 쿠폰
        MainActivity.setPage(2, false);
    }

    /**
     * Inflates and wires the dashboard, then starts two loads: a thread that waits for the main
     * payload and a location request. handler and instance are set before the thread starts,
     * because showBanners posts to handler and refreshDashboard relies on instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layout.fragment_dashboard, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(IdRes.swipeContainer);
        // Pull-to-refresh reruns both requests through refreshDashboard.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDashboard();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(ColorRes.touching_color_primary);
        // The trigger distance is 120 dp, for example 360 px at density 3.
        swipeRefreshLayout.setDistanceToTriggerSync((int) (120 * MyApplication.getDisplayMetrics2().density));


        // The downloader receives the application context rather than the activity.
        imageDownloader = new ImageDownloader2(getActivity().getApplicationContext());

        // Order history opens in a web view with a right-to-left slide.
        rootView.findViewById(IdRes.section_order_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("url", ApiClient.getOrderHistoryUrl().toString());
                startActivity(intent);
                getActivity().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("dashboard_action", "more_order", "more_order", (long) 1);
                }
            }
        });

        // The more links switch MainActivity pages by index: 1 from the card section, 2 from the
        // coupon section, 4 from the section below and 3 from the nearby-shop section.
        rootView.findViewById(IdRes.section_mycard_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setPage(1, false);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("dashboard_action", "more_card", "more_card", (long) 1);
                }
            }
        });

        rootView.findViewById(IdRes.section_mycoupon_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setPage(2, false);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("dashboard_action", "more_coupon", "more_coupon", (long) 1);
                }
            }
        });

        rootView.findViewById(IdRes.section_touchingmoney).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setPage(4, false);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("dashboard_action", "more_touchingmoney", "more_touchingmoney", (long) 1);
                }
            }
        });

        // showShopsAround is called before switching to page 3.
        rootView.findViewById(IdRes.section_nearshop_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopsFragment.getInstance().showShopsAround();
                MainActivity.setPage(3, false);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("dashboard_action", "more_shops", "more_shops", (long) 1);
                }
            }
        });

        // The pager starts with no adapter and no page listeners; showBanners installs both.
        bannerPager = (ViewPager) rootView.findViewById(IdRes.pager);
        // Keeps one page on each side of the current one attached.
        bannerPager.setOffscreenPageLimit(1);
        bannerPager.setAdapter(null);
        bannerPager.clearOnPageChangeListeners();

        handler = new Handler();
        // Applies a merge-text request made while no view existed.
        if (pendingMergeText) {
            rootView.findViewById(IdRes.home_merge_text).setVisibility(View.VISIBLE);
            pendingMergeText = false;
        }

        orderRecyclerView = (RecyclerView) rootView.findViewById(IdRes.recyclerview);

        // Content counts as unloaded until a render finishes.
        dataLoaded = false;
        instance = this;

        // waits for the start data handed over through setStartJSONObject
        loadThread = new Thread() {
            // Polls every 20 ms until startJson arrives. If dashboardEmpty turns true first, it
            // shows the error alert and breaks with startJson still null, so showBanners then
            // shows its own sync alert. If the fragment is destroyed first, it returns without
            // rendering.
            public void run() {
                while (startJson == null) {
                    if (dashboardEmpty) {
                        AlertDialogHelper.showAlertAndFinish(MainActivity.getInstance(), "에러", "서버에 연결할 수 없습니다. 잠시후에 다시 시도해주세요.");
                        break;
                    } else if (destroyed) {
                        return;
                    }
                    try {
                        // onDestroy interrupts this sleep. The exception is logged, and the loop
                        // returns once it sees destroyed.
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on this background thread; showBanners moves its view work onto handler.
                showBanners(startJson);
            }
        };
        loadThread.start();


        // Same coordinate rules as in refreshDashboard.
        int latitudeE6 = 0;
        int longitudeE6 = 0;
        if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
            latitudeE6 = (int) (LocationTracker.getInstance().getLatitude() * 1e6);
            longitudeE6 = (int) (LocationTracker.getInstance().getLongitude() * 1e6);

            if (latitudeE6 == 0) {
                latitudeE6 = (int) (LocationTracker.getInstance().getFixedLatitude() * 1e6);
                longitudeE6 = (int) (LocationTracker.getInstance().getFixedLongitude() * 1e6);
            }
        }

        // Only the location request starts here. The main payload comes from setStartJSONObject,
        // and in this class PostDashboardTask is started only by refreshDashboard.
        locationTask = new LocationDashboardTask();
        locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitudeE6, longitudeE6);

        return rootView;
    }

    /**
     * Tears down in an order the waiting code depends on. destroyed is set before the interrupt so
     * the load thread exits. startJson is cleared so a new view waits for fresh data. cleanUp runs
     * before imageDownloader is set to null because it needs the downloader.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        startJson = null;
        cleanUp();

        instance = null;
        swipeRefreshLayout = null;
        handler = null;
        // The view tree is released through MainActivity before the static reference is dropped.
        MainActivity.releaseViewHierarchy(rootView);
        rootView = null;
        imageDownloader = null;

        // cancel(true) may interrupt a running request. A cancelled task's onPostExecute is not
        // delivered, so it does not render into the views just released.
        if (postTask != null && postTask.getStatus() != AsyncTask.Status.FINISHED) {
            postTask.cancel(true);
            postTask = null;
        }
        if (locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED) {
            locationTask.cancel(true);
            locationTask = null;
        }
    }

    /**
     * Stops and drops the timer so banners do not advance while the fragment is not resumed.
     * paused also makes a tick that is already queued skip its page change.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer.purge();
            bannerTimer = null;
        }
    }

    /**
     * A new timer is created only once content has loaded and more than one banner exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dataLoaded && bannerCount > 1) {
            bannerTimer = new Timer();
            bannerTimer.scheduleAtFixedRate(new BannerTimerTask(), 5000, 5000);
        }
        paused = false;
    }

    public void setDowncouponPossessed(long id) {
    }

    /**
     * Pager adapter for an endless-looking carousel. getCount reports 600 positions, and getItem
     * maps each one by modulo to one of 2 × bannerCount fragments, so each banner has two fragment
     * instances. It adds and removes fragments with its own FragmentManager transactions.
     */
    private class BannerPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;
        private int fragmentCount;
        /**
         * Total looped positions. Starting from the middle, the timer reaches the last position
         * after 299 ticks, about 25 minutes, and then jumps back to 0.
         */
        public static final int LOOPS_COUNT = 600;

        public BannerPagerAdapter(FragmentManager fm, ArrayList<Banner> bannerItems) {
            super(fm);
            this.fragmentManager = fm;
            // Two fragments per banner, so the three attached pages (the current one and one on
            // each side) always map to different instances. For 3 banners the slots hold banners
            // 0, 1, 2, 0, 1, 2.
            fragmentCount = bannerCount * 2;
            bannerFragments = new BannerFragment[fragmentCount];

            // Slot i always holds banner i % bannerCount with tag i. With one banner only slot 0
            // is filled, which is the only slot getItem returns in that case.
            bannerFragments[0] = new BannerFragment();
            bannerFragments[0].setBannerItem(bannerItems.get(0));
            bannerFragments[0].setTagId(0);

            // The count-specific blocks fill slots 1 onward. Counts above 5 never arrive here
            // because showBanners caps them.
            if (bannerCount == 2) {
                bannerFragments[1] = new BannerFragment();
                bannerFragments[1].setBannerItem(bannerItems.get(1));
                bannerFragments[1].setTagId(1);

                bannerFragments[2] = new BannerFragment();
                bannerFragments[2].setBannerItem(bannerItems.get(0));
                bannerFragments[2].setTagId(2);

                bannerFragments[3] = new BannerFragment();
                bannerFragments[3].setBannerItem(bannerItems.get(1));
                bannerFragments[3].setTagId(3);
            }

            if (bannerCount == 3) {
                bannerFragments[1] = new BannerFragment();
                bannerFragments[1].setBannerItem(bannerItems.get(1));
                bannerFragments[1].setTagId(1);

                bannerFragments[2] = new BannerFragment();
                bannerFragments[2].setBannerItem(bannerItems.get(2));
                bannerFragments[2].setTagId(2);

                bannerFragments[3] = new BannerFragment();
                bannerFragments[3].setBannerItem(bannerItems.get(0));
                bannerFragments[3].setTagId(3);

                bannerFragments[4] = new BannerFragment();
                bannerFragments[4].setBannerItem(bannerItems.get(1));
                bannerFragments[4].setTagId(4);

                bannerFragments[5] = new BannerFragment();
                bannerFragments[5].setBannerItem(bannerItems.get(2));
                bannerFragments[5].setTagId(5);
            }

            if (bannerCount == 4) {
                bannerFragments[1] = new BannerFragment();
                bannerFragments[1].setBannerItem(bannerItems.get(1));
                bannerFragments[1].setTagId(1);

                bannerFragments[2] = new BannerFragment();
                bannerFragments[2].setBannerItem(bannerItems.get(2));
                bannerFragments[2].setTagId(2);

                bannerFragments[3] = new BannerFragment();
                bannerFragments[3].setBannerItem(bannerItems.get(3));
                bannerFragments[3].setTagId(3);

                bannerFragments[4] = new BannerFragment();
                bannerFragments[4].setBannerItem(bannerItems.get(0));
                bannerFragments[4].setTagId(4);

                bannerFragments[5] = new BannerFragment();
                bannerFragments[5].setBannerItem(bannerItems.get(1));
                bannerFragments[5].setTagId(5);

                bannerFragments[6] = new BannerFragment();
                bannerFragments[6].setBannerItem(bannerItems.get(2));
                bannerFragments[6].setTagId(6);

                bannerFragments[7] = new BannerFragment();
                bannerFragments[7].setBannerItem(bannerItems.get(3));
                bannerFragments[7].setTagId(7);
            }

            if (bannerCount == 5) {
                bannerFragments[1] = new BannerFragment();
                bannerFragments[1].setBannerItem(bannerItems.get(1));
                bannerFragments[1].setTagId(1);

                bannerFragments[2] = new BannerFragment();
                bannerFragments[2].setBannerItem(bannerItems.get(2));
                bannerFragments[2].setTagId(2);

                bannerFragments[3] = new BannerFragment();
                bannerFragments[3].setBannerItem(bannerItems.get(3));
                bannerFragments[3].setTagId(3);

                bannerFragments[4] = new BannerFragment();
                bannerFragments[4].setBannerItem(bannerItems.get(4));
                bannerFragments[4].setTagId(4);

                bannerFragments[5] = new BannerFragment();
                bannerFragments[5].setBannerItem(bannerItems.get(0));
                bannerFragments[5].setTagId(5);

                bannerFragments[6] = new BannerFragment();
                bannerFragments[6].setBannerItem(bannerItems.get(1));
                bannerFragments[6].setTagId(6);

                bannerFragments[7] = new BannerFragment();
                bannerFragments[7].setBannerItem(bannerItems.get(2));
                bannerFragments[7].setTagId(7);

                bannerFragments[8] = new BannerFragment();
                bannerFragments[8].setBannerItem(bannerItems.get(3));
                bannerFragments[8].setTagId(8);

                bannerFragments[9] = new BannerFragment();
                bannerFragments[9].setBannerItem(bannerItems.get(4));
                bannerFragments[9].setTagId(9);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removal uses getItem(position), the same modulo mapping. commitAllowingStateLoss
            // avoids an exception after the activity's state is saved.
            Fragment fragment = getItem(position);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove(fragment);
            trans.commitAllowingStateLoss();
        }

        @Override
        public int getCount() {
            // One banner gives a single page; any larger count gives 600 looped positions.
            if (bannerCount == 1) {
                return 1;
            }

            return LOOPS_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            if (bannerCount == 1) {
                return bannerFragments[0];
            }

            // For example, with 3 banners position 301 maps to slot 301 % 6 = 1, which is banner
            // 1.
            return bannerFragments[position % fragmentCount];
        }

        /**
         * Called when the pager's data set changes. A fragment whose tag lies two or more slots
         * from the current slot is reported gone. With 6 slots and current item 300 (slot 0), tag
         * 1 stays and tag 5 returns POSITION_NONE.
         */
        @Override
        public int getItemPosition(Object object) {
            BannerFragment frag = (BannerFragment) object;
            int tagId = frag.getTagId();

            if (Math.abs(bannerPager.getCurrentItem() % fragmentCount - tagId) >= 2) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the mapped fragment into the pager container and returns it as the page key.
            Fragment fragment = getItem(position);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(container.getId(), fragment);
            trans.commitAllowingStateLoss();
            return fragment;
        }
    }

    /**
     * Lights the page indicator that matches the selected banner.
     */
    private class IndicatorPageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            if (paused) {

            } else {

            }
        }

        @Override
        public void onPageSelected(int position) {
            try {
                if (bannerAdapter != null) {
                    if (bannerCount == 2) {
                        switch (position % 2) {
                            case 0:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 1:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_on);
                                break;
                        }
                    } else if (bannerCount == 3) {
                        switch (position % 3) {
                            case 0:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 1:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 2:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_on);
                                break;
                        }
                    } else if (bannerCount == 4) {
                        switch (position % 4) {
                            case 0:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 1:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 2:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 3:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_on);
                                break;
                        }
                    } else if (bannerCount == 5) {
                        switch (position % 5) {
                            case 0:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_5)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 1:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_5)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 2:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_5)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 3:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_on);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_5)).setImageResource(DrawableRes.brand_top_slide_off);
                                break;
                            case 4:
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_1)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_2)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_3)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_4)).setImageResource(DrawableRes.brand_top_slide_off);
                                ((ImageView) rootView.findViewById(IdRes.page_indicator_5)).setImageResource(DrawableRes.brand_top_slide_on);
                                break;
                        }
                    }
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Runs on the Timer thread and moves the page change to the UI thread through the activity.
     */
    class BannerTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                // cancel() only stops later runs; this run still goes on to post below.
                if (bannerTimer == null) {
                    cancel();
                }
                // When the fragment is detached, getActivity returns null. The resulting exception
                // cancels this task and drops the timer in the catch below.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again on the UI thread because onPause may have run after the
                        // tick was posted.
                        if (paused) {
                            return;
                        }

                        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                        // Skips the advance while the screen is not interactive, for example when
                        // it is off.
                        if (!powerManager.isInteractive()) {
                            return;
                        }

                        if (bannerPager != null && bannerAdapter != null) {
                            // Advances only when the current banner's photo has loaded and, unless
                            // wrapping, the next banner's photo too. Otherwise it waits for the
                            // next tick, 5 seconds later.
                            if (((BannerFragment) bannerAdapter.getItem(bannerPager.getCurrentItem())).loadingPhotoComplete()) {
                                if (bannerPager.getCurrentItem() == bannerAdapter.getCount() - 1) {
                                    // At the last position, 599, it jumps to 0 without animation.
                                    bannerPager.setCurrentItem(0, false);
                                } else {
                                    if (((BannerFragment) bannerAdapter.getItem(bannerPager.getCurrentItem() + 1)).loadingPhotoComplete()) {
                                        bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                cancel();
                bannerTimer = null;
            }
        }
    }

    /**
     * Refetches the main payload in the background. onPreExecute marks the data unloaded and
     * starts the spinner. On success showBanners renders the result and the location task stops
     * the spinner; on failure this task stops it and shows an alert.
     */
    private class PostDashboardTask extends AsyncTask<Void, Void, Void> {

        boolean loaded = false;
        JSONObject result = null;

        protected Void doInBackground(Void... params) {
            // A task cancelled before its background work clears the shared reference only if it
            // is still the current one, so it never drops a newer task.
            if (isCancelled()) {
                if (postTask == this) postTask = null;
                return null;
            }

            try {
                // Any exception leaves loaded false, which onPostExecute turns into the connection
                // alert.
                result = ApiClient.postDashboardMyInfo();
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void param) {
            // Cleared first, so the static reference never points at a task that has already
            // delivered.
            postTask = null;
            if (isCancelled()) {
                return;
            }
            if (loaded) {
                // A request that returned null without throwing still reaches showBanners, which
                // then shows its sync alert.
                showBanners(result);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the content counts as unloaded while it
            // runs.
            dataLoaded = false;
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Fetches the location payload for the given integer microdegree coordinates, converting them
     * back to degrees, and renders it with showCoupons.
     */
    private class LocationDashboardTask extends AsyncTask<Integer, Void, Void> {

        boolean loaded = false;
        JSONObject result = null;

        protected Void doInBackground(Integer... params) {
            if (isCancelled()) {
                if (locationTask == this) locationTask = null;
                return null;
            }

            try {
                // For example, 37566500 becomes 37.5665. The 0, 0 sent when location is
                // unavailable becomes 0.0, 0.0.
                result = ApiClient.getDashboardLoc(((double) params[0]) / 1e6, ((double) params[1]) / 1e6);
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void param) {
            locationTask = null;
            if (isCancelled()) {
                return;
            }
            // Stops the spinner on success and failure alike.
            swipeRefreshLayout.setRefreshing(false);
            if (loaded) {
                showCoupons(result);
            } else {
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }
        }

    }

    /**
     * RecyclerView adapter for the order shops. items is a raw list holding ShopOrderItem entries
     * and is cast on each read.
     */
    public class OrderShopAdapter extends RecyclerView.Adapter {

        ArrayList items;

        public OrderShopAdapter(ArrayList<ShopOrderItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the four child views of one list row.
         */
        public class OrderShopViewHolder extends RecyclerView.ViewHolder {

            TextView shopNameView, branchNameView;
            ImageView imageView, activeIcon;

            public OrderShopViewHolder(View view) {
                super(view);
                imageView = view.findViewById(IdRes.image);
                shopNameView = view.findViewById(IdRes.shop_name);
                branchNameView = view.findViewById(IdRes.branch_name);
                activeIcon = view.findViewById(IdRes.is_active);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on every holder coming from onCreateViewHolder, which creates only
            // OrderShopViewHolder.
            OrderShopViewHolder orderShopViewHolder = (OrderShopViewHolder) holder;
            ShopOrderItem shopOrderItem = (ShopOrderItem) items.get(position);

            orderShopViewHolder.shopNameView.setText(shopOrderItem.getShopName());
            orderShopViewHolder.branchNameView.setText(shopOrderItem.getBranchName());

            if (shopOrderItem.active) {
                orderShopViewHolder.activeIcon.setImageResource(DrawableRes.order_status_on);
            } else {
                orderShopViewHolder.activeIcon.setImageResource(DrawableRes.order_status_off);
            }

            // Caller id 5 lets cleanUp cancel these downloads.
            imageDownloader.download(shopOrderItem.getImgUrl(), orderShopViewHolder.imageView, 5);
        }

        @Override
        public OrderShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layout.fragment_dashboard_order_list_item, parent, false);
            OrderShopViewHolder orderShopViewHolder = new OrderShopViewHolder(itemView);
            // One listener is shared by all rows and finds each row's item through the recycler
            // view.
            itemView.setOnClickListener(itemClickListener);
            // Padding needs measured sizes, so it is set in a pre-draw pass rather than here.
            orderShopViewHolder.shopNameView.getViewTreeObserver().addOnPreDrawListener(new ShopPaddingPreDrawListener(orderShopViewHolder));
            return orderShopViewHolder;
        }

        /**
         * Maps the tapped row to its item. NO_POSITION, which a row can report while the list is
         * being updated, is ignored. Active shops open their order page in a web view, and
         * inactive ones show a toast.
         */
        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int itemPosition = orderRecyclerView.getChildAdapterPosition(view);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                if (((ShopOrderItem) items.get(itemPosition)).isActive()) {
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("url", ApiClient.getOrderShopUrl(((ShopOrderItem) items.get(itemPosition)).getShopId()).toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                } else {
                    Toast.makeText(getActivity(), "지금은 매장에서 주문을 받을 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        /**
         * Centres the status icon against the shop name once both views are measured, then removes
         * itself so it runs once per holder.
         */
        public class ShopPaddingPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
            OrderShopViewHolder holder;

            public ShopPaddingPreDrawListener(OrderShopViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public boolean onPreDraw() {
                int textviewHeight = holder.shopNameView.getHeight();
                int iconHeight = holder.activeIcon.getHeight();
                // The cast applies to density before the multiplication. For example, a 60 px name
                // and a 24 px icon give 18; at density 2.625 the padding is 16 left, 18 top, 14
                // right and 0 bottom.
                int paddingVertical = (textviewHeight - iconHeight) / 2;

                holder.activeIcon.setPadding(paddingVertical - (int) MyApplication.getDisplayMetrics2().density, paddingVertical, paddingVertical - (int) MyApplication.getDisplayMetrics2().density * 2, 0);
                holder.shopNameView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets the current frame draw.
                return true;
            }
        }
    }

    /**
     * Immutable holder for one mobile_order_shops entry.
     */
    private class ShopOrderItem {

        private int shopId;
        private String shopName, branchName, imgUrl;
        private boolean active;

        public ShopOrderItem(int shopId, String shopName, String branchName, String imgUrl, boolean active) {
            this.shopId = shopId;
            this.shopName = shopName;
            this.branchName = branchName;
            this.imgUrl = imgUrl;
            this.active = active;
        }

        public String getBranchName() {
            return branchName;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getShopId() {
            return shopId;
        }

        public String getShopName() {
            return shopName;
        }

        public boolean isActive() {
            return active;
        }
    }
}
