package com.seltefen.delta;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.AnimRes;
import app.res.DeviceInfo;
import app.res.DrawableResources;
import app.res.LayoutRes;
import app.res.ViewIds;

/**
 * First step of phone verification: asks for the number, filled in from the device when the phone
 * permission is granted. After the user confirms it, VerifyPhoneNumberActivitySecond requests the
 * SMS for it.
 */
public class VerifyPhoneNumberActivityFirst extends Activity implements VerifyPhoneDialog.VerifyConfirmListener {

	private EditText phoneInput;
	private TextView sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_verify_phone_number_first);

		phoneInput = (EditText) findViewById(ViewIds.verify_phone_number);

		// Android 11 (R) and later expose the device number under READ_PHONE_NUMBERS, older
		// versions under READ_PHONE_STATE. onResume fills the field once it is granted.
		if (ContextCompat.checkSelfPermission(this, phonePermission()) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{phonePermission()}, 9001);
		}

		sendButton = (TextView) findViewById(ViewIds.verify_phone_button_send);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = phoneInput.getText().toString();
				// Only input of at least 10 characters that begins with "01" is accepted, as on
				// the find-ID screen.
				if ((input.length() >= 10) && input.startsWith("01")) {
					VerifyPhoneDialog dialog = new VerifyPhoneDialog();
					dialog.setPhoneNumber(input);
					dialog.setType(VerifyPhoneDialog.TYPE_SEND);
					dialog.setOnConfirmListener(VerifyPhoneNumberActivityFirst.this);
					dialog.show(getFragmentManager(), "verifyPhoneNumberDialogFragmentSend");
				} else {
					AlertDialogHelper.showAlert(VerifyPhoneNumberActivityFirst.this,
							"전화번호를 확인해주세요.", "유효한 핸드폰 번호가 아닙니다.");
				}
			}
		});
	}

	private static String phonePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Manifest.permission.READ_PHONE_NUMBERS;
		}
		return Manifest.permission.READ_PHONE_STATE;
	}

	/**
	 * Fills in the device's number when the permission is granted and the field is still empty,
	 * so a number the user typed is kept.
	 */
	private void fillPhoneNumber() {
		if (phoneInput.length() > 0) return;
		if (ContextCompat.checkSelfPermission(this, phonePermission()) != PackageManager.PERMISSION_GRANTED) return;

		String phone = DeviceInfo.getPhoneNumber(getApplicationContext());
		if (phone != null && phone.length() > 0) {
			phoneInput.setText(phone);
			phoneInput.setSelection(phoneInput.length());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 9001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			fillPhoneNumber();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillPhoneNumber();
	}

	/**
	 * The user confirmed the number: the second step sends the SMS.
	 */
	@Override
	public void onConfirmPositive() {
		sendButton.setBackgroundResource(DrawableResources.btn_blue_pressed);

		Intent intent = new Intent(getApplicationContext(), VerifyPhoneNumberActivitySecond.class);
		intent.putExtra("phoneNumber", phoneInput.getText().toString());
		startActivity(intent);
		overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
		finish();
	}

	/**
	 * The user wants to correct the number, so the field takes the focus.
	 */
	@Override
	public void onConfirmNegative() {
		phoneInput.requestFocus();
		phoneInput.setSelection(phoneInput.length());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(ViewIds.rootView));
	}
}
