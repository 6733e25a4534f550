/*
 * Collects an id and password, runs the login request off the main thread, and on success stores
 * the session and moves on to profile setup or phone verification. confirmClick validates the
 * input, shows the progress dialog and starts LoginTask. LoginTask's onPostExecute dismisses the
 * dialog and then either reports a failure or calls completeLogin. The isConfirmed flag is shared
 * by the click handler, confirmClick, LoginTask and completeLogin, and it blocks a second request
 * while one is pending. Back, find-id and find-password each open another activity and finish this
 * one.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.SocketException;

public class LoginDialogActivity extends Activity
{
	private ProgressDialog progressDialog;
	private EditText idEditText, passwordEditText;
	/**
	 * Set true by a confirmed click and cleared when validation fails or the request ends, so the
	 * button handler ignores clicks in between.
	 */
	public boolean isConfirmed;
	private LoginTask loginTask;
	public static final String ID = "아이디";
	public static final String PASSWORD = "비밀번호";

	/**
	 * Back reopens the guide with showLastPage set, plays a left-to-right transition and finishes
	 * this activity.
	 */
	@Override
	public void onBackPressed()
	{
		Intent i = new Intent(getApplicationContext(), TouchingGuideActivity.class);
		i.putExtra("showLastPage", true);
		startActivity(i);
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		finish();
	}
	/**
	 * Receives the id and password as its two parameters. requestDone tells a request that failed
	 * from a login the server rejected: an exception leaves requestDone false, while a rejection
	 * leaves requestDone true and loginSucceeded false.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void>
	{
		boolean requestDone = false, loginSucceeded = false;
		String userId, password;
		@Override
		protected Void doInBackground(String... params)
		{
			// If the task was cancelled before running, it clears the outer reference and skips
			// the network call.
			if(isCancelled())
			{
				loginTask = null;
				return null;
			}
			try
			{
				userId = params[0];
				password = params[1];
				loginSucceeded = ApiClient.logIn(userId, password);
				// Reached only after logIn returns, so any exception leaves this false and
				// onPostExecute shows the connection alert.
				requestDone = true;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void dummy)
		{
			// Clearing the reference first means onDestroy finds no task left to cancel.
			loginTask = null;
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			if(isCancelled())
				return;
			if(!requestDone)
			{
				AlertDialogHelper.showAlert(LoginDialogActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				isConfirmed = false;
				return;
			}
			// On success the userId stored by doInBackground is used. On rejection the message
			// shown is whatever ApiClient.errorMessage holds after logIn returned.
			if(loginSucceeded)
				completeLogin(userId);
			else
				AlertDialogHelper.showAlert(LoginDialogActivity.this, "로그인 실패", ApiClient.errorMessage);
			isConfirmed = false;
		}
	}
	/**
	 * Stores the id and the token ApiClient now holds, blanks the other per-account values and
	 * clears the local database. It then opens ProfileActivity when ApiClient.needProfile is set,
	 * and phone verification otherwise.
	 */
	private void completeLogin(String userId)
	{
		MyApplication.setUserId(userId);
		MyApplication.setToken(ApiClient.getToken());
		MyApplication.setFbUserId("");
		MyApplication.setPhoneNumber("");
		MyApplication.setFcmToken("");
		MyApplication.clearLocalDatabase();
		// Set before leaving so that clicks arriving during the transition are ignored by the
		// button handler.
		isConfirmed = true;
		startActivity(ApiClient.needProfile ? new Intent(getApplicationContext(),
				ProfileActivity.class) : new Intent(getApplicationContext(),
				VerifyPhoneNumberActivityFirst.class));
		
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
		finish();
	}
	/**
	 * Relies on progressDialog, which onCreate creates. The id is trimmed but the password is not,
	 * so "  abc " is sent as "abc" while spaces in a password count. An empty field shows an alert
	 * and clears the flag so the user can retry.
	 */
	public void confirmClick()
	{
		isConfirmed = true;
		String userId = idEditText.getText().toString().trim(), password = passwordEditText.getText().toString();
		if(userId.length() == 0)
		{
			AlertDialogHelper.showAlert(this, "", "아이디를 입력해주세요.");
			isConfirmed = false;
			return;
		}
		if(password.length() == 0)
		{
			AlertDialogHelper.showAlert(this, "", "비밀번호를 입력해주세요.");
			isConfirmed = false;
			return;
		}
		// Hides the keyboard for either field before the progress dialog appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(idEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
		progressDialog.show();
		loginTask = new LoginTask();
		loginTask.execute(userId, password);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_login_dialog);
		
		idEditText = (EditText) findViewById(AppResources.ViewIds.login_dialog_id);
		passwordEditText = (EditText) findViewById(AppResources.ViewIds.login_dialog_password);
		idEditText.setHint(ID);
		// Prefills the id only when a login id is stored and the FbUserId value is empty. onResume
		// applies the same test to move focus to the password field.
		if(!MyApplication.getLoginId().equals("") && MyApplication.getFbUserId().equals(""))
			idEditText.setText(MyApplication.getLoginId());
		passwordEditText.setHint(PASSWORD);
		final TextView loginButton = (TextView) findViewById(AppResources.ViewIds.login_dialog_button_login);
		loginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// The pressed background is applied even when the click is then ignored.
				loginButton.setBackgroundResource(AppResources.DrawableResources.btn_red_pressed);
				if(isConfirmed)
					return;
				confirmClick();				
			}
		});
		TextView findIdButton = (TextView) findViewById(AppResources.ViewIds.login_dialog_find_id);
		findIdButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), FindIDAskPhoneNumberActivity.class);
				startActivity(i);
				
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				finish();
			}
		});
		TextView findPasswordButton = (TextView) findViewById(AppResources.ViewIds.login_dialog_find_password);
		findPasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), FindPasswordAskPhoneNumberActivity.class);
				// toString() on a Class gives "class com.seltefen.delta.LoginDialogActivity".
				// Removing "class " leaves the fully qualified name.
				i.putExtra("activityCaller", LoginDialogActivity.this.getClass().toString().replace("class ", ""));
				startActivity(i);
				
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				finish();
			}
		});
		
		// Created at the end of onCreate, but still before any click can reach confirmClick.
		progressDialog = new ProgressDialog(this, AppResources.TextResourceIds.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		isConfirmed = false;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(AppResources.ViewIds.rootView));
		// Dismisses a dialog that is still showing when the screen goes away.
		if((progressDialog != null) && (progressDialog.isShowing()))
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		// An unfinished task is cancelled with interruption, so its onPostExecute does not run
		// against this destroyed activity.
		if((loginTask != null) && (loginTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			loginTask.cancel(true);
			loginTask = null;
		}
		System.gc();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!MyApplication.getLoginId().equals("") && MyApplication.getFbUserId().equals(""))
		{
			findViewById(AppResources.ViewIds.login_dialog_password).requestFocus();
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
}
