/*
 * Final step of password recovery: it reads the "phoneNumber" and "smsAuthCode" extras, validates
 * a new password entered twice, and sends it through ApiClient.findPasswordChangePassword on an
 * AsyncTask. isConfirmed blocks repeat taps while a request is pending; it is cleared on every
 * validation failure and when the task posts its result. On success the flow moves to
 * FindPasswordCompleteActivity, carrying "activityCaller". Back presses first ask for
 * confirmation, through the DialogCallback this class implements, before returning to that caller.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.SocketException;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.DrawableRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import com.seltefen.delta.AppResources.StyleRes;

public class FindPasswordChangePasswordActivity extends Activity implements
		AlertDialogHelper.DialogCallback {
	private String phoneNumber;
	private String authCode;
	private EditText newPasswordInput;
	private EditText newPasswordConfirmInput;
	private ProgressDialog progressDialog;

	/**
	 * Stays true from the tap until validation fails or the task delivers its result; the button
	 * listener returns early while it is true.
	 */
	public boolean isConfirmed;

	public void confirmClick() {
		isConfirmed = true; // 콜백을 기다리는 중이므로 중복 클릭을 막는다.

		// 키보드를 내린다.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields get a hide call, so the keyboard closes whichever one had focus.
		imm.hideSoftInputFromWindow(newPasswordInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(newPasswordConfirmInput.getWindowToken(), 0);

		String newPassword = newPasswordInput.getText().toString();
		String newPasswordConfirm = newPasswordConfirmInput.getText()
				.toString();

		// Checks run in this order: empty password, empty confirmation, length under 4, mismatch.
		// For example, "abc"/"abc" fails on length, while "abcd"/"abce" fails on the mismatch.
		if (newPassword.length() == 0) {
			AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, "", "새 비밀번호를 입력해주세요.");
			isConfirmed = false;
		} else if (newPasswordConfirm.length() == 0) {
			AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, "", "새 비밀번호를 재입력해주세요.");
			isConfirmed = false;
		} else if (newPassword.length() < 4) {
			AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, "", "새 비밀번호가 너무 짧습니다.");
			isConfirmed = false;
		} else if (!newPassword.equals(newPasswordConfirm)) {
			AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, "", "새 비밀번호가 일치하지 않습니다.");
			isConfirmed = false;
		} else { // 네트워크 통신
			// The dialog is shown before the task starts; onPostExecute dismisses it.
			progressDialog.show();

			changeTask = new ChangePasswordTask();
			changeTask.execute(newPassword);
		}
	}

	/**
	 * succeeded separates "the call threw" from "the server answered"; passwordChanged holds the
	 * server's answer, which is only meaningful when succeeded is true.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, Void> {
		boolean succeeded = false;
		boolean passwordChanged = false;

		@Override
		protected Void doInBackground(String... params) {
			// A task cancelled before it runs clears the shared reference and skips the request.
			if (isCancelled()) {
				changeTask = null;
				return null;
			}

			try {
				passwordChanged = ApiClient
						.findPasswordChangePassword(phoneNumber, authCode,
								params[0]);
				// Reached only when the call returns normally; any exception leaves succeeded
				// false, which onPostExecute reports as a connection problem.
				succeeded = true;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The shared reference and the progress dialog are cleared even for a cancelled task,
			// before the cancellation check returns.
			changeTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (isCancelled())
				return;

			// 비밀번호를 바꿀 수 없는 상황
			if (!succeeded) {
				AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				isConfirmed = false;
				return;
			}

			// 통신 결과를 받아서 처리한다.
			if (passwordChanged == true) {
				Intent intent = new Intent(
						getApplicationContext(),
						FindPasswordCompleteActivity.class);
				intent.putExtra("activityCaller", getIntent()
						.getStringExtra("activityCaller"));
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_right,
						AnimRes.multi_out_left);
				finish();
			} else {
				// The server refused the change; the alert shows whatever text
				// ApiClient.errorMessage holds.
				AlertDialogHelper.showAlert(FindPasswordChangePasswordActivity.this, "에러", ApiClient.errorMessage);
			}

			isConfirmed = false;
		}
	}

	/**
	 * Static, so the reference is shared by every instance of this activity; onDestroy cancels an
	 * unfinished task through it.
	 */
	private static ChangePasswordTask changeTask;

	@Override
	public void onBackPressed() {
		// Back never leaves directly: the confirm dialog is given this activity as its callback,
		// so the positive button runs onCallbackForTwoButtonAlertDialog.
		AlertDialogHelper.showConfirmAlert(FindPasswordChangePasswordActivity.this, "비밀번호 변경", "비밀번호 변경이 완료되지 않았습니다. 지금 뒤로 가시면 앞선 인증절차를 다음에 다시 진행하셔야 합니다.\n정말로 뒤로 가시겠습니까?", "뒤로가기", "취소", this);
	}

	@Override
	public void onCallbackForTwoButtonAlertDialog() {
		// Same navigation as the other back handlers: an empty "activityCaller" finishes, and any
		// other value restarts that class.
		if (getIntent().getStringExtra("activityCaller").equals(""))
			finish();
		else {
			try {
				Intent intent = new Intent(
						getApplicationContext(),
						Class.forName(getIntent()
								.getStringExtra("activityCaller")));
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_left,
						AnimRes.multi_out_right);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_find_password_change_password);
		
		Intent i = getIntent();
		phoneNumber = i.getStringExtra("phoneNumber");
		authCode = i.getStringExtra("smsAuthCode");

		newPasswordInput = (EditText) findViewById(IdRes.password_new);
		newPasswordConfirmInput = (EditText) findViewById(IdRes.password_new_confirm);

		// 뒤로가기 버튼
		findViewById(IdRes.actionbar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(IdRes.actionbar_title).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// 확인 버튼
		final TextView changeButton = (TextView) findViewById(IdRes.btn_change_password);
		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pressed background is set on every tap, including ones ignored while a
				// request is pending.
				changeButton.setBackgroundResource(DrawableRes.btn_red_pressed);
				if (isConfirmed)
					return;
				confirmClick();
			}
		});

		// Created here so it exists before any tap can reach confirmClick, which shows it.
		progressDialog = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");

		isConfirmed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

		if (progressDialog.isShowing())
			progressDialog.dismiss();

		// Cancelling an unfinished task means AsyncTask will not call its onPostExecute, so no
		// dialog or navigation runs against this destroyed screen.
		if (changeTask != null && changeTask.getStatus() != AsyncTask.Status.FINISHED) {
			changeTask.cancel(true);
			changeTask = null;
		}

		System.gc();
	}
}
