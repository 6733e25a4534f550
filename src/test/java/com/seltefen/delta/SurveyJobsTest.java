/*
 * Drives the survey screen against the stub server. A shop page's survey button opens
 * SurveyActivity for survey 1; submitting with nothing answered must raise the required-answers
 * alert, and after one answer of each kind is filled in, the test checks the stored answers and
 * the issued coupon in the server's data. The result is then handed back to the shop page, and the
 * survey is reopened and edited. find walks a row's view tree, question picks a row by screen
 * position, and answer reads what the server stored for a user.
 */
package com.seltefen.delta;

import static com.seltefen.delta.HomepageJobsTest.openShop;
import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static com.seltefen.delta.ShopsPageTest.alert;
import static com.seltefen.delta.ShopsPageTest.dialog;
import static com.seltefen.delta.ShopsPageTest.press;
import static com.seltefen.delta.ShopsPageTest.signIn;
import static com.seltefen.delta.ShopsPageTest.start;
import static com.seltefen.delta.ShopsPageTest.text;
import static com.seltefen.delta.ShopsPageTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.J;

/** A survey of every question type, its required check, first answer (POST, with its coupon) and edit (PUT). */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {

	/**
	 * Runs before each test, so MyApplication.getLoginId names the user whose answers and coupons
	 * the checks look up.
	 */
	@Before
	public void signInFirst() throws Exception {
		signIn();
	}

	/**
	 * Pre-order, depth-first search: v itself if it matches, else the first match found in child
	 * order, else null, so each question row yields its first RadioGroup, CheckBox or EditText.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				T t = find(((ViewGroup) v).getChildAt(n), type);
				if (t != null) return t;
			}
		return null;
	}

	/** The question rows in screen order: score, single choice, multi choice and its 3 sub choices, single text, multi text. */
	static View question(SurveyActivity s, int n) {
		return ((ViewGroup) s.findViewById(R.id.scrollViewLayout)).getChildAt(n);
	}

	static SurveyActivity open(Intent request) throws InterruptedException {
		SurveyActivity survey = start(SurveyActivity.class, request);
		// Rows are added once the survey loads; waiting for all 8 makes the row indexes used by
		// question valid.
		until("questions", () -> ((ViewGroup) survey.findViewById(R.id.scrollViewLayout)).getChildCount() == 8);
		assertEquals("커피터치 만족도 조사", text(survey, R.id.text_header));
		return survey;
	}

	/**
	 * The key joins survey id 1 with the user's server id, and null means the user has not
	 * answered yet; questions are numbered from 1, so row 0 is question 1, rows 2 to 5 are
	 * question 3, row 6 is question 4 and row 7 is question 5.
	 */
	static Object answer(String user, int question) {
		synchronized (Host.server().data()) {
			J a = Host.server().data().answers.get("1:" + Host.server().data().login(user).l("id"));
			return a == null ? null : a.get(String.valueOf(question));
		}
	}

	@Test
	public void answerThenEditTheSurvey() throws Exception {
		String me = MyApplication.getLoginId();
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		StartTest.seen(page.surveyLayout.findViewById(R.id.btn_survey)).performClick();
		Intent request = next(SurveyActivity.class);
		assertEquals(1, request.getIntExtra("surveyID", 0));
		SurveyActivity survey = open(request);

		// With no row answered, submit must stop at the alert instead of sending anything.
		survey.findViewById(R.id.button_submit).performClick();
		press(alert("필수 항목에 모두 답변해주세요."), DialogInterface.BUTTON_POSITIVE);

		// The id passed to check comes back as the stored value: checking 4 in row 0 stores [4]
		// for question 1.
		find(question(survey, 0), RadioGroup.class).check(4);
		find(question(survey, 1), RadioGroup.class).check(2);
		// Ticking rows 2 and 4 stores choice indexes 0 and 2 for question 3.
		find(question(survey, 2), CheckBox.class).setChecked(true);
		find(question(survey, 4), CheckBox.class).setChecked(true);
		find(question(survey, 6), EditText.class).setText("늘 친절해요");
		find(question(survey, 7), EditText.class).setText("의자가 편하면\n좋겠어요");
		survey.findViewById(R.id.button_submit).performClick();
		press(alert("성공적으로 제출되었습니다."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(survey.isFinishing());
		assertEquals(List.of(4L), answer(me, 1));
		assertEquals(List.of(0L, 2L), answer(me, 3));
		assertEquals(List.of("의자가 편하면\n좋겠어요"), answer(me, 5));
		synchronized (Host.server().data()) {
			J u = Host.server().data().login(me);
			// Exactly one coupon with offer 107 for this user shows that the first submission
			// issued the coupon once.
			assertEquals(1, Host.server().data().coupons.stream().filter(c -> c.l("user") == u.l("id") && c.l("offer_id") == 107).count());
		}
		// The survey was built on its own, so its result is passed to the shop page by hand; the
		// page then relabels its button for editing.
		shadowOf(page).receiveResult(request, Activity.RESULT_OK, shadowOf(survey).getResultIntent());
		assertEquals("수정하기", ((TextView) page.surveyLayout.findViewById(R.id.btn_survey)).getText().toString());

		// Editing shows the answers given and sends the changes with PUT.
		SurveyActivity edit = open(request);
		// Earlier answers load after the rows appear, so the test waits for both radio groups to
		// show them before reading.
		until("previous answers", () -> find(question(edit, 0), RadioGroup.class).getCheckedRadioButtonId() == 4
				&& find(question(edit, 1), RadioGroup.class).getCheckedRadioButtonId() == 2);
		assertTrue(find(question(edit, 4), CheckBox.class).isChecked());
		assertEquals("늘 친절해요", find(question(edit, 6), EditText.class).getText().toString());
		find(question(edit, 6), EditText.class).setText("가끔 친절해요");
		edit.findViewById(R.id.button_submit).performClick();
		press(alert("성공적으로 제출되었습니다."), DialogInterface.BUTTON_POSITIVE);
		// Row 6 is question 4, so the edit replaced that answer on the server.
		assertEquals(List.of("가끔 친절해요"), answer(me, 4));
	}

	@Test
	public void leavingBeforeSubmittingAsksFirst() throws Exception {
		// Opened straight from extras, without a shop page, since only the leave prompt is
		// checked.
		SurveyActivity survey = open(new Intent().putExtra("surveyID", 1).putExtra("surveyByWho", "커피터치 청담점"));
		survey.onBackPressed();
		assertEquals("설문 미제출", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(survey.isFinishing());
	}
}
