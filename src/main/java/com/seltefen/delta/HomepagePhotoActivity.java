/*
 * A full-screen photo gallery that pages through one shop's images. It reads the shop name, the
 * start page and the URL array from the launching intent. It builds one fragment per URL, pointed
 * at the "/full/" variant of each address. Only the start page's fragment is told to download at
 * creation; the others download when their page is selected, and the selection also updates the
 * "<n/total>" counter. The image downloader is shared with HomepageActivity through its static
 * getter and setter, so it outlives this screen and has this screen's pending work cancelled in
 * onDestroy.
 */
package com.seltefen.delta;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public class HomepagePhotoActivity extends FragmentActivity {
    public static final String SHOP_NAME = "shopName";
    public static final String START_PAGE = "srartPage";
    public static final String IMAGE_URLS = "imageUrls";
    private ImageDownloader2 photoCache;
    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    private TextView pageCounter;
    private int startPage;
    private String[] imageUrls;
    /**
     * One fragment per URL, indexed by pager position; the adapter's constructor fills this
     * activity field directly.
     */
    private PhotoSlideFragment[] fragments;

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Reuses HomepageActivity's downloader when it exists; otherwise it creates one on the
     * application context and stores it back, so later screens share the same instance.
     */
    ImageDownloader2 getCache() {
        photoCache = HomepageActivity.getImageDownloader();
        if (photoCache == null){
            photoCache = new ImageDownloader2(getApplicationContext());
            HomepageActivity.setImageDownloader(photoCache);
        }
        return photoCache;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window wnd = getWindow();
        wnd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(AppResources.LayoutRes.activity_homepage_photo);

        String shopName = getIntent().getStringExtra(SHOP_NAME);
        // The field first points at the title view to show the shop name, then is reassigned to
        // the page-number view, which is what it holds afterwards.
        pageCounter = (TextView) findViewById(AppResources.IdRes.text_title);
        pageCounter.setText(shopName);

        if (savedInstanceState != null && !AppResources.BuildFlags.RELEASE){
            Log.i("Touching", "savedInstanceState in HomepagePhotoActivity");
            Toast.makeText(getApplicationContext(), "savedInstanceState", Toast.LENGTH_SHORT).show();
        }

        photoCache = getCache();

        viewPager = (ViewPager) findViewById(AppResources.IdRes.pager);
        // Keeps up to 10 pages on each side of the current one alive, so nearby fragments are not
        // torn down while swiping.
        viewPager.setOffscreenPageLimit(10);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Converts 40 dp to pixels; for example, a density of 2.0 gives an 80 px gap between
        // pages.
        viewPager.setPageMargin((int)(40.f * MyApplication.getDisplayMetrics2().density));

        startPage = getIntent().getIntExtra(START_PAGE, 0);
        // The array must be non-null and non-empty, and startPage must be a valid index; otherwise
        // the counter text or the adapter's fragments[firstPage] write throws.
        imageUrls = getIntent().getStringArrayExtra(IMAGE_URLS);
        pageCounter = (TextView) findViewById(AppResources.IdRes.text_page);
        // Starts at "1" whatever startPage is; PageChangeListener rewrites it when a page is
        // selected.
        pageCounter.setText("<" + "1/" + imageUrls.length + ">");

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), imageUrls, startPage);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        viewPager = null;
        pagerAdapter = null;
        fragments = null;
        pageCounter = null;
        imageUrls = null;
        MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
        // The downloader is shared and outlives this activity, so this screen's pending downloads
        // are cancelled before the reference is dropped.
        photoCache.cancelForCaller(2);
        photoCache = null;
    }

    private class PhotoPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm, String[] imageUrls, int firstPage) {
            super(fm);

            fragments = new PhotoSlideFragment[imageUrls.length];

            // Only the first shown page starts downloading right away
            for (int i=0; i<imageUrls.length; i++){
                if (i != firstPage){
                    fragments[i] = new PhotoSlideFragment(toFullUrl(imageUrls[i]), false);
                }
            }
            // This is set after the loop so only the start page downloads immediately; for
            // example, with 3 URLs and firstPage 1, indices 0 and 2 get false and index 1 gets
            // true.
            fragments[firstPage] = new PhotoSlideFragment(toFullUrl(imageUrls[firstPage]), true);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        private String toFullUrl(String smallUrl){
            // For example, ".../small/a.jpg" becomes ".../full/a.jpg"; every occurrence is
            // replaced, and URLs without the segment pass through unchanged.
            return smallUrl.replace("/small/", "/full/");
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            if (pagerAdapter != null) {
                PhotoSlideFragment startFragment = (PhotoSlideFragment) pagerAdapter.instantiateItem(viewPager, position);
                startFragment.downloadImage();
            }
            // Position is zero-based, so position 2 of 5 images shows "<3/5>".
            pageCounter.setText("<" + (position + 1) + "/" + imageUrls.length + ">");
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

}
