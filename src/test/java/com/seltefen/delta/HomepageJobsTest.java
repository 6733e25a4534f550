/*
 * Robolectric tests that open HomepageActivity for a shop id against the stub server, wait until
 * the action bar shows the shop's name, then check the loaded sections and tap their controls,
 * catching each screen the tap starts with Host.next. Some tests first put data on the server,
 * such as comments posted straight to the stub server, so the page has something to show. The map
 * test goes on into StoreMapActivity, waits for its GoogleMap through getMapAsync, and walks
 * through the zoom buttons and location consent.
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static com.seltefen.delta.ShopsPageTest.alert;
import static com.seltefen.delta.ShopsPageTest.dialog;
import static com.seltefen.delta.ShopsPageTest.press;
import static com.seltefen.delta.ShopsPageTest.title;
import static com.seltefen.delta.ShopsPageTest.locate;
import static com.seltefen.delta.ShopsPageTest.signIn;
import static com.seltefen.delta.ShopsPageTest.start;
import static com.seltefen.delta.ShopsPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A shop's homepage, its photos, the shop on a map. */
@RunWith(RobolectricTestRunner.class)
public class HomepageJobsTest {

	/**
	 * Runs before every test, so each page below is opened by a signed-in user through
	 * ShopsPageTest's shared helper.
	 */
	@Before
	public void signInFirst() throws Exception {
		signIn();
	}

	/**
	 * Starts the page and blocks until the action-bar title equals the expected shop name, and
	 * only then returns it, so callers read sections after the shop has loaded; a wrong name fails
	 * through Host.until's timeout (200 rounds and 10 s).
	 */
	static HomepageActivity openShop(Intent intent, String title) throws InterruptedException {
		HomepageActivity page = start(HomepageActivity.class, intent);
		until("shop page " + title, () -> title.equals(text(page, R.id.actionbar_title)));
		return page;
	}

	@Test
	public void shopHomepageAndItsSections() throws Exception {
		// Shop 2 is the fully stocked shop: events, survey, down coupons, a brand and a phone
		// number.
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		StartTest.barOnTop(page, page.findViewById(android.R.id.list));
		// The pattern accepts any count, for example "12명 적립중", so the check does not depend on
		// how many users other tests have added.
		assertTrue(((TextView) page.introduceLayout.findViewById(R.id.homepage_text_user_count)).getText().toString().matches("\\d+명 적립중"));
		// The survey block is nested inside the introduce layout rather than being a list header
		// of its own.
		assertEquals(page.introduceLayout, page.surveyLayout.getParent());
		assertEquals("설문조사에 참여하시면\n'설문 참여 감사 쿠키' 쿠폰을 드립니다.", ((TextView) page.surveyLayout.findViewById(R.id.survey_guide)).getText().toString());
		assertEquals("1", ((TextView) page.downCouponHeader.findViewById(R.id.homepage_downcoupon_count_text)).getText().toString());
		assertEquals("멤버십 가입 (+ 1스탬프)", ((TextView) page.introduceLayout.findViewById(R.id.homepage_coupon_issue_text)).getText().toString());
		assertEquals("스탬프 10개 모으면 아메리카노 1잔", ((TextView) page.couponHeader.findViewById(R.id.homepage_text_coupon)).getText().toString());

		// Takes the first event row inside the event header; clicking it opens the event popup.
		View event = ((android.view.ViewGroup) page.eventHeader.findViewById(R.id.homepage_event_layout)).getChildAt(0);
		assertEquals("봄 신메뉴", ((TextView) event.findViewById(R.id.homepage_introduce_event_text)).getText().toString());
		event.performClick();
		Intent popup = next(PopupEventActivity.class);
		assertTrue(popup.getBooleanExtra("hide_home_button", false));
		assertEquals("딸기 라떼 출시", popup.getStringExtra("extra_2"));

		page.introduceLayout.findViewById(R.id.homepage_introduce_button_call).performClick();
		// Host.next cannot be used here: it skips intents without a component and keeps waiting,
		// and ACTION_DIAL carries none, so the raw nextStarted with a 1 s limit catches it.
		Intent dial = Host.nextStarted(1000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// The touching-money icon must be visible for shop 2; tapping the badge layout opens a
		// dialog, which its close button dismisses.
		StartTest.seen(page.findViewById(R.id.store_icon_touchingmoney_shop));
		StartTest.seen(page.findViewById(R.id.layout_badge)).performClick();
		StartTest.seen(dialog().findViewById(R.id.btn_close)).performClick();

		// The homepage button of a shop with a brand opens BrandActivity for brand 1 and finishes
		// this page.
		page.introduceLayout.findViewById(R.id.homepage_introduce_button_homepage).performClick();
		assertEquals(1, next(BrandActivity.class).getIntExtra("brandId", 0));
		assertTrue(page.isFinishing());
	}

	@Test
	public void aSecondPageClosedLeavesTheFirstItsCoupons() throws Exception {
		HomepageActivity first = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		ActivityController<HomepageActivity> second = Robolectric.buildActivity(HomepageActivity.class, new Intent(first, HomepageActivity.class).putExtra("shopId", 4)).setup();
		until("second page", () -> "빵굽는마을 신사점".equals(text(second.get(), R.id.actionbar_title)));
		second.pause().stop().destroy();
		// The first page's down coupon must still open coupon 103 after the second page is
		// destroyed, so closing one page leaves the other's coupon data in place.
		first.downCouponHeader.findViewById(R.id.coupon_layout).performClick();
		assertEquals(103L, next(PopupCouponActivity.class).getLongExtra("couponId", 0));
	}

	@Test
	public void aRecreatedPageKeepsItsShop() throws Exception {
		ReviewJobsTest.visit(ApiClient.authToken, 2);
		ActivityController<HomepageActivity> c = Robolectric.buildActivity(HomepageActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomepageActivity.class).putExtra("shopId", 2)).setup();
		until("shop page", () -> "커피터치 청담점".equals(text(c.get(), R.id.actionbar_title)));
		// recreate replaces the activity, so c.get() below returns the new instance and the title
		// must load again.
		c.recreate();
		until("restored page", () -> "커피터치 청담점".equals(text(c.get(), R.id.actionbar_title)));
		c.get().bbsHeader.findViewById(R.id.homepage_bbs_btn).performClick();
		// The rate screen gets shopId 2, which shows that the recreated page still holds the shop
		// it was opened with.
		assertEquals(2, next(HomepageRateActivity.class).getIntExtra("shopId", 0));
	}

