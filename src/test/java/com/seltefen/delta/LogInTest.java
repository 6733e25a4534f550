/*
 * Drives the login dialog under Robolectric against the stub server that StartTest.fresh prepares
 * before each test. One test covers a successful login and where it leads. The other covers the
 * alerts for a missing ID, a missing password and a refused login, and checks that the button
 * label stays readable.
 */
package com.seltefen.delta;

import static com.seltefen.delta.SignUpTest.type;
import static com.seltefen.delta.StartTest.press;
import static com.seltefen.delta.StartTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in with ID and password. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	@Before
	public void startServer() {
		StartTest.fresh();
	}

	/** The colour of the shape drawn behind button, in the button's state. */
	static int color(View button) {
		// Takes the drawable the background currently shows, which must be a GradientDrawable, and
		// resolves its fill colour list against the button's own drawable state; 0 is the fallback
		// when no entry matches.
		return ((GradientDrawable) button.getBackground().getCurrent()).getColor().getColorForState(button.getDrawableState(), 0);
	}

	/** The contrast of label's text with that colour. */
	static double contrast(TextView label, View button) {
		// The text colour is composited over the fill first, so a translucent text colour is
		// measured as it appears; the ratio runs from 1 to 21.
		return ColorUtils.calculateContrast(ColorUtils.compositeColors(label.getCurrentTextColor(), color(button)), color(button));
	}

	@Test
	public void logInGoesOnToPhoneVerification() throws Exception {
		LoginDialogActivity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		// The spaces around the ID are there on purpose: the stored login ID asserted below is
		// plain "owner", so they are dropped.
		type(login, R.id.login_dialog_id, " owner ");
		type(login, R.id.login_dialog_password, "owner1234");
		StartTest.masked(login, R.id.login_dialog_password);
		login.findViewById(R.id.login_dialog_button_login).performClick();
		Intent next = Host.nextStarted(8000);
		assertEquals(VerifyPhoneNumberActivityFirst.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("owner", MyApplication.getLoginId());
		synchronized (Host.server().data()) {
			// The server's token table must map the app's token to the same record its login
			// lookup returns; both reads happen under the data's lock.
			assertEquals(Host.server().data().login("owner"), Host.server().data().tokens.get(MyApplication.getToken()));
		}
	}

	@Test
	public void emptyFieldsAndTheServersRefusal() throws Exception {
		LoginDialogActivity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		login.findViewById(R.id.login_dialog_button_login).performClick();
		press(shown("아이디를 입력해주세요."), AlertDialog.BUTTON_POSITIVE);
		type(login, R.id.login_dialog_id, "owner");
		login.findViewById(R.id.login_dialog_button_login).performClick();
		press(shown("비밀번호를 입력해주세요."), AlertDialog.BUTTON_POSITIVE);
		type(login, R.id.login_dialog_password, "wrong");
		login.findViewById(R.id.login_dialog_button_login).performClick();
		press(shown("로그인 실패\n아이디 또는 비밀번호가 일치하지 않습니다."), AlertDialog.BUTTON_POSITIVE);
		// A refused login leaves the app's token as an empty string.
		assertEquals("", MyApplication.getToken());
		// the button stays in its pressed look, its label still readable
		TextView button = login.findViewById(R.id.login_dialog_button_login);
		// The failure message shows the ratio, for example "3.2:1"; 4.5 is the WCAG minimum for
		// normal text.
		assertTrue(contrast(button, button) + ":1", contrast(button, button) >= 4.5);
	}
}
