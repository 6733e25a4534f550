// Stand-in for the Kakao SDK v2 OAuthToken: the token a Kakao sign-in hands to the login callbacks.
package com.kakao.sdk.auth.model;

public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
