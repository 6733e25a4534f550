/*
 * Shows a swipeable onboarding guide of three image slides, optionally followed by a fourth page
 * holding LoginPageFragment, and exposes public click handlers for registration, ID login,
 * Facebook login and Kakao login. Facebook or Kakao login yields a user id, which SocialLoginTask
 * sends to ApiClient.checkSocialSignin off the main thread, and its result is handed to
 * handleSocialProfile, which opens ProfileActivity. The loginType field, set just before the task
 * starts, tells handleSocialProfile which provider's saved profile to read: facebookMeJson, or
 * kakaoUserId and kakaoAccount. The intent extras hideLoginPage, showLastPage and showHCEGuide
 * shape the pages and dialogs. In non-release builds a panel lets the developer override the
 * server domain, HTTPS and timeout settings held by MyApplication.
 */
package com.seltefen.delta;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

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
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;

import java.util.Arrays;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import com.seltefen.delta.AppResources.BuildConfig;
import res.R;

public class TouchingGuideActivity extends FragmentActivity
{
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * onCreate finishes and after onDestroy.
     */
    private static TouchingGuideActivity instance;

    public static TouchingGuideActivity getInstance() {
        return instance;
    }

    /**
     * Images for the three slide pages, passed to GuidePageFragment in the adapter's constructor.
     */
    private final static int SLIDE_IMAGE_1 = R.drawable.howto_1;
    private final static int SLIDE_IMAGE_2 = R.drawable.howto_2;
    private final static int SLIDE_IMAGE_3 = R.drawable.howto_3;
    /**
     * True while the HCE guide dialog is on screen; showHceGuide checks it so that requests from
     * both onCreate and onNewIntent never stack a second dialog.
     */
    private boolean hceGuideShowing;
    private CallbackManager callbackManager;
    /**
     * Guards onClickFacebookLogin against repeat taps; it is cleared on Facebook cancel or error,
     * on a null Graph profile, and in SocialLoginTask.onPostExecute.
     */
    private boolean loginInProgress;
    /**
     * Graph API profile of the Facebook user, kept so that handleSocialProfile can read id, name,
     * birthday, gender and email after the server check returns.
     */
    private JSONObject facebookMeJson;

