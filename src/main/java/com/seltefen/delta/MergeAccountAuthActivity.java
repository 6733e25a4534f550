/*
 * Asks the user to prove ownership of an earlier account registered to the verified phone number,
 * so that its saved history can be merged into the current account. When no social type is
 * pending, it collects an id and password; otherwise it runs a Facebook or Kakao login and uses
 * the returned user id, prefixed "fb_" or "ka_". Each attempt ends in MergeAccountTask, which
 * calls ApiClient off the UI thread and, on a non-null result, sets a flag to check the merge
 * status and moves to the main screen through goToMain. Confirming the skip dialog also leads to
 * goToMain.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 회원 ID 통합 인증 Activity
 */
public class MergeAccountAuthActivity extends Activity implements AlertDialogHelper.DialogCallback{
    /**
     * Hint texts for the id and password fields, set only in the own-account branch of onCreate.
     */
    public static final String ID = "아이디";
    public static final String PASSWORD = "비밀번호";
    private EditText idInput;
    private EditText passwordInput;
    /**
     * True from the start of confirmClick until input is rejected, a login fails, or
     * MergeAccountTask finishes; while it is true, taps on the merge button are ignored.
     */
    public boolean isConfirmed;
    private ProgressDialog progressDialog;
    /**
     * The running merge task; onPostExecute clears it and onDestroy cancels it if it is
     * unfinished.
     */
    private MergeAccountTask mergeTask;
    private String userId;
    /**
     * Created only in the social branch of onCreate; Facebook login results reach it through
     * onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * 카카오 로그인 Callback
     */
    private kotlin.Unit onKakaoTalkLogin(String aIdentifier, OAuthToken token, Throwable error) {
        // Resetting isConfirmed on error lets the merge button start another attempt.
        if (error != null) {
            Log.e(aIdentifier, "로그인 실패", error);
            isConfirmed = false;
        } else if (token != null) {
            Log.i(aIdentifier, "로그인 성공");
            // On success the profile is fetched next, and that callback starts the merge.
            getUserInfo(token.getAccessToken());
        }
        // The Kotlin callback expects a Unit, and null is returned for it.
        return null;
    }

    /**
     * 카카오 계정으로 로그인 Callback
     */
    private kotlin.Unit onKakaoAccountLogin(String aIdentifier, OAuthToken token, Throwable error) {
        // Same handling as onKakaoTalkLogin; this path is used when KakaoTalk app login is
        // unavailable.
        if (error != null) {
            Log.e(aIdentifier, "로그인 실패", error);
            isConfirmed = false;
        } else if (token != null) {
            Log.i(aIdentifier, "로그인 성공");
            getUserInfo(token.getAccessToken());
        }
        return null;
    }

    /**
     * 카카오 유저 정보 Callback
     */
    private kotlin.Unit onKakaoUserInfo(String aIdentifier, User user, Throwable error) {
        if (error != null) {
            Log.e(aIdentifier, "사용자 정보 요청 실패", error);
            isConfirmed = false;
        } else {

            Log.i(aIdentifier, "사용자 정보 요청 성공" +
                    "\n회원번호: " + user.getId() +
                    "\n이메일: " + user.getKakaoAccount().getEmail());
            if(!AppResources.BuildFlags.RELEASE)Log.i("LoginActivity", user.toString());
            // The numeric Kakao id becomes a string, which is sent with a "ka_" prefix; for
            // example, id 12345 is sent as "ka_12345".
            userId = String.valueOf(user.getId());
            progressDialog.show();
            mergeTask = new MergeAccountTask();
            // Arguments are (social type, prefixed id), matching the mergeSocialAccount branch of
            // doInBackground.
            mergeTask.execute(MyApplication.getSocialTypeToMerge(), "ka_" + userId);
        }
        return null;
    }

    private void goToMain() {
        // Clears the pending merge values so the main screen no longer sees an account waiting to
        // be merged.
        MyApplication.setIdToMerge("");
        MyApplication.setSocialTypeToMerge("");

        Intent splashService = new Intent(getApplicationContext(), SplashService.class);
        // startMode 1 is passed to SplashService together with the launch of MainActivity below.
        splashService.putExtra("startMode", 1);
        startService(splashService);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("launchFrom", "fromSplash");
        startActivity(intent);
        overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
        finish();
    }

