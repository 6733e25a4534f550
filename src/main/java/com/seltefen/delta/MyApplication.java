/*
 * Holds process-wide state: the application context and instance, set in onCreate and cleared in
 * onTerminate, and a lazily created default SharedPreferences that the static getters and setters
 * read and write. Each setter is synchronized on the class and commits its change synchronously.
 * Other helpers derive values from the package and the display: the version code and name, a
 * density bucket string, and whether the stored FCM token still belongs to the current version.
 * logOutAllSessions wipes local card data and session preferences, then signs out of the social
 * SDKs. Every static accessor depends on onCreate having already set appContext.
 */
package com.seltefen.delta;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;

import kotlin.Unit;
import com.seltefen.delta.AppResources.BuildFlags;
import session.SessionHolder;

public class MyApplication extends Application {

    private static Context appContext;
    private static MyApplication instance;
    private static SessionHolder sessionHolder;

    /**
     * An empty string means the bucket has not been computed yet. getDensityBucket fills it on
     * first use.
     */
    private static String densityBucket = ""; // 어플의 density 값 (xxh / xh / h / m / l / '')
    private static DisplayMetrics displayMetrics;

    private static SharedPreferences preferences;

    static Typeface getTypefaceLight() { return Typeface.createFromAsset(MyApplication.getContext().getAssets(), "fonts/Roboto-Light.ttf"); }
    static Typeface getTypefaceMedium() { return Typeface.createFromAsset(MyApplication.getContext().getAssets(), "fonts/Roboto-Medium.ttf"); }
    static boolean getUseCustomServerDomain() {
        return getPreferences().getBoolean("pref_use_custom_server_domain", false);
    }
    static String getLoginId() {
        // The value is trimmed on read as well, matching setUserId, which trims before storing.
        return getPreferences().getString("pref_user_id", "").trim();
    }
    static boolean isLocationApproved() {
        return getPreferences().getBoolean("pref_location_approved", false);
    }
    static String getName() {
        return getPreferences().getString("pref_name", "");
    }

    // Kakao logout callback; the error is ignored.
    private static Unit toErrorResult(Throwable error) {
        return null;
    }

