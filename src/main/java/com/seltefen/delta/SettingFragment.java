/*
 * Runs the settings screen: it builds the layout, wires each row to another screen or to a system
 * settings page, and fetches the user's profile in the background to fill in the nickname, account
 * and card rows. The screen's onCreateView creates a SettingsLoadTask in the static
 * settingsLoadTask and starts it, and its onPostExecute hands the JSON to applyProfile.
 * ProfileUpdateTask sends single field changes to the server and shows the outcome. The static
 * instance, settingsLoadTask and profileLoaded are shared across the class; onCreateView sets them
 * up and onDestroy cancels and clears them.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings fragment whose static members let other classes reach the live screen and restart the
 * profile load.
 */
@SuppressLint("NewApi")
public class SettingFragment extends Fragment {
	/**
	 * Shared by the static runSettingsLoad and the instance methods. It is nulled in onPostExecute
	 * and onDestroy, and loadSettings builds a new one when null, because an AsyncTask instance
	 * can be executed only once.
	 */
	private static SettingsLoadTask settingsLoadTask;
	/**
	 * Only released and cleared in onDestroy.
	 */
	private static CardImageDownloader backgroundTask;

	public static final String DISK_CACHE_NAME = "touching.settings";
	/**
	 * Preference key strings used with MyApplication.getPreferences(). The stored strings, not the
	 * constant names, must stay the same so saved values are still found; for example
	 * KEY_PREF_SOCIAL_USER_ID maps to "pref_fb_user_id".
	 */
	public static final String KEY_PREF_FCM_TOKEN = "pref_fcm_token";
	public static final String KEY_PREF_FCM_REGISTERED_APP_VERSION = "pref_fcm_registered_app_version";
	public static final String KEY_PREF_LOCATION_APPROVED = "pref_location_approved";
	public static final String KEY_PREF_TOKEN = "pref_token";
	public static final String KEY_PREF_PUSH = "pref_push";
	public static final String KEY_PREF_NAME = "pref_name";
	public static final String KEY_PREF_EMAIL = "pref_email";
	public static final String KEY_PREF_USER_ID = "pref_user_id";
	public static final String KEY_PREF_ID_TO_MERGE = "pref_id_to_merge";
	public static final String KEY_PREF_SOCIAL_TYPE_TO_MERGE = "pref_social_type_to_merge";
	public static final String KEY_PREF_SHOULD_CHECK_MERGE_ACCOUNT_STATUS = "pref_should_check_merge_account_status";
	public static final String KEY_PREF_SOCIAL_USER_ID = "pref_fb_user_id";
	public static final String KEY_PREF_IS_LPOINT_USER = "pref_is_lpoint_user";
	public static final String KEY_PREF_PHONE_NUMBER = "pref_phone_number";
	public static final String KEY_PREF_TOUCHING_SHOP_ID = "pref_touching_shop_id";
	public static final String KEY_PREF_RATE_FB_ENBALED = "pref_rate_fb_enabled";
	public static final String KEY_PREF_NOTICE_POPUP_URL = "pref_notice_popup_url";
	public static final String KEY_PREF_BIRTHDAY = "pref_birthday";
	public static final String KEY_PREF_GENDER = "pref_gender";
	public static final String KEY_PREF_UPDATE_CONFIRM_DATE = "pref_update_confirm_date";
	public static final String KEY_PREF_CUSTOM_SERVER_DOMAIN = "pref_custom_server_domain";
	public static final String KEY_PREF_CUSTOM_SERVER_USE_TIMEOUT = "pref_custom_server_use_timeout";
	public static final String KEY_PREF_CUSTOM_SERVER_USE_HTTPS = "pref_custom_server_use_https";
	public static final String KEY_PREF_USE_CUSTOM_SERVER_DOMAIN = "pref_use_custom_server_domain";
	
	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null when no settings
	 * view exists.
	 */
	private static SettingFragment instance;

	/**
	 * Set in onCreateView when a newer version is known; it keeps setNickname from hiding the
	 * action bar exclamation mark while an update is pending.
	 */
	private boolean hasAppUpdate = false;

	private View rootView;
	private ProgressDialog progressDialog;
	private boolean hasNfc = false;
	/**
	 * Last profile passed to applyProfile, returned by getJSONToSave; cleared before restore in
	 * onCreateView and again in onDestroy.
	 */
	private JSONObject profileJson;
	
