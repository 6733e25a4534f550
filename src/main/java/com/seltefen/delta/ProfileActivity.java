/*
 * Collects a nickname, birthday and gender, then submits them either as a profile update or as
 * part of a social sign-up, and on success opens phone verification. onCreate fills fields from
 * intent extras and hides the rows whose values arrive ready-made; picking a gender or date also
 * writes it to shared preferences. The complete button checks the fields in a fixed order, sets
 * isConfirmed to block repeat taps, shows the progress dialog, and starts ProfileSubmitTask when
 * there is no "social_id" extra, or SocialLoginTask when there is. A social sign-up flagged
 * "passProfile" skips the form and starts SocialLoginTask at once. Each task dismisses the dialog
 * when done and either lets the user retry, closes the screen, or moves on.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;
import java.util.Formatter;

import org.json.JSONObject;

public class ProfileActivity extends Activity implements DatePickerFragment.DateSetCallback {
    private EditText nameInput;
    private EditText birthdayInput;
    private LinearLayout maleLayout;
    private LinearLayout femaleLayout;
    private ImageView maleRadio;
    private ImageView femaleRadio;
    private String name;
    private String birthday;
    /**
     * 0 means not chosen, 1 is set by the female option and 2 by the male option; completion
     * refuses 0.
     */
    private int gender;

    /**
     * True from the moment a submission starts until a task resets it, so a second tap on the
     * complete button does nothing meanwhile.
     */
    public boolean isConfirmed;

    private ImageView termsCheckbox;
    private ImageView policyCheckbox;
    /**
     * Both flags are only checked when a "social_id" extra is present, since only then are the
     * checkboxes shown.
     */
    private boolean termsChecked;
    private boolean policyChecked;

    private ProgressDialog progressDialog;

    private ProfileSubmitTask profileSubmitTask;
    private SocialLoginTask socialLoginTask;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_profile);
        nameInput = (EditText) findViewById(AppResources.IdRes.profile_name);
        // A supplied name is shown with the cursor moved to its end by setSelection(length).
        if(this.getIntent().getStringExtra("name") != null){
            this.name = this.getIntent().getStringExtra("name");
            nameInput.setText(this.name);
            nameInput.setSelection(nameInput.length());
        }else{
            nameInput.setHint("닉네임을 입력해 주세요.");
        }
        birthdayInput = (EditText) findViewById(AppResources.IdRes.profile_birthday);
        if(this.getIntent().getStringExtra("birth") != null){
            this.birthday = this.getIntent().getStringExtra("birth");
            birthdayInput.setText(this.birthday);
            // A birthday from the intent hides the birthday row, so the user cannot change it, but
            // the hidden field still supplies the value read at completion.
            findViewById(AppResources.IdRes.profile_birthday_layout).setVisibility(View.GONE);
        }else{
            birthdayInput.setHint("생일을 입력해 주세요.");
        }
        findViewById(AppResources.IdRes.profile_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setOnDateSetListener(ProfileActivity.this);
                // The field's current text is passed to the picker so it can open on the date
                // already chosen.
                if(!birthdayInput.getText().toString().equals("생일을 입력해 주세요.")){
                    datePickerFragment.setDate(birthdayInput.getText().toString());
                }
                datePickerFragment.show(getFragmentManager(), "datePicker");
            }
        });
        maleLayout = (LinearLayout) findViewById(AppResources.IdRes.profile_gender_male);
        maleRadio = (ImageView) maleLayout.findViewById(AppResources.IdRes.profile_gender_radio_male);
        femaleLayout = (LinearLayout) findViewById(AppResources.IdRes.profile_gender_female);
        femaleRadio = (ImageView) femaleLayout.findViewById(AppResources.IdRes.profile_gender_radio_female);

        // A gender extra of 1 or 2 preselects that option and hides the gender row; any other
        // value leaves gender at 0 and the row visible.
        if (this.getIntent().getIntExtra("gender",0)==1){
            maleRadio.setImageResource(AppResources.DrawableRes.radiobtn_off);
            femaleRadio.setImageResource(AppResources.DrawableRes.radiobtn_on);
            gender = 1;
            findViewById(AppResources.IdRes.profile_gender_layout).setVisibility(View.GONE);
            View box = findViewById(AppResources.IdRes.profile_box);
            // With the gender row gone, the box's bottom padding becomes 16dp in pixels, e.g.
            // density 2.0 gives 32px.
            box.setPadding(box.getPaddingLeft(),box.getPaddingTop(),box.getPaddingRight(),(int)(16 * MyApplication.getDisplayMetrics2().density));
        }else if (this.getIntent().getIntExtra("gender",0)==2){
            maleRadio.setImageResource(AppResources.DrawableRes.radiobtn_on);
            femaleRadio.setImageResource(AppResources.DrawableRes.radiobtn_off);
            gender = 2;
            findViewById(AppResources.IdRes.profile_gender_layout).setVisibility(View.GONE);
            View box = findViewById(AppResources.IdRes.profile_box);
            box.setPadding(box.getPaddingLeft(),box.getPaddingTop(),box.getPaddingRight(),(int)(16 * MyApplication.getDisplayMetrics2().density));
        }
        // Choosing female stores gender 1 and writes it to "pref_gender" with commit, a
        // synchronous write; the keyboard is also hidden.
        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleRadio.setImageResource(AppResources.DrawableRes.radiobtn_off);
                femaleRadio.setImageResource(AppResources.DrawableRes.radiobtn_on);
                gender = 1;
                synchronized (this) {
                    SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
                    editor.putInt("pref_gender", gender);
                    editor.commit();
                }
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });

        maleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleRadio.setImageResource(AppResources.DrawableRes.radiobtn_on);
                femaleRadio.setImageResource(AppResources.DrawableRes.radiobtn_off);
                gender = 2;
                synchronized (this) {
                    SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
                    editor.putInt("pref_gender", gender);
                    editor.commit();
                }
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });
        final TextView completeButton = (TextView) findViewById(AppResources.IdRes.profile_button_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces counts as empty; the birthday is
                // taken as is.
                name = nameInput.getText().toString().trim();
                birthday = birthdayInput.getText().toString();
                // Checks run in order (name, birthday, gender, then agreements), and only the
                // first failing one shows an alert.
                if (name.equals("")){
                    AlertDialogHelper.showAlert(ProfileActivity.this, "닉네임을 입력해 주세요", "닉네임을 다시 입력해주세요.");
                } else if (birthday.equals("")){
                    AlertDialogHelper.showAlert(ProfileActivity.this, "생일을 입력해 주세요", "이벤트가 진행 중인 매장에서 생일 쿠폰을 보내 드려요.");
                } else if (gender == 0){
                    AlertDialogHelper.showAlert(ProfileActivity.this, "성별을 입력해 주세요", "한번의 클릭으로 입력 완료.");
                } else if (getIntent().getStringExtra("social_id")!= null && !(termsChecked && policyChecked)){
                    AlertDialogHelper.showAlert(ProfileActivity.this, "가입 절차", "이용약관 및 개인정보 취급방침에 동의해 주세요.");
                } else {
                    if (isConfirmed) {
                        return;
                    } else {
                        isConfirmed = true;
                    }
                    // The pressed background stays until a task's failure path restores btn_red.
                    completeButton.setBackgroundResource(AppResources.DrawableRes.btn_red_pressed);
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                    progressDialog.show();
                    // The params order (name, birthday, gender as text) must match the indexes
                    // read in ProfileSubmitTask.doInBackground.
                    if(getIntent().getStringExtra("social_id")== null){
                        profileSubmitTask = new ProfileSubmitTask();
                        String params[] = {name, birthday, String.valueOf(gender)};
                        profileSubmitTask.execute(params);
                    }else {
                        socialLoginTask = new SocialLoginTask();
                        socialLoginTask.execute();
                    }
                }
            }
        });
        // The guide text is replaced only when no birthday came with the intent.
        if(this.getIntent().getStringExtra("birth") == null){
            ((TextView) findViewById(AppResources.IdRes.profile_guide_text)).setText("다양한 혜택(생일 쿠폰 등)을 드리고자 기본적인 정보를 입력받고 있어요 :)");
        }
        if(this.getIntent().getStringExtra("social_id") != null){
            // With "passProfile" the form is never used: SocialLoginTask sends the values read
            // from the extras above, with the progress bar layout shown.
            if(this.getIntent().getBooleanExtra("passProfile", false)){
                findViewById(AppResources.IdRes.progress_bar_layout).setVisibility(View.VISIBLE);
                socialLoginTask = new SocialLoginTask();
                socialLoginTask.execute();
            }else{
                // Otherwise the terms and policy rows are shown, each with a checkbox that toggles
                // its flag.
                findViewById(AppResources.IdRes.layout_terms).setVisibility(View.VISIBLE);
                termsCheckbox = (ImageView) findViewById(AppResources.IdRes.register_checkbox_terms);
                termsCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleTermsCheck();
                    }
                });

                findViewById(AppResources.IdRes.layout_policy).setVisibility(View.VISIBLE);
                policyCheckbox = (ImageView) findViewById(AppResources.IdRes.register_checkbox_policy);
                policyCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePolicyCheck();
                    }
                });

                SpannableStringBuilder terms = new SpannableStringBuilder("이용약관에 동의합니다.");

                ClickableSpan span1 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                        intent.putExtra("url", "http://www.service.example/m/terms.html");
                        startActivity(intent);
                        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                    }
                };

                // The span covers the first 4 characters, so only that leading phrase is tappable
                // and opens WebviewActivity on the terms page.
                terms.setSpan(span1, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView tv = (TextView) findViewById(AppResources.IdRes.register_terms);
                tv.setText(terms);
                // Without LinkMovementMethod the TextView would not route taps to the
                // ClickableSpan.
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                SpannableStringBuilder policy = new SpannableStringBuilder("개인정보 취급방침에 동의합니다.");

                ClickableSpan span2 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                        intent.putExtra("url", "http://www.service.example/m/privacy.html");
                        startActivity(intent);
                        overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                    }
                };

                // Here the span covers the first 9 characters, the space included, and opens the
                // privacy page.
                policy.setSpan(span2, 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv = (TextView) findViewById(AppResources.IdRes.register_policy);
                tv.setText(policy);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }


        // The dialog is created last, yet every use of it comes later: click handlers and task
        // callbacks run on the main thread only after onCreate returns.
        progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        Formatter formatter = new Formatter();
        // Month is shifted by one, treating the callback's month as zero-based; %04d and %02d pad
        // year, month and day with zeros, joined by dots.
        String date = formatter.format("%04d.%02d.%02d", year, month+1, day).toString();
        formatter.close();
        // The date is committed to "pref_birthday" before it is shown in the field.
        synchronized (this) {
            SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
            editor.putString("pref_birthday", date);
            editor.commit();
        }
        birthdayInput.setText(date);
    }

    /**
     * Flips the image and the flag together so the checkbox picture always matches policyChecked.
     */
    private void togglePolicyCheck() {
        if(!policyChecked){
            policyCheckbox.setImageResource(AppResources.DrawableRes.checkbox_on);
            policyChecked = true;
        }else{
            policyCheckbox.setImageResource(AppResources.DrawableRes.checkbox_off);
            policyChecked = false;
        }
    }

    /**
     * Same as togglePolicyCheck, for the terms checkbox and termsChecked.
     */
    private void toggleTermsCheck() {
        if(!termsChecked){
            termsCheckbox.setImageResource(AppResources.DrawableRes.checkbox_on);
            termsChecked = true;
        }else{
            termsCheckbox.setImageResource(AppResources.DrawableRes.checkbox_off);
            termsChecked = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the root view to MainActivity.releaseViewTree as the screen is destroyed.
        MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
        // A dialog still showing is dismissed so it does not outlive its window.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // An unfinished task is cancelled with interruption; AsyncTask then calls onCancelled
        // instead of onPostExecute, so no alert or navigation follows.
        if(profileSubmitTask != null && profileSubmitTask.getStatus() != AsyncTask.Status.FINISHED){
            profileSubmitTask.cancel(true);
            profileSubmitTask = null;
        }
        if(socialLoginTask != null && socialLoginTask.getStatus() != AsyncTask.Status.FINISHED){
            socialLoginTask.cancel(true);
            socialLoginTask = null;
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

   /**
    * Sends name, birthday and gender through ApiClient.setUserProfile on a worker thread, then on
    * the main thread either reports a connection problem, shows the server's error, or saves the
    * name and opens phone verification.
    */
   private class ProfileSubmitTask extends AsyncTask<String, Void, Void> {
        String name;
        String birthday;
        String gender;
        boolean succeeded = false;
        boolean completed = false;

        @Override
        protected Void doInBackground(String... params) {
            name = params[0];
            birthday = params[1];
            gender = params[2];
            if(isCancelled()) {
                profileSubmitTask = null;
                return null;
            }
            try {
                // completed becomes true only if the call returns; any exception leaves both flags
                // false, which onPostExecute treats as a connection problem.
                succeeded =  ApiClient.setUserProfile(name, birthday,gender);
                completed = true;
            } catch (final SocketException e) { e.printStackTrace();} catch (final Exception e) { e.printStackTrace();}
            return null;
        }

       @Override
       protected void onPostExecute(Void aVoid) {
           // The field is cleared first so onDestroy finds no task to cancel.
           profileSubmitTask = null;
           if(progressDialog.isShowing()){
               progressDialog.dismiss();
           }
           if(isCancelled()) {
               return;
           }
           // On a connection failure the button and isConfirmed are reset so the user can tap
           // again.
           if(!completed){
               findViewById(AppResources.IdRes.profile_button_complete).setBackgroundResource(AppResources.DrawableRes.btn_red);
               AlertDialogHelper.showAlert(ProfileActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
               isConfirmed = false;
               return;
           }

           // succeeded carries setUserProfile's result; false means the server answered but
           // refused, and ApiClient.errorMessage is shown.
           if(succeeded) {
               MyApplication.setName(name);
               if(!AppResources.BuildFlags.RELEASE) {
                   Toast.makeText(ProfileActivity.this, "Profile Submit OK", Toast.LENGTH_SHORT).show();
               }

               Intent verifyIntent;
               verifyIntent = new Intent(ProfileActivity.this, VerifyPhoneNumberActivityFirst.class);
               // NEW_TASK with CLEAR_TASK clears the existing task, so back does not return to
               // this screen.
               verifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               startActivity(verifyIntent);
               overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
           } else {
               findViewById(AppResources.IdRes.profile_button_complete).setBackgroundResource(AppResources.DrawableRes.btn_red);
               AlertDialogHelper.showAlert(ProfileActivity.this, "에러", ApiClient.errorMessage);
           }
           // Reached after both the success and the refusal path; the connection-failure path
           // resets the flag itself before returning.
           isConfirmed = false;
       }
   }

    /**
     * Sends the social account ids with the profile values through ApiClient.socialLogin; a reply
     * goes to saveLoginAndProceed, any failure ends with an alert that closes the screen.
     */
    private class SocialLoginTask extends AsyncTask<Void, Void, Void> {

        boolean succeeded = false;
        JSONObject response = null;

        @Override
        protected Void doInBackground(Void... arg) {
            if(isCancelled()) {
                socialLoginTask = null;
                return null;
            }
            try {
                // name, birthday and gender are read from the activity's fields: those set by the
                // complete button, or those filled in onCreate on the "passProfile" path.
                response =  ApiClient.socialLogin(getIntent().getStringExtra("social_type"),
                        getIntent().getStringExtra("social_id"), name, birthday, gender,
                        getIntent().getStringExtra("email"));
                // succeeded only means the call did not throw; a null response still counts as a
                // server refusal below.
                succeeded = true;
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void success) {
            socialLoginTask = null;
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(isCancelled()) {
                return;
            }
            // Unlike ProfileSubmitTask, any failure here closes the screen after the alert instead
            // of allowing a retry.
            if(!succeeded){
                AlertDialogHelper.showAlertAndFinish(ProfileActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
                return;
            }
            if(response != null) {
                MyApplication.setName(name);
                saveLoginAndProceed(response);
            } else {
                // The alert title carries ApiClient.responseCode so the server's status shows with
                // its message.
                AlertDialogHelper.showAlertAndFinish(ProfileActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
            }
        }
    }
    /**
     * Both getString calls run before anything is stored. A missing "login_id" or "token" throws,
     * so nothing is saved and the screen closes after an alert.
     */
    private void saveLoginAndProceed(JSONObject json) {
        String login_id;
        String token;
        try {
            login_id = json.getString("login_id");
            token = json.getString("token");
            // The login id, the token and the "social_id" extra are stored for the new session.
            MyApplication.setUserId(login_id);
            MyApplication.setToken(token);
            MyApplication.setFbUserId(this.getIntent().getStringExtra("social_id"));
            // Phone number and FCM token are set to empty strings for the new account.
            MyApplication.setPhoneNumber("");
            MyApplication.setFcmToken("");
            synchronized (this) {
                // The card database is opened, its table deleted through deleteTable, and closed
                // again before moving on.
                CardDbAdapter db = new CardDbAdapter(MyApplication.getContext()).open();
                db.deleteTable();
                db.close();
            }
            // isConfirmed is set so the form cannot submit again while the next screen opens.
            isConfirmed = true;
            Intent intent = new Intent(getApplicationContext(), VerifyPhoneNumberActivityFirst.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
        } catch (final Exception e) {
            e.printStackTrace();
            AlertDialogHelper.showAlertAndFinish(ProfileActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
        }
    }
}