    /**
     * Each setter below works the same way. Synchronizing on the class stops concurrent writers
     * from interleaving, and commit blocks until the single change is written to disk.
     */
    static synchronized void setCustomServerDomain(String customServerDomain) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_custom_server_domain", customServerDomain);
        editor.commit();
    }
    static synchronized void setCustomServerUseHttps(boolean customServerUseHttps) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_custom_server_use_https", customServerUseHttps);
        editor.commit();
    }
    static synchronized void setCustomServerUseTimeout(boolean customServerUseTimeout) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_custom_server_use_timeout", customServerUseTimeout);
        editor.commit();
    }
    static synchronized void setFcmToken(String fcmToken) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_fcm_token", fcmToken);
        // The current version code is stored with the token. getFcmToken then treats a token saved
        // under another app version as missing.
        editor.putInt("pref_fcm_registered_app_version", getAppVersionCode());
        editor.commit();
    }
    static synchronized void setIdToMerge(String idToMerge) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_id_to_merge", idToMerge);
        editor.commit();
    }
    static synchronized void setNoticePopupUrl(String noticePopupUrl) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_notice_popup_url", noticePopupUrl);
        editor.commit();
    }
    static synchronized void setPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_phone_number", phoneNumber);
        editor.commit();
    }
    static synchronized void setShouldCheckMergeAccountStatus(boolean state) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_should_check_merge_account_status", state);
        editor.commit();
    }
    static synchronized void setSocialTypeToMerge(String socialType) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_social_type_to_merge", socialType);
        editor.commit();
    }
    static synchronized void setFbUserId(String fbUserId) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_fb_user_id", fbUserId);
        editor.commit();
    }
    static synchronized void setToken(String token) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_token", token);
        editor.commit();
    }
    static synchronized void setTouchingShopId(int touchingShopId) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putInt("pref_touching_shop_id", touchingShopId);
        editor.commit();
    }
    static synchronized void setUseCustomServerDomain(boolean value) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_use_custom_server_domain", value);
        editor.commit();
    }
    static synchronized void setUserId(String userId) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        // trim() is called on the argument, so a null userId throws NullPointerException before
        // anything is written.
        editor.putString("pref_user_id", userId.trim());
        editor.commit();
    }
    static synchronized void setLocationApproved(boolean locationApproved) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_location_approved", locationApproved);
        editor.commit();
    }
    static synchronized void setName(String userName) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putString("pref_name", userName);
        editor.commit();
    }
    static synchronized void setIsLpointUser(boolean isLpointUser) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        editor.putBoolean("pref_is_lpoint_user", isLpointUser);
        editor.commit();
    }


    static boolean hasLocationPermission() {
        // Runtime permission checks exist only from API 23. Below that, permissions are granted at
        // install time, so the method returns true.
        if(Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
    static void logOutAllSessions() {

        // The local card table, merge flag, token, FCM token and Lpoint flag are all reset before
        // any social SDK sign-out is attempted.
        MyApplication.clearLocalDatabase();
        setShouldCheckMergeAccountStatus(false);
        setToken("");
        setFcmToken("");
        setIsLpointUser(false);

        // 페이스북 계정 로그인 시
        if(getFbUserId().length() > 0) {
            MyApplication.logOutSocialAccount();
        }
        
        // Any non-empty id already reached logOutSocialAccount above. An id starting with "ka_"
        // also closes the Kakao session here, while an id with neither prefix gets only the
        // earlier call.
        if(getFbUserId().length() > 0) {
            if(getFbUserId().startsWith("fb_")) {
                MyApplication.logOutSocialAccount();
            } else if(getFbUserId().startsWith("ka_")) {
                MyApplication.getInstance().closeKakaoSession();
            }
        }


    }
    static void logOutSocialAccount() {
      LoginManager.getInstance().logOut();
    }
    static synchronized void clearLocalDatabase() {
        // open() returns the adapter itself, so the table is deleted and the connection is closed
        // on the same instance.
        CardDbAdapter localDatabase = new CardDbAdapter(MyApplication.getContext()).open();
        localDatabase.deleteTable();
        localDatabase.close();
    }
    static int getAppVersionCode() {
        try {
            // Looking up the app's own package should always succeed, so NameNotFoundException is
            // rethrown unchecked rather than returned as a sentinel.
            PackageInfo info = MyApplication.getContext().getPackageManager().getPackageInfo(
                    MyApplication.getContext().getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    static String getAppVersionName() {
        try {
            PackageInfo info = MyApplication.getContext().getPackageManager().getPackageInfo(
                    MyApplication.getContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    static MyApplication getInstance() {
        return instance;
    }
    static Context getContext() {
        // Returns null before onCreate runs and after onTerminate.
        return appContext;
    }
    static String getCustomServerDomain() {
        return getPreferences().getString("pref_custom_server_domain", "");
    }
    static boolean isCustomServerUseHttps() {
        return getPreferences().getBoolean("pref_custom_server_use_https", false);
    }
    static boolean isCustomServerUseTimeout() {
        // Unlike the other custom-server flags, this one defaults to true when it has never been
        // set.
        return getPreferences().getBoolean("pref_custom_server_use_timeout", true);
    }
    static SharedPreferences getPreferences() {
        // Created on first call and cached afterwards. If this first call comes before onCreate,
        // getContext() is still null.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return preferences;
    }
    static DisplayMetrics getDisplayMetrics2() {
        if (displayMetrics == null) {
            // Read once from the application resources and reused, so every later call returns the
            // same metrics object.
            displayMetrics = MyApplication.getInstance().getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }
    static int getFcmRegisteredAppVersion() {
        // Integer.MIN_VALUE is never a real version code. A token stored without a version
        // therefore always fails the check in getFcmToken.
        return getPreferences().getInt("pref_fcm_registered_app_version", Integer.MIN_VALUE);
    }
    static String getFcmToken() {
        // Example: a token saved at version 41 while the app is at version 42 returns "". An empty
        // token returns "" straight away in non-release builds. In release builds it falls through
        // to the version check and still yields "".
        String registrationId = getPreferences().getString("pref_fcm_token", "");
        if(registrationId.isEmpty() && !BuildFlags.RELEASE) {
            Log.i("Touching FCM", "Registration not found.");
            return "";
        }
        int registeredAppVersion = getFcmRegisteredAppVersion();
        int currentAppVersion = getAppVersionCode();
        if(registeredAppVersion != currentAppVersion) {
            if(!BuildFlags.RELEASE) Log.i("Touching FCM", "App version changed.");
            return "";
        }
        return registrationId;
    }
    static String getIdToMerge() {
        return getPreferences().getString("pref_id_to_merge","");
    }
    static String getNoticePopupUrl() {
        return getPreferences().getString("pref_notice_popup_url", "");
    }
    static String getPhoneNumber() {
        return getPreferences().getString("pref_phone_number", "");
    }
    static String getDensityBucket() {
        // Example: a density of 2.625 gives "xh". A density below 0.75 leaves the bucket empty, so
        // it is recomputed on every call and "" is returned.
        if(densityBucket == null || densityBucket.length() == 0) {
            float density = MyApplication.getDisplayMetrics2().density;
            if (density >= 3.0f) {
                densityBucket = "xxh";
            } else if (density >= 2.0f) {
                densityBucket = "xh";
            } else if (density >= 1.5f) {
                densityBucket = "h";
            } else if (density >= 1.0f) {
                densityBucket = "m";
            } else if(density >= 0.75f) {
                densityBucket = "l";
            }
        }
        return densityBucket;
    }
    static boolean shouldCheckMergeAccountStatus() {
        return getPreferences().getBoolean("pref_should_check_merge_account_status",false);
    }
    static String getSocialTypeToMerge() {
        return getPreferences().getString("pref_social_type_to_merge", "");
    }
    static String getFbUserId() {
        return getPreferences().getString("pref_fb_user_id", "");
    }
    static String getToken() {
        return getPreferences().getString("pref_token", "");
    }
    static int getTouchingShopId() {
        // Defaults to shop id 1 when nothing has been stored.
        return getPreferences().getInt("pref_touching_shop_id", 1);
    }
    public void closeKakaoSession() {
        // The logout result error is handed to toErrorResult, which returns null. Failures are
        // therefore not reported to the caller.
        UserApiClient.getInstance().logout(error -> toErrorResult(error));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set before the SDKs are initialised, and instance is assigned last.
        // getInstance() returns null until onCreate finishes.
        appContext = getApplicationContext();
        FacebookSdk.sdkInitialize(appContext);
        AppEventsLogger.activateApp(this);
        KakaoSdk.init(this, "YOUR_KAKAO_NATIVE_APP_KEY");
        instance = this;

    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clearing these makes the static accessors return null from this point on.
        instance = null;
        sessionHolder = null;
        appContext = null;
    }
    public void sendEvent(String category, String action, String label, long value) { }

    public void sendView(String s) { }
}
