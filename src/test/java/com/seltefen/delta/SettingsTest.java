/*
 * Drives the settings page of MainActivity under Robolectric against the stub server from
 * Host.server(), checking what the page shows, which screens its rows start and what the server
 * stores. Each test signs in its own login id, so server accounts do not collide, then opens page
 * 6 through openSettings. tap clicks a view and reads the next intent recorded by the application
 * shadow, so rows are tapped and checked one after another. Server data is read and changed while
 * holding its monitor.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stub.server.J;

/** The settings page (page 6) and the screens its rows lead to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void startServer() {
		// The stub server is obtained before InboxTest.reset, so it exists when the shared test
		// state is reset.
		Host.server();
		InboxTest.reset();
	}

	@After
	public void close() {
		// Closes the main screen InboxTest opened, so the next test does not start with it still
		// open.
		InboxTest.closeMain();
	}

	/** The main screen on its settings page, once the settings have loaded. */
	static MainActivity openSettings() throws Exception {
		MainActivity main = InboxTest.openMain(6);
		// At most 50 turns of InboxTest.run(1) wait for SettingFragment.profileLoaded; the bound
		// keeps a profile that never loads from hanging the test, which then fails on its
		// assertions instead.
		for (int i = 0; i < 50 && !SettingFragment.profileLoaded; i++) InboxTest.run(1);
		// Two more turns run, then every intent started so far is drained, so a later tap sees
		// only the screen its own click opens.
		InboxTest.run(2);
		while (InboxTest.nextStarted() != null) ;
		return main;
	}

	static String text(MainActivity m, int id) {
		// The cast fails if the id names a view that is not a TextView.
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** Taps the row and returns the screen it opens. */
	static Intent tap(MainActivity m, int id) {
		m.findViewById(id).performClick();
		// getNextStartedActivity gives the oldest intent not yet read, or null if none was
		// started, so a row that opens nothing makes callers fail on getComponent or getAction.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * A signed-in user with default settings: the default nickname is 터치 joined to the login id,
	 * so j51set1 gives 터치j51set1, and push starts switched on.
	 */
	@Test
	public void settingsShowTheAccountChangeTheNicknameAndLeadToTheirScreens() throws Exception {
		InboxTest.signIn("j51set1");
		MainActivity main = openSettings();
		assertEquals("터치j51set1", text(main, AppResources.ViewIds.setting_profile_name));
		assertEquals("j51set1", text(main, AppResources.ViewIds.setting_account_userid));
		assertEquals("ver. 2.7.6.0", text(main, AppResources.ViewIds.setting_version_text));
		assertTrue(((Switch) main.findViewById(AppResources.ViewIds.setting_switch_push)).isChecked());

		main.findViewById(AppResources.ViewIds.setting_profile_box).performClick();
		InboxTest.run(1);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(AppResources.IdRes.name)).setText("  단골손님 ");
		((AlertDialog) name).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The entered "  단골손님 " is expected back trimmed; this loop gives the label up to 50 turns
		// to change after the round trip to the server.
		for (int i = 0; i < 50 && !text(main, AppResources.ViewIds.setting_profile_name).equals("단골손님"); i++) InboxTest.run(1);
		assertEquals("단골손님", text(main, AppResources.ViewIds.setting_profile_name));
		// The server's copy of the name is read under the server data's lock.
		synchronized (Host.server().data()) {
			assertEquals("단골손님", Host.server().data().login("j51set1").s("name"));
		}

		// Each tap consumes its own started intent, so the rows are checked strictly in turn, each
		// by the class its intent names.
		assertEquals(ChangePasswordActivity.class.getName(), tap(main, AppResources.ViewIds.setting_account_box_change_password).getComponent().getClassName());
		assertEquals(SettingArchivedMilecardsActivity.class.getName(), tap(main, AppResources.ViewIds.setting_cards_box_membershipcards).getComponent().getClassName());
		assertEquals(SettingRFCardsActivity.class.getName(), tap(main, AppResources.ViewIds.setting_cards_box_touchingcards).getComponent().getClassName());
		assertEquals(WebviewActivity.class.getName(), tap(main, AppResources.ViewIds.setting_function_box_faq).getComponent().getClassName());
		Intent inquiry = tap(main, AppResources.ViewIds.setting_function_box_inquire);
		assertEquals(HomepageTouchingActivity.class.getName(), inquiry.getComponent().getClassName());
		// The inquiry row opens HomepageTouchingActivity with startActivityAtBottom set to true.
		assertTrue(inquiry.getBooleanExtra("startActivityAtBottom", false));
		// The push row opens the system app-notification settings for this package rather than
		// flipping the switch in place.
		Intent notifications = tap(main, AppResources.ViewIds.setting_switch_push_wrapper);
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
		assertEquals("com.seltefen.delta", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
		main.findViewById(AppResources.ViewIds.setting_version).performClick();
		assertEquals("최신 버전입니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(AppResources.ViewIds.setting_version_need_update).getVisibility());
	}

	/**
	 * A nickname made only of spaces is refused with a prompt, and the label keeps the default
	 * name.
	 */
	@Test
	public void aBlankNicknameIsRefused() throws Exception {
		InboxTest.signIn("j51set2");
		MainActivity main = openSettings();
		main.findViewById(AppResources.ViewIds.setting_profile_box).performClick();
		InboxTest.run(1);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(AppResources.IdRes.name)).setText("   ");
		((AlertDialog) name).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(InboxTest.shown("닉네임을 입력해 주세요."));
		assertEquals("터치j51set2", text(main, AppResources.ViewIds.setting_profile_name));
	}

	/**
	 * With push off both on the server and in the preferences, opening page 6 still shows the
	 * switch on and sets both back to true.
	 */
	@Test
	public void thePushSwitchFollowsTheNotificationChannel() throws Exception {
		InboxTest.signIn("j51set3");
		synchronized (Host.server().data()) {
			Host.server().data().login("j51set3").p("push", false);
		}
		MyApplication.getPreferences().edit().putBoolean(SettingFragment.KEY_PREF_PUSH, false).commit();
		Switch push = InboxTest.openMain(6).findViewById(AppResources.ViewIds.setting_switch_push);
		assertTrue(push.isChecked());
		// Up to 50 turns wait for the server's push flag to read true again.
		for (int i = 0; i < 50 && !Host.server().data().login("j51set3").b("push"); i++) InboxTest.run(1);
		assertTrue("turned back on at the server", Host.server().data().login("j51set3").b("push"));
		assertTrue(MyApplication.getPreferences().getBoolean(SettingFragment.KEY_PREF_PUSH, false));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A channel named 터칭 기본 알림 at IMPORTANCE_NONE stands for the user blocking it; the pause
		// and resume of the screen make the switch read off.
		nm.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_NONE));
		InboxTest.opened.pause().resume();
		assertFalse("the user blocked the channel", push.isChecked());
	}

	@Test
	public void aNewerVersionIsMarkedAndItsRowOpensTheStore() throws Exception {
		InboxTest.signIn("j51set4");
		J info = (J) Host.server().data().config.get("app_info");
		synchronized (Host.server().data()) {
			info.p("version", "2.8.0.0");
		}
		try {
			MainActivity main = openSettings();
			assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.setting_version_need_update).getVisibility());
			assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.setting_version_exclamation).getVisibility());
			// The version row then starts a market URI with this package's id.
			assertEquals("market://details?id=com.seltefen.delta", tap(main, AppResources.ViewIds.setting_version).getDataString());
		} finally {
			synchronized (Host.server().data()) {
				info.p("version", "2.7.6.0");
			}
		}
	}

	/**
	 * A user id with the ka_ prefix is labelled as signed up that way, and the change-password row
	 * is hidden.
	 */
	@Test
	public void aKakaoAccountIsLabelledSoAndHasNoPasswordToChange() throws Exception {
		InboxTest.signIn("j51set5");
		MyApplication.setFbUserId("ka_5151");
		MainActivity main = openSettings();
		assertEquals("Kakao로 가입", text(main, AppResources.ViewIds.setting_account_userid));
		assertEquals(View.GONE, main.findViewById(AppResources.ViewIds.setting_account_box_change_password).getVisibility());
	}

	/**
	 * Once setSystemFeature reports NFC, the NFC row is visible and its wrapper opens the system
	 * NFC settings.
	 */
	@Test
	public void anNfcPhoneShowsTheNfcRowLeadingToItsSettings() throws Exception {
		InboxTest.signIn("j51set7");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainActivity main = openSettings();
		assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.setting_function_box_nfc).getVisibility());
		assertEquals(Settings.ACTION_NFC_SETTINGS, tap(main, AppResources.ViewIds.setting_switch_nfc_wrapper).getAction());
	}
}
