/*
 * Drives a coupon screen with three feeds fetched from a server through ApiClient. The first is a
 * popular block and a my-shop block, built by hand into header layouts. The second is a paged
 * near-me list, and the third a paged popular-more overlay. PopularCouponsTask starts in
 * onCreateView, and renderCouponSections parses its JSON into app.res.Shop objects, builds
 * two-sheet rows, sets nearLoaded and fills the near list from the same response. Later pages come
 * from scroll listeners that remove themselves and advance the static counters nearPage and
 * morePage. Each sheet flips between front and back under one static isFlipping flag. Its download
 * button runs CouponDownloadTask, whose result marks the coupon possessed across screens. Most
 * state is static, so onCreateView resets it and onDestroy cancels and clears it.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import app.res.ViewFlipAnimation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main menu > 쿠폰
 */
public class DownCouponFragment extends Fragment implements LocationApprovalDialog.OnLocationApprovalListener, LocationSettingDialog.LocationSettingListener, TwoButtonDialogActivity.OnCallbackListener {
    /**
     * Shared by every sheet in this class. A tap is ignored while it is true, a flip sets it, and
     * the animation end clears it, so only one tap-started flip runs at a time. onCreateView
     * resets it so a value left over from an earlier view cannot block taps.
     */
    public static boolean isFlipping = false;

    // 눈으로 보이는 view들
    private View rootView;
    /**
     * The main scrolling list. The popular block and the location label sit in it as its two
     * header views, the near coupons fill its adapter, and footerView is its loading row while
     * more pages may follow.
     */
    private ListView nearListView;
    private LinearLayout popularHeaderLayout;
    private RelativeLayout labelHeaderLayout;
    /**
     * footerView and moreFooterView are two separate instances of the same layout, one for each
     * list, because a view can be attached to only one parent at a time.
     */
    private View footerView;
    private View moreFooterView;
    /**
     * Lives inside popular_more_layout, which togglePopular shows or hides over the main list. It
     * gets an adapter only after the first more page arrives, so until then it shows nothing.
     */
    private ListView popularMoreListView;

    // 데이터
    public ArrayList<app.res.Shop> downCouponsPopularList;
    /**
     * downCouponsPopularList and myShopCoupons are filled in renderCouponSections in the same
     * order as the rows are built. Index i sits in row i/2, in slot 1 when i is even and slot 2
     * when it is odd. flipAllToFront relies on that pairing to pick the _1 or _2 view ids.
     */
    private  ArrayList<app.res.Shop> myShopCoupons;
    /**
     * These lists are raw and hold app.res.Shop, so reads need a cast.
     */
    private ArrayList nearCoupons;
    /**
     * nearCoupons and popularMoreCoupons are the same list objects their adapters were built with.
     * The append methods add to them and call notifyDataSetChanged, so new rows appear without a
     * new adapter.
     */
    private ArrayList popularMoreCoupons;

    /**
     * Created lazily here or in getImageDownloaderMCForDowncouponList. Every image request in this
     * class passes the caller key 7, and cleanUp cancels pending loads with cancelForCaller(7).
     */
    private ImageDownloader2 imageDownloader;

    /**
     * Replaced on every first page by showNearCoupons and set to null by cleanUp.
     * appendNearCoupons returns early when it is null, so a page that arrives after teardown, or
     * before any first page, is dropped.
     */
    private DowncouponListAdapter nearAdapter;
    /**
     * Built by showPopularMoreCoupons. togglePopular uses a null value here to decide that the
     * overlay still needs its first page.
     */
    private DowncouponListAdapter popularMoreAdapter;
    /**
     * Set in onCreateView and cleared in onDestroy. The static downloadCoupon and the location
     * approval dialog reach the fragment through it, so both need a fragment whose view exists.
     */
    private static DownCouponFragment instance;
    /**
     * Kept from onCreateView so rows and adapters can still be inflated when async results arrive
     * later on the UI thread.
     */
    private LayoutInflater inflater;

    // 백그라운드 fetch
    private static PopularCouponsTask popularTask;
    /**
     * Task references are static so onDestroy can cancel whatever is running, and scroll listeners
     * and static methods can replace them. Each task's onPostExecute sets its own field back to
     * null.
     */
    private static NearCouponsTask nearTask;
    private static MorePopularCouponsTask moreTask;
    private static CouponDownloadTask downloadTask;

    // 주변 쿠폰 기준좌표 (*1E06)
    private static int latitudeE6 = 0;
    /**
     * Coordinates of the first near page in micro-degrees. A latitude of 37.1234567 becomes
     * 37123456, cut toward zero, and dividing by 1E6 sends 37.123456 to the server. They are
     * captured only for page 1, so later pages query the same origin even if the device has moved.
     */
    private static int longitudeE6 = 0;

    // 페이징
    private static int nearPage;
    /**
     * nearPage and morePage hold the next page to request. Callers pass the value with a
     * post-increment, so when morePage is 1 the request is for page 1 and the field becomes 2.
     */
    private static int morePage;
    /**
     * Gate for the first near page. It is cleared in onCreateView and in
     * PopularCouponsTask.onPreExecute, and set near the end of renderCouponSections. A first-page
     * NearCouponsTask polls it, so the near list is not filled before the header sections exist.
     */
    static boolean nearLoaded;

    /**
     * The activity passed to the most recent downloadCoupon call. It is the context of the
     * ProgressDialog and the host of the result dialog. DownCouponsDownloaded also picks the
     * dialog's callback listener from this activity's type.
     */
    private static Activity attachedActivity;

    /**
     * Builds the list shells and restarts the fetch of the popular sections; no coupon data is
     * bound here. Both headers and the near footer are attached before any adapter is set. Both
     * lists start with a null adapter, so only the headers show until data arrives.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.fragment_downcoupon,
                container, false);

        nearListView = (ListView) rootView.findViewById(R.id.listview_downcoupon);
        popularMoreListView = (ListView) rootView.findViewById(R.id.listview_popular_more);

        // 인기쿠폰 displist
        popularHeaderLayout = (LinearLayout)inflater.inflate(R.layout.fragment_downcoupon_header_popular, null, true);
        // Header order matters: the popular block comes first, then the location label. The near
        // list's scroll listener compares totalItemCount with getHeaderViewsCount, which is 2 with
        // these two headers.
        nearListView.addHeaderView(popularHeaderLayout);

        labelHeaderLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_downcoupon_header_label, null, true);
        nearListView.addHeaderView(labelHeaderLayout);

        // The more button in the popular header opens the popular-more overlay. The same method
        // closes it again from the toolbar.
        popularHeaderLayout.findViewById(R.id.more_downcoupon_popular).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePopular();
            }
        });

        // 로딩
        footerView = inflater.inflate(R.layout.fragment_downcoupon_footer, null);
        moreFooterView = inflater.inflate(R.layout.fragment_downcoupon_footer, null);
        // Added now as the loading row under the headers. showNearCoupons removes it when the
        // first page is short and re-adds it when paging is on.
        nearListView.addFooterView(footerView);

        nearListView.setDivider(null);
        nearListView.setAdapter(null);
        popularMoreListView.setDivider(null);
        popularMoreListView.setAdapter(null);
        // Scales fling velocity to 45% of normal, so a fling carries this list a shorter distance.
        nearListView.setVelocityScale(0.45f);

        // Kept while the fragment object survives, but onDestroy sets it to null, so a fresh
        // downloader is built after a destroy.
        if(imageDownloader == null)
            imageDownloader = new ImageDownloader2(getActivity().getApplicationContext());

        // New task objects are made each time the view is built. Only popularTask runs here.
        // moreTask stays PENDING until loadNextPopularPage starts it, and morePage is reset so
        // that first request asks for page 1.
        popularTask = new PopularCouponsTask();
        nearTask = new NearCouponsTask();
        moreTask = new MorePopularCouponsTask();
        morePage = 1;

        // Values left from an earlier view are cleared. A near task started before the popular
        // response is rendered then waits, and flips are not blocked by a stale flag.
        nearLoaded = false;
        isFlipping = false;
        // The instance is set before the fetch starts, so code reached from its callbacks and from
        // dialogs finds this fragment.
        instance = this;
        // The thread pool lets this task run alongside others. A first-page NearCouponsTask sits
        // in a sleep loop until this task's result is rendered. On a serial executor that loop
        // would hold up every task queued behind it, this one included.
        popularTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // cleanUp runs first, while the adapters and the image downloader still exist. Only then
        // are the static instance, the views and the downloader dropped.
        super.onDestroy();
        cleanUp();
        instance = null;
        MainActivity.releaseViewHierarchy(rootView);
        rootView = null;
        nearListView = null;
        imageDownloader = null;

        // Only unfinished tasks are cancelled. cancel(true) also interrupts the worker thread,
        // which ends NearCouponsTask's sleep loop through its isCancelled check. A cancelled task
        // never gets onPostExecute, so its static field is cleared here instead.
        if(popularTask != null && popularTask.getStatus() != AsyncTask.Status.FINISHED){
            popularTask.cancel(true);
            popularTask = null;
        }

        if(nearTask != null && nearTask.getStatus() != AsyncTask.Status.FINISHED){
            nearTask.cancel(true);
            nearTask = null;
        }

        if(moreTask != null && moreTask.getStatus() != AsyncTask.Status.FINISHED){
            moreTask.cancel(true);
            moreTask = null;
        }

        // The progress dialog is closed here because a cancelled download never reaches the
        // onPostExecute that would dismiss it.
        if(downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED){
            if (downloadTask.progressDialog != null && downloadTask.progressDialog.isShowing())
                downloadTask.progressDialog.dismiss();
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Fetches one page of near coupons, with the page number in args[0]. Page 1 waits for the
     * header sections and a location fix, captures the coordinates and replaces the list. Later
     * pages reuse the stored coordinates and append.
     */
    private class NearCouponsTask extends AsyncTask<Integer, Void, Void> {
        boolean isSucceeded = false;
        boolean isFirstPage;
        JSONObject response = null;

