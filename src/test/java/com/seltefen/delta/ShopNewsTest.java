/*
 * Checks the shop message and event popups against the stub server, opened directly by id or from
 * a push notification through the splash screen, and the event's path to sharing on Facebook.
 * Sign-in and the start, text, next and until helpers come from ShopsPageTest and Host. tapPush
 * builds the FCM service, feeds it one message and returns the intent saved in the newest posted
 * notification; the test hands that intent to SplashScreen and then follows it to the popup.
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static com.seltefen.delta.ShopsPageTest.signIn;
import static com.seltefen.delta.ShopsPageTest.start;
import static com.seltefen.delta.ShopsPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shop messages and events, opened by id or from a push, and shared to Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShopNewsTest {

	@Before
	public void signInFirst() throws Exception {
		// Every test here starts from a newly signed-up account.
		signIn();
	}

	@Test
	public void messageByIdWithPhotoAndHome() throws Exception {
		// Message 401 is loaded by id and until polls until its title arrives. It has no share
		// button, its photo opens the viewer on the message's image, and its home button opens
		// brand 1 with the my-card button disabled.
		PopupMessageActivity message = start(PopupMessageActivity.class, new Intent().putExtra("messageId", 401L).putExtra("shop_name", "커피터치 청담점"));
		until("message", () -> "영업시간 안내".equals(text(message, R.id.message_title)));
		assertEquals("새소식 - 커피터치 청담점", text(message, R.id.actionbar_title));
		assertEquals("밤 10시까지 엽니다.", text(message, R.id.message_content));
		assertEquals(View.GONE, message.findViewById(R.id.btn_fb_share).getVisibility());
		message.findViewById(R.id.message_image).performClick();
		assertTrue(next(HomepagePhotoActivity.class).getStringArrayExtra("imageUrls")[0].endsWith("/images/message401.jpg"));
		message.findViewById(R.id.btn_go_home).performClick();
		Intent brand = next(BrandActivity.class);
		assertEquals(1, brand.getIntExtra("brandId", 0));
		assertTrue(brand.getBooleanExtra("disableMyCardButton", false));
	}

	@Test
	public void eventByIdSharedToFacebook() throws Exception {
		// Event 302 belongs to brand 2 and its link ends in /shops/4.
		PopupEventActivity event = start(PopupEventActivity.class, new Intent().putExtra("eventId", 302L).putExtra("shop_name", "빵굽는마을 신사점"));
		until("event", () -> "주말 할인".equals(text(event, R.id.event_title)));
		assertTrue(text(event, R.id.event_link).endsWith("/shops/4"));
		event.findViewById(R.id.btn_go_home).performClick();
		assertEquals(2, next(BrandActivity.class).getIntExtra("brandId", 0));

		event.findViewById(R.id.btn_fb_share).performClick();
		// Sharing starts FBMainActivity with fbPostType 2 and content that begins with the title,
		// a blank line, the body and another blank line.
		Intent share = next(FBMainActivity.class);
		assertEquals(2, share.getIntExtra("fbPostType", 0));
		assertTrue(share.getStringExtra("fbShareContent").startsWith("주말 할인\n\n주말 빵 10% 할인\n\n"));
		FBMainActivity fb = start(FBMainActivity.class, share);
		assertEquals("페이스북에 공유", text(fb, R.id.actionbar_title));
		// Pressing login in the share screen starts the Facebook SDK's own login activity.
		fb.findViewById(R.id.login_button).performClick();
		assertEquals("com.facebook.FacebookActivity", Host.nextStarted(5000).getComponent().getClassName());
	}

	/** What the FCM service would post for this push, tapped: the intent its notification opens. */
	static Intent tapPush(Map<String, String> data) throws Exception {
		// A new service instance is built on each call, and the map goes in as the RemoteMessage's
		// data payload.
		FCMFirebaseMessagingService fcm = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// The newest notification is the last one in the list, so each call reads its own push's
		// intent; with no notification posted, get(-1) throws.
		return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
	}

	/**
	 * The first push has push_type 2 and leads to a message popup, the second has push_type 3 and
	 * leads to an event popup. The asserted texts match each push's popup_title and extra_2, and
	 * the event, which carries a link in extra_3, shows the share button.
	 */
	@Test
	public void pushesOpenTheMessageAndTheEventThroughTheSplash() throws Exception {
		Intent tap = tapPush(Map.of("push_type", "2", "title", "커피터치", "msg", "새소식", "content", "영업시간 안내", "shop_name", "커피터치 청담점",
				"popup_title", "영업시간 안내", "extra_2", "밤 10시까지 엽니다.", "extra_3", "", "shop_id", "2", "brand_id", "1"));
		Robolectric.buildActivity(SplashScreen.class, tap).setup();
		Intent popup = next(PopupMessageActivity.class);
		PopupMessageActivity message = start(PopupMessageActivity.class, popup);
		assertEquals("영업시간 안내", text(message, R.id.message_title));
		assertEquals("밤 10시까지 엽니다.", text(message, R.id.message_content));

		tap = tapPush(Map.of("push_type", "3", "title", "빵굽는마을", "msg", "새소식", "content", "주말 할인", "shop_name", "빵굽는마을 신사점",
				"popup_title", "주말 할인", "extra_2", "주말 빵 10% 할인", "extra_3", "https://www.appserver.example/shops/4", "shop_id", "4", "brand_id", "2"));
		Robolectric.buildActivity(SplashScreen.class, tap).setup();
		PopupEventActivity event = start(PopupEventActivity.class, next(PopupEventActivity.class));
		assertEquals("주말 할인", text(event, R.id.event_title));
		assertEquals(View.VISIBLE, event.findViewById(R.id.btn_fb_share).getVisibility());
	}
}
