/*
 * Runs the SMS step of password recovery: it asks the server to send a code to the phone number
 * passed in the intent, lets the user type the code or fills it from an SMS Retriever broadcast,
 * then checks it on the server and, on success, opens the password change screen with that code.
 * Two AsyncTasks make the network calls and report back on the UI thread through handleResult.
 * Their current instances sit in static fields so onDestroy can cancel them. The isVerifying flag
 * blocks a second submit, back navigation and automatic filling while a check runs or after it
 * succeeds. A delayed Runnable shows the retry controls RETRY_DELAY after each send.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.SocketException;

public class FindPasswordConfirmSMSActivity extends Activity implements SMSBroadcastReceiver.SmsReceiverListener {

	public final static String TAG = FindPasswordConfirmSMSActivity.class.getSimpleName();

	// 요청 태스크
	private static FindPasswordRequestTask passwordTask;
	/**
	 * Both task fields are static, so they outlive a single activity instance; each task clears
	 * its own field when its result is handled, and onDestroy cancels whichever one has not
	 * finished.
	 */
	private static SmsCodeVerifyTask smsTask;

    // 인증 받는 전화 번호.
	private String phoneNumber;
    private String userId;
    private TextView messageView;

	private EditText code;
	private TextView send;

	private SMSBroadcastReceiver smsReceiver;
	/**
	 * Set right after registerReceiver, so onDestroy unregisters only a receiver that was actually
	 * registered.
	 */
	private boolean receiverRegistered = false;

	// SMS 재전송 요청 대기 지연 시간. 30초
	private final static int RETRY_DELAY = 30000;
	private final Handler handler = new Handler();
	/**
	 * Posted with a delay after each send and removed once the user starts verifying or an SMS
	 * fills the field, so the retry controls appear only if nothing happened within RETRY_DELAY.
	 */
	private final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                // The Handler was created with the activity on the main thread, so this already
                // runs there and runOnUiThread executes the body at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 재 전송 버튼 및 메시지 버블 표시
                        findViewById(AppResources.IdRes.verify_phone_retry).setVisibility(View.VISIBLE);
                        findViewById(AppResources.IdRes.verify_phone_button_retry).setVisibility(View.VISIBLE);
                    }
                });
            }
        };

    // 인증이 진행 중임을 표시하는 플래그
    public boolean isVerifying;

    /**
	 * 비밀번호 변경 화면으로 이동.
	 *  @param smsCode 전달할 SMS 인증 번호
	 */
	private void
	startChangePassword(String smsCode) {
		// Forwards the caller tag, phone number and verified code, then finishes this screen so it
		// is removed from the back stack.
		Intent intent = new Intent( getApplicationContext(), FindPasswordChangePasswordActivity.class );

		intent.putExtra( "activityCaller", this.getIntent().getStringExtra("activityCaller") );
        intent.putExtra( "phoneNumber", this.phoneNumber );
        intent.putExtra( "smsAuthCode", smsCode );

		this.startActivity(intent);
		this.overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
		this.finish();
	}

    /**
     * 비밀번호 찾기 요청
     */
    private void startFindPassword(){
        // With no phone number, no request is made and a fixed message is shown in the bubble
        // instead.
        if( this.phoneNumber == null ){
            this.messageView.setText("\uac1c\ud1b5\ub41c \ud3f0\uc774 \uc544\ub2d9\ub2c8\ub2e4.");
            return ;
        }

        FindPasswordConfirmSMSActivity.FindPasswordRequestTask task = new FindPasswordConfirmSMSActivity.FindPasswordRequestTask();
        // Kept in the static field so onDestroy can cancel it if the activity goes away during the
        // request.
        passwordTask = task;
        task.execute();
    }

    private class
	FindPasswordRequestTask extends AsyncTask<Void, Void, Void> {
		/**
		 * notFound holds the server's boolean answer; requestSucceeded stays false when any
		 * exception is thrown, and handleResult treats that as a connection problem.
		 */
		boolean notFound = false;
		boolean requestSucceeded = false;

		@Override
		protected Void doInBackground(Void... params) {

			// If cancellation arrives before the request starts, the call is skipped and the
			// shared field is cleared here.
			if( isCancelled() ){
				passwordTask = null;
				return null;
			}

			try{
				// Runs off the UI thread and reads phoneNumber and userId from the outer activity.
				this.notFound = ApiClient.findPassword( phoneNumber, userId );
				this.requestSucceeded = true;
			}
			catch (SocketException searchException){
				searchException.printStackTrace();
			}
			catch (Exception others){
				others.printStackTrace();
			}
			return null;
		}

		protected void
        handleResult(Void v) {
			// Cleared before the cancellation check, so a task whose result was handled never
			// stays in the static field.
			passwordTask = null;

			if( isCancelled() ){
				return ;
			}

			// Three outcomes: an exception shows the connection alert; a false answer opens the
			// completion screen with ApiClient.errorMessage passed as the nokDtl extra; a true
			// answer does nothing more and leaves the user here.
			if( !this.requestSucceeded ){
				AlertDialogHelper.showAlert(FindPasswordConfirmSMSActivity.this, null,
						"\uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4.\r\n\uc7a0\uc2dc \ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
			}
			else if( !this.notFound ){
				final Intent intent = new Intent( getApplicationContext(), FindPasswordCompleteActivity.class );

                intent.putExtra( "activityCaller", getIntent().getStringExtra("activityCaller") );
                intent.putExtra( "phoneNumber", phoneNumber );
                intent.putExtra( "nokDtl", ApiClient.errorMessage );

				startActivity(intent);
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				finish();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			handleResult(v);
		}
	}

    /**
     * 입력된 인증 코드 검사 요청.
     */
	void verifySmsCode(){
		// Empty input resets isVerifying and the button background that the send click set, so the
		// user can tap again.
		final String inputCode = code.getText().toString();
		if( inputCode.length() == 0 ){
            AlertDialogHelper.showAlert(this, "", "\uc778\uc99d\ucf54\ub4dc\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

            isVerifying = false;
            send.setBackgroundResource(AppResources.DrawableRes.btn_blue);
            return ;
        }

        // 인증 코드 검사 시작.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(code.getWindowToken(), 0);

        // 인증 재전송을 위한 타임 아웃을 리셋.
        handler.removeCallbacks(retryRunnable);

        // The retry timer was removed just above, so the retry controls stay hidden while the
        // check runs.
        messageView.setText("\uc7a0\uc2dc \uae30\ub2e4\ub824\uc8fc\uc138\uc694.");
        SmsCodeVerifyTask task = new SmsCodeVerifyTask();
        // The typed text is read again and passed as the task parameter; the task keeps it so an
        // accepted code can be forwarded.
        smsTask = task;
        task.execute(new String[]{ code.getText().toString() });
    }

    private class
	SmsCodeVerifyTask extends AsyncTask<String, Void, Void> {

        /**
         * verified is the server's verdict, requestSucceeded separates a network failure from a
         * rejected code, and code keeps the submitted value for startChangePassword.
         */
        boolean verified = false;
        boolean requestSucceeded = false;
        String code = null;

        @Override
        protected Void doInBackground(String... params) {
            this.code = params[0];

            if (isCancelled()) {
                smsTask = null;
                return null;
            }

            try {
                this.verified = ApiClient.findPasswordCheckSMS(phoneNumber, this.code);
                this.requestSucceeded = true;
                if (this.verified) {
                    // 인증 코드가 검증된 시점 이후에는 인증을 취소할 수 없음.
                    isVerifying = true;
                }
            }
            catch (SocketException searchException) {
                searchException.printStackTrace();
            }
            catch (Exception others) {
                others.printStackTrace();
            }
            return null;
        }

        protected void
        handleResult(Void v) {
            smsTask = null;

            if (isCancelled()) {
                return;
            }

            // On a network failure or a rejected code, isVerifying and the button background are
            // reset for another attempt; only an accepted code leaves the flag set while the
            // screen switches.
            if( !this.requestSucceeded ){
                AlertDialogHelper.showAlert(FindPasswordConfirmSMSActivity.this,
                        null,
                        "\uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4.\r\n\uc7a0\uc2dc \ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
                isVerifying = false;
                send.setBackgroundResource(AppResources.DrawableRes.btn_blue);
                return ;
            }

            if (this.verified) {
                startChangePassword(this.code);
            } else {
                // The server's errorMessage appears both in the message bubble and in an alert.
                messageView.setText(ApiClient.errorMessage);
                AlertDialogHelper.showAlert(FindPasswordConfirmSMSActivity.this,
                        "\uc5d0\ub7ec",
                        ApiClient.errorMessage);

                isVerifying = false;
                send.setBackgroundResource(AppResources.DrawableRes.btn_blue);
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            handleResult(v);
        }
    }

    @Override
	public void onBackPressed(){
		// While a check runs or after it has succeeded, back is ignored, so the user cannot leave
		// the flow midway.
		if( isVerifying ){
			return ;
		}

		// Goes back to the phone number entry screen, passing the caller tag, and finishes this
		// one.
		Intent intent = new Intent( getApplicationContext(), FindPasswordAskPhoneNumberActivity.class );
		intent.putExtra("activityCaller",  this.getIntent().getStringExtra("activityCaller") );
		this.startActivity(intent);
		this.overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 전화 번호
		this.phoneNumber = this.getIntent().getStringExtra("phoneNumber");
        this.userId = this.getIntent().getStringExtra("userId");

        setContentView(AppResources.LayoutRes.activity_find_password_confirm_sms);

		// 뒤로가기 버튼.
		findViewById( AppResources.IdRes.actionbar_back ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// 타이틀
		findViewById( AppResources.IdRes.actionbar_title ).setOnClickListener(new View.OnClickListener() {
			// Tapping the title acts like the back arrow.
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 사용자가 인증코드를 입력함.
		this.code = (EditText) findViewById( AppResources.IdRes.verify_phone_number );

		// SMS로 전송된 인증 코드 입력 완료 버튼.
		this.send = (TextView) findViewById(AppResources.IdRes.verify_phone_button_send);
		this.send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if( isVerifying ){
					// 인증 중복 방지처리.
					return ;
				}

				// The flag and the pressed background are set before the request; verifySmsCode
				// and the task's handleResult reset both on each failure path.
				isVerifying = true;
				send.setBackgroundResource(AppResources.DrawableRes.btn_blue_pressed);
				verifySmsCode();
			}
        });

        // SMS로 전송된 인증 코드 재전송 버튼.
		TextView retryButton = (TextView) findViewById( AppResources.IdRes.verify_phone_button_retry );
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the retry controls and restarts the timer before asking for a new code, so
				// the controls come back if this send also brings nothing.
				findViewById( AppResources.IdRes.verify_phone_retry ).setVisibility(View.INVISIBLE);
				findViewById( AppResources.IdRes.verify_phone_button_retry ).setVisibility(View.INVISIBLE);
				// 타이머 시작.
				handler.postDelayed( retryRunnable, RETRY_DELAY );

				// 인증 번호 재전송 요청.
                startFindPassword();
			}
		});

		// 메시지 버블
		this.messageView = (TextView) findViewById( AppResources.IdRes.verify_phone_msg );
		this.isVerifying = false;

        // These instances are never executed here; startFindPassword and verifySmsCode replace
        // them with the tasks they run, and onDestroy cancels any that are still unfinished.
        passwordTask = new FindPasswordRequestTask();
        smsTask = new SmsCodeVerifyTask();

        // The receiver gets this activity as a listener, through the interface this class
        // implements with onReceiveVerifySMS.
        this.smsReceiver = new SMSBroadcastReceiver();
        this.smsReceiver.addListener(this);

        // SMS 수신 시작
        com.google.android.gms.tasks.Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever();
        // The SMS Retriever started above listens for a matching SMS and delivers it as an
        // SMS_RETRIEVED broadcast; success or failure of starting it is only logged.
        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "onSuccess");
            }
        });
        task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure");
            }
        });
        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // Only senders holding the Play services SEND permission can reach the receiver;
        // RECEIVER_EXPORTED is needed because the broadcast comes from outside the app.
        registerReceiver( smsReceiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED );
        this.receiverRegistered = true;

		// On a fresh start the code is sent at once and the timer starts; a re-created activity
		// does not send again and shows the retry controls right away.
		if( savedInstanceState == null ) {
			if( phoneNumber != null ){
				// 입력 하라고 넘어오자마자 문자를 전송.
				startFindPassword();
			}

			handler.postDelayed( retryRunnable, RETRY_DELAY );
		}
		else{
			// 회전 되거나 복귀 됐을 때는, 바로 재전송 버튼 표시.
			handler.post( retryRunnable );
		}
	}

	@Override
	protected void onDestroy(){
		if( this.receiverRegistered ){
            // retrieve-sms stop
            this.unregisterReceiver( this.smsReceiver );
            this.receiverRegistered = false;
        }

        // Removing the pending runnable keeps it from touching views after destruction.
        handler.removeCallbacks( retryRunnable );
		super.onDestroy();

		MainActivity.releaseViewTree( findViewById( AppResources.IdRes.rootView ) );

		// 안전하게 요청 태스크를 종료.
		if( passwordTask != null && passwordTask.getStatus() != FindPasswordRequestTask.Status.FINISHED ) {
			// Only a task that is still pending or running is cancelled; cancel(true) may
			// interrupt its thread, and the static field is cleared.
			passwordTask.cancel(true);
			passwordTask = null;
		}
		if( smsTask != null && smsTask.getStatus() != SmsCodeVerifyTask.Status.FINISHED ) {
			smsTask.cancel(true);
			smsTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume(){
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

    @Override
	public void onReceiveVerifySMS(String messageText) {
		if( this.isVerifying ){
			// 인증 코드 입력 후, 자동 처리가 되었을 때.
			return ;
		}

		// 메시지 전체를 인증 코드로.

        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard, because the field is about to be filled without typing.
        imm.hideSoftInputFromWindow( this.code.getWindowToken(), 0 );

        // 인증 번호 입력 시작됨. 제한 시간 제거.
		this.handler.removeCallbacks( retryRunnable );

        // Only fills the field, moves the cursor to the end and stops the retry timer;
        // verification still waits for the user to press send.
        this.code.setText( messageText );
        this.code.setSelection( this.code.length() );
	}

}
