/*
 * Hosts the app's main screen: a seven-page ViewPager behind a custom action bar and a left menu
 * drawer, plus the app's handling of push-driven popups. Launch intents, new intents and drawer
 * buttons all move the pager through setPage, and ActionBarPageListener restyles the action bar
 * and starts or refreshes each page's data when a page is selected. A receiver registered in
 * onCreate turns push broadcasts into popup activities or a queued PushPopupDialogFragment, or
 * keeps a broadcast that arrives while paused so onResume can resend it. Static fields such as
 * instance, pendingPopup and the fragments' refresh flags are shared with other classes and are
 * reset in onCreate and onDestroy.
 */
package com.seltefen.delta;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.res.AnimRes;
import app.res.BuildInfo;
import app.res.ColorRes;
import app.res.DeviceInfo;
import app.res.LayoutRes;
import app.res.MainPagerAdapter;
import app.res.StringRes;
import com.seltefen.delta.AppResources.StyleRes;
import app.res.ViewIds;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Calendar;

/**
 * Activity that owns the main pager and drawer and doubles as the two-button dialog callback,
 * which opens the store listing when the update prompt is confirmed.
 */
@SuppressWarnings("deprecation") // for using getFragmentManager()
public class MainActivity extends FragmentActivity implements AlertDialogHelper.DialogCallback
{
	/**
	 * Request code compared in onActivityResult; a RESULT_OK result for it moves the pager to page
	 * 1.
	 */
	private static final int REQUEST_ACTIVITY_JOIN = 1;
	/**
	 * Window in milliseconds for the second back press: a second press within 3000 ms of the first
	 * closes the activity, and a later one starts a new window.
	 */
	private static final int BACK_PRESS_DELAY = 3000;

	/**
	 * Set in onCreate and cleared in onDestroy and on the final back press, so static helpers such
	 * as setPage and getCurrentPage quietly do nothing while no activity is live.
	 */
	private static MainActivity instance;
	private MainPagerAdapter pagerAdapter;
	private MainViewPager mainViewPager;
	/**
	 * Kept in sync only by the drawer listener set up in onCreate, so it turns true when the
	 * drawer has fully opened, not when opening starts.
	 */
	private boolean menuDrawerOpen;
	/**
	 * Guards the unregister in onDestroy so the receiver is removed at most once.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Static, so it outlives the instance; cleared by clearBackPressRunnable after the delay and
	 * by onPause.
	 */
	private static boolean backPressPending;
	/**
	 * Created on the thread that builds the activity, so the delayed back-press reset runs on that
	 * same thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds one broadcast that arrived while paused. It is saved across state loss under
	 * "com.seltefen.delta:intent_bc" and replayed in onResume.
	 */
	private Intent pendingBroadcastIntent;

	/**
	 * Both are reset in every onCreate; noticeShown lets showNoticePopup run its check only once
	 * per created activity.
	 */
	private static boolean noticeShown;
	private static boolean initFlag;

	/**
	 * True between onPause and onResume; the receiver and showPendingPopup use it to decide
	 * whether to show popups now or defer them.
	 */
	private boolean paused;
	/**
	 * Set from outside through the setters; while true the receiver does not start another popup
	 * of that kind.
	 */
	private boolean popupMileOpen;
	private boolean popupTouchingmoneyOpen;

	/**
	 * Settings JSON restored from the saved state in onCreate and handed out by getSavedJson; null
	 * on a fresh start.
	 */
	private String savedJSONSetting;
	/**
	 * When true, showNoticePopup returns at once without marking the notice as shown.
	 */
	static boolean noticeDisabled;

	// Created in BroadcastReceiver, displayed in onResume.
	static PushPopupDialogFragment pendingPopup;

	/**
	 * May return null before onCreate or after onDestroy or the exiting back press, so callers
	 * must check.
	 */
	public static MainActivity getInstance()
	{
		return instance;
	}

	/**
	 * Returns true only when Play Services report SUCCESS; otherwise it shows the library's error
	 * dialog when the user can fix the problem and returns false, and onResume then skips FCM
	 * setup.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (apiAvailability.isUserResolvableError(resultCode))
			{
				// Request code 9000 goes to the error dialog; this class has no result handling
				// that checks for it.
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Reads the pager through the static instance so other classes can query the page without a
	 * reference to the activity.
	 */
	static int getCurrentPage()
	{
		MainActivity mainActivityInstance = instance;
		ViewPager pager;

		if (mainActivityInstance != null)
		{
			pager = mainActivityInstance.mainViewPager;
			if (pager != null)
				return pager.getCurrentItem();
		}

		// -1 signals no live activity or pager; the page switch in onResume treats it as the
		// default case and refreshes nothing.
		return -1;
	}

