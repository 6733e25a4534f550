package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.server.J;

/** J47: the notice image the server names pops up once the dashboard has loaded. */
@RunWith(RobolectricTestRunner.class)
public class NoticePopupTest {
	String notice;

	@Before
	public void postNotice() {
		InboxTest.reset();
		J config = Host.server().data().config;
		synchronized (Host.server().data()) {
			notice = "https://www.appserver.example/images/notice" + System.nanoTime() + ".jpg";
			config.p("notice_img_url", notice).p("notice_link", "shop://2");
		}
	}

	@After
	public void takeNoticeDown() {
		synchronized (Host.server().data()) {
			Host.server().data().config.p("notice_img_url", "").p("notice_link", "");
		}
	}

	/** Starts each SplashService the app asked for, as Android would. */
	static void services() {
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (s.getComponent() != null && s.getComponent().getClassName().equals(SplashService.class.getName()))
				Robolectric.buildService(SplashService.class, s).create().startCommand(0, 1);
	}

	/** Launches the app and waits until the dashboard has loaded; returns the notice popup it starts, or null. */
	static Intent openMain() throws Exception {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent main = Host.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		services();
		Robolectric.buildActivity(MainActivity.class, main).setup();
		for (int i = 0; i < 80 && !AppState.dataLoaded; i++) InboxTest.run(1);
		assertTrue(AppState.dataLoaded);
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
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
		for (int i = 0; i < 50 && !(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) InboxTest.run(1);
		assertTrue("the image is shown", image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		image.performClick();
		assertTrue(a.isFinishing());
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(HomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(2, shop.getIntExtra("shopId", 0));

		assertNotNull("not dismissed for good: shown again", openMain());
		a = Robolectric.buildActivity(NoticePopupDialogActivity.class, popup).setup().get();
		a.findViewById(AppResources.IdRes.notice_popup_stop_show_text).performClick();
		((ViewGroup) a.findViewById(AppResources.IdRes.rootView)).getChildAt(0).performClick();
		assertTrue(a.isFinishing());
		assertNull("dismissed for good", openMain());
	}
}
