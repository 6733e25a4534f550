/*
 * Collects the phone number used to look up an account ID. When the phone-number permission is
 * already granted, the field is filled from the device; otherwise the permission is requested. The
 * typed number is checked before it is handed to the SMS confirmation screen. The permission is
 * checked in onCreate and again in onResume, and a request's answer arrives in
 * onRequestPermissionsResult; all three paths fill phoneInput the same way. Back navigation, from
 * the action bar or the system key, goes to the login screen and finishes this activity.
 */
package com.seltefen.delta;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class FindIDAskPhoneNumberActivity extends Activity {

	/**
	 * Assigned in onCreate before the permission check and cleared in onDestroy; the prefill paths
	 * and the send button all read it.
	 */
	EditText phoneInput;

	@Override
	public void onBackPressed() {
		/* 로그인 화면으로 이동하기. */
		Intent intent = new Intent(getApplicationContext(), LoginDialogActivity.class);
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);

		// Finishing removes this screen from the back stack, so leaving the login screen does not
		// return here.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_find_id_ask_phone_number);

		// Debug builds only: flags that the activity was recreated from saved state.
		if (!AppResources.BuildFlags.RELEASE) {
			if (savedInstanceState != null) {
				Log.i("Touching", "savedInstanceState in FindIDAskSMSActivity");
				Toast.makeText(getApplicationContext(), "savedInstanceState", Toast.LENGTH_SHORT).show();
			}
		}

		/* back button */
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Tapping the title behaves like the back arrow.
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		/* Initialize. */
		phoneInput = (EditText)findViewById(AppResources.IdRes.verify_phone_number);
		/* 권한 체크 */
		String permission;
		// From Android 11 (API R) the number is read under READ_PHONE_NUMBERS; older versions need
		// READ_PHONE_STATE.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			permission = Manifest.permission.READ_PHONE_NUMBERS;
		} else {
			permission =  Manifest.permission.READ_PHONE_STATE;
		}
		if (ContextCompat.checkSelfPermission(FindIDAskPhoneNumberActivity.this,
				permission) != PackageManager.PERMISSION_GRANTED) {
			// The request code 9001 must match the case in onRequestPermissionsResult. The answer
			// arrives later, so this branch fills nothing.
			ActivityCompat.requestPermissions(FindIDAskPhoneNumberActivity.this, new String[]{permission}, 9001);
		} else { // Permission granted.
			String phone = app.res.DeviceInfo.getPhoneNumber(getApplicationContext());
			// A null or empty number leaves the field alone; otherwise the cursor is moved to the
			// end of the filled text.
			if (phone != null) {
				if (phone.length() > 0) {
					phoneInput.setText(phone);
					phoneInput.setSelection(phoneInput.length());
				}
			}
		}

		/* Send button */
		TextView sendButton = (TextView)findViewById(AppResources.IdRes.verify_phone_button_send);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FindIDConfirmSMSActivity.class);
				String input = phoneInput.getText().toString();

				if (input != null) {
					// Only the length and the prefix are checked. For example, "0101234567" (10
					// characters, starts with "01") is forwarded, while "021234567" (9 characters)
					// shows the alert.
					if ((input.length() >= 10) && input.startsWith("01")) {
						// FindIDConfirmSMSActivity reads this value under the same "phoneNumber"
						// key.
						intent.putExtra("phoneNumber", input);

						((TextView)v).setBackgroundResource(AppResources.DrawableRes.btn_blue_pressed);

						/* 화면 전환하기. */
						startActivity(intent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

						finish();
					} else {
						AlertDialogHelper.showAlert(FindIDAskPhoneNumberActivity.this,
								"전화번호를 확인해주세요.", "유효한 핸드폰 번호가 아닙니다.");
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		phoneInput = null;

		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 9001: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					// Permission granted: fill in the phone number.
					String phone = app.res.DeviceInfo.getPhoneNumber(getApplicationContext());
					if (phone != null) {
						if (phone.length() > 0) {
							phoneInput.setText(phone);
							phoneInput.setSelection(phoneInput.length());
						}
					}

				} else {

					// shouldShowRequestPermissionRationale exists only from API 23 (M), so older
					// versions get no dialog on denial.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// A false rationale after a denial means the user chose "don't ask again".
						// The app can no longer ask, so the dialog offers the app's settings page
						// instead.
						if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
							/* '다시 보지 않기'를 체크하고 거부를 눌렀을 경우 */
							AlertDialogHelper.showConfirmAlert(FindIDAskPhoneNumberActivity.this,
									"전화번호 조회 권한동의",
									"전화번호를 불러오려면 앱 권한에 동의해주셔야 합니다. "
											+ "전화번호와 인증번호 자동입력을 위한 목적 외에는 권한이 사용되지 않습니다.\n"
											+ "해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '전화'에 동의해 주세요.",
									"권한 설정", "취소", new AlertDialogHelper.DialogCallback() {
										@Override
										public void onCallbackForTwoButtonAlertDialog() {
											Intent intent = new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											// The "package:" URI points the details screen at this
											// app.
											intent.setData(Uri.parse("package:" + getPackageName()));
											// Settings opens in its own task, is kept out of
											// history and out of the recents list.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											startActivity(intent);
										}
									});
						}
					}

				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Load the phone number only when the permission is already granted.
		String permission;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			permission = Manifest.permission.READ_PHONE_NUMBERS;
		} else {
			permission =  Manifest.permission.READ_PHONE_STATE;
		}
		// This runs on every resume, including the return from the settings page, so a permission
		// granted there fills the field. It also replaces anything typed whenever the device
		// number is available.
		if (ContextCompat.checkSelfPermission(FindIDAskPhoneNumberActivity.this,
				permission) == PackageManager.PERMISSION_GRANTED) {

			String phone = app.res.DeviceInfo.getPhoneNumber(getApplicationContext());
			if (phone != null) {
				if (phone.length() > 0) {
					phoneInput.setText(phone);
					phoneInput.setSelection(phoneInput.length());
				}
			}
		}
	}
}
