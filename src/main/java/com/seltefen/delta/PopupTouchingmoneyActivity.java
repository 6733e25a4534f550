/*
 * Shows one pushed touching-money payment: shop title, time, used or cancelled amount, balance,
 * coupon count and an optional link to charge products. The data arrives through the static
 * pushJSON field, set by setPushJSON, or through the static hasError flag. A background thread
 * checks these every 100 ms, then posts to the main-thread handler to dismiss any loading dialog
 * and fill the views. An "intentTouchingmoney" broadcast restarts that cycle: it clears the shared
 * state, starts SplashService with startMode 3 and waits again. onDestroy sets destroyRequested
 * and nulls the handler, so pending waits and posted work stop before touching views.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupTouchingmoneyActivity extends Activity {

	private String shopName;
	
	/**
	 * Created when the activity is built, so posted runnables run on the main thread; onDestroy
	 * nulls it to stop later posts.
	 */
	private Handler handler = new Handler();
	private ProgressDialog loadingDialog;
	/**
	 * Holds only the latest waiting thread, which is the one onDestroy interrupts.
	 */
	private Thread waitThread;
	
	private boolean receiverRegistered = false;
	/**
	 * Set once in onDestroy; polling loops and posted runnables check it and return instead of
	 * touching a destroyed activity.
	 */
	private boolean destroyRequested;
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is built lazily and reused; it is only set to null after being dismissed.
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(PopupTouchingmoneyActivity.this, AppResources.StyleRes.TouchingProgressDialog);
				loadingDialog.setMessage("불러오는 중...");
			}
			loadingDialog.show();
			
			// Clears the earlier payload and error first, so the new wait below does not end at
			// once on stale data.
			PopupTouchingmoneyActivity.init();
			
			shopName = intent.getStringExtra("shop_name");
			
			Intent serviceStart = new Intent(
					PopupTouchingmoneyActivity.this.getApplicationContext(),
					SplashService.class);
			// startMode 3 and the target object id go to SplashService; a missing target_object_id
			// extra sends 0.
			serviceStart.putExtra("startMode", 3);
			serviceStart.putExtra("oneTouchingmoneyTargetObjectId",
					intent.getIntExtra("target_object_id", 0));
			startService(serviceStart);
			
			// Wait until the service delivers the push data or reports an error
			waitThread = new Thread() {
				@Override
				public void run() {
					// Exits when either the payload or an error is set, or returns early after
					// destroy; an interrupt only prints a trace and the loop keeps checking.
					while ((pushJSON == null) && !hasError) {
						if (destroyRequested) return;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Copies the handler to a local so onDestroy nulling the field between the
					// check and the post cannot cause a null dereference.
					final Handler currentHandler = handler;
					if (currentHandler != null) {
						currentHandler.post(new Runnable() {
							@Override
							public void run() {
								// Checked again because the activity may be destroyed after the
								// post but before this runs.
								if (destroyRequested)
									return;
								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
									loadingDialog = null;
								}
								
								populateShopInfo();
							}
						});
					}
				}
			};
			waitThread.start();
		}
		
	};
	
	/**
	 * Static and volatile, so it is shared by all instances and seen across threads; init and
	 * onDestroy reset it.
	 */
	private static volatile JSONObject pushJSON;
	static volatile boolean hasError;
	
	public static void init() {
		pushJSON = null;
		hasError = false;
	}
	
	private void populateShopInfo() {
		// On error, shows the response code and message held by ApiClient and leaves the views
		// unchanged.
		if (hasError) {
			AlertDialogHelper.showAlert(PopupTouchingmoneyActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			return;
		}
		
		try {
			// shop, last_payment_history and payment_card are required: a missing key throws
			// JSONException, which is only printed, so views filled before it stay as set.
			JSONObject shop = pushJSON.getJSONObject("shop");
			
			StringBuilder shopInfoBuilder = new StringBuilder();
			shopInfoBuilder.append(shop.getString("name_kor"));
			// optString returns an empty string for a missing key, so the branch name is added
			// only when present and non-empty.
			if (shop.optString("branch_name_kor").length() > 0) {
				shopInfoBuilder.append(" " + shop.optString("branch_name_kor"));
			}

			((TextView)findViewById(AppResources.IdRes.text_title)).setText(shopInfoBuilder.toString());
			
			// Final local copy of the composed title for the click listener; it hides the shopName
			// field.
			final String shopName = shopInfoBuilder.toString();
			
			JSONObject lastPaymentHistories = pushJSON.getJSONObject("last_payment_history");
			
			// Fixed positions take year 0-3, month 5-6, day 8-9, hour 11-12 and minute 14-15, so
			// "YYYY-MM-DDTHH:MM" shows as "YYYY.MM.DD HH:MM"; a string shorter than 16 characters
			// throws an uncaught StringIndexOutOfBoundsException.
			String date = lastPaymentHistories.getString("updated_at");
			String year = date.substring(0, 4);
			String month = date.substring(5, 7);
			String day = date.substring(8, 10);
			String hour = date.substring(11, 13);
			String minute = date.substring(14, 16);
			((TextView)findViewById(AppResources.IdRes.text_timestamp)).setText(year + "." + month + "." + day + " " + hour + ":" + minute);
			
			// Whole numbers with grouping by the default locale, so 12345 becomes "12,345" before
			// "원" is appended.
			NumberFormat decimalFormat = new DecimalFormat("#,##0");
			StringBuilder amountBuilder = new StringBuilder();
			// A cancelled payment gets the cancel label in blue; any other gets the use label in
			// red; the amount is formatted the same way in both.
			if (lastPaymentHistories.getBoolean("canceled_yn")) {
				((TextView)findViewById(AppResources.IdRes.text_label_use)).setText("터칭머니 사용취소");
				amountBuilder = amountBuilder.append(decimalFormat.format(lastPaymentHistories.getInt("amount"))).append("원");
				((TextView)findViewById(AppResources.IdRes.text_amount)).setText(amountBuilder.toString());
				((TextView)findViewById(AppResources.IdRes.text_amount)).setTextColor(getResources().getColor(AppResources.ColorRes.touchingmoney_text_color_blue));
			} else {
				((TextView)findViewById(AppResources.IdRes.text_label_use)).setText("터칭머니 사용");
				amountBuilder = amountBuilder.append(decimalFormat.format(lastPaymentHistories.getInt("amount"))).append("원");
				((TextView)findViewById(AppResources.IdRes.text_amount)).setText(amountBuilder.toString());
				((TextView)findViewById(AppResources.IdRes.text_amount)).setTextColor(getResources().getColor(AppResources.ColorRes.touchingmoney_text_color_red));
			}
			
			JSONObject paymentCard = pushJSON.getJSONObject("payment_card");

			final int shopId = paymentCard.getInt("shop_id");
			String balance = decimalFormat.format(paymentCard.getInt("balance"));
			((TextView)findViewById(AppResources.IdRes.text_balance)).setText(balance + "원");
			
			JSONArray couponArray = pushJSON.optJSONArray("use_coupon_dtls");
			((TextView)findViewById(AppResources.IdRes.coupon_counter)).setText(String.valueOf(couponArray == null ? 0 : couponArray.length()) + "개");
			
			JSONArray productArray = pushJSON.optJSONArray("payment_products");
			// The charge-product section shows only when payment_products is present and
			// non-empty; otherwise it is removed from layout.
			if (productArray != null && productArray.length() > 0) {
				findViewById(AppResources.IdRes.layout_buy_cash).setVisibility(View.VISIBLE);
				((TextView)findViewById(AppResources.IdRes.buy_cash_content)).setText(shopName + "에서\n다양한 혜택의 충전 상품을 만나보세요.");
				findViewById(AppResources.IdRes.btn_buy_cash).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PopupTouchingmoneyActivity.this, TouchingmoneyShopDetailActivity.class);
						intent.putExtra("detail", shopName);
						intent.putExtra("shopId", shopId);
						startActivity(intent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

						// Analytics events are sent only in release builds.
						if (AppResources.BuildFlags.RELEASE) {
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop",
									"from touchingmoney push", shopName + "-" + shopId, (long)1);
						}
					}
				});
			} else {
				findViewById(AppResources.IdRes.layout_buy_cash).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void setPushJSON(JSONObject pushJSON) {
		PopupTouchingmoneyActivity.pushJSON = pushJSON;
	}
	
	@Override
	public void onBackPressed() {
		// With MainActivity alive, back just closes the popup; otherwise it launches MainActivity
		// so the user does not leave the app.
		if (MainActivity.getInstance() != null) {
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		} else {
			startMainActivity(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_popup_touchingmoney);
		
		// Tells MainActivity the popup is open; onDestroy clears it.
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().setPopupTouchingmoneyActivityOpen(true);
		}
		
		if (MainActivity.getInstance() != null) {
			// The home button appears only when no MainActivity exists, since its click goes
			// through onBackPressed and then launches it.
			findViewById(AppResources.IdRes.actionbar_home).setVisibility(View.GONE);
		} else {
			findViewById(AppResources.IdRes.actionbar_home).setVisibility(View.VISIBLE);
		}

		findViewById(AppResources.IdRes.actionbar_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(AppResources.IdRes.actionbar_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.getInstance() != null) {
					finish();
					overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
				} else {
					// Without MainActivity, closing clears notifications and finishes without
					// opening the main screen.
					FCMFirebaseMessagingService.clearNotifications();
					finish();
				}
			}
		});
		
		// The extra is a provisional title until populateShopInfo writes the composed shop name.
		shopName = getIntent().getStringExtra("shop_name");
		((TextView)findViewById(AppResources.IdRes.text_title)).setText(shopName);
		
		// Not exported, so only broadcasts from this app reach it; the flag lets onDestroy
		// unregister only once.
		registerReceiver(pushReceiver, new IntentFilter("intentTouchingmoney"), Context.RECEIVER_NOT_EXPORTED);
		receiverRegistered = true;
		
		// Wait until the push data arrives or an error is reported
		waitThread = new Thread() {
			@Override
			public void run() {
				while ((pushJSON == null) && !hasError) {
					if (destroyRequested) return;
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				final Handler currentHandler = handler;
				if (currentHandler != null) {
					currentHandler.post(new Runnable() {
						@Override
						public void run() {
							if (destroyRequested)
								return;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							
							populateShopInfo();
						}
					});
				}
			}
		};
		waitThread.start();

		FCMFirebaseMessagingService.clearNotifications();
		
		if (ApiClient.termsPending) {
			// The tag lookup keeps a second terms dialog from stacking on one already shown.
			if (getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
				PolicyConfirmDialog polDlg = new PolicyConfirmDialog();
				polDlg.show(getFragmentManager(), "policyConfirmDialog");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set before interrupting so the waiting thread's next check returns.
		destroyRequested = true;
		handler = null;
		
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().setPopupTouchingmoneyActivityOpen(false);
		}
		
		if (receiverRegistered) {
			unregisterReceiver(pushReceiver);
			receiverRegistered = false;
		}
		
		MainActivity.releaseViewHierarchy(findViewById(AppResources.IdRes.rootView));
		
		// Clears the shared payload so a later instance waits for fresh data.
		pushJSON = null;
		
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		FCMFirebaseMessagingService.clearNotifications();
		
		// A toast on new intents appears only in non-release builds.
		if (AppResources.BuildFlags.RELEASE == false) {
			Toast toast = Toast.makeText(this, "On New Intent", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (AppResources.BuildFlags.RELEASE) {
			MyApplication.getInstance().sendView("Popup/Prepay");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Starts SplashService with startMode 1, then posts the MainActivity launch; CLEAR_TOP with
	 * SINGLE_TOP reuses an existing MainActivity, and startPage 2 is added only when
	 * showPaymentPage is true.
	 */
	public void startMainActivity(final boolean showPaymentPage) {
		Intent serviceStart = new Intent(getApplicationContext(),
				SplashService.class);
		serviceStart.putExtra("startMode", 1);
		startService(serviceStart);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("launchFrom", "fromSplash");
				
				if (showPaymentPage) intent.putExtra("startPage", 2);
				
				startActivity(intent);
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
				finish();
			}
		});
	}
}