	@Test
	public void deepLinkOpensTheShopThroughTheSplash() throws Exception {
		ReviewJobsTest.visit(ApiClient.authToken, 4);
		// The three ratings 8, 8 and 6 sum to 22; 22 / 3 ≈ 7.33, shown as the "7.3" asserted at
		// the end.
		for (int point : new int[] {8, 8, 6}) Host.server().call("POST", "/m/v1/shopcomments", "auth_token=" + ApiClient.authToken + "&shop_id=4&point=" + point + "&comment=맛있어요");
		// The splash receives the deep link and forwards it to HomepageActivity with the same data
		// string; openShop then starts the page from that forwarded intent.
		Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("touchingapp://shops/4"))).setup();
		Intent shop = next(HomepageActivity.class);
		assertEquals("touchingapp://shops/4", shop.getDataString());
		HomepageActivity page = openShop(shop, "빵굽는마을 신사점");
		assertEquals("7.3", ((TextView) page.introduceLayout.findViewById(R.id.homepage_text_rank)).getText().toString());
	}

	@Test
	public void shopWithoutBrandOrWebsiteAndNoCardIssue() throws Exception {
		// Shop 5 has no brand, no website and no card issue, so the coupon label reads "운영정보", the
		// issue row is gone, no badge shows, and the homepage button only shows a toast.
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 5), "터치짐 선릉점");
		assertEquals("운영정보", ((TextView) page.couponHeader.findViewById(R.id.homepagelabel_coupon)).getText().toString());
		assertEquals(View.GONE, page.introduceLayout.findViewById(R.id.homepage_coupon_issue).getVisibility());
		assertFalse("no touching-money badge", page.findViewById(R.id.store_icon_touchingmoney_shop).isShown());
		page.introduceLayout.findViewById(R.id.homepage_introduce_button_homepage).performClick();
		assertEquals("홈페이지가 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownShopShowsTheServersMessageAndCloses() throws Exception {
		// start is used instead of openShop because the title never appears for an unknown id; the
		// server's message comes up as an alert, and confirming it finishes the page.
		HomepageActivity page = start(HomepageActivity.class, new Intent().putExtra("shopId", 999));
		press(alert("매장 정보가 없습니다."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(page.isFinishing());
	}

	@Test
	public void galleryPhotoOpensThePager() throws Exception {
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		android.widget.ListView list = page.findViewById(android.R.id.list);
		// Scrolls the list so the photo header is on screen; the gallery only gets children once
		// it is laid out and shown.
		list.setSelection(2);
		View gallery = page.photoHeader.findViewById(R.id.homepage_photo_gallery);
		until("gallery", () -> gallery.isShown() && ((android.widget.Gallery) gallery).getChildCount() > 0);
		View first = ((android.widget.Gallery) gallery).getChildAt(0);
		// Center of the first gallery item; a down event and an up event 50 ms later at that point
		// make a tap, which the gallery receives as touch events.
		float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Intent photos = next(HomepagePhotoActivity.class);
		// Shop 2 has two photos, and every one of them is handed to the pager.
		assertEquals(2, photos.getStringArrayExtra("imageUrls").length);

		HomepagePhotoActivity pager = start(HomepagePhotoActivity.class, photos);
		assertEquals("커피터치 청담점", text(pager, R.id.text_title));
		ViewPager vp = pager.findViewById(R.id.pager);
		vp.setCurrentItem(1);
		// The page label counts from one, so item index 1 shows as "<2/2>".
		assertEquals("<2/2>", text(pager, R.id.text_page));
		// Waits until the second page's fragment has its ImageView and that view holds a decoded
		// BitmapDrawable, meaning the full-size download has finished.
		until("full-size photo", () -> {
			ImageView shown = ((PhotoSlideFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) vp.getAdapter()).getItem(1)).imageView;
			return shown != null && shown.getDrawable() instanceof BitmapDrawable;
		});
		// The second fragment's URL points at the full-size copy of shop 2's second photo.
		assertTrue(((PhotoSlideFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) vp.getAdapter()).getItem(1)).imageUrl.contains("/full/shop2_2.jpg"));
	}

	@Test
	public void shopOnTheMap() throws Exception {
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		page.introduceLayout.findViewById(R.id.homepage_introduce_button_map).performClick();
		Intent mapIntent = next(StoreMapActivity.class);
		StoreMapActivity map = start(StoreMapActivity.class, mapIntent);
		StartTest.barOnTop(map, map.findViewById(R.id.map));
		// A one-element array lets the getMapAsync callback hand the map out, since a lambda can
		// only capture effectively final locals.
		GoogleMap[] gm = new GoogleMap[1];
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> gm[0] = m);
		// The map is ready once two markers exist; both sit at the shop's coordinates.
		until("map", () -> gm[0] != null && gm[0].getMarkers().size() == 2);
		for (Marker m : gm[0].getMarkers()) {
			assertEquals(37.5249, m.getPosition().latitude, 1e-9);
			assertEquals(127.0405, m.getPosition().longitude, 1e-9);
		}
		// The camera starts at zoom 14.3; zoom in adds 1 (15.3) and zoom out takes it back to
		// 14.3.
		assertEquals(14.3f, gm[0].getCameraPosition().zoom, 1e-6);
		map.findViewById(R.id.btn_zoom_in).performClick();
		assertEquals(15.3f, gm[0].getCameraPosition().zoom, 1e-6);
		map.findViewById(R.id.btn_zoom_out).performClick();
		assertEquals(14.3f, gm[0].getCameraPosition().zoom, 1e-6);

		// My location: consent first, then a marker at the fix and the camera on it.
		locate(37.5163, 127.0203);
		// Idling the main looper after the tap lets the consent dialog show before it is read.
		StartTest.seen(map.findViewById(R.id.btn_my_location)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("위치정보 사용동의", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		locate(37.5163, 127.0203); // the fix the started tracker receives
		// After consent, the user's own marker is added as the third marker, and the camera moves
		// onto its position.
		until("my location marker", () -> gm[0].getMarkers().size() == 3);
		Marker me = gm[0].getMarkers().get(2);
		assertEquals(37.5163, me.getPosition().latitude, 1e-9);
		assertEquals(37.5163, gm[0].getCameraPosition().target.latitude, 1e-9);
	}
}
