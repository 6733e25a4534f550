/*
 * Drives the account flows end to end under Robolectric: each test seeds the stub server through
 * Host, starts real activities with prepared intents, clicks and types as a user would, then
 * checks the screen the app asks for next and the records left on the server. Its static helpers
 * are also imported by AccountRulesTest, so how they behave holds for both classes. Preferences
 * and static fields keep app state across tests in this JVM, which is why fresh() runs before each
 * one. Reads and changes of the server's data are made while holding the lock of api().
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.Api;
import stub.server.J;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.kakao.sdk.user.UserApiClient;

/** The account jobs, each from the screen the user starts it on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Runs before every test, so no test sees the preferences, cached token or Kakao account
	 * another one left.
	 */
	@Before
	public void reset() {
		fresh();
	}

	// ---- helpers shared with AccountRulesTest ----

	/** A fresh install: the preferences and the token ApiClient caches (both outlive a test in this JVM) emptied, no Kakao account. */
	static void fresh() {
		Host.server();
		// commit() writes synchronously, unlike apply(), so the cleared preferences are in place
		// before the test's first read.
		MyApplication.getPreferences().edit().clear().commit();
		// The cached token is kept outside the preferences, so clearing them alone would leave it
		// set.
		ApiClient.authToken = null;
		UserApiClient.clearAccount();
	}

	static Api api() { return Host.server().data(); }

	/** A new id account on the server; returns its token. */
	static String signUp(String id, String pw, String tel) throws Exception {
		// Signs up through the same HTTP endpoint the app uses and reads the token from the JSON
		// reply. The body is not URL-encoded, so id and pw must be plain characters with no '&' or
		// '='.
		String token = new JSONObject(Host.server().call("POST", "/m/users/signup", "login_id=" + id + "&password=" + pw + "&password_confirm=" + pw)).getString("token");
		// The signup request carries no phone, name, birth or gender, so they are written straight
		// onto the stored record; each p(...) returns the record, which lets the calls chain.
		synchronized (api()) { api().login(id).p("tel", tel).p("name", "이름").p("birth", "1990-01-01").p("gender", 1); }
		return token;
	}

	/** Signs the app in as that account, as log-in and phone verification leave it. */
	static void useAccount(String id, String token, String tel) {
		MyApplication.setUserId(id);
		MyApplication.setToken(token);
		MyApplication.setPhoneNumber(tel);
		// Dropped so no token cached earlier in the test outlives the switch to this account.
		ApiClient.authToken = null;
	}

	/** How many of the server's records (cards, coupons, ...) belong to that id. */
	static long owned(java.util.List<J> records, String id) {
		// Records refer to their user by the numeric "id", not by the login id, so the login id is
		// mapped first; an unknown login id makes login() return null and this line throw.
		long user = api().login(id).l("id");
		return records.stream().filter(j -> j.l("user") == user).count();
	}

	/** The last start of SplashService the app asked for (other libraries start services of their own). */
	static Intent splashService() {
		// getNextStartedService() removes one queued start per call. The loop empties the queue
		// and keeps the last SplashService start, so a later call sees only starts made after this
		// one.
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashService.class.getName())) found = i;
		assertNotNull("SplashService not started", found);
		return found;
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setClass aims the given intent at c, so an intent captured by next(...) becomes the
		// started activity's own intent; setup() then carries the activity through create, start,
		// resume and visible.
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/**
	 * The id must name an EditText; setText fires its text watchers the same way typing does.
	 */
	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	/** Clicks a view the user can see. */
	static void click(Activity a, int id) {
		// The view passes through StartTest.seen first; performClick then runs the click listener
		// at once on this thread.
		StartTest.seen(a.findViewById(id)).performClick();
	}

	/** Checks that the app starts no screen of its own within ms (system screens such as permission requests aside). */
	static void noScreen(long ms) throws InterruptedException {
		// Each intent started within the window is checked: an implicit intent has a null
		// component and passes, an explicit one fails the test with its description.
		for (Intent i; (i = Host.nextStarted(ms)) != null; ) assertNull("started " + i, i.getComponent());
	}

	/**
	 * The alert that alert() last returned, so the next call waits for a new dialog instead of
	 * returning the same one twice.
	 */
	private static Dialog seen;

	/** The message of the next alert the app shows (the app's alerts are AppCompat ones; progress dialogs are passed over). */
	static String alert() throws InterruptedException {
		// Waits until the newest dialog is an AppCompat alert, is not the one already read and is
		// showing; a progress dialog or the previous alert keeps it waiting.
		until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog() != seen
				&& ShadowDialog.getLatestDialog().isShowing());
		seen = ShadowDialog.getLatestDialog();
		TextView message = seen.findViewById(android.R.id.message);
		// An alert with no message view yields "" instead of failing, so an alert with only a
		// title compares as empty.
		return message == null ? "" : message.getText().toString();
	}

	/** Presses a button of the newest dialog. */
	static void answer(int which) {
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling the main looper runs what the click posted, such as the dismissal or the start of
		// the next screen, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- log in or sign up with Kakao ----

	@Test
	public void kakaoSignInMakesANewAccountThroughTheProfile() throws Exception {
		// Signs the Kakao stub in; account number 7001 reaches the app as the social id "ka_7001",
		// as the extras below show.
		UserApiClient.setAccount(7001L, "kim@kakao.example", "김카카오");
		TouchingGuideActivity guide = start(TouchingGuideActivity.class, new Intent().putExtra("showLastPage", true));
		// Runs what the guide posted during setup before its button is looked up and clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(guide, R.id.btn_register_kakao);
		Intent profile = next(ProfileActivity.class);
		assertEquals("kakao", profile.getStringExtra("social_type"));
		assertEquals("ka_7001", profile.getStringExtra("social_id"));
		assertEquals("김카카오", profile.getStringExtra("name"));
		// A Kakao id the server does not know yet gives passProfile false, so the form below has
		// to be filled in; a known id skips it (see AccountRulesTest).
		assertFalse(profile.getBooleanExtra("passProfile", false));

		ProfileActivity form = start(ProfileActivity.class, profile);
		assertEquals("김카카오", ((EditText) form.findViewById(R.id.profile_name)).getText().toString());
		click(form, R.id.profile_birthday);
		// The birthday click opens a date picker; idling shows it, and the positive button accepts
		// its default date, which the stored birth is checked against below.
		shadowOf(Looper.getMainLooper()).idle();
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue("the gender choices keep a gap", form.findViewById(R.id.profile_gender_female).getLeft() > form.findViewById(R.id.profile_gender_male).getRight());
		// Female is stored as gender 1; the male button stores 2, as the settings profile test
		// shows.
		click(form, R.id.profile_gender_female);
		click(form, R.id.register_checkbox_terms);
		click(form, R.id.register_checkbox_policy);
		click(form, R.id.profile_button_complete);
		next(VerifyPhoneNumberActivityFirst.class);
		J user;
		synchronized (api()) { user = api().login("ka_7001"); }
		assertEquals("kakao", user.s("social_type"));
		assertEquals("김카카오", user.s("name"));
		assertEquals(1, user.i("gender"));
		// The picker's date uses dots and the server keeps dashes, so a default of "1990.01.01" is
		// expected as "1990-01-01".
		assertEquals(DatePickerFragment.defaultCalendarString().replace('.', '-'), user.s("birth"));
		// The social id becomes both the Fb user id and the login id, and the token the app now
		// holds maps on the server to this same record.
		assertEquals("ka_7001", MyApplication.getFbUserId());
		assertEquals("ka_7001", MyApplication.getLoginId());
		assertEquals(user, api().tokens.get(MyApplication.getToken()));
	}

	@Test
	public void kakaoSignInWithNoAccountStaysOnTheGuide() throws Exception {
		TouchingGuideActivity guide = start(TouchingGuideActivity.class, new Intent().putExtra("showLastPage", true));
		shadowOf(Looper.getMainLooper()).idle();
		click(guide, R.id.btn_register_kakao);
		// With no Kakao account set, the click must start none of the app's screens within a
		// second, and the guide has to stay open.
		noScreen(1000);
		assertFalse(guide.isFinishing());
	}

	// ---- merge accounts ----

	@Test
	public void pendingMergeFromSplashMovesTheOldIdsCardsAndCoupons() throws Exception {
		// Two accounts share one phone number: the old one collects a card through getcard_v2, and
		// the app is signed in as the new one with the old id queued for merging.
		String old = signUp("mrgold", "oldpass1", "01055550001");
		Host.server().call("POST", "/m/shops/2/getcard_v2", "auth_token=" + old);
		String now = signUp("mrgnew", "newpass1", "");
		useAccount("mrgnew", now, "01055550001");
		MyApplication.setIdToMerge("mrgold");

		// Starting the splash screen with a merge id pending must send the app to
		// MergeAccountAuthActivity, whose captured intent is then replayed.
		Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup();
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, next(MergeAccountAuthActivity.class));
		assertTrue(((TextView) merge.findViewById(R.id.text_show_id)).getText().toString().contains("아이디(mrgold)가 존재합니다"));
		// An empty id and then an empty password each stop the merge with their own alert, and the
		// id is checked first.
		click(merge, R.id.btn_merge);
		assertEquals("아이디를 입력해주세요.", alert());
		type(merge, R.id.login_dialog_id, "mrgold");
		click(merge, R.id.btn_merge);
		assertEquals("비밀번호를 입력해주세요.", alert());
		type(merge, R.id.login_dialog_password, "oldpass1");
		click(merge, R.id.btn_merge);
		// A successful merge opens MainActivity marked as launched from the splash, clears the
		// pending merge id and asks for the merge status to be checked.
		assertEquals("fromSplash", next(MainActivity.class).getStringExtra("launchFrom"));
		assertEquals("", MyApplication.getIdToMerge());
		assertTrue(MyApplication.shouldCheckMergeAccountStatus());
		synchronized (api()) {
			// The old login id no longer resolves, and its cards and coupons now count under the
			// new account.
			assertNull(api().login("mrgold"));
			assertEquals(2, owned(api().cards, "mrgnew"));
			assertEquals(1, owned(api().coupons, "mrgnew"));
		}

		// The app asked for SplashService in startMode 1. Running that start by hand lets the
		// service do its check, which has to end by clearing the status flag.
		Intent service = splashService();
		assertEquals(1, service.getIntExtra("startMode", 0));
		Robolectric.buildService(SplashService.class, service).create().startCommand(0, 1);
		until(() -> !MyApplication.shouldCheckMergeAccountStatus());
		AppState.dataLoaded = true;
	}

	@Test
	public void kakaoMergeTakesTheKakaoAccountsCards() throws Exception {
		// social_signin creates the Kakao account on the server; the name is URL-encoded because
		// the form body carries non-ASCII text.
		String kakao = new JSONObject(Host.server().call("POST", "/m/users/social_signin", "social_type=kakao&social_id=ka_7002&name=" + java.net.URLEncoder.encode("카카오", "UTF-8"))).getString("token");
		Host.server().call("POST", "/m/shops/4/getcard_v2", "auth_token=" + kakao);
		useAccount("mrgkakao", signUp("mrgkakao", "pass1234", ""), "01055550002");
		// For a Kakao merge, the id to merge holds the account's display name and the social type
		// picks the Kakao path; the stub is signed in as the matching account 7002.
		MyApplication.setIdToMerge("카카오");
		MyApplication.setSocialTypeToMerge("kakao");
		UserApiClient.setAccount(7002L, "k@kakao.example", "카카오");

		// An empty intent makes the screen take everything from the merge state stored in the
		// application.
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		assertTrue(((TextView) merge.findViewById(R.id.text_show_id)).getText().toString().contains("kakao 계정(카카오)이 존재합니다"));
		// No id or password is typed: the Kakao login takes their place, and one click finishes
		// the merge.
		click(merge, R.id.btn_merge);
		next(MainActivity.class);
		assertEquals("", MyApplication.getSocialTypeToMerge());
		synchronized (api()) {
			assertNull(api().login("ka_7002"));
			assertEquals(2, owned(api().cards, "mrgkakao"));
		}
	}

	@Test
	public void aCancelledKakaoLoginLetsTheMergeBeTriedAgain() throws Exception {
		Host.server().call("POST", "/m/users/social_signin", "social_type=kakao&social_id=ka_7003&name=k");
		useAccount("mrgretry", signUp("mrgretry", "pass1234", ""), "01055550005");
		MyApplication.setIdToMerge("k");
		MyApplication.setSocialTypeToMerge("kakao");
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		// This first click runs with no Kakao account, so the Kakao login fails.
		click(merge, R.id.btn_merge);
		UserApiClient.setAccount(7003L, "r@kakao.example", "k");
		// Once an account exists, a second click must still finish the merge, so the failed
		// attempt has to leave the button usable.
		click(merge, R.id.btn_merge);
		next(MainActivity.class);
	}

	@Test
	public void skippingTheMergeKeepsBothAccounts() throws Exception {
		// Both accounts carry the same number, and mrgkeep, the older one, is the one queued for
		// merging.
		signUp("mrgkeep", "keep1234", "01055550003");
		useAccount("mrgskip", signUp("mrgskip", "skip1234", ""), "01055550003");
		MyApplication.setIdToMerge("mrgkeep");

		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		// Passing asks for confirmation first, and only the positive answer moves on.
		click(merge, R.id.btn_pass);
		assertTrue(alert().startsWith("지금 넘어가시면 기존 가입된 ID의 적립내역을 통합할 수 없습니다."));
		answer(Dialog.BUTTON_POSITIVE);
		next(MainActivity.class);
		// Skipping clears the merge id without asking for a status check, still starts
		// SplashService in mode 1, and leaves the old account on the server.
		assertEquals("", MyApplication.getIdToMerge());
		assertFalse(MyApplication.shouldCheckMergeAccountStatus());
		assertEquals(1, splashService().getIntExtra("startMode", 0));
		synchronized (api()) { assertNotNull(api().login("mrgkeep")); }
	}

	@Test
	public void facebookMergeHandsOverToTheFacebookLogin() throws Exception {
		useAccount("mrgfb", signUp("mrgfb", "fbfb1234", ""), "01055550004");
		MyApplication.setIdToMerge("페북");
		MyApplication.setSocialTypeToMerge("facebook");
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		click(merge, R.id.btn_merge);
		// A facebook merge hands the click over to the Facebook SDK's own login activity; the test
		// stops at that hand-off.
		next(com.facebook.FacebookActivity.class);
	}

	// ---- the screen phone verification opens for a number registered to a social account ----

	@Test
	public void leadSocialLoginOffersReLoginOrGoingOn() throws Exception {
		// socialType and socialName fill the guide text, with the type shown capitalised: "kakao"
		// appears as "Kakao".
		Intent lead = new Intent().putExtra("socialType", "kakao").putExtra("socialName", "카카오친구");
		LeadSocialLoginActivity screen = start(LeadSocialLoginActivity.class, lead);
		assertTrue(((TextView) screen.findViewById(R.id.text_guide)).getText().toString().startsWith("인증하신 번호로 가입된 Kakao 계정(카카오친구)이 존재합니다."));
		click(screen, R.id.btn_relogin);
		assertTrue(next(TouchingGuideActivity.class).getBooleanExtra("showLastPage", false));

		// A new instance is started for the second button, so each button is tried from the
		// screen's initial state.
		screen = start(LeadSocialLoginActivity.class, lead);
		click(screen, R.id.btn_go);
		assertEquals("fromSplash", next(MainActivity.class).getStringExtra("launchFrom"));
		assertEquals(1, splashService().getIntExtra("startMode", 0));
		assertTrue(screen.isFinishing());
	}

	// ---- find my ID by SMS ----

	@Test
	public void findIdBySms() throws Exception {
		// findme is registered under the number typed below, so the server can find it by phone.
		signUp("findme", "find1234", "01066660001");
		LoginDialogActivity login = start(LoginDialogActivity.class, new Intent());
		click(login, R.id.login_dialog_find_id);
		FindIDAskPhoneNumberActivity ask = start(FindIDAskPhoneNumberActivity.class, next(FindIDAskPhoneNumberActivity.class));
		assertEquals("휴대폰 번호", ((EditText) ask.findViewById(R.id.verify_phone_number)).getHint().toString());
		type(ask, R.id.verify_phone_number, "01066660001");
		assertEquals("인증문자 받기", StartTest.seen((TextView) ask.findViewById(R.id.verify_phone_button_send)).getText().toString());
		click(ask, R.id.verify_phone_button_send);
		Intent confirm = next(FindIDConfirmSMSActivity.class);
		assertEquals("01066660001", confirm.getStringExtra("phoneNumber"));
		FindIDConfirmSMSActivity sms = start(FindIDConfirmSMSActivity.class, confirm);
		// The code reaches the server only after the confirm screen has started, so the test waits
		// for it before typing it back.
		until(() -> Host.server().smsCode("01066660001") != null);
		assertEquals("인증번호", ((EditText) sms.findViewById(R.id.verify_phone_number)).getHint().toString());
		type(sms, R.id.verify_phone_number, Host.server().smsCode("01066660001"));
		click(sms, R.id.verify_phone_button_send);
		Intent done = next(FindIDCompleteActivity.class);
		// The found id goes to the complete screen in the foundId extra, and that screen shows it
		// inside its sentence.
		assertEquals("findme", done.getStringExtra("foundId"));
		FindIDCompleteActivity complete = start(FindIDCompleteActivity.class, done);
		assertEquals("고객님의 터칭 아이디는\nfindme입니다.", ((TextView) complete.findViewById(R.id.text_show_id)).getText().toString());
		click(complete, R.id.btn_confirm);
		// Confirming returns to the guide with showLastPage set.
		assertTrue(next(TouchingGuideActivity.class).getBooleanExtra("showLastPage", false));
	}

	// ---- reset my password by SMS ----

	@Test
	public void resetPasswordBySmsThenOnlyTheNewOneLogsIn() throws Exception {
		signUp("forgot", "oldpw123", "01066660002");
		LoginDialogActivity login = start(LoginDialogActivity.class, new Intent());
		click(login, R.id.login_dialog_find_password);
		FindPasswordAskPhoneNumberActivity ask = start(FindPasswordAskPhoneNumberActivity.class, next(FindPasswordAskPhoneNumberActivity.class));
		type(ask, R.id.find_password_id, "forgot");
		type(ask, R.id.find_password_number, "01066660002");
		click(ask, R.id.verify_phone_button_send);
		Intent confirm = next(FindPasswordConfirmSMSActivity.class);
		assertEquals("forgot", confirm.getStringExtra("userId"));
		// activityCaller names the screen that began the reset, and the flow returns there at its
		// end.
		assertEquals(LoginDialogActivity.class.getName(), confirm.getStringExtra("activityCaller"));
		FindPasswordConfirmSMSActivity sms = start(FindPasswordConfirmSMSActivity.class, confirm);
		until(() -> Host.server().smsCode("01066660002") != null);
		// The code is not typed. It arrives the way SMS Retriever delivers it: a SUCCESS status
		// plus a message with the code inside, which the screen must pull out into the field.
		Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
				.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "[터칭] 인증번호 " + Host.server().smsCode("01066660002") + " 를 입력해주세요.");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // Play services holds it
		RuntimeEnvironment.getApplication().sendBroadcast(retrieved);
		// Idling delivers the broadcast to the screen's receiver on the main thread, so the field
		// is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Host.server().smsCode("01066660002"), ((EditText) sms.findViewById(R.id.verify_phone_number)).getText().toString());
		click(sms, R.id.verify_phone_button_send);
		FindPasswordChangePasswordActivity change = start(FindPasswordChangePasswordActivity.class, next(FindPasswordChangePasswordActivity.class));
		StartTest.barOnTop(change, change.findViewById(R.id.password_new));
		type(change, R.id.password_new, "newpw123");
		type(change, R.id.password_new_confirm, "newpw123");
		StartTest.masked(change, R.id.password_new, R.id.password_new_confirm);
		click(change, R.id.btn_change_password);
		FindPasswordCompleteActivity complete = start(FindPasswordCompleteActivity.class, next(FindPasswordCompleteActivity.class));
		assertEquals("새 비밀번호로 변경되었습니다.", StartTest.seen((TextView) complete.findViewById(R.id.text_show_result)).getText().toString());
		click(complete, R.id.verify_phone_button_complete);
		next(LoginDialogActivity.class);
		// After the reset, a real log-in call refuses the old password and accepts the new one.
		assertFalse(ApiClient.logIn("forgot", "oldpw123"));
		assertTrue(ApiClient.logIn("forgot", "newpw123"));
	}

	// ---- the settings page: change password, log out, delete the account ----

	/** MainActivity opened on the settings page, as the drawer's settings button leaves it. */
	static MainActivity settings() throws InterruptedException {
		// Cleared first, so the wait below cannot pass on a value an earlier test left set.
		SettingFragment.profileLoaded = false;
		// startPage picks the page MainActivity opens on, and launchFrom matches what the splash
		// path passes.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("launchFrom", "fromSplash").putExtra("startPage", 6));
		until(() -> SettingFragment.profileLoaded);
		return main;
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		useAccount("chpw", signUp("chpw", "before12", "01077770001"), "01077770001");
		MainActivity main = settings();
		click(main, R.id.setting_account_box_change_password);
		ChangePasswordActivity change = start(ChangePasswordActivity.class, next(ChangePasswordActivity.class));
		StartTest.barOnTop(change, change.findViewById(R.id.password_current));
		assertEquals("뒤로", ((TextView) change.findViewById(R.id.actionbar_back)).getText().toString());
		assertEquals("현재 비밀번호", ((EditText) change.findViewById(R.id.password_current)).getHint().toString());
		type(change, R.id.password_current, "before12");
		type(change, R.id.password_new, "after123");
		type(change, R.id.password_new_confirm, "after123");
		StartTest.masked(change, R.id.password_current, R.id.password_new, R.id.password_new_confirm);
		click(change, R.id.btn_change_password);
		// A successful change confirms with an alert, and only the positive answer finishes the
		// screen.
		assertEquals("새 비밀번호로 변경되었습니다.", alert());
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(change.isFinishing());
		assertTrue(ApiClient.logIn("chpw", "after123"));
	}

	@Test
	public void logOutFromSettings() throws Exception {
		String token = signUp("byebye", "bye12345", "01077770002");
		useAccount("byebye", token, "01077770002");
		// An FCM token is stored so the log-out can be seen to clear it.
		MyApplication.setFcmToken("fcm-byebye");
		MainActivity main = settings();
		click(main, R.id.setting_account_box_logout);
		assertEquals("앱에서 로그아웃 하시겠습니까?", alert());
		answer(Dialog.BUTTON_POSITIVE);
		next(TouchingGuideActivity.class);
		assertTrue(main.isFinishing());
		// The stored token and FCM token are empty as soon as the guide opens, but the server
		// drops the token only later, hence the wait.
		assertEquals("", MyApplication.getToken());
		assertEquals("", MyApplication.getFcmToken());
		until(() -> { synchronized (api()) { return !api().tokens.containsKey(token); } });
	}

	@Test
	public void deleteAnIdAccountFromSettings() throws Exception {
		useAccount("leaver", signUp("leaver", "leave123", "01077770003"), "01077770003");
		MainActivity main = settings();
		// Deleting an id account goes through a password check, then the reason screen, where
		// reason 6 with a comment and the agreement box are ticked.
		click(main, R.id.setting_account_box_signout);
		SignoutCheckPasswordActivity check = start(SignoutCheckPasswordActivity.class, next(SignoutCheckPasswordActivity.class));
		type(check, R.id.password_current, "leave123");
		click(check, R.id.signout_btn_next);
		SignoutActivity signout = start(SignoutActivity.class, next(SignoutActivity.class));
		click(signout, R.id.signout_checkbox_6);
		type(signout, R.id.signout_reason_etc, "이사를 가요");
		click(signout, R.id.signout_checkbox);
		click(signout, R.id.signout_btn_signout);
		next(TouchingGuideActivity.class);
		assertEquals("회원탈퇴가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("", MyApplication.getToken());
		synchronized (api()) {
			assertNull(api().login("leaver"));
			J last = api().signouts.get(api().signouts.size() - 1);
			// The server adds one signout entry per deletion, and the newest must carry reason 6
			// and the typed comment.
			assertEquals(J.of("login_id", "leaver", "reason", 6, "comment", "이사를 가요"), last);
		}
		// The deleted account can no longer log in.
		assertFalse(ApiClient.logIn("leaver", "leave123"));
	}

	// ---- the profile's settings variant ----

	@Test
	public void settingsAsksForAMissingProfile() throws Exception {
		useAccount("noprof", signUp("noprof", "prof1234", "01077770004"), "01077770004");
		// The profile is blanked on the server, so the settings page must ask for it on loading.
		synchronized (api()) { api().login("noprof").p("name", "").p("birth", "").p("gender", 0); }
		MainActivity main = settings();
		Intent popup = next(ProfilePopupDialogActivity.class);
		// An empty birth reaches the popup as an empty tagBirth.
		assertEquals("", popup.getStringExtra("tagBirth"));
		ProfilePopupDialogActivity form = start(ProfilePopupDialogActivity.class, popup);
		type(form, R.id.profile_name, "새이름");
		click(form, R.id.profile_birthday);
		shadowOf(Looper.getMainLooper()).idle();
		answer(Dialog.BUTTON_POSITIVE);
		click(form, R.id.profile_gender_male);
		click(form, R.id.profile_dialog_btn_submit);
		until(form::isFinishing);
		synchronized (api()) {
			J user = api().login("noprof");
			// The popup stores the default picker date with dashes, and male as gender 2.
			assertEquals(J.of("name", "새이름", "birth", DatePickerFragment.defaultCalendarString().replace('.', '-'), "gender", 2), user.pick("name birth gender"));
		}
		// The settings page reloads the profile after the popup closes, so the new name appears
		// only after a wait.
		until(() -> ((TextView) main.findViewById(R.id.setting_profile_name)).getText().toString().equals("새이름"));
	}
}
