/*
 * Lets a user submit a shop review with a one-to-five star rating and text, or, when the shopId
 * extra equals MyApplication.getTouchingShopId(), a text-only inquiry with no stars and no
 * Facebook toggle. The complete button validates the input and starts RateTask, which calls
 * ApiClient.requestHomepageRate in the background. On success the activity either finishes, or, in
 * review mode with sharing switched on in preferences, starts the Facebook flow:
 * ensurePublishPermission, then a login callback, then runPendingAction, then postReview, then
 * showPostResult. The pendingAction field carries the intent to post across that login round trip
 * and is saved in instance state. The submitting flag blocks a second submit while a request is
 * running.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;

import java.util.Arrays;

import org.json.JSONObject;

public class HomepageRateActivity extends Activity {
    
    /**
     * Stays 0 until a star is tapped; star n (1 to 5) stores 2n, so the only values are 0, 2, 4,
     * 6, 8 and 10. The submit check and the switch in postReview both read it.
     */
    private int rating;
    private EditText commentInput;
    private ProgressDialog progressDialog;
    /**
     * Set in the RateTask constructor and cleared in each ending branch of RateTask, so taps on
     * the complete button in between are ignored.
     */
    private boolean submitting;
    /**
     * Static, so the reference is shared by every instance of this activity rather than owned by
     * one; onDestroy cancels it if it has not finished.
     */
    private static RateTask rateTask;
    
    /**
     * Created only in review mode, in onCreate; onActivityResult forwards login results to it.
     */
    private com.facebook.CallbackManager callbackManager;
    
    /**
     * Holds the Graph response error from postReview just long enough for showPostResult to read
     * it, which then resets it to null.
     */
    private com.facebook.FacebookRequestError requestError;
    
    /**
     * Records what to do once publish permission is granted, so that work can resume from the
     * login callback; it is stored by name in onSaveInstanceState.
     */
    private enum PendingAction {
        NONE,
        POST_REVIEW,
    }
    private PendingAction pendingAction = PendingAction.NONE;
    
    /**
     * commit() writes the preference synchronously before the toggle image is refreshed, so the
     * image never runs ahead of the stored value.
     */
    private void disableFbSharing() {
        synchronized (this) {
            SharedPreferences.Editor prefEditor = MyApplication.getPreferences().edit();
            prefEditor.putBoolean("pref_rate_fb_enabled", false);
            prefEditor.commit();
        }
        updateFbToggle(false);
    }
    
    private void enableFbSharing() {
        synchronized (this) {
            SharedPreferences.Editor prefEditor = MyApplication.getPreferences().edit();
            prefEditor.putBoolean("pref_rate_fb_enabled", true);
            prefEditor.commit();
        }
        updateFbToggle(true);
    }
    
    /**
     * Defaults to false when the key was never written, so sharing starts switched off.
     */
    private Boolean isFbSharingEnabled() {
        return MyApplication.getPreferences().getBoolean("pref_rate_fb_enabled", false);
    }
    
    /**
     * The action is cleared before it is dispatched, so it runs once even if the login callback
     * and a direct call both reach here.
     */
    private void runPendingAction() {
        PendingAction currentPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (currentPendingAction) {
            case NONE:
                break;
            case POST_REVIEW:
                postReview();
                break;
        }
    }
    
    /**
     * True only when a current token exists and its permissions include publish_actions; with no
     * token it is false.
     */
    private boolean hasPublishPermission() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }
    
    /**
     * Stores the action first, so that whichever branch is taken, a later runPendingAction knows
     * what to do. With allowNoToken true and no token, hasPublishPermission returns false, so the
     * final else makes the same login request as the first branch.
     */
    private void ensurePublishPermission(PendingAction postActionPermission, boolean allowNoToken) {
        // We need to get new permissions, then complete the action when we get called back.
        pendingAction = postActionPermission;
        if (com.facebook.AccessToken.getCurrentAccessToken() == null && !allowNoToken) {
            com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        } else if (hasPublishPermission()) { // Already has permission, so we can perform the action now.
            runPendingAction();
        } else { // We do not have pub perms but do have a token, request them
            com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        }
    }
    
    /**
     * With permission, it runs the Graph post on a background task. Without permission, it only
     * re-arms POST_REVIEW so that a later runPendingAction retries.
     */
    private void postReview() {
        if (hasPublishPermission()) {
            // We can do the action right away.
            new AsyncTask<Void, Void, com.facebook.GraphResponse>() {
                @Override
                protected com.facebook.GraphResponse doInBackground(Void... params) {
                    Bundle reviewParams = new Bundle();
                    // The review target comes from the fbOgReviewUrl intent extra.
                    reviewParams.putString("review",getIntent().getStringExtra("fbOgReviewUrl"));
                    // Turns the stored rating into a star string; for example, rating 6 gives
                    // three filled and two empty stars. Any other value, including 0 in inquiry
                    // mode, gives an empty string.
                    switch (rating) {
                    case 2:
                        reviewParams.putString("review_rating", "★☆☆☆☆");
                        break;
                    case 4:
                        reviewParams.putString("review_rating", "★★☆☆☆");
                        break;
                    case 6:
                        reviewParams.putString("review_rating", "★★★☆☆");
                        break;
                    case 8:
                        reviewParams.putString("review_rating", "★★★★☆");
                        break;
                    case 10:
                        reviewParams.putString("review_rating", "★★★★★");
                        break;
                    default:
                        reviewParams.putString("review_rating", "");
                        break;
                    }
                    // The message is the trimmed comment, or an empty string when the field is
                    // empty.
                    StringBuilder postStringBuilder = new StringBuilder();
                    if(commentInput.getEditableText().toString().length() > 0) {
                        postStringBuilder.append(commentInput.getEditableText().toString().trim());
                    }
                    reviewParams.putString("message", postStringBuilder.toString());
                    reviewParams.putBoolean("fb:explicitly_shared", true);
                    // executeAndWait blocks until the response arrives, which is why the request
                    // is built and sent inside doInBackground rather than on the UI thread.
                    com.facebook.GraphRequest review = new com.facebook.GraphRequest(com.facebook.AccessToken.getCurrentAccessToken(),"me/APP_NAMESPACE:leave",reviewParams,com.facebook.HttpMethod.POST);
                    return review.executeAndWait();
                }
                
                // Runs on the UI thread. It dismisses the progress dialog that RateTask showed
                // before asking for permission, then hands the error to showPostResult.
                protected void onPostExecute(com.facebook.GraphResponse result) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    requestError = result.getError();
                    showPostResult();
                }
            }
            .execute();
        } else {
            pendingAction = PendingAction.POST_REVIEW;
        }
    }
    
    /**
     * With no error it shows an alert that finishes the activity and, in release builds, sends a
     * facebook/review analytics event labelled with the nameForGA extra and value 1. With an error
     * it shows an alert but leaves the activity open.
     */
    private void showPostResult() {
        if (requestError == null) {
            AlertDialogHelper.showAlertAndFinish(this, "등록 성공", "Facebook에 게시되었습니다.");
            if(AppResources.BuildFlags.RELEASE) {
                MyApplication.getInstance().sendEvent("facebook", "review", getIntent().getStringExtra("nameForGA"), (long)1);
            }
        } else {
            AlertDialogHelper.showAlert(this, "등록 성공", "Facebook에 게시되었습니다.");
        }
        requestError = null;
    }
    
    /**
     * Only swaps the on and off drawables; the preference remains the source of the setting.
     */
    private void updateFbToggle(Boolean checked) {
        ImageView toggle = (ImageView) findViewById(AppResources.IdRes.setting_fb_enabled);
        if (checked) {
            toggle.setImageResource(AppResources.DrawableRes.rate_fb_on);
        } else {
            toggle.setImageResource(AppResources.DrawableRes.rate_fb_off);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to callbackManager is what makes the LoginManager callback registered in
        // onCreate fire after the login screen returns.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes with the same slide animation as the title and back buttons.
        finish();
        overridePendingTransition(AppResources.AnimRes.multi_in_left,
                AppResources.AnimRes.multi_out_right);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before LoginManager and CallbackManager are used further down.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(AppResources.LayoutRes.activity_homepage_rate);
        // Restores the action saved under the same key by onSaveInstanceState, so a login that
        // outlives the activity can still post.
        if (savedInstanceState != null) {
            pendingAction = PendingAction.valueOf(savedInstanceState.getString("com.seltefen.delta:PendingAction"));
        }

        // The title and the back button both close the screen with the same exit animation.
        findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(AppResources.AnimRes.multi_in_left,
                                AppResources.AnimRes.multi_out_right);
                    }
                });
        
        findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(AppResources.AnimRes.multi_in_left,
                                AppResources.AnimRes.multi_out_right);
                    }
                });
        
        commentInput = (EditText) findViewById(AppResources.IdRes.rate_comment);
        // Inquiry mode applies when the shopId extra, defaulting to 0, equals getTouchingShopId().
        // The rating bar, its divider and the Facebook toggle are hidden, and rating stays 0,
        // which the submit check allows in this mode.
        if(getIntent().getIntExtra("shopId", 0) == MyApplication.getTouchingShopId()) {
            commentInput.setHint("터칭을 이용하면서 불편한 점, 궁금한 점, 개선의견을 남겨주세요.");
            ((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText("터칭에 문의하기");
            findViewById(AppResources.IdRes.rate_bar).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.line_rate_bar).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.setting_fb_enabled).setVisibility(View.GONE);
            // A previousRate extra marks an edit: the title and the complete button are relabelled
            // and the old text is prefilled.
            if(getIntent().getStringExtra("previousRate")!=null)
            {
                ((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText("문의수정");
                ((TextView) findViewById(AppResources.IdRes.actionbar_complete)).setText("수정");
                commentInput.setText(getIntent().getStringExtra("previousRate"));
            }
        } else {
            // Review mode builds the hint from the shopName extra.
            commentInput.setHint(getIntent().getStringExtra("shopName")+" 어떠셨나요?\n방문 소감을 이야기해주세요.");
            // Each star listener below lights every star up to and including itself, dims the
            // rest, and stores twice its 1-based position. For example, tapping the third star
            // lights indices 0 to 2 and sets rating to 6.
            final ImageView[] stars = {
                    (ImageView) findViewById(AppResources.IdRes.rate_star_1),
                    (ImageView) findViewById(AppResources.IdRes.rate_star_2),
                    (ImageView) findViewById(AppResources.IdRes.rate_star_3),
                    (ImageView) findViewById(AppResources.IdRes.rate_star_4),
                    (ImageView) findViewById(AppResources.IdRes.rate_star_5),
                    };
                // Starting at 0 makes the submit check demand a star tap before anything is sent.
                rating = 0;
                stars[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stars[0].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[1].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[2].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[3].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[4].setImageResource(AppResources.DrawableRes.rate_star_off);
                        rating = 2;
                        
                    }
                });
                stars[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stars[0].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[1].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[2].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[3].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[4].setImageResource(AppResources.DrawableRes.rate_star_off);
                        rating = 4;
                    }
                });
                stars[2].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stars[0].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[1].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[2].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[3].setImageResource(AppResources.DrawableRes.rate_star_off);
                        stars[4].setImageResource(AppResources.DrawableRes.rate_star_off);
                        rating = 6;
                    }
                });
                stars[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stars[0].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[1].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[2].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[3].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[4].setImageResource(AppResources.DrawableRes.rate_star_off);
                        rating = 8;
                    }
                });
                stars[4].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stars[0].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[1].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[2].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[3].setImageResource(AppResources.DrawableRes.rate_star_on);
                        stars[4].setImageResource(AppResources.DrawableRes.rate_star_on);
                        rating = 10;
                    }
                });
                // In an edit only the text is prefilled; rating stays 0, so the user has to tap a
                // star again before resubmitting.
                if(getIntent().getStringExtra("previousRate")!=null)
                {
                    ((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText("리뷰수정");
                    ((TextView) findViewById(AppResources.IdRes.actionbar_complete)).setText("수정");
                    commentInput.setText(getIntent().getStringExtra("previousRate"));
                }
        }

        // Captured as final so the submit listener can pass it to RateTask.
        final int shopId = getIntent().getIntExtra("shopId", 0);
        // One dialog is reused throughout. It is shown on submit and dismissed by RateTask, then
        // shown again before the permission request and dismissed by postReview or by the login
        // cancel and error callbacks.
        progressDialog = new ProgressDialog(this,
                AppResources.StyleRes.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");

        findViewById(AppResources.IdRes.actionbar_complete).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while a RateTask is running.
                        if(submitting) {
                            return;
                        }
                        // Hides the keyboard before any alert or progress dialog appears.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                        // The checks run in order: a star is required only outside inquiry mode,
                        // then the text must not be blank. For example, in review mode with rating
                        // 8 and only spaces typed, the second alert is shown.
                        if (rating == 0
                                && getIntent().getIntExtra("shopId", 0) != MyApplication.getTouchingShopId()) {
                            AlertDialogHelper.showAlert(HomepageRateActivity.this, null,
                                    "평점은 별 1개 이상 입력해주세요.");
                        } else if (commentInput.getText().toString().trim().length() == 0) {
                            AlertDialogHelper.showAlert(HomepageRateActivity.this, "", "내용을 입력해주세요.");
                        } else {
                            progressDialog.show();
                            // Sends the trimmed text. A commentId extra of 0, also the default,
                            // makes RateTask create a new entry instead of editing one.
                            rateTask = new RateTask(shopId, rating, commentInput.getText().toString().trim(),
                                    getIntent().getIntExtra("commentId", 0));
                            rateTask.execute();
                        }
                    }
                });
        // Facebook sharing is wired up only in review mode, which is also when callbackManager
        // exists.
        if(getIntent().getIntExtra("shopId", 0) != MyApplication.getTouchingShopId()) {
            findViewById(AppResources.IdRes.setting_fb_enabled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored preference and redraws the toggle to match.
                    if (isFbSharingEnabled()) {
                        disableFbSharing();
                    } else {
                        enableFbSharing();
                    }
                }
            });
            updateFbToggle(isFbSharingEnabled());
            
            callbackManager = com.facebook.CallbackManager.Factory.create();
        
            com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                    new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
                        @Override
                        public void onSuccess(com.facebook.login.LoginResult loginResult) {
                            if(!AppResources.BuildFlags.RELEASE) { 
                                Toast.makeText(HomepageRateActivity.this,
                                        "Login successful", Toast.LENGTH_SHORT).show();
                            }
                            com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new com.facebook.GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object,
                                                com.facebook.GraphResponse response) {
                                            if(object!=null) {
                                                Log.i("LoginActivity", object.toString());
                                                HomepageRateActivity.this.runPendingAction();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                
                        @Override
                        public void onCancel() {
                            if(!AppResources.BuildFlags.RELEASE) { 
                                Toast.makeText(HomepageRateActivity.this,
                                        "Login canceled", Toast.LENGTH_SHORT).show();
                            }
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if(pendingAction != PendingAction.NONE) {
                                AlertDialogHelper.showAlert(HomepageRateActivity.this,
                                        "Facebook 게시 실패",
                                        "터칭 리뷰 등록에는 성공하였으나, Facebook 게시 권한을 받지못해 Facebook 게시에 실패하였습니다.");
                                pendingAction = PendingAction.NONE;
                            }
                        }
                
                        @Override
                        public void onError(FacebookException exception) {
                            if(!AppResources.BuildFlags.RELEASE) { 
                                Toast.makeText(HomepageRateActivity.this,
                                        "Login error", Toast.LENGTH_SHORT).show();
                            }
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if(pendingAction != PendingAction.NONE
                                    && exception instanceof FacebookAuthorizationException) {
                                AlertDialogHelper.showAlert(HomepageRateActivity.this,
                                        "Facebook 게시 실패",
                                        "터칭 리뷰 등록에는 성공하였으나, Facebook 게시 권한을 받지못해 Facebook 게시에 실패하였습니다.");
                                pendingAction = PendingAction.NONE;
                            }
                        }
                    });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (rateTask != null && rateTask.getStatus() != AsyncTask.Status.FINISHED) {
            rateTask.cancel(true);
            rateTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the keyboard visible whenever the screen returns, so the user can type straight
        // away; release builds also log the screen view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if(AppResources.BuildFlags.RELEASE) {
            MyApplication.getInstance().sendView("Homepage/Rate");
        }
        }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved by enum name under the key that onCreate reads back.
        outState.putString("com.seltefen.delta:PendingAction", pendingAction.name());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        }
    
    /**
     * Captures the values at submit time and marks the activity as submitting from construction,
     * before execute is called.
     */
    private class RateTask extends AsyncTask<Void, Void, Void> {
        
        int shopId, rating, commentId;
        String comment;
        
        /**
         * requestSent tells a thrown exception (false) apart from an answered request (true, with
         * the outcome in success).
         */
        boolean requestSent = false;
        boolean success;

        RateTask(int shopId, int rating, String comment, int commentId) {
            this.shopId = shopId;
            this.rating = rating;
            this.comment = comment;
            this.commentId = commentId;
            submitting = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // If cancelled before the request starts, the static reference and the submitting flag
            // are cleared here.
            if (isCancelled()) {
                rateTask = null;
                submitting = false;
                return null;
            }
            try {
                // The last argument picks the mode: 1 for a new entry when commentId is 0, and 2
                // for an edit of an existing one.
                if(commentId == 0)
                {
                    success = ApiClient.requestHomepageRate(shopId,
                            rating, comment, commentId,1);
                }
                else
                {
                    success = ApiClient.requestHomepageRate(shopId,
                            rating, comment, commentId,2);
                }
                requestSent = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void arg0) {
            // The static reference is cleared first, so onDestroy will not try to cancel a task
            // that has already finished.
            rateTask = null;
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isCancelled()) {
                submitting = false;
                return;
            }
            
            // No response arrived, so the user is told to retry later and may submit again.
            if (!requestSent) {
                AlertDialogHelper.showAlert(HomepageRateActivity.this, null,
                        "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
                submitting = false;
                return;
            }
            
            // RESULT_OK is returned with the original intent. In review mode with sharing on, the
            // activity stays open and enters the permission flow, where showPostResult or an alert
            // ends it; otherwise it closes at once.
            if (success) {
                setResult(RESULT_OK, getIntent());

                if(getIntent().getIntExtra("shopId", 0) != MyApplication.getTouchingShopId()
                        && isFbSharingEnabled()) {
                    //request to post
                    progressDialog.show();
                    ensurePublishPermission(PendingAction.POST_REVIEW, false);
                } else {
                    finish();
                    overridePendingTransition(AppResources.AnimRes.multi_in_left,
                            AppResources.AnimRes.multi_out_right);
                }
            } else {
                // A failure reported by the server shows ApiClient.errorMessage and re-enables
                // submitting.
                AlertDialogHelper.showAlert(HomepageRateActivity.this, "에러", ApiClient.errorMessage);
                submitting = false;
                return;
            }
            submitting = false;
        }
    }
}
