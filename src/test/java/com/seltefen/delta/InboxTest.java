package com.seltefen.delta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	@Before
	public void startServer() {
		Host.server();
	}

	/** The app keeps these in statics, which outlive one test's application. */
	static void reset() {
		MyApplication.getPreferences().edit().clear().commit();
		ApiClient.authToken = null;
		ApiClient.termsPending = false;
	}

	static String signIn(String id) throws Exception {
		assertTrue(ApiClient.signUp(id, "secret123"));
		assertTrue(ApiClient.setUserProfile("터치" + id, "19900105", "2"));
		MyApplication.setToken(ApiClient.authToken);
		MyApplication.setUserId(id);
		MyApplication.setPhoneNumber("01012345678");
		return ApiClient.authToken;
	}

	/** The texts of the visible views under v, one a line. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
			b.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The texts of the latest dialog. */
	static String dialog() {
		return texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static void run(int n) throws InterruptedException { for (int i = 0; i < n; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); } }

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		String token = signIn("inbox1");
		System.out.println(Host.server().call("POST", "/reader/touch?auth_token=" + token + "&shop_id=2", ""));
		ApiClient.logInAuto();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchFrom", "fromSplash")).setup();
		run(10);
		android.widget.TextView badge = c.get().findViewById(AppResources.IdRes.actionbar_info_badge_text);
		System.out.println("badge " + badge.getText() + " vis " + badge.getVisibility());
		MainActivity.setPage(5, false);
		run(30);
		androidx.viewpager.widget.ViewPager vp = c.get().findViewById(app.res.ViewIds.viewPager);
		View page = ((androidx.fragment.app.FragmentPagerAdapter) vp.getAdapter()).getItem(5).getView();
		RecyclerView rv = page.findViewById(AppResources.IdRes.recyclerview);
		System.out.println("items " + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()) + " children " + rv.getChildCount());
		for (int i = 0; i < rv.getChildCount(); i++) {
			rv.getChildAt(i).performClick();
			Intent n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println(i + " -> " + (n == null ? null : n.getComponent().getShortClassName() + " " + n.getExtras()) + " page " + MainActivity.getCurrentPage());
			MainActivity.setPage(5, false);
		}
		MainActivity.setPage(6, false);
		run(20);
		System.out.println("badge " + badge.getText() + " vis " + badge.getVisibility());
		Intent n;
		while ((n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("started " + n);
		c.get().findViewById(AppResources.ViewIds.setting_function_box_inquire).performClick();
		n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<HomepageTouchingActivity> h = Robolectric.buildActivity(HomepageTouchingActivity.class, n).setup();
		run(30);
		System.out.println("touching title " + ((android.widget.TextView) h.get().findViewById(AppResources.IdRes.actionbar_title)).getText());
	}
}
