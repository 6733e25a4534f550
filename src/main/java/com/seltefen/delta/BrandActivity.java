/*
 * Shows one brand's page inside a ListView. A looping banner ViewPager sits in the list header,
 * action buttons are laid out three per row, an optional photo grid forms the footer, and a
 * membership block carries a card-issue button. onCreate wires the header and footer, then either
 * rebuilds from JSON saved by onSaveInstanceState or runs BrandPageTask, whose result goes to
 * downloadView. downloadView builds the banner adapter, page dots and auto-scroll timer, and 50 ms
 * later renderBrandInfo fills the buttons, photos and membership block. The image loader and the
 * instance reference are static, so each new BrandActivity replaces those of the previous one.
 */
package com.seltefen.delta;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

import app.res.Banner;
import com.seltefen.delta.AppResources.BuildFlags;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for both the two-button dialog opened after a card is issued and
 * the confirm alert shown for brands whose membership is not global.
 */
public class BrandActivity extends FragmentActivity implements TwoButtonDialogActivity.OnCallbackListener, AlertDialogHelper.DialogCallback {
    /**
     * Value object for one entry of the response's buttons array. type selects the branch taken in
     * handleButtonClick, and url or urlFB give the target. urlFB and url come from optString, so
     * they are empty rather than null when the key is missing.
     */
    public class BrandButton {
        private String imageUrl;
        private String title;
        private String type;
        private String url;
        private String urlFB;

        public BrandButton(String title, String imageUrl, String type, String url, String urlFB) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.type = type;
            this.url = url;
            this.urlFB = urlFB;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        public String getUrl() {
            return this.url;
        }

        public String getUrlFB() {
            return this.urlFB;
        }
    }

    /**
     * Lays the flat button list out in rows of three, so row p shows items 3p, 3p+1 and 3p+2. Each
     * newly inflated row is tracked by a weak reference, so recycle and close can release rows
     * without keeping collected ones alive.
     */
    public class ButtonListAdapter extends BaseAdapter {
        private ArrayList<BrandButton> items;
        private List<WeakReference> viewRefs = new ArrayList<>();

        public ButtonListAdapter(ArrayList<BrandButton> items) {
            this.items = items;
        }

        /**
         * Clears the tag of each row view that is still reachable and hands it to
         * MainActivity.releaseViewTree; references whose view was already collected are skipped.
         */
        public void recycle() {
            for (WeakReference ref : this.viewRefs) {
                if (ref.get() != null) {
                    ((View) ref.get()).setTag(null);
                    MainActivity.releaseViewTree((View) ref.get());
                }
            }
        }

        /**
         * Drops the items and the reference list after releasing rows. If close runs a second
         * time, recycle iterates a null list, and the catch swallows the resulting
         * NullPointerException.
         */
        public void close() {
            try {
                this.items = null;
                recycle();
                this.viewRefs.clear();
                this.viewRefs = null;
            } catch (NullPointerException e) {
            }
        }

        /**
         * Returns 0 once close has nulled the items. For 7 buttons, ceil(7 / 3.0) = 3 rows, and
         * the last row shows only one button.
         */
        public int getCount() {
            if (this.items == null) {
                return 0;
            }
            // Each row shows up to three buttons.
            return (int) Math.ceil(((double) this.items.size()) / 3.0d);
        }

