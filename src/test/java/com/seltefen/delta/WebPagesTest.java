/*
 * Tests the event page and the general web view screen under Robolectric. It reads each screen's
 * next started intent from its shadow, and calls the WebViewClient's shouldOverrideUrlLoading and
 * onPageStarted directly instead of loading real pages. InboxTest.reset() runs before every test
 * and InboxTest.closeMain() after it. Event pages fill their images asynchronously, so event()
 * pumps InboxTest.run until the images arrive or the page finishes. Each test signs in through
 * InboxTest.signIn with its own id, and the web view tests open a screen on a terms page first.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Event pages and web views; the pages themselves are the WebView's (the host's) part. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Before
	public void startServer() {
		Host.server();
		InboxTest.reset();
	}

	@After
	public void close() {
		InboxTest.closeMain();
	}

	static EventWebviewActivity event(long id, boolean valid) throws Exception {
		EventWebviewActivity a = Robolectric.buildActivity(EventWebviewActivity.class,
				new Intent().putExtra("eventId", id).putExtra("isValid", valid)).setup().get();
		// At most 50 rounds of InboxTest.run(1). The loop stops early once the image container has
		// a child or the activity is finishing, as happens for a missing event. The page can
		// therefore come back without images, and callers check that themselves.
		for (int i = 0; i < 50 && ((ViewGroup) a.findViewById(AppResources.IdRes.imageContainer)).getChildCount() == 0 && !a.isFinishing(); i++)
			InboxTest.run(1);
		return a;
	}

	@Test
	public void eventPageShowsItsImagesAndItsButtonFollowsTheLink() throws Exception {
		InboxTest.signIn("j48event1");
		EventWebviewActivity a = event(1, true);
		ViewGroup images = a.findViewById(AppResources.IdRes.imageContainer);
		assertEquals(2, images.getChildCount());
		assertEquals("커피터치 보러 가기", ((TextView) a.findViewById(AppResources.IdRes.btn_text)).getText().toString());
		StartTest.seen(a.findViewById(AppResources.IdRes.btn_chevron));

		// The action button of a valid event starts BrandActivity with the brand's id and name,
		// and finishes the event page.
		a.findViewById(AppResources.IdRes.btn_action).performClick();
		Intent brand = shadowOf(a).getNextStartedActivity();
		assertEquals(BrandActivity.class.getName(), brand.getComponent().getClassName());
		assertEquals(1, brand.getIntExtra("brandId", 0));
		assertEquals("커피터치", brand.getStringExtra("brandName"));
		assertTrue(a.isFinishing());

		// The first page has finished, so a new one is built to test the image tap.
		a = event(1, true);
		((ViewGroup) a.findViewById(AppResources.IdRes.imageContainer)).getChildAt(0).performClick();
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(HomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("shopId", 0));
	}

	@Test
	public void webViewSendsTheTokenAndHandsItsLinksOn() throws Exception {
		String token = InboxTest.signIn("j48web1");
		ActivityController<WebviewActivity> c = Robolectric.buildActivity(WebviewActivity.class,
				new Intent().putExtra("url", "https://www.appserver.example/m/terms").putExtra("sendToken", true)).setup();
		WebviewActivity a = c.get();
		WebView web = a.mWebView;
		assertEquals("https://www.appserver.example/m/terms", shadowOf(web).getLastLoadedUrl());
		// With sendToken set, the first load carries the signed-in token as the X-AUTH-TOKEN
		// header.
		assertEquals(token, shadowOf(web).getLastAdditionalHttpHeaders().get("X-AUTH-TOKEN"));
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true return means the client dealt with the url itself; a tel: url becomes ACTION_DIAL
		// on the same uri.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0212345678"), dial.getData());

		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.kakao.talk"));
		assertEquals("market://details?id=com.kakao.talk", shadowOf(a).getNextStartedActivity().getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=bankpay;package=com.bank.pay;end"));
		assertEquals("market://details?id=com.bank.pay", shadowOf(a).getNextStartedActivity().getDataString());

		// mailto: returns false, so the web view keeps it and nothing is started.
		assertFalse("mail is the page's", client.shouldOverrideUrlLoading(web, "mailto:help@appserver.example"));
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// A touching-coupondown url at page start opens the coupon popup for id 103, marked
		// downloadable, and finishes the web view.
		client.onPageStarted(web, "touching-coupondown://103", null);
		Intent coupon = shadowOf(a).getNextStartedActivity();
		assertEquals(PopupCouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(103L, coupon.getLongExtra("couponId", 0));
		assertTrue(coupon.getBooleanExtra("is_downloadable", false));
		assertTrue(a.isFinishing());
	}

	static WebviewActivity web(String url) {
		return Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	/** What the page at url starts when the web view begins to load it. */
	static Intent started(String url) {
		// Each call builds a fresh web view, because every handled link finishes the one it came
		// from. The return is null when the link started nothing.
		WebviewActivity a = web("https://www.appserver.example/m/terms");
		shadowOf(a.mWebView).getWebViewClient().onPageStarted(a.mWebView, url, null);
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void touchingLinksInAPageLeadIntoTheApp() throws Exception {
		InboxTest.signIn("j48web2");
		// Main is opened on page 0, so the page switch below is visible as a change to page 5.
		InboxTest.openMain(0);

		assertEquals(null, started("touching-page://info"));
		assertEquals(5, MainActivity.getCurrentPage());
		Intent brand = started("touching-brand://1@커피터치");
		assertEquals(BrandActivity.class.getName(), brand.getComponent().getClassName());
		assertEquals("커피터치", brand.getStringExtra("brandName"));
		Intent survey = started("touching-survey://1@shop");
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals(1, survey.getIntExtra("surveyID", 0));
		assertEquals("shop", survey.getStringExtra("surveyByWho"));
		// With an @ part, a shop page link opens the Facebook page of that name instead.
		assertEquals(Uri.parse("fb://page/coffeetouch"), started("touching-https://www.appserver.example/shops/2@coffeetouch").getData());
		WebviewActivity a = web("https://www.appserver.example/m/terms");
		// Without an @ part, the https address is loaded in this same web view, which stays open
		// and shows its title bar.
		shadowOf(a.mWebView).getWebViewClient().onPageStarted(a.mWebView, "touching-https://www.appserver.example/shops/2", null);
		assertFalse("a page without a Facebook page is shown here", a.isFinishing());
		assertEquals("https://www.appserver.example/shops/2", shadowOf(a.mWebView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, a.findViewById(AppResources.IdRes.actionbar_title).getVisibility());
	}

	@Test
	public void paymentLinksOpenTheCardAppOrItsStorePageAndTheAppAtTheEnd() throws Exception {
		InboxTest.signIn("j48web3");
		WebviewActivity a = web("https://www.appserver.example/m/terms");
		WebViewClient client = shadowOf(a.mWebView).getWebViewClient();

		// Until the card app's package is installed on the shadow package manager, its store page
		// opens. After that, the payment link itself is started.
		assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "smartxpay-transfer://pay?order=1"));
		assertEquals("market://details?id=kr.co.uplus.ecredit", shadowOf(a).getNextStartedActivity().getDataString());
		android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
		app.packageName = "kr.co.uplus.ecredit";
		shadowOf(a.getPackageManager()).installPackage(app);
		assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "smartxpay-transfer://pay?order=1"));
		assertEquals("smartxpay-transfer://pay?order=1", shadowOf(a).getNextStartedActivity().getDataString());

		// With main not open, the end-of-payment link starts the pay-complete screen with
		// actionFinishing 2.
		assertTrue(client.shouldOverrideUrlLoading(a.mWebView, "touchingapp://donePaying"));
		Intent done = shadowOf(a).getNextStartedActivity();
		assertEquals("the app is not open", TouchingmoneyPayCompleteActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(2, done.getIntExtra("actionFinishing", 0));

		// checkActivities(true) makes Robolectric throw when no activity can take an intent. The
		// market link must still return true without failing.
		shadowOf(a.getApplication()).checkActivities(true);
		assertTrue("no store app: the link goes nowhere", client.shouldOverrideUrlLoading(a.mWebView, "market://details?id=com.bank.pay"));
	}

	@Test
	public void anEndedEventKeepsItsButtonStillAndAMissingOneSaysSo() throws Exception {
		InboxTest.signIn("j48event2");
		// For an ended event, the chevron is gone and the button starts nothing and keeps the page
		// open.
		EventWebviewActivity a = event(1, false);
		assertEquals(View.GONE, a.findViewById(AppResources.IdRes.btn_chevron).getVisibility());
		a.findViewById(AppResources.IdRes.btn_action).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		// Event 99 does not exist, so the page shows a message and an error dialog headed by 404.
		a = event(99, true);
		assertTrue(InboxTest.shown("이벤트가 없습니다."));
		assertTrue(InboxTest.dialog().startsWith("에러 404\n"));
	}
}