    /**
     * Starts one verification attempt chosen by the pending social type; every path reaches
     * MergeAccountTask only after its input or login succeeds.
     */
    public void confirmClick() {
        isConfirmed = true;

        // An empty social type means the earlier account uses an id and password, so the fields
        // filled in onCreate are read.
        if (MyApplication.getSocialTypeToMerge().length() == 0) {
            // The id is trimmed but the password is not, so spaces in a password are kept.
            String mId = idInput.getText().toString().trim(), mPW = passwordInput.getText().toString();

            if (mId.length() == 0) {
                AlertDialogHelper.showAlert(this, "", "아이디를 입력해주세요.");
                isConfirmed = false;
                return;
            }

            if (mPW.length() == 0) {
                AlertDialogHelper.showAlert(this, "", "비밀번호를 입력해주세요.");
                isConfirmed = false;
                return;
            }

            // Both fields are cleared of the soft keyboard before the progress dialog covers the
            // screen.
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
            im.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

            progressDialog.show();

            mergeTask = new MergeAccountTask();
            mergeTask.execute(mId, mPW);

        } else if (MyApplication.getSocialTypeToMerge().startsWith("facebook")) {
            FacebookSdk.sdkInitialize(getApplicationContext());

            // Logs out any current social session before the new Facebook login begins.
            MyApplication.logOutSocialAccount();

            // The callback is tied to callbackManager, so it fires only after onActivityResult
            // forwards the login result.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if(!AppResources.BuildFlags.RELEASE) Toast.makeText(MergeAccountAuthActivity.this, "Login successful", Toast.LENGTH_SHORT).show();

                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // A missing profile object ends the attempt, and the button
                                    // works again.
                                    if (object == null) {
                                        isConfirmed = false;
                                        return;
                                    }
                                    if (!AppResources.BuildFlags.RELEASE) Log.i("LoginActivity", object.toString());
                                    try {
                                        progressDialog.show();
                                        userId = object.getString("id");
                                        progressDialog.show();
                                        mergeTask = new MergeAccountTask();
                                        // The Facebook id is sent with an "fb_" prefix, for
                                        // example "fb_1000" for id "1000".
                                        mergeTask.execute(MyApplication.getSocialTypeToMerge(), "fb_" + userId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    Bundle parameters = new Bundle();
                    // Only "id" is read from the response, although more fields are requested.
                    parameters.putString("fields", "id,name,email,gender,birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    if(!AppResources.BuildFlags.RELEASE) Toast.makeText(MergeAccountAuthActivity.this, "Login canceled", Toast.LENGTH_SHORT).show();
                    isConfirmed = false;
                }

                @Override
                public void onError(FacebookException error) {
                    if(!AppResources.BuildFlags.RELEASE) Toast.makeText(MergeAccountAuthActivity.this, "Login error", Toast.LENGTH_SHORT).show();
                    isConfirmed = false;
                }
            });

            // Starts the Facebook login with only the public_profile permission; the result is
            // delivered through onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (MyApplication.getSocialTypeToMerge().startsWith("kakao")) {
            // Uses the KakaoTalk app when it can log in, otherwise the web-based Kakao account
            // login; both then fetch the profile through getUserInfo.
            if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {
                UserApiClient.getInstance().loginWithKakaoTalk(this, (token, error) -> {
                    return onKakaoTalkLogin("Kakao Login", token, error);
                });
            } else {
                UserApiClient.getInstance().loginWithKakaoAccount(this, (token, error) -> {
                    return onKakaoAccountLogin("Kakao Login", token, error);
                });
            }
        }
    }

