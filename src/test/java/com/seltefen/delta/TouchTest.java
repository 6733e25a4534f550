/*
 * Plays both sides of a phone touch. MyHostApduService answers the select command with the stored
 * token; readerTouch hands that token to the stub server as a shop reader would; push feeds the
 * server's push data to FCMFirebaseMessagingService and returns the tap intent of the newest
 * notification. From that intent the tests start SplashScreen or PopupMileActivity, with
 * runService playing the SplashService start the popup depends on, then check the popup's texts
 * and the screens its buttons start. reset and closeMain clear app statics between tests, because
 * they outlive each test's application.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone answers a shop reader, the reader records the touch, the push shows the result. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	/**
	 * The command every token test sends; the reply compared against it is the token text followed
	 * by two status bytes.
	 */
	static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x00};

	@Before
	public void startServer() {
		Host.server();
		// The server must be up first, because reset clears preferences and session statics that
		// later sign-ins repopulate.
		TouchTest.reset();
	}

	/** The app keeps these in statics, which outlive one test's application. */
	static void reset() {
		// commit rather than apply, so the cleared preferences are in place before the test
		// starts.
		MyApplication.getPreferences().edit().clear().commit();
		ApiClient.authToken = null;
		ApiClient.termsPending = false;
		PopupMileActivity.init();
	}

	/** Signs a new user up and stores what the app keeps after sign-in and phone verification. */
	static String signIn(String id) throws Exception {
		// signUp leaves the new token in ApiClient.authToken, which is then stored the way the app
		// stores it after sign-in.
		assertTrue(ApiClient.signUp(id, "pass1234"));
		MyApplication.setToken(ApiClient.authToken);
		MyApplication.setUserId(id);
		MyApplication.setPhoneNumber("01012345678");
		return ApiClient.authToken;
	}

	/** The shop reader's part: hands the token the phone gave it to the server; returns the push data. */
	static JSONObject readerTouch(String token, int shopId, String more) throws Exception {
		// more is appended unchanged, so it must begin with '&', for example "&mile=9".
		return new JSONObject(Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shopId + more));
	}

	static JSONObject card(int shopId) throws Exception {
		// Fetches the signed-in user's cards and returns the first whose shop_id matches, or null
		// when the user has no card there.
		JSONArray cards = ApiClient.postCardsData();
		for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getInt("shop_id") == shopId) return cards.getJSONObject(i);
		return null;
	}

	@Test
	public void selectAnswersTheTokenAndTheReaderRecordsTheTouch() throws Exception {
		String token = signIn("toucher16");
		MyHostApduService hce = Robolectric.buildService(MyHostApduService.class).create().get();

		// The last two bytes are the status; the bytes before them decode to the token the reader
		// receives.
		byte[] answer = hce.processCommandApdu(SELECT, null);
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
		String handed = new String(answer, 0, answer.length - 2);
		assertEquals(token, handed);
		// A stored token opens no screen; the wait of 1.5 seconds finds no started activity.
		assertNull("signed in: no guide", Host.nextStarted(1500));

		JSONObject push = readerTouch(handed, 2, "");
		assertEquals("4", push.getString("push_type"));
		// The card at shop 2 counts 2: one from the join bonus and one from this touch.
		assertEquals("the join bonus and this touch", 2, card(2).getInt("current_mile"));

		// With an empty token the reply is only two status bytes, and the guide opens, which in
		// turn asks the user to log in.
		MyApplication.setToken("");
		assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, hce.processCommandApdu(SELECT, null));
		Intent guide = Host.nextStarted(3000);
		assertEquals(TouchingGuideActivity.class.getName(), guide.getComponent().getClassName());
		Robolectric.buildActivity(TouchingGuideActivity.class, guide).setup();
		CardsTest.dialog("스마트폰 터치 기능을 이용하시려면 먼저 로그인해주세요.");
	}

	/** Hands a push payload to the app's messaging service as Firebase would; returns the notification's tap intent. */
	static Intent push(JSONObject data) throws Exception {
		// Each value is copied as a string, because push data carries only strings, so numeric
		// fields such as push_type arrive as text.
		RemoteMessage.Builder m = new RemoteMessage.Builder("touching@fcm.googleapis.com");
		for (Iterator<String> k = data.keys(); k.hasNext(); ) {
			String key = k.next();
			m.addData(key, data.getString(key));
		}
		Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// The newest notification is the last in the list; its content intent's saved intent is
		// what a tap would start.
		return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
	}

	/** Runs what the app asked of SplashService, as Android would. */
	static void runService() {
		// Discards queued service starts until one for SplashService; one must have been queued,
		// or the loop runs past the end.
		Intent i;
		do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (i.getComponent() == null || !i.getComponent().getClassName().equals(SplashService.class.getName()));
		Robolectric.buildService(SplashService.class, i).create().startCommand(0, 1);
	}

	/** Idles the main looper until the view shows text. */
	static String text(Activity a, int id) throws InterruptedException {
		// Up to 100 rounds of 100 ms of looper time plus a 30 ms sleep for background threads;
		// returns "" if the view never gets text.
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			CharSequence t = ((TextView) a.findViewById(id)).getText();
			if (t.length() > 0) return t.toString();
			Thread.sleep(30);
		}
		return "";
	}

	@Test
	public void stampPushOpensTheMilePopupWithTheCouponAndItsButtons() throws Exception {
		String token = signIn("toucher17");
		// mile=9 makes the touch add 9 stamps, which the popup shows as its title and as "+9".
		JSONObject data = readerTouch(token, 2, "&mile=9");
		Intent tap = push(data);
		assertTrue(tap.getBooleanExtra("launchPopupMile", false));

		// The splash started from the tap intent starts the popup and asks SplashService for data,
		// so runService must run before the popup is built.
		Robolectric.buildActivity(SplashScreen.class, tap).setup();
		Intent popup = Host.nextStarted(5000);
		assertEquals(PopupMileActivity.class.getName(), popup.getComponent().getClassName());
		runService();
		PopupMileActivity a = Robolectric.buildActivity(PopupMileActivity.class, popup).setup().get();
		assertEquals("스탬프 9개 적립", text(a, AppResources.ViewIds.title_card));
		assertEquals("+9", ((TextView) a.findViewById(AppResources.ViewIds.mile_cover_mile_number)).getText().toString());
		assertEquals("0/10", ((TextView) a.findViewById(AppResources.ViewIds.text_total_acc)).getText().toString());
		LinearLayout coupons = a.findViewById(AppResources.ViewIds.layout_coupon);
		assertEquals(1, coupons.getChildCount());
		assertEquals("아메리카노 1잔 무료", ((TextView) coupons.getChildAt(0).findViewById(AppResources.ViewIds.coupon_title)).getText().toString());

		// The history button starts HistoryPopupDialogActivity; the home button starts
		// BrandActivity for brand 1, the brand of shop 2.
		a.findViewById(AppResources.ViewIds.text_history_back).performClick();
		assertEquals(HistoryPopupDialogActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
		a.findViewById(AppResources.ViewIds.homepage_button_back).performClick();
		Intent home = Host.nextStarted(1000);
		assertEquals(BrandActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(1, home.getIntExtra("brandId", 0));
	}

	@After
	public void closeMain() {
		// Runs after every test, so a main screen opened by one test does not carry over into the
		// next.
		CardsTest.close();
	}

	/** Opens the mile popup the way the main screen's receiver does for a push: SplashService mode 2, then the popup. */
	static PopupMileActivity popup(Intent open) throws Exception {
		// Only a popup intent is accepted, and the SplashService start queued with it runs first,
		// as it does in the app.
		assertEquals(PopupMileActivity.class.getName(), open.getComponent().getClassName());
		runService();
		return Robolectric.buildActivity(PopupMileActivity.class, open).setup().get();
	}

	@Test
	public void otherCommandsGetTheAppNameAndAStaleTokenStillOpensTheGuide() throws Exception {
		MyHostApduService hce = Robolectric.buildService(MyHostApduService.class).create().get();
		// Any command other than select gets the app name followed by a different pair of status
		// bytes.
		byte[] other = hce.processCommandApdu(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}, null);
		assertEquals("Touching", new String(other, 0, other.length - 2));
		assertArrayEquals(new byte[] {0x6A, (byte) 0x81}, Arrays.copyOfRange(other, other.length - 2, other.length));

		// A token the server no longer accepts is still handed out unchanged, and the guide opens
		// with showHCEGuide set.
		MyApplication.setToken("signedOutElsewhere");
		byte[] answer = hce.processCommandApdu(SELECT, null);
		assertEquals("signedOutElsewhere", new String(answer, 0, answer.length - 2));
		Intent guide = Host.nextStarted(3000);
		assertEquals(TouchingGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getBooleanExtra("showHCEGuide", false));
	}

	@Test
	public void pointsPushWhileTheMainScreenIsOpenShowsThePopupThere() throws Exception {
		String token = signIn("points17");
		// With the main screen open, the push is handled there, and the popup is started from it.
		CardsTest.openMain(0);
		JSONObject data = readerTouch(token, 4, "");
		// Shop 4 yields push type 5, a points push, where shop 2 yields type 4.
		assertEquals("5", data.getString("push_type"));
		push(data);
		PopupMileActivity a = popup(Host.nextStarted(3000));
		assertEquals("포인트 100P 적립", text(a, AppResources.ViewIds.title_card));
		assertEquals("+100", ((TextView) a.findViewById(AppResources.ViewIds.mile_cover_mile_number)).getText().toString());
		assertEquals("600P", ((TextView) a.findViewById(AppResources.ViewIds.text_total_acc)).getText().toString());
		assertEquals(View.GONE, a.findViewById(AppResources.ViewIds.actionbar_home).getVisibility());
	}

	@Test
	public void checkOutPopupKeepsItsCoverAndLeadsToTheCalendarAndTheShop() throws Exception {
		String token = signIn("gym17");
		// Two touches at shop 5: the first checks in and the second checks out; the check-out's
		// push data supplies the popup's title, type and log id.
		readerTouch(token, 5, "");
		JSONObject out = readerTouch(token, 5, "");
		// Resets the popup's static state before the popup is built by hand.
		PopupMileActivity.init();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PopupMileActivity.class).putExtra("shop_name", out.getString("title"))
				.putExtra("log_type", out.getInt("type"));
		// Queues the mode 2 SplashService start with the check-out's log id, as the main screen's
		// receiver does, so popup's runService finds it.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SplashService.class)
				.putExtra("startMode", 2).putExtra("oneMileLogId", out.getLong("log_id")));
		PopupMileActivity a = popup(open);
		assertEquals("체크아웃", text(a, AppResources.ViewIds.title_card).trim());
		assertEquals("오늘도 수고하셨습니다.", ((TextView) a.findViewById(AppResources.ViewIds.mile_cover_checkin_extra)).getText().toString());
		assertEquals("캘린더", ((TextView) a.findViewById(AppResources.ViewIds.text_history_back)).getText().toString());
		// The cover is open at first, so the first back press hides it and leaves the activity
		// running.
		a.onBackPressed();
		assertFalse("the first back only closes the cover", a.isFinishing());
		assertEquals(View.GONE, a.findViewById(AppResources.ViewIds.mile_cover).getVisibility());

		a.findViewById(AppResources.ViewIds.layout_card).performClick(); // the card's back holds the history and home buttons
		// The card flip completes over later frames, so the test waits until the back side is
		// shown before clicking its buttons.
		Host.until(() -> a.findViewById(AppResources.ViewIds.layout_back).isShown());
		a.findViewById(AppResources.ViewIds.text_history_back).performClick();
		Intent calendar = Host.nextStarted(1000);
		assertEquals(CheckinDetailActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(5, calendar.getIntExtra("shopId", 0));
		StartTest.seen(a.findViewById(AppResources.ViewIds.homepage_button_back)).performClick();
		Intent shop = Host.nextStarted(1000);
		assertEquals(HomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertTrue(shop.getBooleanExtra("fromPopup", false));
	}

	@Test
	public void aPushThatNeedsAnUpdateOpensOnlyTheSplash() throws Exception {
		String token = signIn("old17");
		// A minimum version above the installed one makes the tap open only SplashScreen, without
		// the popup flag.
		JSONObject data = readerTouch(token, 2, "").put("min_version", "9.0.0");
		Intent tap = push(data);
		assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
		assertFalse(tap.hasExtra("launchPopupMile"));
	}
}
