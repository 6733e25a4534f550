/*
 * Takes a new Touching ID through RegisterActivity and ProfileActivity under Robolectric against a
 * fresh stub server, and checks the order in which the register and profile screens check their
 * input. The dialog helpers next, press, shown and until come from StartTest; shown is given a
 * dialog's title and message joined by a newline. type, shownImage and link act on views directly:
 * shownImage returns the drawable resource an ImageView was created from, or 0 when it shows none,
 * and link fires the leading clickable span and returns the url extra of the web screen it starts.
 */
package com.seltefen.delta;

import static com.seltefen.delta.StartTest.next;
import static com.seltefen.delta.StartTest.press;
import static com.seltefen.delta.StartTest.shown;
import static com.seltefen.delta.StartTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.server.J;

/** Sign up with a Touching ID, then the profile. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Before
	public void startServer() {
		StartTest.fresh();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static int shownImage(Activity a, int id) {
		ImageView image = a.findViewById(id);
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Clicks the link span at the start of the text view and returns the page it opens. */
	static String link(Activity a, int id) throws InterruptedException {
		TextView t = a.findViewById(id);
		((Spanned) t.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(t);
		Intent web = Host.nextStarted(1000);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("url");
	}

	@Test
	public void signUpFromTheGuideThenEnterTheProfile() throws Exception {
		TouchingGuideActivity guide = Robolectric.buildActivity(TouchingGuideActivity.class, new Intent().putExtra("showLastPage", true)).setup().get();
		guide.findViewById(R.id.btn_register_id).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.register_id, "newbie");
		// The id marker turns to id_valid once newbie passes the live check.
		until(() -> shownImage(register, R.id.register_id_valid) == R.drawable.id_valid);
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_password_confirm, "secret1");
		StartTest.masked(register, R.id.register_password, R.id.register_password_confirm);
		assertEquals("http://www.service.example/m/terms.html", link(register, R.id.register_terms));
		assertEquals("http://www.service.example/m/privacy.html", link(register, R.id.register_policy));
		StartTest.seen(register.findViewById(R.id.register_checkbox_terms)).performClick();
		StartTest.seen(register.findViewById(R.id.register_checkbox_policy)).performClick();
		// each box beside its label, above 가입하기
		Rect box = new Rect(), label = new Rect(), join = new Rect();
		register.findViewById(R.id.register_button_register).getGlobalVisibleRect(join);
		// For each pair, the label starts at or right of the box's right edge, the two overlap
		// vertically, and the label ends at or above the top of the join button; the rects are
		// reused between pairs.
		for (int[] pair : new int[][] {{R.id.register_checkbox_terms, R.id.register_terms}, {R.id.register_checkbox_policy, R.id.register_policy}}) {
			register.findViewById(pair[0]).getGlobalVisibleRect(box);
			register.findViewById(pair[1]).getGlobalVisibleRect(label);
			assertTrue(box + " " + label + " " + join, label.left >= box.right && label.top < box.bottom && box.top < label.bottom && label.bottom <= join.top);
		}
		register.findViewById(R.id.register_button_register).performClick();

		ProfileActivity profile = next(ProfileActivity.class);
		assertEquals("newbie", MyApplication.getLoginId());
		synchronized (Host.server().data()) {
			// Under the server data's lock, the token the app now holds must map to the newbie
			// login.
			assertEquals(Host.server().data().login("newbie"), Host.server().data().tokens.get(MyApplication.getToken()));
		}
		type(profile, R.id.profile_name, "뉴비");
		profile.findViewById(R.id.profile_birthday).performClick();
		Dialog picker = shown("생일");
		((DatePicker) picker.findViewById(R.id.birthday_picker)).updateDate(1990, 0, 5);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1990.01.05", ((EditText) profile.findViewById(R.id.profile_birthday)).getText().toString());
		profile.findViewById(R.id.profile_gender_male).performClick();
		profile.findViewById(R.id.profile_button_complete).performClick();

		Intent verify = Host.nextStarted(8000);
		assertEquals(VerifyPhoneNumberActivityFirst.class.getName(), verify.getComponent().getClassName());
		// Finishing the profile starts phone verification with NEW_TASK and CLEAR_TASK, so no
		// earlier screen stays beneath it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, verify.getFlags());
		synchronized (Host.server().data()) {
			J user = Host.server().data().login("newbie");
			// Male is stored on the server as gender 2.
			assertEquals("뉴비 1990-01-05 2", user.s("name") + " " + user.s("birth") + " " + user.s("gender"));
		}
	}

	/** The four input checks, in their order, then the server's refusal. */
	@Test
	public void registerChecksItsInputThenTheServersAnswer() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_id, "own");
		assertEquals(R.drawable.id_invalid, shownImage(register, R.id.register_id_valid));
		// Fields keep their earlier values, so each row fixes the previous complaint and triggers
		// the next: a 3-letter id is too short; with owner, the empty password is too short; with
		// 1234 against an empty confirmation, they differ; with the confirmation filled in,
		// missing consent is reported.
		String[][] steps = {
				{"register_id", "own", "아이디 확인", "아이디가 너무 짧습니다."},
				{"register_id", "owner", "비밀번호 확인", "비밀번호가 너무 짧습니다."},
				{"register_password", "1234", "비밀번호 확인", "비밀번호가 일치하지 않습니다."},
				{"register_password_confirm", "1234", "약관 동의", "이용약관 및 개인정보 취급방침에 동의해 주세요."}};
		for (String[] step : steps) {
			type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
			register.findViewById(R.id.register_button_register).performClick();
			press(shown(step[2] + "\n" + step[3]), AlertDialog.BUTTON_POSITIVE);
		}
		// the live check of "owner" goes out a second after the typing stops, before the submit
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		register.findViewById(R.id.register_checkbox_terms).performClick();
		register.findViewById(R.id.register_checkbox_policy).performClick();
		register.findViewById(R.id.register_button_register).performClick();
		shown("가입 에러\n이미 사용중인 아이디입니다.");
		// after the refusal and when pressed again, the label reads on the button's colour
		TextView join = register.findViewById(R.id.register_button_register);
		// rest is the unpressed colour; pressing must change it while the label keeps at least
		// 4.5:1 contrast against the button.
		int rest = LogInTest.color(join);
		assertTrue(LogInTest.contrast(join, join) + ":1", LogInTest.contrast(join, join) >= 4.5);
		join.setPressed(true);
		assertTrue(LogInTest.contrast(join, join) + ":1", LogInTest.color(join) != rest && LogInTest.contrast(join, join) >= 4.5);
		join.setPressed(false);
		// Two seconds of idle time after the refusal must start no screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(register).getNextStartedActivity() == null);
	}

	@Test
	public void profileAsksForNicknameBirthdayAndGender() throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_button_complete).performClick();
		press(shown("닉네임을 입력해 주세요\n닉네임을 다시 입력해주세요."), AlertDialog.BUTTON_POSITIVE);
		type(profile, R.id.profile_name, "  뉴비 ");
		profile.findViewById(R.id.profile_button_complete).performClick();
		press(shown("생일을 입력해 주세요\n이벤트가 진행 중인 매장에서 생일 쿠폰을 보내 드려요."), AlertDialog.BUTTON_POSITIVE);
		profile.onDateSet(1990, 11, 31);
		profile.findViewById(R.id.profile_button_complete).performClick();
		press(shown("성별을 입력해 주세요\n한번의 클릭으로 입력 완료."), AlertDialog.BUTTON_POSITIVE);
		profile.findViewById(R.id.profile_gender_female).performClick();
		assertEquals(1, MyApplication.getPreferences().getInt("pref_gender", 0));
		assertEquals("1990.12.31", MyApplication.getPreferences().getString("pref_birthday", ""));
	}
}
