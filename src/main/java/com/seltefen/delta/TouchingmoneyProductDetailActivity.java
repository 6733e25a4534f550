/*
 * Shows one payment product, chosen by the "productId" intent extra. onCreate shows a progress
 * dialog and starts ProductLoadTask on the thread pool, which fetches the product JSON off the
 * main thread. onPostExecute dismisses the dialog, then either passes the JSON to bindProduct or
 * shows an alert that finishes the activity. bindProduct fills the shop, price, reward, detail and
 * policy views. When "isAvailable" is true it also wires card and bank buttons that open a payment
 * web page. The static purchased flag is cleared in onCreate, set by either payment button, and
 * read by TouchingmoneyShopDetailActivity when the user goes back.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyProductDetailActivity extends Activity {

	/**
	 * Kept so onDestroy can cancel an unfinished load; onPostExecute clears it.
	 */
	private ProductLoadTask productTask;

	private ProgressDialog loadingDialog;
	/**
	 * Static, so it outlives this instance and is visible to the shop detail screen after this one
	 * closes.
	 */
	static boolean purchased;

	private class ProductLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * True only when the API call returned without throwing; result may still be null, which
		 * selects the response-code alert instead of binding.
		 */
		boolean succeeded = false;
		JSONObject result = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Cancellation is checked only before the request starts; once the call is under way
			// it runs to the end.
			if (isCancelled()) {
				productTask = null;
				return null;
			} else {
				try {
					// The id defaults to 0 when the extra is absent.
					result = ApiClient
							.getTouchingmoneyProduct(getIntent()
									.getIntExtra("productId", 0));

					succeeded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Cleared first so onDestroy never cancels a task that has already delivered its
			// result.
			productTask = null;

			if (loadingDialog.isShowing())
				loadingDialog.dismiss();

			if (isCancelled()) {
				return;
			}

			// An exception gives a fixed connection alert; a null result gives an alert titled
			// with ApiClient.responseCode; anything else is bound.
			if (!succeeded) {
				AlertDialogHelper
						.showAlertAndFinish(
								TouchingmoneyProductDetailActivity.this,
								"",
								"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			if (result != null) {
				bindProduct(result);
			} else {
				AlertDialogHelper.showAlertAndFinish(
						TouchingmoneyProductDetailActivity.this,
						"에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Any missing required key throws JSONException, which is caught at the end, so views set
	 * before the failing key keep their new values and later ones keep their layout defaults.
	 */
	private void bindProduct(JSONObject result) {
		try {
			final JSONObject shopObject = result.getJSONObject("shop");

			final int shopId = shopObject.getInt("id");

			StringBuilder shopNameBuilder = new StringBuilder();
			shopNameBuilder.append(shopObject.getString("name_kor"));

			// optString yields "" for a missing key, so the space and branch are added only when
			// present: name "A" with branch "B" becomes "A B".
			if (shopObject.optString("branch_name_kor").length() > 0) {
				shopNameBuilder.append(" ");
				shopNameBuilder.append(shopObject.optString("branch_name_kor"));
			}

			final String shopName = shopNameBuilder.toString();

			((TextView) findViewById(AppResources.ViewIds.actionbar_title))
					.setText(shopNameBuilder.toString());

			((TextView) findViewById(AppResources.ViewIds.text_avl_shops))
					.setText("총 "
							+ shopObject.getInt("tmoney_avl_shops_count")
							+ "개 매장에서 사용 가능");

			findViewById(AppResources.ViewIds.btn_avl_shops).setVisibility(
					View.VISIBLE);

			findViewById(AppResources.ViewIds.btn_avl_shops)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(
									TouchingmoneyProductDetailActivity.this,
									BrandMapActivity.class);
							i.putExtra("is_touchingmoney_shop_map", true);
							i.putExtra("name", shopName);
							i.putExtra("shop_id", shopId);

							startActivity(i);

							// Analytics events are sent only in release builds.
							if (AppResources.BuildInfo.RELEASE)
								MyApplication.getInstance().sendEvent(
										"open_map", "touchingmoney_shop_map",
										shopName, (long) 1);

						}
					});

			JSONObject paymentProduct = result
					.getJSONObject("payment_product");

			// Groups thousands with no decimals, e.g. price 15000 gives "15,000", shown with a "원"
			// suffix in text_amount and bare in text_price.
			DecimalFormat priceFormat = new DecimalFormat("#,##0");

			((TextView) findViewById(AppResources.ViewIds.text_amount))
					.setText(priceFormat.format(paymentProduct.getInt("price"))
							+ "원");

			((TextView) findViewById(AppResources.ViewIds.text_price))
					.setText(priceFormat.format(paymentProduct.getInt("price")));

			((TextView) findViewById(AppResources.ViewIds.text_price))
					.setTypeface(MyApplication.getTypefaceMedium());

			// optJSONArray returns null when the key is missing or not an array; an empty array
			// takes its place so the loops below simply skip.
			JSONArray rewards = paymentProduct.optJSONArray("reward_titles");
			if (rewards == null)
				rewards = new JSONArray();

			// The first title replaces the text and later ones are appended on new lines, e.g.
			// ["a","b"] gives "a\nb"; with no titles the layout text stays.
			if (rewards.length() > 0) {
				((TextView) findViewById(AppResources.ViewIds.text_coupon))
						.setText(rewards.getString(0));
			}

			for (int i = 1; i < rewards.length(); i++) {
				((TextView) findViewById(AppResources.ViewIds.text_coupon))
						.append("\n" + rewards.getString(i));
			}

			((TextView) findViewById(AppResources.ViewIds.text_product_detail))
					.setText(paymentProduct.getString("detail"));

			((TextView) findViewById(AppResources.ViewIds.text_shop_detail))
					.setText(shopObject.getString("tmoney_detail"));

			// Needs at least three entries: entry 0 fills the first section, and entries 1 and 2
			// are joined by a newline under the fixed second label.
			JSONArray policy = result.getJSONArray("policy");

			((TextView) findViewById(AppResources.ViewIds.text_label_policy_1))
					.setText(policy.getJSONObject(0).getString("name"));

			((TextView) findViewById(AppResources.ViewIds.text_policy_1))
					.setText(policy.getJSONObject(0).getString("content"));

			((TextView) findViewById(AppResources.ViewIds.text_label_policy_2))
					.setText("충전취소 및 환불정책");

			((TextView) findViewById(AppResources.ViewIds.text_policy_2))
					.setText(policy.getJSONObject(1).getString("content") + "\n"
							+ policy.getJSONObject(2).getString("content"));

			// Defaults to false, so a missing extra shows the sold-out layout instead of the
			// payment buttons.
			if (getIntent().getBooleanExtra("isAvailable", false)) {
				findViewById(AppResources.ViewIds.btn_charge_credit)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Set before launching payment so the shop screen's back handler
								// can open the card detail; the button does not wait for the
								// payment result.
								purchased = true;
								TouchingmoneyFragment.cardsReloaded = true;

								Intent i = new Intent(
										getApplicationContext(),
										WebviewActivity.class);
								// The URL carries the auth token, product id and pay type; the
								// bank button builds the same URL with pay_type=bank.
								i.putExtra("url", ApiClient
										.getTouchingmoneyPGUrl()
										+ "?auth_token="
										+ ApiClient.getToken()
										+ "&payment_product_id="
										+ String.valueOf(getIntent()
												.getIntExtra("productId", 0))
										+ "&pay_type=card");
								startActivity(i);

								overridePendingTransition(
										AppResources.AnimRes.multi_in_right,
										AppResources.AnimRes.multi_out_left);
							}
						});

				findViewById(AppResources.ViewIds.btn_charge_bank)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								purchased = true;
								TouchingmoneyFragment.cardsReloaded = true;

								Intent i = new Intent(
										getApplicationContext(),
										WebviewActivity.class);
								i.putExtra("url", ApiClient
										.getTouchingmoneyPGUrl()
										+ "?auth_token="
										+ ApiClient.getToken()
										+ "&payment_product_id="
										+ String.valueOf(getIntent()
												.getIntExtra("productId", 0))
										+ "&pay_type=bank");
								startActivity(i);

								overridePendingTransition(
										AppResources.AnimRes.multi_in_right,
										AppResources.AnimRes.multi_out_left);
							}
						});
			} else {
				findViewById(AppResources.ViewIds.layout_pay).setVisibility(
						View.GONE);
				findViewById(AppResources.ViewIds.layout_pay_soldout)
						.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reversed slide animations, matching the forward transition used when opening the payment
		// page.
		overridePendingTransition(AppResources.AnimRes.multi_in_left,
				AppResources.AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to every view inflated afterwards.
		setTheme(AppResources.TextResourceIds.Theme_Touching_Main);

		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.activity_touchingmoney_product_detail);

		findViewById(AppResources.ViewIds.actionbar_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TouchingmoneyProductDetailActivity.this.onBackPressed();
					}
				});

		// Reset on every creation, so the flag reflects only the product screen opened most
		// recently.
		purchased = false;

		loadingDialog = new ProgressDialog(this,
				AppResources.TextResourceIds.TouchingProgressDialog);
		loadingDialog.setMessage("잠시만 기다려주세요...");
		loadingDialog.show();

		productTask = new ProductLoadTask();
		// The thread-pool executor lets this load run in parallel with other AsyncTasks instead of
		// queuing behind them.
		productTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewHierarchy(findViewById(AppResources.ViewIds.rootView));

		// Dismissed here so the dialog window is not left attached to a destroyed activity.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		// cancel(true) interrupts a running request; onPostExecute then takes its cancelled path.
		if (productTask != null && productTask.getStatus() != AsyncTask.Status.FINISHED) {
			productTask.cancel(true);
			productTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
