/*
 * Tests the rules the account flows rest on: each test drives one refusal or branch, such as a bad
 * number, a wrong password, a missing agreement or an already registered social account. It checks
 * the message shown and, where a request could change data, that the server was left as it was. It
 * imports AccountJobsTest's helpers, fresh() included, so preferences and static fields do not
 * leak in from other tests. Screens are often started with hand-built extras instead of being
 * reached by clicks, so each rule is tried from its own screen.
 */
package com.seltefen.delta;

import static com.seltefen.delta.AccountJobsTest.alert;
import static com.seltefen.delta.AccountJobsTest.answer;
import static com.seltefen.delta.AccountJobsTest.api;
import static com.seltefen.delta.AccountJobsTest.click;
import static com.seltefen.delta.AccountJobsTest.noScreen;
import static com.seltefen.delta.AccountJobsTest.settings;
import static com.seltefen.delta.AccountJobsTest.signUp;
import static com.seltefen.delta.AccountJobsTest.start;
import static com.seltefen.delta.AccountJobsTest.type;
import static com.seltefen.delta.AccountJobsTest.useAccount;
import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import java.time.Duration;
import com.kakao.sdk.user.UserApiClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stub.server.J;

/** The checks, branches and refusals the account jobs rest on, one path each. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void reset() {
		AccountJobsTest.fresh();
	}

	/**
	 * Reads the newest dialog's title from AppCompat's alertTitle view; call it right after
	 * alert(), so the newest dialog is the alert just checked.
	 */
	private static String title() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	// ---- sign-in with Kakao ----

	@Test
	public void aRegisteredKakaoAccountSkipsTheProfileForm() throws Exception {
		// The account is registered with birth and gender already set, before the app sees it, so
		// the app finds it on the server.
		Host.server().call("POST", "/m/users/social_signin", "social_type=kakao&social_id=ka_7101&name=old&birth=19900101&gender=2");
		int users;
		// The user count is kept to prove the sign-in below adds no record.
		synchronized (api()) { users = api().users.size(); }
		UserApiClient.setAccount(7101L, "again@kakao.example", "old");
		TouchingGuideActivity guide = start(TouchingGuideActivity.class, new Intent().putExtra("showLastPage", true));
		shadowOf(Looper.getMainLooper()).idle();
		click(guide, R.id.btn_register_kakao);
		Intent profile = next(ProfileActivity.class);
		assertTrue(profile.getBooleanExtra("passProfile", false));
		// With passProfile set, setting up ProfileActivity alone moves on to phone verification,
		// without any click.
		Robolectric.buildActivity(ProfileActivity.class, profile).setup();
		next(VerifyPhoneNumberActivityFirst.class);
		synchronized (api()) {
			assertEquals(users, api().users.size());
			assertEquals(api().login("ka_7101"), api().tokens.get(MyApplication.getToken()));
		}
	}

	@Test
	public void aNewSocialUserMustAgreeToTheTerms() throws Exception {
		// Birth and gender arrive as extras, so the birthday row is hidden; only the terms box
		// gets ticked and the policy box stays empty.
		ProfileActivity form = start(ProfileActivity.class, new Intent().putExtra("social_type", "kakao").putExtra("social_id", "ka_7102")
				.putExtra("name", "약관").putExtra("birth", "1990.01.01").putExtra("gender", 1));
		assertEquals(View.GONE, form.findViewById(R.id.profile_birthday_layout).getVisibility());
		click(form, R.id.register_checkbox_terms);
		click(form, R.id.profile_button_complete);
		assertEquals("이용약관 및 개인정보 취급방침에 동의해 주세요.", alert());
		// The missing agreement stops the sign-up before any user is created.
		synchronized (api()) { assertNull(api().login("ka_7102")); }
	}

	// ---- merging ----

	@Test
	public void aWrongPasswordMergesNothing() throws Exception {
		signUp("mrgstay", "stay1234", "01088880001");
		useAccount("mrgtry", signUp("mrgtry", "try12345", ""), "01088880001");
		MyApplication.setIdToMerge("mrgstay");
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		type(merge, R.id.login_dialog_id, "mrgstay");
		type(merge, R.id.login_dialog_password, "wrong123");
		StartTest.masked(merge, R.id.login_dialog_password);
		click(merge, R.id.btn_merge);
		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", alert());
		// The alert's title carries 400 for the refused credentials.
		assertEquals("에러 400", title());
		// The refusal leaves isConfirmed false, asks for no status check and leaves the old
		// account in place.
		assertFalse(merge.isConfirmed);
		assertFalse(MyApplication.shouldCheckMergeAccountStatus());
		synchronized (api()) { assertNotNull(api().login("mrgstay")); }
	}

	@Test
	public void theMergeScreenLinksToFindingThePassword() throws Exception {
		useAccount("mrgpw", signUp("mrgpw", "mrgpw123", ""), "01088880002");
		MyApplication.setIdToMerge("someone");
		MergeAccountAuthActivity merge = start(MergeAccountAuthActivity.class, new Intent());
		click(merge, R.id.find_password);
		Intent ask = next(FindPasswordAskPhoneNumberActivity.class);
		// The link passes an empty activityCaller, and the reset screen then fills the id from the
		// signed-in account and hides the phone row.
		assertEquals("", ask.getStringExtra("activityCaller"));
		FindPasswordAskPhoneNumberActivity screen = start(FindPasswordAskPhoneNumberActivity.class, ask);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_phone_number).getVisibility());
		assertEquals("mrgpw", ((TextView) screen.findViewById(R.id.find_password_id)).getText().toString());
		// Backing out closes only the reset screen; the merge screen underneath stays open.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertFalse(merge.isFinishing());
	}

	@Test
	public void withNoMergeOnRecordTheServiceStopsPolling() throws Exception {
		useAccount("nomerge", signUp("nomerge", "nomerge1", "01088880003"), "01088880003");
		// The flag is set by hand and the service started in mode 1 as the app does; with no merge
		// on record it must clear the flag.
		MyApplication.setShouldCheckMergeAccountStatus(true);
		Robolectric.buildService(SplashService.class, new Intent().putExtra("startMode", 1)).create().startCommand(0, 1);
		until(() -> !MyApplication.shouldCheckMergeAccountStatus());
		AppState.dataLoaded = true;
	}

	// ---- finding the id ----

	@Test
	public void findIdAcceptsOnlyMobileNumbers() throws Exception {
		FindIDAskPhoneNumberActivity ask = start(FindIDAskPhoneNumberActivity.class, new Intent());
		// A nine-digit number and a ten-digit one starting with 1 are both refused with the same
		// alert.
		for (String bad : new String[] {"010123456", "1012345678"}) {
			type(ask, R.id.verify_phone_number, bad);
			click(ask, R.id.verify_phone_button_send);
			assertEquals("유효한 핸드폰 번호가 아닙니다.", alert());
			answer(Dialog.BUTTON_POSITIVE);
		}
		// Neither refused number may lead to another screen.
		noScreen(200);
	}

	@Test
	public void findIdOffersARetryAfter30sAndChecksTheCode() throws Exception {
		signUp("codecheck", "code1234", "01088880004");
		FindIDConfirmSMSActivity sms = start(FindIDConfirmSMSActivity.class, new Intent().putExtra("phoneNumber", "01088880004"));
		until(() -> Host.server().smsCode("01088880004") != null);
		String first = Host.server().smsCode("01088880004");
		// The retry button starts invisible; idling through 30 seconds of virtual time on the main
		// looper lets it become usable.
		assertEquals(View.INVISIBLE, sms.findViewById(R.id.verify_phone_button_retry).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		click(sms, R.id.verify_phone_button_retry);
		// A retry makes the server issue a new code, so the first one is now stale.
		until(() -> !first.equals(Host.server().smsCode("01088880004")));

		click(sms, R.id.verify_phone_button_send);
		// An empty field is refused before any request is made.
		assertEquals("인증코드를 입력해주세요.", alert());
		type(sms, R.id.verify_phone_number, first);
		click(sms, R.id.verify_phone_button_send);
		// The stale code is refused, and the same message also stays on the screen under the
		// field.
		assertEquals("인증번호가 일치하지 않습니다.", alert());
		assertEquals("인증번호가 일치하지 않습니다.", ((TextView) sms.findViewById(R.id.verify_phone_msg)).getText().toString());
		// isVerifying goes back to false, so the user can send again.
		assertFalse(sms.isVerifying);
	}

	@Test
	public void findIdForAnUnknownNumberShowsTheReason() throws Exception {
		start(FindIDConfirmSMSActivity.class, new Intent().putExtra("phoneNumber", "01088889999"));
		Intent done = next(FindIDCompleteActivity.class);
		// No account has that number; the flow still reaches the complete screen, with no foundId,
		// and the screen shows why.
		assertNull(done.getStringExtra("foundId"));
		FindIDCompleteActivity complete = start(FindIDCompleteActivity.class, done);
		assertEquals("이 번호로 가입한 아이디가 없습니다.", ((TextView) complete.findViewById(R.id.text_show_id)).getText().toString());
	}

	// ---- resetting the password ----

	@Test
	public void resetPasswordAsksForAnIdOfFourCharacters() throws Exception {
		FindPasswordAskPhoneNumberActivity ask = start(FindPasswordAskPhoneNumberActivity.class, new Intent().putExtra("activityCaller", ""));
		// Three characters are too few for an id; the four-character id below passes, and the
		// number starting with 02 then fails the phone check.
		type(ask, R.id.find_password_id, "abc");
		type(ask, R.id.find_password_number, "01088880005");
		click(ask, R.id.verify_phone_button_send);
		assertEquals("유효한 아이디가 아닙니다.", alert());
		answer(Dialog.BUTTON_POSITIVE);
		type(ask, R.id.find_password_id, "abcd");
		type(ask, R.id.find_password_number, "02123456789");
		click(ask, R.id.verify_phone_button_send);
		assertEquals("유효한 핸드폰 번호가 아닙니다.", alert());
	}

	@Test
	public void resetPasswordForAWrongIdAndNumberShowsTheReason() throws Exception {
		signUp("wrongtel", "wrong123", "01088880006");
		// The id exists, but under another number.
		start(FindPasswordConfirmSMSActivity.class, new Intent().putExtra("userId", "wrongtel").putExtra("phoneNumber", "01088880007")
				.putExtra("activityCaller", ""));
		FindPasswordCompleteActivity complete = start(FindPasswordCompleteActivity.class, next(FindPasswordCompleteActivity.class));
		// The flow goes straight to the complete screen with the reason and the email row, and no
		// code goes to the given number.
		assertEquals("아이디와 전화번호가 맞는 계정이 없습니다.", ((TextView) complete.findViewById(R.id.text_show_result)).getText().toString());
		assertEquals(View.VISIBLE, complete.findViewById(R.id.find_pass_email).getVisibility());
		assertNull(Host.server().smsCode("01088880007"));
	}

	@Test
	public void theNewPasswordIsCheckedAndLeavingAsksFirst() throws Exception {
		FindPasswordChangePasswordActivity change = start(FindPasswordChangePasswordActivity.class, new Intent().putExtra("phoneNumber", "01088880008")
				.putExtra("smsAuthCode", "123456").putExtra("activityCaller", LoginDialogActivity.class.getName()));
		// Each row holds new password, confirmation and expected alert, in the order the screen
		// checks them: empty new, empty confirmation, too short ("abc" fails where "abcd" passes),
		// then a mismatch.
		String[][] cases = {{"", "", "새 비밀번호를 입력해주세요."}, {"abcd", "", "새 비밀번호를 재입력해주세요."}, {"abc", "abc", "새 비밀번호가 너무 짧습니다."},
				{"abcd", "abce", "새 비밀번호가 일치하지 않습니다."}};
		for (String[] c : cases) {
			type(change, R.id.password_new, c[0]);
			type(change, R.id.password_new_confirm, c[1]);
			click(change, R.id.btn_change_password);
			assertEquals(c[2], alert());
			answer(Dialog.BUTTON_POSITIVE);
		}
		// Back asks before leaving, and a yes returns to the screen named in activityCaller, here
		// LoginDialogActivity.
		click(change, R.id.actionbar_back);
		assertTrue(alert().endsWith("정말로 뒤로 가시겠습니까?"));
		answer(Dialog.BUTTON_POSITIVE);
		next(LoginDialogActivity.class);
		assertTrue(change.isFinishing());
	}

	// ---- the settings page ----

	@Test
	public void changePasswordChecksAndServerRefusal() throws Exception {
		useAccount("chk5", signUp("chk5", "current1", "01088880009"), "01088880009");
		ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent());
		// Rows are current, new, confirmation and expected alert; the last row passes every local
		// check and is refused only because the current password is wrong.
		String[][] cases = {{"", "", "", "현재 비밀번호를 입력해주세요."}, {"x", "", "", "새 비밀번호를 입력해주세요."},
				{"x", "abcd", "", "새 비밀번호를 재입력해주세요."}, {"x", "abc", "abc", "새 비밀번호가 너무 짧습니다."},
				{"x", "abcd", "abce", "새 비밀번호가 일치하지 않습니다."}, {"notmine1", "abcd", "abcd", "현재 비밀번호가 일치하지 않습니다."}};
		for (String[] c : cases) {
			type(change, R.id.password_current, c[0]);
			type(change, R.id.password_new, c[1]);
			type(change, R.id.password_new_confirm, c[2]);
			click(change, R.id.btn_change_password);
			assertEquals(c[3], alert());
			answer(Dialog.BUTTON_POSITIVE);
		}
		// After every refusal the screen stays open and the first password still logs in.
		assertFalse(change.isFinishing());
		assertTrue(ApiClient.logIn("chk5", "current1"));
	}

	@Test
	public void deletingAsksForTheRightPassword() throws Exception {
		useAccount("chkpw", signUp("chkpw", "right123", "01088880010"), "01088880010");
		SignoutCheckPasswordActivity check = start(SignoutCheckPasswordActivity.class, new Intent());
		// An empty password is refused locally, and a wrong one gets the same text as a failed
		// log-in.
		click(check, R.id.signout_btn_next);
		assertEquals("비밀번호를 입력해주세요.", alert());
		type(check, R.id.password_current, "wrong123");
		click(check, R.id.signout_btn_next);
		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", alert());
		// Neither refusal may lead to another screen.
		noScreen(200);
	}

	@Test
	public void aSocialAccountDeletesWithoutAPasswordAndOneReason() throws Exception {
		// social_signin creates a Kakao account whose login id is its social id, ka_7103.
		String token = new JSONObject(Host.server().call("POST", "/m/users/social_signin", "social_type=kakao&social_id=ka_7103&name=k&birth=19900101&gender=1")).getString("token");
		useAccount("ka_7103", token, "01088880011");
		// With the Fb user id set, settings shows how the account signed up instead of an id and
		// hides password change.
		MyApplication.setFbUserId("ka_7103");
		MainActivity main = settings();
		assertEquals("Kakao로 가입", ((TextView) main.findViewById(R.id.setting_account_userid)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.setting_account_box_change_password).getVisibility());
		click(main, R.id.setting_account_box_signout);
		SignoutActivity signout = start(SignoutActivity.class, next(SignoutActivity.class));
		click(signout, R.id.signout_checkbox_2);
		click(signout, R.id.signout_checkbox_4);
		// Ticking reason 4 after reason 2 unticks 2, so only one reason is held at a time.
		assertFalse(((CheckBox) signout.findViewById(R.id.signout_checkbox_2)).isChecked());
		click(signout, R.id.signout_btn_signout);
		assertEquals("탈퇴 안내를 확인하시고 동의에 체크해주세요.", alert());
		// Without the agreement box the deletion is refused and the account remains.
		synchronized (api()) { assertNotNull(api().login("ka_7103")); }
		click(signout, R.id.signout_checkbox);
		click(signout, R.id.signout_btn_signout);
		next(TouchingGuideActivity.class);
		synchronized (api()) {
			assertNull(api().login("ka_7103"));
			// No password and no comment are needed: the entry records reason 4 and an empty
			// comment.
			assertEquals(J.of("login_id", "ka_7103", "reason", 4, "comment", ""), api().signouts.get(api().signouts.size() - 1));
		}
	}

	@Test
	public void theProfilePopupChecksEachField() throws Exception {
		ProfilePopupDialogActivity form = start(ProfilePopupDialogActivity.class, new Intent().putExtra("tagName", "").putExtra("tagBirth", "").putExtra("tagGender", 0));
		// Fields are checked in order name, birthday, gender; each missing one stops the submit
		// with its own alert.
		click(form, R.id.profile_dialog_btn_submit);
		assertEquals("매장에서 고객 응대시에 사용됩니다.", alert());
		type(form, R.id.profile_name, "이름");
		click(form, R.id.profile_dialog_btn_submit);
		assertEquals("이벤트가 진행 중인 매장에서 생일 쿠폰을 보내 드려요.", alert());
		// The birthday field takes dotted text such as "1990.05.17".
		type(form, R.id.profile_birthday, "1990.05.17");
		click(form, R.id.profile_dialog_btn_submit);
		assertEquals("한번의 클릭으로 입력 완료.", alert());
		// The refused submit leaves the form open.
		assertFalse(form.isFinishing());
	}
}