    /**
     * The running sign-in check, if any; it is reset to null when the task finishes.
     */
    private SocialLoginTask socialLoginTask;
    /**
     * Asks the server about a social account: args[0] is the provider name and args[1] the
     * prefixed user id, e.g. "kakao" and "ka_12345".
     */
    private class SocialLoginTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... args) {
            if (isCancelled()) {
                socialLoginTask = null;
                return null;
            }
            // loginSucceeded only becomes true when checkSocialSignin returns without throwing; a
            // null result with no exception is treated as a server-side error.
            try {
                loginResult = ApiClient.checkSocialSignin(args[0], args[1]);
                loginSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Outcome flags written in doInBackground and read in onPostExecute, which AsyncTask runs
         * on the main thread after the background work.
         */
        boolean loginSucceeded=false;
        JSONObject loginResult=null;
        @Override
        protected void onPostExecute(Void arg) {
            // The dialog is dismissed and loginInProgress is cleared before the cancellation
            // check, so a cancelled task still leaves the screen usable.
            socialLoginTask = null;

            if(progressDialog.isShowing())
                progressDialog.dismiss();
            loginInProgress = false;

            if (isCancelled())
                return;

            // Three outcomes: an exception shows a connection-problem alert, a non-null result
            // goes on to handleSocialProfile, and a null result shows ApiClient's last response
            // code and error message.
            if(!loginSucceeded) {
                AlertDialogHelper.showAlert(TouchingGuideActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            } else {
                if(loginResult != null) {
                    handleSocialProfile(loginResult);
                }
                else {
                    AlertDialogHelper.showAlert(TouchingGuideActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
                }
            }
        }
    };

    /**
     * Keeps the four indicator dots and the skip link in step with the selected page.
     */
    private class PageIndicatorListener extends ViewPager.SimpleOnPageChangeListener
    {
        public PageIndicatorListener() {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int page) {
            if (pagerAdapter != null) {
                switch (page) {
                    case 0:
                        // On slide pages the skip link is shown again unless hideLoginPage made it
                        // GONE, which must persist because there is then no login page to skip to.
                        if (findViewById(R.id.text_skip).getVisibility() != View.GONE)
                            findViewById(R.id.text_skip).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.slide_on);
                        ((ImageView) findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_4)).setImageResource(R.drawable.slide_off);
                        break;

                    case 1:
                        if (findViewById(R.id.text_skip).getVisibility() != View.GONE)
                            findViewById(R.id.text_skip).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.slide_on);
                        ((ImageView) findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_4)).setImageResource(R.drawable.slide_off);
                        break;

                    case 2:
                        if (findViewById(R.id.text_skip).getVisibility() != View.GONE)
                            findViewById(R.id.text_skip).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.slide_on);
                        ((ImageView) findViewById(R.id.page_indicator_4)).setImageResource(R.drawable.slide_off);
                        break;

                    case 3:
                        // The skip link only jumps to page 3, so it is hidden once that page is
                        // reached; INVISIBLE keeps its space in the layout.
                        findViewById(R.id.text_skip).setVisibility(View.INVISIBLE);
                        ((ImageView) findViewById(R.id.page_indicator_1)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_2)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_3)).setImageResource(R.drawable.slide_off);
                        ((ImageView) findViewById(R.id.page_indicator_4)).setImageResource(R.drawable.slide_on);
                        break;
                }
            }
        }
    }

    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Created by GuidePagerAdapter's constructor and returned on every getItem call; onDestroy
     * clears the array.
     */
    private GuidePageFragment[] slideFragments;
    private LoginPageFragment lastPageFragment;

    /**
     * Serves three fixed slide fragments plus, unless hideLoginPage is set, the login page at
     * position 3.
     */
    private class GuidePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
    {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
            slideFragments = new GuidePageFragment[3];
            slideFragments[0] = new GuidePageFragment(SLIDE_IMAGE_1, "많고 많은 적립카드\n이젠 모두 폰 안에 쏙쏙!", null);
            slideFragments[1] = new GuidePageFragment(SLIDE_IMAGE_2, "스마트폰 터칭하면 적립 끝!", null);
            slideFragments[2] = new GuidePageFragment(SLIDE_IMAGE_3, "적립한 스탬프와 포인트를\n앱으로 쉽게 확인하고 관리하세요!", null);
            lastPageFragment = new LoginPageFragment();
        }

        @Override
        public int getCount() {
            // With hideLoginPage set the pager ends at index 2, so position 3 and lastPageFragment
            // are never requested.
            if (getIntent().getBooleanExtra("hideLoginPage", false))
                return 3;
            else
                return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map straight onto slideFragments; any higher position is the login
            // page.
            if (position < 3)
                return slideFragments[position];
            else
                return lastPageFragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_touching_guide);

        //** 개발중 접속 서버 도메인을 바꾸는 기능
        final CompoundButton.OnCheckedChangeListener httpsListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes straight into MyApplication's custom-server settings; there
                // is no separate save step.
                if(isChecked) {
                    MyApplication.setCustomServerUseHttps(true);
                } else {
                    MyApplication.setCustomServerUseHttps(false);
                }
            }
        };
        final CompoundButton.OnCheckedChangeListener timeoutListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    MyApplication.setCustomServerUseTimeout(true);
                } else {
                    MyApplication.setCustomServerUseTimeout(false);
                }
            }
        };

        // The developer panel is only made visible and wired up in non-release builds.
        if(!BuildConfig.RELEASE)
        {
            findViewById(R.id.custom_server_domain_layout).setVisibility(View.VISIBLE);

            // 개발중 접속 서버 도메인 기능 UI 초기화
            if(MyApplication.getCustomServerDomain().length()>0)
                ((EditText)findViewById(R.id.custom_server_domain)).setText(MyApplication.getCustomServerDomain());
            // Listeners are attached before setChecked, so restoring the saved value goes through
            // the same MyApplication setter whenever it differs from the box's initial state.
            CheckBox checkBox;
            checkBox = (CheckBox)findViewById(R.id.checkbox_use_https);
            checkBox.setOnCheckedChangeListener(httpsListener);
            checkBox.setChecked(MyApplication.isCustomServerUseHttps());
            checkBox = (CheckBox)findViewById(R.id.checkbox_use_timeout);
            checkBox.setOnCheckedChangeListener(timeoutListener);
            checkBox.setChecked(MyApplication.isCustomServerUseTimeout());
        }

        // The indicator listener is registered before setCurrentItem is used below, so jumps to
        // the login page also update the dots and the skip link.
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new PageIndicatorListener());
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Without a login page there is nothing to skip to, so the skip link and the fourth dot
        // are removed entirely.
        if (getIntent().getBooleanExtra("hideLoginPage", false)) {
            findViewById(R.id.text_skip).setVisibility(View.GONE);
            findViewById(R.id.page_indicator_4).setVisibility(View.GONE);
        }
        else
        {
            // Facebook setup and the social logout only happen when the login page exists;
            // otherwise callbackManager stays null.
            FacebookSdk.sdkInitialize(getApplicationContext());
            MyApplication.logOutSocialAccount();

            callbackManager = CallbackManager.Factory.create();

            // Facebook login success does not finish sign-in: it fetches the user's Graph profile,
            // and only that response starts SocialLoginTask.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if(!BuildConfig.RELEASE)
                                Toast.makeText(TouchingGuideActivity.this, "Login successful", Toast.LENGTH_SHORT).show();
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            // A null profile ends the flow, and loginInProgress is
                                            // reset so the button works again.
                                            if(object == null) {
                                                loginInProgress = false;
                                                return;
                                            }
                                            if(!BuildConfig.RELEASE) {
                                                android.util.Log.i("LoginActivity", object.toString());
                                            }
                                            // Stored before the task starts because
                                            // handleSocialProfile reads it after the server check;
                                            // the id is sent as "fb_" plus the Facebook id.
                                            facebookMeJson = object;
                                            try {
                                                progressDialog.show();
                                                // loginType must be set before the task runs,
                                                // because onPostExecute passes the result to
                                                // handleSocialProfile, which branches on it.
                                                loginType = 1;
                                                socialLoginTask = new SocialLoginTask();
                                                socialLoginTask.execute("facebook", "fb_" + facebookMeJson.getString("id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            // Requests only the profile fields that handleSocialProfile reads;
                            // birthday, gender or email may still be absent, which
                            // handleSocialProfile handles with optString.
                            Bundle parameters = new Bundle();
                            parameters.putString(
                                    "fields",
                                    "id,name,email,gender,birthday"
                            );
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            loginInProgress = false;
                            if(!BuildConfig.RELEASE)
                                Toast.makeText(TouchingGuideActivity.this, "Login canceled", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            loginInProgress = false;
                            if(!BuildConfig.RELEASE)
                                Toast.makeText(TouchingGuideActivity.this, "Login error", Toast.LENGTH_SHORT).show();
                        }
                    });

            // Skip jumps to index 3, the login page.
            findViewById(R.id.text_skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(3);
                }
            });

            // Release builds on Android 6.0 and later show a notice about the optional location
            // and phone-number permissions; it only displays an alert.
            if(BuildConfig.RELEASE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlertDialogHelper.showAlert(this, "접근권한 동의 안내", "서비스 이용을 위해 아래의 선택적 접근권한 동의를 받고 있으며, 동의하지 않아도 서비스 이용이 가능합니다.\n\n" +
                        "● 위치\n주변 매장/쿠폰 안내, 지도에서 현재위치 표시\n\n"+
                        "● 전화번호조회\n기기 인증 문자 전송시 전화번호 조회");
            }
        }

        // showLastPage opens straight on the login page, and showHCEGuide also pops up the guide
        // dialog.
        if (getIntent().getBooleanExtra("showLastPage", false)) {
            viewPager.setCurrentItem(3);
        }
        if (getIntent().getBooleanExtra("showHCEGuide", false)) {
            showHceGuide();
        }

        // The progress dialog is built last; the Facebook and Kakao callbacks that show it only
        // run after a user-started login, once onCreate has returned.
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");

        instance = TouchingGuideActivity.this;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(!BuildConfig.RELEASE)
            Toast.makeText(getApplicationContext(), "onNewIntent", Toast.LENGTH_SHORT).show();
        if (intent.getBooleanExtra("showLastPage", false)) {
            viewPager.setCurrentItem(3);
        }
        if (intent.getBooleanExtra("showHCEGuide", false)) {
            showHceGuide();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // ID 가입 textview onClick() 함수
    public void onClickRegisterId()
    {
        // The developer domain is copied into MyApplication before leaving, because finish() ends
        // this screen and its EditText with it.
        checkCustomServerDomain();
        startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
        overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
        finish();
    }

    /**
     * Only one Facebook attempt runs at a time: loginInProgress stays true until a callback or
     * SocialLoginTask clears it.
     */
    public void onClickFacebookLogin() {
        if(loginInProgress) return;
        loginInProgress = true;

        MyApplication.logOutSocialAccount();

        checkCustomServerDomain();

        // The result comes back through onActivityResult, which forwards it to callbackManager and
        // so to the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    // Kakao
    public void onClickKakaoLogin() {
        // Uses the KakaoTalk app when it can log in, otherwise the Kakao account login; on success
        // both paths continue in getUserInfo.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {

            // 카카오톡으로 로그인
            UserApiClient.getInstance().loginWithKakaoTalk(this, (oAuthToken, error) -> {
                return handleKakaoTalkLogin("Kakao Login", oAuthToken, error);
            });
        } else {
            // 카카오계정으로 로그인
            UserApiClient.getInstance().loginWithKakaoAccount(this, (oAuthToken, error) -> {
                return handleKakaoAccountLogin("Kakao Login", oAuthToken, error);
            });
        }
    }

    /**
     * Turns the server's sign-in check into a ProfileActivity launch, reading the provider profile
     * saved earlier according to loginType (1 Facebook, 2 Kakao); any other value does nothing.
     */
    private void handleSocialProfile(JSONObject json_obj) {
        if(loginType==1)
        {
            try
            {
                final Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.putExtra("social_type", "facebook");
                intent.putExtra("social_id", "fb_" + facebookMeJson.getString("id"));
                intent.putExtra("name", facebookMeJson.getString("name"));

                // When sign_in is true ProfileActivity gets passProfile; otherwise birthday,
                // gender and email are forwarded where present. A missing sign_in key throws
                // JSONException, which skips startActivity.
                if(json_obj.getBoolean("sign_in"))
                {
                    intent.putExtra("passProfile", true);
                }
                else {
                    StringBuilder stringBuilder_info = new StringBuilder();

                    // 주어진 json값에 birth 값이 있으면 profile activity로 넘겨준다
                    String birth = facebookMeJson.optString("birthday");
                    // Only a 10-character birthday is used, read as month/day/year: "08/15/1990"
                    // loses its slashes to "08151990" and then becomes "1990.08.15". Any other
                    // length counts as missing.
                    if(birth.length()==10) {
                        birth = birth.replace("/", "");
                        birth = (String) birth.subSequence(4, 8) + "." + (String) birth.subSequence(0,2) + "." + (String) birth.subSequence(2,4);
                        intent.putExtra("birth", birth);
                    }
                    else
                        stringBuilder_info.append("Birth");

                    // 주어진 json 값에 gender 값이 있으면 profile activity로 넘겨준다
                    // 1 : Female, 2 : Male
                    if(facebookMeJson.optString("gender").length()>0) {
                        // Gender extra: female is 1 and male is 2; any other non-empty value sends
                        // no extra and is not counted as missing either.
                        if(facebookMeJson.optString("gender").equals("female"))
                            intent.putExtra("gender", 1);
                        else if(facebookMeJson.optString("gender").equals("male"))
                            intent.putExtra("gender", 2);
                    }
                    else
                        stringBuilder_info.append("Gender");

                    // 주어진 json 값에 email 값이 있으면 profile activity로 넘겨준다
                    if(facebookMeJson.optString("email").length()>0) {
                        intent.putExtra("email", facebookMeJson.optString("email"));
                    }
                    else
                        stringBuilder_info.append("Email");

                    // Release builds log an analytics event: full_info when nothing was missing,
                    // otherwise missing_info with the missing names joined together, e.g.
                    // "BirthEmail".
                    if(BuildConfig.RELEASE)
                    {
                        if(stringBuilder_info.length() == 0)
                            MyApplication.getInstance().sendEvent("facebook_register", "full_info", "full_info", 1L);
                        else
                            MyApplication.getInstance().sendEvent("facebook_register", "missing_info", stringBuilder_info.toString(), 1L);
                    }
                }

                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(loginType==2)
        {
            try
            {
                // The Kakao branch uses kakaoUserId and kakaoAccount saved by handleKakaoUser and
                // forwards no birth, gender or email.
                final Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.putExtra("social_type", "kakao");
                intent.putExtra("social_id", "ka_" + kakaoUserId);
                intent.putExtra("name", kakaoAccount.getName());

                if(json_obj.getBoolean("sign_in")) {
                    intent.putExtra("passProfile", true);
                }

                // The Kakao event is always full_info, whether or not sign_in is set.
                if(BuildConfig.RELEASE) {
                    MyApplication.getInstance().sendEvent("kakao_register", "full_info", "full_info", 1L);
                }

                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like onClickRegisterId, it saves the developer domain first and then replaces this screen
     * with LoginDialogActivity.
     */
    public void onClickLogin() {
        checkCustomServerDomain();
        startActivity(new Intent(this, LoginDialogActivity.class));
        overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
        finish();
    }

    /**
     * Copies the developer domain field into MyApplication: empty text turns the custom domain off
     * and clears it, and any other text turns it on with that value. Release builds return at
     * once.
     */
    public void checkCustomServerDomain() {
        if(BuildConfig.RELEASE)
            return;

        EditText serverDomain = (EditText)findViewById(R.id.custom_server_domain);
        if(serverDomain.getText().length()==0) {
            MyApplication.setUseCustomServerDomain(false);
            MyApplication.setCustomServerDomain("");
        }
        else {
            MyApplication.setUseCustomServerDomain(true);
            MyApplication.setCustomServerDomain(serverDomain.getText().toString());
        }
    }

    /**
     * Shown while SocialLoginTask runs and dismissed in its onPostExecute or in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Saved from the Kakao user lookup for the Kakao branch of handleSocialProfile.
     */
    private Account kakaoAccount;
    private Long kakaoUserId;

    /**
     * Callback for the Kakao account login, returning null to satisfy the Kotlin Unit return type.
     * An error is only logged, and a token leads on to the user lookup.
     */
    private Unit handleKakaoAccountLogin(String TAG, OAuthToken oAuthToken, Throwable error) {
        if (error != null) {
            Log.e(TAG, "로그인 실패", error);
        } else if (oAuthToken != null) {
            Log.i(TAG, "로그인 성공(토큰)");

            getUserInfo(oAuthToken.getAccessToken());
        }
        return null;
    }


    /**
     * Same handling as handleKakaoAccountLogin, used for the KakaoTalk app login.
     */
    private Unit handleKakaoTalkLogin(String TAG, OAuthToken oAuthToken, Throwable error) {
        if (error != null) {
            Log.e(TAG, "로그인 실패", error);
        } else if (oAuthToken != null) {
            Log.i(TAG, "로그인 성공(토큰)");

            getUserInfo(oAuthToken.getAccessToken());
        }
        return null;
    }

    // 사용자의 계정정보 가져오기
    public void getUserInfo(String accessToken) {
        // Fetches the logged-in Kakao user through the SDK and hands the result to
        // handleKakaoUser.
        UserApiClient.getInstance().me((user, error) -> {
            return handleKakaoUser("Kakao Login",user, error);
        });
    }

    /**
     * On success it stores the user id and account, sets loginType to Kakao and starts
     * SocialLoginTask with "kakao" and "ka_" plus the id; for example, id 12345 sends "ka_12345".
     */
    private Unit handleKakaoUser(String TAG, User user, Throwable error) {
        if (error != null) {
            Log.e(TAG, "사용자 정보 요청 실패", error);
        } else {
            Log.i(TAG, "사용자 정보 요청 성공" +
                            "\n회원번호: "+user.getId() +
                            "\n이메일: "+user.getKakaoAccount().getEmail() +
                            "\n이름: "+user.getKakaoAccount().getName());

            // These are set before the task starts because handleSocialProfile reads them in
            // onPostExecute.
            kakaoUserId = user.getId();
            kakaoAccount = user.getKakaoAccount();

            progressDialog.show();
            loginType = 2;
            socialLoginTask = new SocialLoginTask();
            socialLoginTask.execute("kakao", "ka_" + kakaoUserId);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so that the Facebook login started in onClickFacebookLogin
        // reaches its registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // With hideLoginPage set, the exit uses the multi_in_left/multi_out_right animations
        // instead of the default transition.
        if (getIntent().getBooleanExtra("hideLoginPage", false)) {
            overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving its window when the activity ends in the
        // middle of a login.
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        // Drops these references, and clearing instance makes getInstance return null after
        // destruction.
        viewPager = null;
        pagerAdapter = null;
        slideFragments = null;
        instance = null;

        MainActivity.releaseViewTree(findViewById(R.id.rootView));

    }

    //** LOGIN_TYPE_FACEBOOK 1 / LOGIN_TYPE_KAKAO 2
    private int loginType;

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Shows a dialog asking the user to log in before using the phone-touch feature, with at most
     * one on screen at a time.
     */
    private void showHceGuide() {
        if (hceGuideShowing) return;

        new AlertDialog.Builder(this, R.style.TouchingAlertDialogStyle)
                .setTitle("스마트폰 터치 기능을 이용하시려면 먼저 로그인해주세요.")
                .setMessage("로그인 후 스마트폰을 다시 터치해주세요.")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() also fires the cancel listener below, so both paths reset
                        // hceGuideShowing.
                        dialog.cancel();
                        hceGuideShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hceGuideShowing = false;
                    }
                })
                .show();

        // Set after show() returns; both dialog callbacks run later on the main thread, so the
        // flag cannot be cleared before it is set.
        hceGuideShowing = true;
    }
}