        /**
         * Returns only the first button of the row, so the row's second and third buttons are not
         * reachable through this method.
         */
        public Object getItem(int position) {
            return this.items.get(position * 3);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Reuses convertView when one is given and records only freshly inflated rows in viewRefs.
         * Slot one is always filled, because every row below getCount has at least item 3p. Slots
         * two and three are blanked and their listeners removed when the list runs out, so a
         * recycled view cannot keep a previous row's buttons clickable.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) BrandActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_brand_list_item, parent, false);
                this.viewRefs.add(new WeakReference(view));
            }
            final BrandButton button = this.items.get(position * 3);
            ((TextView) view.findViewById(R.id.button_text_1)).setText(button.getTitle());
            ((ImageView) view.findViewById(R.id.button_image_1)).setImageResource(resolveIconResId(button));
            view.findViewById(R.id.button_1).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    BrandActivity.this.handleButtonClick(button);
                }
            });
            // With 7 items, row 2 checks 3*2+1 = 7, which is not below 7, so slots two and three
            // are cleared and only item 6 is shown.
            if ((position * 3) + 1 < this.items.size()) {
                final BrandButton button2 = this.items.get((position * 3) + 1);
                view.findViewById(R.id.button_2).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.button_text_2)).setText(button2.getTitle());
                ((ImageView) view.findViewById(R.id.button_image_2)).setImageResource(resolveIconResId(button2));
                view.findViewById(R.id.button_2).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        BrandActivity.this.handleButtonClick(button2);
                    }
                });
            } else {
                ((TextView) view.findViewById(R.id.button_text_2)).setText("");
                ((ImageView) view.findViewById(R.id.button_image_2)).setImageResource(0);
                view.findViewById(R.id.button_2).setOnClickListener(null);
            }
            if ((position * 3) + 2 < this.items.size()) {
                final BrandButton button3 = this.items.get((position * 3) + 2);
                view.findViewById(R.id.button_3).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.button_text_3)).setText(button3.getTitle());
                ((ImageView) view.findViewById(R.id.button_image_3)).setImageResource(resolveIconResId(button3));
                view.findViewById(R.id.button_3).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        BrandActivity.this.handleButtonClick(button3);
                    }
                });
            } else {
                ((TextView) view.findViewById(R.id.button_text_3)).setText("");
                ((ImageView) view.findViewById(R.id.button_image_3)).setImageResource(0);
                view.findViewById(R.id.button_3).setOnClickListener(null);
            }
            // Only the last row shows the bottom shadow. The explicit GONE is needed because a
            // recycled last-row view can come back for another position.
            if (position == getCount() - 1) {
                view.findViewById(R.id.list_shadow).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.list_shadow).setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Treats the img field as a drawable resource name in this app's package, not as a URL.
         * getIdentifier returns 0 for an unknown name, which falls back to the default guide icon.
         */
        private int resolveIconResId(BrandButton btn) {
            int resId = BrandActivity.this.getResources().getIdentifier(btn.getImageUrl(), "drawable", MyApplication.getContext().getPackageName());
            if (resId == 0) {
                return R.drawable._bic_guide;
            }
            return resId;
        }
    }

    /**
     * Runs on the Timer's own thread every 5 s and posts the real work to the UI thread, where all
     * pager and fragment state is read.
     */
    class AutoScrollTask extends TimerTask {
        AutoScrollTask() {
        }

        public void run() {
            // If the timer field has been nulled, the task cancels itself so the Timer no longer
            // schedules it.
            if (BrandActivity.this.autoScrollTimer == null) {
                cancel();
            }
            BrandActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Skips a tick while the activity is paused or the screen is not
                        // interactive, and leaves the schedule running for the next tick.
                        if (BrandActivity.this.paused) {
                            return;
                        }
                        if (!((PowerManager) BrandActivity.this.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                            return;
                        }
                        if (BrandActivity.this.bannerPager == null || BrandActivity.this.bannerAdapter == null) {
                            return;
                        }
                        BrandBannerFragment cur_frag = (BrandBannerFragment) BrandActivity.this.bannerAdapter.getItem(BrandActivity.this.bannerPager.getCurrentItem());
                        // Advances only once the current fragment's photo has loaded, and for a
                        // forward move only once the next fragment's photo has loaded too. On the
                        // last page (599 of 600) it jumps back to 0 without animation.
                        if (cur_frag.loadingPhotoComplete()) {
                            if (BrandActivity.this.bannerPager.getCurrentItem() == BrandActivity.this.bannerAdapter.getCount() - 1) {
                                BrandActivity.this.bannerPager.setCurrentItem(0, false);
                            } else {
                                BrandBannerFragment new_frag = (BrandBannerFragment) BrandActivity.this.bannerAdapter.getItem(BrandActivity.this.bannerPager.getCurrentItem() + 1);
                                if (new_frag.loadingPhotoComplete()) {
                                    BrandActivity.this.bannerPager.setCurrentItem(BrandActivity.this.bannerPager.getCurrentItem() + 1, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure stops this task and nulls the field, so a later onResume or
                        // downloadView can create a fresh timer.
                        e.printStackTrace();
                        AutoScrollTask.this.cancel();
                        BrandActivity.this.autoScrollTimer = null;
                    }
                }
            });
        }
    }

    /**
     * Backs the footer grid with one image per URL. Rows are tracked by weak references in the
     * same way as in ButtonListAdapter.
     */
    public class PhotoGalleryAdapter extends BaseAdapter {
        private String[] imageUrls;
        private List<WeakReference> viewRefs = new ArrayList<>();

        public PhotoGalleryAdapter(String[] url) {
            this.imageUrls = url;
        }

        public void recycle() {
            for (WeakReference ref : this.viewRefs) {
                if (ref.get() != null) {
                    ((View) ref.get()).setTag(null);
                    MainActivity.releaseViewTree((View) ref.get());
                }
            }
        }

        public void close() {
            try {
                this.imageUrls = null;
                recycle();
                this.viewRefs.clear();
                this.viewRefs = null;
            } catch (NullPointerException e) {
            }
        }

        /**
         * Requires imageUrls to be non-null; renderBrandInfo creates this adapter only with a
         * non-empty array.
         */
        public int getCount() {
            return this.imageUrls.length;
        }

        public Object getItem(int position) {
            return this.imageUrls[position];
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) BrandActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_brand_footer_gallery_item, parent, false);
                this.viewRefs.add(new WeakReference(view));
            }
            ImageView image = (ImageView) view.findViewById(R.id.image_photo);
            // Loads the image through the shared static loader under caller id 0, which is the id
            // cancelTasks cancels.
            BrandActivity.imageLoader.download(this.imageUrls[position], image, 0);
            // Opens the photo viewer with the whole URL array and the tapped position, so the
            // viewer can page through every photo starting at the one touched.
            image.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(BrandActivity.this.getApplicationContext(), HomepagePhotoActivity.class);
                    intent.putExtra("shopName", BrandActivity.this.getIntent().getStringExtra("brandName"));
                    intent.putExtra("imageUrls", PhotoGalleryAdapter.this.imageUrls);
                    intent.putExtra("srartPage", position);
                    BrandActivity.this.startActivity(intent);
                    BrandActivity.this.overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                    if (BuildFlags.RELEASE) {
                        MyApplication.getInstance().sendEvent("open_photo", "brand_photo", BrandActivity.nameForGA, Long.valueOf(1));
                    }
                }
            });
            return view;
        }
    }

    /**
     * Presents 600 pages (or 1 for a single banner) over a fixed ring of six fragments, so the
     * pager can be swiped both ways from the middle. The constructor fills the activity's
     * bannerFragments array, and getItem maps page p to slot p % 6.
     */
    private class BannerPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public static final int LOOPS_COUNT = 100;
        public static final int REAL_COUNT = 6;
        private FragmentManager fragmentManager;

        public BannerPagerAdapter(FragmentManager fragmentManager, ArrayList<Banner> banners) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
            // Six fragments are reused in a cycle so the banner pager can loop.
            BrandActivity.this.bannerFragments = new BrandBannerFragment[6];
            BrandActivity.this.bannerFragments[0] = new BrandBannerFragment();
            BrandActivity.this.bannerFragments[0].setBannerItem(banners.get(0));
            BrandActivity.this.bannerFragments[0].setTagId(0);
            // With two banners the ring holds banners 0,1,0,1,0,1, and with three it holds
            // 0,1,2,0,1,2. Six is divisible by both 2 and 3, so page % bannerCount always equals
            // the banner in slot page % 6. With one banner only slot 0 is filled, and getCount and
            // getItem never reach the other slots.
            if (BrandActivity.this.bannerCount == 2) {
                BrandActivity.this.bannerFragments[1] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[1].setBannerItem(banners.get(1));
                BrandActivity.this.bannerFragments[1].setTagId(1);
                BrandActivity.this.bannerFragments[2] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[2].setBannerItem(banners.get(0));
                BrandActivity.this.bannerFragments[2].setTagId(2);
                BrandActivity.this.bannerFragments[3] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[3].setBannerItem(banners.get(1));
                BrandActivity.this.bannerFragments[3].setTagId(3);
                BrandActivity.this.bannerFragments[4] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[4].setBannerItem(banners.get(0));
                BrandActivity.this.bannerFragments[4].setTagId(4);
                BrandActivity.this.bannerFragments[5] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[5].setBannerItem(banners.get(1));
                BrandActivity.this.bannerFragments[5].setTagId(5);
            }
            if (BrandActivity.this.bannerCount == 3) {
                BrandActivity.this.bannerFragments[1] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[1].setBannerItem(banners.get(1));
                BrandActivity.this.bannerFragments[1].setTagId(1);
                BrandActivity.this.bannerFragments[2] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[2].setBannerItem(banners.get(2));
                BrandActivity.this.bannerFragments[2].setTagId(2);
                BrandActivity.this.bannerFragments[3] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[3].setBannerItem(banners.get(0));
                BrandActivity.this.bannerFragments[3].setTagId(3);
                BrandActivity.this.bannerFragments[4] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[4].setBannerItem(banners.get(1));
                BrandActivity.this.bannerFragments[4].setTagId(4);
                BrandActivity.this.bannerFragments[5] = new BrandBannerFragment();
                BrandActivity.this.bannerFragments[5].setBannerItem(banners.get(2));
                BrandActivity.this.bannerFragments[5].setTagId(5);
            }
        }

        /**
         * 600 is six slots times 100 loops. A single banner gets one page so it cannot be swiped.
         */
        public int getCount() {
            if (BrandActivity.this.bannerCount == 1) {
                return 1;
            }
            return 600;
        }

        /**
         * Example: page 305 returns slot 305 % 6 = 5, so every sixth page shares one fragment
         * instance.
         */
        public Fragment getItem(int position) {
            if (BrandActivity.this.bannerCount == 1) {
                return BrandActivity.this.bannerFragments[0];
            }
            return BrandActivity.this.bannerFragments[position % 6];
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE and -1 is POSITION_UNCHANGED, compared against each
         * fragment's tag id, which equals its slot. Example: at current page 300 (slot 0),
         * fragments tagged 2 to 5 report -2 on notifyDataSetChanged, and those tagged 0 and 1
         * report -1.
         */
        public int getItemPosition(Object object) {
            int page = ((BrandBannerFragment) object).getTagId();
            if (Math.abs((BrandActivity.this.bannerPager.getCurrentItem() % 6) - page) >= 2) {
                return -2;
            }
            return -1;
        }

        /**
         * Replaces the state adapter's own removal without calling the superclass: only pages
         * above index 3 remove their fragment. Because fragments are shared by every page with the
         * same slot, removing one for page 305 also detaches it for pages 299 and 311 until
         * instantiateItem adds it again.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position > 3) {
                Fragment fragment = getItem(position);
                FragmentTransaction trans = this.fragmentManager.beginTransaction();
                trans.remove(fragment);
                trans.commitAllowingStateLoss();
            }
        }

        /**
         * Adds the ring fragment to the pager container only if it is not already added, since one
         * instance serves many pages. commitAllowingStateLoss lets this run even after the
         * activity's state has been saved.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = getItem(position);
            if (!fragment.isAdded()) {
                FragmentTransaction trans = this.fragmentManager.beginTransaction();
                trans.add(container.getId(), fragment);
                trans.commitAllowingStateLoss();
            }
            return fragment;
        }
    }

    /**
     * Fetches the brand page JSON off the UI thread. succeeded records that postBrandpage returned
     * without throwing, and result may still be null in that case.
     */
    private class BrandPageTask extends AsyncTask<Void, Void, Void> {
        JSONObject result;
        boolean succeeded;

        private BrandPageTask() {
            this.succeeded = false;
            this.result = null;
        }

        protected void onPreExecute() {
        }

        /**
         * On cancellation, clears the activity's task field and returns. An exception is printed
         * and leaves succeeded false, which handleResult treats as a network failure.
         */
        protected Void fetchBrandPage(Void... params) {
            if (isCancelled()) {
                BrandActivity.this.brandPageTask = null;
                return null;
            } else if (isCancelled()) {
                BrandActivity.this.brandPageTask = null;
                return null;
            } else {
                try {
                    this.result = ApiClient.postBrandpage(BrandActivity.this.brandId);
                    this.succeeded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * Handles three outcomes. A null result after a normal return shows
         * ApiClient.errorMessage. A result is handed to downloadView. A thrown call shows a fixed
         * message and finishes the activity. The progress dialog is dismissed in every case.
         */
        protected void handleResult(Void result) {
            BrandActivity.this.brandPageTask = null;
            if (BrandActivity.this.progressDialog.isShowing()) {
                BrandActivity.this.progressDialog.dismiss();
            }
            if (isCancelled()) {
                return;
            }
            if (this.result == null && this.succeeded) {
                AlertDialogHelper.showAlert(BrandActivity.this, "에러", ApiClient.errorMessage);
            } else if (this.succeeded) {
                BrandActivity.this.downloadView(this.result);
            } else {
                AlertDialogHelper.showAlertAndFinish(BrandActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }
        }

        /**
         * Only delegates, so the fetch logic stays in fetchBrandPage.
         */
        protected Void doInBackground(Void... params) {
            return fetchBrandPage(params);
        }

        protected void onPostExecute(Void result) {
            handleResult(result);
        }
    }

    /**
     * Requests a membership card for brandId. completed means the API call returned, and issued is
     * the boolean it returned.
     */
    private class IssueCardTask extends AsyncTask<Void, Void, Void> {
        boolean completed;
        boolean issued;

        private IssueCardTask() {
            this.issued = false;
            this.completed = false;
        }

        /**
         * Mirrors fetchBrandPage: cancellation clears the field, and an exception leaves completed
         * false.
         */
        protected Void issueCardInBackground(Void... params) {
            if (isCancelled()) {
                BrandActivity.this.issueCardTask = null;
                return null;
            } else if (isCancelled()) {
                BrandActivity.this.issueCardTask = null;
                return null;
            } else {
                try {
                    this.issued = ApiClient.postBrandIssueCard(BrandActivity.this.brandId);
                    this.completed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * The result is checked in this order: an incomplete call shows a fixed message,
         * issued=false shows ApiClient.errorMessage, and success updates the main screen and this
         * header. The field is cleared first, so the next tap on the issue button builds a new
         * task.
         */
        protected void handleIssueResult(Void result) {
            BrandActivity.this.issueCardTask = null;
            if (BrandActivity.this.progressDialog.isShowing()) {
                BrandActivity.this.progressDialog.dismiss();
            }
            if (isCancelled()) {
                return;
            }
            if (!this.completed) {
                AlertDialogHelper.showAlert(BrandActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            } else if (this.issued) {
                // Scrolls the main list to the top and resets MainActivity's fragment flags, but
                // only when both MainActivity and the recycler view exist.
                if (!(MainActivity.getInstance() == null || AppController.getInstance().getRecyclerView() == null)) {
                    AppController.getInstance().getRecyclerView().scrollToPosition(0);
                    MainActivity.getInstance().resetFragmentFlags();
                }
                // startPage is read later by onCallback, which passes it to MainActivity: 2 when a
                // coupon was issued along with the card, otherwise 1.
                if (ApiClient.couponIssued) {
                    TwoButtonDialogActivity.setImageAndText(R.drawable.icon_coupondown, "멤버십카드와 쿠폰이 발급되었습니다. 확인하시겠습니까?", 17);
                    TwoButtonDialogActivity.setButtonName("쿠폰 보기", "닫기");
                    BrandActivity.this.startPage = 2;
                } else {
                    TwoButtonDialogActivity.setImageAndText(0, "멤버십카드가 발급되었습니다. 확인하시겠습니까?", 17);
                    TwoButtonDialogActivity.setButtonName("카드 보기", "닫기");
                    BrandActivity.this.startPage = 1;
                }
                // Registers this activity as the dialog's listener before starting the dialog, so
                // the dialog can call back into it.
                TwoButtonDialogActivity.setOnCallbackListener(BrandActivity.this);
                BrandActivity.this.startActivity(new Intent(BrandActivity.this, TwoButtonDialogActivity.class));
                // Restyles the issue button gray and replaces its listener, so further taps jump
                // to MainActivity page 1 instead of issuing again.
                BrandActivity.this.cardIssueButton.setBackgroundResource(R.drawable.btn_brand_gray);
                ((TextView) BrandActivity.this.membershipView.findViewById(R.id.brand_card_issue_btn_text)).setText("멤버십 카드");
                ((TextView) BrandActivity.this.membershipView.findViewById(R.id.brand_card_issue_btn_text)).setTextColor(Color.rgb(149, 149, 149));
                BrandActivity.this.cardIssueButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.setPage(1, false);
                        AppController.getInstance().getRecyclerView().scrollToPosition(0);
                        BrandActivity.this.onBackPressed();
                    }
                });
            } else {
                AlertDialogHelper.showAlert(BrandActivity.this, "에러", ApiClient.errorMessage);
            }
        }

        protected Void doInBackground(Void... params) {
            return issueCardInBackground(params);
        }

        protected void onPostExecute(Void result) {
            handleIssueResult(result);
        }
    }

    /**
     * Keeps the page dots in step with the banner pager. page % bannerCount picks the lit dot; for
     * example, with three banners page 301 gives 301 % 3 = 1, lighting the second dot, which
     * matches the fragment at slot 301 % 6 = 1.
     */
    private class PageIndicatorListener extends SimpleOnPageChangeListener {
        private PageIndicatorListener() {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            boolean isPaused = BrandActivity.this.paused;
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageSelected(int position) {
            if (BrandActivity.this.bannerAdapter != null) {
                // Two banners use their own branch, so the third dot, hidden in that case, is left
                // untouched.
                if (BrandActivity.this.bannerCount == 2) {
                    switch (position % BrandActivity.this.bannerCount) {
                        case 0:
                            ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_on);
                            ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_off);
                            return;
                        case 1:
                            ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_off);
                            ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_on);
                            return;
                        default:
                            return;
                    }
                }
                switch (position % BrandActivity.this.bannerCount) {
                    case 0:
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_on);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_off);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.brand_top_slide_off);
                        return;
                    case 1:
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_off);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_on);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.brand_top_slide_off);
                        return;
                    case 2:
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_off);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_off);
                        ((ImageView) BrandActivity.this.findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.brand_top_slide_on);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Holds the last response passed to downloadView. onSaveInstanceState stores it so that a
     * recreated activity rebuilds the page without a network call.
     */
    private JSONObject brandJson = null;
    private ViewPager bannerPager;
    /**
     * Ring of six fragments created by BannerPagerAdapter and indexed by page % 6.
     */
    private BrandBannerFragment[] bannerFragments;
    private ButtonListAdapter buttonAdapter;
    private BrandPageTask brandPageTask;
    private int brandId;
    /**
     * Shared static loader. Each onCreate replaces it, and getImageLoader hands it to other
     * callers.
     */
    private static ImageDownloader2 imageLoader;
    private IssueCardTask issueCardTask;
    private ListView listView;
    LinearLayout cardIssueButton;
    RelativeLayout membershipView;
    RelativeLayout headerView;
    RelativeLayout footerView;
    private PhotoGalleryAdapter photoAdapter;
    private ProgressDialog progressDialog;
    /**
     * True between onPause and onResume; AutoScrollTask skips its ticks while it is set.
     */
    private boolean paused;
    /**
     * Stops a second map screen from opening before this activity resumes; onResume clears it.
     */
    private boolean mapOpened;
    /**
     * Number of banners in use, capped at 3 by downloadView. Whenever a banner adapter exists, the
     * adapter and the dot listener rely on this being 1, 2 or 3.
     */
    private int bannerCount;
    /**
     * Set at the end of renderBrandInfo. onResume restarts auto-scroll only once it is set.
     */
    private boolean dataLoaded;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Static label of the form brandName(brandId), built in downloadView and passed with every
     * sendEvent call in this class.
     */
    public static String nameForGA = null;
    /**
     * Nulled by onPause and by AutoScrollTask's failure path. Starting auto-scroll always checks
     * for null first, so only one timer is created at a time.
     */
    Timer autoScrollTimer;
    Intent callIntent;
    /**
     * Defaults to 2 and is overwritten by IssueCardTask before the two-button dialog opens.
     */
    private int startPage = 2;
    /**
     * Static reference to the most recently created activity, cleared in onDestroy.
     */
    static BrandActivity instance;
    
    static ImageDownloader2 getImageLoader() {
        return imageLoader;
    }

    /**
     * Cancels pending image loads for caller 0, then interrupts any task that has not finished and
     * clears its field.
     */
    private void cancelTasks() {
        if (imageLoader != null) {
            imageLoader.cancelForCaller(0);
        }
        if (this.brandPageTask != null && this.brandPageTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.brandPageTask.cancel(true);
            this.brandPageTask = null;
        }
        if (this.issueCardTask != null && this.issueCardTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.issueCardTask.cancel(true);
            this.issueCardTask = null;
        }
    }

    /**
     * Builds the button list, the optional photo footer and the membership block from the
     * response. A JSONException from a required key (title, img, action_type, a photo url, hasCard
     * or is_global) stops the remaining steps but keeps what was already built, and dataLoaded is
     * still set afterwards.
     */
    private void renderBrandInfo(JSONObject response) {
        try {
            // Groups thousands in the default locale, so a count of 12345 is shown as 12,345 in an
            // English locale.
            NumberFormat fmt = new DecimalFormat("#,##0");
            JSONArray jsonArray = response.getJSONArray("buttons");
            ArrayList<BrandButton> buttons = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                buttons.add(new BrandButton(jsonArray.getJSONObject(i).getString("title"), jsonArray.getJSONObject(i).getString("img"), jsonArray.getJSONObject(i).getString("action_type"), jsonArray.getJSONObject(i).optString("url"), jsonArray.getJSONObject(i).optString("url_fb")));
            }
            this.buttonAdapter = new ButtonListAdapter(buttons);
            this.listView.setAdapter(this.buttonAdapter);
            JSONArray photos = response.optJSONArray("photos");
            // The footer is added only when there is at least one photo. The grid adapter is set
            // in a post, so it runs after the footer has been attached to the list.
            if (!(photos == null || photos.length() <= 0)) {
                String[] imageUrls = new String[photos.length()];
                for (int j = 0; j < photos.length(); j++) {
                    imageUrls[j] = photos.getJSONObject(j).getString("url");
                }
                this.photoAdapter = new PhotoGalleryAdapter(imageUrls);
                GridView gv = (GridView) this.footerView.findViewById(R.id.gridview);
                this.listView.addFooterView(this.footerView);
                final GridView gridView = gv;
                gv.post(new Runnable() {
                    public void run() {
                        gridView.setAdapter(BrandActivity.this.photoAdapter);
                    }
                });
            }
            if (response.optBoolean("show_membership_info")) {
                this.membershipView.setVisibility(View.VISIBLE);
                // Checks with optString first, so getString is reached only when a non-empty logo
                // value exists.
                if (response.optString("small_logo_img").length() > 0) {
                    getImageLoader().download(response.getString("small_logo_img"), (ImageView) this.membershipView.findViewById(R.id.brand_mini_logo), 0);
                }
                ((TextView) this.membershipView.findViewById(R.id.brand_membership_name)).setText(getIntent().getStringExtra("brandName"));
                ((TextView) this.membershipView.findViewById(R.id.brand_membership_count)).setText(fmt.format((long) response.optInt("membership_count")) + "명 적립중");
                // hasCard is checked before is_global. An existing card makes the button select
                // that card and go to MainActivity page 1; a global brand issues a card here;
                // otherwise the button opens a confirm dialog built from the brand name, whose
                // choice comes back through this activity's callback.
                if (response.getBoolean("hasCard")) {
                    this.cardIssueButton.setBackgroundResource(R.drawable.btn_brand_gray);
                    ((TextView) this.membershipView.findViewById(R.id.brand_card_issue_btn_text)).setText("멤버십 카드");
                    ((TextView) this.membershipView.findViewById(R.id.brand_card_issue_btn_text)).setTextColor(Color.rgb(149, 149, 149));
                    this.cardIssueButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AppController.getInstance().selectCardByShopName(BrandActivity.this.getIntent().getStringExtra("brandName"));
                            MainActivity.setPage(1, false);
                            BrandActivity.this.onBackPressed();
                        }
                    });
                    // INVISIBLE hides the button but keeps its space in the layout.
                    if (getIntent().getBooleanExtra("disableMyCardButton", false)) {
                        this.cardIssueButton.setVisibility(View.INVISIBLE);
                    }
                } else if (response.getBoolean("is_global")) {
                    this.cardIssueButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            BrandActivity.this.progressDialog.show();
                            // handleIssueResult nulls the field after each run, so every tap after
                            // a finished request creates a new task. execute uses AsyncTask's
                            // default serial executor.
                            if (BrandActivity.this.issueCardTask == null) {
                                BrandActivity.this.issueCardTask = new IssueCardTask();
                            }
                            BrandActivity.this.issueCardTask.execute(new Void[0]);
                            if (AppResources.BuildFlags.RELEASE) {
                                MyApplication.getInstance().sendEvent("issue_card", "issue_brand_card", BrandActivity.nameForGA, Long.valueOf(1));
                            }
                        }
                    });
                } else {
                    this.cardIssueButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            StringBuilder messageBuilder = new StringBuilder(BrandActivity.this.getIntent().getStringExtra("brandName") + "에서는 각 매장마다 멤버십 정책이 개별로 운영됩니다.\n'매장안내'에서 방문하실 매장을 선택한 뒤, 해당 매장의 멤버십에 가입해주세요.");
                            AlertDialogHelper.showConfirmAlert(BrandActivity.this, "멤버십 정책 안내", messageBuilder.toString(), "매장안내", "취소", BrandActivity.this);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.dataLoaded = true;
    }

    /**
     * Dispatches on the button's type string. map, call, photo, coupondown and webwithlogin each
     * open a fixed screen, none does nothing, and any other type is treated as a link opened with
     * ACTION_VIEW.
     */
    private void handleButtonClick(BrandButton item) {
        if (item.getType().equals("map")) {
            // Shares the mapOpened guard with onCallbackForTwoButtonAlertDialog, so the map opens
            // at most once per resume.
            if (!this.mapOpened) {
                this.mapOpened = true;
                Intent intent = new Intent(this, BrandMapActivity.class);
                intent.putExtra("brand_id", getIntent().getIntExtra("brandId", 0));
                intent.putExtra("name", getIntent().getStringExtra("brandName"));
                startActivity(intent);
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("open_map", "brand_map", nameForGA, Long.valueOf(1));
                }
            }
        } else if (item.getType().equals("call")) {
            // ACTION_CALL needs the CALL_PHONE permission. Without it, startActivity throws
            // SecurityException and the dialer is opened with the same number instead.
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getUrl()));
            try {
                startActivity(callIntent);
            } catch (SecurityException e) {
                startActivity(new Intent(Intent.ACTION_DIAL, callIntent.getData()));
            }
            overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
            if (BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("open_dial", "brand_dial", nameForGA, Long.valueOf(1));
            }
        } else if (item.getType().equals("photo")) {
            Intent intent = new Intent(this, BrandPhotoActivity.class);
            intent.putExtra("brandName", getIntent().getStringExtra("brandName"));
            intent.putExtra("buttonName", item.getTitle());
            intent.putExtra("imageUrl", item.getUrl());
            startActivity(intent);
            overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
            if (BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("open_photo", "brand_photo", nameForGA, Long.valueOf(1));
            }
        } else if (item.getType().equals("coupondown")) {
            Intent intent = new Intent(this, PopupCouponActivity.class);
            intent.putExtra("is_downloadable", true);
            // For this type, url holds the coupon id; a non-numeric value throws
            // NumberFormatException out of this method.
            intent.putExtra("couponId", Long.parseLong(item.getUrl()));
            startActivity(intent);
            overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
            if (BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("open_coupondown", "brand_coupondown", nameForGA, Long.valueOf(1));
            }
        } else if (item.getType().equals("webwithlogin")) {
            Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
            // Unlike the plain link branch, the URL goes through ApiClient.buildForwardUrl and
            // sendToken is set for the web view.
            intent.putExtra("url", ApiClient.buildForwardUrl(item.getUrl()).toString());
            intent.putExtra("sendToken", true);
            startActivity(intent);
            overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
            if (BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("open_webpage", "brand_webpagewithlogin", nameForGA, Long.valueOf(1));
            }
        } else if (!item.getType().equals("none")) {
            Uri uri = Uri.parse(item.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Intent fbIntent;
            // A non-empty urlFB takes priority over url; optString yields an empty string rather
            // than null when the key is missing.
            if (item.getUrlFB().length() > 0) {
                uri = Uri.parse(item.getUrlFB());
                fbIntent = new Intent(Intent.ACTION_VIEW, uri);
            } else {
                fbIntent = null;
            }
            try {
                if (BuildFlags.RELEASE) {
                    MyApplication.getInstance().sendEvent("open_webpage", "brand_webpage", nameForGA, Long.valueOf(1));
                }
                if (fbIntent != null) {
                    // Starts the urlFB target in a new, cleared task rather than on top of this
                    // activity's task.
                    fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(fbIntent);
                } else {
                    String url = item.getUrl();
                    if (url.contains("instagram.com")) {
                        // Open Instagram profile links in the Instagram app.
                        if (!url.contains("instagram.com/_u")) {
                            uri = Uri.parse("http://instagram.com/_u/" + url.substring(url.lastIndexOf("instagram.com/") + 14));
                        }
                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                        instagramIntent.setPackage("com.instagram.android");
                        startActivity(instagramIntent);
                    } else {
                        startActivity(intent);
                    }
                }
                overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(intent);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                } catch (ActivityNotFoundException e3) {
                    e3.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                if (!AppResources.BuildFlags.RELEASE) {
                    Toast.makeText(MyApplication.getContext(), "주소가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The header must be added to the list before any adapter is set on it. refreshView relies on
     * headerView and footerView having been inflated first.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataLoaded = false;
        brandId = getIntent().getIntExtra("brandId", 0);
        setContentView(R.layout.activity_brand);
        // On a restored instance, clears the previous loader's cache before a new loader replaces
        // it below.
        if (savedInstanceState != null) {
            if (!BuildFlags.RELEASE) {
                Log.i("Touching", "savedInstanceState in BrandActivity");
                Toast.makeText(getApplicationContext(), "savedInstanceState in BrandActivity", Toast.LENGTH_SHORT).show();
            }
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        }
        this.listView = (ListView) findViewById(android.R.id.list);
        this.listView.setDivider(null);
        this.headerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_brand_header_banner, null, true);
        this.listView.addHeaderView(this.headerView);
        this.membershipView = (RelativeLayout) this.headerView.findViewById(R.id.brand_membership_info_layout);
        this.cardIssueButton = (LinearLayout) this.headerView.findViewById(R.id.brand_card_issue_btn);
        this.footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_brand_footer_gallery, null, true);
        this.bannerPager = (ViewPager) this.headerView.findViewById(R.id.pager);
        // Keeping two pages on each side gives at most five live pages, which fall on five
        // distinct slots of the six-fragment ring, so no fragment is needed at two positions at
        // once.
        this.bannerPager.setOffscreenPageLimit(2);
        // The adapter and listeners are reset so downloadView starts from an empty pager.
        this.bannerPager.setAdapter(null);
        this.bannerPager.clearOnPageChangeListeners();
        findViewById(R.id.actionbar_title).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                BrandActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.actionbar_back).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                BrandActivity.this.onBackPressed();
            }
        });

        imageLoader = new ImageDownloader2(getApplicationContext());
        instance = this;
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);

        progressDialog.setMessage("잠시만 기다려주세요...");
        // IssueCardTask is created in advance, so the first tap on the issue button reuses this
        // instance.
        brandPageTask = new BrandPageTask();
        issueCardTask = new IssueCardTask();
        refreshView();
        // Saved JSON skips the network. Otherwise the fetch runs on the thread-pool executor, so
        // it does not wait behind serial AsyncTasks.
        if (savedInstanceState != null && savedInstanceState.containsKey("savedJSON")) {
            try {
                downloadView(new JSONObject(savedInstanceState.getString("savedJSON")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            this.progressDialog.show();
            this.brandPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Restarts auto-scroll only after data has loaded, with more than one banner, and when no
     * timer exists, using a 5000 ms first delay and period.
     */
    protected void onResume() {
        super.onResume();
        if (dataLoaded) {
            if (bannerCount > 1 && autoScrollTimer == null) {
                autoScrollTimer = new Timer();
                autoScrollTimer.scheduleAtFixedRate(new AutoScrollTask(), 5000, 5000);
            }
        }
        if (this.buttonAdapter != null) {
            this.buttonAdapter.notifyDataSetChanged();
        }
        this.paused = false;
        this.mapOpened = false;
        if (BuildFlags.RELEASE) {
            MyApplication.getInstance().sendView("Brandpage");
        }
    }

    /**
     * Cancels and nulls the timer so that onResume can start a new one; a cancelled Timer cannot
     * be scheduled again.
     */
    protected void onPause() {
        super.onPause();
        this.paused = true;
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer = null;
        }
    }

    /**
     * Plays the reverse slide animation on every close, including the closes that go through
     * onBackPressed.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
    }

    /**
     * Routes back presses through finish so the closing animation applies.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Nothing is saved before the first response arrives, so a recreation at that point fetches
     * the page again.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.brandJson != null) {
            savedInstanceState.putString("savedJSON", this.brandJson.toString());
        }
    }

    /**
     * Stops the timer but leaves the field set, so onResume and downloadView do not create a new
     * timer until onPause clears it.
     */
    public void cancelTimer() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
        }
    }

    /**
     * Stores the response, builds the banner pager from at most three banners, and sets up the
     * dots and auto-scroll when there is more than one. The rest of the page is left to
     * renderBrandInfo 50 ms later. A missing banners array or a missing required banner key aborts
     * everything, including that deferred call.
     */
    public void downloadView(JSONObject response) {
        this.brandJson = response;
        JSONArray jsonArray2;
        try {
            nameForGA = getIntent().getStringExtra("brandName") + "(" + brandId + ")";
            jsonArray2 = response.getJSONArray("banners");
            bannerCount = jsonArray2.length();
            // Example: a response with 5 banners uses only the first 3.
            if (bannerCount > 3) {
                bannerCount = 3;
            }
            ArrayList<Banner> banners = new ArrayList<>();
            for (int i = 0; i < bannerCount; i++) {
                banners.add(new Banner(jsonArray2.getJSONObject(i).getString("img"), jsonArray2.getJSONObject(i).optLong("id"), jsonArray2.getJSONObject(i).getString("action_type"), jsonArray2.getJSONObject(i).optString("url"), jsonArray2.getJSONObject(i).optString("url_fb"), jsonArray2.getJSONObject(i).optBoolean("valid_yn")));
            }
            // With zero banners the pager is left without an adapter.
            if (bannerCount > 0) {
                bannerAdapter = new BannerPagerAdapter(getSupportFragmentManager(), banners);
                bannerPager.setAdapter(bannerAdapter);
            }
            if (bannerCount > 1) {
                bannerPager.addOnPageChangeListener(new PageIndicatorListener());
                // Page 300 is a multiple of 6, so slot 0 (the first banner) is in front, with 300
                // pages to swipe in each direction.
                bannerPager.post(new Runnable() {
                    public void run() {
                        bannerPager.setCurrentItem(300);
                    }
                });
                headerView.findViewById(R.id.page_indicator_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.brand_top_slide_on);
                ((ImageView) findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.brand_top_slide_off);
                if (bannerCount > 2) {
                    findViewById(R.id.page_indicator_3).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.brand_top_slide_off);
                } else {
                    findViewById(R.id.page_indicator_3).setVisibility(View.GONE);
                }
                // Guarded so that a second call to downloadView does not start a second timer.
                if (autoScrollTimer == null) {
                    autoScrollTimer = new Timer();
                    autoScrollTimer.scheduleAtFixedRate(new AutoScrollTask(), 5000, 5000);
                }
            } else {
                // A single banner gets no dot listener and stays on page 0.
                bannerPager.clearOnPageChangeListeners();
                bannerPager.setCurrentItem(0);
            }
            // The Handler is created on the calling UI thread, so renderBrandInfo also runs there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    renderBrandInfo(response);
                }
            }, 50);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets the title from the intent and resets the list to header only, with the dots hidden.
     * removeFooterView only returns false when the footer is not attached.
     */
    public void refreshView() {
        ((TextView) findViewById(R.id.actionbar_title)).setText(getIntent().getStringExtra("brandName"));
        this.headerView.findViewById(R.id.page_indicator_layout).setVisibility(View.GONE);
        this.listView.removeFooterView(this.footerView);
        this.listView.setAdapter(null);
        this.listView.removeFooterView(this.footerView);
        this.headerView.findViewById(R.id.page_indicator_layout).setVisibility(View.GONE);
    }

    /**
     * Opens the brand map with the same mapOpened guard and extras as the map button.
     */
    public void onCallbackForTwoButtonAlertDialog() {
        if (!this.mapOpened) {
            this.mapOpened = true;
            Intent intent = new Intent(this, BrandMapActivity.class);
            intent.putExtra("brand_id", getIntent().getIntExtra("brandId", 0));
            intent.putExtra("name", getIntent().getStringExtra("brandName"));
            startActivity(intent);
            if (BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("open_map", "brand_map", nameForGA, Long.valueOf(1));
            }
        }
    }

    /**
     * Closes both adapters before releasing the root view hierarchy. The progress dialog field is
     * nulled only when the dialog was still showing. cancelTasks then stops image loads and
     * unfinished tasks before the static instance is cleared.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.brandJson = null;
        MainActivity.releaseViewHierarchy(this.headerView);
        this.headerView = null;
        this.bannerPager = null;
        if (this.buttonAdapter != null) {
            this.buttonAdapter.close();
            this.buttonAdapter = null;
        }
        if (this.photoAdapter != null) {
            this.photoAdapter.close();
            this.photoAdapter = null;
        }
        MainActivity.releaseViewHierarchy(findViewById(R.id.rootView));
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        cancelTasks();
        instance = null;
    }

    /**
     * Closes the shops search layout if it is visible, then brings MainActivity to the front with
     * CLEAR_TOP, passing startPage: 2 by default, or the value set by IssueCardTask.
     */
    public void onCallback() {
        if (!(ShopsFragment.getInstance() == null || !ShopsFragment.getInstance().isSerchLayoutVisible())) {
            ShopsFragment.getInstance().toggleSearch();
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startPage", startPage);
        startActivity(intent);
    }

    protected void onStop() {
        super.onStop();
    }
}
