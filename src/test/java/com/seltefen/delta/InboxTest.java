/*
 * Robolectric tests of the inbox, which is page 5 of MainActivity's pager, along with helpers that
 * other tests reuse. Before each test the stub server is started and the app's static state is
 * reset; after each test the main screen is closed. A test signs a user up through ApiClient and
 * posts reader touches to the server, which create inbox messages; openMain then launches the app
 * through the splash and waits for AppState.dataLoaded. inbox switches to page 5 and waits for the
 * list's adapter, and tap scrolls to a matching message and clicks it, returning the screen it
 * started. The static opened field holds the one live main-screen controller, shared by main,
 * closeMain and close.
 */
package com.seltefen.delta;

import static com.seltefen.delta.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.res.NotificationItem;
import java.time.Duration;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stub.server.J;

/** The inbox page, its badge, and where each kind of message leads. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	@Before
	public void startServer() {
		// Host.server() starts the stub server only once per JVM; later calls return the running
		// one.
		Host.server();
		reset();
	}

	@After
	public void close() {
		// Destroys the main screen this test left open, so the next test starts without it.
		closeMain();
	}

	// ---- the host's part, shared by the step-12 tests ----

	/** The app keeps these in statics, which outlive one test's application. */
	static void reset() {
		// commit writes synchronously, so the next test's first read already sees empty
		// preferences.
		MyApplication.getPreferences().edit().clear().commit();
		ApiClient.authToken = null;
		ApiClient.termsPending = false;
	}

	/** Signs a new user up with a profile, and stores what the app keeps after sign-in and phone verification. */
	static String signIn(String id) throws Exception {
		// signUp leaves the new user's token in ApiClient.authToken, which the following lines
		// store and return.
		assertTrue(ApiClient.signUp(id, "secret123"));
		assertTrue(ApiClient.setUserProfile("터치" + id, "19900105", "2"));
		MyApplication.setToken(ApiClient.authToken);
		MyApplication.setUserId(id);
		MyApplication.setPhoneNumber("01012345678");
		return ApiClient.authToken;
	}

	/** The shop reader's part of a touch (more: "&mile=3", "&coupon_id=…"). */
	static String touch(String token, int shopId, String more) {
		// more is appended as-is, so it must be empty or begin with "&".
		return Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shopId + more);
	}

	/** Runs the main looper n times 100 ms, letting background threads work in between. */
	static void run(int n) throws InterruptedException {
		// Each round advances the looper's clock 100 ms, then sleeps 20 ms of real time so
		// background threads, such as server calls, can finish.
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** The texts of the latest dialog. */
	static String dialog() {
		// Reads only the latest dialog, whether or not it is still showing; shown() below checks
		// the showing ones.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Waits for a showing dialog whose texts hold part; returns whether one showed. */
	static boolean shown(String part) throws InterruptedException {
		// Tries 50 rounds, about 5 s of looper time, checking every dialog that is still showing
		// before each round.
		for (int i = 0; i < 50; i++) {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(part)) return true;
			run(1);
		}
		return false;
	}

	/**
	 * Takes the next started activity without waiting, and returns null when there is none; unlike
	 * Host.nextStarted, it does not run the looper.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// ---- the inbox ----

	static ActivityController<MainActivity> opened;
	/** The screens the last openMain started besides the main screen. */
	static final java.util.List<Intent> launched = new java.util.ArrayList<>();

	/** Creates the main screen for this intent, as Android would; the one before is closed (it runs once, singleTask). */
	static MainActivity main(Intent i) {
		// The main screen is singleTask, so only one instance is kept; the previous one is
		// destroyed first.
		closeMain();
		opened = Robolectric.buildActivity(MainActivity.class, i).setup();
		return opened.get();
	}

	static void closeMain() {
		// Skips the teardown when the activity is already destroyed, then clears the field in
		// either case.
		if (opened != null && !opened.get().isDestroyed()) opened.pause().stop().destroy();
		opened = null;
	}

	/** Starts each SplashService the app asked for, as Android would. */
	static void services() {
		// Drains every started service; only SplashService intents are created and given
		// startCommand with flags 0 and start id 1, and the rest are dropped.
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (s.getComponent() != null && s.getComponent().getClassName().equals(SplashService.class.getName()))
				Robolectric.buildService(SplashService.class, s).create().startCommand(0, 1);
	}

	/** Launches the app as a signed-in user: the splash signs in and opens the main screen on this page, whose dashboard then loads (what else it starts goes to launched). */
	static MainActivity openMain(int page) throws Exception {
		// Closes any open main screen first; the loop below then drains stale started intents so
		// the wait picks up the one the splash starts.
		closeMain();
		while (nextStarted() != null) ;
		Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent i = Host.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		services();
		MainActivity main = main(i.putExtra("startPage", page));
		// Waits up to 80 rounds for the dashboard to load; the assertion after it fails the test
		// if it never does.
		for (int n = 0; n < 80 && !AppState.dataLoaded; n++) run(1);
		assertTrue(AppState.dataLoaded);
		// Whatever else started while loading, such as popups, is collected into launched for the
		// test to inspect.
		launched.clear();
		for (Intent n; (n = nextStarted()) != null; ) launched.add(n);
		return main;
	}

	static RecyclerView list(MainActivity main) {
		ViewPager pager = main.findViewById(app.res.ViewIds.viewPager);
		// The inbox fragment is the pager's item at index 5; its RecyclerView is found inside that
		// fragment's view.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(5).getView().findViewById(AppResources.IdRes.recyclerview);
	}

	/** Goes to the inbox page and waits for its list. */
	static InfoListAdapter inbox(MainActivity main) throws Exception {
		// setPage is static, so it acts on the current main screen; the list's adapter only
		// appears after the page's data arrives, which the loop waits up to 50 rounds for.
		MainActivity.setPage(5, false);
		for (int i = 0; i < 50 && list(main).getAdapter() == null; i++) run(1);
		return (InfoListAdapter) list(main).getAdapter();
	}

	/** Scrolls to the first item that matches and taps it; returns the screen it opens, or null. */
	static Intent tap(MainActivity main, Predicate<NotificationItem> which) throws Exception {
		RecyclerView rv = list(main);
		InfoListAdapter adapter = (InfoListAdapter) rv.getAdapter();
		// Searches from the first item for the first match; the predicate must match a loaded
		// item.
		int at = 0;
		while (!which.test(adapter.getItem(at))) at++;
		rv.scrollToPosition(at);
		// One looper round lets the RecyclerView lay out after the scroll, so the row's view
		// holder exists before it is clicked.
		run(1);
		rv.findViewHolderForAdapterPosition(at).itemView.performClick();
		// Returns null when the tap switches pages instead of starting a screen, as the stamp
		// message does.
		return nextStarted();
	}

	static Predicate<NotificationItem> type(int t) {
		return i -> i.getType() == t;
	}

	static Predicate<NotificationItem> coupon(long id) {
		// Type 6 is a coupon message; the predicate also matches the coupon id, because several
		// coupon messages can exist.
		return i -> i.getType() == 6 && i.getCouponId() == id;
	}

	static String badge(MainActivity main) {
		TextView b = main.findViewById(AppResources.IdRes.actionbar_info_badge_text);
		// A hidden badge reads as "", so a cleared count compares as empty.
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	@Test
	public void inboxShowsTheUnreadCountListsTheMessagesAndOpensThem() throws Exception {
		String token = signIn("j45inbox1");
		touch(token, 2, "");
		// Keeps today's date, seconds and zone but moves the time to 00:30, which the row formats
		// as "오늘 오전 12:30".
		String halfPastMidnight = java.time.ZonedDateTime.now().withHour(0).withMinute(30).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
		// Edits the server's data under its lock and changes only this user's inbox messages.
		synchronized (Host.server().data()) {
			for (J m : Host.server().data().inbox) if (m.l("user") == Host.server().data().login("j45inbox1").l("id")) m.p("timest", halfPastMidnight);
		}
		MainActivity main = openMain(0);
		// Four unread messages: the card, shop news, a shop event and a stamp.
		assertEquals("card, shop news, shop event and stamp", "4", badge(main));
		View menu = main.findViewById(AppResources.IdRes.actionbar_menu), total = main.findViewById(AppResources.IdRes.actionbar_total_badge_text);
		// The total badge must show and start at or to the right of the Menu button's right edge.
		assertTrue("the unread count stands beside Menu", total.isShown() && StartTest.on(total).left >= StartTest.on(menu).right);

		assertEquals(4, inbox(main).getRealItemCount());
		// One looper round so the first row is laid out before its time is read.
		run(1);
		assertEquals("오늘 오전 12:30", ((TextView) list(main).getChildAt(0).findViewById(AppResources.IdRes.text_time)).getText().toString());
		Intent event = tap(main, type(10));
		assertEquals(PopupEventActivity.class.getName(), event.getComponent().getClassName());
		// The event message (type 10) opens event 301; the news message (type 17) opens message
		// 401 and carries the shop name.
		assertEquals(301L, event.getLongExtra("eventId", 0));
		Intent news = tap(main, type(17));
		assertEquals(PopupMessageActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(401L, news.getLongExtra("messageId", 0));
		assertEquals("커피터치 청담점", news.getStringExtra("shop_name"));

		MainActivity.setPage(0, false);
		// Showing the list marks the messages read, so the badge clears once the page is left.
		assertEquals("read once the list was shown", "", badge(main));
	}

	@Test
	public void aLongInboxLoadsItsNextPageAtTheEnd() throws Exception {
		String token = signIn("j45inbox2");
		// Eight touches with 100 miles each at shop 4 fill exactly the first page of eight
		// messages.
		for (int i = 0; i < 8; i++) touch(token, 4, "&mile=100");
		MainActivity main = openMain(0);
		InfoListAdapter adapter = inbox(main);
		assertEquals(8, adapter.getRealItemCount());
		// The adapter adds one loading row after the real items while another page may follow: 8 +
		// 1 = 9.
		assertEquals("with the loading row", 9, adapter.getItemCount());

		// Scrolling to position 8, the loading row, triggers the next page; the loop waits up to
		// 50 rounds for the count to change.
		list(main).scrollToPosition(8);
		for (int i = 0; i < 50 && adapter.getRealItemCount() == 8; i++) run(1);
		assertEquals("the card's message and the shop's event follow", 10, adapter.getRealItemCount());
		// With all 10 messages loaded, the counts match, so the loading row is gone; the last item
		// is type 4.
		assertEquals(10, adapter.getItemCount());
		assertEquals(4, adapter.getItem(9).getType());
	}

	@Test
	public void couponMessagesTellUsedCancelledAndExpiredCouponsFromOneToOpen() throws Exception {
		String token = signIn("j45inbox3");
		// Issues shop 2's card and downloads coupons of offers 103 and 105; the 10-mile touch then
		// earns the reward coupon of offer 101.
		assertTrue(ApiClient.postHomepageIssueCard(2));
		ApiClient.postDowncouponsDownload(103);
		ApiClient.postDowncouponsDownload(105);
		touch(token, 2, "&mile=10");
		long welcome, cake, pt, reward;
		synchronized (Host.server().data()) {
			J u = Host.server().data().login("j45inbox3");
			welcome = couponOf(u, 102).l("coupon_id");
			// p returns the same J, so each line can change the coupon and still read its id:
			// offer 103 is marked canceled, and offer 105 gets a past valid_until.
			cake = couponOf(u, 103).p("canceled", true).l("coupon_id");
			pt = couponOf(u, 105).p("valid_until", "2020-01-31").l("coupon_id");
			reward = couponOf(u, 101).l("coupon_id");
		}
		// Using the welcome coupon at the reader leaves it used before the inbox loads.
		touch(token, 2, "&coupon_id=" + welcome);
		MainActivity main = openMain(0);
		inbox(main);

		assertEquals(TwoButtonDialogActivity.class.getName(), tap(main, coupon(welcome)).getComponent().getClassName());
		// The dialog activity is built with no intent, so the text it shows does not come from the
		// tap's extras.
		TwoButtonDialogActivity used = Robolectric.buildActivity(TwoButtonDialogActivity.class).setup().get();
		assertEquals("이미 사용하신 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", ((TextView) used.findViewById(app.res.ViewIds.dialog_text)).getText().toString());
		// The left button leads to the "내 쿠폰" page, index 2; the test then goes back to the inbox
		// for the next taps.
		used.findViewById(app.res.ViewIds.dialog_btn_left).performClick();
		assertEquals("내 쿠폰", 2, MainActivity.getCurrentPage());
		MainActivity.setPage(5, false);

		tap(main, coupon(cake));
		assertEquals("발급이 취소된 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", dialogText());
		tap(main, coupon(pt));
		assertEquals("기간이 만료된 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", dialogText());
		// A type 7 message also answers with the already-used dialog.
		tap(main, type(7));
		assertEquals("이미 사용하신 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", dialogText());

		Intent open = tap(main, coupon(reward));
		assertEquals(PopupCouponActivity.class.getName(), open.getComponent().getClassName());
		// Only the reward coupon is still valid, so only its message opens the coupon popup with
		// its id.
		assertEquals(reward, open.getLongExtra("couponId", 0));

		// Waits for the cards to load before tapping the stamp message, which then switches to the
		// card page (index 1) instead of starting a screen.
		for (int i = 0; i < 50 && !AppController.cardsLoaded; i++) run(1);
		assertEquals(null, tap(main, type(5)));
		assertEquals("a stamp leads to the cards", 1, MainActivity.getCurrentPage());
	}

	/**
	 * Callers hold the data lock; the first coupon of this user and offer is returned, and a
	 * missing one fails the test.
	 */
	static J couponOf(J user, long offer) {
		for (J c : Host.server().data().coupons) if (c.l("user") == user.l("id") && c.l("offer_id") == offer) return c;
		throw new AssertionError("no coupon of offer " + offer);
	}

	static String dialogText() {
		// Builds a fresh dialog activity on every call and returns its text.
		return ((TextView) Robolectric.buildActivity(TwoButtonDialogActivity.class).setup().get().findViewById(app.res.ViewIds.dialog_text)).getText().toString();
	}

	@Test
	public void aNewMessageIsAddedOnTopWhenTheInboxIsShownAgain() throws Exception {
		String token = signIn("j45inbox4");
		// One touch at shop 5 gives this user two messages.
		touch(token, 5, "");
		MainActivity main = openMain(0);
		InfoListAdapter adapter = inbox(main);
		assertEquals(2, adapter.getRealItemCount());
		MainActivity.setPage(0, false);

		// The touch's JSON response is fed to PushTest.receive as a push, while the user is on
		// page 0.
		PushTest.receive(new JSONObject(touch(token, 5, "")));
		run(2);
		MainActivity.setPage(5, false);
		// Returning to the inbox reloads it; the new message lands at index 0, and its type 23 is
		// the check-out.
		for (int i = 0; i < 50 && adapter.getRealItemCount() == 2; i++) run(1);
		assertEquals(3, adapter.getRealItemCount());
		assertEquals("check-out", 23, adapter.getItem(0).getType());
	}

	@Test
	public void anInboxTheServerRefusesSaysSo() throws Exception {
		String token = signIn("j45inbox5");
		MainActivity main = openMain(0);
		synchronized (Host.server().data()) {
			// Removing the token on the server makes the inbox request fail, so the error dialog
			// shows and the list never gets an adapter.
			Host.server().data().tokens.remove(token);
		}
		MainActivity.setPage(5, false);
		assertTrue(shown("알림을 불러올 수 없습니다."));
		assertEquals(null, list(main).getAdapter());
	}
}
