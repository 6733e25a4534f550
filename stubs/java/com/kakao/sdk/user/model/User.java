// Stand-in for the Kakao SDK v2 user model User: what UserApiClient.me() returns for the signed-in account.
package com.kakao.sdk.user.model;

public class User {

    private final Long id;
    private final Account kakaoAccount;

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }

    @Override
    public String toString() {
        return "User(id=" + id + ", email=" + kakaoAccount.getEmail() + ", name=" + kakaoAccount.getName() + ")";
    }
}
