/*
 * Collects a user ID and a mobile number for password recovery and hands both to
 * FindPasswordConfirmSMSActivity. The ID field is prefilled with MyApplication.getLoginId() only
 * when that is non-empty and MyApplication.getFbUserId() is empty. The phone field is filled
 * either from a "phoneNumber" extra, which also hides its row, or from DeviceInfo.getPhoneNumber
 * once the phone permission is held; onCreate, onResume and onRequestPermissionsResult each try
 * that fill. The "activityCaller" extra, a class name, is passed forward and is also what back
 * navigation restarts.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.DeviceInfo;

public class FindPasswordAskPhoneNumberActivity extends Activity {
	/**
	 * Used as the hint text of the ID field.
	 */
	public static final String ID = "아이디를 입력해주세요.";
	public static final String NUMBER = "전화번호를 입력해주세요.";
	private EditText idInput;
	private EditText phoneInput;

	@Override
	public void onBackPressed() {
		// "activityCaller" holds a fully qualified class name. An empty value just finishes this
		// screen; otherwise Class.forName resolves it, that activity is started with the
		// slide-back animation, and this one finishes. If the class cannot be found, the exception
		// is only printed and the screen stays open.
		if (getIntent().getStringExtra("activityCaller").equals(""))
			finish();
		else {
			try {
				Intent intent = new Intent(
						getApplicationContext(),
						Class.forName(getIntent()
								.getStringExtra("activityCaller")));
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_find_password_ask_phone_number);
		
		// 뒤로가기 버튼
		findViewById(IdRes.actionbar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// Tapping the title goes back too, the same as the back arrow.
		findViewById(IdRes.actionbar_title).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		idInput = (EditText) findViewById(IdRes.find_password_id);
		phoneInput = (EditText) findViewById(IdRes.find_password_number);
		
		idInput.setHint(ID);

		// 저장된 아이디를 입력창에 채워준다.(페이스북 로그인 사용자는 제외)
		if (!MyApplication.getLoginId().equals("")
				&& MyApplication.getFbUserId().equals(""))
			idInput.setText(MyApplication.getLoginId());

		// API 30 이상에서는 READ_PHONE_NUMBERS 권한을 사용한다.
		String PERMISSION;
		// onResume repeats this SDK_INT split with its own literal permission names, so changing
		// the permission here must be matched there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			PERMISSION = "android.permission.READ_PHONE_NUMBERS";
		else
			PERMISSION = "android.permission.READ_PHONE_STATE";

		// 이전 단계에서 전화번호를 넘겨받은 경우에는 권한 확인 과정을 건너뛴다.
		if (getIntent().getStringExtra("phoneNumber") != null) {
			// The passed number is used as given and its row is hidden, so the user cannot edit
			// it. onResume also skips its autofill in this case, so this value is never
			// overwritten.
			phoneInput.setText(getIntent().getStringExtra("phoneNumber"));
			
			// 뷰를 감춘다.
			findViewById(IdRes.layout_phone_number).setVisibility(View.GONE);
			
			// 다이얼로그 여백도 줄인다.
			View dialogBox = findViewById(IdRes.login_dialog_box);
			// Only the bottom padding changes, to 16dp converted to pixels through the display
			// density. For example, a density of 3.0 gives 48 px; left, top and right keep their
			// layout values.
			dialogBox.setPadding(dialogBox.getPaddingLeft(),
					dialogBox.getPaddingTop(), dialogBox.getPaddingRight(),
					(int) (MyApplication.getDisplayMetrics2().density * 16.0F));
		} else {
			// Without the permission, a request goes out under code 9001 and the field is filled
			// later, in onRequestPermissionsResult, if the user grants it.
			if (ContextCompat.checkSelfPermission(FindPasswordAskPhoneNumberActivity.this, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(FindPasswordAskPhoneNumberActivity.this, new String[] { PERMISSION }, 9001);
			} else {
				// 전화번호 자동으로 채워주기
				String deviceNumber = DeviceInfo.getPhoneNumber(getApplicationContext());
				// A null or empty device number leaves the field as it was; setSelection puts the
				// cursor after the inserted text.
				if (deviceNumber != null && deviceNumber.length() > 0) {
					phoneInput.setText(deviceNumber);
					phoneInput.setSelection(phoneInput.length());
				}
			}
		}

		// 확인 버튼
		((TextView) findViewById(IdRes.verify_phone_button_send))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), FindPasswordConfirmSMSActivity.class);
						
						String userId = idInput.getText().toString();
						// IDs shorter than 4 characters stop here with an alert, and nothing is
						// started.
						if (userId.length() < 4) {
							AlertDialogHelper.showAlert(FindPasswordAskPhoneNumberActivity.this, "아이디를 확인해주세요.", "유효한 아이디가 아닙니다.");
							return;
						}
						intent.putExtra("userId", userId);
						
						String phoneNumber = phoneInput.getText().toString();
						if (phoneNumber != null) {
							// 전화번호 인증받기 : 01로 시작하고 10자리 이상이어야 한다.
							if (phoneNumber.length() < 10 || phoneNumber.startsWith("01") == false) {
								AlertDialogHelper.showAlert(FindPasswordAskPhoneNumberActivity.this, "전화번호를 확인해주세요.", "유효한 핸드폰 번호가 아닙니다.");
								return;
							}
							intent.putExtra("phoneNumber", phoneNumber);
							// Forwarding the caller lets the later screens of this flow return to
							// the same activity this one would.
							intent.putExtra("activityCaller", getIntent().getStringExtra("activityCaller"));
							// 이 이후 로직은 FindPasswordConfirmSMSActivity에 있다.
							startActivity(intent);
							overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
							// Finishing removes this screen from the back stack, so going back
							// from the next step does not land here.
							finish();
						}
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// This runs after onCreate and on every return to the screen, such as from the settings
		// page opened on denial. With the permission held, the device number replaces whatever the
		// field holds, unless a number was taken from the "phoneNumber" extra.
		super.onResume();
		if (getIntent().getStringExtra("phoneNumber") != null)
			return;

		// 전화번호 자동으로 채워주기
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (ContextCompat.checkSelfPermission(FindPasswordAskPhoneNumberActivity.this, "android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED) {
				String deviceNumber = DeviceInfo.getPhoneNumber(getApplicationContext());
				if (deviceNumber != null && deviceNumber.length() > 0) {
					phoneInput.setText(deviceNumber);
					phoneInput.setSelection(phoneInput.length());
				}
			}
		} else {
			if (ContextCompat.checkSelfPermission(FindPasswordAskPhoneNumberActivity.this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				String deviceNumber = DeviceInfo.getPhoneNumber(getApplicationContext());
				if (deviceNumber != null && deviceNumber.length() > 0) {
					phoneInput.setText(deviceNumber);
					phoneInput.setSelection(phoneInput.length());
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(IdRes.rootView));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 9001 is the request code used in onCreate; other codes are ignored.
		if (requestCode == 9001) {
			// 해당 권한을 사용자가 동의한 경우
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 전화번호 자동으로 채워주기
				String deviceNumber = DeviceInfo.getPhoneNumber(getApplicationContext());
				if (deviceNumber != null && deviceNumber.length() > 0) {
					phoneInput.setText(deviceNumber);
					phoneInput.setSelection(phoneInput.length());
				}
			}
			// 해당 권한을 사용자가 거부한 경우
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// After a denial, shouldShowRequestPermissionRationale returning false means
					// the system will not ask again, so the only route is the app's settings page.
					// A first, plain denial shows nothing.
					if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
						// 다시 묻지 않기에 체크했을 때 표시
						AlertDialogHelper.showConfirmAlert(FindPasswordAskPhoneNumberActivity.this,
								"전화번호 조회 권한동의",
								"전화번호를 불러오려면 앱 권한에 동의해주셔야 합니다. 전화번호와 인증번호 자동입력을 위한 목적 외에는 권한이 사용되지 않습니다.\n해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '전화'에 동의해 주세요.",
								"권한 설정", "취소",
								new AlertDialogHelper.DialogCallback() {
									@Override
									public void onCallbackForTwoButtonAlertDialog() {
										// Opens the settings details page for this package.
										// NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
										// page out of this task's history and the recents list.
										// Coming back triggers onResume, which fills the number if
										// the permission is now granted.
										Intent settingIntent = new Intent();
										settingIntent
												.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										settingIntent
												.addCategory(Intent.CATEGORY_DEFAULT);
										settingIntent.setData(Uri
												.parse("package:"
														+ getPackageName()));
										settingIntent
												.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										settingIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										settingIntent
												.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
										startActivity(settingIntent);
									}
								});
					}
				}
			}
		}
	}
}
