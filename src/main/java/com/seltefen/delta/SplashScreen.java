/*
 * Shows the splash layout, restarts location tracking when it is allowed, then picks the next
 * screen from the stored token, the launch intent's data, its flags and its extras. Most routes
 * first run StartupTask, which calls ApiClient.logInAuto on a pool thread and routes in
 * onPostExecute. Every delayed route waits until at least 1000 ms have passed since the static
 * startTime set in onCreate, either by polling in 30 ms sleeps on a plain thread or inside an
 * AsyncTask. The three static task fields are shared by the tasks, which clear their own field
 * when done, and by onDestroy, which cancels any that are unfinished.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class SplashScreen extends Activity implements AlertDialogHelper.DialogCallback {
	/**
	 * Dismissed and cleared in onDestroy if it is still showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set first in onCreate; every wait loop compares against it, so if login took 1300 ms the
	 * loops exit at once, and if it took 200 ms they sleep about 800 ms more.
	 */
	private static long startTime;
	/**
	 * Back presses are ignored until an alert that finishes this activity has been shown.
	 */
	private boolean backAllowed;
	/**
	 * The three threads are built in onCreate, but each is started only on the branch that selects
	 * it.
	 */
	Thread guideThread;
	Thread homepageThread;
	Thread popupThread;

	/**
	 * Static so the inner tasks and onDestroy share them; each task sets its field to null when it
	 * finishes.
	 */
	private static StartupTask loginTask;
	private static MilePopupTask mileTask;
	private static TouchingmoneyPopupTask touchingmoneyTask;

	/**
	 * Swallows back presses during startup so the user cannot leave while routing is still
	 * pending.
	 */
	@Override
	public void onBackPressed() {
		if (backAllowed) {
			super.onBackPressed();
		}
	}

	/**
	 * Called from the forced-update dialog; opens the store listing with the market scheme and, if
	 * no activity handles it, falls back to the web URL.
	 */
	@Override
	public void onCallbackForTwoButtonAlertDialog() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seltefen.delta")));
			overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.seltefen.delta")));
			overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Recorded before location setup and super.onCreate, so the one-second minimum counts that
		// work too.
		startTime = System.currentTimeMillis();

		// The tracker instance is always cleared, but it is restarted only when location is
		// approved, permission is held and the device setting is on.
		LocationTracker.clearInstance();
		if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
			LocationTracker.getInstance().start(false);
		}

		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.splash);
		// Non-release builds show a toast with screen size, density and the width qualifier
		// string.
		if (!AppResources.BuildFlags.RELEASE) {
			DisplayMetrics dm = MyApplication.getDisplayMetrics2();
			Toast.makeText(
					getApplicationContext(),
					"Display Size: " + dm.widthPixels + "x" + dm.heightPixels
							+ "\nDensity: " + dm.density + "\nQualifier: "
							+ getString(AppResources.StringRes.qual_width),
					Toast.LENGTH_SHORT).show();
		}

		// The finally block runs even when the sleep is interrupted, so the guide screen still
		// opens and the splash still finishes.
		guideThread = new Thread() {

			@Override
			public void run() {
				try {
					while (System.currentTimeMillis() - startTime < 1000) {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					Intent intent = new Intent(getApplicationContext(),
							TouchingGuideActivity.class);
					startActivity(intent);
					finish();
				}
			}
		};

		// Forwards shopId (default 0) and selectedBBS (default false) from the launch intent.
		homepageThread = new Thread() {

			@Override
			public void run() {
				try {
					while (System.currentTimeMillis() - startTime < 1000) {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					Intent i = new Intent(SplashScreen.this, HomepageActivity.class);
					i.putExtra("shopId", getIntent().getIntExtra("shopId", 0));
					i.putExtra("selectedBBS", getIntent().getBooleanExtra("selectedBBS", false));
					startActivity(i);
					finish();
				}
			}
		};

		// push_type 1 opens the coupon popup, 2 the message popup and 3 the event popup; any other
		// value, including a missing extra read as 0, leaves intent null, so the splash only
		// finishes.
		popupThread = new Thread() {

			@Override
			public void run() {
				Intent intent = null;
				try {
					while (System.currentTimeMillis() - startTime < 1000) {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Any popup dialog fragment in a live MainActivity is removed before the new
					// popup activity opens.
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().deletePopupArriveDialogFragment();
					}

					switch (getIntent().getIntExtra("push_type", 0)) {
					case 1:
						intent = new Intent(SplashScreen.this, PopupCouponActivity.class);
						intent.putExtra("custom_label", getIntent().getStringExtra("custom_label"));
						intent.putExtra("shop_name", getIntent().getStringExtra("shop_name"));
						intent.putExtra("multi_place_usable", getIntent().getBooleanExtra("multi_place_usable", false));
						intent.putExtra("couponId", getIntent().getLongExtra("couponId", 0));
						break;
					case 2:
						intent = new Intent(SplashScreen.this, PopupMessageActivity.class);
						intent.putExtra("custom_label", getIntent().getStringExtra("custom_label"));
						intent.putExtra("shop_name", getIntent().getStringExtra("shop_name"));
						intent.putExtra("shop_id", getIntent().getIntExtra("shop_id", 0));
						intent.putExtra("brand_id", getIntent().getIntExtra("brand_id", 0));
						intent.putExtra("multi_place_usable", getIntent().getBooleanExtra("multi_place_usable", false));
						intent.putExtra("popup_title", getIntent().getStringExtra("popup_title"));
						intent.putExtra("extra_1", getIntent().getStringExtra("extra_1"));
						intent.putExtra("extra_2", getIntent().getStringExtra("extra_2"));
						intent.putExtra("extra_3", getIntent().getStringExtra("extra_3"));
						// The incoming logo_url and og_url extras are passed on under the keys
						// fbOgLogoUrl and fbOgEventUrl.
						intent.putExtra("fbOgLogoUrl", getIntent().getStringExtra("logo_url"));
						intent.putExtra("fbOgEventUrl", getIntent().getStringExtra("og_url"));
						break;
					case 3:
						intent = new Intent(SplashScreen.this, PopupEventActivity.class);
						intent.putExtra("custom_label", getIntent().getStringExtra("custom_label"));
						intent.putExtra("shop_name", getIntent().getStringExtra("shop_name"));
						intent.putExtra("shop_id", getIntent().getIntExtra("shop_id", 0));
						intent.putExtra("brand_id", getIntent().getIntExtra("brand_id", 0));
						intent.putExtra("multi_place_usable", getIntent().getBooleanExtra("multi_place_usable", false));
						intent.putExtra("popup_title", getIntent().getStringExtra("popup_title"));
						intent.putExtra("extra_1", getIntent().getStringExtra("extra_1"));
						intent.putExtra("extra_2", getIntent().getStringExtra("extra_2"));
						intent.putExtra("extra_3", getIntent().getStringExtra("extra_3"));
						intent.putExtra("fbOgLogoUrl", getIntent().getStringExtra("logo_url"));
						intent.putExtra("fbOgEventUrl", getIntent().getStringExtra("og_url"));
						break;
					}
					if (intent != null) {
						startActivity(intent);
					}
					finish();
				}
			}
		};

		FCMFirebaseMessagingService.clearNotifications();

		// If MainActivity reports its mile popup already open, the splash finishes without routing
		// and leaves that popup as it is; the touchingmoney check below works the same way.
		if (getIntent().getBooleanExtra("launchPopupMile", false)
				&& MainActivity.getInstance() != null
				&& MainActivity.getInstance().getPopupMileActivityOpen()) {
			finish();
			return;
		}
		if (getIntent().getBooleanExtra("launchPopupTouchingmoney", false)
				&& MainActivity.getInstance() != null
				&& MainActivity.getInstance().getPopupTouchingmoneyActivityOpen()) {
			finish();
			return;
		}

		// An empty token goes straight to the guide without logging in. Otherwise a launch with
		// data that was not opened from recents, while this activity is not the task root, is
		// handled as a deep link; every other launch runs StartupTask.
		if ("".equals(MyApplication.getToken())) {
			guideThread.start();
		}
		else if (getIntent().getData() != null
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
				&& !isTaskRoot()) {
			// Shop links open HomepageActivity at once without logging in; release builds record
			// the link as a "shops" event after finishing.
			if (getIntent().getData().toString().startsWith("touchingapp://shops/")) {
				Intent intent4 = new Intent(this, HomepageActivity.class);
				intent4.setData(getIntent().getData());
				startActivity(intent4);
				finish();

				if (AppResources.BuildFlags.RELEASE) {
					MyApplication.getInstance().sendEvent("deep link", "shops", getIntent().getData().toString(), 1L);
				}
			} else {
				if (AppResources.BuildFlags.RELEASE) {
					MyApplication.getInstance().sendEvent("deep link", "launch", getIntent().getData().toString(), 1L);
				}

				loginTask = new StartupTask();
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// Started on the pool executor so it does not queue behind other AsyncTasks.
			loginTask = new StartupTask();
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * cancel(true) interrupts a running doInBackground, and AsyncTask then calls onCancelled
	 * instead of onPostExecute, so a cancelled task starts no activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));

		if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
			loginTask.cancel(true);
			loginTask = null;
		}
		if (mileTask != null && mileTask.getStatus() != AsyncTask.Status.FINISHED) {
			mileTask.cancel(true);
			mileTask = null;
		}
		if (touchingmoneyTask != null && touchingmoneyTask.getStatus() != AsyncTask.Status.FINISHED) {
			touchingmoneyTask.cancel(true);
			touchingmoneyTask = null;
		}

		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * loggedIn holds logInAuto's result; sessionValid becomes true only when that call returns
	 * without throwing, which lets onPostExecute tell a refused login from a failed call.
	 */
	private class StartupTask extends AsyncTask<Void, Void, Void> {
		boolean loggedIn = false;
		boolean sessionValid = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			// A task cancelled before it started clears its own static field and skips the login
			// call.
			if (isCancelled()) {
				loginTask = null;
				return null;
			}
			try {
				loggedIn = ApiClient.logInAuto();
				sessionValid = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so onDestroy never cancels a task that has already delivered its
			// result.
			loginTask = null;

			if (isCancelled()) {
				return;
			}

			// A non-empty serverAlert shows the maintenance alert, which finishes the activity,
			// and then enables back presses.
			if (ApiClient.serverAlert != null && ApiClient.serverAlert.length() > 0) {
				// 서버 점검 중 alert
				AlertDialogHelper.showAlertAndFinish(SplashScreen.this, "서버 점검중", ApiClient.serverAlert);
				backAllowed = true;
				return;
			}

			// Branches are tried in order: forced update, shop deep link, homepage, mile popup,
			// touchingmoney popup, generic popup, default. Each extra-driven branch requires
			// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY to be clear, so a relaunch from recents falls
			// through to the default route.
			if (loggedIn) {
				// When the app version is older than ApiClient.minVersion, the update dialog is
				// shown; its confirm button calls onCallbackForTwoButtonAlertDialog.
				if (FCMFirebaseMessagingService.isOlderVersion(MyApplication.getAppVersionName(), ApiClient.minVersion)) {
					AlertDialogHelper.showFinishingConfirmAlert(SplashScreen.this,
							"새 버전 v" + ApiClient.latestVersion,
							"더 나은 서비스를 위해 새 버전이 출시되어, 현재 버전은 더이상 사용이 불가능합니다.\r\n새 버전으로 업데이트 해주세요.",
							"업데이트", "취소", SplashScreen.this);
				} else if (getIntent().getData() != null
						&& getIntent().getData().toString().startsWith("touchingapp://shops/")
						&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					Intent intent4 = new Intent(getApplicationContext(), HomepageActivity.class);
					intent4.setData(getIntent().getData());
					startActivity(intent4);
					finish();

					if (AppResources.BuildFlags.RELEASE) {
						MyApplication.getInstance().sendEvent("deep link", "shops", getIntent().getData().toString(), 1L);
					}
				} else if (getIntent().getBooleanExtra("launchHomepage", false)
						&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					homepageThread.start();
				} else if (getIntent().getBooleanExtra("launchPopupMile", false)
						&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					if (FCMFirebaseMessagingService.isOlderVersion(MyApplication.getAppVersionName(), ApiClient.minVersion)) {
						AlertDialogHelper.showFinishingConfirmAlert(SplashScreen.this,
								"새 버전 v" + ApiClient.latestVersion,
								"더 나은 서비스를 위해 새 버전이 출시되어, 현재 버전은 더이상 사용이 불가능합니다.\r\n새 버전으로 업데이트 해주세요.",
								"업데이트", "취소", SplashScreen.this);
					} else {
						// SplashService gets startMode 2 and the log id (default 0); MilePopupTask
						// then waits out the remaining time and opens PopupMileActivity.
						Intent startingIntent = new Intent(getApplicationContext(), SplashService.class);
						startingIntent.putExtra("startMode", 2);
						startingIntent.putExtra("oneMileLogId", getIntent().getLongExtra("log_id", 0));
						startService(startingIntent);
						mileTask = new MilePopupTask(getIntent().getStringExtra("shop_name"), getIntent().getIntExtra("type", 0));
						mileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else if (getIntent().getBooleanExtra("launchPopupTouchingmoney", false)
						&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					if (FCMFirebaseMessagingService.isOlderVersion(MyApplication.getAppVersionName(), ApiClient.minVersion)) {
						AlertDialogHelper.showFinishingConfirmAlert(SplashScreen.this,
								"새 버전 v" + ApiClient.latestVersion,
								"더 나은 서비스를 위해 새 버전이 출시되어, 현재 버전은 더이상 사용이 불가능합니다.\r\n새 버전으로 업데이트 해주세요.",
								"업데이트", "취소", SplashScreen.this);
					} else {
						// PopupTouchingmoneyActivity.init runs before SplashService starts with
						// mode 3 and the target object id (default 0).
						PopupTouchingmoneyActivity.init();
						Intent startingIntent = new Intent(getApplicationContext(), SplashService.class);
						startingIntent.putExtra("startMode", 3);
						startingIntent.putExtra("oneTouchingmoneyTargetObjectId", getIntent().getIntExtra("target_object_id", 0));
						startService(startingIntent);
						touchingmoneyTask = new TouchingmoneyPopupTask(getIntent().getStringExtra("shop_name"));
						touchingmoneyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else if (getIntent().getBooleanExtra("launchPopup", false)
						&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					popupThread.start();
				} else {
					if (getIntent().getData() != null) {
						if (AppResources.BuildFlags.RELEASE) {
							MyApplication.getInstance().sendEvent("deep link", "launch", getIntent().getData().toString(), 1L);
						}
					}

					// Any phone number other than "" or "0" takes the merge-or-main route; those
					// two values take the verification or profile route.
					final String phoneNumber = MyApplication.getPhoneNumber();

					if (!phoneNumber.equals("") && !phoneNumber.equals("0")) {
						Thread temp3 = new Thread() {

							@Override
							public void run() {
								Intent intent3 = null;
								try {
									while (System.currentTimeMillis() - startTime < 1000) {
										Thread.sleep(30);
									}
								} catch (InterruptedException e) {
									// an interrupted wait still moves on
								} finally {
									intent3 = new Intent(SplashScreen.this,
                                            MergeAccountAuthActivity.class);
									startActivity(intent3);
									finish();
								}
							}
						};

						// A pending merge id opens MergeAccountAuthActivity after the one-second
						// minimum. Otherwise SplashService starts with mode 1 and MainActivity
						// opens after only 50 ms, posted to this thread's Handler so the fade
						// transition applies to this activity.
						if (MyApplication.getIdToMerge().length() > 0) {
							temp3.start();
						} else {
							Intent intent3 = new Intent(SplashScreen.this,
									SplashService.class);
							intent3.putExtra("startMode", 1);
							startService(intent3);

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// This method will be executed once the
									// timer is over
									Intent i = new Intent(getApplicationContext(), MainActivity.class);
									i.putExtra("launchFrom", "fromSplash");
									startActivity(i);
									finish();

									overridePendingTransition(
											AppResources.AnimRes.fade_in,
											AppResources.AnimRes.fade_out);
								}
							}, 50);
						}
					} else {
						Thread splashThread = new Thread() {

							@Override
							public void run() {
								Intent intent = null;
								try {
									while (System.currentTimeMillis() - startTime < 1000) {
										Thread.sleep(30);
									}
								} catch (InterruptedException e) {
									// an interrupted wait still moves on
								} finally {
									// ProfileActivity opens only when needProfile is set and the
									// phone number is empty; a "0" number, or an empty number
									// without needProfile, opens VerifyPhoneNumberActivityFirst.
									intent = ApiClient.needProfile
											&& phoneNumber.equals("") ? new Intent(
                                            SplashScreen.this.getApplicationContext(),
                                            ProfileActivity.class) : new Intent(
                                            SplashScreen.this.getApplicationContext(),
                                            VerifyPhoneNumberActivityFirst.class);
									startActivity(intent);
									finish();
								}
							}
						};

						splashThread.start();
					}
				}
			} else {
				// If the login call returned and reported an error message, the user goes to the
				// guide; if it threw or reported no message, a connection alert finishes the
				// activity and back presses are enabled.
				if (sessionValid && ApiClient.errorMessage.length() > 0) {
					Intent intent = new Intent(SplashScreen.this.getApplicationContext(), TouchingGuideActivity.class);
					startActivity(intent);
					finish();
				} else {
					backAllowed = true;
					AlertDialogHelper.showAlertAndFinish(SplashScreen.this, null,
							"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				}
			}
		}
	}

	/**
	 * Carries the shop name and log type from the launch extras to PopupMileActivity; the
	 * background step only waits.
	 */
	private class MilePopupTask extends AsyncTask<Void, Void, Void> {
		String shopName;
		int logType;

		public MilePopupTask(String shopName, int logType) {
			super();
			this.shopName = shopName;
			this.logType = logType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) {
				mileTask = null;
				return null;
			}
			// Unlike the plain threads, an interrupt is printed and the loop keeps sleeping until
			// a full second has passed since startTime.
			while (System.currentTimeMillis() - startTime < 1000) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Cleared before the cancel check so the static field never points at a completed
			// task.
			mileTask = null;

			if (isCancelled()) {
				return;
			}

			Intent intent = new Intent(SplashScreen.this.getApplicationContext(), PopupMileActivity.class);
			intent.putExtra("shop_name", shopName);
			intent.putExtra("log_type", logType);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Same shape as MilePopupTask, but it forwards only the shop name, to
	 * PopupTouchingmoneyActivity.
	 */
	private class TouchingmoneyPopupTask extends AsyncTask<Void, Void, Void> {
		String shopName;

		public TouchingmoneyPopupTask(String shopName) {
			super();
			this.shopName = shopName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) {
				touchingmoneyTask = null;
				return null;
			}
			// Waits in 30 ms steps until one second has passed since startTime; an interrupt does
			// not end the wait early.
			while (System.currentTimeMillis() - startTime < 1000) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Cleared first, as in the other tasks, so onDestroy ignores a completed task.
			touchingmoneyTask = null;

			if (isCancelled()) {
				return;
			}

			Intent intent = new Intent(SplashScreen.this.getApplicationContext(), PopupTouchingmoneyActivity.class);
			intent.putExtra("shop_name", shopName);
			startActivity(intent);
			finish();
		}
	}
}
