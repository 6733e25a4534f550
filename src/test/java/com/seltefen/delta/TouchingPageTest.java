/*
 * Robolectric tests of the inquiry page, run against the stub server with a freshly reset inbox
 * state per test. Each test signs a user in and opens the page through open(), which polls until
 * the action bar title has text. send() covers the round trip to the writing screen: it builds
 * that screen from the intent the page started, submits text, and feeds the screen's result back
 * into the page with receiveResult. row() then looks for an inquiry's row by its exact text in the
 * unwrapped adapter. One test takes a single inquiry through creation, editing and deletion; the
 * other checks the intent behind each link.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The service's own page, its links and the inquiries a user leaves there. */
@RunWith(RobolectricTestRunner.class)
public class TouchingPageTest {

	/**
	 * Runs before every test, so each one starts with Host.server() called and InboxTest.reset()
	 * applied; the value Host.server() returns is dropped here.
	 */
	@Before
	public void startServer() {
		Host.server();
		InboxTest.reset();
	}

	/** Opens the page as the settings' inquiry row does and waits for it to load. */
	static HomepageTouchingActivity open() throws Exception {
		// the list's smooth scroll to the inquiries animates frame by frame: only as the clock is moved on
		ShadowChoreographer.setPaused(true);
		// The extra asks the page to start at its bottom, where the inquiries sit; setup() takes
		// the activity through create, start and resume.
		HomepageTouchingActivity a = Robolectric.buildActivity(HomepageTouchingActivity.class,
				new Intent().putExtra("startActivityAtBottom", true)).setup().get();
		// Polls at most 50 times, one InboxTest.run(1) each, until the title is non-empty; if it
		// never fills, the loop just ends and the page is returned as it is.
		for (int i = 0; i < 50 && ((TextView) a.findViewById(AppResources.IdRes.actionbar_title)).getText().length() == 0; i++) InboxTest.run(1);
		return a;
	}

