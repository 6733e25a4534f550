/*
 * Exercises the review list on a shop page. A visitor writes, edits and deletes a review and
 * reports someone else's; rating is refused without a visit, a star or text; a review shared to
 * Facebook ends at Facebook's login; and the owner replies and deletes the reply. Reviews go
 * through HomepageRateActivity and replies through HomepageReplyActivity, each started from the
 * intent the page asked for. Each result is then handed back to the page, and the test waits until
 * the page puts in a new comment adapter. Frames are paused for every test, so seen advances the
 * main looper's clock before a view is used.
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
import static com.seltefen.delta.ShopsPageTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import stub.server.J;

/** Reviews (write, edit, delete, report) and the shop owner's reply. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {
	/**
	 * The first signed-in user and token, kept so that a test can sign another user in and then
	 * come back.
	 */
	private String me, myToken;

	@Before
	public void signInFirst() throws Exception {
		// A reloaded page scrolls smoothly to its reviews; frames then come with the clock, not all at once.
		ShadowChoreographer.setPaused(true);
		me = signIn();
		myToken = ApiClient.authToken;
	}

	/** The shop's reader takes the user's touch, which makes the user a visitor. */
	static void visit(String token, int shopId) {
		// Posted straight to the server stub, with no screen involved.
		Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shopId);
	}

	/** v as a user finds it, once a frame has laid it out (frames come with the clock here). */
	static <V extends View> V seen(V v) {
		// 20 ms of main-looper time lets a paused frame run its layout before the view is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		return StartTest.seen(v);
	}

	static CommentListAdapter comments(HomepageActivity page) {
		ListView list = page.findViewById(android.R.id.list);
		// The list has header views, so its adapter is a HeaderViewListAdapter wrapping the
		// CommentListAdapter; before any adapter is set, this returns null.
		return list.getAdapter() == null ? null : (CommentListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(HomepageActivity page, int n) {
		// Builds a fresh row view for position n, with no recycled view and the list as parent.
		return comments(page).getView(n, null, page.findViewById(android.R.id.list));
	}

	/** Fills in the rating screen a page opened for result, submits it and hands its result back to the page. */
	static HomepageActivity rate(HomepageActivity page, Intent request, int star, String comment) throws InterruptedException {
		HomepageRateActivity rate = start(HomepageRateActivity.class, request);
		// star is the id of a star view, such as R.id.rate_star_4; 0 or less leaves the rating
		// unset.
		if (star > 0) rate.findViewById(star).performClick();
		((EditText) rate.findViewById(R.id.rate_comment)).setText(comment);
		seen(rate.findViewById(R.id.actionbar_complete)).performClick();
		until("review sent", rate::isFinishing);
		// The rating screen must have finished before its result is handed back to the page.
		return reload(page, request, rate);
	}

	static HomepageActivity reload(HomepageActivity page, Intent request, Activity done) throws InterruptedException {
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		CommentListAdapter before = comments(page);
		// The old adapter is kept, so the reload is detected by a different adapter instance
		// rather than by its content.
		shadowOf(page).receiveResult(request, Activity.RESULT_OK, shadowOf(done).getResultIntent());
		until("page reloaded", () -> comments(page) != null && comments(page) != before);
		return page;
	}

	@Test
	public void writeEditDeleteAndReportReviews() throws Exception {
		// The visit comes first; without it, the rating button only shows the visitors-only toast,
		// as onlyVisitorsMayRate checks.
		visit(ApiClient.authToken, 2);
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		page.bbsHeader.findViewById(R.id.homepage_bbs_btn).performClick();
		rate(page, next(HomepageRateActivity.class), R.id.rate_star_4, "라떼가 맛있어요");
		View mine = row(page, 0);
		// Measuring at the list's exact width with an open height, then laying out at the origin,
		// gives the row real positions to compare.
		mine.measure(View.MeasureSpec.makeMeasureSpec(page.findViewById(android.R.id.list).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		mine.layout(0, 0, mine.getMeasuredWidth(), mine.getMeasuredHeight()); // as the list lays out a row
		assertTrue("writer and date keep a gap", mine.findViewById(R.id.homepage_list_item_date).getLeft() > mine.findViewById(R.id.homepage_list_item_userid).getRight());
		assertTrue("Edit and Delete keep a gap", mine.findViewById(R.id.homepage_bbs_button_delete).getLeft() > mine.findViewById(R.id.homepage_bbs_button_modify).getRight());
		assertEquals("라떼가 맛있어요", ((TextView) mine.findViewById(R.id.text1)).getText().toString());
		// The report button is hidden on the user's own review.
		assertEquals(View.GONE, mine.findViewById(R.id.homepage_list_item_report).getVisibility());

		mine.findViewById(R.id.homepage_bbs_button_modify).performClick();
		Intent edit = next(HomepageRateActivity.class);
		// Editing opens the rating screen with the old text passed as previousRate.
		assertEquals("라떼가 맛있어요", edit.getStringExtra("previousRate"));
		rate(page, edit, R.id.rate_star_5, "라떼가 정말 맛있어요");
		assertEquals("라떼가 정말 맛있어요", ((TextView) row(page, 0).findViewById(R.id.text1)).getText().toString());

		row(page, 0).findViewById(R.id.homepage_bbs_button_delete).performClick();
		assertEquals("리뷰삭제", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The wait ends when the list is empty or its first item is no longer the edited text.
		until("review deleted", () -> comments(page) != null && (comments(page).getCount() == 0
				|| !"라떼가 정말 맛있어요".equals(comments(page).getItem(0))));

		// Someone else's review can be reported, not edited.
		signIn();
		visit(ApiClient.authToken, 2);
		// A second user visits and posts a review through the server directly. The first user then
		// signs back in with the saved token.
		Host.server().call("POST", "/m/v1/shopcomments", "auth_token=" + ApiClient.authToken + "&shop_id=2&point=4&comment=별로예요");
		ShopsPageTest.signIn(me, myToken);
		HomepageActivity again = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		View theirs = row(again, 0);
		assertEquals(View.GONE, theirs.findViewById(R.id.homepage_bbs_button_modify).getVisibility());
		theirs.findViewById(R.id.homepage_list_item_report).performClick();
		assertEquals("신고하기", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		until("report", () -> {
			// The report is checked on the server side, on its newest comment, under the data
			// lock.
			synchronized (Host.server().data()) {
				J c = Host.server().data().comments.get(Host.server().data().comments.size() - 1);
				return c.i("reports") == 1;
			}
		});
	}

	@Test
	public void onlyVisitorsMayRate() throws Exception {
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		page.bbsHeader.findViewById(R.id.homepage_bbs_btn).performClick();
		assertEquals("직접 방문하신 분만 평가하실 수 있습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratingNeedsAStarAndText() throws Exception {
		HomepageRateActivity rate = start(HomepageRateActivity.class, new Intent().putExtra("shopId", 2).putExtra("shopName", "커피터치 청담점"));
		((EditText) rate.findViewById(R.id.rate_comment)).setText("좋아요");
		rate.findViewById(R.id.actionbar_complete).performClick();
		alert("평점은 별 1개 이상 입력해주세요.");
		seen(rate.findViewById(R.id.rate_star_3)).performClick();
		((EditText) rate.findViewById(R.id.rate_comment)).setText("  ");
		// A comment of spaces only counts as no text. The star is already set, so this is the
		// check that is reached.
		rate.findViewById(R.id.actionbar_complete).performClick();
		alert("내용을 입력해주세요.");
	}

	@Test
	public void reviewPostedToFacebookEndsAtTheLogin() throws Exception {
		visit(ApiClient.authToken, 2);
		HomepageRateActivity rate = start(HomepageRateActivity.class, new Intent().putExtra("shopId", 2).putExtra("shopName", "커피터치 청담점")
				.putExtra("fbOgReviewUrl", "https://www.appserver.example/og/review/2"));
		rate.findViewById(R.id.setting_fb_enabled).performClick();
		rate.findViewById(R.id.rate_star_5).performClick();
		((EditText) rate.findViewById(R.id.rate_comment)).setText("최고예요");
		rate.findViewById(R.id.actionbar_complete).performClick();
		Intent login = Host.nextStarted(5000);
		// With Facebook sharing switched on, submitting starts Facebook's login, and the rating
		// screen has already set RESULT_OK.
		assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
	}

	@Test
	public void ownerRepliesAndDeletesTheReply() throws Exception {
		visit(ApiClient.authToken, 2);
		Host.server().call("POST", "/m/v1/shopcomments", "auth_token=" + ApiClient.authToken + "&shop_id=2&point=8&comment=친절해요");
		// The review is posted as the visitor; the owner then logs in, and that token is used for
		// the shop page.
		assertTrue(ApiClient.logIn("owner", "owner1234"));
		ShopsPageTest.signIn("owner", ApiClient.authToken);
		HomepageActivity page = openShop(new Intent().putExtra("shopId", 2), "커피터치 청담점");
		row(page, 0).findViewById(R.id.homepage_bbs_button_reply).performClick();
		Intent request = next(HomepageReplyActivity.class);
		HomepageReplyActivity reply = start(HomepageReplyActivity.class, request);
		// The user-review button shows the review's text in an alert.
		reply.findViewById(R.id.btn_user_review).performClick();
		alert("친절해요");
		seen(reply.findViewById(R.id.actionbar_complete)).performClick();
		alert("내용을 입력해주세요.");
		StartTest.barOnTop(reply, reply.findViewById(R.id.rate_comment));
		// The complete button's bottom must sit at or above the comment field's top.
		assertTrue("완료 in the bar", StartTest.on(reply.findViewById(R.id.actionbar_complete)).bottom <= StartTest.on(reply.findViewById(R.id.rate_comment)).top);
		((EditText) reply.findViewById(R.id.rate_comment)).setText("감사합니다");
		reply.findViewById(R.id.actionbar_complete).performClick();
		until("reply sent", reply::isFinishing);
		reload(page, request, reply);
		assertEquals("감사합니다", ((TextView) row(page, 0).findViewById(R.id.text_reply)).getText().toString());

		row(page, 0).findViewById(R.id.homepage_bbs_reply_button_delete).performClick();
		assertEquals("답글삭제", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The wait ends once the first row's reply layout is GONE.
		until("reply deleted", () -> comments(page) != null && comments(page).getCount() > 0
				&& row(page, 0).findViewById(R.id.homepage_bbs_reply_layout).getVisibility() == View.GONE);
	}
}
