/*
 * Runs the change-password screen: the user enters the current password, a new one and its
 * confirmation, the input is checked locally, and the change is sent through
 * ApiClient.changePassword on a background AsyncTask. confirmClick sets isConfirmed so that later
 * taps on the change button are ignored; a failed check or the task's onPostExecute clears it
 * again. The running task is kept in a static field so that onDestroy can cancel it. The back
 * arrow, the title and the cancel button all leave through onBackPressed, which uses the same
 * slide transition.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ChangePasswordActivity extends Activity {
	
	private ProgressDialog progressDialog;
	
	private EditText currentPassword;
	private EditText newPassword;
	private EditText confirmPassword;
	
	/**
	 * Static, so it is shared by every instance of the screen; onPostExecute, a cancelled
	 * doInBackground and onDestroy each set it back to null.
	 */
	private static PasswordChangeTask changeTask;

	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * finish must come before overridePendingTransition, so that the given animations replace the
	 * default close animation.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}
	
	/**
	 * True from a change tap until the check fails or the request finishes; while true, the change
	 * button does nothing.
	 */
	public boolean isConfirmed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_change_password);
		
		currentPassword = (EditText) findViewById(IdRes.password_current);
		newPassword = (EditText) findViewById(IdRes.password_new);
		confirmPassword = (EditText) findViewById(IdRes.password_new_confirm);
		
		findViewById(IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(IdRes.actionbar_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final TextView changePasswordButton = (TextView) findViewById(IdRes.btn_change_password);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pressed background is set before the guard, so the button looks pressed even
				// when the tap is ignored.
				changePasswordButton.setBackgroundResource(DrawableRes.btn_red_pressed);
				if (isConfirmed) return;
				confirmClick();
			}
		});
		
		final TextView cancelButton = (TextView) findViewById(IdRes.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButton.setBackgroundResource(DrawableRes.btn_gray_pressed);
				onBackPressed();
			}
		});
		
		progressDialog = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");

		isConfirmed = false;
	}
	
	/**
	 * Checks run in a fixed order and the first failure shows its alert and resets isConfirmed.
	 * For example, a new password "abc" with confirmation "abc" fails the length check (3 < 4)
	 * before equality is tested. Only when every check passes is the dialog shown and the task
	 * started, with old and new passwords as params[0] and params[1].
	 */
	public void confirmClick() {
		isConfirmed = true;
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
		
		String oldPass = currentPassword.getText().toString();
		String newPass = newPassword.getText().toString();
		String confirmPass = confirmPassword.getText().toString();
		
		if (oldPass.length() == 0) {
			AlertDialogHelper.showAlert(ChangePasswordActivity.this, "", "현재 비밀번호를 입력해주세요.");
			isConfirmed = false;
		} else if (newPass.length() == 0) {
			AlertDialogHelper.showAlert(ChangePasswordActivity.this, "", "새 비밀번호를 입력해주세요.");
			isConfirmed = false;
		} else if (confirmPass.length() == 0) {
			AlertDialogHelper.showAlert(ChangePasswordActivity.this, "", "새 비밀번호를 재입력해주세요.");
			isConfirmed = false;
		} else if (newPass.length() < 4) {
			AlertDialogHelper.showAlert(ChangePasswordActivity.this, "", "새 비밀번호가 너무 짧습니다.");
			isConfirmed = false;
		} else if (!newPass.equals(confirmPass)) {
			AlertDialogHelper.showAlert(ChangePasswordActivity.this, "", "새 비밀번호가 일치하지 않습니다.");
			isConfirmed = false;
		} else {
			progressDialog.show();
			changeTask = new PasswordChangeTask();
			changeTask.execute(oldPass, newPass);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		currentPassword = null;
		newPassword = null;
		confirmPassword = null;

		MainActivity.releaseViewTree(findViewById(IdRes.rootView));
		
		if (progressDialog.isShowing()) progressDialog.dismiss();
		progressDialog = null;
		
		// Only an unfinished task is cancelled; cancel(true) may interrupt the request thread, and
		// AsyncTask then calls onCancelled instead of onPostExecute.
		if (changeTask != null) {
		      if (changeTask.getStatus() != AsyncTask.Status.FINISHED) {
		         changeTask.cancel(true);
		         changeTask = null;
		      }
		}
		
		System.gc();
	}

	private class PasswordChangeTask extends AsyncTask<String, Void, Void> {
		
		String currentPw;
		String newPw;
		/**
		 * succeeded means the call returned without an exception; changed holds the boolean the
		 * call returned.
		 */
		boolean succeeded = false;
		boolean changed = false;
		
		@Override
		protected Void doInBackground(String... params) {
			if (this.isCancelled()) {
				changeTask = null;
				return null;
			}
			
		    try {
		    	currentPw = params[0];
		    	newPw = params[1];
		    	changed = ApiClient.changePassword(currentPw, newPw);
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
			changeTask = null;
			
			if (progressDialog.isShowing()) progressDialog.dismiss();
			if (this.isCancelled()) return;
			
			// A thrown exception leads to the connection alert; a completed call that returned
			// false leads to ApiClient.errorMessage instead.
			if (!succeeded) {
				AlertDialogHelper.showAlert(ChangePasswordActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				isConfirmed = false;
				return;
			}
			
			// Only a successful change closes the screen, through showAlertAndFinish.
			if (changed)
				AlertDialogHelper.showAlertAndFinish(ChangePasswordActivity.this, "변경 완료", "새 비밀번호로 변경되었습니다.");
			else
				AlertDialogHelper.showAlert(ChangePasswordActivity.this, "에러", ApiClient.errorMessage);
			
			isConfirmed = false;
		}
	}
}
