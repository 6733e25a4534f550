/*
 * Robolectric tests, drawn with native graphics, of the prepaid-balance flows against the stub
 * server. Before each test a new user is signed up under a login made unique by a counter and the
 * clock, and its token is given to the app; after each test, any main screen that test built is
 * torn down. charge() and pay() act on the server the way the payment gateway and a shop's reader
 * would. UI steps open each screen straight from the intent the previous one started, found with
 * next(), and wait with run() for looper time and Host.until for conditions; alert() and confirm()
 * read and accept dialogs. Tests that change the server's shared data do so inside synchronized
 * blocks and put it back in finally.
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.Api;
import stub.server.J;

/** Touching money (prepaid balance per shop) against the stub server, each user new. */
/** Drawn as on a device (native graphics), so that a popup's window takes the size its texts need. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TouchingmoneyJobsTest {
	/**
	 * Static, so the count carries over from test to test in the same JVM and each login gets a
	 * new number.
	 */
	private static int users;
	/**
	 * Set for every test by signIn(); one test points token at a second account for a while and
	 * then restores it.
	 */
	private String login, token;
	/**
	 * Null unless a test builds the main screen; closeMain() destroys it when set.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		Host.server();
		// For example, the third sign-up gets "tmoney3u" followed by at most five digits taken
		// from System.nanoTime() % 100000.
		login = "tmoney" + (++users) + "u" + System.nanoTime() % 100000;
		assertTrue(ApiClient.signUp(login, "secret123"));
		// ApiClient.authToken is read right after the sign-up and given to the app, so the server
		// calls below and the app's own requests act as the same user.
		token = ApiClient.authToken;
		MyApplication.setToken(token);
	}

	@After
	public void closeMain() {
		if (main != null) main.pause().stop().destroy();
	}

	/** A charge as the payment gateway makes it: its page, then its approval. */
	private void charge(int product) {
		// The prepare call must answer with the waiting page before approve completes the payment
		// for this token. From the balances the tests check, product 201 adds 10,000, 202 adds
		// 30,000 and the temporary 204 adds 5,000.
		assertTrue(Host.server().call("GET", "/api/v1/in/payment_cards/prepare_test?auth_token=" + token + "&payment_product_id=" + product
				+ "&pay_type=card", null).contains("결제를 기다립니다"));
		Host.server().call("POST", "/pg/approve", "auth_token=" + token);
	}

	/** A payment with this user's phone at a shop's reader; returns the push it sends. */
	private JSONObject pay(int shop, int amount) throws Exception {
		// The reader's reply is parsed as the push it sends; tests read push_type and
		// target_object_id from it.
		return new JSONObject(Host.server().call("POST", "/reader/touch", "auth_token=" + token + "&shop_id=" + shop + "&pay=" + amount));
	}

	private int cardId() throws Exception {
		// Id of the first card in the list the server returns for the call with 0; before a second
		// card exists, that is the user's only card.
		return ApiClient.getTouchingmoneyCards(0).getJSONArray("tmoney_cards").getJSONObject(0).getInt("id");
	}

	/** The main screen, then its wallet page through the menu drawer. */
	private void openWallet() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Gives the main screen 300 ms of looper time, three slices, before the drawer's prepay
		// entry is clicked.
		run(300);
		main.get().findViewById(R.id.menu_drawer_btn_prepay).performClick();
	}

	static void run(int ms) throws InterruptedException {
		// Moves the main looper on in 100 ms slices, ms / 100 of them: 300 gives three and
		// anything under 100 gives none. The 20 ms of real sleep between slices lets background
		// threads post their results.
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The next screen of that class the app starts, passing over others (e.g. the profile prompt). */
	static Intent next(Class<?> c) throws InterruptedException {
		for (;;) {
			// Passes over started screens of other classes; a null from Host.nextStarted(10000)
			// fails the assertion, which is labelled with the class's simple name.
			Intent i = Host.nextStarted(10000);
			assertNotNull(c.getSimpleName(), i);
			if (i.getComponent().getClassName().equals(c.getName())) return i;
		}
	}

	static Intent nextService() {
		Intent i;
		// Skips started services whose intent has no component; once the queue is empty,
		// getNextStartedService returns null and the loop condition throws.
		do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); while (i.getComponent() == null);
		return i;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches from the decor view, so views in the action bar are found as well as the
		// content.
		return text(a.getWindow().getDecorView(), id);
	}

	static String page(String url) throws Exception {
		// Reads the whole response as UTF-8; try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** "title|message" of the dialog showing, "" while none shows. */
	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives "" when no dialog was shown, when the latest one is no longer showing, or when it
		// has no message view.
		if (d == null || !d.isShowing() || d.findViewById(android.R.id.message) == null) return "";
		TextView t = d.findViewById(R.id.alertTitle);
		// Without a title view the "title|" part is left out and only the message is returned.
		return (t == null ? "" : t.getText() + "|") + ((TextView) d.findViewById(android.R.id.message)).getText();
	}

	static void confirm() throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
	}

	/** Near shops as the list shows them (the brand strip above them checked), the last one opened. */
	static List<String> shopsNearMe() throws Exception {
		// Both the app's own approval flag and the OS permission are set; the list asks the device
		// for its position only with both.
		MyApplication.setLocationApproved(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TouchingmoneyShopsListActivity a = open(TouchingmoneyShopsListActivity.class, new Intent());
		ViewGroup brands = a.findViewById(R.id.touchingmoney_shops_container);
		ListView list = a.findViewById(R.id.listview);
		// The list is expected to hold three children: children 1 and 2 are read as the two near
		// shops below, and child 0 is not read as a shop.
		until(() -> brands.getChildCount() == 1 && list.getChildCount() == 3);
		StartTest.barOnTop(a, list);
		// The branch name must begin to the right of where the shop name ends, so the two never
		// touch.
		assertTrue("shop and branch keep a gap", list.getChildAt(1).findViewById(R.id.branch_name).getLeft() > list.getChildAt(1).findViewById(R.id.shop_name).getRight());
		assertEquals("커피터치 청담점", text(brands.getChildAt(0), R.id.shop_name) + " " + text(brands.getChildAt(0), R.id.branch_name));
		List<String> near = new ArrayList<>();
		for (int i = 1; i < 3; i++) near.add(text(list.getChildAt(i), R.id.branch_name));
		list.getChildAt(2).findViewById(R.id.layout).performClick();
		// Opening a shop passes brand and branch joined by a space as the "detail" extra;
		// near.get(1) is the branch of the row that was clicked.
		assertEquals("커피터치 " + near.get(1), next(TouchingmoneyShopDetailActivity.class).getStringExtra("detail"));
		return near;
	}

	// ---- one test per job ----

	@Test
	public void walletPageShowsMyCardsAndSuggestedShops() throws Exception {
		charge(201);
		openWallet();
		View page = TouchingmoneyFragment.getInstance().getView();
		RecyclerView list = page.findViewById(R.id.recyclerview);
		// Waits for three adapter items with position 1 bound, because the card row read next sits
		// at position 1.
		until(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
		View card = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("커피터치 청담점 10,000", text(card, R.id.touchingmoney_text_shop) + " " + text(card, R.id.touchingmoney_text_branch)
				+ " " + text(card, R.id.touchingmoney_text_balance));
		ViewGroup shops = page.findViewById(R.id.touchingmoney_shops_container);
		until(() -> shops.getChildCount() == 2);

		card.performClick();
		// Tapping the card passes its server id as "cardId".
		assertEquals(cardId(), next(TouchingmoneyCardDetailActivity.class).getIntExtra("cardId", 0));
		shops.getChildAt(1).findViewById(R.id.layout).performClick();
		Intent shop = next(TouchingmoneyShopDetailActivity.class);
		// The second suggested shop is shop 3, and its "detail" extra joins brand and branch.
		assertEquals(3, shop.getIntExtra("shopId", 0));
		assertEquals("커피터치 역삼점", shop.getStringExtra("detail"));
		page.findViewById(R.id.touchingmoney_btn_guide).performClick();
		assertEquals("http://www.service.example/tmoney/guide/", next(WebviewActivity.class).getStringExtra("url"));
	}

	@Test
	public void shopsByBrandAndNearTheFixedPointWithoutAFix() throws Exception {
		// Clearing the tracker leaves no location fix, so shops are ordered from the app's fixed
		// point, which puts the first branch ahead.
		LocationTracker.clearInstance();
		assertEquals(List.of("청담점", "역삼점"), shopsNearMe());
	}

	@Test
	public void shopProductsAProductSoldOutAndTheShopMap() throws Exception {
		TouchingmoneyShopDetailActivity shop = open(TouchingmoneyShopDetailActivity.class, new Intent()
				.putExtra("detail", "커피터치 청담점").putExtra("shopId", 2));
		ListView list = shop.findViewById(R.id.listview);
		// Four children are expected; positions 1 and 3 are read below as products, the last of
		// them sold out.
		until(() -> list.getChildCount() == 4);
		StartTest.barOnTop(shop, list);
		assertEquals("총 2개 매장에서 사용 가능", text(shop, R.id.text_avl_shops));
		assertEquals("10,000", text(list.getChildAt(1), R.id.text_price));
		assertEquals("충전 감사 음료 업그레이드", text(list.getChildAt(1), R.id.text_reward));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.cover_sold_out).getVisibility());
		// StartTest.seen returns the view it is given, so the sold-out cover's text can be read
		// straight from its result.
		assertEquals("매진", ((TextView) StartTest.seen(list.getChildAt(3).findViewById(R.id.cover_sold_out))).getText().toString());

		list.getChildAt(3).findViewById(R.id.product_item_layout).performClick();
		Intent soldOut = next(TouchingmoneyProductDetailActivity.class);
		// The sold-out product is passed as id 203 with isAvailable false, and the product screen
		// then shows the sold-out bar in place of the pay buttons.
		assertEquals(203, soldOut.getIntExtra("productId", 0));
		assertFalse(soldOut.getBooleanExtra("isAvailable", true));
		TouchingmoneyProductDetailActivity product = open(TouchingmoneyProductDetailActivity.class, soldOut);
		until(() -> text(product, R.id.text_amount).equals("50,000원"));
		assertEquals("커피터치 청담점", text(product, R.id.actionbar_title));
		assertEquals("7일 안에, 쓰지 않은 충전만 취소됩니다.\n잔액은 언제든 환불됩니다.", text(product, R.id.text_policy_2));
		StartTest.seen(product.findViewById(R.id.layout_pay_soldout));
		assertEquals(View.GONE, product.findViewById(R.id.layout_pay).getVisibility());

		shop.findViewById(R.id.btn_avl_shops).performClick();
		BrandMapActivity map = open(BrandMapActivity.class, next(BrandMapActivity.class));
		// A one-element array is used because the lambda can only write to an effectively final
		// variable; getMapAsync fills it once the map is ready.
		GoogleMap[] google = new GoogleMap[1];
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> google[0] = g);
		// Expects one marker per shop the brand has, two here, titled by branch.
		until(() -> google[0] != null && google[0].getMarkers().size() == 2);
		StartTest.barOnTop(map, map.findViewById(R.id.map));
		List<String> names = new ArrayList<>();
		for (Marker m : google[0].getMarkers()) names.add(m.getTitle());
		assertTrue(names.toString(), names.contains("청담점") && names.contains("역삼점"));
	}

	@Test
	public void aShopWithoutProductsLetsGoOfItsLoadingDialog() throws Exception {
		TouchingmoneyShopDetailActivity shop = open(TouchingmoneyShopDetailActivity.class, new Intent()
				.putExtra("detail", "커피터치 역삼점").putExtra("shopId", 3));
		// Waiting for the button first ensures the load has ended before the latest dialog is
		// checked; an empty product list must still dismiss it.
		until(() -> shop.findViewById(R.id.btn_avl_shops).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void chargeThroughThePaymentPage() throws Exception {
		charge(201);
		openWallet();
		TouchingmoneyProductDetailActivity product = open(TouchingmoneyProductDetailActivity.class, new Intent()
				.putExtra("productId", 202).putExtra("isAvailable", true).putExtra("cardId", 0));
		until(() -> text(product, R.id.text_amount).equals("30,000원"));
		// The app's payment URL is this prefix plus the pay type, "bank" or "card", matching the
		// buttons clicked below.
		String url = "https://www.appserver.example/api/v1/in/payment_cards/prepare_test?auth_token=" + token + "&payment_product_id=202&pay_type=";
		StartTest.seen(product.findViewById(R.id.btn_charge_bank)).performClick();
		assertEquals(url + "bank", next(WebviewActivity.class).getStringExtra("url"));
		product.findViewById(R.id.btn_charge_credit).performClick();
		WebviewActivity web = open(WebviewActivity.class, next(WebviewActivity.class));
		assertEquals(url + "card", shadowOf(web.mWebView).getLastLoadedUrl());
		// The test loads the gateway's page for the WebView, and plays its end: touchingapp://donePaying.
		assertTrue(page(url + "card").contains("30000원: 결제를 기다립니다"));
		// The WebView client is handed the custom-scheme URL the gateway page ends on; at this
		// point the payment has not been approved yet.
		shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, "touchingapp://donePaying");
		Intent back = next(MainActivity.class);
		assertEquals(Uri.parse("touchingapp://donePaying"), back.getData());
		// main was set by openWallet(); newIntent delivers the deep link to it, and that starts
		// the completion screen.
		main.newIntent(back);
		Intent done = next(TouchingmoneyPayCompleteActivity.class);
		assertEquals(1, done.getIntExtra("actionFinishing", -1));
		open(TouchingmoneyPayCompleteActivity.class, done);
		// Since the gateway has not approved the payment, the completion screen reports error 402
		// instead of showing an amount.
		until(() -> !alert().isEmpty());
		assertEquals("에러 402|결제가 완료되지 않았습니다.", alert());

		// Approving now and replaying the same end URL leads the second completion screen to the
		// paid amount.
		Host.server().call("POST", "/pg/approve", "auth_token=" + token);
		shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, "touchingapp://donePaying");
		main.newIntent(next(MainActivity.class));
		TouchingmoneyPayCompleteActivity paid = open(TouchingmoneyPayCompleteActivity.class, next(TouchingmoneyPayCompleteActivity.class));
		until(() -> text(paid, R.id.text_amount).equals("30,000"));
		assertEquals("커피터치 청담점", text(paid, R.id.text_shop_name));
		paid.findViewById(R.id.btn_confirm).performClick();
		TouchingmoneyCardDetailActivity card = open(TouchingmoneyCardDetailActivity.class, next(TouchingmoneyCardDetailActivity.class));
		// 10,000 from the first charge plus 30,000 from product 202 gives 40,000.
		until(() -> text(card, R.id.touchingmoney_text_balance).equals("40,000"));
		assertEquals("충전 30,000원", text(card, R.id.history_text_mile_1));
		card.findViewById(R.id.history_more).performClick();
		assertEquals(cardId(), next(TouchingmoneyHistoryDetailActivity.class).getIntExtra("cardId", 0));
	}

	/**
	 * The fixed 360 by 640 dp hdpi screen makes the layout and line-count checks below measured at
	 * a known width.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void cardDetailItsPagedHistoryAndCoupons() throws Exception {
		charge(201);
		// Ten payments of 500 at shop 3 take the 10,000 charge down to 5,000 and leave eleven
		// history entries.
		for (int i = 0; i < 10; i++) pay(3, 500);
		TouchingmoneyCardDetailActivity card = open(TouchingmoneyCardDetailActivity.class, new Intent().putExtra("cardId", cardId()));
		until(() -> text(card, R.id.touchingmoney_text_balance).equals("5,000"));
		assertEquals("커피터치 청담점", text(card, R.id.actionbar_title));
		assertEquals("2 개", text(card, R.id.text_avl_shops));
		assertEquals("1 개", text(card, R.id.text_coupons));
		assertEquals("사용 500원", text(card, R.id.history_text_mile_3));

		card.findViewById(R.id.history_more).performClick();
		TouchingmoneyHistoryDetailActivity history = open(TouchingmoneyHistoryDetailActivity.class, next(TouchingmoneyHistoryDetailActivity.class));
		ListView rows = history.findViewById(android.R.id.list);
		until(() -> rows.getAdapter() != null && rows.getFooterViewsCount() == 1);
		// The first page holds ten rows; the one extra adapter entry is the loading footer.
		assertEquals(10, rows.getAdapter().getCount() - 1);
		assertEquals("커피터치 역삼점", text(rows.getAdapter().getView(0, null, rows), R.id.history_text_shop_name));
		// Selecting the last row loads the next page: the eleventh row arrives, the footer goes,
		// and row 10, the oldest, is the charge.
		rows.setSelection(10);
		until(() -> rows.getAdapter().getCount() == 11 && rows.getFooterViewsCount() == 0);
		View first = rows.getAdapter().getView(10, null, rows);
		assertEquals("충전 10,000 10,000", text(first, R.id.history_text_current_header) + " " + text(first, R.id.history_text_current)
				+ " " + text(first, R.id.history_text_balance));

		card.findViewById(R.id.btn_coupons).performClick();
		TouchingmoneyCouponsListActivity coupons = open(TouchingmoneyCouponsListActivity.class, next(TouchingmoneyCouponsListActivity.class));
		ListView list = coupons.findViewById(R.id.listview);
		until(() -> list.getChildCount() == 1);
		assertEquals("충전 감사 음료 업그레이드", text(list.getChildAt(0), R.id.coupon_title).replace("\n", ""));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.coupon_tag_touchingmoney).getVisibility());
		View title = list.getChildAt(0).findViewById(R.id.coupon_title), date = list.getChildAt(0).findViewById(R.id.coupon_extra_2);
		View tag = list.getChildAt(0).findViewById(R.id.coupon_tag_touchingmoney);
		// Title, date and tag must sit in that order from left to right without overlap, and the
		// tag must end inside the list.
		assertTrue(title.getRight() < date.getLeft() && date.getRight() < tag.getLeft() && tag.getRight() <= list.getWidth());
		StartTest.barOnTop(coupons, list);
		// The line count depends on real text measuring, which the native graphics mode provides.
		assertEquals("the tag shows on one line", 1, ((TextView) tag).getLineCount());
		list.getChildAt(0).findViewById(R.id.layout).performClick();
		// A coupon popup started with couponId 0 would mean no coupon was passed.
		assertNotEquals(0, next(PopupCouponActivity.class).getLongExtra("couponId", 0));
	}

	@Test
	public void cancelTheChargeThenRefundTheBalance() throws Exception {
		charge(201);
		TouchingmoneyPolicyDetailActivity policy = open(TouchingmoneyPolicyDetailActivity.class, new Intent().putExtra("shopId", 2)
				.putExtra("cardId", cardId()));
		// Waits for the policy page to finish loading before any button is pressed.
		until(() -> text(policy, R.id.text_label_policy_3).equals("환불"));
		policy.findViewById(R.id.btn_cancel).performClick();
		until(() -> alert().startsWith("충전취소|"));
		assertTrue(alert(), alert().endsWith("에 10,000원을 충전하셨습니다.\n\n충전을 취소하시겠습니까?"));
		// Accepting the cancel prompt performs the cancellation; the 10,000 charge was unspent, so
		// it is allowed.
		confirm();
		until(() -> alert().equals("취소 완료|충전취소가 완료되었습니다."));

		policy.findViewById(R.id.btn_refund).performClick();
		// After the cancellation the balance is 0, so a refund is refused with a notice and no
		// prompt.
		until(() -> alert().equals("안내|환불할 잔액이 없습니다."));

		// A new 30,000 charge gives the refund something to return; afterwards the server reports
		// a balance of 0.
		charge(202);
		policy.findViewById(R.id.btn_refund).performClick();
		until(() -> alert().equals("충전취소|터칭머니 잔액을 환불하시겠습니까?"));
		confirm();
		until(() -> alert().startsWith("환불신청 완료|환불 신청이 완료되었습니다."));
		assertEquals(0, ApiClient.getTouchingmoneyCards(0).getJSONArray("tmoney_cards").getJSONObject(0).getInt("balance"));
		policy.onBackPressed();
		// Leaving the policy page starts the card detail for the same card.
		assertEquals(cardId(), next(TouchingmoneyCardDetailActivity.class).getIntExtra("cardId", 0));
	}

	@Test
	public void useNoticeAfterAPaymentAtTheReader() throws Exception {
		charge(201);
		MyApplication.setUserId(login);
		JSONObject push = pay(3, 3000);
		Map<String, String> data = new HashMap<>();
		// Copies the push's five fields into the data map of a Firebase message, as if it had
		// arrived by FCM.
		for (String k : new String[] {"push_type", "title", "msg", "content", "target_object_id"}) data.put(k, push.getString(k));
		assertEquals("8", data.get("push_type"));
		Robolectric.buildService(FCMFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("3000원 결제", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the splash screen, which starts the popup and a service
		// in startMode 3; the service is run by hand because Robolectric does not run started
		// services on its own.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		open(SplashScreen.class, next(SplashScreen.class));
		Intent popup = next(PopupTouchingmoneyActivity.class);
		Intent service = nextService();
		assertEquals(3, service.getIntExtra("startMode", 0));
		Robolectric.buildService(SplashService.class, service).create().startCommand(0, 1);
		PopupTouchingmoneyActivity a = open(PopupTouchingmoneyActivity.class, popup);
		until(() -> text(a, R.id.text_amount).equals("3,000원"));
		assertEquals("커피터치 역삼점", text(a, R.id.text_title));
		assertEquals("터칭머니 사용", text(a, R.id.text_label_use));
		// 10,000 charged minus 3,000 paid leaves 7,000.
		assertEquals("7,000원", text(a, R.id.text_balance));
		// the buy button shows whole in the popup's window, not squeezed below its height
		View buy = a.findViewById(R.id.btn_buy_cash);
		// A positive minimum height is required too, so the height check cannot pass against a
		// minimum of 0.
		until("the buy button at its full height", () -> buy.isShown() && buy.getHeight() >= buy.getMinimumHeight() && buy.getMinimumHeight() > 0);

		// the inbox lists the payment, its title whole and what was paid under it
		main = Robolectric.buildActivity(MainActivity.class).setup();
		InfoListAdapter inbox = InboxTest.inbox(main.get());
		until(() -> inbox.getRealItemCount() > 0 && inbox.getItem(0).getWrappedContent() != null);
		// The inbox entry joins the label and shop on its first line with the amount and balance
		// below.
		assertEquals("터칭머니 사용 커피터치 역삼점\n3,000원 결제 (잔액 7,000원)", inbox.getItem(0).getWrappedContent().toString());
	}

	@Test
	public void mobileOrderFromTheDashboard() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The main screen starts the splash service; it is run by hand here so the dashboard's
		// order section loads.
		Robolectric.buildService(SplashService.class, nextService()).create().startCommand(0, 1);
		RecyclerView shops = main.get().findViewById(R.id.section_order).findViewById(R.id.recyclerview);
		until(() -> shops.findViewHolderForAdapterPosition(1) != null);
		shops.findViewHolderForAdapterPosition(0).itemView.performClick();
		String url = next(WebviewActivity.class).getStringExtra("url");
		assertEquals("https://www.appserver.example/mobile_order/#/shops/2", url);
		assertTrue(page(url).contains("모바일 주문"));
		shops.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The second shop is not taking orders, so tapping it shows a toast and starts no screen.
		assertEquals("지금은 매장에서 주문을 받을 수 없습니다.", ShadowToast.getTextOfLatestToast());
		main.get().findViewById(R.id.section_order_more).performClick();
		assertEquals("https://www.appserver.example/mobile_order/#/orders", next(WebviewActivity.class).getStringExtra("url"));
	}

	// ---- rules and error paths the jobs rest on ----

	@Test
	public void nearShopsFollowTheDevicesFix() throws Exception {
		LocationTracker.clearInstance();
		// A fix near the second branch reverses the order the fixed point gives.
		Location yeoksam = new Location(LocationManager.GPS_PROVIDER);
		yeoksam.setLatitude(37.5006);
		yeoksam.setLongitude(127.0365);
		yeoksam.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(yeoksam);
		assertEquals(List.of("역삼점", "청담점"), shopsNearMe());
	}

	@Test
	public void aSpentChargeCannotBeCancelled() throws Exception {
		charge(201);
		// Paying 3,000 out of the 10,000 charge leaves it partly spent, which makes it no longer
		// cancellable.
		pay(2, 3000);
		TouchingmoneyPolicyDetailActivity policy = open(TouchingmoneyPolicyDetailActivity.class, new Intent().putExtra("shopId", 2)
				.putExtra("cardId", cardId()));
		until(() -> text(policy, R.id.text_label_policy_3).equals("환불"));
		policy.findViewById(R.id.btn_cancel).performClick();
		until(() -> alert().equals("안내|취소할 수 있는 충전이 없습니다."));
	}

	@Test
	public void aProductTheServerDoesNotKnowEndsTheScreen() throws Exception {
		TouchingmoneyProductDetailActivity product = open(TouchingmoneyProductDetailActivity.class, new Intent()
				.putExtra("productId", 999).putExtra("isAvailable", true));
		// Product 999 is unknown to the server, which answers 404; accepting that alert finishes
		// the screen.
		until(() -> alert().equals("에러 404|상품 정보가 없습니다."));
		confirm();
		assertTrue(product.isFinishing());
	}

	@Test
	public void aCardDetailWhileTheServerIsUnreachableSaysSo() throws Exception {
		charge(201);
		int id = cardId();
		// With the server stopped, loading fails with the connection message, which ends in
		// "\r\n"-separated lines, and accepting it finishes the screen.
		Host.stopServer();
		TouchingmoneyCardDetailActivity card = open(TouchingmoneyCardDetailActivity.class, new Intent().putExtra("cardId", id));
		until("the failure alert", () -> alert().endsWith("인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요."));
		confirm();
		assertTrue(card.isFinishing());
	}

	@Test
	public void aCardDetailOpenedAgainShowsTheOtherCard() throws Exception {
		charge(201);
		// A temporary 5,000 product of shop 3, so the user ends up holding a second card at
		// another shop.
		J product = J.of("id", 204, "shop_id", 3, "price", 5000, "detail", "터치머니 5천원 충전", "significant", "",
				"reward_titles", List.of(), "reward_offers", List.of(), "is_available", true);
		// The server's shared data is changed only while holding its lock, and the product is
		// removed in finally so later tests never see it.
		synchronized (Host.server().data()) {
			Host.server().data().products.add(product);
		}
		try {
			charge(204);
		} finally {
			synchronized (Host.server().data()) {
				Host.server().data().products.remove(product);
			}
		}
		ActivityController<TouchingmoneyCardDetailActivity> c = Robolectric.buildActivity(TouchingmoneyCardDetailActivity.class,
				new Intent().putExtra("cardId", cardId())).setup();
		until(() -> text(c.get(), R.id.touchingmoney_text_balance).equals("10,000"));
		// The card at index 1 of the returned list is the second one; delivering its id through
		// newIntent must reload the same screen for that card.
		int other = ApiClient.getTouchingmoneyCards(0).getJSONArray("tmoney_cards").getJSONObject(1).getInt("id");
		c.newIntent(new Intent().putExtra("cardId", other));
		until(() -> text(c.get(), R.id.touchingmoney_text_balance).equals("5,000"));
		assertEquals("커피터치 역삼점", text(c.get(), R.id.actionbar_title));
	}

	@Test
	public void aShopWithoutABranchNameShowsItsNameAlone() throws Exception {
		charge(201);
		Api data = Host.server().data();
		J shop = data.shops.get(1);
		List<J> more = new ArrayList<>();
		Object branch;
		synchronized (data) {
			// remove returns the old branch name, which finally puts back.
			branch = shop.remove("branch_name_kor");
			// Ten copies of the shop under ids 901 to 910 make the near list long enough to need a
			// second page.
			for (int i = 0; i < 10; i++) more.add(shop.copy().p("id", 901 + i));
			data.shops.addAll(more);
		}
		try {
			MyApplication.setLocationApproved(true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			TouchingmoneyShopsListActivity near = open(TouchingmoneyShopsListActivity.class, new Intent());
			ListView list = near.findViewById(R.id.listview);
			until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
			list.setSelection(list.getAdapter().getCount() - 1);
			// Scrolling to the end fetches the next page; done means the footer is gone and the
			// adapter holds 13 entries.
			until("the next page, the footer gone", () -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 1 + 12);

			TouchingmoneyPayCompleteActivity paid = open(TouchingmoneyPayCompleteActivity.class, new Intent().putExtra("actionFinishing", 1));
			until(() -> text(paid, R.id.text_amount).equals("10,000"));
			assertEquals("커피터치", text(paid, R.id.text_shop_name));
			TouchingmoneyProductDetailActivity product = open(TouchingmoneyProductDetailActivity.class, new Intent()
					.putExtra("productId", 202).putExtra("isAvailable", true).putExtra("cardId", 0));
			until(() -> text(product, R.id.actionbar_title).equals("커피터치"));
			TouchingmoneyPolicyDetailActivity policy = open(TouchingmoneyPolicyDetailActivity.class, new Intent().putExtra("shopId", 2)
					.putExtra("cardId", cardId()));
			until(() -> text(policy, R.id.text_label_policy_3).equals("환불"));
			policy.findViewById(R.id.btn_cancel).performClick();
			until("the cancel asked for", () -> alert().startsWith("충전취소|"));
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
			// Paying 1,000 at shop 2 leaves 9,000 of the 10,000 charge, the balance checked on the
			// wallet and card below.
			PopupTouchingmoneyActivity notice = notice(pay(2, 1000).getInt("target_object_id")).get();
			until(() -> text(notice, R.id.text_amount).equals("1,000원"));
			assertEquals("커피터치", text(notice, R.id.text_title));

			openWallet();
			RecyclerView cards = TouchingmoneyFragment.getInstance().getView().findViewById(R.id.recyclerview);
			until(() -> cards.getAdapter().getItemCount() == 3 && cards.findViewHolderForAdapterPosition(1) != null);
			View row = cards.findViewHolderForAdapterPosition(1).itemView;
			assertEquals("커피터치 9,000", text(row, R.id.touchingmoney_text_shop) + " " + text(row, R.id.touchingmoney_text_balance));
			// With no branch name the branch view is hidden, and wherever the shop appears only
			// the brand is shown.
			assertEquals(View.GONE, row.findViewById(R.id.touchingmoney_text_branch).getVisibility());
			TouchingmoneyCardDetailActivity card = open(TouchingmoneyCardDetailActivity.class, new Intent().putExtra("cardId", cardId()));
			until(() -> text(card, R.id.touchingmoney_text_balance).equals("9,000"));
			assertEquals("커피터치", text(card, R.id.actionbar_title));
		} finally {
			synchronized (data) {
				// Restores the removed branch name and drops the copies, even when an assertion
				// above failed.
				shop.put("branch_name_kor", branch);
				data.shops.removeAll(more);
			}
		}
	}

	@Test
	public void aShopLogoThatCannotBeFetchedIsGivenUp() throws Exception {
		LocationTracker.clearInstance();
		Api data = Host.server().data();
		J shop = data.shops.get(2);
		Object logo;
		synchronized (data) {
			// Port 1 makes the logo download fail; put returns the old URL for the restore in
			// finally.
			logo = shop.put("msg_img_url", "https://www.appserver.example:1/shop3_icon.png");
		}
		try {
			assertEquals(List.of("청담점", "역삼점"), shopsNearMe());
			// Scans every live thread's stack for a frame in ImageDownloader2.doDownload and waits
			// until none is left, so a failed download must not keep retrying.
			until("no download still trying", () -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
					.anyMatch(f -> f.getClassName().startsWith(ImageDownloader2.class.getName()) && f.getMethodName().equals("doDownload"))));
		} finally {
			synchronized (data) {
				shop.put("msg_img_url", logo);
			}
		}
	}

	/** The popup a tapped use notice opens, through the splash screen and its service. */
	static ActivityController<PopupTouchingmoneyActivity> notice(int targetObjectId) throws Exception {
		// The extras are those a tapped use notice hands the splash screen; the service is then
		// run by hand before the popup is built.
		open(SplashScreen.class, new Intent().putExtra("launchPopupTouchingmoney", true).putExtra("shop_name", "커피터치")
				.putExtra("target_object_id", targetObjectId));
		Intent popup = next(PopupTouchingmoneyActivity.class);
		Robolectric.buildService(SplashService.class, nextService()).create().startCommand(0, 1);
		return Robolectric.buildActivity(PopupTouchingmoneyActivity.class, popup).setup();
	}

	@Test
	public void aNoticeOfSomeoneElsesPaymentShowsTheErrorAndTheNextNoticeItsPayment() throws Exception {
		String mine = token;
		// Signs up a second account with the login plus "b" and makes its token current, so the
		// next charge and payment belong to that account.
		token = new JSONObject(Host.server().call("POST", "/m/users/signup", "login_id=" + login + "b&password=pw1234&password_confirm=pw1234"))
				.getString("token");
		charge(201);
		int others = pay(2, 1000).getInt("target_object_id");
		// The own token is restored before the second payment, so "own" names this user's payment.
		token = mine;
		charge(201);
		int own = pay(2, 3000).getInt("target_object_id");

		ActivityController<PopupTouchingmoneyActivity> first = notice(others);
		// The notice of the other account's payment gets a 404 from the server.
		until(() -> alert().equals("에러 404|결제 내역이 없습니다."));
		// The first popup is destroyed before the second notice opens, so the second is checked on
		// its own.
		first.pause().stop().destroy();
		PopupTouchingmoneyActivity second = notice(own).get();
		until(() -> text(second, R.id.text_amount).equals("3,000원"));
	}
}