	/**
	 * Becomes true after the first non-empty nickname; any later non-empty nickname, such as after
	 * a rename, hides the action bar exclamation mark.
	 */
	private boolean nameShown = false;
	/**
	 * Limits the missing-profile popup to once per fragment instance, even though applyProfile can
	 * run twice (saved JSON, then the network result).
	 */
	private boolean birthPopupShown = false;
	/**
	 * Set true at the end of each applyProfile; nothing here sets it back to false.
	 */
	static boolean profileLoaded = false;
	
	/**
	 * An empty name shows a placeholder and leaves nameShown unchanged. Each call re-registers the
	 * profile box listener, which opens NicknameDialogFragment through the activity's framework
	 * FragmentManager. A null name would throw at equals; callers pass optString results
	 * defaulting to "".
	 */
	private void setNickname(String name) {
		if (rootView == null)
			return;
		TextView nameView = (TextView)rootView.findViewById(AppResources.ViewIds.setting_profile_name);
		if (name.equals("")) {
			name = "닉네임없음";
		} else {
			if (nameShown) {
				if (!hasAppUpdate) {
					getActivity().findViewById(AppResources.ViewIds.actionbar_setting_exclamation).setVisibility(View.INVISIBLE);
				}
			}
			nameShown = true;
		}
		nameView.setText(name);
		rootView.findViewById(AppResources.ViewIds.setting_profile_box).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NicknameDialogFragment newFragment = new NicknameDialogFragment();
		        newFragment.show(getActivity().getFragmentManager(), "nameDialog");
			}
		});
	}
	
	/**
	 * Keeps the JSON, fills the nickname and account rows, enables the card rows and may open the
	 * profile popup. A JSONException skips the rest of the try block, but the progress dialog is
	 * still dismissed and profileLoaded is still set.
	 */
	private void applyProfile(JSONObject res) {
		profileJson = res;
		try {
			Intent i = new Intent(getActivity(), ProfilePopupDialogActivity.class);
			String user_birth_str = res.getString("user_birth");
			// The date is rebuilt from characters 0-3, 5-6 and 8-9, so "1990-05-12" becomes
			// "1990.05.12"; whatever sits at positions 4 and 7 is dropped. A non-empty value needs
			// at least 10 characters.
			StringBuilder birthSb = new StringBuilder("");
			// "0" marks a missing birth date, like ""
			if (!user_birth_str.equals("") && !user_birth_str.equals("0"))
				birthSb.append(user_birth_str.substring(0, 4)).append(".").append(user_birth_str.substring(5, 7)).append(".").append(user_birth_str.substring(8, 10));
			i.putExtra("tagName", res.optString("name", ""));
			i.putExtra("tagBirth", birthSb.toString());
			// getInt throws when "gender" is absent, which skips the nickname, account text and
			// card listeners too.
			i.putExtra("tagGender", res.getInt("gender"));
			
			setNickname(res.optString("name", ""));
			
			// A non-empty social user id picks the label by its prefix, and any unknown prefix
			// falls back to the first label; email accounts show login_id instead.
			if (MyApplication.getFbUserId().length() > 0) {
				if (MyApplication.getFbUserId().startsWith("fb_")) {
					setUserIdText("Facebook으로 가입"); // FB라면
				} else if (MyApplication.getFbUserId().startsWith("ka_")) {
					setUserIdText("Kakao로 가입"); // KakaoTalk이라면
				} else {
					setUserIdText("Facebook으로 가입"); // 기본값
				}
			} else {
				setUserIdText(res.getString("login_id")); // 이메일로 가입
			}
			
			// Card detail management routine
			rootView.findViewById(AppResources.ViewIds.setting_cards_box_touchingcards).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SettingRFCardsActivity.class);
					getActivity().startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				}
			});
			rootView.findViewById(AppResources.ViewIds.setting_cards_box_membershipcards).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent i = new Intent(getActivity(), SettingArchivedMilecardsActivity.class);
					getActivity().startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				}
			});
			
			//줄 사용자 닉네임, 생년월일 없으면 팝업 뛰우기
			if (!birthPopupShown && (res.optString("name", "").equals("") || res.getString("user_birth").equals("") || res.getString("user_birth").equals("0")))
			{
				// Opens the popup with the name, dotted birth date and gender gathered above.
				getActivity().startActivity(i);
				birthPopupShown = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// progressDialog is created in onCreateView before the first applyProfile call, so it is
		// not null here.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		
		profileLoaded = true;
	}

	static SettingFragment getInstance() {
		return instance;
	}

	/**
	 * Needs settingsLoadTask to be a fresh task that has not yet run, as onCreateView leaves it;
	 * loadSettings is the variant that rebuilds it when null.
	 */
	static void runSettingsLoad() {
		settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * For example, "1.4.2" is shown as "ver. 1.4.2".
	 */
	private void setVersionText(String versionName) {
		if (rootView == null)
			return;
		TextView textVersion = (TextView) rootView.findViewById(AppResources.ViewIds.setting_version_text);
		String formattedAppVersion = "ver. " + versionName;
		textVersion.setText(formattedAppVersion);
	}
	/**
	 * Arguments are field, value and an optional extra. completed tells a thrown exception
	 * (network trouble) apart from a server refusal, which leaves succeeded false and shows
	 * ApiClient.errorMessage.
	 */
	private class ProfileUpdateTask extends AsyncTask<String, Object, Void> {

		boolean succeeded = false;
		String field = null;
		String value = null;
		String extra = null;
		boolean completed = false;

		protected Void doInBackground(String... args) {
			field = args[0];
			value = args[1];
			if (args.length > 2)
				extra = args[2];

			if (isCancelled())
				return null;
			try {
				// Birth dates are sent without dots, so "1990.05.12" is sent as "19900512".
				if (field.equals("birth"))
					succeeded = ApiClient.updateUserProfile(field, value.replace(".", ""), extra);
				else
					succeeded = ApiClient.updateUserProfile(field, value, extra);
				completed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Three outcomes: exception, success, or refusal. Only a successful "name" update changes
		 * the UI. The dialog is dismissed only when showing, because updatePush starts this task
		 * without showing it.
		 */
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (!completed)
				AlertDialogHelper.showAlert(SettingFragment.this.getActivity(), "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			else if (succeeded) {
				if (field.equals("name")) {
					setNickname(value);
				}
			} else
				AlertDialogHelper.showAlert(SettingFragment.this.getActivity(), "에러", ApiClient.errorMessage);
		}
	}
	private void setUserIdText(String userId) {
		if (rootView == null)
			return;
		TextView userIdTextView = (TextView) rootView.findViewById(AppResources.ViewIds.setting_account_userid);
		userIdTextView.setText(userId);
	}
	/**
	 * Fetches the settings JSON off the main thread and hands it to applyProfile on the main
	 * thread.
	 */
	private class SettingsLoadTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = false;
		JSONObject result = null;

		@Override
		protected Void doInBackground(Void... v) {
			if (isCancelled()) {
				settingsLoadTask = null;
				return null;
			}
			try {
				result = ApiClient.postSettings();
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Cleared first so loadSettings can build a new task whatever the result.
			settingsLoadTask = null;
			if (isCancelled())
				return;
			if (succeeded) {
				applyProfile(result);
			} else
				AlertDialogHelper.showAlert(SettingFragment.this.getActivity(), "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
		}
	}
	/**
	 * The switch only mirrors the system NFC state and is off when the device has no adapter.
	 * Tapping its wrapper opens the system NFC settings instead.
	 */
	private void updateNfcSwitch() {
		if (rootView == null)
			return;
		Switch nfcSwitch = (Switch) rootView.findViewById(AppResources.ViewIds.setting_switch_nfc);
		
		NfcManager nfcManager = (NfcManager) getActivity().getSystemService(Context.NFC_SERVICE);
		NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
		if (nfcAdapter != null) {
			if (nfcAdapter.isEnabled())
				nfcSwitch.setChecked(true);
			else
				nfcSwitch.setChecked(false);
		} else
			nfcSwitch.setChecked(false);
	}
	/**
	 * Null before a profile is applied and after onDestroy.
	 */
	public JSONObject getJSONToSave() {
		return profileJson;
	}
	/**
	 * Defaults to true when the preference was never stored.
	 */
	public Boolean getPush() {
		return MyApplication.getPreferences().getBoolean(SettingFragment.KEY_PREF_PUSH, true);
	}
	
	/**
	 * Starts the server logout, clears local sessions, opens the guide screen, then finishes the
	 * host activity so the user can't go back into the settings.
	 */
	public void onConfirmLogout() {
		MainActivity.getInstance().logoutInBackground();
		MyApplication.logOutAllSessions();
		
		startActivity(new Intent(getActivity(), TouchingGuideActivity.class));
		getActivity().finish();
	}
	
	// lifecycle management
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wires every row, checks for an update and NFC support, creates the progress dialog, then
		// restores any saved profile and starts the network load. The dialog must exist before
		// applyProfile runs.
		rootView = inflater.inflate(AppResources.LayoutRes.fragment_setting, container, false);

		// Social-login accounts have no password here, so the change-password row and its divider
		// are hidden.
		if (MyApplication.getFbUserId().length() > 0) {
			rootView.findViewById(AppResources.ViewIds.setting_account_box_change_password).setVisibility(View.GONE);
			rootView.findViewById(AppResources.ViewIds.setting_account_box_bottomline_2).setVisibility(View.GONE);
		} else {
			rootView.findViewById(AppResources.ViewIds.setting_account_box_change_password).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
					startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				}
			});
		}
		rootView.findViewById(AppResources.ViewIds.setting_account_box_logout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogHelper.showConfirmAlert(getActivity(), "로그아웃", "앱에서 로그아웃 하시겠습니까?", "로그아웃", "취소", new AlertDialogHelper.DialogCallback() {
					@Override
					public void onCallbackForTwoButtonAlertDialog() {
						onConfirmLogout();
					}
				});
			}
		});
		// Social accounts leave directly, while email accounts must first confirm their password.
		rootView.findViewById(AppResources.ViewIds.setting_account_box_signout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApplication.getFbUserId().length() > 0) {
					Intent i = new Intent(getActivity(), SignoutActivity.class);
					startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				} else {
					Intent i = new Intent(getActivity(), SignoutCheckPasswordActivity.class);
					startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				}
			}
		});
		rootView.findViewById(AppResources.ViewIds.setting_function_box_faq).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebviewActivity.class);
				i.putExtra("url", "http://www.cardapp.example/m/faq.html");
				startActivity(i);
				getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if (AppResources.BuildInfo.RELEASE)
					MyApplication.getInstance().sendEvent("touching_faq", "touching_faq", "from_setting", 1L);
			}
		});
		
		// Opens the system notification settings for this app. Above N_MR1 the package goes in the
		// provider extra; older releases read the "app_package" and "app_uid" extras instead.
		rootView.findViewById(AppResources.ViewIds.setting_switch_push_wrapper).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
					i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
					i.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
				}
				else {
					i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
					i.putExtra("app_package", getActivity().getPackageName());
					i.putExtra("app_uid", getActivity().getApplicationInfo().uid);
				}

				getActivity().startActivity(i);
			}
		});
		
		LinearLayout versionTextBox = (LinearLayout) rootView.findViewById(AppResources.ViewIds.setting_version);
		// When the installed version is older than ApiClient.latestVersion, tapping opens the
		// store listing through the market scheme and falls back to the web page if no activity
		// handles it; otherwise tapping only shows a toast.
		TextView alertNeedVersionTextView = ((TextView) rootView.findViewById(AppResources.ViewIds.setting_version_need_update));
		// 신규 업그레이드 사항이 존재하는 경우
		if (FCMFirebaseMessagingService.isOlderVersion(MyApplication.getAppVersionName(), ApiClient.latestVersion)) {
			versionTextBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.seltefen.delta")));
						getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.seltefen.delta")));
						getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				}
			});
			alertNeedVersionTextView.setVisibility(View.VISIBLE);
			rootView.findViewById(AppResources.ViewIds.setting_version_exclamation).setVisibility(View.VISIBLE);
			// This mark lives in the activity's action bar, not in rootView, so it is looked up
			// through getActivity().
			getActivity().findViewById(AppResources.ViewIds.actionbar_setting_exclamation).setVisibility(View.VISIBLE);
			hasAppUpdate = true;
		} else {
			versionTextBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(getActivity().getApplicationContext(), "최신 버전입니다.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		progressDialog = new ProgressDialog(getActivity(), AppResources.TextResourceIds.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		
		// nfc 지원 하는 기기의 경우에만 nfc ui 출력
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// hasNfc makes onResume refresh the NFC switch only on devices that report NFC.
			hasNfc = true;
			rootView.findViewById(AppResources.ViewIds.setting_function_box_bottomline_1).setVisibility(View.VISIBLE);
			rootView.findViewById(AppResources.ViewIds.setting_function_box_nfc).setVisibility(View.VISIBLE);
			rootView.findViewById(AppResources.ViewIds.setting_switch_nfc_wrapper).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
					startActivity(i);
					getActivity().overridePendingTransition(AppResources.AnimRes.slide_in_right, AppResources.AnimRes.slide_out_left);
				}
			});
		}
		rootView.findViewById(AppResources.ViewIds.setting_function_box_inquire).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), HomepageTouchingActivity.class);
				i.putExtra("startActivityAtBottom", true);
				startActivity(i);
				getActivity().overridePendingTransition(AppResources.AnimRes.slide_in_right, AppResources.AnimRes.slide_out_left);
				if (AppResources.BuildInfo.RELEASE)
					MyApplication.getInstance().sendEvent("touching_inquire", "from_setting", "to_touching_page", 1L);
			}
		});
		setVersionText(MyApplication.getAppVersionName());
		
		// A new task is made for each view creation, because the previous one may already have
		// run.
		settingsLoadTask = new SettingsLoadTask();
		
		instance = this;
		// On recreation, the JSON that MainActivity saved fills the screen at once; the network
		// load started next then replaces it.
		profileJson = null;
		if (savedInstanceState != null) {
			try {
				if (MainActivity.getInstance().getSavedJson() != null)
					applyProfile(new JSONObject(MainActivity.getInstance().getSavedJson()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		runSettingsLoad();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// The dialog is dismissed so its window does not outlive the activity. The view is
		// released, then any unfinished load is cancelled, and instance is cleared last.
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		profileJson = null;
		MainActivity.releaseViewHierarchy(rootView);
		rootView = null;

		if (settingsLoadTask != null && settingsLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			settingsLoadTask.cancel(true);
			settingsLoadTask = null;
		}
		if (backgroundTask != null) {
			backgroundTask.release();
			backgroundTask = null;
		}
		instance = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the push and NFC state because the user may have changed them in the system
		// settings opened from this screen.
		updatePush();
		if (hasNfc)
			updateNfcSwitch();
	}
	
	/**
	 * Rejects an empty name with an alert. Otherwise it stores the name locally before the server
	 * call, so the stored name stays changed even if the call fails.
	 */
	void updateName(String name) {
		if (name.equals("")) {
			AlertDialogHelper.showAlert(this.getActivity(), "", "닉네임을 입력해 주세요.");
			return;
		}
		progressDialog.show();
		synchronized (this) {
			SharedPreferences.Editor pref = MyApplication.getPreferences().edit();
			pref.putString(SettingFragment.KEY_PREF_NAME, name);
			pref.commit();
		}
		new ProfileUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "name", name);
	}
	/**
	 * The switch follows whether the notification channel is enabled. When it is enabled but the
	 * stored preference says off, the server is told push=true and the preference is set to true.
	 * A disabled channel only turns the switch off and leaves the preference as it is.
	 */
	public void updatePush() {
		if (rootView == null)
			return;
		Switch pushSwitch = (Switch) rootView.findViewById(AppResources.ViewIds.setting_switch_push);
		
		if (FCMFirebaseMessagingService.isChannelEnabled(getActivity(), "터칭 기본 알림")) {
			pushSwitch.setChecked(true);
			
			if (!getPush()) {
				new ProfileUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "push", String.valueOf(true));
				synchronized (this) {
					SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
					editor.putBoolean(KEY_PREF_PUSH, true);
					editor.commit();
				}
			}
		} else {
			pushSwitch.setChecked(false);
		}
	}
	/**
	 * Safe to call again after a load ends, since the finished task was nulled; it executes an
	 * existing task if one is still referenced.
	 */
	void loadSettings() {
		if (settingsLoadTask == null)
			settingsLoadTask = new SettingsLoadTask();

		settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
}
