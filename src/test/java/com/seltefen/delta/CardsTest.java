package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J18-J21: the dashboard, the card list, a card's history and the check-in calendar. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Before
	public void startServer() {
		Host.server();
		TouchTest.reset();
	}

	/** Idles the main looper (letting background threads work) until done says so. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 150 && !done.getAsBoolean(); n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The texts of the visible views under v. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The showing dialog whose texts contain part, once it shows. */
	static AlertDialog dialog(String part) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && texts(d.getWindow().getDecorView()).contains(part)) found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The app's start after sign-in: SplashService mode 1 (run as Android would), then MainActivity. */
	static MainActivity openMain(int page) {
		Intent s = new Intent(RuntimeEnvironment.getApplication(), SplashService.class).putExtra("startMode", 1);
		Robolectric.buildService(SplashService.class, s).create().startCommand(0, 1);
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchFrom", "fromSplash").putExtra("startPage", page))
				.setup().get();
	}

	@Test
	public void dashboardShowsTheTouchedCardCouponsAndNearestShop() throws Exception {
		MyApplication.setLocationApproved(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		String token = TouchTest.signIn("dash18");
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
	}

	/** The list row of the card of shopId, laid out. */
	static View row(int shopId) throws InterruptedException {
		RecyclerView list = AppController.getInstance().getRecyclerView();
		int[] at = {-1};
		until(() -> {
			ArrayList<CardData> cards = AppController.getInstance().getCardsAdapter().getCardList();
			at[0] = -1;
			for (int i = 0; i < cards.size(); i++) if (cards.get(i).getShopId() == shopId) at[0] = i;
			return at[0] >= 0 && list.findViewHolderForAdapterPosition(at[0]) != null;
		});
		return list.findViewHolderForAdapterPosition(at[0]).itemView;
	}

	static boolean listed(int shopId) {
		for (CardData c : AppController.getInstance().getCardsAdapter().getCardList()) if (c.getShopId() == shopId) return true;
		return false;
	}

	@Test
	public void cardListFlipsHidesAndRestoresACard() throws Exception {
		String token = TouchTest.signIn("cards19");
		TouchTest.readerTouch(token, 2, "");
		MainActivity main = openMain(1);
		until(() -> AppController.cardsLoaded && AppController.getInstance().getCardsAdapter() != null);
		assertEquals("1", text(main.getWindow().getDecorView(), AppResources.IdRes.actionbar_counter_mycard));

		View coffee = row(2);
		coffee.findViewById(AppResources.IdRes.layout_item).performClick();
		assertTrue(AppController.getInstance().getCardsAdapter().getCardList().get(0).isFlipped()
				|| AppController.getInstance().getCardsAdapter().getCardList().get(1).isFlipped());

		row(1).findViewById(AppResources.IdRes.layout_item).performLongClick();
		press(dialog("숨기실 수 없습니다"), AlertDialog.BUTTON_POSITIVE);

		row(2).findViewById(AppResources.IdRes.layout_item).performLongClick();
		press(dialog("커피터치 카드를 숨기시겠습니까?"), AlertDialog.BUTTON_POSITIVE);
		until(() -> AppController.cardsLoaded && !listed(2));
		assertTrue(listed(1));

		SettingArchivedMilecardsActivity archived = Robolectric.buildActivity(SettingArchivedMilecardsActivity.class).setup().get();
		ListView hidden = archived.findViewById(android.R.id.list);
		until(() -> hidden.getAdapter() != null && hidden.getChildCount() == 1);
		assertEquals("커피터치", text(hidden.getChildAt(0), AppResources.IdRes.text_label));
		hidden.getChildAt(0).findViewById(AppResources.IdRes.btn_restore).performClick();
		until(() -> archived.findViewById(AppResources.IdRes.layout_empty).getVisibility() == View.VISIBLE);
		assertEquals("숨겨진 멤버십카드가 존재하지 않습니다.", text(archived.getWindow().getDecorView(), AppResources.IdRes.text_empty));

		AppController.refreshCards();
		until(() -> AppController.cardsLoaded && listed(2));
	}
}
