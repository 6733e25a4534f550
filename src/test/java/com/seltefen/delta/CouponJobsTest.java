/*
 * Robolectric tests that drive the app's coupon screens against the stub server that Host.server()
 * runs in the same process: the my-coupons list, the coupon detail popup, the download sheets, the
 * brand map, sharing and the Facebook post. signIn signs up a fresh user before each test, and
 * openMain keeps the MainActivity controller in main so that closeMain can tear it down
 * afterwards. Tests seed server state with download, touch, stock and takenByAnother, patching or
 * reading the server's data while holding its lock. They then open screens, wait on views with
 * until, and follow the intents the screens start with started and Host.nextStarted. Alerts and
 * permission requests are answered with alertText, ok and answerPermission.
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stub.server.J;

/** The coupon jobs as the app runs them against the stub server. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the coupon page (which also hosts the download home) lays out every row.
@Config(qualifiers = "h2000dp")
public class CouponJobsTest {
	/**
	 * Auth token of the user that signIn created; touch and mine use it to act as that user and to
	 * find them in the server's tokens map.
	 */
	String token;
	/**
	 * Set only by openMain; it stays null in tests that build their activities directly, which is
	 * why closeMain checks it.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		// Host.server() is reached before ApiClient.signUp, so the server is already there when
		// the sign-up request goes out.
		Host.server();
		// The login id is "cp" plus nanoTime modulo 1e9 (at most nine digits), so each test signs
		// up a new user with no coupons or cards.
		assertTrue(ApiClient.signUp("cp" + System.nanoTime() % 1000000000L, "secret123"));
		token = ApiClient.authToken;
		MyApplication.setToken(token);
		// Location consent is reset, so the near-me and map tests get the consent alert before any
		// permission request.
		MyApplication.setLocationApproved(false);
	}

	@After
	public void closeMain() {
		// stop().destroy() runs only when openMain built an activity in this test.
		if (main != null) main.stop().destroy();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-hdpi") // a phone's screen, where my coupons get a quarter of the coupon page
	public void myCouponsListTheirStatesOpenDetailAndDeleteUsed() throws Exception {
		// Raises offer 104's daily stock to today's count plus one, so download(104) on the next
		// line has a coupon left.
		stock(104, 1);
		long valid = download(103), used = download(105), expired = download(104);
		// Touching shop 5 with the used coupon's id marks it used; the server's reply is fed to
		// PushTest.receive as if it came by push, and the first notification carries the use text.
		PushTest.receive(new JSONObject(touch(5, "coupon_id=" + used)));
		assertEquals("PT 1회 체험 쿠폰 사용", PushTest.notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The history popup for shop 5, branch 5 lists that use as its first entry; the type and
		// amount strings are joined with a space for the check.
		HistoryPopupDialogActivity history = Robolectric.buildActivity(HistoryPopupDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				HistoryPopupDialogActivity.class).putExtra("shopId", 5).putExtra("branchId", 5)).setup().get();
		ListView logs = history.findViewById(android.R.id.list);
		until(() -> logs.getAdapter() != null && logs.getAdapter().getCount() > 0);
		HistoryPopupDialogActivity.HistoryItem use = (HistoryPopupDialogActivity.HistoryItem) logs.getAdapter().getItem(0);
		assertEquals("one coupon used", "쿠폰사용 1개", use.getTypeString() + " " + use.getMileString());
		// Server data is changed only while holding its lock; moving valid_until into the past
		// turns this third coupon into an expired one.
		synchronized (Host.server().data()) {
			coupon(expired).p("valid_until", "2000-01-01");
		}

		// Page 2 is the coupon page; the "내 쿠폰" button elsewhere also lands on page 2.
		MainActivity home = openMain(2);
		RecyclerView list = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		// coupons returns -1 until the adapter is set, so the wait can't pass before the list is
		// bound.
		until(() -> coupons(list) == 3);
		// The action-bar coupon counter reads 1, although the list holds three rows.
		assertEquals("1", text(home, R.id.actionbar_counter_coupon));

		View usedRow = row(list, "PT 1회 체험");
		assertEquals(View.VISIBLE, usedRow.findViewById(R.id.coupon_cover_used).getVisibility());
		assertEquals(View.VISIBLE, row(list, "식빵 1개 증정").findViewById(R.id.coupon_cover_expired).getVisibility());

		View validRow = row(list, "케이크 2,000원 할인");
		// On the phone qualifiers a single row must fit inside the list's height, which is only a
		// quarter of the page.
		assertTrue("a row fits whole in my coupons", validRow.getHeight() <= list.getHeight());
		validRow.performClick();
		// Robolectric only records started activities, so the detail is built by hand from the
		// recorded intent on the next line.
		Intent detail = started(PopupCouponActivity.class);
		assertEquals(valid, detail.getLongExtra("couponId", 0));
		PopupCouponActivity popup = Robolectric.buildActivity(PopupCouponActivity.class, detail).setup().get();
		assertEquals("커피터치 청담점", text(popup, R.id.coupon_shop_name));
		assertEquals("2099.12.31까지", text(popup, R.id.coupon_date));

		// Deleting the used row asks for confirmation; after ok, the list drops to 2 rows and the
		// server flags the coupon deleted rather than removing it.
		row(list, "PT 1회 체험").findViewById(R.id.coupon_btn_delete).performClick();
		assertEquals("쿠폰을 삭제하시겠습니까?", alertText());
		ok();
		until(() -> coupons(list) == 2);
		synchronized (Host.server().data()) {
			assertTrue(coupon(used).b("deleted"));
		}
	}

	@Test
	public void browsePopularCouponsAndDownloadOneIntoMyCoupons() throws Exception {
		// A fresh user has no coupons, so the empty-state add button on the coupon page shows.
		openMain(2);
		View none = CouponListFragment.getInstance().getView().findViewById(R.id.addButton_for_empty);
		until(none::isShown);
		StartTest.seen(none);
		// Tag "1000103" is section prefix 1 plus offer 103; clicking the sheet brings up its back
		// face with the two buttons.
		View sheet = sheet("1000103");
		sheet.performClick();
		// The download button (left) must end before the detail button (right) starts.
		assertTrue("쿠폰받기 and Details keep a gap", button(sheet, "right").getLeft() > button(sheet, "left").getRight());
		button(sheet, "left").performClick();

		Intent next = started(TwoButtonDialogActivity.class);
		TwoButtonDialogActivity dialog = Robolectric.buildActivity(TwoButtonDialogActivity.class, next).setup().get();
		assertEquals("쿠폰을 받았습니다.", text(dialog, R.id.dialog_text));
		synchronized (Host.server().data()) {
			// The left button downloaded exactly one coupon of offer 103 for this user.
			assertEquals(1, mine(103).size());
		}

		TextView myCoupons = dialog.findViewById(R.id.dialog_btn_left);
		assertEquals("내 쿠폰", myCoupons.getText().toString());
		// The label's measured width must be narrower than its button, so "내 쿠폰" isn't clipped.
		assertTrue("내 쿠폰 fits its button", myCoupons.getWidth() > myCoupons.getPaint().measureText("내 쿠폰") && myCoupons.getHeight() > 0);
		// "내 쿠폰" switches MainActivity to page 2, where the new coupon appears and the empty-state
		// button hides.
		myCoupons.performClick();
		assertEquals(2, MainActivity.getCurrentPage());
		RecyclerView list = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		until(() -> coupons(list) == 1);
		assertTrue(row(list, "케이크 2,000원 할인").getHeight() > 0);
		assertFalse(none.isShown());
	}

	@Test
	public void couponPlacesOnTheMapLeadToTheShopPage() throws Exception {
		long c = download(103);
		PopupCouponActivity popup = popup(new Intent().putExtra("couponId", c));
		// The go-home button opens the brand map with the coupon's id under the key "coupon_id",
		// not "couponId".
		popup.findViewById(R.id.coupon_btn_go_home).performClick();
		Intent it = started(BrandMapActivity.class);
		assertEquals(c, it.getLongExtra("coupon_id", 0));

		BrandMapActivity places = Robolectric.buildActivity(BrandMapActivity.class, it).setup().get();
		GoogleMap map = map(places);
		// Two markers are expected for this coupon's places; the list starts sorted by shop name
		// and has the same two rows.
		until(() -> map.getMarkers().size() == 2);
		assertEquals("매장명순", text(places, R.id.actionbar_sort_text));
		ListView list = places.findViewById(R.id.listview);
		until(() -> list.getChildCount() == 2);
		assertEquals("역삼점", ((TextView) list.getChildAt(0).findViewById(R.id.branch_name)).getText().toString());

		// The marker at index 1 is 청담점. A tap followed by an info-window tap opens shop 2's
		// homepage, with fromBrand set.
		Marker cheongdam = map.getMarkers().get(1);
		assertEquals("청담점", cheongdam.getTitle());
		map.tapMarker(cheongdam);
		map.tapInfoWindow(cheongdam);
		Intent shop = started(HomepageActivity.class);
		assertEquals(2, shop.getIntExtra("shopId", 0));
		assertTrue(shop.getBooleanExtra("fromBrand", false));

		// The first list row is clicked twice; started then skips other starts up to the
		// HomepageActivity for shop 3.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(3, started(HomepageActivity.class).getIntExtra("shopId", 0));
	}

	@Test
	public void shareACouponToAnAppOrToFacebook() throws Exception {
		// Three fake apps that accept text/plain sends are registered, so the share list has
		// entries to show.
		shareApp("jp.naver.line.android", "LINE");
		shareApp("com.google.android.gm", "Gmail");
		shareApp("com.facebook.katana", "Facebook");
		PopupCouponActivity popup = popup(new Intent().putExtra("couponId", download(103)));
		popup.findViewById(R.id.coupon_btn_fb_share).performClick();
		Intent it = started(SharePopupDialogActivity.class);
		String web = Host.server().data().offers.get(2).s("weblink");
		// The share text is the coupon title, a blank line and the weblink of offers entry 2 on
		// the server.
		assertTrue(it.getStringExtra("share_content").contains("케이크 2,000원 할인\n\n" + web));

		// The share list puts its apps in rows of slots: Facebook in slot 1 and LINE in slot 2,
		// unlike the order in which they were registered.
		View row = Robolectric.buildActivity(SharePopupDialogActivity.class, it).setup().get().<ListView>findViewById(android.R.id.list).getChildAt(0);
		assertEquals("Facebook", ((TextView) row.findViewById(R.id.share_intent_name_1)).getText().toString());
		assertEquals("LINE", ((TextView) row.findViewById(R.id.share_intent_name_2)).getText().toString());
		// Slot 3 is Gmail; clicking it sends ACTION_SEND straight to that package, with the
		// subject and text copied from the share intent.
		row.findViewById(R.id.share_intent_3).performClick();
		Intent mail = Host.nextStarted(2000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals(it.getStringExtra("share_subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(it.getStringExtra("share_content"), mail.getStringExtra(Intent.EXTRA_TEXT));

		// A fresh share popup is built for the Facebook slot, which opens FBMainActivity in place
		// of a plain send.
		row = Robolectric.buildActivity(SharePopupDialogActivity.class, it).setup().get().<ListView>findViewById(android.R.id.list).getChildAt(0);
		row.findViewById(R.id.share_intent_1).performClick();
		Intent fb = started(FBMainActivity.class);
		// Post type 3, with the og_coupon_url of the server's shops entry 1.
		assertEquals(3, fb.getIntExtra("fbPostType", 0));
		assertEquals(Host.server().data().shops.get(1).s("og_coupon_url"), fb.getStringExtra("fbOgCouponUrl"));

		// Only create() runs before the access token is set, so that start and resume see a
		// signed-in user with only public_profile.
		ActivityController<FBMainActivity> post = Robolectric.buildActivity(FBMainActivity.class, fb).create();
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user", Arrays.asList("public_profile"),
				null, null, null, null, null, null));
		post.start().resume().visible();
		assertEquals("케이크 2,000원 할인", text(post.get(), R.id.link_title));
		StartTest.seen(post.get().findViewById(R.id.actionbar_complete)).performClick();
		// Posting with that token starts the Facebook SDK's own activity; the test at 430 cancels
		// that step.
		assertEquals("com.facebook.FacebookActivity", Host.nextStarted(2000).getComponent().getClassName());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void listShowsPendingStartNoExpiryAndUseDateAndKeepsUsedClosed() throws Exception {
		// Three coupons: one with no end date, one not yet valid, and one used at shop 4.
		stock(104, 1);
		long noEnd = download(103), pending = download(105), used = download(104);
		touch(4, "coupon_id=" + used);
		synchronized (Host.server().data()) {
			// A valid_until of 9999-12-31 is shown as the no-expiry label; a valid_from in the
			// future gives the "from" label and the pending cover.
			coupon(noEnd).p("valid_until", "9999-12-31");
			coupon(pending).p("valid_from", "2099-01-01");
		}
		openMain(2);
		RecyclerView list = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		until(() -> coupons(list) == 3);

		assertEquals("상시 사용가능", date(row(list, "케이크")));
		assertEquals("2099.01.01부터 사용가능", date(row(list, "PT 1회")));
		assertEquals(View.VISIBLE, row(list, "PT 1회").findViewById(R.id.coupon_cover_pending).getVisibility());
		View usedRow = row(list, "식빵");
		// A used row shows today's Seoul date in place of its range, formatted as yyyy.MM.dd.
		assertEquals(LocalDate.now(ZoneId.of("Asia/Seoul")).toString().replace('-', '.'), date(usedRow));
		usedRow.performClick();
		// Every start is drained, with 300 ms allowed for each; none may be the coupon popup, so
		// clicking a used row opens no detail.
		for (Intent i; (i = Host.nextStarted(300)) != null; ) assertFalse(String.valueOf(i.getComponent()).contains("PopupCoupon"));

		row(list, "PT 1회").performClick();
		// A pending row's click passes its full range to the popup as extra_2, joined with " ~ ".
		assertEquals("2099.01.01 ~ 2099.12.31", started(PopupCouponActivity.class).getStringExtra("extra_2"));
	}

	@Test
	public void detailFetchedByIdShowsRangeAndConditionsOrTellsItIsGone() throws Exception {
		long c = download(105);
		synchronized (Host.server().data()) {
			// p returns the same J, so both dates can be set in one chain under the lock.
			coupon(c).p("valid_from", "2030-01-02").p("valid_until", "9999-12-31");
		}
		PopupCouponActivity p = popup(new Intent().putExtra("couponId", c));
		// An open end shows the no-expiry label after the start date.
		assertEquals("2030.01.02 ~ 상시 사용가능", text(p, R.id.coupon_date));
		assertEquals(2, p.<LinearLayout>findViewById(R.id.coupon_cond_layout).getChildCount());
		// The intent lacks is_downloadable, so an owned coupon's detail hides both the share
		// button and the download cover.
		assertEquals(View.GONE, p.findViewById(R.id.coupon_btn_fb_share).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.coupon_cover_download).getVisibility());
		until(() -> p.<ImageView>findViewById(R.id.coupon_image).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) p.<ImageView>findViewById(R.id.coupon_image).getDrawable()).getBitmap() != null);

		// An id the server doesn't know gives an alert, and confirming it finishes the popup.
		PopupCouponActivity gone = popup(new Intent().putExtra("couponId", 999999L));
		assertEquals("쿠폰 정보가 없습니다.", alertText());
		ok();
		assertTrue(gone.isFinishing());
	}

	@Test
	public void downloadableDetailDownloadsOrShowsOwnedAndSoldOut() throws Exception {
		openMain(0);
		// Stock of one, taken by a second user, leaves offer 104 sold out for today, which the
		// popup shows with its sold-out cover.
		stock(104, 1);
		takenByAnother(104);
		assertEquals(View.VISIBLE, popup(offer(104)).findViewById(R.id.coupon_cover_soldout).getVisibility());

		PopupCouponActivity p = popup(offer(103));
		// Downloading from the popup's cover switches that same popup to the owned cover and
		// records one coupon on the server.
		p.findViewById(R.id.coupon_cover_download).performClick();
		TwoButtonDialogActivity d = Robolectric.buildActivity(TwoButtonDialogActivity.class, started(TwoButtonDialogActivity.class)).setup().get();
		assertEquals("쿠폰을 받았습니다.", text(d, R.id.dialog_text));
		assertEquals(View.VISIBLE, p.findViewById(R.id.coupon_cover_possess).getVisibility());
		synchronized (Host.server().data()) {
			assertEquals(1, mine(103).size());
		}
		// The dialog's left button moves MainActivity to page 2 and finishes the popup.
		d.findViewById(R.id.dialog_btn_left).performClick();
		assertEquals(2, MainActivity.getCurrentPage());
		assertTrue(p.isFinishing());

		// A new popup for the same offer opens already showing the owned cover.
		assertEquals(View.VISIBLE, popup(offer(103)).findViewById(R.id.coupon_cover_possess).getVisibility());
	}

	@Test
	public void ownedAndSoldOutOffersAreToldWithoutAskingTheServer() throws Exception {
		// This user already owns 105, and 104 is sold out before the download home loads.
		download(105);
		stock(104, 1);
		takenByAnother(104);
		openMain(0);

		View soldOut = sheet("1000104");
		View label = soldOut.findViewById(R.id.downcoupon_btn_back_left_1_text);
		// Which label view exists depends on the sheet's layout variant, the same _1/_2 split that
		// button handles.
		assertEquals("매진", ((TextView) (label != null ? label : soldOut.findViewById(R.id.downcoupon_btn_back_left_2_text))).getText().toString());
		button(soldOut, "left").performClick();
		assertEquals("오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.", alertText());

		button(sheet("1000105"), "left").performClick();
		assertEquals("이미 가지고 있는 쿠폰입니다.", dialogText());

		// The first press downloads; the second is told the coupon is already owned, and the
		// server still has exactly one of 103 and none of 104.
		button(sheet("1000103"), "left").performClick();
		assertEquals("쿠폰을 받았습니다.", dialogText());
		button(sheet("1000103"), "left").performClick();
		assertEquals("이미 가지고 있는 쿠폰입니다.", dialogText());
		synchronized (Host.server().data()) {
			assertEquals(1, mine(103).size());
			assertEquals(0, mine(104).size());
		}
	}

	@Test
	public void serverRefusalsShowTheServersReason() throws Exception {
		stock(104, 1);
		openMain(0);
		// The sheet is fetched while 104 still has stock; only then does another user take it and
		// this user download 103 through the API, so the screen is out of date.
		View sheet104 = sheet("1000104");
		takenByAnother(104);
		download(103);

		// With a stale sheet the app asks the server, and the alert shows the refusal text from
		// the server.
		button(sheet104, "left").performClick();
		assertEquals("오늘 준비한 쿠폰이 모두 나갔습니다.", alertText());

		button(sheet("1000103"), "left").performClick();
		// The already-owned refusal from the server, a different text from the locally known case
		// at 299.
		assertEquals("이미 받은 쿠폰입니다.", dialogText());
	}

	@Test
	public void morePopularLayerListsAndDownloadsAndClosesOnBack() throws Exception {
		MainActivity home = openMain(0);
		View root = DownCouponFragment.getInstance().getView();
		// Open, back, reopen: the layer must still open and fill even though the first page of
		// results had not arrived when it was closed.
		root.findViewById(R.id.more_downcoupon_popular).performClick();
		home.onBackPressed();
		root.findViewById(R.id.more_downcoupon_popular).performClick(); // reopened before the first page came
		assertEquals(View.VISIBLE, root.findViewById(R.id.popular_more_layout).getVisibility());
		assertEquals("인기쿠폰", text(home, R.id.actionbar_title_sub));
		ListView more = root.findViewById(R.id.listview_popular_more);
		until(() -> more.getAdapter() != null && more.getAdapter().getCount() == 2);
		// Sheets in the more-popular list use tag prefix 4.
		button(sheet("4000105"), "left").performClick();
		assertEquals("쿠폰을 받았습니다.", dialogText());

		// Back closes the layer and brings back the main action-bar title.
		home.onBackPressed();
		assertEquals(View.GONE, root.findViewById(R.id.popular_more_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.actionbar_title).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen, where the download home shares the coupon page with my coupons
	public void nearCouponsFollowConsentPermissionAndLocationSetting() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Location is off and fine-location permission is denied, so the consent text, the
		// permission request and the settings alert each come up in turn.
		shadowOf(lm).setLocationEnabled(false);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity home = openMain(2);
		View root = DownCouponFragment.getInstance().getView();
		until(() -> ((TextView) root.findViewById(R.id.text_show_near)).getText().length() > 0);
		assertEquals("내 주변 쿠폰 확인하려면\n위치정보 사용에 동의해주세요.", ((TextView) root.findViewById(R.id.text_show_near)).getText().toString());
		// on the coupon page the near-me button shows whole, and my coupons below the download home
		View show = StartTest.seen(root.findViewById(R.id.btn_show_near));
		Rect shown = new Rect();
		// The button's visible rect must be as tall as the button, so it is shown whole; my
		// coupons must still get a height below the download home.
		assertTrue(shown.toString(), show.getGlobalVisibleRect(shown) && shown.height() == show.getHeight());
		assertTrue(CouponListFragment.getInstance().getView().findViewById(R.id.swipeContainer).getHeight() > 0);

		root.findViewById(R.id.btn_show_near).performClick();
		assertEquals("'모아쿠폰'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?", alertText());
		ok();
		// After consent, the pending permission request (code 9013) is granted, and because
		// location is off the app then asks to turn it on.
		assertEquals(9013, answerPermission(home, true));
		assertTrue(alertText().startsWith("내 위치 정보를 사용하시려면"));

		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A network fix in Seoul is installed as the last known location before the second press.
		Location at = fix(37.5160, 127.0200);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at);
		root.findViewById(R.id.btn_show_near).performClick();
		ListView near = root.findViewById(R.id.listview_downcoupon);
		until(() -> near.getAdapter() != null && root.findViewWithTag("3000104") != null);
		// Near offers use tag prefix 3, and the adapter's view at position 2 holds offer 104's
		// sheet.
		assertEquals("3000104", near.getAdapter().getView(2, null, near).findViewById(R.id.downcoupon_1).getTag());
	}

	@Test
	public void myShopsSectionListsOffersOfShopsWhereIHaveACard() throws Exception {
		// A mileage touch at shop 2 gives this user a card there, which fills the my-shops
		// section.
		touch(2, "mile=1");
		openMain(0);
		sheet("2000103");
		View root = DownCouponFragment.getInstance().getView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.section_downcoupon_myshops).getVisibility());
		// 2000105 must not appear, so offer 105 isn't listed among this user's shops.
		assertNull(root.findViewWithTag("2000105"));
	}

	@Test
	public void mapFollowsMyLocationAfterConsentAndSortsByDistance() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location at = fix(37.5250, 127.0400);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at);
		// The provider has a location, but the permission is denied until consent is given.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BrandMapActivity places = Robolectric.buildActivity(BrandMapActivity.class, new Intent().putExtra("coupon_id", download(103)).putExtra("name", "커피터치")).setup().get();
		GoogleMap map = map(places);
		until(() -> map.getMarkers().size() == 2);

		StartTest.seen(places.findViewById(R.id.btn_my_location)).performClick();
		assertEquals("'ExampleApp'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?", alertText());
		ok();
		// The map's request code is 9001. Once a location is delivered, a third marker appears
		// next to the two places.
		assertEquals(9001, answerPermission(places, true));
		shadowOf(lm).simulateLocation(at);
		until(() -> map.getMarkers().size() == 3);

		places.findViewById(R.id.actionbar_sort).performClick();
		assertEquals("거리순", text(places, R.id.actionbar_sort_text));
		ListView list = places.findViewById(R.id.listview);
		// Sorting by distance from the delivered location puts 청담점 first.
		until(() -> "청담점".equals(((TextView) list.getChildAt(0).findViewById(R.id.branch_name)).getText().toString()));
	}

	@Test
	public void mapListsABrandsBranchesAnOffersPlacesOrClosesWhenThereAreNone() throws Exception {
		BrandMapActivity brand = Robolectric.buildActivity(BrandMapActivity.class, new Intent().putExtra("brand_id", 2)).setup().get();
		GoogleMap map = map(brand);
		until(() -> map.getMarkers().size() == 1);
		assertEquals("신사점", map.getMarkers().get(0).getTitle());
		// A brand with a single branch gets one marker and a zoom of 14.3.
		assertEquals(14.3f, map.getCameraPosition().zoom, 0.01f);

		// A downloadable offer's places are looked up by shop_id and show two markers.
		BrandMapActivity offer = Robolectric.buildActivity(BrandMapActivity.class, new Intent().putExtra("is_downloadable", true).putExtra("shop_id", 3)).setup().get();
		GoogleMap offerMap = map(offer);
		until(() -> offerMap.getMarkers().size() == 2);

		// An unknown coupon id gives the alert, and ok finishes the map.
		BrandMapActivity none = Robolectric.buildActivity(BrandMapActivity.class, new Intent().putExtra("coupon_id", 999999L)).setup().get();
		assertEquals("매장을 불러올 수 없습니다.", alertText());
		ok();
		assertTrue(none.isFinishing());
	}

	@Test
	public void facebookPostWithoutPublishPermissionFails() throws Exception {
		Intent it = new Intent().putExtra("fbPostType", 3).putExtra("fbCouponTitle", "케이크 2,000원 할인");
		ActivityController<FBMainActivity> post = Robolectric.buildActivity(FBMainActivity.class, it).create();
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user", Arrays.asList("public_profile"),
				null, null, null, null, null, null));
		post.start().resume().visible();
		post.get().findViewById(R.id.actionbar_complete).performClick();
		Intent login = Host.nextStarted(2000);
		// Cancelling the Facebook login that was started for publish permission shows the
		// missing-permission alert.
		shadowOf(post.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("게시 권한을 받지못했습니다. 다시 시도해주세요.", alertText());
	}

	// ---- helpers ----

	long download(long offer) throws Exception {
		// Downloads as the signed-in user through ApiClient and returns the new coupon's id from
		// the reply.
		return ApiClient.postDowncouponsDownload(offer).getLong("coupon_id");
	}

	String touch(int shop, String extra) {
		// Posts straight to the server's reader endpoint; extra is appended as further form
		// fields, e.g. "coupon_id=7" or "mile=1".
		return Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shop + "&" + extra);
	}

	/**
	 * Resolves the token to a user id, then collects that user's coupons of the offer; callers
	 * hold the data lock.
	 */
	List<J> mine(long offer) {
		List<J> l = new ArrayList<>();
		long user = Host.server().data().tokens.get(token).l("id");
		for (J c : Host.server().data().coupons) if (c.l("user") == user && c.l("offer_id") == offer) l.add(c);
		return l;
	}

	/** The download-coupon sheet with this tag (section prefix + offer id), once the fragment shows it. */
	static View sheet(String tag) throws InterruptedException {
		// Waits until the fragment has a view with this tag, then looks it up again, since until
		// only reports the condition.
		until(() -> DownCouponFragment.getInstance().getView().findViewWithTag(tag) != null);
		return DownCouponFragment.getInstance().getView().findViewWithTag(tag);
	}

	/** The "쿠폰받기" (left) or detail (right) button on the back of a sheet. */
	static View button(View sheet, String side) {
		// Sheets come in two layout variants; the _1 ids are tried first and the _2 ids otherwise.
		View b = sheet.findViewById(side.equals("left") ? R.id.downcoupon_btn_back_left_1 : R.id.downcoupon_btn_back_right_1);
		return b != null ? b : sheet.findViewById(side.equals("left") ? R.id.downcoupon_btn_back_left_2 : R.id.downcoupon_btn_back_right_2);
	}

	/** Leaves n more of the offer for today. */
	static void stock(long offer, int n) {
		synchronized (Host.server().data()) {
			J o = null;
			int taken = 0;
			// The last offer whose id matches is kept.
			for (J x : Host.server().data().offers) if (x.l("id") == offer) o = x;
			for (J c : Host.server().data().coupons)
				if (c.l("offer_id") == offer && c.s("created").equals(LocalDate.now(ZoneId.of("Asia/Seoul")).toString())) taken++;
			o.p("daily_stock", taken + n);
		}
	}

	/** Another user takes one of the offer. */
	static void takenByAnother(long offer) throws Exception {
		// Signs up a second user directly on the server and downloads one with that user's token,
		// using up one of today's stock.
		String t = new JSONObject(Host.server().call("POST", "/m/users/signup",
				"login_id=o" + System.nanoTime() % 1000000000L + "&password=pw1234&password_confirm=pw1234")).getString("token");
		Host.server().call("POST", "/m/coupon_download", "auth_token=" + t + "&download_coupon_id=" + offer);
	}

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Stamped with the current time.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The extras a download-coupon list passes to PopupCouponActivity. */
	static Intent offer(long id) {
		return new Intent().putExtra("couponId", id).putExtra("is_downloadable", true);
	}

	/** The message of the alert showing now. */
	static String alertText() throws InterruptedException {
		// Waits for an appcompat AlertDialog that is showing, then reads its message view.
		until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The alert's positive button. */
	static void ok() {
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work posted by the click has run before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TwoButtonDialogActivity started next. */
	static String dialogText() throws InterruptedException {
		// Builds the next recorded TwoButtonDialogActivity and reads its message.
		return text(Robolectric.buildActivity(TwoButtonDialogActivity.class, started(TwoButtonDialogActivity.class)).setup().get(), R.id.dialog_text);
	}

	static String date(View row) {
		// The row's date line, which holds the range, the no-expiry or start label, or the use
		// date.
		return ((TextView) row.findViewById(R.id.coupon_extra_2)).getText().toString();
	}

	/** PopupCouponActivity as started with these extras, once it has bound the coupon. */
	static PopupCouponActivity popup(Intent extras) throws InterruptedException {
		// The intent names PopupCouponActivity and carries the given extras; the wait ends once a
		// title is bound or an alert is up, which covers unknown ids.
		PopupCouponActivity p = Robolectric.buildActivity(PopupCouponActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PopupCouponActivity.class).putExtras(extras)).setup().get();
		until(() -> text(p, R.id.coupon_title).length() > 0 || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		return p;
	}

	/** The map the activity's map fragment hands out. */
	static GoogleMap map(Activity a) throws InterruptedException {
		// A one-element array holds the map that the async callback delivers, since the lambda
		// can't assign a local.
		GoogleMap[] m = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
		until(() -> m[0] != null);
		return m[0];
	}

	/** An installed app that takes ACTION_SEND text/plain. */
	static void shareApp(String pkg, String label) {
		// Builds a ResolveInfo for the package's ShareActivity with a fixed label; the shadow
		// PackageManager returns it for text/plain ACTION_SEND queries.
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
		// Linear search by coupon_id; returns null when none matches.
		for (J c : Host.server().data().coupons) if (c.l("coupon_id") == id) return c;
		return null;
	}

	/**
	 * MainActivity as the splash opens it (after SplashService has reset the pages' flags), on the
	 * given page; DownCouponFragment is hosted in it unless a layout already does.
	 */
	MainActivity openMain(int page) {
		// SplashService is created before MainActivity, as on a real launch from the splash.
		Robolectric.buildService(SplashService.class).create();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("startPage", page).putExtra("launchFrom", "fromSplash");
		main = Robolectric.buildActivity(MainActivity.class, it).create();
		// The activity goes through start, postCreate and visible.
		main.start().postCreate(null).visible();
		// Any permission MainActivity asked for at start is denied here.
		answerPermission(main.get(), false);
		return main.get();
	}

	/** The system's permission dialog answered for the activity's last request; returns its request code. */
	static int answerPermission(Activity a, boolean granted) {
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		// Returns 0 when nothing was requested.
		if (r == null) return 0;
		int[] results = new int[r.requestedPermissions.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// On a grant the permission is also granted in the shadow, so later checkSelfPermission
		// calls agree with the result.
		if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
		// Delivers the answer through the "@android:requestPermissions:" path that Activity uses
		// to route permission results to onRequestPermissionsResult.
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		return r.requestCode;
	}

	/** The next start of an activity of this class (others the screens start meanwhile are passed over). */
	static Intent started(Class<?> c) throws InterruptedException {
		// Waits up to 5 s for each start and skips starts of other classes or with no component;
		// the AssertionError is thrown once the queue is empty.
		for (Intent i; (i = Host.nextStarted(5000)) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	static int coupons(RecyclerView list) {
		// Uses the adapter's getRealItemCount rather than getItemCount, which row walks over; -1
		// means no adapter yet.
		return list.getAdapter() == null ? -1 : ((CouponListAdapter) list.getAdapter()).getRealItemCount();
	}

	/** The row of the coupon with this title, scrolled into my coupons' view. */
	static View row(RecyclerView list, String title) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Scrolls to each position and idles so the holder is laid out; positions with no
			// holder are skipped.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
			TextView t = h == null ? null : h.itemView.findViewById(R.id.coupon_title);
			// Newlines are dropped and a prefix is enough, so "케이크" matches "케이크 2,000원 할인".
			if (t != null && t.getText().toString().replace("\n", "").startsWith(title)) return h.itemView;
		}
		throw new AssertionError("no row " + title);
	}

	static String text(Activity a, int id) {
		// Text of the activity's TextView with this id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
