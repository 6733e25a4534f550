package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stub.server.J;

/** The coupon jobs (J24-J27) as the app runs them against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CouponJobsTest {
	String token;
	ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		Host.server();
		assertTrue(ApiClient.signUp("cp" + System.nanoTime() % 1000000000L, "secret123"));
		token = ApiClient.authToken;
		MyApplication.setToken(token);
	}

	@After
	public void closeMain() {
		if (main != null) main.stop().destroy();
	}

	@Test
	public void myCouponsListTheirStatesOpenDetailAndDeleteUsed() throws Exception {
		long valid = download(103), used = download(105), expired = download(104);
		touch(5, "coupon_id=" + used);
		synchronized (Host.server().data()) {
			coupon(expired).p("valid_until", "2000-01-01");
		}

		MainActivity home = openMain(2);
		RecyclerView list = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		waitFor(() -> coupons(list) == 3);
		assertEquals("1", text(home, R.id.actionbar_counter_coupon));

		View usedRow = row(list, "PT 1회 체험");
		assertEquals(View.VISIBLE, usedRow.findViewById(R.id.coupon_cover_used).getVisibility());
		assertEquals(View.VISIBLE, row(list, "식빵 1개 증정").findViewById(R.id.coupon_cover_expired).getVisibility());

		row(list, "케이크 2,000원 할인").performClick();
		Intent detail = started(PopupCouponActivity.class);
		assertEquals(valid, detail.getLongExtra("couponId", 0));
		PopupCouponActivity popup = Robolectric.buildActivity(PopupCouponActivity.class, detail).setup().get();
		assertEquals("커피터치 청담점", text(popup, R.id.coupon_shop_name));
		assertEquals("2099.12.31까지", text(popup, R.id.coupon_date));

		usedRow.findViewById(R.id.coupon_btn_delete).performClick();
		androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("쿠폰을 삭제하시겠습니까?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> coupons(list) == 2);
		synchronized (Host.server().data()) {
			assertTrue(coupon(used).b("deleted"));
		}
	}

	@Test
	public void browsePopularCouponsAndDownloadOneIntoMyCoupons() throws Exception {
		openMain(0);
		View sheet = sheet("1000103");
		sheet.performClick();
		button(sheet, "left").performClick();

		Intent next = started(TwoButtonDialogActivity.class);
		TwoButtonDialogActivity dialog = Robolectric.buildActivity(TwoButtonDialogActivity.class, next).setup().get();
		assertEquals("쿠폰을 받았습니다.", text(dialog, R.id.dialog_text));
		synchronized (Host.server().data()) {
			assertEquals(1, mine(103).size());
		}

		dialog.findViewById(R.id.dialog_btn_left).performClick();
		assertEquals(2, MainActivity.getCurrentPage());
		RecyclerView list = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		waitFor(() -> coupons(list) == 1);
		row(list, "케이크 2,000원 할인");
	}

	@Test
	public void couponPlacesOnTheMapLeadToTheShopPage() throws Exception {
		long c = download(103);
		PopupCouponActivity popup = popup(new Intent().putExtra("couponId", c));
		popup.findViewById(R.id.coupon_btn_go_home).performClick();
		Intent it = started(BrandMapActivity.class);
		assertEquals(c, it.getLongExtra("coupon_id", 0));

		BrandMapActivity places = Robolectric.buildActivity(BrandMapActivity.class, it).setup().get();
		GoogleMap map = map(places);
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals("매장명순", text(places, R.id.actionbar_sort_text));
		ListView list = places.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("역삼점", ((TextView) list.getChildAt(0).findViewById(R.id.branch_name)).getText().toString());

		Marker cheongdam = map.getMarkers().get(1);
		assertEquals("청담점", cheongdam.getTitle());
		map.tapMarker(cheongdam);
		map.tapInfoWindow(cheongdam);
		Intent shop = started(HomepageActivity.class);
		assertEquals(2, shop.getIntExtra("shopId", 0));
		assertTrue(shop.getBooleanExtra("fromBrand", false));

		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(3, started(HomepageActivity.class).getIntExtra("shopId", 0));
	}

	@Test
	public void shareACouponToAnAppOrToFacebook() throws Exception {
		shareApp("jp.naver.line.android", "LINE");
		shareApp("com.google.android.gm", "Gmail");
		shareApp("com.facebook.katana", "Facebook");
		PopupCouponActivity popup = popup(new Intent().putExtra("couponId", download(103)));
		popup.findViewById(R.id.coupon_btn_fb_share).performClick();
		Intent it = started(SharePopupDialogActivity.class);
		String web = Host.server().data().offers.get(2).s("weblink");
		assertTrue(it.getStringExtra("share_content").contains("케이크 2,000원 할인\n\n" + web));

		View row = Robolectric.buildActivity(SharePopupDialogActivity.class, it).setup().get().<ListView>findViewById(android.R.id.list).getChildAt(0);
		assertEquals("Facebook", ((TextView) row.findViewById(R.id.share_intent_name_1)).getText().toString());
		assertEquals("LINE", ((TextView) row.findViewById(R.id.share_intent_name_2)).getText().toString());
		row.findViewById(R.id.share_intent_3).performClick();
		Intent mail = Host.nextStarted(2000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals(it.getStringExtra("share_subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(it.getStringExtra("share_content"), mail.getStringExtra(Intent.EXTRA_TEXT));

		row = Robolectric.buildActivity(SharePopupDialogActivity.class, it).setup().get().<ListView>findViewById(android.R.id.list).getChildAt(0);
		row.findViewById(R.id.share_intent_1).performClick();
		Intent fb = started(FBMainActivity.class);
		assertEquals(3, fb.getIntExtra("fbPostType", 0));
		assertEquals(web, fb.getStringExtra("fbOgCouponUrl"));

		ActivityController<FBMainActivity> post = Robolectric.buildActivity(FBMainActivity.class, fb).create();
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user", Arrays.asList("public_profile"),
				null, null, null, null, null, null));
		post.start().resume().visible();
		assertEquals("케이크 2,000원 할인", text(post.get(), R.id.link_title));
		post.get().findViewById(R.id.actionbar_complete).performClick();
		assertEquals("com.facebook.FacebookActivity", Host.nextStarted(2000).getComponent().getClassName());
	}

	// ---- helpers ----

	long download(long offer) throws Exception {
		return ApiClient.postDowncouponsDownload(offer).getLong("coupon_id");
	}

	String touch(int shop, String extra) {
		return Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shop + "&" + extra);
	}

	List<J> mine(long offer) {
		List<J> l = new ArrayList<>();
		long user = Host.server().data().tokens.get(token).l("id");
		for (J c : Host.server().data().coupons) if (c.l("user") == user && c.l("offer_id") == offer) l.add(c);
		return l;
	}

	/** The download-coupon sheet with this tag (section prefix + offer id), once the fragment shows it. */
	static View sheet(String tag) throws InterruptedException {
		waitFor(() -> DownCouponFragment.getInstance().getView().findViewWithTag(tag) != null);
		return DownCouponFragment.getInstance().getView().findViewWithTag(tag);
	}

	/** The "쿠폰받기" (left) or detail (right) button on the back of a sheet. */
	static View button(View sheet, String side) {
		View b = sheet.findViewById(side.equals("left") ? R.id.downcoupon_btn_back_left_1 : R.id.downcoupon_btn_back_right_1);
		return b != null ? b : sheet.findViewById(side.equals("left") ? R.id.downcoupon_btn_back_left_2 : R.id.downcoupon_btn_back_right_2);
	}

	/** PopupCouponActivity as started with these extras, once it has bound the coupon. */
	static PopupCouponActivity popup(Intent extras) throws InterruptedException {
		PopupCouponActivity p = Robolectric.buildActivity(PopupCouponActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PopupCouponActivity.class).putExtras(extras)).setup().get();
		waitFor(() -> text(p, R.id.coupon_title).length() > 0 || ShadowDialog.getLatestDialog() != null);
		return p;
	}

	/** The map the activity's map fragment hands out. */
	static GoogleMap map(Activity a) throws InterruptedException {
		GoogleMap[] m = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
		waitFor(() -> m[0] != null);
		return m[0];
	}

	/** An installed app that takes ACTION_SEND text/plain. */
	static void shareApp(String pkg, String label) {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = pkg + ".ShareActivity";
		r.activityInfo.nonLocalizedLabel = label;
		r.activityInfo.applicationInfo = new ApplicationInfo();
		r.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), r);
	}

	static J coupon(long id) {
		for (J c : Host.server().data().coupons) if (c.l("coupon_id") == id) return c;
		return null;
	}

	/**
	 * MainActivity as the splash opens it (after SplashService has reset the pages' flags), on the
	 * given page; DownCouponFragment is hosted in it unless a layout already does.
	 */
	MainActivity openMain(int page) {
		Robolectric.buildService(SplashService.class).create();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("startPage", page).putExtra("launchFrom", "fromSplash");
		main = Robolectric.buildActivity(MainActivity.class, it).create();
		if (!hostsDownCoupons(main.get()))
			main.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownCouponFragment()).commitNow();
		return main.start().postCreate(null).visible().get();
	}

	static boolean hostsDownCoupons(FragmentActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof DownCouponFragment) return true;
		return false;
	}

	/** The next start of an activity of this class (others the screens start meanwhile are passed over). */
	static Intent started(Class<?> c) throws InterruptedException {
		for (Intent i; (i = Host.nextStarted(5000)) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	static int coupons(RecyclerView list) {
		return list.getAdapter() == null ? -1 : ((CouponListAdapter) list.getAdapter()).getRealItemCount();
	}

	static View row(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.coupon_title);
			if (t != null && t.getText().toString().replace("\n", "").startsWith(title)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
