package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J51: the settings page (page 6) and the screens its rows lead to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void startServer() {
		Host.server();
		InboxTest.reset();
	}

	/** The main screen on its settings page, once the settings have loaded. */
	static MainActivity openSettings() throws Exception {
		ApiClient.logInAuto();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchFrom", "fromSplash").putExtra("startPage", 6)).setup().get();
		for (int i = 0; i < 50 && !SettingFragment.profileLoaded; i++) InboxTest.run(1);
		InboxTest.run(2);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		return main;
	}

	static String text(MainActivity m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** Taps the row and returns the screen it opens. */
	static Intent tap(MainActivity m, int id) {
		m.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void settingsShowTheAccountChangeTheNicknameAndLeadToTheirScreens() throws Exception {
		InboxTest.signIn("j51set1");
		SettingFragment.profileLoaded = false;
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
		for (int i = 0; i < 50 && !text(main, AppResources.ViewIds.setting_profile_name).equals("단골손님"); i++) InboxTest.run(1);
		assertEquals("단골손님", text(main, AppResources.ViewIds.setting_profile_name));
		synchronized (Host.server().data()) {
			assertEquals("단골손님", Host.server().data().login("j51set1").s("name"));
		}

		assertEquals(ChangePasswordActivity.class.getName(), tap(main, AppResources.ViewIds.setting_account_box_change_password).getComponent().getClassName());
		assertEquals(SettingArchivedMilecardsActivity.class.getName(), tap(main, AppResources.ViewIds.setting_cards_box_membershipcards).getComponent().getClassName());
		assertEquals(SettingRFCardsActivity.class.getName(), tap(main, AppResources.ViewIds.setting_cards_box_touchingcards).getComponent().getClassName());
		assertEquals(WebviewActivity.class.getName(), tap(main, AppResources.ViewIds.setting_function_box_faq).getComponent().getClassName());
		Intent inquiry = tap(main, AppResources.ViewIds.setting_function_box_inquire);
		assertEquals(HomepageTouchingActivity.class.getName(), inquiry.getComponent().getClassName());
		assertTrue(inquiry.getBooleanExtra("startActivityAtBottom", false));
		Intent notifications = tap(main, AppResources.ViewIds.setting_switch_push_wrapper);
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
		assertEquals("com.seltefen.delta", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
		main.findViewById(AppResources.ViewIds.setting_version).performClick();
		assertEquals("최신 버전입니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(AppResources.ViewIds.setting_version_need_update).getVisibility());
	}
}
