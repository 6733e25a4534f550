/*
 * Confirms by SMS the phone number entered on the previous screen and turns the server's answer
 * into the found account ID. On a fresh start it calls ApiClient.findID through FindIdTask, starts
 * the SMS Retriever and registers SMSBroadcastReceiver, so an incoming message fills the code
 * field through onReceiveVerifySMS. The send button runs SmsVerifyTask with the typed code; the
 * result either opens the completion screen with the ID or reports the error. The isVerifying flag
 * is shared by the button, the back key, the SMS callback and the task, and blocks them while a
 * check is running. A retry prompt appears 30 seconds after a request unless a code arrives or
 * verification starts first.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.net.SocketException;

public class FindIDConfirmSMSActivity extends Activity implements SMSBroadcastReceiver.SmsListener {
	public static final String TAG = FindIDConfirmSMSActivity.class.getSimpleName();
	/**
	 * Taken from the intent extra; when it is null, no lookup is made and a status message is
	 * shown instead.
	 */
	private String phoneNumber;
	private EditText codeInput;
	private TextView statusText;
	private TextView sendButton;
	/**
	 * Set to true on a send tap. It is reset on failure, and stays true on success while the
	 * screen is switching.
	 */
	public boolean isVerifying;
	/**
	 * Static, so the reference outlives this instance. Each task clears its field when it
	 * finishes, and onDestroy cancels one that is still running.
	 */
	private static FindIdTask findIdTask;
	private static SmsVerifyTask smsVerifyTask;
	private SMSBroadcastReceiver smsReceiver;
	/**
	 * Guards unregisterReceiver, which must only run after a successful registration.
	 */
	private boolean receiverRegistered = false;

	private final Handler handler = new Handler();
	/**
	 * Posted 30000 ms (30 s) after a request; it reveals the retry message and button. Sending a
	 * code or receiving an SMS removes the pending post.
	 */
	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/* Show retry button */
					findViewById(AppResources.IdRes.verify_phone_retry).setVisibility(View.VISIBLE);
					findViewById(AppResources.IdRes.verify_phone_button_retry).setVisibility(View.VISIBLE);
				}
			});
		}
	};

	/**
	 * Forwards both the phone number and the found ID; the completion screen highlights the ID.
	 */
	private void openCompleteScreen(String nokDtl2) {
		/* 아이디 찾기 완료 화면으로 이동하기. */
		Intent intent = new Intent(getApplicationContext(), FindIDCompleteActivity.class);
		intent.putExtra("phoneNumber", phoneNumber);
		intent.putExtra("foundId", nokDtl2);
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

		finish();
	}

	private void requestFindId() {
		if (phoneNumber == null) {
			statusText.setText("개통된 폰이 아닙니다.");
			return;
		}
		findIdTask = new FindIdTask();
		findIdTask.execute();
	}

	/**
	 * The flag "requested" stays false when the call throws, which leads to the network alert.
	 * Otherwise "found" picks the outcome: false opens the completion screen with
	 * ApiClient.errorMessage, and true leaves the user here to enter the code.
	 */
	private class FindIdTask extends AsyncTask<Void, Void, Void> {
		boolean found = false;
		boolean requested = false;

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) {
				findIdTask = null;
				return null;
			}

			try {
				found = ApiClient.findID(phoneNumber);
				requested = true;

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e ) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The static reference is cleared before the cancel check, so it is cleared on every
			// path.
			findIdTask = null;

			if (isCancelled()) {
				return;
			}

			if (!requested) {
				AlertDialogHelper.showAlert(FindIDConfirmSMSActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			} else if (!found) {
				/* 완료 화면에 오류 내용 표시하기. */
				Intent intent = new Intent(getApplicationContext(), FindIDCompleteActivity.class);
				intent.putExtra("phoneNumber", phoneNumber);
				intent.putExtra("nokDtl", ApiClient.errorMessage);
				startActivity(intent);
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

				finish();
			}
		}
	}

	/**
	 * "verified" means the server call returned without an exception; only a non-null verifiedId
	 * counts as success.
	 */
	private class SmsVerifyTask extends AsyncTask<String, Void, Void> {
		String verifiedId = null;
		boolean verified = false;

		@Override
		protected Void doInBackground(String... params) {
			if (isCancelled()) {
				smsVerifyTask = null;
				return null;
			}

			String verifiedId = null;
			try {
				verifiedId = ApiClient.findIDCheckSMS(phoneNumber, params[0]);
				verified = true;
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Copies the local result into the field that onPostExecute reads on the main thread.
			this.verifiedId = verifiedId;

			if (verifiedId != null) {
				// Keeping isVerifying true on success blocks back presses and SMS input until
				// openCompleteScreen finishes this activity.
				isVerifying = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			smsVerifyTask = null;

			if (isCancelled()) {
				return;
			}

			// There are three outcomes: a network failure or a rejected code re-enables the button
			// and shows an alert, and a verified ID opens the completion screen.
			if (!verified) {
				AlertDialogHelper.showAlert(FindIDConfirmSMSActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableRes.btn_blue);
			}else if (verifiedId != null) {
				openCompleteScreen(verifiedId);
			} else {
				statusText.setText(ApiClient.errorMessage);
				AlertDialogHelper.showAlert(FindIDConfirmSMSActivity.this, "에러", ApiClient.errorMessage);
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableRes.btn_blue);
			}
		}
	}

	/**
	 * The caller has already set isVerifying and the pressed background. An empty code resets both
	 * so the user can tap again.
	 */
	void verifyCode() {
		if (codeInput.getText().toString().length() == 0) {
			AlertDialogHelper.showAlert(FindIDConfirmSMSActivity.this, "",
					"인증코드를 입력해주세요.");
			isVerifying = false;
			sendButton.setBackgroundResource(AppResources.DrawableRes.btn_blue);
			return;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(codeInput.getWindowToken(),0);

		// Once a code is sent, the retry prompt is no longer scheduled.
		handler.removeCallbacks(retryRunnable);
		statusText.setText("잠시 기다려주세요.");

		smsVerifyTask = new SmsVerifyTask();
		smsVerifyTask.execute(codeInput.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a verification is running, so the task's result is not lost to a
		// screen switch.
		if (isVerifying) {
			return;
		}

		/* 전화번호 입력 화면으로 돌아가기. */
		Intent intent = new Intent(getApplicationContext(), FindIDAskPhoneNumberActivity.class);
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!AppResources.BuildFlags.RELEASE) {
			if (savedInstanceState != null) {
				Log.i("Touching", "savedInstanceState in FindIDConfirmSMSActivity");
				Toast.makeText(getApplicationContext(), "savedInstanceState", Toast.LENGTH_SHORT).show();
			}
		}

		/* Get extras from intent */
		phoneNumber = getIntent().getStringExtra("phoneNumber");

		setContentView(AppResources.LayoutRes.activity_find_id_confirm_sms);

		/* back button */
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		/* Initialize. */
		codeInput = (EditText)findViewById(AppResources.IdRes.verify_phone_number);

		sendButton = (TextView)findViewById(AppResources.IdRes.verify_phone_button_send);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores repeated taps while a check is running.
				if (!isVerifying) {
					isVerifying = true;
					sendButton.setBackgroundResource(AppResources.DrawableRes.btn_blue_pressed);

					verifyCode();
				}
			}
		});

		/* Retry button */
		((TextView)findViewById(AppResources.IdRes.verify_phone_button_retry)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Hide retry button */
				findViewById(AppResources.IdRes.verify_phone_retry).setVisibility(View.INVISIBLE);
				findViewById(AppResources.IdRes.verify_phone_button_retry).setVisibility(View.INVISIBLE);

				// Hiding the prompt and posting it again restarts the 30-second wait for the new
				// request.
				handler.postDelayed(retryRunnable, 30000);

				/* Request again. */
				requestFindId();
			}
		});

		statusText = (TextView)findViewById(AppResources.IdRes.verify_phone_msg);

		isVerifying = false;

		// Initialize AsyncTasks
		findIdTask = new FindIdTask();
		smsVerifyTask = new SmsVerifyTask();

		smsReceiver = new SMSBroadcastReceiver();
		smsReceiver.addListener(this);
		// Start Retriever to receive SMS.
		Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				Log.d(TAG, "onSuccess");
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Log.d(TAG, "onFailure");
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
		// Only senders holding SmsRetriever.SEND_PERMISSION can deliver the broadcast. The
		// exported flag lets the system-side sender reach it.
		registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
		receiverRegistered = true;

		// A fresh start makes the lookup and schedules the retry prompt. A recreated activity
		// makes no new request and shows the prompt at once.
		if (savedInstanceState == null) {
			if (phoneNumber != null) {
				requestFindId();
			}
			handler.postDelayed(retryRunnable, 30000);
		} else {
			handler.post(retryRunnable);
		}
	}

	@Override
	protected void onDestroy() {
		/* unregister the sms receiver */
		if (receiverRegistered) {
			// Unregistering here pairs with the registration in onCreate and keeps the receiver
			// from outliving the activity.
			unregisterReceiver(smsReceiver);
			receiverRegistered = false;
		}
		handler.removeCallbacks(retryRunnable);
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));

		/* finish background threads if any */
		if (findIdTask != null && findIdTask.getStatus() != AsyncTask.Status.FINISHED) {
			findIdTask.cancel(true);
			findIdTask = null;
		}
		if (smsVerifyTask != null && smsVerifyTask.getStatus() != AsyncTask.Status.FINISHED) {
			smsVerifyTask.cancel(true);
			smsVerifyTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onReceiveVerifySMS(String message) {
		// Ignored while a check is running, so an arriving SMS cannot change the code already
		// being verified.
		if (isVerifying) {
			/* Already verifying */
			return;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(codeInput.getWindowToken(),0);

		handler.removeCallbacks(retryRunnable);
		// The received text is placed in the field as given; the user still taps send to verify
		// it.
		codeInput.setText(message);
		codeInput.setSelection(codeInput.length());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
