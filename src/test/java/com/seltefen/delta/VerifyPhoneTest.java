/*
 * Drives the two phone-verification screens under Robolectric against the server reached through
 * Host.server(). Each test first signs up a user and puts its id and token on MyApplication. It
 * then sends a number and enters the SMS code that the server issued, either typed in or filled
 * from an SMS Retriever broadcast. The code only appears on the server after the send, so tests
 * poll smsCode with until before reading it. At the end they check the number stored on
 * MyApplication and in the server's data.
 */
package com.seltefen.delta;

import static com.seltefen.delta.SignUpTest.type;
import static com.seltefen.delta.StartTest.next;
import static com.seltefen.delta.StartTest.press;
import static com.seltefen.delta.StartTest.shown;
import static com.seltefen.delta.StartTest.texts;
import static com.seltefen.delta.StartTest.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Verify the phone number by SMS, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {

	@Before
	public void startServer() {
		StartTest.fresh();
	}

	/** Signed up and logged in, before the phone is verified. */
	static void loggedIn(String id) throws Exception {
		// The signup reply is JSON whose token field is read. The id is joined into the form body
		// unencoded, so callers pass plain letters and digits, as phone1 to phone3 are.
		String token = new JSONObject(Host.server().call("POST", "/m/users/signup", "login_id=" + id + "&password=pw1234&password_confirm=pw1234")).getString("token");
		MyApplication.setUserId(id);
		MyApplication.setToken(token);
	}

	static VerifyPhoneNumberActivitySecond second(String tel) {
		// Opens the second screen directly, with the number as the phoneNumber extra, skipping the
		// first screen and its dialog.
		return Robolectric.buildActivity(VerifyPhoneNumberActivitySecond.class, new Intent().putExtra("phoneNumber", tel)).setup().get();
	}

	@Test
	public void typedCodeVerifiesThePhoneAndOpensTheMainScreen() throws Exception {
		loggedIn("phone1");
		VerifyPhoneNumberActivityFirst first = Robolectric.buildActivity(VerifyPhoneNumberActivityFirst.class).setup().get();
		type(first, R.id.verify_phone_number, "01055556666");
		first.findViewById(R.id.verify_phone_button_send).performClick();
		// The number is typed without dashes, but the confirm dialog shows it split as
		// 010-5555-6666, which is the text shown() must match.
		press(shown("위 번호로 인증문자가 전송됩니다.\n진행하시겠습니까?\n010-5555-6666"), AlertDialog.BUTTON_POSITIVE);
		VerifyPhoneNumberActivitySecond second = next(VerifyPhoneNumberActivitySecond.class);
		// The code exists only once the server has handled the send request, so the test waits for
		// it rather than reading it at once.
		until(() -> Host.server().smsCode("01055556666") != null);
		type(second, R.id.verify_phone_number, Host.server().smsCode("01055556666"));
		second.findViewById(R.id.verify_phone_button_send).performClick();
		MainActivity main = next(MainActivity.class);
		assertEquals("01055556666", MyApplication.getPhoneNumber());
		synchronized (Host.server().data()) { assertEquals("01055556666", Host.server().data().login("phone1").s("tel")); }
		// the dashboard's own card (the cards page beside it lists it too), drawn with a size
		until(() -> AppState.dataLoaded && texts(AppState.getInstance().getView()).contains("터칭\n고객센터"));
		// A non-zero height shows the card has been laid out, not just inflated into the
		// dashboard's view.
		until(() -> AppState.getInstance().getView().findViewById(R.id.layout_card).getHeight() > 0);
	}

	@Test
	public void retrievedSmsFillsTheCodeIn() throws Exception {
		loggedIn("phone2");
		VerifyPhoneNumberActivitySecond second = second("01077778888");
		// Opening the second screen alone is enough for the server to hold a code for this number.
		until(() -> Host.server().smsCode("01077778888") != null);
		String code = Host.server().smsCode("01077778888");
		// the phone's part: Play services, holding SEND_PERMISSION, hands the app's SMS to the receiver it registered
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
				.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
				.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> [터칭] 인증번호 [" + code + "]를 입력해주세요.\nFA+9qCX9VSu"), SmsRetriever.SEND_PERMISSION);
		// The broadcast reaches the registered receiver later, so the field is polled until the
		// extracted code appears.
		until(() -> ((EditText) second.findViewById(R.id.verify_phone_number)).getText().toString().equals(code));
	}

	@Test
	public void emptyAndWrongCodesAreRefused() throws Exception {
		loggedIn("phone3");
		VerifyPhoneNumberActivitySecond second = second("01099990000");
		until(() -> Host.server().smsCode("01099990000") != null);
		// The first send is with the field still empty.
		second.findViewById(R.id.verify_phone_button_send).performClick();
		press(shown("인증코드를 입력해주세요."), AlertDialog.BUTTON_POSITIVE);
		// Picks a code sure to differ from the issued one: 000000, or 111111 if the issued code
		// happens to be 000000.
		type(second, R.id.verify_phone_number, "000000".equals(Host.server().smsCode("01099990000")) ? "111111" : "000000");
		second.findViewById(R.id.verify_phone_button_send).performClick();
		press(shown("에러\n인증번호가 일치하지 않습니다."), AlertDialog.BUTTON_POSITIVE);
		assertEquals("인증번호가 일치하지 않습니다.", ((TextView) second.findViewById(R.id.verify_phone_msg)).getText().toString());
		// A refused code leaves the stored number as the empty string.
		assertEquals("", MyApplication.getPhoneNumber());
	}
}
