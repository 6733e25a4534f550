/*
 * Feeds push messages into FCMFirebaseMessagingService the way Firebase delivers them, then checks
 * the notifications posted and where their taps lead. receive builds a RemoteMessage from
 * alternating keys and values and hands it to a newly created service. tap reads the saved intent
 * of the last posted notification, and tapThroughSplash opens the splash screen with that intent
 * to get the screen it leads to. Further tests cover an already open main screen (which asks
 * before opening a popup), a forced update, a plain push, a main screen without Play services and
 * token registration.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pushes arrive through the app's messaging service, as Firebase hands them over. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void startServer() {
		Host.server();
		InboxTest.reset();
	}

	@After
	public void close() {
		InboxTest.closeMain();
	}

	/** Hands key/value pairs to the app's messaging service as Firebase would. */
	static FCMFirebaseMessagingService receive(String... kv) {
		RemoteMessage.Builder m = new RemoteMessage.Builder("touching@fcm.googleapis.com");
		// Keys and values alternate, so an odd count fails on the last key with an index out of
		// bounds.
		for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
		// A new service is built and created for every message, so onCreate has run before
		// onMessageReceived.
		FCMFirebaseMessagingService s = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
		s.onMessageReceived(m.build());
		return s;
	}

	/** The push data the server sends, handed over as Firebase would. */
	static void receive(JSONObject data) throws Exception {
		List<String> kv = new ArrayList<>();
		for (Iterator<String> k = data.keys(); k.hasNext(); ) {
			String key = k.next();
			kv.add(key);
			// getString turns numbers and booleans into their text, which matches Firebase data,
			// whose values are all strings.
			kv.add(data.getString(key));
		}
		receive(kv.toArray(new String[0]));
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The last notification's tap. */
	static Intent tap() {
		List<Notification> all = notifications();
		// The newest notification is the last in the list; with none posted, index -1 throws. The
		// shadow gives back the intent the PendingIntent wraps.
		return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
	}

	/** Taps the last notification and lets the splash screen lead on; returns the screen it opens. */
	static Intent tapThroughSplash() throws Exception {
		// The splash screen is only set up here; the screen it leads to is taken from
		// Host.nextStarted.
		Robolectric.buildActivity(SplashScreen.class, tap()).setup();
		return Host.nextStarted(5000);
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void eachPushTypeIsNotifiedAndItsTapOpensItsPopup() throws Exception {
		InboxTest.signIn("j46push1");

		receive("push_type", "1", "title", "커피터치", "msg", "새 쿠폰", "content", "케이크 2,000원 할인", "shop_name", "커피터치 청담점",
				"coupon_id", "5001", "multi_place_usable", "true");
		// The notification text is the push's content field, not its msg.
		assertEquals("케이크 2,000원 할인", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent popup = tapThroughSplash();
		assertEquals(PopupCouponActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(5001L, popup.getLongExtra("couponId", 0));
		// multi_place_usable arrives as the string "true" and reaches the coupon popup as a
		// boolean extra.
		assertTrue(popup.getBooleanExtra("multi_place_usable", false));

		receive("push_type", "2", "title", "커피터치", "msg", "새 소식", "content", "영업시간 안내", "shop_name", "커피터치 청담점",
				"popup_title", "영업시간 안내", "extra_2", "밤 10시까지 엽니다.", "extra_3", "", "shop_id", "2", "brand_id", "1");
		popup = tapThroughSplash();
		assertEquals(PopupMessageActivity.class.getName(), popup.getComponent().getClassName());
		// Type 2 carries extra_2 through to the message popup, which shows popup_title as its
		// title.
		assertEquals("밤 10시까지 엽니다.", popup.getStringExtra("extra_2"));
		PopupMessageActivity m = Robolectric.buildActivity(PopupMessageActivity.class, popup).setup().get();
		assertEquals("영업시간 안내", ((TextView) m.findViewById(AppResources.IdRes.message_title)).getText().toString());

		receive("push_type", "3", "title", "커피터치", "msg", "새 이벤트", "content", "봄 신메뉴", "shop_name", "커피터치 청담점",
				"popup_title", "봄 신메뉴", "extra_2", "딸기 라떼 출시", "shop_id", "2", "brand_id", "1");
		popup = tapThroughSplash();
		assertEquals(PopupEventActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("봄 신메뉴", popup.getStringExtra("popup_title"));

		// Type 6 has no popup of its own: its tap opens the shop page for shop_id with selectedBBS
		// set.
		receive("push_type", "6", "title", "커피터치", "msg", "리뷰에 답글", "content", "감사합니다", "shop_id", "2");
		popup = tapThroughSplash();
		assertEquals(HomepageActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(2, popup.getIntExtra("shopId", 0));
		assertTrue(popup.getBooleanExtra("selectedBBS", false));

		receive("push_type", "8", "title", "커피터치", "msg", "3,000원 결제", "content", "터치머니 사용", "target_object_id", "7001");
		popup = tapThroughSplash();
		assertEquals(PopupTouchingmoneyActivity.class.getName(), popup.getComponent().getClassName());
		// Type 8 names no shop_name, so the popup's shop_name is the push title.
		assertEquals("커피터치", popup.getStringExtra("shop_name"));
	}

	@Test
	public void inTheForegroundAPushAsksFirstAndOpensItsPopup() throws Exception {
		InboxTest.signIn("j46push2");
		InboxTest.openMain(0);

		receive("push_type", "2", "title", "커피터치", "msg", "새 소식", "content", "영업시간 안내", "shop_name", "커피터치 청담점",
				"popup_title", "영업시간 안내", "extra_2", "밤 10시까지 엽니다.", "shop_id", "2", "brand_id", "1");
		// The dialog comes after the push, so InboxTest.run(3) runs before the latest dialog is
		// read.
		InboxTest.run(3);
		Dialog ask = ShadowDialog.getLatestDialog();
		// With the main screen open, a push asks a question built from shop_name and the kind of
		// news instead of going straight to its popup.
		assertEquals("커피터치 청담점에서 새 소식이 도착했습니다. 확인하시겠습니까?",
				((TextView) ask.findViewById(AppResources.IdRes.text_message)).getText().toString());
		((AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Intent popup = Host.nextStarted(1000);
		assertEquals(PopupMessageActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("영업시간 안내", popup.getStringExtra("popup_title"));
		// Confirming opens the popup, and the push's notification is removed.
		assertTrue("the notification is cleared", notifications().isEmpty());

		// the next push asks again; a newer one changes what it asks, which stays when the main screen is re-created
		receive("push_type", "3", "title", "커피터치", "msg", "새 이벤트", "content", "봄 신메뉴", "shop_name", "커피터치 청담점",
				"popup_title", "봄 신메뉴", "extra_2", "딸기 라떼 출시", "shop_id", "2", "brand_id", "1");
		InboxTest.run(3);
		// changePopupIntent swaps the pending popup for a type 1 coupon intent. The question is
		// rebuilt from its shop name and the coupon wording.
		PushPopupDialogFragment.getInstance().changePopupIntent(new Intent(RuntimeEnvironment.getApplication(), PopupCouponActivity.class)
				.putExtra("push_type", 1).putExtra("shop_name", "커피터치 역삼점").putExtra("couponId", 5002L));
		String asked = "커피터치 역삼점에서 새 쿠폰이 도착했습니다. 확인하시겠습니까?";
		assertEquals(asked, ((TextView) ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.text_message)).getText().toString());
		// After the main screen is re-created, the fragment's dialog is showing again with the
		// changed question, and confirming it opens coupon 5002.
		InboxTest.opened.recreate();
		InboxTest.run(3);
		ask = PushPopupDialogFragment.getInstance().getDialog();
		assertTrue(ask.isShowing());
		assertEquals(asked, ((TextView) ask.findViewById(AppResources.IdRes.text_message)).getText().toString());
		((AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
		popup = Host.nextStarted(1000);
		assertEquals(PopupCouponActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(5002L, popup.getLongExtra("couponId", 0));
	}

	@Test
	public void withoutPlayServicesMainShowsItsErrorAndAsksForNoToken() throws Exception {
		InboxTest.signIn("j46push3");
		InboxTest.openMain(0);
		// The main screen shows a framework AlertDialog, and no FCM token is kept on the device or
		// as the login's gcm_id.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog && d.isShowing()));
		assertEquals("", MyApplication.getFcmToken());
		synchronized (Host.server().data()) {
			assertEquals("", Host.server().data().login("j46push3").s("gcm_id"));
		}
	}

	@Test
	public void aNewerMinimumVersionForcesTheUpdate() throws Exception {
		InboxTest.signIn("j46push4");
		InboxTest.openMain(0);

		// Here 9.0.0 counts as newer than the app: an uncancelable update dialog appears, and the
		// notification's tap opens only the splash screen, without the touch money flag.
		receive("push_type", "8", "title", "커피터치", "msg", "3,000원 결제", "content", "터치머니 사용", "target_object_id", "7001",
				"min_version", "9.0.0");
		InboxTest.run(3);
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(message(update).startsWith("더 나은 서비스를 위해 새 버전이 출시되어"));
		assertFalse("not closable", shadowOf(update).isCancelable());
		assertFalse("its tap only opens the app", tap().hasExtra("launchPopupTouchingmoney"));
		assertEquals(SplashScreen.class.getName(), tap().getComponent().getClassName());
	}

	@Test
	public void aPlainPushOpensTheInboxOrTheSplashWithoutAUser() throws Exception {
		InboxTest.signIn("j46push5");
		receive("push_type", "0", "title", "커피터치", "msg", "쿠폰 사용", "content", "아메리카노 1잔 무료 쿠폰을 사용했습니다.");
		Intent open = tap();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		InboxTest.main(open);
		// Launching main with a type 0 tap shows page 5 and clears the notifications.
		assertEquals(5, MainActivity.getCurrentPage());
		assertTrue(notifications().isEmpty());
		InboxTest.closeMain();

		// With the user id emptied, a type 12 tap leads to the splash screen instead.
		MyApplication.setUserId("");
		receive("push_type", "12", "title", "터칭", "msg", "안내", "content", "새 기능 안내");
		assertEquals(SplashScreen.class.getName(), tap().getComponent().getClassName());
	}

	@Test
	public void aNewTokenIsRegisteredOnlyForASignedInUser() throws Exception {
		FCMFirebaseMessagingService fcm = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
		fcm.onNewToken("token-before-sign-in");
		// The stored preference is an empty string, not the token delivered before sign-in.
		assertEquals("", MyApplication.getPreferences().getString("pref_fcm_token", null));

		InboxTest.signIn("j46push6");
		fcm.onNewToken("token-of-push6");
		// The token may appear later, so the test polls up to 50 rounds of InboxTest.run(1) before
		// checking the device and the server.
		for (int i = 0; i < 50 && MyApplication.getFcmToken().isEmpty(); i++) InboxTest.run(1);
		assertEquals("token-of-push6", MyApplication.getFcmToken());
		synchronized (Host.server().data()) {
			assertEquals("token-of-push6", Host.server().data().login("j46push6").s("gcm_id"));
		}
	}
}
