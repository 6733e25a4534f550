// Stand-in for the Kakao SDK v2 UserApiClient. Kakao sign-in is a service these machines can't reach, so
// KakaoTalk counts as not installed and a Kakao-account login signs in the one account a run or test set
// with setAccount(); with none set the login fails as a cancelled one. Callbacks run on the calling thread.
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {

    private static final UserApiClient instance = new UserApiClient();

    /** The account the sign-in page would accept; null when none is set. */
    private static User account;

    /** The signed-in user; null when logged out. */
    private User loggedIn;

    public static UserApiClient getInstance() {
        return instance;
    }

    public static void setAccount(long id, String email, String name) {
        account = new User(id, new Account(email, name));
    }

    public static void clearAccount() {
        account = null;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        if (KakaoSdk.getAppKey() == null) {
            callback.invoke(null, new IllegalStateException("KakaoSdk is not initialized"));
        } else if (account == null) {
            callback.invoke(null, new IllegalStateException("Login cancelled"));
        } else {
            loggedIn = account;
            callback.invoke(new OAuthToken(UUID.randomUUID().toString()), null);
        }
    }

    public void me(Function2<User, Throwable, Unit> callback) {
        if (loggedIn == null) {
            callback.invoke(null, new IllegalStateException("Not logged in"));
        } else {
            callback.invoke(loggedIn, null);
        }
    }

    public void logout(Function1<Throwable, Unit> callback) {
        if (loggedIn == null) {
            callback.invoke(new IllegalStateException("Not logged in"));
        } else {
            loggedIn = null;
            callback.invoke(null);
        }
    }
}
