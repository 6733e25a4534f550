/*
 * Checks the notice popup that the dashboard launches when the server's config names a notice
 * image, and where a tap on that image leads. Each test starts from InboxTest.reset with a fresh
 * notice URL and ends by closing the main screen and emptying both notice keys. openMain looks for
 * the popup among the intents InboxTest records while launching. follow builds the popup directly,
 * so that one link can be tried at a time.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.server.J;

/** The notice image the server names pops up once the dashboard has loaded. */
@RunWith(RobolectricTestRunner.class)
public class NoticePopupTest {
	String notice;

	@Before
	public void postNotice() {
		InboxTest.reset();
		J config = Host.server().data().config;
		synchronized (Host.server().data()) {
			// System.nanoTime makes the image URL differ on every run, so each test posts a notice
			// under its own URL.
			notice = "https://www.appserver.example/images/notice" + System.nanoTime() + ".jpg";
			config.p("notice_img_url", notice).p("notice_link", "shop://2");
		}
	}

	@After
	public void takeNoticeDown() {
		InboxTest.closeMain();
		synchronized (Host.server().data()) {
			Host.server().data().config.p("notice_img_url", "").p("notice_link", "");
		}
	}

	/** Launches the app; returns the notice popup it starts once the dashboard has loaded, or null. */
	static Intent openMain() throws Exception {
		InboxTest.openMain(0);
		for (Intent i : InboxTest.launched)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(NoticePopupDialogActivity.class.getName())) return i;
		return null;
	}

	@Test
	public void noticeShowsUntilDismissedForGoodAndItsImageFollowsTheLink() throws Exception {
		InboxTest.signIn("j47notice1");
		Intent popup = openMain();
		assertNotNull(popup);
		assertEquals(notice, popup.getStringExtra("noticeImage"));
		NoticePopupDialogActivity a = Robolectric.buildActivity(NoticePopupDialogActivity.class, popup).setup().get();
		ImageView image = a.findViewById(AppResources.IdRes.notice_popup_image);
		// The image does not arrive at once, so the test allows up to 50 rounds of
		// InboxTest.run(1) for it to become a BitmapDrawable.
		for (int i = 0; i < 50 && !(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) InboxTest.run(1);
		assertTrue("the image is shown", image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		image.performClick();
		assertTrue(a.isFinishing());
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(HomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("shopId", 0));

		// Tapping the image does not stop the notice. Only the stop-showing text, followed by a
		// tap on the root view's first child, keeps the next launch from starting the popup.
		assertNotNull("not dismissed for good: shown again", openMain());
		a = Robolectric.buildActivity(NoticePopupDialogActivity.class, popup).setup().get();
		a.findViewById(AppResources.IdRes.notice_popup_stop_show_text).performClick();
		((ViewGroup) a.findViewById(AppResources.IdRes.rootView)).getChildAt(0).performClick();
		assertTrue(a.isFinishing());
		assertNull("dismissed for good", openMain());
	}

	/** Taps the notice image with this link (as the server names it); returns the screen it opens. */
	static Intent follow(String link) throws Exception {
		synchronized (Host.server().data()) {
			Host.server().data().config.p("notice_link", link);
		}
		// ApiClient.logInAuto is called after the new link is placed in the config. The
		// ApiClient.noticeImageUrl it leaves becomes the popup's noticeImage extra.
		ApiClient.logInAuto();
		NoticePopupDialogActivity a = Robolectric.buildActivity(NoticePopupDialogActivity.class,
				new Intent().putExtra("noticeImage", ApiClient.noticeImageUrl)).setup().get();
		a.findViewById(AppResources.IdRes.notice_popup_image).performClick();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theNoticeLinkLeadsToAPageAFacebookPageOrACoupon() throws Exception {
		InboxTest.signIn("j47notice2");
		InboxTest.openMain(0);

		assertNull(follow("page://coupon"));
		assertEquals(2, MainActivity.getCurrentPage());

		Intent fb = follow("https://www.appserver.example/shops/2@coffeetouch");
		assertEquals(Uri.parse("fb://page/coffeetouch"), fb.getData());

		Intent coupon = follow("coupondown://103");
		assertEquals(PopupCouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(103L, coupon.getLongExtra("couponId", 0));
		assertTrue(coupon.getBooleanExtra("is_downloadable", false));
	}
}