    /**
     * 카카오 유저정보 요청
     */
    public void getUserInfo(String aToken) {
        // The profile request goes through UserApiClient.me, and onKakaoUserInfo receives the
        // result.
        UserApiClient.getInstance().me((user, throwable) -> {
            return onKakaoUserInfo("Kakao Login", user, throwable);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required for the Facebook login callbacks registered in confirmClick to
        // run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Leaves without merging and plays the reverse slide animation.
        finish();
        overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
    }

    @Override
    public void onCallbackForTwoButtonAlertDialog() {
        // Runs when the user confirms the skip dialog, giving up the merge and going straight to
        // the main screen.
        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_account_auth);

        findViewById(R.id.actionbar_back).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String socialTypeToMerge = MyApplication.getSocialTypeToMerge();

        // An empty social type shows the id and password form; otherwise a message names the
        // social account to verify.
        if (socialTypeToMerge.length() == 0) {
            final String idToMerge = MyApplication.getIdToMerge();

            String lMsg2 = "인증하신 번호로 가입된 아이디(" + idToMerge + ")가 존재합니다. 본인 계정일 경우 아이디를 인증해주셔야 기존 적립내역을 현재 계정에 통합하여 이용하실 수 있습니다.";
            SpannableString lStr2 = new SpannableString(lMsg2);
            // The id starts at index 17 of the fixed message, so an id "abc" is colored over
            // indices 17 to 20.
            lStr2.setSpan(new ForegroundColorSpan(Color.argb(255, 40, 174, 219)), 17, 17 + idToMerge.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.text_show_id)).setText(lStr2);

            findViewById(R.id.login_dialog_box).setVisibility(View.VISIBLE);
            idInput = (EditText)findViewById(R.id.login_dialog_id);
            passwordInput = (EditText)findViewById(R.id.login_dialog_password);
            idInput.setHint(ID);
            passwordInput.setHint(PASSWORD);
            TextView findPassword = (TextView)findViewById(R.id.find_password);
            findPassword.setVisibility(View.VISIBLE);
            findPassword.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), FindPasswordAskPhoneNumberActivity.class);
                    i.putExtra("activityCaller", "");
                    i.putExtra("phoneNumber", MyApplication.getPhoneNumber());
                    startActivity(i);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                }
            } );

            final View rootView = findViewById(R.id.rootView);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A difference of more than 200 dp between the window root and this view is
                    // taken as an open keyboard, and the id box is hidden to make room.
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                    if (heightDiff > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, MyApplication.getDisplayMetrics2())) { // if more than 200 dp, it's probably a keyboard...
                        findViewById(R.id.box_show_id).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.box_show_id).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            String idToMerge = MyApplication.getIdToMerge();

            String msg = "인증하신 번호로 가입된 " + socialTypeToMerge + " 계정(" + idToMerge + ")이 존재합니다. 본인 계정일 경우 해당 " + socialTypeToMerge + " 계정을 인증해주셔야 기존 적립내역을 현재 계정에 통합하여 이용하실 수 있습니다.";
            // indexOf finds the first match, so the colored range begins wherever the id first
            // appears; for id "kim" at index 30, indices 30 to 33 are colored.
            int startIndex = msg.indexOf(idToMerge);
            SpannableString spannableMsg = new SpannableString(msg);
            spannableMsg.setSpan(new ForegroundColorSpan(Color.argb(255, 40, 174, 219)), startIndex, startIndex + idToMerge.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.text_show_id)).setText(spannableMsg);

            callbackManager = CallbackManager.Factory.create();
        }

        final TextView lBtnMerge = (TextView) findViewById(R.id.btn_merge);
        lBtnMerge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lBtnMerge.setBackgroundResource(R.drawable.btn_blue_pressed);
                // The isConfirmed check stops a second tap from starting another login or merge
                // while one is running.
                if (!isConfirmed) {
                    confirmClick();
                }
            }
        });

        final TextView lBtnPass = (TextView) findViewById(R.id.btn_pass);
        lBtnPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lBtnPass.setBackgroundResource(R.drawable.btn_gray_pressed);
                // This activity is passed as the callback, so confirming calls
                // onCallbackForTwoButtonAlertDialog.
                AlertDialogHelper.showConfirmAlert(MergeAccountAuthActivity.this, "통합 건너뛰기", "지금 넘어가시면 기존 가입된 ID의 적립내역을 통합할 수 없습니다. 계속 진행하시겠습니까?", "진행", "취소", MergeAccountAuthActivity.this);
            }
        });

        // Created after the listeners but still within onCreate, before any tap can call show on
        // it.
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");

        // Starts unconfirmed so the first tap on the merge button runs confirmClick.
        isConfirmed = false;
    }

    /**
     * Runs the merge request in the background and handles its outcome on the UI thread.
     */
    private class MergeAccountTask extends AsyncTask<String, Void, Void> {

        /**
         * lSuccess is set only when the ApiClient call returns without throwing; lResult holds
         * that call's response.
         */
        boolean lSuccess = false;
        JSONObject lResult = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            // A task cancelled before it runs makes no request.
            if (isCancelled()) {
                mergeTask = null;
                return null;
            }
            try {
                // With no social type, params are (id, password); otherwise they are (social type,
                // prefixed social id).
                if (MyApplication.getSocialTypeToMerge().length() == 0) {
                    lResult = ApiClient.mergeUserAccount(params[0], params[1]);
                } else {
                    lResult = ApiClient.mergeSocialAccount(params[0], params[1]);
                }
                lSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the task and isConfirmed first means every outcome below leaves the button
            // ready for another try.
            mergeTask = null;
            
            isConfirmed = false;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isCancelled()) {
                return;
            }
            // A thrown exception is reported as an unstable connection.
            if (!lSuccess) {
                AlertDialogHelper.showAlert(MergeAccountAuthActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
                return;
            }
            // A non-null response counts as a merged account; a null one shows
            // ApiClient.responseCode and ApiClient.errorMessage.
            if (lResult != null) {
                MyApplication.setShouldCheckMergeAccountStatus(true);
                goToMain();
            } else {
                AlertDialogHelper.showAlert(MergeAccountAuthActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view tree under rootView when the activity is destroyed.
        MainActivity.releaseViewTree( findViewById( R.id.rootView ) );
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // An unfinished task is cancelled with interruption, so its result does not touch the
        // destroyed activity.
        if (mergeTask != null && mergeTask.getStatus() != AsyncTask.Status.FINISHED) {
            mergeTask.cancel(true);
            mergeTask = null;
        }
        // Requests garbage collection after releasing the views and the task.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
