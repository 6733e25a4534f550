// Stand-in for the Kakao SDK v2 user model Account: the e-mail and name of the signed-in Kakao account.
package com.kakao.sdk.user.model;

public class Account {

    private final String email;
    private final String name;

    public Account(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
