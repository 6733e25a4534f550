/*
 * Runs the second step of phone verification. On a fresh launch it asks the server to text a code
 * to the number passed in the launching intent, and it listens through the SMS Retriever API for
 * that code so it can fill it in. When the button is tapped it sends the typed code for
 * confirmation. Three AsyncTasks chain the server calls: asking for the SMS, confirming the code
 * and, when ApiClient reports a signed-in state, checking for an existing account whose JSON picks
 * the next screen. The isVerifying flag is shared by the click handler, the tasks, back navigation
 * and SMS auto-fill, and it blocks a second confirmation while one runs or after one succeeds.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.SocketException;

import org.json.JSONObject;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class VerifyPhoneNumberActivitySecond extends Activity implements SMSBroadcastReceiver.SmsReceiverListener, VerifyPhoneDialog.VerifyConfirmListener {
	public static final String TAG = VerifyPhoneNumberActivitySecond.class.getSimpleName();

	private SMSBroadcastReceiver smsReceiver;
	/**
	 * Lets onDestroy unregister smsReceiver only when onCreate actually registered it.
	 */
	private boolean receiverRegistered = false;
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, which is
	 * the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Builds the help dialog. If the activity is paused, the dialog is not shown through the
	 * fragment manager, because showing a fragment after state is saved can throw. It is left in
	 * confirmDialog for onResume to show and clear instead. Otherwise it is shown at once and the
	 * field is cleared.
	 */
	private final Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VerifyPhoneNumberActivitySecond.this.confirmDialog = new VerifyPhoneDialog();
                    VerifyPhoneNumberActivitySecond.this.confirmDialog.setPhoneNumber(VerifyPhoneNumberActivitySecond.this.phoneNumber);
                    VerifyPhoneNumberActivitySecond.this.confirmDialog.setType(DIALOG_TYPE_SMS);
                    VerifyPhoneNumberActivitySecond.this.confirmDialog.setOnConfirmListener(VerifyPhoneNumberActivitySecond.this);
                    if(!VerifyPhoneNumberActivitySecond.this.isPaused) {
                        VerifyPhoneNumberActivitySecond.this.confirmDialog.show(VerifyPhoneNumberActivitySecond.this.getFragmentManager(), "veryfyPhoneNumberDialogFragmentSend");
                        VerifyPhoneNumberActivitySecond.this.confirmDialog = null;
                    }
                }
            });
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent holdIntent = getIntent();
		// May be null when the extra is missing; in that case onCreate skips requestSms.
		phoneNumber = holdIntent.getStringExtra("phoneNumber");
		
		setContentView(AppResources.LayoutRes.activity_verify_phone_number_second);
		codeInput = (EditText)findViewById(AppResources.ViewIds.verify_phone_number);
		sendButton = (TextView)findViewById(AppResources.ViewIds.verify_phone_button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a confirmation is in flight or after one succeeded. Each
				// failure path in verifyCode and the tasks resets this flag and the button
				// background.
				if(!isVerifying) {
					isVerifying = true;
					sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue_pressed);
					verifyCode();
				}
			}
		});
		messageView = (TextView)findViewById(AppResources.ViewIds.verify_phone_msg);
		isVerifying = false;

		// These instances are placeholders. verifyCode and requestSms create fresh ones before
		// each execute, because an AsyncTask instance can execute only once.
		askSmsTask = new AskSmsTask();
		confirmTask = new ConfirmSmsTask();

        smsReceiver = new SMSBroadcastReceiver();
        smsReceiver.addListener(this);

        // Starts the Play services SMS Retriever, which delivers one matching message through
        // SMS_RETRIEVED_ACTION to the receiver registered below. Success and failure are only
        // logged, so the user can always type the code by hand.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "onSuccess");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure");
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SEND_PERMISSION restricts senders to holders of that permission. RECEIVER_EXPORTED is
        // required because the broadcast comes from another app's process.
        registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        receiverRegistered = true;

        // A null bundle means a fresh launch: the code is requested once, and help appears after
        // 60000 ms (one minute) unless a code is submitted or received first. On recreation the
        // SMS was already requested, so the help dialog is posted immediately instead of waiting
        // again.
        if(savedInstanceState == null) {
            if(phoneNumber != null) {
                requestSms();
            }
            handler.postDelayed(showDialogRunnable, 60000);
        }
        else {
            handler.post(showDialogRunnable);
        }
	}
	
	private static final int DIALOG_TYPE_SMS = 1;
    @Override
    public void onConfirmPositive() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","contact@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "인증번호 문의(Android)");
        String body = "인증할 전화번호를 알려주세요.\n"
                + "\n"
                + "•전화번호:";
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent, "이메일로 문의하기"));
    }
    @Override
    public void onConfirmNegative() {}

    private VerifyPhoneDialog confirmDialog;
    /**
     * Written by onPause and onResume, and read by showDialogRunnable to decide whether to show
     * the dialog now or defer it.
     */
    public boolean isPaused;
    /**
     * Stays true after a successful confirmation, so back navigation and SMS auto-fill remain
     * blocked while the next screen is launched.
     */
    public boolean isVerifying;
	private EditText codeInput;
	private TextView sendButton;
	private TextView messageView;
	private String phoneNumber;
	
	void verifyCode() {
        String code = codeInput.getText().toString();
        // An empty input never reaches the server; the flag and the button are restored so the
        // user can retry.
        if(code.length() == 0) {
            AlertDialogHelper.showAlert(this, "", "인증코드를 입력해주세요.");
            isVerifying = false;
            sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue);
            return;
        }

		InputMethodManager inputMng = 
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputMng.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
		
		// Cancels the pending help dialog so it cannot pop up over a confirmation in progress.
		handler.removeCallbacks(showDialogRunnable);
		
		messageView.setText("잠시 기다려주세요.");
		
		confirmTask = new ConfirmSmsTask();
		confirmTask.execute(codeInput.getText().toString());
	}
	
	/**
	 * Chooses the next screen from the account-check JSON. optString returns an empty string for
	 * missing keys, so each branch tests length rather than null.
	 */
	private void routeAfterCheck(JSONObject json) {
		// A non-empty login id means the user is already logged in. A server login_id takes
		// precedence over a social account when choosing which account to merge.
		if(MyApplication.getLoginId().length() > 0) {
			String loginID = json.optString("login_id");
			String socialType = json.optString("social_type");
			String socialName = json.optString("name");
			if(loginID.length() > 0) {
				Intent intent = new Intent(this, MergeAccountAuthActivity.class);
				MyApplication.setIdToMerge(loginID);
				startActivity(intent);
		        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	            finish();
				return;
			}
			else if(socialType.length() > 0) {
				Intent intent = new Intent(this, MergeAccountAuthActivity.class);
				MyApplication.setIdToMerge(socialName);
				MyApplication.setSocialTypeToMerge(socialType);
				startActivity(intent);
		        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	            finish();
				return;
			}
		}
		
		// Reached when the user is not logged in, or when neither merge key is present. For
		// example, an empty login id with social_type "x" opens LeadSocialLoginActivity with
		// socialType "x".
		String socialType = json.optString("social_type");
		String socialName = json.optString("name");
		if(socialType.length() > 0) {
			Intent intent = new Intent(this, LeadSocialLoginActivity.class);
			intent.putExtra("socialType", socialType);
			intent.putExtra("socialName", socialName);
			startActivity(intent);
            overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
            finish();
			return;
		}
		
		// Without any social account, the flow finishes like goToSplash, starting SplashService in
		// mode 1 before MainActivity.
		Intent service = new Intent(getApplicationContext(), SplashService.class);
        service.putExtra("startMode", 1);
        startService(service);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("launchFrom", "fromSplash");
        startActivity(intent);
        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
        finish();
	}
	
	private void checkExistingAccount() {
		// Stored here because CheckExistTask reads the number from MyApplication rather than from
		// this activity.
		MyApplication.setPhoneNumber(phoneNumber);
		checkTask = new CheckExistTask();
		checkTask.execute();
	}
	
	private void goToSplash() {
		MyApplication.setPhoneNumber(phoneNumber);
		Intent service = new Intent(getApplicationContext(), SplashService.class);
        service.putExtra("startMode", 1);
        startService(service);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("launchFrom", "fromSplash");
        startActivity(intent);
        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
        finish();
	}
    /////////////////////////////////////////////////////////////////////////////
    // Calling API
	private class ConfirmSmsTask extends AsyncTask<String, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible to the main thread.
		 */
		boolean verified = false;
		boolean completed = false;
		
		@Override
		protected void onPostExecute(Void result) {
			onConfirmDone(result);
		}
		
		@Override
		protected Void doInBackground(String... args) {
			if(isCancelled()) {
				confirmTask = null;
				return null;
			}
			try {
				verified = ApiClient.confirmSMS(phoneNumber, args[0]);
				// Set only when confirmSMS returns without throwing, so a false value means the
				// call failed rather than that the code was rejected.
				completed = true;
				if(verified) {
					isVerifying = true;
				}
			}
			catch(SocketException e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A cancelled task ends here without touching the views. Otherwise a failed call and a
		 * rejected code both reset the button, while success leaves isVerifying set.
		 */
		protected void onConfirmDone(Void result) {
			confirmTask = null;
			if(isCancelled()) {
				return;
			}

			if(!completed) {
				String msg = "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.";
				AlertDialogHelper.showAlert(VerifyPhoneNumberActivitySecond.this, null, msg);
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue);
				return;
			}
			
			if(verified) {
				// Signed-in users go through the account check first. The flag is then cleared so
				// the check is consumed once.
				if(ApiClient.signedIn) {
					checkExistingAccount();
					ApiClient.signedIn = false;
				}
				else {
					goToSplash();
				}
			}
			else {
				// The rejection text comes from ApiClient.errorMessage, presumably filled in by
				// the failed confirmSMS call.
				messageView.setText(ApiClient.errorMessage);
				AlertDialogHelper.showAlert(VerifyPhoneNumberActivitySecond.this, "에러", ApiClient.errorMessage);
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue);
			}
		}
	}
	
	private AskSmsTask askSmsTask;
	private class AskSmsTask extends AsyncTask<Void, Void, Void> {
		boolean sent = false;
		boolean completed = false;
		
		@Override
		protected void onPostExecute(Void result) {
			onAskDone(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(isCancelled()) {
				askSmsTask = null;
				return null;
			}
			try {
				sent = ApiClient.askSMS(phoneNumber);
				completed = true;
			}
			catch(SocketException e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Unlike the other tasks this one leaves isVerifying and the button alone, since asking
		 * for an SMS is not started by a tap.
		 */
		protected void onAskDone(Void result) {
			askSmsTask = null;
			if(isCancelled()) {
				return;
			}

			if(!completed) {
				String msg = "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.";
				AlertDialogHelper.showAlert(VerifyPhoneNumberActivitySecond.this, null, msg);
				return;
			}
			
			// The call completed but the server refused to send. The message asks the user to
			// check the number and gives a support contact.
			if(!sent) {
				messageView.setText("인증코드를 전송할 수 없습니다.\n입력하신 핸드폰 번호가 유효한 번호인지 다시 한번 확인해주시고, 같은 문제가 지속되면 0000-0000로 문의 해주세요.");
			}
		}
	}
	
	private CheckExistTask checkTask;
	private class CheckExistTask extends AsyncTask<Void, Void, Void> {
		JSONObject result = null;
		boolean connected = false;
		
		@Override
		protected void onPostExecute(Void result) {
			onCheckDone(result);
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(isCancelled()) {
				checkTask = null;
				return null;
			}
			try {
				// A returned null without an exception means the server answered with an error,
				// which onCheckDone reports using responseCode.
				result = ApiClient.checkExistTel(MyApplication.getPhoneNumber());
				connected = true;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onCheckDone(Void result) {
			checkTask = null;
			if(isCancelled()) {
				return;
			}

			if(!connected) {
				String msg = "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.";
				AlertDialogHelper.showAlert(VerifyPhoneNumberActivitySecond.this, null, msg);
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue);
				return;
			}
			// A null result with connected true is shown as an error whose title includes the HTTP
			// response code.
			if(this.result != null) {
				routeAfterCheck(this.result);
			}
			else {
				String msg = ApiClient.errorMessage;
				String title = "에러 " + ApiClient.responseCode;
				AlertDialogHelper.showAlert(VerifyPhoneNumberActivitySecond.this, title, msg);
				isVerifying = false;
				sendButton.setBackgroundResource(AppResources.DrawableResources.btn_blue);
			}
		}
	}
    private void requestSms() {
        // Guards against a missing number by showing a message instead of calling the server.
        if(this.phoneNumber == null) {
            messageView.setText("개통된 폰이 아닙니다.");
        }
        else {
            askSmsTask = new AskSmsTask();
            askSmsTask.execute();
        }
    }
	@Override
	protected void onDestroy() {
        // The receiver and the pending dialog are released before super.onDestroy so neither can
        // act on a destroyed activity.
        if(receiverRegistered) {
            unregisterReceiver(smsReceiver);
            receiverRegistered = false;
        }
        handler.removeCallbacks(showDialogRunnable);
		super.onDestroy();
		
		MainActivity.releaseViewTree(findViewById(AppResources.ViewIds.rootView));

		// Only unfinished tasks are cancelled. Cancelling routes completion to onCancelled instead
		// of onPostExecute, so the done handlers do not touch released views.
		if(askSmsTask != null) {
			if(askSmsTask.getStatus() != AsyncTask.Status.FINISHED) {
				askSmsTask.cancel(true);
				askSmsTask = null;
			}
		}
		if(confirmTask != null) {
			if(confirmTask.getStatus() != AsyncTask.Status.FINISHED) {
				confirmTask.cancel(true);
				confirmTask = null;
			}
		}
		if(checkTask != null) {
			if(checkTask.getStatus() != AsyncTask.Status.FINISHED) {
				checkTask.cancel(true);
				checkTask = null;
			}
		}
	}
	
	private ConfirmSmsTask confirmTask;

	
	@Override
	public void onBackPressed() {
		// Back is swallowed during and after a confirmation so the user cannot leave mid-request.
		if(isVerifying) {
			return;
		}
		else {
			// Otherwise it returns explicitly to the first verification step, sliding in from the
			// left.
			Intent intent = new Intent(getApplicationContext(), VerifyPhoneNumberActivityFirst.class);
			startActivity(intent);
            overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		isPaused = false;
		// Shows a help dialog that showDialogRunnable deferred because it fired while the activity
		// was paused.
		if(confirmDialog != null) {
			confirmDialog.show(getFragmentManager(), "loginDialog");

			confirmDialog = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onReceiveVerifySMS(String verifyCode) {
        // Ignores codes arriving during or after a confirmation so they cannot replace the code
        // being checked. A received code only fills the field; the user still taps the send button
        // to confirm.
        if(isVerifying) {
            return;
        }
        InputMethodManager inputMng =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMng.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        // A code has arrived, so the one-minute help dialog is no longer needed.
        handler.removeCallbacks(showDialogRunnable);

        codeInput.setText(verifyCode);
        codeInput.setSelection(codeInput.length());
    }
}