	/** The row of the inquiry with this text, as the list's adapter makes it, or null. */
	static View row(HomepageTouchingActivity a, String text) {
		// The list has header or footer views, so its adapter is a HeaderViewListAdapter;
		// unwrapping it makes positions count inquiry rows only.
		ListView list = a.findViewById(android.R.id.list);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with a null convertView instead of read from visible
			// children, so rows off screen are found too.
			View v = adapter.getView(i, null, list);
			// Matches the whole text1 string exactly; positions for which the adapter returns no
			// view are skipped.
			if (v != null && text.equals(((TextView) v.findViewById(AppResources.IdRes.text1)).getText().toString())) return v;
		}
		return null;
	}

	/** Writes text in the inquiry screen the intent opens, sends it, and hands its result back to the page. */
	static HomepageTouchingActivity send(HomepageTouchingActivity page, Intent write, String text) throws Exception {
		// Robolectric records started activities without launching them, so the writing screen is
		// built here from the very intent the page tried to start.
		ActivityController<HomepageRateActivity> c = Robolectric.buildActivity(HomepageRateActivity.class, write).setup();
		HomepageRateActivity rate = c.get();
		((EditText) rate.findViewById(AppResources.IdRes.rate_comment)).setText(text);
		rate.findViewById(AppResources.IdRes.actionbar_complete).performClick();
		// Sending works asynchronously: this polls up to 50 steps until the screen finishes, and
		// the assertion after it fails the test if it never does.
		for (int i = 0; i < 50 && !rate.isFinishing(); i++) InboxTest.run(1);
		assertTrue(rate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
		// Hands the writing screen's result intent to the page as if the started activity had
		// returned, then gives the page 20 steps to reload its list.
		shadowOf(page).receiveResult(write, Activity.RESULT_OK, shadowOf(rate).getResultIntent());
		InboxTest.run(20);
		return page;
	}

	/**
	 * Clicks a dialog button such as Dialog.BUTTON_POSITIVE and runs one step; the cast requires
	 * an androidx AlertDialog.
	 */
	static void press(Dialog d, int button) throws Exception {
		((AlertDialog) d).getButton(button).performClick();
		InboxTest.run(1);
	}

	@Test
	public void aUserAsksEditsAndDeletesAnInquiry() throws Exception {
		// A second user posts an inquiry straight to the server first, so the page opened by the
		// next user can show that only the signed-in user's inquiries are listed.
		String other = InboxTest.signIn("j49ask0");
		Host.server().call("POST", "/m/v1/shopcomments", "auth_token=" + other + "&shop_id=1&point=0&comment=another+user+asks");
		InboxTest.signIn("j49ask1");
		HomepageTouchingActivity page = open();
		assertNull("another user's inquiry is theirs alone", row(page, "another user asks"));
		assertEquals("터칭", ((TextView) page.findViewById(AppResources.IdRes.actionbar_title)).getText().toString());
		StartTest.barOnTop(page, page.findViewById(android.R.id.list));

		View ask = page.findViewById(AppResources.IdRes.homepage_bbs_btn);
		// Contrast of the button's text against the button itself; 4.5:1 is the minimum, and the
		// failure message carries the measured ratio.
		double contrast = LogInTest.contrast(page.findViewById(AppResources.IdRes.homepage_bbs_btn_text), ask);
		assertTrue(contrast + ":1", contrast >= 4.5);
		ask.performClick();
		assertTrue(InboxTest.dialog().startsWith("터칭에 문의하기\n"));
		// Accepting the prompt is what makes the page start the writing screen read on the next
		// line.
		press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		Intent write = shadowOf(page).getNextStartedActivity();
		assertEquals(HomepageRateActivity.class.getName(), write.getComponent().getClassName());
		send(page, write, "카드가 안 보여요");
		View mine = row(page, "카드가 안 보여요");
		assertNotNull(mine);

		// Editing hands the current text to the writing screen as the "previousRate" extra.
		mine.findViewById(AppResources.IdRes.homepage_bbs_button_modify).performClick();
		Intent edit = shadowOf(page).getNextStartedActivity();
		assertEquals("카드가 안 보여요", edit.getStringExtra("previousRate"));
		send(page, edit, "카드가 이제 보여요");
		// The old text must be gone, so an edit replaces the inquiry rather than adding a second
		// one.
		assertNull(row(page, "카드가 안 보여요"));
		mine = row(page, "카드가 이제 보여요");
		assertNotNull(mine);

		mine.findViewById(AppResources.IdRes.homepage_bbs_button_delete).performClick();
		// Deletion only happens after the confirmation dialog is accepted; the 20 steps after it
		// let the list reload.
		press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		InboxTest.run(20);
		assertNull(row(page, "카드가 이제 보여요"));
	}

	@Test
	public void thePageLeadsToTheGuideTheFaqAndTheTerms() throws Exception {
		InboxTest.signIn("j49links1");
		HomepageTouchingActivity page = open();
		page.findViewById(AppResources.IdRes.homepage_introduce_button_about).performClick();
		Intent about = shadowOf(page).getNextStartedActivity();
		assertEquals(TouchingGuideActivity.class.getName(), about.getComponent().getClassName());
		// The guide is opened with hideLoginPage set.
		assertTrue(about.getBooleanExtra("hideLoginPage", false));
		page.findViewById(AppResources.IdRes.homepage_introduce_button_faq).performClick();
		// FAQ and terms are shown through the "url" extra of a started screen, while the homepage
		// button goes out as an ACTION_VIEW intent.
		assertEquals("http://www.sample-service.example/m/faq.html", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
		page.findViewById(AppResources.IdRes.homepage_introduce_button_policy).performClick();
		assertEquals("http://www.sample-service.example/m/terms.html", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
		page.findViewById(AppResources.IdRes.homepage_introduce_button_homepage).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
	}
}