        @Override
        protected Void doInBackground(Integer... args) {
            if(isCancelled()){
                nearTask = null;
                return null;
            }
            if(args[0] == 1){
                // 주변 쿠폰 첫페이지
                isFirstPage = true;

                // fetch 대기
                while (!nearLoaded || LocationTracker.getInstance().getLatitude() == 0) {
                    // Polls every 100 ms until renderCouponSections has set nearLoaded and
                    // LocationTracker reports a latitude other than exactly 0, which is taken as
                    // no fix yet. If the task is cancelled with an interrupt, the sleep throws and
                    // the exception is only printed. This check then ends the task on the next
                    // pass.
                    if (isCancelled()) return null;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The coordinates are stored in the static fields rather than in the task. Pages 2
                // and on are created by scroll listeners as new tasks and read the same values.
                latitudeE6 = (int)(LocationTracker.getInstance().getLatitude() * 1E6);
                longitudeE6 = (int)(LocationTracker.getInstance().getLongitude() * 1E6);

            } else {
                isFirstPage = false;
            }

            // Any exception from the request leaves isSucceeded false and response null.
            // onPostExecute turns that into the unstable-connection alert.
            try {
                response = ApiClient.getDowncouponsNear(
                        args[0], latitudeE6 / 1E6, longitudeE6 / 1E6);
                isSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The field is cleared before anything else so a finished task no longer looks active,
            // and a scroll listener can install its replacement.
            nearTask = null;
            if (isCancelled()) return;

            if(isSucceeded){
                // isFirstPage, fixed in doInBackground from args[0], chooses between rebuilding
                // the list from scratch and appending to the current one.
                if(isFirstPage){
                    showNearCoupons(response);
                } else {
                    appendNearCoupons(response);
                }
            } else {
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n" +
                        "잠시 후에 다시 시도해주세요.");
            }
        }
    }

    /**
     * Fetches the combined response that carries the popular, my-shop and near sections. Its
     * success path calls renderCouponSections, which is also what releases a near task waiting on
     * nearLoaded.
     */
    private class PopularCouponsTask extends AsyncTask<Void, Void, Void> {
        boolean isSucceeded = false;
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch starts, so a near task started from now on
            // keeps waiting until this response has been rendered.
            nearLoaded = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(isCancelled()){
                popularTask = null;
                return null;
            }

            try {
                response = ApiClient.postDowncoupons();

                isSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            popularTask = null;
            if(isCancelled()) return;

            // A failed request shows the connection alert, and nearLoaded stays false. A
            // first-page near task already waiting keeps polling until it is cancelled.
            if(isSucceeded){
                renderCouponSections(response);
            } else {
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n" +
                        "잠시 후에 다시 시도해주세요.");
            }
        }
    }

    /**
     * Fetches one page of the popular-more list as a JSON array. Only args[0], the page, is read,
     * so the coordinate arguments added by the scroll listeners have no effect. Page 1 builds a
     * new list and adapter, and later pages append.
     */
    private class MorePopularCouponsTask extends AsyncTask<Integer, Void, Void> {
        boolean isSucceeded = false;
        JSONArray response = null;
        boolean isFirstPage;

        @Override
        protected Void doInBackground(Integer... args) {
            if(isCancelled()){
                moreTask = null;
                return null;
            }
            if(args[0] == 1){
                // 더보기 페이지 첫페이지
                isFirstPage = true;
            } else {
                isFirstPage = false;
            }

            try {
                response = ApiClient.postDowncouponsMore(args[0]);

                isSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            moreTask = null;
            if(isCancelled()) return;

            // The branch follows the page that was requested, not the array's content. An empty
            // first page still gets a new, empty adapter.
            if(isSucceeded){
                if(isFirstPage){
                    showPopularMoreCoupons(response);
                } else {
                    appendPopularMoreCoupons(response);
                }
            } else {
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n" +
                        "잠시 후에 다시 시도해주세요.");
            }
        }
    }

    /**
     * Requests one coupon download and hands the JSON result to DownCouponsDownloaded. The
     * constructor shows a ProgressDialog on attachedActivity, so it must be built on the UI thread
     * after downloadCoupon has set that activity. The dialog stays up until onPostExecute or
     * onDestroy dismisses it.
     */
    private class CouponDownloadTask extends AsyncTask<Long, Void, Void> {
        boolean isSucceeded = false;
        JSONObject response = null;
        private ProgressDialog progressDialog;

        // 전달 받는 값
        long couponId;
        /**
         * source and couponName are passed only to the analytics event sent after a success.
         * couponView, when not null, is hidden on success and its parent's possession cover is
         * shown.
         */
        String source;
        String couponName;
        View couponView;

        CouponDownloadTask(long couponId, String source, String couponName, View couponView)    {
            this.couponId = couponId;
            this.source = source;
            this.couponName = couponName;
            this.couponView = couponView;

            progressDialog  = new ProgressDialog(attachedActivity, R.style.TouchingProgressDialog);
            progressDialog.setMessage("잠시만 기다려주세요...");

            // The dialog is shown at construction, before execute is called, so it is already
            // visible while the task waits for a pool thread.
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Long... args) {
            if(isCancelled()){
                downloadTask = null;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                return null;
            }

            try {
                // args[0] is the same coupon id the constructor stored. downloadCoupon passes it
                // both ways, and DownCouponsDownloaded receives the stored copy.
                response = ApiClient.postDowncouponsDownload(args[0]);

                isSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            downloadTask = null;
            // The dialog is dismissed before the cancelled check, so it closes whenever
            // onPostExecute runs, on success or failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if(isCancelled()) return;

            if(isSucceeded){
                DownCouponsDownloaded(couponId, response, source, couponName, couponView);
            } else {
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n" +
                        "잠시 후에 다시 시도해주세요.");
            }
        }
    }

    /**
     * Builds the popular and my-shop blocks from one response, sets up the location prompt, sets
     * nearLoaded and fills the near list from the same response. Required coupon fields are read
     * with getString, getInt, getLong and getDouble, so a missing one throws JSONException. That
     * jumps to the catch at the end and skips every later step, including nearLoaded and hiding
     * the progress bar.
     */
    private void renderCouponSections(JSONObject response) {
        if(response == null){
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다." +
                    " 잠시 후에 다시 시도해주세요.");
            return;
        }

