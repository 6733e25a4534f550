package com.seltefen.delta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchingmoneyJobsTest {
	private static int users;
	private String token;
	private ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		Host.server();
		assertTrue(ApiClient.signUp("tmoney" + (++users) + "u" + System.nanoTime() % 100000, "secret123"));
		token = ApiClient.authToken;
		MyApplication.setToken(token);
	}

	@After
	public void closeMain() {
		if (main != null) main.pause().stop().destroy();
	}

	/** What a charge of product at the payment gateway does, seen from the server: the page, then the gateway's approval. */
	private void charge(int product) {
		assertTrue(Host.server().call("GET", "/api/v1/in/payment_cards/prepare_test?auth_token=" + token + "&payment_product_id=" + product
				+ "&pay_type=card", null).contains("결제를 기다립니다"));
		Host.server().call("POST", "/pg/approve", "auth_token=" + token);
	}

	/** The main screen, then its wallet page through the menu drawer. */
	private MainActivity openWallet() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		run(300);
		main.get().findViewById(R.id.menu_drawer_btn_prepay).performClick();
		return main.get();
	}

	static void run(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) run(100);
		assertTrue(done.getAsBoolean());
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Title and message of the latest dialog, "" while none shows. */
	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.findViewById(android.R.id.message) == null) return "";
		TextView t = d.findViewById(R.id.alertTitle);
		return (t == null ? "" : t.getText() + "|") + ((TextView) d.findViewById(android.R.id.message)).getText();
	}

	static Intent next() throws InterruptedException {
		Intent i = Host.nextStarted(10000);
		assertNotNull(i);
		return i;
	}

	@Test
	public void chargeThroughThePaymentPage() throws Exception {
		charge(201);
		openWallet();
		TouchingmoneyProductDetailActivity product = open(TouchingmoneyProductDetailActivity.class, new Intent()
				.putExtra("productId", 202).putExtra("isAvailable", true).putExtra("cardId", 0));
		waitFor(() -> text(product, R.id.text_amount).equals("30,000원"));
		product.findViewById(R.id.btn_charge_credit).performClick();
		Intent pay = next();
		assertEquals(WebviewActivity.class.getName(), pay.getComponent().getClassName());
		String url = "https://www.appserver.example/api/v1/in/payment_cards/prepare_test?auth_token=" + token + "&payment_product_id=202&pay_type=card";
		assertEquals(url, pay.getStringExtra("url"));

		WebviewActivity web = open(WebviewActivity.class, pay);
		assertEquals(url, shadowOf(web.mWebView).getLastLoadedUrl());
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("30000원: 결제를 기다립니다"));
		}
		// The gateway's page ends at touchingapp://donePaying; the charge is not paid yet.
		shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, "touchingapp://donePaying");
		Intent back = next();
		assertEquals(Uri.parse("touchingapp://donePaying"), back.getData());
		main.newIntent(back);
		Intent done = next();
		assertEquals(1, done.getIntExtra("actionFinishing", -1));
		TouchingmoneyPayCompleteActivity complete = open(TouchingmoneyPayCompleteActivity.class, done);
		waitFor(() -> !alert().isEmpty());
		assertEquals("에러 402|결제가 완료되지 않았습니다.", alert());

		Host.server().call("POST", "/pg/approve", "auth_token=" + token);
		shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, "touchingapp://donePaying");
		main.newIntent(next());
		TouchingmoneyPayCompleteActivity paid = open(TouchingmoneyPayCompleteActivity.class, next());
		waitFor(() -> text(paid, R.id.text_amount).equals("30,000"));
		assertEquals("커피터치 청담점", text(paid, R.id.text_shop_name));
		paid.findViewById(R.id.btn_confirm).performClick();
		Intent card = next();
		assertEquals(TouchingmoneyCardDetailActivity.class.getName(), card.getComponent().getClassName());
		TouchingmoneyCardDetailActivity detail = open(TouchingmoneyCardDetailActivity.class, card);
		waitFor(() -> text(detail, R.id.touchingmoney_text_balance).equals("40,000"));
		assertEquals("충전 30,000원", text(detail, R.id.history_text_mile_1));
	}
}
