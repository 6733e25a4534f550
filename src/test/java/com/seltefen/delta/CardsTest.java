/*
 * Robolectric tests of the dashboard, the card list, a card's history, the check-in calendar,
 * joining a membership and RF cards, run against the server from Host. Each test signs in as its
 * own user through TouchTest and builds server state with reader touches or direct API calls.
 * Shared helpers find a showing dialog by its text, press a dialog button and run the main looper,
 * read a view's text, and find a card's row once the recycler view has bound it. openMain runs
 * SplashService in mode 1 and then MainActivity, and keeps the controller in the static main. The
 * @After method destroys that controller and restores the default time zone, which the calendar
 * test changes.
 */
package com.seltefen.delta;

import static com.seltefen.delta.StartTest.texts;
import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.J;

/** The dashboard, the card list, a card's history, the check-in calendar, joining a membership and RF cards. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Before
	public void startServer() {
		// Host.server() is called only so the server exists before the test, and TouchTest.reset()
		// runs before every test.
		Host.server();
		TouchTest.reset();
	}

	/** The showing dialog whose texts contain part, once it shows. */
	static AlertDialog dialog(String part) throws InterruptedException {
		// A one-element array lets the polling lambda hand the match back.
		AlertDialog[] found = new AlertDialog[1];
		// On each poll, scans every dialog shown so far and keeps the last showing AlertDialog
		// whose texts, gathered by StartTest.texts, contain part; any other kind of dialog is
		// skipped.
		until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && texts(d.getWindow().getDecorView()).contains(part)) found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the main looper until it is idle, so work the click posts is done before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Controller of the main screen opened by openMain, or null when none is open.
	 */
	static ActivityController<MainActivity> main;

	/** The main screen keeps itself and its pages in statics: close it so later tests start without one. */
	static final TimeZone HOST_ZONE = TimeZone.getDefault();

	@After
	public void closeMain() {
		close();
		// Restores the zone saved when the class loaded, because the calendar test sets
		// Asia/Seoul.
		TimeZone.setDefault(HOST_ZONE);
	}

	static void close() {
		// Takes the activity through pause, stop and destroy in lifecycle order. main is then set
		// to null, so a second call does nothing.
		if (main != null) main.pause().stop().destroy();
		main = null;
	}

	/** The app's start after sign-in: SplashService mode 1 (run as Android would), then MainActivity. */
	static MainActivity openMain(int page) {
		// Starts the service with startMode 1 and calls startCommand with flags 0 and start id 1.
		// The main screen opens afterwards, as it does when launched from the splash.
		Intent s = new Intent(RuntimeEnvironment.getApplication(), SplashService.class).putExtra("startMode", 1);
		Robolectric.buildService(SplashService.class, s).create().startCommand(0, 1);
		// In the tests below, page 0 is the dashboard and page 1 is the card list.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchFrom", "fromSplash").putExtra("startPage", page)).setup();
		return main.get();
	}

	@Test
	public void dashboardShowsTheTouchedCardCouponsAndNearestShop() throws Exception {
		// Approves location and grants the fine-location permission, so the dashboard can reach
		// its nearest-shop section, which the test waits for.
		MyApplication.setLocationApproved(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		String token = TouchTest.signIn("dash18");
		// Issues the card for shop 2 and then sends a touch with mile=2; the dashboard is then
		// expected to show 3 of /10.
		assertTrue(ApiClient.postHomepageIssueCard(2));
		TouchTest.readerTouch(token, 2, "&mile=2");

		openMain(0);
		until(() -> AppState.dataLoaded && AppState.getInstance().getView().findViewById(AppResources.IdRes.section_nearshop).getVisibility() == View.VISIBLE);
		View root = AppState.getInstance().getView();
		assertEquals("커피터치", text(root, AppResources.IdRes.section_mycard_shop_name));
		assertEquals("3", text(root, AppResources.IdRes.section_mycard_current_mile));
		assertEquals("/10", text(root, AppResources.IdRes.section_mycard_max_mile));
		assertEquals("가입 축하 10% 할인", text(root, AppResources.IdRes.coupon_title));
		assertEquals("케이크 2,000원 할인", text(root, AppResources.IdRes.downcoupon_title_1));
		assertEquals("커피터치", text(root, AppResources.IdRes.store_name_new));
		assertEquals(View.VISIBLE, root.findViewById(AppResources.IdRes.section_banner).getVisibility());
		View banner = StartTest.seen(((ViewGroup) root.findViewById(AppResources.IdRes.pager)).getChildAt(0).findViewById(AppResources.IdRes.imageView));
		View page = (View) banner.getParent();
		// The banner image must be exactly the size of its pager page.
		assertEquals(page.getWidth() + "x" + page.getHeight(), banner.getWidth() + "x" + banner.getHeight());
		// the picture, drawn, covers the page
		until(() -> ((ImageView) banner).getDrawable() != null);
		// Maps the drawable's bounds through the image matrix to get the rectangle actually drawn.
		// That rectangle must contain the page from (0,0) to its width and height, and the message
		// prints it on failure.
		RectF drawn = new RectF(((ImageView) banner).getDrawable().getBounds());
		((ImageView) banner).getImageMatrix().mapRect(drawn);
		assertTrue(drawn.toString(), drawn.contains(0, 0, page.getWidth(), page.getHeight()));
	}

	@Test
	public void dashboardRefreshDuringMaintenanceCannotSync() throws Exception {
		TouchTest.signIn("dash18b");
		openMain(0);
		until(() -> AppState.dataLoaded);
		// Locks the server data while editing it, as every edit to that data in this class does.
		synchronized (Host.server().data()) {
			// A non-empty server_alert makes the refresh fail with the sync dialog; the finally
			// block sets it back to empty so later tests can sync.
			Host.server().data().config.p("server_alert", "점검중입니다.");
		}
		try {
			AppState.refreshDashboard();
			dialog("서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
		} finally {
			synchronized (Host.server().data()) {
				Host.server().data().config.p("server_alert", "");
			}
		}
	}

	/** The list row of the card of shopId, laid out. */
	static View row(int shopId) throws InterruptedException {
		// Polls until the cards adapter exists, a card for shopId is in its list and that position
		// has a bound view holder. at is reset to -1 on each poll so an index from an earlier list
		// is never used, and when shopId appears twice the last index wins.
		RecyclerView list = AppController.getInstance().getRecyclerView();
		int[] at = {-1};
		until(() -> {
			if (AppController.getInstance().getCardsAdapter() == null) return false;
			ArrayList<CardData> cards = AppController.getInstance().getCardsAdapter().getCardList();
			at[0] = -1;
			for (int i = 0; i < cards.size(); i++) if (cards.get(i).getShopId() == shopId) at[0] = i;
			return at[0] >= 0 && list.findViewHolderForAdapterPosition(at[0]) != null;
		});
		return list.findViewHolderForAdapterPosition(at[0]).itemView;
	}

	/** The card of shopId in the list, or null. */
	static CardData listed(int shopId) {
		// Returns the first card with that shop id. It reads the adapter without a null check, so
		// the cards must already be loaded.
		for (CardData c : AppController.getInstance().getCardsAdapter().getCardList()) if (c.getShopId() == shopId) return c;
		return null;
	}

	@Test
	public void cardListFlipsHidesAndRestoresACard() throws Exception {
		String token = TouchTest.signIn("cards19");
		TouchTest.readerTouch(token, 2, "");
		MainActivity screen = openMain(1);
		until(() -> AppController.cardsLoaded && AppController.getInstance().getCardsAdapter() != null);
		assertEquals("1", text(screen.getWindow().getDecorView(), AppResources.IdRes.actionbar_counter_mycard));
		// The counter's left edge must lie past the title's right edge, and the branch name must
		// likewise start after the shop name.
		assertTrue("the count stands apart from its title", screen.findViewById(AppResources.IdRes.actionbar_counter_mycard).getLeft() > screen.findViewById(AppResources.IdRes.actionbar_title).getRight());
		assertTrue("shop and branch keep a gap", row(2).findViewById(AppResources.IdRes.branch_name_header).getLeft() > row(2).findViewById(AppResources.IdRes.shop_name_header).getRight());

		// A tap on the row flips that card.
		row(2).findViewById(AppResources.IdRes.layout_item).performClick();
		assertTrue(listed(2).isFlipped());

		// The card of shop 1 can't be hidden, so the long press only shows a refusal.
		row(1).findViewById(AppResources.IdRes.layout_item).performLongClick();
		press(dialog("숨기실 수 없습니다"), AlertDialog.BUTTON_POSITIVE);

		row(2).findViewById(AppResources.IdRes.layout_item).performLongClick();
		press(dialog("커피터치 카드를 숨기시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		// After hiding, waits for a reload in which shop 2's card is gone; shop 1's card stays.
		until(() -> AppController.cardsLoaded && listed(2) == null);
		assertTrue(listed(1) != null);

		// The archive screen lists the hidden card. Restoring it empties that screen, and the next
		// refresh of the main list brings the card back.
		SettingArchivedMilecardsActivity archived = Robolectric.buildActivity(SettingArchivedMilecardsActivity.class).setup().get();
		ListView hidden = archived.findViewById(android.R.id.list);
		until(() -> hidden.getAdapter() != null && hidden.getChildCount() == 1);
		assertEquals("커피터치", text(hidden.getChildAt(0), AppResources.IdRes.text_label));
		hidden.getChildAt(0).findViewById(AppResources.IdRes.btn_restore).performClick();
		until(() -> archived.findViewById(AppResources.IdRes.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals("숨겨진 멤버십카드가 존재하지 않습니다.", text(archived.getWindow().getDecorView(), AppResources.IdRes.text_empty));

		AppController.refreshCards();
		until(() -> AppController.cardsLoaded && listed(2) != null);
	}

	@Test
	public void aCardAskedForDuringARefreshIsFoundInTheNewList() throws Exception {
		String token = TouchTest.signIn("cards19b");
		TouchTest.readerTouch(token, 2, "");
		openMain(1);
		until(() -> AppController.cardsLoaded && listed(2) != null);
		// A touch at shop 5 makes a new card. The card is asked for straight after the refresh
		// starts, while the old list may still be showing; once it appears, the looper is run and
		// no "not found" dialog may be showing.
		TouchTest.readerTouch(token, 5, "");
		AppController.refreshCards();
		AppController.getInstance().selectCardByShopId(5);
		until(() -> listed(5) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("찾을 수 없습니다")));
	}

	@Test
	public void dashboardRefreshShowsACouponGotAfterTheFirstLoad() throws Exception {
		TouchTest.signIn("dash18c");
		openMain(0);
		until(() -> AppState.dataLoaded);
		View section = AppState.getInstance().getView().findViewById(AppResources.IdRes.section_mycoupon);
		// The coupon section is hidden before the card is issued and must appear after the
		// dashboard is refreshed.
		assertEquals(View.GONE, section.getVisibility());
		assertTrue(ApiClient.postHomepageIssueCard(2));
		AppState.refreshDashboard();
		until(() -> section.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aLongPressAsksToHideWithoutFlippingAndTheBackDrawsItsStampsAnew() throws Exception {
		String token = TouchTest.signIn("cards19c");
		assertTrue(ApiClient.postHomepageIssueCard(3));
		TouchTest.readerTouch(token, 3, "&mile=3");
		openMain(1);
		View item = row(3).findViewById(AppResources.IdRes.layout_item);
		// Hand-made down and up events one second apart, with the looper moved on by a second
		// between them, so the long-press timeout passes. The card must stay unflipped after the
		// hide dialog is dismissed.
		long t = SystemClock.uptimeMillis();
		item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		item.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		press(dialog("커피터치 카드를 숨기시겠습니까?"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(listed(3).isFlipped());

		item.performClick();
		ImageView back = row(3).findViewById(AppResources.IdRes.imageView2);
		until(() -> back.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) back.getDrawable()).getBitmap() != null);
		// Copies the card's bitmap before drawing the view onto a scratch canvas. sameAs then
		// shows the stamps were painted on the canvas and not into the shared bitmap.
		Bitmap card = ((BitmapDrawable) back.getDrawable()).getBitmap(), before = card.copy(card.getConfig(), false);
		back.draw(new Canvas(Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue("the stamps stay out of the card's picture", card.sameAs(before));
	}

	@Test
	public void historyShowsThePolicyAndPagesTenLogsAtATime() throws Exception {
		String token = TouchTest.signIn("hist20");
		// Eleven touches plus the join gift give twelve logs. The first page shows 10, and the
		// gift is the last, at index 11.
		for (int n = 0; n < 11; n++) TouchTest.readerTouch(token, 2, "");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryPopupDialogActivity.class)
				.putExtra("shopId", 2).putExtra("branchId", 2).putExtra("shopName", "커피터치");
		HistoryPopupDialogActivity h = Robolectric.buildActivity(HistoryPopupDialogActivity.class, open).setup().get();
		ListView list = h.findViewById(android.R.id.list);
		until(() -> list.getAdapter() != null);
		assertEquals("스탬프 10개 모으면 아메리카노 1잔", text(h.getWindow().getDecorView(), AppResources.IdRes.history_dialog_guide_text));
		// The guide tab is selected when the screen opens, so the history list is not shown yet.
		assertFalse("the list shows over the guide", h.findViewById(AppResources.IdRes.layout_history).isShown());
		HistoryPopupDialogActivity.HistoryAdapter logs = (HistoryPopupDialogActivity.HistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(10, logs.getCount());
		assertEquals("스탬프적립 +1", logs.getItem(0).getTypeString() + " " + logs.getItem(0).getMileString());

		// the guide tab opens in the look the tab handlers give a selected tab, and keeps its size
		View guide = StartTest.seen(h.findViewById(AppResources.IdRes.menu_button_guide)), history = h.findViewById(AppResources.IdRes.menu_button_history);
		TextView guideText = StartTest.seen((TextView) h.findViewById(AppResources.IdRes.submenu_guide_text)), historyText = h.findViewById(AppResources.IdRes.submenu_history_text);
		// ShopsPageTest.look captures a tab's appearance. After switching to history, the two
		// tabs' looks must be swapped, and the guide tab's size must stay the same.
		String selected = ShopsPageTest.look(guide, guideText), other = ShopsPageTest.look(history, historyText), size = guide.getWidth() + "x" + guide.getHeight();
		history.performClick();
		assertEquals(selected + " | " + other, ShopsPageTest.look(history, historyText) + " | " + ShopsPageTest.look(guide, guideText));
		assertEquals(size, StartTest.seen(guide).getWidth() + "x" + guide.getHeight());
		// Scrolls to the end so the last child is the load-more footer.
		list.setSelection(list.getCount() - 1);
		until(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		View footer = list.getChildAt(list.getChildCount() - 1);
		footer.performClick();
		footer.performClick(); // a second tap while the page loads
		until(() -> logs.getCount() == 12);
		assertEquals("앱가입선물 +1", logs.getItem(11).getTypeString() + " " + logs.getItem(11).getMileString());
		// With all 12 logs loaded, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		// Waits and runs the looper so a load started by the second tap would have finished; the
		// count must still be 12.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the page is added once", 12, logs.getCount());
	}

	@Test
	public void checkinCalendarShowsTheDaysVisitsAndStepsMonthByMonth() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul")); // the phone's days are the server's days
		String token = TouchTest.signIn("gym21");
		// Keeps the first touch's log id so its timestamp can be moved back below.
		String first = TouchTest.readerTouch(token, 5, "").getString("log_id");
		assertEquals("3", TouchTest.readerTouch(token, 5, "").getString("type"));
		TouchTest.readerTouch(token, 5, "");
		// Moves the first log to one month ago, written in the pattern shown, and leaves two logs
		// in this month. Those two are read as one visit, so the calendar shows 1회, and today's
		// detail lists a check-in and a check-out.
		ZonedDateTime monthAgo = ZonedDateTime.now(ZoneId.of("Asia/Seoul")).minusMonths(1);
		synchronized (Host.server().data()) {
			for (J log : Host.server().data().logs) if (log.s("log_id").equals(first)) log.p("timest", monthAgo.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
		}

		CheckinDetailActivity c = Robolectric.buildActivity(CheckinDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CheckinDetailActivity.class).putExtra("shopId", 5)).setup().get();
		ListView basic = c.findViewById(AppResources.IdRes.listview_basic), detail = c.findViewById(AppResources.IdRes.listview_detail);
		View prev = c.findViewById(AppResources.IdRes.btn_previous), next = c.findViewById(AppResources.IdRes.btn_next);
		until(() -> basic.getAdapter() != null && prev.getVisibility() == View.VISIBLE);
		CheckinDetailActivity.CustomField visits = (CheckinDetailActivity.CustomField) basic.getAdapter().getItem(0);
		assertEquals("이번달 방문횟수 1회", visits.getKey() + " " + visits.getValue());
		// The current month is the latest, so the next button is hidden.
		assertEquals(View.INVISIBLE, next.getVisibility());

		GridView grid = c.findViewById(AppResources.IdRes.calendar_gridview);
		int today = -1;
		// Keeps the last grid position whose day number equals today's day of the month.
		for (int i = 0; i < grid.getCount(); i++) {
			CheckinCalendarFragment.CalendarDay d = (CheckinCalendarFragment.CalendarDay) grid.getItemAtPosition(i);
			if (d.getDay() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) today = i;
		}
		assertTrue(((CheckinCalendarFragment.CalendarDay) grid.getItemAtPosition(today)).getHasEvent());
		// today's cell is on screen, with its marks
		View cell = StartTest.seen(grid).getChildAt(today - grid.getFirstVisiblePosition());
		assertTrue("today is off screen", cell != null && cell.getGlobalVisibleRect(new android.graphics.Rect()));
		StartTest.seen(cell.findViewById(AppResources.IdRes.is_today));
		StartTest.seen(cell.findViewById(AppResources.IdRes.icon_has_event));
		grid.performItemClick(null, today, today);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(2, detail.getAdapter().getCount());
		assertEquals("체크인 체크아웃", ((CheckinCalendarFragment.CheckinEntry) detail.getAdapter().getItem(0)).getLabel() + " "
				+ ((CheckinCalendarFragment.CheckinEntry) detail.getAdapter().getItem(1)).getLabel());

		// One month back, the title shows that year and month, the next button shows, and the
		// previous button is hidden.
		prev.performClick();
		until(() -> next.getVisibility() == View.VISIBLE);
		assertEquals(monthAgo.getYear() + "년 " + monthAgo.getMonthValue() + "월", text(c.getWindow().getDecorView(), AppResources.IdRes.calendar_title));
		assertEquals(View.INVISIBLE, prev.getVisibility());
	}

	/** Presses the dialog screen's left button; returns the page of the main screen it opens. */
	static int confirm(Intent dialog, String text) throws Exception {
		// Checks that the intent opens the two-button dialog screen, builds that screen, checks
		// its text and presses the left button. The next started intent must open MainActivity,
		// and its startPage is returned, or 0 when it has none.
		assertEquals(TwoButtonDialogActivity.class.getName(), dialog.getComponent().getClassName());
		TwoButtonDialogActivity d = Robolectric.buildActivity(TwoButtonDialogActivity.class, dialog).setup().get();
		assertEquals(text, text(d.getWindow().getDecorView(), AppResources.IdRes.dialog_text));
		d.findViewById(AppResources.IdRes.dialog_btn_left).performClick();
		Intent main = Host.nextStarted(1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main.getIntExtra("startPage", 0);
	}

	@Test
	public void joiningFromTheShopPageAndTheBrandPage() throws Exception {
		TouchTest.signIn("join22");
		HomepageActivity shop = Robolectric.buildActivity(HomepageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomepageActivity.class).putExtra("shopId", 4)).setup().get();
		View join = shop.findViewById(AppResources.IdRes.homepage_coupon_issue);
		until(() -> join.getVisibility() == View.VISIBLE);
		// Joining at shop 4 leads to card page 1 and a card with 500 points.
		assertEquals("멤버십 가입 (+ 500포인트)", text(shop.getWindow().getDecorView(), AppResources.IdRes.homepage_coupon_issue_text));
		join.performClick();
		assertEquals(1, confirm(Host.nextStarted(3000), "멤버십카드가 발급되었습니다. 확인하시겠습니까?"));
		assertEquals(500, TouchTest.card(4).getInt("current_mile"));

		BrandActivity brand = Robolectric.buildActivity(BrandActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BrandActivity.class).putExtra("brandId", 1).putExtra("brandName", "커피터치")).setup().get();
		View issue = brand.findViewById(AppResources.IdRes.brand_card_issue_btn);
		until(() -> issue.hasOnClickListeners());
		issue.performClick();
		// The brand issue button gives both card and coupon, leads to page 2, and leaves shop 2's
		// card at 1.
		assertEquals(2, confirm(Host.nextStarted(3000), "멤버십카드와 쿠폰이 발급되었습니다. 확인하시겠습니까?"));
		assertEquals(1, TouchTest.card(2).getInt("current_mile"));
	}

	/** The RF card list's row n, once the list shows count rows. */
	static View rfRow(ListView list, int count, int n) throws InterruptedException {
		// Waits until the adapter has count items and count children are laid out. n indexes
		// on-screen children, so it works only while every row is on screen.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list.getChildAt(n);
	}

	@Test
	public void rfCardsAreRenamedCheckedAndDeleted() throws Exception {
		String token = TouchTest.signIn("rf23");
		// Two touches with rfcard=true register cards at shops 2 and 4, named 카드1 and 카드2 in that
		// order.
		TouchTest.readerTouch(token, 2, "&rfcard=true");
		TouchTest.readerTouch(token, 4, "&rfcard=true");
		SettingRFCardsActivity rf = Robolectric.buildActivity(SettingRFCardsActivity.class).setup().get();
		ListView list = rf.findViewById(android.R.id.list);
		StartTest.barOnTop(rf, list);
		assertEquals("카드1 커피터치에서 등록", text(rfRow(list, 2, 0), AppResources.IdRes.text_label) + " " + text(rfRow(list, 2, 0), AppResources.IdRes.text_register_place));

		rfRow(list, 2, 0).findViewById(AppResources.IdRes.btn_rename).performClick();
		AlertDialog rename = dialog("이름 변경 - 카드1");
		StartTest.seen(rename.findViewById(AppResources.IdRes.card_rename_default_2_btn));
		rename.findViewById(AppResources.IdRes.card_rename_default_2).performClick();
		press(rename, AlertDialog.BUTTON_POSITIVE);
		// text(list, ...) finds the first text_label in the list, which is row 0.
		until(() -> text(list, AppResources.IdRes.text_label).equals("교통카드"));

		rfRow(list, 2, 1).findViewById(AppResources.IdRes.btn_rename).performClick();
		AlertDialog typed = dialog("이름 변경 - 카드2");
		((EditText) typed.findViewById(AppResources.IdRes.name)).setText("내 카드!");
		press(typed, AlertDialog.BUTTON_POSITIVE);
		// A name with "!" is refused in the app with a toast, and the label stays 카드2.
		assertEquals("특수문자는 사용하실 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("카드2", text(rfRow(list, 2, 1), AppResources.IdRes.text_label));

		rfRow(list, 2, 1).findViewById(AppResources.IdRes.btn_delete).performClick();
		// The delete dialog names the shop and today's Seoul date. LocalDate prints it as
		// yyyy-MM-dd, and the dashes are turned into dots.
		press(dialog("빵굽는마을에서 " + java.time.LocalDate.now(ZoneId.of("Asia/Seoul")).toString().replace('-', '.') + "에 등록하신 카드입니다."), AlertDialog.BUTTON_POSITIVE);
		assertEquals("교통카드", text(rfRow(list, 1, 0), AppResources.IdRes.text_label));
	}

	@Test
	public void brandCardButtonMissesAHiddenCardOrSendsToTheShopMap() throws Exception {
		TouchTest.signIn("brand22");
		assertTrue(ApiClient.postHomepageIssueCard(2));
		// Issues shop 2's card and archives it, so the brand 1 button can't find a visible card.
		assertTrue(ApiClient.putArchiveMileCard(TouchTest.card(2).getInt("id"), true) != null);
		openMain(1);
		until(() -> AppController.cardsLoaded);

		BrandActivity mine = Robolectric.buildActivity(BrandActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrandActivity.class)
				.putExtra("brandId", 1).putExtra("brandName", "커피터치")).setup().get();
		View myCard = mine.findViewById(AppResources.IdRes.brand_card_issue_btn);
		until(() -> myCard.hasOnClickListeners());
		assertEquals("멤버십 카드", text(mine.getWindow().getDecorView(), AppResources.IdRes.brand_card_issue_btn_text));
		myCard.performClick();
		press(dialog("멤버십카드를 찾을 수 없습니다."), AlertDialog.BUTTON_POSITIVE);

		BrandActivity shops = Robolectric.buildActivity(BrandActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrandActivity.class)
				.putExtra("brandId", 2).putExtra("brandName", "빵굽는마을")).setup().get();
		View join = shops.findViewById(AppResources.IdRes.brand_card_issue_btn);
		until(() -> join.hasOnClickListeners());
		join.performClick();
		// Brand 2 shows its per-shop policy, and pressing OK opens the map for brand 2.
		press(dialog("빵굽는마을에서는 각 매장마다 멤버십 정책이 개별로 운영됩니다."), AlertDialog.BUTTON_POSITIVE);
		Intent map = Host.nextStarted(1000);
		assertEquals(BrandMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("brand_id", 0));
	}

	@Test
	public void historyOfACardWithoutLogsSaysSo() throws Exception {
		TouchTest.signIn("hist20b");
		// The card is issued with no touches, so the empty text shows under the guide tab and
		// again under the history tab.
		assertTrue(ApiClient.postHomepageIssueCard(3));
		HistoryPopupDialogActivity h = Robolectric.buildActivity(HistoryPopupDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				HistoryPopupDialogActivity.class).putExtra("shopId", 3).putExtra("branchId", 3).putExtra("shopName", "커피터치")).setup().get();
		until(() -> h.findViewById(AppResources.IdRes.history_dialog_empty_text).getVisibility() == View.VISIBLE);
		h.findViewById(AppResources.IdRes.menu_button_history).performClick();
		assertEquals("적립 내역이 없습니다.", ((TextView) StartTest.seen(h.findViewById(AppResources.IdRes.history_dialog_empty_text))).getText().toString());
	}

	@Test
	public void anEmptyRfCardNamePassesTheAppButTheServerRefusesIt() throws Exception {
		TouchTest.readerTouch(TouchTest.signIn("rf23b"), 2, "&rfcard=true");
		SettingRFCardsActivity rf = Robolectric.buildActivity(SettingRFCardsActivity.class).setup().get();
		ListView list = rf.findViewById(android.R.id.list);
		rfRow(list, 1, 0).findViewById(AppResources.IdRes.btn_rename).performClick();
		// Sends the rename with the field left empty. The first dialog accepts it, the server's
		// refusal comes back as a second dialog, and the label stays 카드1.
		press(dialog("이름 변경 - 카드1"), AlertDialog.BUTTON_POSITIVE);
		press(dialog("카드 이름을 입력해주세요."), AlertDialog.BUTTON_POSITIVE);
		assertEquals("카드1", text(rfRow(list, 1, 0), AppResources.IdRes.text_label));
	}
}