        try {
            JSONArray popular_coupons = response.optJSONArray("popular_coupons");

            LinearLayout popularLayout = ((LinearLayout) rootView.findViewById(R.id.downcoupon_popular_layout));

            // A new list each time, so it holds only this response's coupons in row order.
            downCouponsPopularList  = new ArrayList<>();

            // If the response has no popular_coupons key, the list stays empty and no popular rows
            // are added.
            if (popular_coupons != null) {
                for (int i = 0; i < popular_coupons.length(); i++) {
                    JSONObject coupon = popular_coupons.getJSONObject(i);
                    // cond is required on every coupon. An empty array gives the Shop a null cond;
                    // a non-empty one is copied in order through optString.
                    JSONArray conds = coupon.getJSONArray("cond");
                    String[] cond = null;
                    int cond_size = conds.length();
                    if(cond_size > 0){
                        cond = new String[cond_size];
                        for(int j = 0; j < cond_size; j++){
                            cond[j] = conds.optString(j);
                        }
                    }
                    // logo_url and img_url pass through ApiClient.getImageUrl before storage.
                    // address and weblink fall back to an empty string when absent, and possessed,
                    // sold_out and multi_place_usable fall back to false.
                    downCouponsPopularList.add(new app.res.Shop(
                            coupon.getString("name_kor"),
                            coupon.getString("branch_name_kor"),
                            coupon.getInt("shop_id"),
                            coupon.getLong("id"),
                            coupon.getString("dtl"),
                            cond,
                            coupon.getString("valid_until"),
                            ApiClient.getImageUrl(coupon.getString("logo_url")),
                            ApiClient.getImageUrl(coupon.getString("img_url")),
                            coupon.getString("og_coupon_url"),
                            coupon.optString("address"),
                            coupon.getDouble("lat_code"),
                            coupon.getDouble("long_code"),
                            coupon.optString("weblink"),
                            coupon.optBoolean("possessed"),
                            coupon.optBoolean("sold_out"),
                            coupon.optBoolean("multi_place_usable")
                    ));
                }
            }

            // Each row holds two coupons, so i steps by 2. Slot 1 shows index i and slot 2 shows
            // i+1 when it exists. With 5 coupons the rows hold 0 and 1, 2 and 3, and 4 alone.
            for (int i = 0; i < downCouponsPopularList.size(); i += 2) {
                final RelativeLayout rowForTwoSheets = (RelativeLayout) inflater.inflate(
                        R.layout.fragment_downcoupon_list_item, null);

                // 1st sheet
                final app.res.Shop shop1 = downCouponsPopularList.get(i);

                ImageView image1 = (ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_logo_1);
                // The target size is half the screen width minus 25 dp. On a 1080-pixel-wide
                // screen at density 3.0 that is 540 - 75 = 465 pixels. The same formula is used
                // for every sheet in both blocks.
                imageDownloader.downloadByMaxSquareSize(shop1.getImageUrl(), image1,
                        MyApplication.getDisplayMetrics2().widthPixels/2 - (int) (25f * MyApplication.getDisplayMetrics2().density), 7);

                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_1)).setText(shop1.getDtl());
                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_name_1)).setText(shop1.getNameAndBranch());
                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_back_1)).setText(shop1.getDtl());
                // Distance is written only when location use is approved, permitted and switched
                // on. Otherwise the distance view keeps the text from its layout.
                if(MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled())
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_distance_1)).setText(LocationTracker.getInstance().distanceStrTo(shop1.getLocation()));

                // 2줄 이상일 경우 ... 붙이는 작업
                rowForTwoSheets.getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizeListener(rowForTwoSheets));

                // At most three conditions are shown, each prefixed with a bullet. Any beyond the
                // third are ignored, and lines with no condition keep their layout text.
                if(shop1.getCondLength() > 0)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_1_1)).setText("•" + shop1.getCond(0));
                if(shop1.getCondLength() > 1)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_2_1)).setText("•" + shop1.getCond(1));
                if(shop1.getCondLength() > 2)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_3_1)).setText("•" + shop1.getCond(2));

                // The sold-out overlay on the logo is set both ways, so its final state depends
                // only on this coupon.
                if(shop1.isSoldOut())
                    rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_1).setVisibility(View.VISIBLE);
                else
                    rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_1).setVisibility(View.GONE);

                // The back's left button also shows the coupon's status. A sold-out coupon gets
                // the sold-out icon, the 매진 label and a lighter gray of 221. Any other coupon gets
                // the download icon, the 쿠폰받기 label and a darker gray of 102.
                if(shop1.isSoldOut())
                {
                    ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_icon)).setImageResource(R.drawable.icon_downcoupon_soldout);
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setText("매진");
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 221, 221, 221));
                }
                else
                {
                    ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_icon)).setImageResource(R.drawable.icon_downcoupon_down);
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setText("쿠폰받기");
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 102, 102, 102));
                }

                final View sheet1 = rowForTwoSheets.findViewById(R.id.downcoupon_1);
                // The tag is the text "1000" followed by the id, so coupon 42 gives "100042".
                // flipAllToFront searches rootView for the same string to find this sheet.
                sheet1.setTag("1000" + shop1.getId());      // Used When Flipping All

                final View front1 = rowForTwoSheets.findViewById(R.id.downcoupon_1_front);
                final View back1 = rowForTwoSheets.findViewById(R.id.downcoupon_1_back);

                // 2. Set Click Listeners
                sheet1.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(isFlipping) return;

                        // The flip pivots on the centre of the front face. If the front is not
                        // visible, the back is showing and the animation is reversed, so one tap
                        // always turns the sheet to the other side.
                        ViewFlipAnimation anim = new ViewFlipAnimation(front1, back1, null, null, front1.getWidth()/2, front1.getHeight()/2);
                        if (front1.getVisibility() != View.VISIBLE)
                            anim.reverse();
                        // Set before the animation starts and cleared only in onAnimationEnd.
                        // While the flip runs, taps on this and every other sheet return at once.
                        isFlipping = true;

                        anim.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isFlipping = false;
                            }
                        });

                        // The flipped state is recorded on the model, so flipAllToFront can tell
                        // which coupons to turn back without inspecting views.
                        shop1.flip();
                        sheet1.startAnimation(anim);
                        // The flip event is sent only in release builds, with category popular and
                        // the coupon's analytics name.
                        if(AppResources.BuildFlags.RELEASE)
                            MyApplication.getInstance().sendEvent("flip_downcoupon", "popular", shop1.getNameForGA(), 1L);
                    }
                });
                rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order. An owned coupon opens the two-button dialog with
                        // this fragment as its callback listener, and a sold-out one shows the
                        // sold-out alert. Only otherwise is a download started, with the popular
                        // source label and a null couponView, so DownCouponsDownloaded hides no
                        // view for it.
                        if (shop1.isPossessed()) {
                            TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                            TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                            TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.this);
                            Intent i = new Intent(getActivity(), TwoButtonDialogActivity.class);
                            startActivity(i);
                        }
                        else if(shop1.isSoldOut())
                        {
                            AlertDialogHelper.showAlert(getActivity(),"매진 쿠폰","오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                        }
                        else
                            downloadCoupon(shop1.getId(), "쿠폰받기_인기", shop1.getNameForGA(), null, getActivity());
                    }
                });
                // The back's right button opens the coupon detail screen for this coupon.
                rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_right_1).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        launchPopupCouponActivity(shop1);
                    }
                });

                // 2nd sheet
                if(i+1 < downCouponsPopularList.size()){
                    // The second slot mirrors the first with the _2 view ids and the same "1000"
                    // tag prefix. It is built only when an odd-indexed coupon exists for this row.
                    final app.res.Shop shop2 = downCouponsPopularList.get(i+1);

                    ImageView image2 = (ImageView) rowForTwoSheets.findViewById(R.id.downcoupon_logo_2);
                    imageDownloader.downloadByMaxSquareSize(shop2.getImageUrl(), image2,
                            MyApplication.getDisplayMetrics2().widthPixels/2 - (int) (25f * MyApplication.getDisplayMetrics2().density), 7);

                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_2)).setText(shop2.getDtl());
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_name_2)).setText(shop2.getNameAndBranch());
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_back_2)).setText(shop2.getDtl());
                    if(MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled())
                        ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_distance_2)).setText(LocationTracker.getInstance().distanceStrTo(shop2.getLocation()));

                    if(shop2.getCondLength() > 0)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_1_2)).setText("•" + shop2.getCond(0));
                    if(shop2.getCondLength() > 1)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_2_2)).setText("•" + shop2.getCond(1));
                    if(shop2.getCondLength() > 2)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_3_2)).setText("•" + shop2.getCond(2));

                    if(shop2.isSoldOut())
                        rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_2).setVisibility(View.VISIBLE);
                    else
                        rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_2).setVisibility(View.GONE);

                    if(shop2.isSoldOut())
                    {
                        ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_icon)).setImageResource(R.drawable.icon_downcoupon_soldout);
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setText("매진");
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 221, 221, 221));
                    }
                    else
                    {
                        ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_icon)).setImageResource(R.drawable.icon_downcoupon_down);
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setText("쿠폰받기");
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 102, 102, 102));
                    }

                    final View sheet2 = rowForTwoSheets.findViewById(R.id.downcoupon_2);
                    sheet2.setTag("1000" + shop2.getId());      // Used When Flipping All

                    final View front2 = rowForTwoSheets.findViewById(R.id.downcoupon_2_front);
                    final View back2 = rowForTwoSheets.findViewById(R.id.downcoupon_2_back);

                    // 2. Set Click Listeners
                    sheet2.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            if(isFlipping) return;

                            ViewFlipAnimation anim = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth()/2, front2.getHeight()/2);
                            if (front2.getVisibility() != View.VISIBLE)
                                anim.reverse();
                            isFlipping = true;

                            anim.setAnimationListener(new AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isFlipping = false;
                                }
                            });

                            shop2.flip();
                            sheet2.startAnimation(anim);
                            if(AppResources.BuildFlags.RELEASE)
                                MyApplication.getInstance().sendEvent("flip_downcoupon", "popular", shop2.getNameForGA(), 1L);
                        }
                    });
                    rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shop2.isPossessed()) {
                                TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                                TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                                TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.this);
                                Intent i = new Intent(getActivity(), TwoButtonDialogActivity.class);
                                startActivity(i);
                            }
                            else if(shop2.isSoldOut())
                            {
                                AlertDialogHelper.showAlert(getActivity(),"매진 쿠폰","오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                            }
                            else
                                downloadCoupon(shop2.getId(), "쿠폰받기_인기", shop2.getNameForGA(), null, getActivity());
                        }
                    });
                    rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_right_2).setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            launchPopupCouponActivity(shop2);
                        }
                    });
                } else {    // no second shop
                    // INVISIBLE keeps the empty slot's space in the row, so the lone sheet of an
                    // odd count keeps its position.
                    rowForTwoSheets.findViewById(R.id.downcoupon_2).setVisibility(View.INVISIBLE);
                }

                // True only for the first row: i is 0 there, so i+1 is 1, while later rows have i
                // of 2 or more. That row's top padding becomes 54% of its current value, so 40 px
                // becomes 21 after the int cast. setPadding also sets left, right and bottom
                // padding to 0.
                if(i+1 < 2){       // 1st Item
                    int bottomPadding = (int) (rowForTwoSheets.getPaddingTop() * 0.54f);
                    rowForTwoSheets.setPadding(0, bottomPadding, 0, 0);
                }

                // Rows are appended in list order, so row n of this container holds coupons 2n and
                // 2n+1.
                popularLayout.addView(rowForTwoSheets);
            }

            // The my-shop block repeats the popular block's parsing and row building. It differs
            // in the "2000" tag prefix, the myshop analytics category, the my-shop download source
            // and whether its section is shown.
            LinearLayout myShopCouponsSection = (LinearLayout) rootView.findViewById(R.id.section_downcoupon_myshops);
            LinearLayout myShopCouponsLayout = ((LinearLayout) rootView.findViewById(R.id.downcoupon_myshops_layout));
            JSONArray my_shop_coupons = null;
            // An optional key. When it is absent the list stays empty, and the section is hidden
            // by the size check after the rows.
            my_shop_coupons = response.optJSONArray("my_shop_coupons");
            myShopCoupons = new ArrayList<>();

            if (my_shop_coupons != null) {
                for (int i = 0; i < my_shop_coupons.length(); i++) {
                    JSONObject coupon2 = my_shop_coupons.getJSONObject(i);
                    JSONArray conds = coupon2.getJSONArray("cond");
                    String[] cond2 = null;
                    int cond_size = conds.length();
                    if(cond_size > 0){
                        cond2 = new String[cond_size];
                        for(int j = 0; j < cond_size; j++){
                            cond2[j] = conds.optString(j);
                        }
                    }
                    myShopCoupons.add(new app.res.Shop(
                            coupon2.getString("name_kor"),
                            coupon2.getString("branch_name_kor"),
                            coupon2.getInt("shop_id"),
                            coupon2.getLong("id"),
                            coupon2.getString("dtl"),
                            cond2,
                            coupon2.getString("valid_until"),
                            ApiClient.getImageUrl(coupon2.getString("logo_url")),
                            ApiClient.getImageUrl(coupon2.getString("img_url")),
                            coupon2.getString("og_coupon_url"),
                            coupon2.optString("address"),
                            coupon2.getDouble("lat_code"),
                            coupon2.getDouble("long_code"),
                            coupon2.optString("weblink"),
                            coupon2.optBoolean("possessed"),
                            coupon2.optBoolean("sold_out"),
                            coupon2.optBoolean("multi_place_usable")
                    ));
                }
            }

            // Same two-per-row layout as the popular block, so the pairing, image size, first-row
            // padding and empty second slot behave the same way here.
            for (int i = 0; i < myShopCoupons.size(); i += 2) {
                final RelativeLayout rowForTwoSheets = (RelativeLayout) inflater.inflate(
                        R.layout.fragment_downcoupon_list_item, null);
                // 1st

                final app.res.Shop shop1 = myShopCoupons.get(i);

                ImageView image1 = (ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_logo_1);
                imageDownloader.downloadByMaxSquareSize(shop1.getImageUrl(), image1,
                        MyApplication.getDisplayMetrics2().widthPixels/2 - (int) (25f * MyApplication.getDisplayMetrics2().density), 7);

                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_1)).setText(shop1.getDtl());
                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_name_1)).setText(shop1.getNameAndBranch());
                ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_back_1)).setText(shop1.getDtl());
                if(MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled())
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_distance_1)).setText(LocationTracker.getInstance().distanceStrTo(shop1.getLocation()));

                rowForTwoSheets.getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizeListener(rowForTwoSheets));

                if(shop1.getCondLength() > 0)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_1_1)).setText("•" + shop1.getCond(0));
                if(shop1.getCondLength() > 1)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_2_1)).setText("•" + shop1.getCond(1));
                if(shop1.getCondLength() > 2)
                    ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_3_1)).setText("•" + shop1.getCond(2));

                if(shop1.isSoldOut())
                    rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_1).setVisibility(View.VISIBLE);
                else
                    rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_1).setVisibility(View.GONE);

                if(shop1.isSoldOut())
                {
                    ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_icon)).setImageResource(R.drawable.icon_downcoupon_soldout);
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setText("매진");
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 221, 221, 221));
                }
                else
                {
                    ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_icon)).setImageResource(R.drawable.icon_downcoupon_down);
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setText("쿠폰받기");
                    ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 102, 102, 102));
                }

                final View sheet1 = rowForTwoSheets.findViewById(R.id.downcoupon_1);
                // The "2000" prefix keeps these tags apart from the popular block's. If the same
                // coupon id is in both lists, flipAllToFront still finds the sheet in the right
                // block.
                sheet1.setTag("2000" + shop1.getId());      // Used When Flipping All

                final View front1 = rowForTwoSheets.findViewById(R.id.downcoupon_1_front);
                final View back1 = rowForTwoSheets.findViewById(R.id.downcoupon_1_back);

                // 2. Set Click Listeners
                sheet1.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(isFlipping) return;

                        ViewFlipAnimation anim = new ViewFlipAnimation(front1, back1, null, null, front1.getWidth()/2, front1.getHeight()/2);
                        if (front1.getVisibility() != View.VISIBLE)
                            anim.reverse();
                        isFlipping = true;

                        anim.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isFlipping = false;
                            }
                        });

                        shop1.flip();
                        sheet1.startAnimation(anim);
                        // Release-only flip event, with category myshop so it can be told apart
                        // from popular flips.
                        if(AppResources.BuildFlags.RELEASE)
                            MyApplication.getInstance().sendEvent("flip_downcoupon", "myshop", shop1.getNameForGA(), 1L);
                    }
                });
                rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same check order as the popular buttons. The download here uses the
                        // my-shop source label, which reaches the analytics event sent after a
                        // successful download.
                        if (shop1.isPossessed()) {
                            TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                            TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                            TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.this);
                            Intent i = new Intent(getActivity(), TwoButtonDialogActivity.class);
                            startActivity(i);
                        }
                        else if(shop1.isSoldOut())
                        {
                            AlertDialogHelper.showAlert(getActivity(),"매진 쿠폰","오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                        }
                        else
                            downloadCoupon(shop1.getId(), "쿠폰받기_내매장", shop1.getNameForGA(), null, getActivity());
                    }
                });
                rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_right_1).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        launchPopupCouponActivity(shop1);
                    }
                });

                // 2nd sheet
                if(i+1 < myShopCoupons.size()){
                    final app.res.Shop shop2 = myShopCoupons.get(i+1);

                    ImageView image2 = (ImageView) rowForTwoSheets.findViewById(R.id.downcoupon_logo_2);
                    imageDownloader.downloadByMaxSquareSize(shop2.getImageUrl(), image2,
                            MyApplication.getDisplayMetrics2().widthPixels/2 - (int) (25f * MyApplication.getDisplayMetrics2().density), 7);
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_2)).setText(shop2.getDtl());
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_name_2)).setText(shop2.getNameAndBranch());
                    ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_title_back_2)).setText(shop2.getDtl());
                    if(MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled())
                        ((TextView) rowForTwoSheets.findViewById(R.id.downcoupon_shop_distance_2)).setText(LocationTracker.getInstance().distanceStrTo(shop2.getLocation()));

                    if(shop2.getCondLength() > 0)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_1_2)).setText("•" + shop2.getCond(0));
                    if(shop2.getCondLength() > 1)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_2_2)).setText("•" + shop2.getCond(1));
                    if(shop2.getCondLength() > 2)
                        ((TextView) rowForTwoSheets.findViewById(R.id.coupon_cond_3_2)).setText("•" + shop2.getCond(2));

                    if(shop2.isSoldOut())
                        rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_2).setVisibility(View.VISIBLE);
                    else
                        rowForTwoSheets.findViewById(R.id.downcoupon_logo_soldout_2).setVisibility(View.GONE);

                    if(shop2.isSoldOut())
                    {
                        ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_icon)).setImageResource(R.drawable.icon_downcoupon_soldout);
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setText("매진");
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 221, 221, 221));
                    }
                    else
                    {
                        ((ImageView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_icon)).setImageResource(R.drawable.icon_downcoupon_down);
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setText("쿠폰받기");
                        ((TextView)rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 102, 102, 102));
                    }

                    final View sheet2 = rowForTwoSheets.findViewById(R.id.downcoupon_2);
                    sheet2.setTag("2000" + shop2.getId());      // Used When Flipping All

                    final View front2 = rowForTwoSheets.findViewById(R.id.downcoupon_2_front);
                    final View back2 = rowForTwoSheets.findViewById(R.id.downcoupon_2_back);

                    // 2. Set Click Listeners
                    sheet2.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            if(isFlipping) return;

                            ViewFlipAnimation anim = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth()/2, front2.getHeight()/2);
                            if (front2.getVisibility() != View.VISIBLE)
                                anim.reverse();
                            isFlipping = true;

                            anim.setAnimationListener(new AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isFlipping = false;
                                }
                            });

                            shop2.flip();
                            sheet2.startAnimation(anim);
                            if(AppResources.BuildFlags.RELEASE)
                                MyApplication.getInstance().sendEvent("flip_downcoupon", "myshop", shop2.getNameForGA(), 1L);
                        }
                    });
                    rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_left_2).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shop2.isPossessed()) {
                                TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
                                TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                                TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.this);
                                Intent i = new Intent(getActivity(), TwoButtonDialogActivity.class);
                                startActivity(i);
                            }
                            else if(shop2.isSoldOut())
                            {
                                AlertDialogHelper.showAlert(getActivity(),"매진 쿠폰","오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
                            }
                            else
                                downloadCoupon(shop2.getId(), "쿠폰받기_내매장", shop2.getNameForGA(), null, getActivity());
                        }
                    });
                    rowForTwoSheets.findViewById(R.id.downcoupon_btn_back_right_2).setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            launchPopupCouponActivity(shop2);
                        }
                    });
                } else {    // no second shop
                    rowForTwoSheets.findViewById(R.id.downcoupon_2).setVisibility(View.INVISIBLE);
                }

                if(i+1 < 2){       // 1st Item
                    int bottomPadding = (int) (rowForTwoSheets.getPaddingTop() * 0.54f);
                    rowForTwoSheets.setPadding(0, bottomPadding, 0, 0);
                }

                myShopCouponsLayout.addView(rowForTwoSheets);
            }

            // The whole section is hidden when the response had no my-shop coupons, and shown
            // otherwise.
            if(myShopCoupons.size() > 0)
                myShopCouponsSection.setVisibility(View.VISIBLE);
            else
                myShopCouponsSection.setVisibility(View.GONE);

            // The location prompt checks, in order, approval, the app's location permission and
            // the system location setting. Only the first unmet condition sets the label text and
            // its button action. When all three pass nothing is set here, and showNearCoupons
            // hides the label once the response carries a near_coupons array.
            if(!MyApplication.isLocationApproved()){
                // 위치정보 사용 최초 동의
                labelHeaderLayout.findViewById(R.id.layout_show_near).setVisibility(View.VISIBLE);
                ((TextView) labelHeaderLayout.findViewById(R.id.text_show_near)).setText("내 주변 쿠폰 확인하려면\n위치정보 사용에 동의해주세요.");
                labelHeaderLayout.findViewById(R.id.btn_show_near).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        LocationApprovalDialog locationDialog = new LocationApprovalDialog();
                        locationDialog.setText("'모아쿠폰'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?");
                        // getInstance() returns the static instance, which is this fragment while
                        // its view exists, so the dialog reports back to onUserLocationApproval
                        // here.
                        locationDialog.setOnUserLocationApprovalListener(getInstance());
                        locationDialog.show(getActivity().getFragmentManager(), "LocationApprovalDialog");
                    }
                });

            } else if(!MyApplication.hasLocationPermission()){
                // 위치 권한이 없는 경우
                labelHeaderLayout.findViewById(R.id.layout_show_near).setVisibility(View.VISIBLE);
                ((TextView) labelHeaderLayout.findViewById(R.id.text_show_near)).setText("내 주변 쿠폰 확인하려면\n위치 권한을 설정해주세요.");
                labelHeaderLayout.findViewById(R.id.btn_show_near).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // 9013 is the request code handed back with the permission result. The
                        // result itself is not handled in this class.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 9013);
                    }
                });

            } else if(!LocationTracker.getInstance().locationSettingEnabled()){
                // 위치정보 서비스 OFF
                labelHeaderLayout.findViewById(R.id.layout_show_near).setVisibility(View.VISIBLE);
                ((TextView) labelHeaderLayout.findViewById(R.id.text_show_near)).setText("내 주변 쿠폰 확인하려면\n위치 서비스를 켜주세요.");
                labelHeaderLayout.findViewById(R.id.btn_show_near).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The setting is checked again at tap time. If location has been turned on
                        // since the label was set, the near fetch starts directly through
                        // onUserLocationApproval(true).
                        if(!LocationTracker.getInstance().locationSettingEnabled()){
                            LocationSettingDialog dialog = new LocationSettingDialog();
                            dialog.show(getActivity().getFragmentManager(), "LocationSettingDialog");
                        } else {
                            onUserLocationApproval(true);
                        }
                    }
                });
            }

            // Set only after both blocks and the location prompt are built. A first-page
            // NearCouponsTask waiting in its loop may now go on once a location fix exists.
            nearLoaded = true;

            // Prepare Container Layout
            rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // The near list becomes visible before it has an adapter. showNearCoupons then fills
            // it from this same response and shows it again.
            nearListView.setVisibility(View.VISIBLE);

            // Fill in Near Coupons
            showNearCoupons(response);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a later page to nearCoupons, the list the adapter already holds, then refreshes. It
     * returns at once if no first page built an adapter or the list view is gone. An empty or
     * missing page ends paging: the scroll listener and loading footer are removed and nothing is
     * added.
     */
    private void appendNearCoupons(JSONObject response) {
        try {
            if(nearAdapter == null || nearListView == null) return;

            JSONArray near_coupons = response.optJSONArray("near_coupons");

            if(near_coupons == null || near_coupons.length() == 0){
                nearListView.setOnScrollListener(null);
                nearListView.removeFooterView(footerView);
                return;
            }

            // Parsing matches the first page. A JSONException from a required field stops at the
            // catch, after the coupons before it were already added but before the adapter is
            // told.
            for (int i = 0; i < near_coupons.length(); i++) {
                JSONObject coupon = near_coupons.getJSONObject(i);
                JSONArray conds = coupon.getJSONArray("cond");
                String[] cond = null;
                int cond_size = conds.length();
                if(cond_size > 0){
                    cond = new String[cond_size];
                    for(int j = 0; j < cond_size; j++){
                        cond[j] = conds.optString(j);
                    }
                }

                nearCoupons.add(new app.res.Shop(
                        coupon.getString("name_kor"),
                        coupon.getString("branch_name_kor"),
                        coupon.getInt("shop_id"),
                        coupon.getLong("id"),
                        coupon.getString("dtl"),
                        cond,
                        coupon.getString("valid_until"),
                        ApiClient.getImageUrl(coupon.getString("logo_url")),
                        ApiClient.getImageUrl(coupon.getString("img_url")),
                        coupon.getString("og_coupon_url"),
                        coupon.optString("address"),
                        coupon.getDouble("lat_code"),
                        coupon.getDouble("long_code"),
                        coupon.optString("weblink"),
                        coupon.optBoolean("possessed"),
                        coupon.optBoolean("sold_out"),
                        coupon.optBoolean("multi_place_usable")
                ));
            }

            // The footer is removed, then re-added with a fresh scroll listener only when this
            // page had 12 or more coupons. A shorter page is taken as the last one, and paging
            // stops.
            if(nearAdapter != null && nearListView != null)
            {
                nearAdapter.notifyDataSetChanged();
                nearListView.removeFooterView(footerView);

                if(near_coupons.length() >= 12){
                    nearListView.setOnScrollListener(new OnScrollListener(){
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int i) {
                        }

                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
                            // Requests the next page once the last row is on screen. Say 2
                            // headers, 24 coupons and the footer make 27 items; with the first
                            // visible item at 20 and 7 visible, 27 is not below 27, so the request
                            // goes out.
                            if(firstVisibleItem + visibleItemCount < totalItemCount)
                                return;

                            // The listener removes itself before starting the task, so the many
                            // onScroll calls of one fling start only one request.
                            // appendNearCoupons installs a new one if more pages may follow.
                            nearListView.setOnScrollListener(null);

                            // Fetch Near Coupons
                            nearTask = new NearCouponsTask();
                            // Sends the current page and advances the counter; a call with
                            // nearPage 3 requests page 3 and leaves 4.
                            nearTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nearPage++);
                        }
                    });
                    nearListView.addFooterView(footerView);

                } else {
                    nearListView.setOnScrollListener(null);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the near list over from a response: the list, the page counter, the adapter and the
     * paging listener are all replaced. It is called with the popular response from
     * renderCouponSections and with the page-1 response of NearCouponsTask.
     */
    private void showNearCoupons(JSONObject response) {
        if(response == null){
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다." +
                    " 잠시 후에 다시 시도해주세요.");
            return;
        }

        try {
            JSONArray near_coupons = response.optJSONArray("near_coupons");

            nearCoupons = new ArrayList();
            // This list holds page 1, so the next request is page 2.
            nearPage = 2;

            if (near_coupons != null) {
                // The location label is hidden whenever near_coupons is present, even as an empty
                // array. Without the key the list stays empty and the label keeps its prompt.
                labelHeaderLayout.findViewById(R.id.layout_show_near).setVisibility(View.GONE);

                for (int i = 0; i < near_coupons.length(); i++) {
                    JSONObject coupon = near_coupons.getJSONObject(i);
                    JSONArray conds = coupon.getJSONArray("cond");
                    String[] cond = null;
                    int cond_size = conds.length();
                    if(cond_size > 0){
                        cond = new String[cond_size];
                        for(int j = 0; j < cond_size; j++){
                            cond[j] = conds.optString(j);
                        }
                    }

                    nearCoupons.add(new app.res.Shop(
                            coupon.getString("name_kor"),
                            coupon.getString("branch_name_kor"),
                            coupon.getInt("shop_id"),
                            coupon.getLong("id"),
                            coupon.getString("dtl"),
                            cond,
                            coupon.getString("valid_until"),
                            ApiClient.getImageUrl(coupon.getString("logo_url")),
                            ApiClient.getImageUrl(coupon.getString("img_url")),
                            coupon.getString("og_coupon_url"),
                            coupon.optString("address"),
                            coupon.getDouble("lat_code"),
                            coupon.getDouble("long_code"),
                            coupon.optString("weblink"),
                            coupon.optBoolean("possessed"),
                            coupon.optBoolean("sold_out"),
                            coupon.optBoolean("multi_place_usable")
                    ));
                }
            }

            // A new adapter over the new nearCoupons list; later pages reach it by adding to that
            // same list.
            nearAdapter = new DowncouponListAdapter(getActivity().getApplicationContext(), inflater, nearCoupons, true);

            // Paging is enabled only when page 1 held 12 or more coupons. A shorter first page is
            // the only page, so the footer is removed and no listener is set.
            if(nearCoupons.size() >= 12){
                nearListView.setOnScrollListener(new OnScrollListener(){
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // No request is made while the list has no adapter yet, such as during the
                        // first layout passes.
                        if(nearListView.getAdapter() == null) return;

                        // 헤더만 있는 상태에서는 불러오지 않음
                        if (totalItemCount == nearListView.getHeaderViewsCount()) return;

                        // Here the footer is counted back in. With 2 headers, 12 coupons and 1
                        // footer, totalItemCount is 15. The request fires once first visible plus
                        // visible count reaches 15 - 1 + 1 = 15, which is when the last row shows.
                        if(firstVisibleItem + visibleItemCount < totalItemCount - 1 + nearListView.getFooterViewsCount())
                            return;

                        nearListView.setOnScrollListener(null);

                        // Fetch Near Coupons
                        nearTask = new NearCouponsTask();
                        nearTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nearPage++);
                    }
                });
                // The footer is added after the listener and before setAdapter, so its count is
                // already part of totalItemCount on the first scroll callback.
                nearListView.addFooterView(footerView);

            } else {
                // 주변쿠폰 한 페이지일 때
                nearListView.removeFooterView(footerView);
            }

            // The adapter is set last, after the headers and footer are in place and the paging
            // decision is made.
            nearListView.setAdapter(nearAdapter);
            nearListView.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same paging pattern as appendNearCoupons, applied to the popular-more list and its own
     * footer. It also hides the shared progress bar after each appended page. An empty array ends
     * paging without adding anything.
     */
    private void appendPopularMoreCoupons(JSONArray response) {
        try {
            if(popularMoreAdapter == null || popularMoreListView == null) return;

            if(response.length() == 0){
                popularMoreListView.setOnScrollListener(null);
                popularMoreListView.removeFooterView(moreFooterView);
                return;
            }

            for (int i = 0; i < response.length(); i++) {
                JSONObject coupon = response.getJSONObject(i);
                JSONArray conds = coupon.getJSONArray("cond");
                String[] cond = null;
                int cond_size = conds.length();
                if(cond_size > 0){
                    cond = new String[cond_size];
                    for(int j = 0; j < cond_size; j++){
                        cond[j] = conds.optString(j);
                    }
                }

                popularMoreCoupons.add(new app.res.Shop(
                        coupon.getString("name_kor"),
                        coupon.getString("branch_name_kor"),
                        coupon.getInt("shop_id"),
                        coupon.getLong("id"),
                        coupon.getString("dtl"),
                        cond,
                        coupon.getString("valid_until"),
                        ApiClient.getImageUrl(coupon.getString("logo_url")),
                        ApiClient.getImageUrl(coupon.getString("img_url")),
                        coupon.getString("og_coupon_url"),
                        coupon.optString("address"),
                        coupon.getDouble("lat_code"),
                        coupon.getDouble("long_code"),
                        coupon.optString("weblink"),
                        coupon.optBoolean("possessed"),
                        coupon.optBoolean("sold_out"),
                        coupon.optBoolean("multi_place_usable")
                ));
            }
            if(popularMoreAdapter != null && popularMoreListView != null)
            {
                popularMoreAdapter.notifyDataSetChanged();
                popularMoreListView.removeFooterView(moreFooterView);

                // 12 or more entries keep paging on, with a new listener and the footer re-added.
                // A shorter page clears the listener and leaves the footer off.
                if(response.length() >= 12){
                    popularMoreListView.setOnScrollListener(new OnScrollListener(){
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int i) {
                        }

                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
                            // Unlike the near list's first-page listener, neither here nor in the
                            // near append is the footer counted back in. The request fires when
                            // first visible plus visible count reaches totalItemCount.
                            if(firstVisibleItem + visibleItemCount < totalItemCount)
                                return;

                            popularMoreListView.setOnScrollListener(null);

                            moreTask = new MorePopularCouponsTask();
                            moreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, morePage++, latitudeE6, longitudeE6);
                        }
                    });
                    popularMoreListView.addFooterView(moreFooterView);

                } else {
                    popularMoreListView.setOnScrollListener(null);
                }
                // The progress bar sits in rootView and is shared with the main screen. It was
                // shown by togglePopular or onUserLocationSettingDenied.
                rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the first popular-more page into a new list and adapter and attaches paging when the
     * page has 12 or more entries. It then reveals the list and hides the progress bar. It never
     * removes the footer, since on a first page none has been added.
     */
    private void showPopularMoreCoupons(JSONArray response) {
        if(response == null){
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다." +
                    " 잠시 후에 다시 시도해주세요.");
            return;
        }
        try {
            popularMoreCoupons = new ArrayList();

            for (int i = 0; i < response.length(); i++) {
                JSONObject coupon = response.getJSONObject(i);
                JSONArray conds = coupon.getJSONArray("cond");
                String[] cond = null;
                int cond_size = conds.length();
                if(cond_size > 0){
                    cond = new String[cond_size];
                    for(int j = 0; j < cond_size; j++){
                        cond[j] = conds.optString(j);
                    }
                }

                popularMoreCoupons.add(new app.res.Shop(
                        coupon.getString("name_kor"),
                        coupon.getString("branch_name_kor"),
                        coupon.getInt("shop_id"),
                        coupon.getLong("id"),
                        coupon.getString("dtl"),
                        cond,
                        coupon.getString("valid_until"),
                        ApiClient.getImageUrl(coupon.getString("logo_url")),
                        ApiClient.getImageUrl(coupon.getString("img_url")),
                        coupon.getString("og_coupon_url"),
                        coupon.optString("address"),
                        coupon.getDouble("lat_code"),
                        coupon.getDouble("long_code"),
                        coupon.optString("weblink"),
                        coupon.optBoolean("possessed"),
                        coupon.optBoolean("sold_out"),
                        coupon.optBoolean("multi_place_usable")
                ));
            }

            popularMoreAdapter = new DowncouponListAdapter(getActivity().getApplicationContext(), inflater, popularMoreCoupons, false);

            // A first page with fewer than 12 entries gets neither a listener nor the footer, so
            // it is the only page shown.
            if(response.length() >= 12){
                popularMoreListView.setOnScrollListener(new OnScrollListener(){
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        if(popularMoreListView.getAdapter() == null) return;

                        // 로딩 중업다가 리스트가 처음으로 축 치는 경우 방어로직
                        if (totalItemCount == popularMoreListView.getHeaderViewsCount()) return;

                        // The footer is not counted back in here. With 12 entries and 1 footer,
                        // totalItemCount is 13, and the next page is requested once first visible
                        // plus visible count reaches 13.
                        if(firstVisibleItem + visibleItemCount < totalItemCount)
                            return;

                        popularMoreListView.setOnScrollListener(null);

                        moreTask = new MorePopularCouponsTask();
                        // The post-increment sends the current morePage and leaves the next one
                        // for the following request.
                        moreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, morePage++, latitudeE6, longitudeE6);
                    }
                });
                popularMoreListView.addFooterView(moreFooterView);
            }
            // The adapter is set after the footer, so the footer is part of the list from the
            // start.
            popularMoreListView.setAdapter(popularMoreAdapter);

            // Prepare Container Layout
            rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            popularMoreListView.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases what the data binding holds. Both adapters are closed and dropped, the popular,
     * my-shop and more lists are dropped, and pending image loads with caller key 7 are cancelled.
     * onDestroy calls it before it clears the views.
     */
    void cleanUp() {
        if(nearAdapter != null){
            nearAdapter.close();
            nearAdapter = null;
        }
        if(popularMoreAdapter != null){
            popularMoreAdapter.close();
            popularMoreAdapter = null;
        }
        if(downCouponsPopularList != null){
            downCouponsPopularList = null;
        }
        if(myShopCoupons != null){
            myShopCoupons = null;
        }
        if(popularMoreCoupons != null){
            popularMoreCoupons = null;
        }
        if(imageDownloader != null){
            imageDownloader.cancelForCaller(7);
        }
    }

    /**
     * Turns every flipped sheet in the popular, my-shop and near lists back to the front,
     * animated. Each list is walked in pairs to match the two-per-row layout: even positions use
     * the _1 view ids and odd ones the _2 ids. Sheets are found by tag prefix: "1000" popular,
     * "2000" my-shop and "3000" near.
     */
    public void flipAllToFront() {
        if (downCouponsPopularList != null) {
            // The index advances inside the body, once for slot 1 and once more for slot 2 when it
            // exists. With 3 coupons the passes cover 0 and 1, then 2 alone.
            for (int i = 0; i < downCouponsPopularList.size(); ) {
                final app.res.Shop shop = downCouponsPopularList.get(i);
                if (shop.isFlipped()) {
                    View sheet1 = rootView.findViewWithTag("1000" + shop.getId());
                    if (sheet1 != null) {
                        View front = sheet1.findViewById(R.id.downcoupon_1_front);
                        View back = sheet1.findViewById(R.id.downcoupon_1_back);

                        // As with a tap, a sheet whose back is showing gets a reversed animation.
                        // Each started flip sets isFlipping and each one's end clears it, so the
                        // first to finish unblocks taps for all.
                        ViewFlipAnimation anim = new ViewFlipAnimation(front, back, null, null, front.getWidth()/2, front.getHeight()/2);
                        if (front.getVisibility() != View.VISIBLE)
                            anim.reverse();
                        isFlipping = true;

                        anim.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isFlipping = false;
                            }
                        });
                        sheet1.startAnimation(anim);
                    }
                    // The model is flipped back even when no sheet with that tag is found in
                    // rootView, so the coupon no longer counts as flipped.
                    shop.flip();
                }
                i++;
                if (i < downCouponsPopularList.size()) {
                    final app.res.Shop shop2 = downCouponsPopularList.get(i);
                    if (shop2.isFlipped()) {
                        View sheet2 = rootView.findViewWithTag("1000" + shop2.getId());
                        if (sheet2 != null) {
                            View front2 = sheet2.findViewById(R.id.downcoupon_2_front);
                            View back2 = sheet2.findViewById(R.id.downcoupon_2_back);

                            ViewFlipAnimation anim = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth()/2, front2.getHeight()/2);
                            if (front2.getVisibility() != View.VISIBLE)
                                anim.reverse();
                            isFlipping = true;

                            anim.setAnimationListener(new AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isFlipping = false;
                                }
                            });
                            sheet2.startAnimation(anim);
                        }
                        shop2.flip();
                    }
                    i++;
                }
            }
        }

        // Same pairing walk for the my-shop list, looking up sheets by the "2000" prefix.
        if (myShopCoupons != null) {
            for (int j = 0; j < myShopCoupons.size();) {
                final app.res.Shop shop1 = myShopCoupons.get(j);
                if (shop1.isFlipped()) {
                    View sheet1 = rootView.findViewWithTag("2000" + shop1.getId());
                    if (sheet1 != null) {
                        View front = sheet1.findViewById(R.id.downcoupon_1_front);
                        View back = sheet1.findViewById(R.id.downcoupon_1_back);

                        ViewFlipAnimation anim = new ViewFlipAnimation(front, back, null, null, front.getWidth()/2, front.getHeight()/2);
                        if (front.getVisibility() != View.VISIBLE)
                            anim.reverse();
                        isFlipping = true;

                        anim.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isFlipping = false;
                            }
                        });
                        sheet1.startAnimation(anim);
                    }
                    shop1.flip();
                }
                j++;
                if (j < myShopCoupons.size()) {
                    final app.res.Shop shop2 = myShopCoupons.get(j);
                    if (shop2.isFlipped()) {
                        View sheet2 = rootView.findViewWithTag("2000" + shop2.getId());
                        if (sheet2 != null) {
                            View front2 = sheet2.findViewById(R.id.downcoupon_2_front);
                            View back2 = sheet2.findViewById(R.id.downcoupon_2_back);

                            ViewFlipAnimation anim = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth()/2, front2.getHeight()/2);
                            if (front2.getVisibility() != View.VISIBLE)
                                anim.reverse();
                            isFlipping = true;

                            anim.setAnimationListener(new AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isFlipping = false;
                                }
                            });
                            sheet2.startAnimation(anim);
                        }
                        shop2.flip();
                    }
                    j++;
                }
            }
        }

        // Same walk for the near list. Its raw elements are cast to app.res.Shop, and its sheets
        // are looked up by the "3000" prefix plus id.
        if (nearCoupons != null) {
            for (int k = 0; k < nearCoupons.size(); ) {
                final app.res.Shop shop1 = (app.res.Shop) nearCoupons.get(k);
                if (shop1.isFlipped()) {
                    View sheet1 = rootView.findViewWithTag("3000" + shop1.getId());
                    if (sheet1 != null) {
                        View front = sheet1.findViewById(R.id.downcoupon_1_front);
                        View back = sheet1.findViewById(R.id.downcoupon_1_back);

                        ViewFlipAnimation anim = new ViewFlipAnimation(front, back, null, null, front.getWidth()/2, front.getHeight()/2);
                        if (front.getVisibility() != View.VISIBLE)
                            anim.reverse();
                        isFlipping = true;

                        anim.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isFlipping = false;
                            }
                        });
                        sheet1.startAnimation(anim);
                    }
                    shop1.flip();
                }
                k++;
                if (k < nearCoupons.size()) {
                    final app.res.Shop shop2 = (app.res.Shop) nearCoupons.get(k);
                    if (shop2.isFlipped()) {
                        View sheet2 = rootView.findViewWithTag("3000" + shop2.getId());
                        if (sheet2 != null) {
                            View front2 = sheet2.findViewById(R.id.downcoupon_2_front);
                            View back2 = sheet2.findViewById(R.id.downcoupon_2_back);

                            ViewFlipAnimation anim = new ViewFlipAnimation(front2, back2, null, null, front2.getWidth()/2, front2.getHeight()/2);
                            if (front2.getVisibility() != View.VISIBLE)
                                anim.reverse();
                            isFlipping = true;

                            anim.setAnimationListener(new AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isFlipping = false;
                                }
                            });
                            sheet2.startAnimation(anim);
                        }
                        shop2.flip();
                    }
                    k++;
                }
            }
        }
    }

    /**
     * Marks every coupon with this id as possessed in all four lists and skips lists that are
     * null. An id found in several lists, or several times in one, is marked every time. Only the
     * model objects change here.
     */
    public void setDowncouponPossessed(long downcouponId){
        for (ArrayList list : new ArrayList[] {downCouponsPopularList, myShopCoupons, nearCoupons, popularMoreCoupons}) {
            if (list != null) {
                for (Object shop : list) {
                    if (((app.res.Shop) shop).getId() == downcouponId) {
                        ((app.res.Shop) shop).setPossessed(true);
                    }
                }
            }
        }
    }

    /**
     * Null before the first onCreateView and after onDestroy; callers that dereference it need the
     * fragment's view to exist.
     */
    static DownCouponFragment getInstance(){
        return instance;
    }

    /**
     * Each call returns a new listener bound to item_view. It ellipsizes that row's titles the
     * same way as the rows built in renderCouponSections.
     */
    public TitleEllipsizeListener getDownCouponViewOnPreDrawListener(View item_view)
    {
        return new TitleEllipsizeListener(item_view);
    }

    /**
     * Waits for a pre-draw pass in which title 1 has a width, meaning the row has been laid out.
     * It then ellipsizes the front and back titles of both slots and removes itself, so the work
     * runs once per row. It returns true in every case, so drawing is never cancelled.
     */
    public class TitleEllipsizeListener implements ViewTreeObserver.OnPreDrawListener {
        View item_view;
        public TitleEllipsizeListener(View item_view)
        {
            this.item_view = item_view;
        }

        @Override
        public boolean onPreDraw() {
            TextView title1 = (TextView) item_view.findViewById(R.id.downcoupon_title_1);
            if (title1.getWidth() > 0) {
                ellipsizeTitle(title1);
                title1 = (TextView) item_view.findViewById(R.id.downcoupon_title_back_1);
                ellipsizeTitle(title1);

                title1 = (TextView) item_view.findViewById(R.id.downcoupon_title_2);
                ellipsizeTitle(title1);
                title1 = (TextView) item_view.findViewById(R.id.downcoupon_title_back_2);
                ellipsizeTitle(title1);

                item_view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }
    }

    /**
     * Rewrites the title so it fits in at most two lines of the view's width. Lines are split with
     * Paint.breakText, joined with newlines, and cut with ".." when a third line would be needed.
     * Newlines already in the text are removed first, so only measured width decides the breaks.
     */
    private void ellipsizeTitle(TextView title1) {
        final Paint paint = title1.getPaint();
        String t1 = title1.getText().toString();
        t1 = t1.replace("\n", "");
        final StringBuilder sb = new StringBuilder();
        // The usable width leaves out the left and right padding, so line breaks follow the area
        // where text is actually drawn.
        final float width = title1.getWidth() - title1.getPaddingLeft() - title1.getPaddingRight();
        // breakText returns how many characters fit in the width, measured forward. The min with
        // the length keeps substring in range.
        int lineLength = Math.min(paint.breakText(t1, true, width, null), t1.length());
        sb.append(t1.substring(0, lineLength));
        int lineCount = 0;
        while (true) {
            // 다음 줄 앞에 스페이스가 있다면 처리
            int nextLineStartIndex = lineLength;
            // A single space at the start of the next line is skipped, so wrapped lines do not
            // start with a blank. Only one space is skipped.
            if(t1.startsWith(" ", nextLineStartIndex)){
                nextLineStartIndex++;
            }
            t1 = t1.substring(nextLineStartIndex);
            // Take 10 characters per line and a 25-character title. Line one is characters 0 to 9
            // and line two 10 to 19. The 5 left over make lineCount 2, so the last character of
            // line two is dropped and ".." added, giving 10 characters, a newline, 9 characters
            // and "..".
            if (t1.length() == 0) {
                // String ends at line end
                break;
            } else if (++lineCount == 2) {
                // 3rd line, ellipsis and exit
                sb.delete(sb.length()-1, sb.length());
                sb.append("..");
                int quoteCnt=0;
                // Counts double quotes in the shortened text. An odd count means the cut removed a
                // closing quote, so one is appended to keep the quotes paired.
                for(int p=-1; (p = sb.toString().indexOf("\"",p+1))!=-1; quoteCnt++) ;
                if(quoteCnt%2==1) sb.append("\"");
                break;
            }
            lineLength = paint.breakText(t1, true, width, null);
            sb.append("\n");
            sb.append(t1.substring(0, lineLength));
        }
        // An empty title gives a lineLength of 0, and the loop breaks on its first pass, so the
        // view is set to empty text.
        title1.setText(sb);
    }

    /**
     * Creates the downloader on demand, so callers get one even after onDestroy has set the field
     * to null.
     */
    public ImageDownloader2 getImageDownloaderMCForDowncouponList() {
        if (imageDownloader == null)
            imageDownloader = new ImageDownloader2(getActivity().getApplicationContext());
        return imageDownloader;
    }

    /**
     * Entry point for every download started from this class. attachedActivity must be set before
     * the task is built, because the task's constructor shows its ProgressDialog on that activity.
     * It dereferences the static instance, so it needs a fragment whose view exists. Each call
     * replaces downloadTask with a new task.
     */
    static void downloadCoupon(long couponId, String source, String couponName, View couponView, Activity act){
        attachedActivity = act;
        downloadTask = instance.createDownloadTask(couponId, source, couponName, couponView);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponId);
    }

    // 쿠폰 다운로드 스레드 생성하여 반환
    private CouponDownloadTask createDownloadTask(long couponId, String source, String couponName, View couponView){
        return new CouponDownloadTask(couponId, source, couponName, couponView);
    }


    // 쿠폰 다운로드가 끝난 후 불리는 메쏘드
    public void DownCouponsDownloaded(long couponId, JSONObject response, String source, String couponName, View couponView) {
        String result = "";
        String detail = "";
        String reason = "";
        try {
            // msg is required. If it is missing, getString throws, result stays "" and neither
            // branch below runs. dtl and status default to "" when absent.
            result = response.getString("msg");
            detail = response.optString("dtl");
            reason = response.optString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The success path sets CouponListFragment.isListRequested and marks the coupon possessed
        // in four places. Each update is wrapped in its own try, so a failure in one does not skip
        // the others.
        if (result != "" && result.equals("OK")) {
            CouponListFragment.isListRequested = true;
            // The calls in this class pass a null couponView. When a view is given, it is hidden
            // and the coupon_cover_possess view in its parent is shown in its place.
            if(couponView != null){
                couponView.setVisibility(View.GONE);
                View cover = ((View)couponView.getParent()).findViewById(R.id.coupon_cover_possess);
                if(cover != null)
                    cover.setVisibility(View.VISIBLE);
            }
            try{
                AppState.getInstance().setDowncouponPossessed(couponId);
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                DownCouponFragment.getInstance().setDowncouponPossessed(couponId);
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                HomepageActivity.getInstance().setDowncouponPossessed(couponId);
            } catch (Exception e){
                e.printStackTrace();
            }
            try{
                PopupCouponActivity.getCurrentInstance().setDowncouponPossessed(couponId);
            } catch (Exception e){
                e.printStackTrace();
            }
            TwoButtonDialogActivity.setImageAndText(R.drawable.icon_coupondown, "쿠폰을 받았습니다.", Gravity.CENTER);
            TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
            // The dialog's callback goes to whichever screen started the download: this fragment
            // for MainActivity, or the PopupCouponActivity or HomepageActivity itself. For any
            // other activity type no listener is set here.
            if (attachedActivity instanceof MainActivity) {
                TwoButtonDialogActivity.setOnCallbackListener(this);
            }
            else if (attachedActivity instanceof PopupCouponActivity) {
                TwoButtonDialogActivity.setOnCallbackListener((PopupCouponActivity)attachedActivity);
            }
            else if (attachedActivity instanceof HomepageActivity) {
                TwoButtonDialogActivity.setOnCallbackListener((HomepageActivity)attachedActivity);
            }
            // The intent is built with attachedActivity as its context but started through this
            // fragment.
            Intent i = new Intent(attachedActivity , TwoButtonDialogActivity.class);
            startActivity(i);

            // The download event is sent only in release builds, carrying the source label and
            // coupon name given to downloadCoupon.
            if(AppResources.BuildFlags.RELEASE)
                MyApplication.getInstance().sendEvent("download_coupon", source, couponName, 1L);
        } else if (result != "" && result.equals("NOK")) {
            // NOK with an empty dtl shows nothing. With a dtl, status "possessed" gets the
            // two-button dialog with dtl as its text, and any other status gets an alert with dtl
            // as its message.
            if(detail.length() > 0) {
                if(reason.equals("possessed") == true) {
                    TwoButtonDialogActivity.setImageAndText(0, detail, Gravity.CENTER);
                    TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                    if (attachedActivity instanceof MainActivity) {
                        TwoButtonDialogActivity.setOnCallbackListener(this);
                    }
                    else if (attachedActivity instanceof PopupCouponActivity) {
                        TwoButtonDialogActivity.setOnCallbackListener((PopupCouponActivity)attachedActivity);
                    }
                    else if (attachedActivity instanceof HomepageActivity) {
                        TwoButtonDialogActivity.setOnCallbackListener((HomepageActivity)attachedActivity);
                    }
                    Intent i = new Intent(attachedActivity , TwoButtonDialogActivity.class);
                    startActivity(i);
                }
                else
                    AlertDialogHelper.showAlert(attachedActivity, "쿠폰을 받을 수 없습니다", detail);
            }
        }
    }

    // 팝업쿠폰화면 실행
    public void launchPopupCouponActivity(app.res.Shop shop) {
        // Opens the coupon detail screen for this coupon id with downloading enabled. The slide
        // transition is applied right after startActivity, which is when overridePendingTransition
        // takes effect.
        Intent intent = new Intent(getActivity(), PopupCouponActivity.class);
        intent.putExtra("couponId", shop.getId());
        intent.putExtra("is_downloadable", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
    }

    @Override
    public void onUserLocationSettingDenied(){
        // Shows the shared progress bar after the user declines the location setting. In
        // non-release builds a toast names the callback.
        rootView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        if(!AppResources.BuildFlags.RELEASE)
            Toast.makeText(getActivity(), "onUserLocationSettingDenied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the result of the approval dialog and of label button taps, and does nothing unless
     * agreed is true. Without the location permission it shows the permission prompt and requests
     * it. With the permission and location on, it starts tracking and fetches near page 1. With
     * location off, it opens the settings dialog and rebinds the button to check again.
     */
    @Override
    public void onUserLocationApproval(boolean agreed){
        // 위치정보 사용 여부
        if(!agreed) return;

        if(!MyApplication.hasLocationPermission()) {
            // 거부 시 앱 권한 설정 유도
            labelHeaderLayout.findViewById(R.id.layout_show_near).setVisibility(View.VISIBLE);
            ((TextView) labelHeaderLayout.findViewById(R.id.text_show_near)).setText("내 주변 쿠폰 확인하려면\n위치 권한을 설정해주세요.");
            // Same request code as the label button uses. The label already reads as a permission
            // prompt in case the request is declined.
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 9013);
        } else {
            // 위치 서비스 여부
            if(LocationTracker.getInstance().locationSettingEnabled()){
                // Tracking starts before the near fetch, and the task's first-page loop holds the
                // request until a non-zero latitude arrives.
                LocationTracker.getInstance().start(true);  // 위치 정보 최우선 시작

                // The button is hidden so a second tap cannot start another first-page fetch while
                // this one waits.
                labelHeaderLayout.findViewById(R.id.btn_show_near).setVisibility(View.INVISIBLE);

                // Fetch Near Coupons
                nearPage = 1;
                // nearPage is reset to 1 and sent as 1, leaving 2. The response takes the
                // first-page path, and showNearCoupons rebuilds the list and sets the counter to 2
                // again.
                nearTask = new NearCouponsTask();
                nearTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nearPage++);

                AppState.refreshing = true;
            } else {
                // 거부 시 위치 서비스 설정 유도
                ((TextView) labelHeaderLayout.findViewById(R.id.text_show_near)).setText("내 주변 쿠폰 확인하려면\n위치 서비스를 켜주세요.");
                LocationSettingDialog dialog = new LocationSettingDialog();
                dialog.show(getActivity().getFragmentManager(), "LocationSettingDialog");
                // The label button is rebound so that a later tap checks the setting again and
                // either reopens the dialog or starts the fetch.
                labelHeaderLayout.findViewById(R.id.btn_show_near).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(!LocationTracker.getInstance().locationSettingEnabled()){
                            LocationSettingDialog dialog = new LocationSettingDialog();
                            dialog.show(getActivity().getFragmentManager(), "LocationSettingDialog");
                        } else {
                            onUserLocationApproval(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the popular-more overlay and switches the host activity's toolbar between its
     * main state and a back state titled 인기쿠폰. In the back state, both the back arrow and the sub
     * title call this method again. Opening loads page 1 only when no more-adapter exists yet.
     * Closing turns every flipped more-list sheet straight back to the front.
     */
    public void togglePopular() {
        View popularMore = rootView.findViewById(R.id.popular_more_layout);
        if (popularMore.getVisibility() == View.GONE) {
            popularMore.setVisibility(View.VISIBLE);

            // Show Toolbar items (BACK, back icon)
            getActivity().findViewById(R.id.actionbar_menu).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.actionbar_back).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.actionbar_total_badge_layout).setVisibility(View.INVISIBLE);
            ((TextView)getActivity().findViewById(R.id.actionbar_title_sub)).setText("인기쿠폰");
            getActivity().findViewById(R.id.actionbar_title_sub).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.actionbar_title).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.actionbar_back).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    togglePopular();
                }
            });
            getActivity().findViewById(R.id.actionbar_title_sub).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    togglePopular();
                }
            });

            // Fetch Popular Coupons
            if(popularMoreAdapter == null){
                // The progress bar stays visible until showPopularMoreCoupons or
                // appendPopularMoreCoupons hides it.
                rootView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                loadNextPopularPage();
            }
        } else {
            // Closing restores the toolbar items hidden on opening, but leaves the loaded pages,
            // adapter and scroll position in place for the next opening.
            popularMore.setVisibility(View.GONE);

            // Show Toolbar items (Main menu, total badge)
            getActivity().findViewById(R.id.actionbar_menu).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.actionbar_total_badge_layout).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.actionbar_title_sub).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);

            // flipAll
            if(popularMoreCoupons != null){
                // Walked in pairs like flipAllToFront, looking up "4000" tags. Here the faces are
                // switched directly, front VISIBLE and back INVISIBLE, with no animation. The
                // model is flipped back even when no sheet is found.
                for(int i = 0; i<popularMoreCoupons.size();){
                    final app.res.Shop shop1 = (app.res.Shop) popularMoreCoupons.get(i);
                    if (shop1.isFlipped()) {
                        View sheet1 = rootView.findViewWithTag("4000" + shop1.getId());
                        if(sheet1 != null) {
                            final View front = sheet1.findViewById(R.id.downcoupon_1_front);
                            View back = sheet1.findViewById(R.id.downcoupon_1_back);
                            front.setVisibility(View.VISIBLE);
                            back.setVisibility(View.INVISIBLE);
                        }
                        shop1.flip();
                    }
                    i++;
                    if (i<popularMoreCoupons.size()) {
                        final app.res.Shop shop2 = (app.res.Shop) popularMoreCoupons.get(i);
                        if (shop2.isFlipped()) {
                            View sheet2 = rootView.findViewWithTag("4000" + shop2.getId());
                            if(sheet2 != null) {
                                final View front = sheet2.findViewById(R.id.downcoupon_2_front);
                                View back = sheet2.findViewById(R.id.downcoupon_2_back);
                                front.setVisibility(View.VISIBLE);
                                back.setVisibility(View.INVISIBLE);
                            }
                            shop2.flip();
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Called from togglePopular when the overlay opens without an adapter. With morePage at 1 from
     * onCreateView, it requests page 1 and leaves 2 for the first scroll request.
     */
    static void loadNextPopularPage() {
        if(moreTask != null && moreTask.getStatus() == AsyncTask.Status.PENDING)
        {
            // An AsyncTask instance can run only once, so only a PENDING task is run.
            // onPostExecute clears moreTask, so this call runs only the task created in
            // onCreateView or by a scroll listener.
            moreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, morePage++);
        }
    }

    /**
     * Runs when the two-button dialog reports back to this fragment. It needs rootView through
     * isPopularLayoutVisible, so the view must still exist.
     */
    @Override
    public void onCallback() {
        // The popular-more layer is closed first so the toolbar is restored before the page
        // switch. On the coupon page itself no page change fires, so the list is reloaded here.
        if(isPopularLayoutVisible())
            togglePopular();
        if (MainActivity.getCurrentPage() == 2)
            CouponListFragment.refreshCoupons();
        else
            MainActivity.setPage(2, false);
    }

    /**
     * Returns true only for VISIBLE; GONE and INVISIBLE both give false. It reads rootView, so
     * call it only while the view exists.
     */
    public boolean isPopularLayoutVisible() {
        View popularMore = rootView.findViewById(R.id.popular_more_layout);

        return popularMore.getVisibility() == View.VISIBLE ? true : false;
    }
}
