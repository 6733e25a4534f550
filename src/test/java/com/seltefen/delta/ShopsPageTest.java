package com.seltefen.delta;

import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.FacebookSdk;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.J;

/** The shops page (brands, shops around me, search). Also holds the helpers the other shop-job tests share. */
@RunWith(RobolectricTestRunner.class)
public class ShopsPageTest {
	private static int users;
	/**
	 * The Facebook SDK's install report waits for Google Play services' ad-id service, which never
	 * answers here; on AsyncTask's pool each app start would hold a thread for good.
	 */
	private static final Executor FACEBOOK = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "facebook-sdk");
		t.setDaemon(true);
		return t;
	});
	private ActivityController<MainActivity> main;

	/** A new account, signed in as the app keeps it (token and login id), in what stands for a fresh app process. */
	static String signIn() throws Exception {
		Host.server();
		FacebookSdk.setExecutor(FACEBOOK);
		LocationTracker.clearInstance();
		MyApplication.setLocationApproved(false);
		String id = "shopper" + (++users) + System.nanoTime() % 100000;
		assertTrue(ApiClient.signUp(id, "secret123"));
		signIn(id, ApiClient.authToken);
		return id;
	}

	static void signIn(String loginId, String token) {
		MyApplication.setToken(token);
		MyApplication.setUserId(loginId);
		ApiClient.authToken = token;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for an AppCompat alert showing message, and returns it. */
	static AlertDialog alert(String message) throws InterruptedException {
		until("alert " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
				&& message.equals(message(dialog())));
		return dialog();
	}

	/** Taps a dialog button; its handler runs on the next turn of the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static String title(AlertDialog d) {
		return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Location permission granted, network location on, and a fix at the given point. */
	static void locate(double lat, double lon) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** The user has answered the notification request MainActivity makes on start. */
	static void allowNotifications() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	@Before
	public void openShopsPage() throws Exception {
		signIn();
		allowNotifications();
		AppState.dataLoaded = false; // as SplashService does before the main screen opens
		main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.menu_drawer_btn_shop).performClick();
		until("brands", () -> list(R.id.listview_brand).getAdapter() != null);
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	ListView list(int id) {
		return main.get().findViewById(id);
	}

	/** A tab's look: its shape's colour and its label's. */
	static String look(View tab, TextView label) {
		return LogInTest.color(tab) + " " + label.getCurrentTextColor();
	}

	@Test
	public void brandsShopsAroundAndSearch() throws Exception {
		ListView brands = list(R.id.listview_brand);
		// the brands tab opens in the look selectSubMenu gives a selected tab
		View brandTab = StartTest.seen(main.get().findViewById(R.id.shop_button_brand)), aroundTab = main.get().findViewById(R.id.shop_button_around);
		TextView brandText = main.get().findViewById(R.id.shop_menu_brand_text), aroundText = main.get().findViewById(R.id.shop_menu_around_text);
		String selected = look(brandTab, brandText), other = look(aroundTab, aroundText);
		int height = brandTab.getHeight();
		assertEquals(View.VISIBLE, brands.getVisibility());
		View row = brands.getAdapter().getView(0, null, brands);
		assertEquals("커피터치", ((TextView) row.findViewById(R.id.brand_name_1)).getText().toString());
		assertEquals("빵굽는마을", ((TextView) row.findViewById(R.id.brand_name_2)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.brand_3).getVisibility());
		row.findViewById(R.id.brand_2).performClick();
		Intent brand = next(BrandActivity.class);
		assertEquals(2, brand.getIntExtra("brandId", 0));
		assertEquals("빵굽는마을", brand.getStringExtra("brandName"));

		// Shops around me: consent, then the nearest shop first (at 역삼점).
		main.get().findViewById(R.id.shop_button_around).performClick();
		assertEquals("위치정보 사용동의", title(dialog()));
		locate(37.5006, 127.0365);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		ListView shops = list(R.id.listview_shop);
		until("shops around", () -> shops.getChildCount() > 0);
		assertEquals(View.GONE, brands.getVisibility());
		assertEquals(selected + " | " + other, look(aroundTab, aroundText) + " | " + look(brandTab, brandText));
		assertEquals(height, StartTest.seen(aroundTab).getHeight());
		assertEquals(3, ((app.res.ShopInfo) shops.getItemAtPosition(0)).getId());
		assertEquals("스탬프 10개 모으면 아메리카노 1잔", ((TextView) shops.getChildAt(0).findViewById(R.id.store_content_1_text)).getText().toString());
		shops.getChildAt(0).findViewById(R.id.layout).performClick();
		assertEquals(3, next(HomepageActivity.class).getIntExtra("shopId", 0));

		// Search by keyword: the Touching shop opens its own page.
		StartTest.seen(main.get().findViewById(R.id.actionbar_search)).performClick();
		((EditText) main.get().findViewById(R.id.edit_search)).setText("터칭");
		main.get().findViewById(R.id.btn_search_go).performClick();
		ListView found = list(R.id.listview_search);
		until("search", () -> found.getChildCount() == 1);
		found.getChildAt(0).findViewById(R.id.layout).performClick();
		next(HomepageTouchingActivity.class);
	}

	@Test
	public void searchChecksKeywordAndShowsEmptyResult() throws Exception {
		main.get().findViewById(R.id.actionbar_search).performClick();
		main.get().findViewById(R.id.btn_search_go).performClick();
		assertEquals("검색어를 입력해주세요.", ShadowToast.getTextOfLatestToast());

		// Without consent the search runs from the fixed point.
		((EditText) main.get().findViewById(R.id.edit_search)).setText("없는가게");
		main.get().findViewById(R.id.btn_search_go).performClick();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		until("empty result", () -> main.get().findViewById(R.id.shop_search_empty_text).getVisibility() == View.VISIBLE);
		assertEquals(37.524904, ShopsFragment.mLocation.getLatitude(), 1e-9);
	}

	@Test
	public void searchPagesByTheFooter() throws Exception {
		synchronized (Host.server().data()) {
			for (int n = 0; n < 12; n++) {
				J s = Host.server().data().shops.get(4).copy().p("id", 900 + n).p("name_kor", "페이징가게" + n).p("lat_code", 33.0 + n / 100.0);
				Host.server().data().shops.add(s);
			}
		}
		MyApplication.setLocationApproved(true);
		locate(37.5, 127.0);
		main.get().findViewById(R.id.actionbar_search).performClick();
		((EditText) main.get().findViewById(R.id.edit_search)).setText("페이징");
		main.get().findViewById(R.id.btn_search_go).performClick();
		ListView found = list(R.id.listview_search);
		try {
			until("first page", () -> found.getAdapter() != null && found.getAdapter().getCount() >= 10);
			found.setSelection(found.getCount() - 1);
			until("second page", () -> found.getAdapter().getCount() == 12 && found.getFooterViewsCount() == 0);
		} finally {
			synchronized (Host.server().data()) {
				Host.server().data().shops.removeIf(x -> x.l("id") >= 900 && x.l("id") < 912);
			}
		}
	}
}
