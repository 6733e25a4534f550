/*
 * Collects an ID, a password and its confirmation, checks them locally, and submits a sign-up
 * request on a background task. Typing in the ID field debounces a server availability check. Each
 * edit cancels the pending runnable and any running CheckIdTask, then schedules a fresh check one
 * second later for IDs of four or more characters. The register button runs local checks, sets
 * isConfirmed, shows the progress dialog and starts SignUpTask. SignUpTask's onPostExecute
 * dismisses the dialog and either stores the new session and opens ProfileActivity, or shows an
 * alert and re-enables the button. The ID-valid flag and the two agreement flags survive
 * recreation through onSaveInstanceState and onCreate.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.DrawableRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import com.seltefen.delta.AppResources.StyleRes;

public class RegisterActivity extends Activity {
	public static final String ID = "ID (4자 이상)";
	public static final String PASSWORD = "비밀번호 (4자 이상)";
	public static final String PASSWORD_CONFIRM = "비밀번호 확인";
	private EditText idInput;
	private EditText passwordInput;
	private EditText passwordConfirmInput;
	private ImageView idValidIcon;
	private ImageView termsCheckbox;
	private ImageView policyCheckbox;
	/**
	 * Each of these flags is kept in step with the image shown by its matching icon view.
	 */
	private boolean idValid;
	private boolean termsChecked;
	private boolean policyChecked;
	private TextView registerButton;
	private ProgressDialog progressDialog;
	/**
	 * True from the moment a sign-up request starts until it fails, so repeated taps are ignored
	 * while a request is in flight.
	 */
	public boolean isConfirmed;
	private SignUpTask signUpTask;
	private CheckIdTask checkIdTask;
	/**
	 * Debounce delay in milliseconds: if the user types four characters and then stops, one check
	 * runs one second after the last keystroke.
	 */
	private final int delayMillis = 1000;
	/**
	 * Created on the main thread during construction, so checkIdRunnable also runs there, which is
	 * where the AsyncTask is started from.
	 */
	private final Handler handler = new Handler();
	// Checks the ID on the server once typing has paused
	private final Runnable checkIdRunnable = new Runnable() {
		@Override
		public void run() {
			// A new task is built on each run because an AsyncTask instance can be executed only
			// once.
			checkIdTask = new CheckIdTask();
			checkIdTask.execute(idInput.getText().toString());
		}
	};

	@Override
	public void onBackPressed() {
		// Back returns to the guide screen on its last page, and finish() keeps this screen off
		// the back stack.
		Intent intent = new Intent(getApplicationContext(), TouchingGuideActivity.class);
		intent.putExtra("showLastPage", true);
		startActivity(intent);
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_register);

		idInput = (EditText) findViewById(IdRes.register_id);
		idInput.setHint(ID);

		passwordInput = (EditText) findViewById(IdRes.register_password);
		passwordInput.setHint(PASSWORD);

		passwordConfirmInput = (EditText) findViewById(IdRes.register_password_confirm);
		passwordConfirmInput.setHint(PASSWORD_CONFIRM);

		idValidIcon = (ImageView) findViewById(IdRes.register_id_valid);

		termsCheckbox = (ImageView) findViewById(IdRes.register_checkbox_terms);
		termsCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTerms();
			}
		});

		policyCheckbox = (ImageView) findViewById(IdRes.register_checkbox_policy);
		policyCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePolicy();
			}
		});

		registerButton = (TextView) findViewById(IdRes.register_button_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows its alert and stops. Lengths
				// count characters, so a three-character ID fails here.
				if (idInput.getText().length() < 4) {
					AlertDialogHelper.showAlert(RegisterActivity.this, "아이디 확인", "아이디가 너무 짧습니다.");
					return;
				}
				if (passwordInput.getText().length() < 4) {
					AlertDialogHelper.showAlert(RegisterActivity.this, "비밀번호 확인", "비밀번호가 너무 짧습니다.");
					return;
				}
				// The password and its confirmation must match exactly, character for character.
				if (!passwordInput.getText().toString()
						.equals(passwordConfirmInput.getText().toString())) {
					AlertDialogHelper.showAlert(RegisterActivity.this, "비밀번호 확인", "비밀번호가 일치하지 않습니다.");
					return;
				}
				if (!termsChecked || !policyChecked) {
					AlertDialogHelper.showAlert(RegisterActivity.this, "약관 동의", "이용약관 및 개인정보 취급방침에 동의해 주세요.");
					return;
				}
				// Guard against a second submit while the first request is still pending.
				if (isConfirmed) {
					return;
				}
				isConfirmed = true;
				// The pressed background stays until a failed request restores the normal one.
				registerButton.setBackgroundResource(DrawableRes.btn_blue_pressed);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using each field's window token before the progress
				// dialog appears.
				imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordConfirmInput.getWindowToken(), 0);
				// progressDialog is created near the end of onCreate, before any click can reach
				// this handler.
				progressDialog.show();
				signUpTask = new SignUpTask();
				// The ID and password arrive in SignUpTask as params[0] and params[1].
				signUpTask.execute(idInput.getText().toString(),
						passwordInput.getText().toString());
			}
		});

		SpannableStringBuilder spannable = new SpannableStringBuilder(
				"이용약관에 동의합니다.");
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
				intent.putExtra("url", "http://www.service.example/m/terms.html");
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
			}
		}, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView text = (TextView) findViewById(IdRes.register_terms);
		text.setText(spannable);
		// LinkMovementMethod is needed for a ClickableSpan to receive taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder spannable2 = new SpannableStringBuilder(
				"개인정보 취급방침에 동의합니다.");
		spannable2.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
				intent.putExtra("url", "http://www.service.example/m/privacy.html");
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
			}
		}, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView text2 = (TextView) findViewById(IdRes.register_policy);
		text2.setText(spannable2);
		text2.setMovementMethod(LinkMovementMethod.getInstance());

		if (savedInstanceState != null) {
			if (!BuildFlags.RELEASE) {
				Log.i("Touching", "savedInstanceState in RegisterActivity");
				Toast.makeText(getApplicationContext(), "savedInstanceState", Toast.LENGTH_SHORT).show();
			}

			// The keys must match those written in onSaveInstanceState, and the icons are then
			// redrawn for any flag that is true.
			idValid = savedInstanceState.getBoolean("tagId");
			termsChecked = savedInstanceState.getBoolean("tagTerms");
			policyChecked = savedInstanceState.getBoolean("tagPolicy");

			if (idValid) {
				idValidIcon.setImageResource(DrawableRes.id_valid);
			}
			if (termsChecked) {
				termsCheckbox.setImageResource(DrawableRes.checkbox_on);
			}
			if (policyChecked) {
				policyCheckbox.setImageResource(DrawableRes.checkbox_on);
			}
		}

		idInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit drops the scheduled check and cancels the in-flight one, so only the
				// last pause in typing reaches the server.
				handler.removeCallbacks(checkIdRunnable);
				if (checkIdTask != null) {
					checkIdTask.cancel(true);
				}
				// IDs shorter than four characters get the invalid icon at once, with no server
				// call.
				if (s.length() < 4) {
					idValidIcon.setImageResource(DrawableRes.id_invalid);
				} else {
					handler.postDelayed(checkIdRunnable, delayMillis);
				}
			}
		});

		// One dialog is created here and reused for every submit.
		progressDialog = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		signUpTask = new SignUpTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback and cancelling the task stop a check from touching views after the
		// activity is destroyed.
		handler.removeCallbacks(checkIdRunnable);
		if (checkIdTask != null) {
			checkIdTask.cancel(true);
		}
		MainActivity.releaseViewTree(findViewById(IdRes.rootView));
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The task held in signUpTask is cancelled only if it has not finished.
		if (signUpTask != null && signUpTask.getStatus() != AsyncTask.Status.FINISHED) {
			signUpTask.cancel(true);
			signUpTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void toggleTerms() {
		// Each tap flips the flag and swaps the checkbox image together.
		if (!termsChecked) {
			termsCheckbox.setImageResource(DrawableRes.checkbox_on);
			termsChecked = true;
		} else {
			termsCheckbox.setImageResource(DrawableRes.checkbox_off);
			termsChecked = false;
		}
	}

	private void togglePolicy() {
		if (!policyChecked) {
			policyCheckbox.setImageResource(DrawableRes.checkbox_on);
			policyChecked = true;
		} else {
			policyCheckbox.setImageResource(DrawableRes.checkbox_off);
			policyChecked = false;
		}
	}

	/**
	 * Any exception leaves idAvailable false, so a failed check shows the invalid icon.
	 */
	private class CheckIdTask extends AsyncTask<String, Void, Void> {
		boolean idAvailable = false;

		@Override
		protected Void doInBackground(String... params) {
			try {
				idAvailable = ApiClient.checkIdValid(params[0]);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A task that was cancelled by a newer edit or by onDestroy leaves the icon alone.
			if (isCancelled()) {
				return;
			}
			if (idAvailable) {
				idValidIcon.setImageResource(DrawableRes.id_valid);
				idValid = true;
			} else {
				idValidIcon.setImageResource(DrawableRes.id_invalid);
				idValid = false;
			}
		}
	}

	/**
	 * requestDone separates a failed connection (false) from a server refusal (true with signedUp
	 * false).
	 */
	private class SignUpTask extends AsyncTask<String, Void, Void> {
		String userId;
		String userPassword;
		boolean signedUp = false;
		boolean requestDone = false;

		@Override
		protected Void doInBackground(String... params) {
			userId = params[0];
			userPassword = params[1];
			// If the task was cancelled before starting, it clears the field and skips the
			// request.
			if (isCancelled()) {
				signUpTask = null;
				return null;
			}
			try {
				signedUp = ApiClient.signUp(userId, userPassword);
				// This is reached only when signUp returned without throwing. signedUp holds the
				// server's answer.
				requestDone = true;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The reference is cleared first so that onDestroy does not try to cancel a task that
			// has already finished.
			signUpTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (isCancelled()) {
				return;
			}
			// On a connection failure an alert is shown, and isConfirmed and the button are reset
			// so the user can retry.
			if (!requestDone) {
				AlertDialogHelper.showAlert(RegisterActivity.this, null, "인터넷 연결이 불안정합니다.\r\n" +
						"잠시 후에 다시 시도해주세요.");
				isConfirmed = false;
				registerButton.setBackgroundResource(DrawableRes.btn_blue);
				return;
			}
			if (signedUp) {
				MyApplication.setUserId(userId);
				// The token is read from ApiClient after signUp succeeds. The other session fields
				// are reset to empty strings and the local database is cleared.
				MyApplication.setToken(ApiClient.getToken());
				MyApplication.setFbUserId("");
				MyApplication.setPhoneNumber("");
				MyApplication.setFcmToken("");
				MyApplication.clearLocalDatabase();

				Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
				// finish() keeps the back button from returning to this screen after a successful
				// sign-up.
				finish();
			} else {
				// The alert text is the error message that ApiClient kept from the refused
				// request.
				AlertDialogHelper.showAlert(RegisterActivity.this, "가입 에러", ApiClient.errorMessage);
				isConfirmed = false;
				registerButton.setBackgroundResource(DrawableRes.btn_blue);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys are read back in onCreate when the activity is recreated.
		outState.putBoolean("tagId", idValid);
		outState.putBoolean("tagTerms", termsChecked);
		outState.putBoolean("tagPolicy", policyChecked);
	}
}
