// Stand-in for the Kakao SDK v2 (com.kakao.sdk:v2-common), which no registry these machines reach serves.
// It keeps the native app key the application registers; UserApiClient refuses to sign in without it.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {

    private static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }

    public static String getAppKey() {
        return appKey;
    }
}
