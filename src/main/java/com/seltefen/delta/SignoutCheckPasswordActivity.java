/*
 * Pressing Next hides the keyboard, rejects an empty password, shows the progress dialog and
 * starts a CheckPasswordTask, which signs in with the stored login id and the typed password on a
 * background thread. When it returns, the task clears the static checkTask and dismisses the
 * dialog, then either shows an alert or saves the new token and moves on. The static checkTask
 * allows only one check at a time and is cleared both when the task ends and when the screen is
 * destroyed.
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

import app.res.AnimRes;
import app.res.LayoutRes;
import app.res.TextResourceIds;
import app.res.ViewIds;

/**
 * Asks an ID account for its password before account deletion. The password is checked by signing
 * in again, and only then SignoutActivity opens.
 */
public class SignoutCheckPasswordActivity extends Activity {

	private EditText passwordInput;
	private ProgressDialog progressDialog;

	/**
	 * Static so that onDestroy can cancel a request that is still running.
	 */
	private static CheckPasswordTask checkTask;

	@Override
	public void onBackPressed() {
		finish();
		// Back slides out to the right, the reverse of the forward transition used when
		// SignoutActivity opens.
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_signout_check_password);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		findViewById(ViewIds.actionbar_back).setOnClickListener(back);
		findViewById(ViewIds.actionbar_title).setOnClickListener(back);

		passwordInput = (EditText) findViewById(ViewIds.password_current);

		findViewById(ViewIds.signout_btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a check is still running is ignored, so the server gets one sign-in
				// at a time.
				if (checkTask != null) return;

				// The keyboard closes before either outcome, so it is also gone when the
				// empty-password alert appears.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

				String password = passwordInput.getText().toString();
				if (password.length() == 0) {
					AlertDialogHelper.showAlert(SignoutCheckPasswordActivity.this, "", "비밀번호를 입력해주세요.");
					return;
				}
				// progressDialog is only created at the end of onCreate, which is safe because a
				// click can only come after onCreate has returned.
				progressDialog.show();
				checkTask = new CheckPasswordTask(password);
				checkTask.execute();
			}
		});

		progressDialog = new ProgressDialog(this, TextResourceIds.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		passwordInput = null;

		MainActivity.releaseViewTree(findViewById(ViewIds.rootView));

		if (progressDialog.isShowing()) progressDialog.dismiss();

		// A cancelled AsyncTask never reaches onPostExecute, so checkTask is cleared here instead.
		if (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED) {
			checkTask.cancel(true);
		}
		checkTask = null;
	}

	private class CheckPasswordTask extends AsyncTask<Void, Void, Void> {
		final String password;
		boolean succeeded = false;
		boolean matched = false;

		CheckPasswordTask(String password) {
			this.password = password;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// succeeded means the call returned, and matched holds the server's answer.
			try {
				// Any exception, such as a network failure, leaves succeeded false and gives the
				// connection alert.
				matched = ApiClient.logIn(MyApplication.getLoginId(), password);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so after a failed check Next can be pressed again.
			checkTask = null;
			if (progressDialog.isShowing()) progressDialog.dismiss();

			if (!succeeded) {
				AlertDialogHelper.showAlert(SignoutCheckPasswordActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (!matched) {
				AlertDialogHelper.showAlert(SignoutCheckPasswordActivity.this, "에러", ApiClient.errorMessage);
				return;
			}

			// Signing in gave a new token, which the app keeps from now on.
			MyApplication.setToken(ApiClient.getToken());

			startActivity(new Intent(getApplicationContext(), SignoutActivity.class));
			overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
			// This screen finishes, so Back from SignoutActivity does not return to the password
			// screen.
			finish();
		}
	}
}