	/**
	 * Fetches the FCM instance token, then registers it with the server on a background thread and
	 * stores it locally only after the server accepts it, so onResume keeps retrying while the
	 * stored token is still empty.
	 */
	private void registerFcmToken()
	{
		if (!BuildInfo.RELEASE)
			Toast.makeText(this, "doing FCM Registration...", Toast.LENGTH_SHORT).show();

		// The success listener is bound to this activity, so it is dropped if the activity stops
		// before the token arrives.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						if (!BuildInfo.RELEASE)
							Toast.makeText(MainActivity.this, "FCM onSuccess", Toast.LENGTH_SHORT).show();
						String token = instanceIdResult.getToken();
						// The notification channel and the settings page's push switch are updated
						// as soon as a token exists, before the server registration result is
						// known.
						FCMFirebaseMessagingService.createDefaultChannel(MainActivity.this.getApplicationContext());

						if (SettingFragment.getInstance() != null) {
							if (!SettingFragment.getInstance().getPush())
								SettingFragment.getInstance().updatePush();
						}

						// Raw AsyncTask whose overrides forward to typed helpers; doInBackground
						// runs the network call off the main thread and onPostExecute acts on the
						// result on the main thread.
						new AsyncTask () {
							// Written in doInBackground and read in onPostExecute; it stays false
							// when the call throws, so the token is then not saved.
							boolean registered; // accessed in different 2 threads

							protected Void doRegister(Void... params) {
								try {
									// Any exception is only printed, leaving registered false so
									// the next onResume tries again.
									registered = ApiClient.registerFCMToken(token);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							protected void onRegistered(Void param) {
								if (registered) {
									// Saving the token makes MyApplication.getFcmToken non-empty,
									// which stops onResume from calling registerFcmToken again.
									MyApplication.setFcmToken(token);
								}
							}

							@Override
							protected Object doInBackground(Object[] params) {
								return doRegister((Void[]) params);
							}

							@Override
							protected void onPostExecute(Object result) {
								onRegistered((Void) result);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// Release builds report the failure as an analytics event with value 1;
						// debug builds show a toast instead.
						if (BuildInfo.RELEASE)
							MyApplication.getInstance().sendEvent("fcm register fail", "exception=", e.getMessage(), 1L);
						else Toast.makeText(MainActivity.this, "FCM Fail, exception=" + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Asks for the notification permission on API 33 and above only when it is not yet granted;
	 * the result comes back under request code 9020 in onRequestPermissionsResult.
	 */
	private void requestNotificationPermission()
	{
		if (Build.VERSION.SDK_INT >= 33)
		{
			// The permission is named by its string value rather than a Manifest constant.
			String permission = "android.permission.POST_NOTIFICATIONS";
			if (ContextCompat.checkSelfPermission(this, permission)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[]{ permission },
						9020);
			}
		}
	}

	/**
	 * Removing the pending runnable first keeps a single reset scheduled, so the window always
	 * counts from the latest first press.
	 */
	private void scheduleBackPressReset()
	{
		handler.removeCallbacks(clearBackPressRunnable);
		handler.postDelayed(clearBackPressRunnable, BACK_PRESS_DELAY);
	}

	/**
	 * Does nothing when there is no live activity or pager; smoothScroll false jumps straight to
	 * the page.
	 */
	static void setPage(int page, boolean smoothScroll)
	{
		MainActivity mainActivityInstance = instance;
		ViewPager pager;

		if (mainActivityInstance != null)
		{
			pager = mainActivityInstance.mainViewPager;
			if (pager != null)
				pager.setCurrentItem(page, smoothScroll);
		}
	}

	/**
	 * Walks a view tree depth first, unhooking each background drawable's callback and then
	 * emptying each ViewGroup; children are handled before their parent is cleared because
	 * removeAllViews would leave nothing to walk.
	 */
	static void releaseViewTree(View v)
	{
		ViewGroup group;

		if (v == null)
			return;

		if (v.getBackground() != null)
			v.getBackground().setCallback(null);

		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseViewTree(((ViewGroup) v).getChildAt(i));
			}
			// AdapterView does not support removeAllViews, so adapter-backed lists keep their
			// children and only their descendants' backgrounds are unhooked.
			if (!(v instanceof AdapterView)) {
				group = ((ViewGroup) v);
				group.removeAllViews();
			}
		}
	}

	/**
	 * Recursive teardown used by onDestroy on the root view; it clears background callbacks so
	 * drawables no longer point back at their views, then empties every non-adapter ViewGroup.
	 */
	static void releaseViewHierarchy(View v)
	{
		ViewGroup group;

		if (v == null)
			return;

		// A drawable keeps a callback reference to its view; setting it to null breaks that link.
		if (v.getBackground() != null)
			v.getBackground().setCallback(null);

		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseViewHierarchy(((ViewGroup) v).getChildAt(i));
			}
			// Skipping AdapterView is required because its removeAllViews throws.
			if (!(v instanceof AdapterView)) {
				group = ((ViewGroup) v);
				group.removeAllViews();
			}
		}
	}

	/**
	 * Called from onPause and by clearBackPressRunnable when the double-press window ends.
	 */
	public void clearBackPressState()
	{
		backPressPending = false;
	}

	/**
	 * Closes the left drawer only when the listener has seen it fully open, so a call during the
	 * opening animation is ignored.
	 */
	public void closeMenuDrawer()
	{
		if (!menuDrawerOpen)
			return;
		((DrawerLayout) findViewById(ViewIds.rootView)).closeDrawer(Gravity.LEFT);
	}

	/**
	 * Drops both the queued popup that has not been shown yet and any popup currently on screen,
	 * clearing both static references.
	 */
	public void deletePopupArriveDialogFragment()
	{
		try {
			// May throw NPE.
			if (pendingPopup != null) {
				// dismiss on a fragment that was never shown can fail, which the surrounding catch
				// absorbs.
				pendingPopup.dismiss();
				pendingPopup = null;
			}
			// May throw NPE.
			if (PushPopupDialogFragment.getInstance() != null) {
				// getDialog can be null when the fragment has no dialog yet, which is the
				// NullPointerException this block catches.
				PushPopupDialogFragment.getInstance().getDialog().cancel();
				PushPopupDialogFragment.clearInstance();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public boolean getPopupMileActivityOpen()
	{
		return popupMileOpen;
	}

	public boolean getPopupTouchingmoneyActivityOpen()
	{
		return popupTouchingmoneyOpen;
	}

	/**
	 * Shows the update prompt only when the installed version is older than
	 * ApiClient.latestVersion. ApiClient.latestVersion must be non-null.
	 */
	void showUpdateDialogIfNeeded()
	{
		// Show once a day.
		final Calendar calendar = Calendar.getInstance();

		// Must be non-null, as the method's contract says; it is compared against the installed
		// version name.
		String latestVersion = ApiClient.latestVersion;

		if (FCMFirebaseMessagingService.isOlderVersion(MyApplication.getAppVersionName(), latestVersion))
		{
			// Builds a once-a-day key from year, zero-based month and day, joined without padding,
			// and compares it with the stored one.
			String datestamp = String.valueOf(calendar.get(Calendar.YEAR))
					+ String.valueOf(calendar.get(Calendar.MONTH))
					+ String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// Returns with no prompt when today's key is already stored, so the prompt appears at
			// most once per calendar day.
			if (datestamp.equals(sharedPreferences.getString("pref_update_confirm_date", "")))
				return;

			// The key is saved before the dialog is shown, so today counts as done even when the
			// user cancels.
			SharedPreferences.Editor preferencesEditor = MyApplication.getPreferences().edit();
			preferencesEditor.putString("pref_update_confirm_date", datestamp);
			preferencesEditor.commit();

			// Passes this activity as the callback, so choosing update runs
			// onCallbackForTwoButtonAlertDialog and opens the store listing.
			AlertDialogHelper.showConfirmAlert(this, "새 버전 v" + latestVersion,
					"새 버전이 있습니다.\r\n업데이트 하시겠습니까?\r\n\r\n" + ApiClient.appDetail,
					"업데이트", "취소", this);
		}
	}

	public boolean isMenuDrawerOpen()
	{
		return menuDrawerOpen;
	}

	public boolean isPaused()
	{
		return paused;
	}

	String getSavedJson()
	{
		return savedJSONSetting;
	}

	/**
	 * Sends the coupon page back to its default tab and raises every page's refresh flag so the
	 * next page selection or onResume reloads the data.
	 */
	void resetFragmentFlags()
	{
		// return to default tab
		if(DownCouponFragment.getInstance() != null) {
			if (DownCouponFragment.getInstance().isPopularLayoutVisible()) {
				DownCouponFragment.getInstance().togglePopular();
			}
		}

		// These static flags are checked in onResume and in ActionBarPageListener; each page
		// refreshes only when its loaded flag is also true.
		AppState.refreshing = true;
		AppController.loading = true;
		InfoListFragment.reloadRequested = true;
		CouponListFragment.isListRequested = true;
	}

	/**
	 * Sends the logout call on the thread pool without waiting; errors are only printed and the
	 * completion step does nothing, so callers get no result.
	 */
	public void logoutInBackground()
	{
		if (!BuildInfo.RELEASE)
			Toast.makeText(this, "doing logout in background...", Toast.LENGTH_SHORT).show();

		// Same raw AsyncTask pattern as token registration: typed helpers wrapped by the untyped
		// overrides.
		new AsyncTask() {
			protected Void doLogout(Void... params) {
				try {
					ApiClient.logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onLogoutDone(Void param) {
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return doLogout((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onLogoutDone((Void) result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the join request is handled; other request codes and non-OK results are ignored.
        if (requestCode == REQUEST_ACTIVITY_JOIN) {
            if (resultCode == RESULT_OK) {
                setPage(1, false);
            } // no else{}
        }
    }

	/**
	 * Handles back in priority order: collapse the coupon page's popular layout, collapse the shop
	 * search, close the drawer, return to page 0, and only on page 0 require a second press to
	 * leave.
	 */
	@Override
	public void onBackPressed()
	{
		if (DownCouponFragment.getInstance() != null)
			if (DownCouponFragment.getInstance().isPopularLayoutVisible()) {
				DownCouponFragment.getInstance().togglePopular();
				return;
			}
		if (ShopsFragment.getInstance() != null)
			if (ShopsFragment.getInstance().isSerchLayoutVisible()) {
				ShopsFragment.getInstance().toggleSearch();
				return;
			}
		// Returns even when the drawer is still opening, because closeMenuDrawer ignores a drawer
		// not yet fully open.
		if (menuDrawerOpen) {
			closeMenuDrawer();
			return;
		}
		// handling backPress manually, since using ViewPager destroys ordered history
		if (getCurrentPage() != 0)
		{
			// return to dashboard
			setPage(0, false);
		}
		else
		{
			// Second press inside the window: clears the static instance before finishing so other
			// classes stop using this activity.
			if (backPressPending) {
				instance = null;    // reset variable
				super.onBackPressed();
			} else {
				// First press on page 0 arms the window, shows a toast and schedules the reset
				// after BACK_PRESS_DELAY.
				backPressPending = true;
				Toast.makeText(getApplicationContext(), "한번 더 누르면 종료됩니다.",
                        Toast.LENGTH_SHORT).show();
				scheduleBackPressReset();
			}
		}
	}

	/**
	 * Two-button dialog confirm action: opens the app's store page through the market scheme,
	 * falling back to the store's web page when no app handles that scheme.
	 */
	@Override
	public void onCallbackForTwoButtonAlertDialog()
	{
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.seltefen.delta")));
			overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
		} catch (ActivityNotFoundException e) {
			// ActivityNotFoundException means no installed app can open the market URI, so the web
			// page is opened in a browser instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://play.google.com/store/apps/details?id=com.seltefen.delta")));
			overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
		}
	}

	/**
	 * Sets up the pager, drawer, menu buttons and action bar, decides from the saved state or the
	 * launch intent whether to start SplashService and which page to show, and registers the push
	 * receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// instance is set before super.onCreate so fragments created during restore can already
		// reach the activity through getInstance.
		instance = this;
		noticeDisabled = false;
		noticeShown = false;
		initFlag = false;

		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_main);
		mainViewPager = (MainViewPager) findViewById(ViewIds.viewPager);

		// initialize the drawer
		DrawerLayout rootView = (DrawerLayout) findViewById(ViewIds.rootView);
		// Only the opened and closed events matter; they are the single source of menuDrawerOpen.
		rootView.addDrawerListener(new DrawerLayout.DrawerListener()
		{

			@Override
			public void onDrawerClosed(View drawerView)
			{
				menuDrawerOpen = false;
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				menuDrawerOpen = true;
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
			}
		});

		// The color comes from the application context's resources rather than this activity's.
		rootView.setStatusBarBackgroundColor(
				MyApplication.getContext().getResources().getColor(ColorRes.touching_color_primary_dark));

		// init the menu icon
		findViewById(ViewIds.actionbar_menu).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (menuDrawerOpen) {
					closeMenuDrawer();
				} else {
					openMenuDrawer();
				}
			}
		});

		// init the menu contents
		// - set listener to all buttons inside
		findViewById(ViewIds.menu_drawer_btn_home).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Home, cards and prepay only act while the action bar menu icon is visible; info,
				// shops, coupons and settings always navigate.
				if (findViewById(ViewIds.actionbar_menu).getVisibility() == View.VISIBLE) {
					setPage(0, false);
					closeMenuDrawer();
				}

			}
		});
		findViewById(ViewIds.menu_drawer_btn_mycard).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (findViewById(ViewIds.actionbar_menu).getVisibility() == View.VISIBLE) {
					setPage(1, false);
					closeMenuDrawer();
				}
			}
		});
		findViewById(ViewIds.menu_drawer_btn_info).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPage(5, false);
				closeMenuDrawer();
			}
		});
		findViewById(ViewIds.menu_drawer_btn_shop).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPage(3, false);
				closeMenuDrawer();
			}
		});
		findViewById(ViewIds.menu_drawer_btn_coupon).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPage(2, false);
				closeMenuDrawer();
			}
		});
		findViewById(ViewIds.menu_drawer_btn_prepay).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (findViewById(ViewIds.actionbar_menu).getVisibility() == View.VISIBLE) {
					setPage(4, false);
					closeMenuDrawer();
				}

			}
		});
		findViewById(ViewIds.menu_drawer_btn_setting).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPage(6, false);
				closeMenuDrawer();
			}
		});

		// Create an adapter for the pages of the view pager.
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter and a listener that
		// keeps the action bar in sync with the selected page.
		mainViewPager.setAdapter(pagerAdapter);
		// The listener must be in place before setPage so the start page's action bar and data
		// loading run through onPageSelected.
		mainViewPager.addOnPageChangeListener(new ActionBarPageListener());
		// we need to set the page after setting the listener.
		setPage(getIntent().getIntExtra("startPage", 0), false);

		// Get badge counter
		ActionBarBadges.init(this);

		// Cleared on every create, then filled again only from a saved state that holds the key.
		savedJSONSetting = null;    // initialize

		// restore local data from savedInstanceState
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("savedJSONSetting"))
			{
				savedJSONSetting = savedInstanceState.getString("savedJSONSetting");
			}

			// Debug builds announce a state restore with a log line and a toast.
			if (!BuildInfo.RELEASE)
			{
				Log.i("Touching", "savedInstanceState in MainActivity");
				Toast.makeText(getApplicationContext(), "savedInstanceState", Toast.LENGTH_LONG).show();
			}
			// Restored activities always start SplashService in mode 1, since the launch intent's
			// tag is not checked on this path.
			Intent intent = new Intent(getApplicationContext(), SplashService.class);
			intent.putExtra("startMode", 1);
			startService(intent);
		}
		else
		{
			Intent intent = getIntent();
			String stringTag = intent.getStringExtra("launchFrom");
			int flags = intent.getFlags();

			// A launch from the splash screen skips SplashService; the tag is removed so later
			// reads of this intent no longer see it.
			if(stringTag != null && stringTag.equals("fromSplash")) // from Splash
			{
				intent.removeExtra("launchFrom"); // clean the trigger tag
			}
			else if (stringTag != null && stringTag.equals("fromNotification")) {
				intent.removeExtra("launchFrom");
				// A notification launch starts SplashService in mode 1 like a plain launch, and
				// also opens page 5 when the task was not brought back from recent apps.
				Intent intentSplash = new Intent(getApplicationContext(), SplashService.class);
				intentSplash.putExtra("startMode", 1);
				startService(intentSplash);

				// not relaunched from recent apps
				if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					// Page 5 is where the notification flow lands, so the posted notifications are
					// cleared as well.
					setPage(5, false);
					FCMFirebaseMessagingService.clearNotifications();
				}

			} else
			{
				Intent intent1 = new Intent(getApplicationContext(), SplashService.class);
				intent1.putExtra("startMode", 1);
				startService(intent1);
			}
		}

		// this gets called only when new message is received
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("intentPopup");
		intentFilter.addAction("intentMile");
		intentFilter.addAction("intentTouchingmoney");

		// Registered on the application context and not exported, so only broadcasts from inside
		// the app reach messageReceiver; onDestroy must unregister it on that same context.
		ContextCompat.registerReceiver(getApplicationContext(), messageReceiver, intentFilter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
		receiverRegistered = true;

		// init. the DeviceInfo class
		DeviceInfo.init(this);

		// A broadcast kept while paused before the state was lost is restored here and resent in
		// onResume.
		if (savedInstanceState != null) {
			pendingBroadcastIntent = savedInstanceState.getParcelable("com.seltefen.delta:intent_bc");
		}

		// Runs on every create; the helper itself skips the request when it is not needed.
		requestNotificationPermission();
	}

	/**
	 * Clears the static instance and location tracking first, then after super.onDestroy removes
	 * the receiver, cancels image downloads and tears down the view tree.
	 */
	@Override
	protected void onDestroy()
	{
		// Cleared first so static helpers stop reaching this activity while it is being torn down.
		instance = null; // reset instance variable
		FCMFirebaseMessagingService.clearNotifications();
		LocationTracker.getInstance().stop();
		LocationTracker.clearInstance();

		super.onDestroy();

		// unregister the broadcast receiver for the push-based app notification system
		try {
			// Any exception while unregistering is swallowed, so teardown always goes on to the
			// image and view cleanup below.
			if (receiverRegistered) {
				// registered on the application context, so it has to be unregistered there
				getApplicationContext().unregisterReceiver(messageReceiver);
				receiverRegistered = false;
				Log.d("test", "unregistered mHandleMessageReceiver");
			}
		} catch (Exception e) {
		}

		// Downloads are cancelled before the view tree is released so none of them deliver images
		// into detached views.
		CardImageDownloader.cancelAllTasks();
		releaseViewHierarchy(findViewById(ViewIds.rootView));
		System.gc();
	}

	/**
	 * A data URI means a payment flow returned to the app, so the completion screen opens; any
	 * other intent only changes the page.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (!BuildInfo.RELEASE)
			Toast.makeText(this, "onNewIntent", Toast.LENGTH_SHORT).show();

		Uri data = intent.getData();

		if(data != null)
		{
			Intent epayIntent = new Intent(this, TouchingmoneyPayCompleteActivity.class);

			// actionFinishing is 0 when the prepay page holds no cards and 1 otherwise; this
			// assumes the prepay fragment instance exists.
			if (TouchingmoneyFragment.getInstance().getTouchingmoneyCardCount()==0)
				epayIntent.putExtra("actionFinishing", 0);
			else
				epayIntent.putExtra("actionFinishing", 1);
			startActivity(epayIntent);
		}
		else
		{
			String stringTag = intent.getStringExtra("launchFrom");

			// Any launchFrom tag, whatever its value, sends the user to page 5.
			if(stringTag != null)
			{
				setPage(5, false);
			} else
			{
				// Without startPage the pager goes to page 0, and the activity swaps in its own
				// transition animation.
				int startPage = intent.getIntExtra("startPage", 0);
				setPage(startPage, false);

				overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
			}
		}
	}

	/**
	 * Stops location tracking, frees the shop image cache and drops an armed back press, then
	 * marks the activity paused so popups and broadcasts wait for onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		LocationTracker.getInstance().stop();

		if(ShopsFragment.getInstance() != null) {
		if (ShopsFragment.getInstance().getImageDownloaderMC() != null)
				ShopsFragment.getInstance().getImageDownloaderMC().clearCache();
		}

		// Clearing here means a first back press before leaving the app does not carry over when
		// the user returns.
		clearBackPressState();

		// Set last, after the cleanup; the receiver reads it to decide whether to defer a
		// broadcast.
		paused = true;
	}

	/**
	 * Routes location permission results to the shops page (9003) or the coupon page (9013) and
	 * accepts the notification result (9020) without further action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// When the user denied the permission and the system no longer shows a rationale, the
		// denial is treated as permanent and a dialog offers to open the app's settings page.
		switch (requestCode) {
			case 9003: {
				// An empty grantResults means the request was interrupted and counts as a denial
				// here.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ShopsFragment.getInstance().onUserLocationApproval(true);
				} else if (Build.VERSION.SDK_INT >= 23
						&& !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					// user has permanently denied permission.
					AlertDialogHelper.showConfirmAlert(this, "위치 권한동의",
							"위치 기반으로 매장을 조회하시려면 앱 권한에 동의해주셔야 합니다.\n" +
									"해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '위치'에 동의하시고 다시 시도해주세요.",
							"권한 설정", "취소", new AlertDialogHelper.DialogCallback()
					{
						 @Override
							public void onCallbackForTwoButtonAlertDialog()
						 {
								// Opens this app's system detail settings in a new task that is
								// kept out of history and recent apps.
								final Intent i = new Intent();
								i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.setData(Uri.parse("package:" + getPackageName()));
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(i);
							}
					});
					ShopsFragment.getInstance().onUserLocationApproval(false);
				} else {
					ShopsFragment.getInstance().onUserLocationApproval(false);
				}

				break;
			}
			// Same flow as 9003 but for the coupon page; in the permanent-denial branch only the
			// settings dialog is shown.
			case 9013: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DownCouponFragment.getInstance().onUserLocationApproval(true);
				} else if (Build.VERSION.SDK_INT >= 23
						&& !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					// user has permanently denied permission.
					AlertDialogHelper.showConfirmAlert(this, "위치 권한동의",
							"위치 기반으로 쿠폰을 조회하시려면 앱 권한에 동의해주셔야 합니다.\n" +
									"해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '위치'에 동의하시고 다시 시도해주세요.",
							"권한 설정", "취소", new AlertDialogHelper.DialogCallback()
					{
						 @Override
							public void onCallbackForTwoButtonAlertDialog()
						 {
								final Intent i = new Intent();
								i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.setData(Uri.parse("package:" + getPackageName()));
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(i);
							}
					});
				} else {
					DownCouponFragment.getInstance().onUserLocationApproval(false);
				}

				break;
			}
			// A granted notification permission needs no extra work; a denial is ignored.
			case 9020: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permission Granted, continue Notification.
				}
			}
		}
	}

	/**
	 * Gates everything on the terms dialog, runs the daily update check and FCM setup, shows any
	 * queued popup, refreshes the current page, and finally resends a broadcast kept while paused.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Terms have to be confirmed before anything else.
		if (ApiClient.termsPending) {
			// Make sure to make only one dailog fragment.
			if (getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
				// Returns only when it has just shown the terms dialog; when that dialog already
				// exists the rest of onResume still runs.
				new PolicyConfirmDialog().show(getFragmentManager(), "policyConfirmDialog");
				return;
			}
		}

		// Check for a new version once a day.
		showUpdateDialogIfNeeded();

		// With Play Services missing, no token registration or channel setup happens on this
		// resume.
		if (checkPlayServices())
		{
			// An empty stored token means no server registration has succeeded yet, so
			// registration is attempted on every resume until one does.
			if (MyApplication.getFcmToken().isEmpty()) {
				// Start push registration
				registerFcmToken();
			}
			FCMFirebaseMessagingService.createDefaultChannel(getApplicationContext());
			// if SettingFragment is already loaded, update check button.
			if (SettingFragment.getInstance() != null) {
				if (!SettingFragment.getInstance().getPush())
					SettingFragment.getInstance().updatePush();
			}
		}

		// Must be cleared before showPendingPopup and before the broadcast is resent below, or
		// both would be deferred again.
		paused = false;

		showPendingPopup();

		// also refresh the selected pager item.
		switch (getCurrentPage())
		{
			// Each page refreshes only when its data has loaded once and a refresh was requested;
			// release builds also log a screen view.
			case 0: // dashboard
				if (AppState.dataLoaded && AppState.refreshing)
					AppState.refreshDashboard();
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Home");
				break;
			case 1: // cards
				if (AppController.cardsLoaded && AppController.loading)
					AppController.refreshCards();
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Card");
				break;
			case 2: // coupons
				if (CouponListFragment.isListLoaded && CouponListFragment.isListRequested)
					CouponListFragment.refreshCoupons();
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Coupon");
				break;
			case 3: // shops
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Store");
				break;
			case 4: // touchingmoney
				if (TouchingmoneyFragment.cardsLoaded && TouchingmoneyFragment.cardsReloaded)
					TouchingmoneyFragment.refreshCards();
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Prepay");
				break;
			case 5: // info
				if (InfoListFragment.dataLoaded && InfoListFragment.reloadRequested)
					InfoListFragment.refreshInfos();
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Info");
				break;
			case 6: // setting
				if (BuildInfo.RELEASE)
					MyApplication.getInstance().sendView("Main/Setting");
				break;
			// Covers -1 from getCurrentPage when there is no pager.
			default:
				break;
		}
		// deliver a broadcast that arrived while paused
		if (pendingBroadcastIntent != null) {
			// Resent on the application context, where messageReceiver is registered; paused is
			// already false, so it is handled instead of stored again.
			getApplicationContext().sendBroadcast(pendingBroadcastIntent);
			FCMFirebaseMessagingService.clearNotifications();
			// Cleared after sending so the same broadcast is not delivered twice.
			pendingBroadcastIntent = null;
		}
	}

	/**
	 * Saves the paused broadcast and the settings page's JSON so onCreate can restore them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only one broadcast is kept, so just the most recent one survives process death.
		if (pendingBroadcastIntent != null) {
			outState.putParcelable("com.seltefen.delta:intent_bc", pendingBroadcastIntent);
		}

		// save SettingFragment data(JSON) in memory
		try {
			// The NullPointerException catch covers the case where the settings fragment has not
			// been created.
			if (SettingFragment.getInstance().getJSONToSave() != null)
				outState.putString("savedJSONSetting",
						SettingFragment.getInstance().getJSONToSave().toString());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Opens the drawer without checking its state; menuDrawerOpen becomes true only when the
	 * listener reports it fully open.
	 */
	public void openMenuDrawer()
	{
		((DrawerLayout) findViewById(ViewIds.rootView)).openDrawer(Gravity.LEFT);
	}

	/**
	 * Shows a dialog whose second button closes it, collapses the shop search and jumps to page 4.
	 */
	void showBadgeDialog()
	{
		View frame = getLayoutInflater().inflate(LayoutRes.dialog_badge_all, null);

		// Built on the static instance rather than this, so it expects this activity to be the
		// current instance.
		final Dialog dialog = new AlertDialog.Builder(MainActivity.getInstance(),
				StyleRes.TouchingAlertDialogStyle).setView(frame).create();

		frame.findViewById(ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		frame.findViewById(ViewIds.btn_go_touchingmoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				// Assumes the shops fragment exists when this button is pressed.
				if(ShopsFragment.getInstance().isSerchLayoutVisible()) {
					ShopsFragment.getInstance().toggleSearch();
				}
				setPage(4, false);
			}
		});

		dialog.show();
	}

	/**
	 * Opens the notice popup activity at most once per created activity, and only when the server
	 * sent a non-empty image URL that differs from the one MyApplication returns.
	 */
	void showNoticePopup()
	{
		// A disabled notice returns before noticeShown is set, so a later call can still show it
		// after noticeDisabled is cleared.
		if (noticeDisabled)
			return;

		if (noticeShown)
			// Try only once.
			return;

		// Matching the URL MyApplication already holds suppresses the popup.
		if (ApiClient.noticeImageUrl != null
				&& !ApiClient.noticeImageUrl.equals("")
				&& !ApiClient.noticeImageUrl.equals(MyApplication.getNoticePopupUrl()))
		{
			Intent noticeIntent = new Intent(getApplicationContext(), NoticePopupDialogActivity.class);

			noticeIntent.putExtra("noticeImage", ApiClient.noticeImageUrl);
			startActivity(noticeIntent);
		}

		// Set even when nothing was launched, so the check is not repeated.
		noticeShown = true;
	}

	/**
	 * Shows the queued popup only when one exists, the activity is resumed and the screen is
	 * interactive; otherwise it stays queued for the next onResume.
	 */
	void showPendingPopup()
	{
		if (pendingPopup == null) {
			return;
		}
		if (paused) {
			return;
		}
		// With the screen off the popup waits, since onResume calls this again when the user
		// returns.
		if (!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
			return;
		}
		// Cleared right after show so the same fragment is never shown twice.
		pendingPopup.show(getFragmentManager(), "popupArrive");
		pendingPopup = null;
	}

	/**
	 * Called by the mile popup to mark it open or closed; the receiver checks this before starting
	 * another one.
	 */
	public void setPopupMileActivityOpen(boolean popupMileActivityOpen)
	{
		this.popupMileOpen = popupMileActivityOpen;
	}

	public void setPopupTouchingmoneyActivityOpen(boolean
												  popupTouchingmoneyActivityOpen)
	{
		this.popupTouchingmoneyOpen = popupTouchingmoneyActivityOpen;
	}

	/**
	 * Ends the double-press window scheduled by scheduleBackPressReset.
	 */
	private final Runnable clearBackPressRunnable = new Runnable() {
		@Override
		public void run() {
			clearBackPressState();
		}
	};

	/**
	 * Keeps the action bar, page data and info badge in step with the selected pager page.
	 */
	private class ActionBarPageListener extends ViewPager.SimpleOnPageChangeListener
	{
		/**
		 * Starts at 0 and records the previous page so leaving page 5 can refresh the info badge.
		 */
		private int lastPage;

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			// Views are looked up on every selection rather than cached.
			ImageView logo = (ImageView) findViewById(ViewIds.actionbar_logo);
			LinearLayout titleLayout = (LinearLayout) findViewById(ViewIds.actionbar_title_layout);
			TextView title = (TextView) findViewById(ViewIds.actionbar_title);
			TextView mycardCounter = (TextView) findViewById(ViewIds.actionbar_counter_mycard);
			TextView couponCounter = (TextView) findViewById(ViewIds.actionbar_counter_coupon);
			ImageView search = (ImageView) findViewById(ViewIds.actionbar_search);

			// realize the page change
			switch (position)
			{
				// The dashboard shows the logo and hides the title layout; the title text is still
				// set.
				case 0: // dashboard
					logo.setVisibility(View.VISIBLE);
					title.setText(getString(StringRes.menu_drawer_home));
					// INVISIBLE rather than GONE keeps the action bar layout from shifting between
					// pages.
					titleLayout.setVisibility(View.INVISIBLE);
					search.setVisibility(View.INVISIBLE);
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Home");
					if (AppState.getInstance() != null)
						AppState.getInstance().flipAllToFront();
					if (AppState.getInstance() != null && AppState.refreshing)
						AppState.refreshDashboard();

					// Pages 0, 1 and 4 free the shop image cache, as onPause does.
					if (ShopsFragment.getInstance() != null) {
					if (ShopsFragment.getInstance().getImageDownloaderMC() != null)
							ShopsFragment.getInstance().getImageDownloaderMC().clearCache();
					}
					break;
				case 1: // cards
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_card));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.VISIBLE);
					couponCounter.setVisibility(View.GONE);
					search.setVisibility(View.INVISIBLE);
					if (AppController.getInstance() != null && AppController.loading)
						AppController.refreshCards();
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Card");
					if (ShopsFragment.getInstance() != null) {
					if (ShopsFragment.getInstance().getImageDownloaderMC() != null)
							ShopsFragment.getInstance().getImageDownloaderMC().clearCache();
					}
					break;
				case 2: // coupons
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_coupon));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.GONE);
					couponCounter.setVisibility(View.VISIBLE);
					search.setVisibility(View.INVISIBLE);

					// A coupon list that has never loaded starts its pending load; a loaded one
					// refreshes only when a refresh was requested.
					if (!CouponListFragment.isListLoaded)
						CouponListFragment.executePendingList();
					else if (CouponListFragment.getInstance() != null && CouponListFragment.isListRequested)
						CouponListFragment.refreshCoupons();
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Coupon");

					break;
				case 3: // shops
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_shop));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.GONE);
					couponCounter.setVisibility(View.GONE);
					search.setVisibility(View.VISIBLE);
					// The shops page starts loading brands on its first visit only.
					if (!ShopsFragment.loadingDone) {
						ShopsFragment.startBrandsLoad();
					}
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Store");
					break;
				case 4: // touchingmoney
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_prepay));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.GONE);
					couponCounter.setVisibility(View.GONE);
					search.setVisibility(View.INVISIBLE);
					if (!TouchingmoneyFragment.cardsLoaded)
						TouchingmoneyFragment.startPendingLoads();
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Prepay");
					if (ShopsFragment.getInstance() != null) {
					if (ShopsFragment.getInstance().getImageDownloaderMC() != null)
							ShopsFragment.getInstance().getImageDownloaderMC().clearCache();
					}
					break;
				case 5: // info
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_info));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.GONE);
					couponCounter.setVisibility(View.GONE);
					search.setVisibility(View.INVISIBLE);

					if (!InfoListFragment.dataLoaded)
						InfoListFragment.startInfoLoad();
					else if (InfoListFragment.reloadRequested)
						InfoListFragment.refreshInfos();
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Info");
					break;
				case 6: // setting
					logo.setVisibility(View.INVISIBLE);
					title.setText(getString(StringRes.menu_drawer_setting));
					titleLayout.setVisibility(View.VISIBLE);
					mycardCounter.setVisibility(View.GONE);
					couponCounter.setVisibility(View.GONE);
					search.setVisibility(View.INVISIBLE);
					if (BuildInfo.RELEASE)
						MyApplication.getInstance().sendView("Main/Setting");
					break;
			}
			// Clear notification whenever we enter the info page.
			if (position == 5) {
				// Entering the info page rechecks the badge count and clears the posted
				// notifications.
				ActionBarBadges.checkInfoBadgeCount();
				FCMFirebaseMessagingService.clearNotifications();
			}
			// refresh the info badge when leaving the info page
			else if (lastPage == 5)
				ActionBarBadges.checkInfoBadgeCount();

			// Updated after the badge check so the check compares against the page being left.
			lastPage = position;
		}
	}

	/**
	 * Turns app push broadcasts into popups: force-update alerts, mile and prepay popup
	 * activities, or coupon, message and event popups queued as a PushPopupDialogFragment.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!BuildInfo.RELEASE)
				Toast.makeText(getApplicationContext(), "broadcast received", Toast.LENGTH_SHORT).show();

			// Stays null for any push_type other than 1, 2 or 3, in which case no popup is queued.
			Intent popupIntent = null;

			// The popups will not be shown when the Activity is not in
			// foreground.
			if (paused) {
				//Store intent, tap broadcast event in onResume()
				pendingBroadcastIntent = intent;
				// A broadcast that arrives while paused replaces any earlier stored one and is
				// resent by onResume.
				return;
			}

			// A forced update shows a dialog in place of all other handling; its confirm action is
			// this activity's store callback.
			if (intent.getExtras().getBoolean("forceUpdate"))
			{
				//App update policy when issued
				AlertDialogHelper.showFinishingConfirmAlert(MainActivity.this, "새 버전 v" + ApiClient.latestVersion,
						"더 나은 서비스를 위해 새 버전이 출시되어, 현재 버전은 더이상 사용이 불가능합니다.\r\n새 버전으로 업데이트 해주세요.",
						"업데이트", "취소", MainActivity.this);
			}
			else
			{
				// need to refresh memory loaded json data from receiving
				// fragments.(momory & local)
				AppController.loading = true;
				// Every push marks all pages for reload, so the next selection or onResume pulls
				// fresh data.
				AppState.refreshing = true;
				InfoListFragment.reloadRequested = true;
				CouponListFragment.isListRequested = true;
				TouchingmoneyFragment.cardsReloaded = true;
				Log.d("test", "mHandleMessageReceiver");

				// The mile action starts SplashService in mode 2 with the log id, defaulting to 0,
				// and opens the mile popup unless one is already open.
				if (intent.getAction().equals("intentMile"))
				{
					// Skipping while open avoids stacking a second mile popup; the pushed data
					// still triggers the reloads above.
					if (!getPopupMileActivityOpen())
					{
						PopupMileActivity.init();
						Intent intentSplash = new Intent(getApplicationContext(), SplashService.class);
						intentSplash.putExtra("startMode", 2);
						intentSplash.putExtra("oneMileLogId", intent.getExtras().getLong("log_id", 0));
						startService(intentSplash);

						Intent newIntent = new Intent(getApplicationContext(), PopupMileActivity.class);
						newIntent.putExtra("shop_name", intent.getExtras().getString("shop_name"));
						newIntent.putExtra("log_type", intent.getExtras().getInt("type"));
						startActivity(newIntent);
					}
				}
				else if (intent.getAction().equals("intentTouchingmoney"))
				{
					// The prepay action mirrors the mile one with SplashService mode 3 and the
					// target object id, defaulting to 0.
					if (!getPopupTouchingmoneyActivityOpen())
					{
						PopupTouchingmoneyActivity.init();
						Intent intentSplash = new Intent(getApplicationContext(), SplashService.class);
						intentSplash.putExtra("startMode", 3);
						intentSplash.putExtra("oneTouchingmoneyTargetObjectId", intent.getExtras().getInt("target_object_id", 0));
						startService(intentSplash);

						Intent newIntent = new Intent(getApplicationContext(), PopupTouchingmoneyActivity.class);
						newIntent.putExtra("shop_name", intent.getExtras().getString("shop_name"));
						startActivity(newIntent);
					}
				}
				else
				{
					// push_type defaults to 4, which matches no case, so a popup broadcast without
					// a type shows nothing.
					switch (intent.getExtras().getInt("push_type", 4))
					{
						// Type 1 is the coupon popup: shop name, coupon id and optional custom
						// label are copied across.
						case 1:
							popupIntent = new Intent(MainActivity.this, PopupCouponActivity.class);
							popupIntent.putExtra("push_type", intent.getExtras().getInt("push_type"));
							popupIntent.putExtra("shop_name", intent.getExtras().getString("shop_name"));
							if (intent.getExtras().getString("custom_label") != null)
								popupIntent.putExtra("custom_label", intent.getExtras().getString("custom_label"));
							popupIntent.putExtra("multi_place_usable", intent.getExtras().getBoolean("multi_place_usable"));
							popupIntent.putExtra("couponId", intent.getExtras().getLong("coupon_id"));
							break;
						// Type 2 builds the message popup with shop and brand ids, title, optional
						// label and extras, and the two sharing URLs.
						case 2:
							popupIntent = new Intent(MainActivity.this, PopupMessageActivity.class);
							popupIntent.putExtra("push_type", intent.getExtras().getInt("push_type"));
							popupIntent.putExtra("shop_name", intent.getExtras().getString("shop_name"));
							popupIntent.putExtra("shop_id", intent.getExtras().getInt("shop_id"));
							popupIntent.putExtra("brand_id", intent.getExtras().getInt("brand_id"));
							popupIntent.putExtra("multi_place_usable", intent.getExtras().getBoolean("multi_place_usable"));
							popupIntent.putExtra("popup_title", intent.getExtras().getString("popup_title"));
							if (intent.getExtras().getString("custom_label") != null)
								popupIntent.putExtra("custom_label", intent.getExtras().getString("custom_label"));
							if (intent.getExtras().getString("extra_1") != null)
								popupIntent.putExtra("extra_1", intent.getExtras().getString("extra_1"));
							if (intent.getExtras().getString("extra_2") != null)
								popupIntent.putExtra("extra_2", intent.getExtras().getString("extra_2"));
							if (intent.getExtras().getString("extra_3") != null)
								popupIntent.putExtra("extra_3", intent.getExtras().getString("extra_3"));
							// For fb OgContents
							popupIntent.putExtra("fbOgLogoUrl", intent.getExtras().getString("logo_url"));
							popupIntent.putExtra("fbOgEventUrl", intent.getExtras().getString("og_url"));
							break;
						// Type 3 carries the same extras as type 2 but opens the event popup
						// activity.
						case 3:
							popupIntent = new Intent(MainActivity.this, PopupEventActivity.class);
							popupIntent.putExtra("push_type", intent.getExtras().getInt("push_type"));
							popupIntent.putExtra("shop_name", intent.getExtras().getString("shop_name"));
							popupIntent.putExtra("shop_id", intent.getExtras().getInt("shop_id"));
							popupIntent.putExtra("brand_id", intent.getExtras().getInt("brand_id"));
							popupIntent.putExtra("multi_place_usable", intent.getExtras().getBoolean("multi_place_usable"));
							popupIntent.putExtra("popup_title", intent.getExtras().getString("popup_title"));
							if (intent.getExtras().getString("custom_label") != null)
								popupIntent.putExtra("custom_label", intent.getExtras().getString("custom_label"));
							if (intent.getExtras().getString("extra_1") != null)
								popupIntent.putExtra("extra_1", intent.getExtras().getString("extra_1"));
							if (intent.getExtras().getString("extra_2") != null)
								popupIntent.putExtra("extra_2", intent.getExtras().getString("extra_2"));
							if (intent.getExtras().getString("extra_3") != null)
								popupIntent.putExtra("extra_3", intent.getExtras().getString("extra_3"));
							// For fb OgContents
							popupIntent.putExtra("fbOgLogoUrl", intent.getExtras().getString("logo_url"));
							popupIntent.putExtra("fbOgEventUrl", intent.getExtras().getString("og_url"));
							break;
						default:
							break;
					}
					// show popup
					if (popupIntent != null) {
						// Close existing pending popup.
						if (PushPopupDialogFragment.getInstance() != null) {
							// A popup already on screen is cancelled and cleared so only the
							// newest push is shown.
							PushPopupDialogFragment.getInstance().getDialog().cancel();
							PushPopupDialogFragment.clearInstance();
						}
						// The new fragment replaces any earlier queued one in the static slot;
						// showPendingPopup either shows it now or leaves it for onResume.
						pendingPopup = new PushPopupDialogFragment();
						pendingPopup.setPopupIntent(popupIntent);
						showPendingPopup();
					}
				}
			}
		}
	};
}
