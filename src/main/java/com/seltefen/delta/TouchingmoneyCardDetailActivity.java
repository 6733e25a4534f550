/*
 * Shows the detail screen for one prepaid card: its balance, shop name, coupon and shop counts, up
 * to three recent history rows, and buttons that open related screens. When the intent carries a
 * data URI, CardListTask fetches the card list, handleCardList takes the first card's id, and
 * CardDetailTask then fetches that card and bindCardDetail fills the views. Otherwise the cardId
 * extra goes straight to CardDetailTask. A broadcast with action "intentTouchingmoney" repeats the
 * detail fetch for the current cardId. The shared progress dialog is shown before each fetch and
 * dismissed by the tasks, and onDestroy unregisters the receiver and cancels any unfinished task.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyCardDetailActivity extends Activity {

	/**
	 * Set to null by the task's onPostExecute, so onDestroy only cancels a task that has not
	 * reached that point.
	 */
	private CardDetailTask detailTask;
	private CardListTask listTask;
	private ProgressDialog progressDialog;
	/**
	 * Set from the intent extra or from the first listed card; click listeners read this field
	 * when clicked, so a later reload changes what they send.
	 */
	private int cardId;
	/**
	 * Tracks registration so onDestroy unregisters only once; unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;

	// Reloads the current card's detail when a touchingmoney update is broadcast
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("InlinedApi")
		public void onReceive(Context context, Intent intent) {
			// Broadcasts reach this receiver on the main thread, which is busy until onCreate
			// returns, so by then the dialog created in onCreate exists.
			progressDialog.show();
			// Resets scrolling so the refreshed detail is shown from the top.
			findViewById(AppResources.IdRes.scrollview).scrollTo(0, 0);
			detailTask = new CardDetailTask();
			// Uses the thread-pool executor so this task does not queue behind other AsyncTasks on
			// the default serial executor.
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardId);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window and inflated views use it.
		setTheme(AppResources.StyleRes.Theme_Touching_Main);
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.activity_touchingmoney_card_detail);

		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Recent Android versions require an explicit exported or not-exported flag when a context
		// registers a receiver for non-system broadcasts.
		registerReceiver(reloadReceiver, new IntentFilter("intentTouchingmoney"), Context.RECEIVER_EXPORTED);
		receiverRegistered = true;

		progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();

		// A data URI means no card id is known yet, so the card list is fetched first; without
		// one, a missing cardId extra defaults to 0.
		if (getIntent().getData() != null) {
			listTask = new CardListTask();
			listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			cardId = getIntent().getIntExtra("cardId", 0);
			detailTask = new CardDetailTask();
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewHierarchy(findViewById(AppResources.IdRes.rootView));

		if (receiverRegistered)
		{
			unregisterReceiver(reloadReceiver);
			receiverRegistered = false;
		}

		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// cancel(true) also interrupts the worker thread, and a cancelled AsyncTask gets
		// onCancelled instead of onPostExecute.
		if ((detailTask != null) && (detailTask.getStatus() != AsyncTask.Status.FINISHED)) {
			detailTask.cancel(true);
			detailTask = null;
		}

		if ((listTask != null) && (listTask.getStatus() != AsyncTask.Status.FINISHED)) {
			listTask.cancel(true);
			listTask = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the getIntent() calls below read the new data and extras
		// instead of the ones from launch.
		setIntent(intent);

		// Debug builds only.
		if (!AppResources.BuildFlags.RELEASE) {
			Toast.makeText(this, "On New Intent", Toast.LENGTH_SHORT).show();
		}

		// Reuses the dialog built in onCreate, since onNewIntent only reaches an instance that
		// already exists.
		progressDialog.show();
		findViewById(AppResources.IdRes.scrollview).scrollTo(0, 0);

		if (getIntent().getData() != null) {
			listTask = new CardListTask();
			listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			cardId = getIntent().getIntExtra("cardId", 0);
			detailTask = new CardDetailTask();
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardId);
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

	/**
	 * Fetches one card's detail off the main thread. It keeps the outcome in fields that
	 * onPostExecute reads: loaded tells a thrown exception apart from a call that returned.
	 */
	private class CardDetailTask extends AsyncTask<Integer, Void, Void> {
		boolean loaded = false;
		JSONObject result = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (isCancelled()) {
				detailTask = null;
				return null;
			}
			try {
				// params[0] is the cardId passed to executeOnExecutor.
				result = ApiClient.getTouchingmoneyDetail(params[0]);
				// Set only when the call returns without throwing; a null result still counts as
				// loaded and is treated as a server error below.
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			detailTask = null;

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (isCancelled()) {
				return;
			}
			// Reaching this point means the request threw, so a connection-problem alert is shown
			// and the activity is finished.
			if (!loaded) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCardDetailActivity.this, "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (result != null) {
				bindCardDetail(result);
			} else {
				// ApiClient's static responseCode and errorMessage are read here, so they must
				// still describe this request when onPostExecute runs.
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCardDetailActivity.this, "에러 " + ApiClient.responseCode,
						ApiClient.errorMessage);
			}
		}
	}

	/**
	 * Fetches the card list, passing 0, so handleCardList can choose a card when the intent gave
	 * none.
	 */
	private class CardListTask extends AsyncTask<Void, Void, Void> {
		boolean loaded = false;
		JSONObject result = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (isCancelled()) {
				listTask = null;
				return null;
			}
			try {
				result = ApiClient.getTouchingmoneyCards(0);
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			listTask = null;
			if (isCancelled()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			if (!loaded) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCardDetailActivity.this, "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			// On success the dialog stays up, because handleCardList starts CardDetailTask and
			// that task dismisses it.
			if (result != null) {
				handleCardList(result);
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCardDetailActivity.this, "에러 " + ApiClient.responseCode,
						ApiClient.errorMessage);
			}

			listTask = new CardListTask();
		}
	}

	/**
	 * Reads the "tmoney_cards" array. An empty array shows an alert and finishes the activity;
	 * otherwise the detail fetch for the first card begins. A JSONException is only logged.
	 */
	private void handleCardList(JSONObject json) {
		try {
			JSONArray jsonCards = json.getJSONArray("tmoney_cards");

			if (jsonCards.length() == 0) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCardDetailActivity.this, "",
						"정보를 불러올 수 없습니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			// Only index 0 is used: for [{id:7},{id:9}], cardId becomes 7.
			cardId = jsonCards.getJSONObject(0).getInt("id");
			detailTask = new CardDetailTask();
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Needs "payment_card" and "shop" objects. Any missing required key throws JSONException,
	 * which is caught at the end, so views after that point keep their previous content.
	 */
	private void bindCardDetail(JSONObject json) {
		try {
			JSONObject jsonCard = json.getJSONObject("payment_card");
			JSONObject jsonShop = json.getJSONObject("shop");

			StringBuilder name = new StringBuilder();
			name.append(jsonShop.getString("name_kor"));
			// optString returns "" for a missing key, so the branch is appended only when present:
			// name "A" with branch "B" gives "A B".
			if (jsonShop.optString("branch_name_kor").length() > 0) {
				name.append(" ").append(jsonShop.optString("branch_name_kor"));
			}
			((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText(name.toString());

			// Final copies so the anonymous listeners below can capture them; they hold the values
			// from this bind.
			final String shopName = name.toString();
			final int shopId = jsonShop.getInt("id");
			final String shopLogoUrl = jsonShop.getString("msg_img_url");

			// Groups thousands without decimals: 12345 gives "12,345", 0 gives "0".
			NumberFormat formatter = new DecimalFormat("#,##0");

			((TextView) findViewById(AppResources.IdRes.touchingmoney_text_balance)).setText(
					formatter.format(jsonCard.getInt("balance"))
			);
			((TextView) findViewById(AppResources.IdRes.text_avl_shops)).setText(
					String.valueOf(jsonShop.getInt("tmoney_avl_shops_count")) + " 개"
			);
			((TextView) findViewById(AppResources.IdRes.text_coupons)).setText(
					String.valueOf(json.getInt("coupon_count")) + " 개"
			);

			findViewById(AppResources.IdRes.btn_avl_shops).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TouchingmoneyCardDetailActivity.this, BrandMapActivity.class);
					intent.putExtra("is_touchingmoney_shop_map", true);
					intent.putExtra("name", shopName);
					intent.putExtra("shop_id", shopId);
					startActivity(intent);

					// Analytics events are sent only in release builds, here and in the listeners
					// below.
					if (AppResources.BuildFlags.RELEASE) {
						MyApplication.getInstance().sendEvent("open_map", "touchingmoney_shop_map", shopName, 1L);
					}
				}
			});

			findViewById(AppResources.IdRes.btn_coupons).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TouchingmoneyCardDetailActivity.this,
							TouchingmoneyCouponsListActivity.class);
					intent.putExtra("shopName", shopName);
					intent.putExtra("shopId", shopId);
					startActivity(intent);
					overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

					if (AppResources.BuildFlags.RELEASE) {
						MyApplication.getInstance().sendEvent("open_touchingmoney_coupon", "from touchingmoney detail",
								shopName + "-" + String.valueOf(shopId), 1L);
					}
				}
			});

			findViewById(AppResources.IdRes.btn_guide).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentDetail = new Intent(getApplicationContext(), TouchingmoneyPolicyDetailActivity.class);
					intentDetail.putExtra("shopId", shopId);
					// Reads the field when clicked, not when bound.
					intentDetail.putExtra("cardId", cardId);
					startActivity(intentDetail);
					overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

					if (AppResources.BuildFlags.RELEASE) {
						MyApplication.getInstance().sendEvent("click_terms", "touchingmoney", "how_to_use", 1L);
					}
				}
			});

			((TextView) findViewById(AppResources.IdRes.history_text_time_1)).setText("");
			((TextView) findViewById(AppResources.IdRes.history_text_mile_1)).setText("");
			((TextView) findViewById(AppResources.IdRes.history_text_time_2)).setText("");
			((TextView) findViewById(AppResources.IdRes.history_text_mile_2)).setText("");
			((TextView) findViewById(AppResources.IdRes.history_text_time_3)).setText("");
			((TextView) findViewById(AppResources.IdRes.history_text_mile_3)).setText("");

			// The six history rows were just cleared, so a card with fewer than three entries
			// shows no rows left over from an earlier bind.
			JSONArray jsonHistories = jsonCard.getJSONArray("histories_ordering_id_desc");

			// With no history, the "more" row loses its chevron and click handling and the empty
			// message is shown instead.
			if ((jsonHistories == null) || (jsonHistories.length() <= 0)) {
				findViewById(AppResources.IdRes.history_more_ic_chevron).setVisibility(View.GONE);
				findViewById(AppResources.IdRes.history_more).setOnClickListener(null);
				findViewById(AppResources.IdRes.history_more).setClickable(false);
				findViewById(AppResources.IdRes.history_text_empty).setVisibility(View.VISIBLE);

			} else {
				findViewById(AppResources.IdRes.history_more_ic_chevron).setVisibility(View.VISIBLE);
				findViewById(AppResources.IdRes.history_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentHistory = new Intent(
								TouchingmoneyCardDetailActivity.this, TouchingmoneyHistoryDetailActivity.class);
						intentHistory.putExtra("cardId", cardId);
						intentHistory.putExtra("shopName", shopName);
						startActivity(intentHistory);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

						if (AppResources.BuildFlags.RELEASE) {
							MyApplication.getInstance().sendEvent("open_touchingmoney_history", "touchingmoney", "touchingmoney", 1L);
						}
					}
				});
				findViewById(AppResources.IdRes.history_more).setClickable(true);
				findViewById(AppResources.IdRes.history_text_empty).setVisibility(View.GONE);

				JSONObject jsonHistory;

				// Entries fill the rows in array order, starting with index 0 in the first row.
				jsonHistory = jsonHistories.getJSONObject(0);

				((TextView) findViewById(AppResources.IdRes.history_text_time_1)).setText(
						formatDate(jsonHistory.getString("created_at"))
				);
				((TextView) findViewById(AppResources.IdRes.history_text_mile_1)).setText(
						formatHistoryText(jsonHistory.getInt("history_type"), jsonHistory.getInt("amount"))
				);

				// The second and third rows are filled only if those entries exist; otherwise they
				// stay blank.
				if (jsonHistories.length() > 1) {
					jsonHistory = jsonHistories.getJSONObject(1);

					((TextView) findViewById(AppResources.IdRes.history_text_time_2)).setText(
							formatDate(jsonHistory.getString("created_at"))
					);
					((TextView) findViewById(AppResources.IdRes.history_text_mile_2)).setText(
							formatHistoryText(jsonHistory.getInt("history_type"), jsonHistory.getInt("amount"))
					);
				}

				if (jsonHistories.length() > 2) {
					jsonHistory = jsonHistories.getJSONObject(2);

					((TextView) findViewById(AppResources.IdRes.history_text_time_3)).setText(
							formatDate(jsonHistory.getString("created_at"))
					);
					((TextView) findViewById(AppResources.IdRes.history_text_mile_3)).setText(
							formatHistoryText(jsonHistory.getInt("history_type"), jsonHistory.getInt("amount"))
					);
				}
			}

			// A missing "products" key throws, like the other required keys.
			JSONArray jsonProducts = json.getJSONArray("products");

			// With products, the charge button opens the shop screen; without them, it shows a
			// notice that charging is unavailable at this shop. Both send the same analytics
			// event.
			if (jsonProducts.length() > 0) {
				findViewById(AppResources.IdRes.btn_charge).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentShop = new Intent(TouchingmoneyCardDetailActivity.this,
								TouchingmoneyShopDetailActivity.class);
						intentShop.putExtra("detail", shopName);
						intentShop.putExtra("shopId", shopId);
						intentShop.putExtra("shopLogoUrl", shopLogoUrl);
						intentShop.putExtra("cardId", cardId);
						startActivity(intentShop);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

						if (AppResources.BuildFlags.RELEASE) {
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney detail",
									shopName + "-" + String.valueOf(shopId), 1L);
						}
					}
				});
			} else {
				findViewById(AppResources.IdRes.btn_charge).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialogHelper.showAlert(
								TouchingmoneyCardDetailActivity.this, "충전 불가 안내",
								shopName + "에서는 현재 새로운 충전을 하실 수 없습니다.");

						if (AppResources.BuildFlags.RELEASE) {
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney detail",
									shopName + "-" + String.valueOf(shopId), 1L);
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assumes a "YYYY-MM-DD?HH:MM..." layout and takes fixed substrings, so "YYYY-MM-DDTHH:MM:SS"
	 * becomes "YYYY.MM.DD HH:MM". A string shorter than 16 characters throws
	 * StringIndexOutOfBoundsException, which the JSONException handler in bindCardDetail does not
	 * catch.
	 */
	private String formatDate(String datetime) {
		StringBuilder builder = new StringBuilder();
		builder.append(datetime.substring(0, 4)).append(".");
		builder.append(datetime.substring(5, 7)).append(".");
		builder.append(datetime.substring(8, 10)).append(" ").append(datetime.substring(11, 16));
		return builder.toString();
	}

	/**
	 * Maps history types 1 to 5 to the labels charge, charge cancel, use, use cancel and refund,
	 * followed by the grouped amount and the won suffix. For example, type 3 with amount 1500
	 * gives "사용 1,500원". Any other type returns an empty string.
	 */
	private String formatHistoryText(int historyType, int amount) {
		NumberFormat formatter = new DecimalFormat("#,##0");

		StringBuilder builder = new StringBuilder();
		switch (historyType) {
			case 1: {
				builder.append("충전 ").append(formatter.format(amount)).append("원");
				break;
			}
			case 2: {
				builder.append("충전취소 ").append(formatter.format(amount)).append("원");
				break;
			}
			case 3: {
				builder.append("사용 ").append(formatter.format(amount)).append("원");
				break;
			}
			case 4: {
				builder.append("사용취소 ").append(formatter.format(amount)).append("원");
				break;
			}
			case 5: {
				builder.append("환불 ").append(formatter.format(amount)).append("원");
				break;
			}
			default:
				break;
		}
		return builder.toString();
	}
}
