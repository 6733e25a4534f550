/*
 * Wraps calls to the app's backend in static methods. Each method builds a path with buildUrl,
 * assembles form or JSON text, sends it through one of six request helpers and turns the reply
 * into a boolean, JSONObject or JSONArray. The helpers retry with growing timeouts, leave the HTTP
 * status in responseCode and rethrow the final network failure unchecked through sneakyThrow. Two
 * reply styles are handled: endpoints that answer with a msg of OK or NOK plus a dtl detail, and
 * endpoints judged by status 200 with a message field on error. All state is static and shared, so
 * each request overwrites the previous request's responseCode and errorMessage, and session values
 * such as authToken, termsPending and minVersion are written here for other classes to read.
 */
package com.seltefen.delta;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the fields form one session state shared by the whole process rather
 * than per-object data.
 */
public class ApiClient {
    /**
     * Session token, sent either as the auth_token form field or as the X-AUTH-TOKEN header.
     * getToken fills it lazily from MyApplication, and logIn, signUp and socialLogin overwrite it
     * when they receive an OK or 200 reply that carries a token.
     */
    static String authToken;
    /**
     * Written only by confirmSMS, from the reply's sign_in flag; a missing flag counts as false.
     */
    static boolean signedIn;
    /**
     * Raised when a reply carries a terms_agreement whose checked is false. confirmSMS and
     * logInAuto clear it before sending their request. askSMSDebug only ever sets it, so after
     * that call it can still hold an earlier true.
     */
    static boolean termsPending;
    /**
     * Title and link of the terms that are not yet agreed. They are written only together with
     * termsPending and are not cleared when termsPending is reset, so they are meaningful only
     * while it is true.
     */
    static String termsTitle;
    static String termsUrl;
    /**
     * Comes from need_profile in logIn and logInAuto replies; optBoolean makes a missing key
     * false.
     */
    static boolean needProfile;
    /**
     * Both card-issuing calls reset this to false before each request. It becomes true only when
     * an OK reply also has coupon_issued true.
     */
    static boolean couponIssued;
    /**
     * Version reported by the server in app_info. It stays "0.0.0" until askSMSDebug, confirmSMS
     * or logInAuto gets an OK reply that includes app_info.
     */
    static String latestVersion = "0.0.0";
    /**
     * Detail text from the same app_info block as latestVersion, and updated at the same time.
     */
    static String appDetail;
    /**
     * Minimum version from app_info. It defaults to "0.0.0" and is the last field assigned, so a
     * reply missing unread_msg_count leaves it at its earlier value.
     */
    static String minVersion = "0.0.0";
    /**
     * Filled only by logInAuto through optString, so a missing server_alert becomes an empty
     * string.
     */
    static String serverAlert;
    /**
     * Notice fields set by confirmSMS and logInAuto through optString; an absent key gives an
     * empty string, not null.
     */
    static String noticeImageUrl;
    static String noticeLink;

    /**
     * Text of the last server error. Each request helper resets it to empty before sending, so
     * after a call it holds that call's dtl or message, or stays empty when the reply lacks the
     * field or the method does not read it.
     */
    static String errorMessage = "";

    /**
     * Connect timeouts in seconds, chosen by attempt number: attempt 0 waits 3 s, attempt 1 waits
     * 4 s and attempt 2 waits 5 s. The attempt counter is the array index, so maxRetryCount must
     * stay at or below the array length of 3.
     */
    static final int[] connectTimeouts = {3, 4, 5};
    /**
     * Read timeouts in seconds for each attempt: 4, then 6, then 8. They apply only in release
     * builds or when MyApplication enables timeouts for a custom server; otherwise the connection
     * keeps its platform default.
     */
    static final int[] readTimeouts = {4, 6, 8};
    /**
     * Read by requestPostSingle, always at index 0, so every attempt made there gets a 10 s read
     * timeout.
     */
    private static final int[] fixedReadTimeouts = {10, 10, 10};
    /**
     * HTTP status of the latest request. Each helper sets it to 0 before sending. Callers that
     * branch on it must read it before they start another request, because the next helper call
     * overwrites it.
     */
    static int responseCode;

    /**
     * Platform default hostname verifier, read once when the class is loaded.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Hostname verifier that passes every check to the captured platform verifier, so it accepts
     * exactly the hosts that the platform default accepts.
     */
    final static HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return platformHostnameVerifier.verify(hostname, session);
        }
    };

    /**
     * Starts the find-ID flow for a phone number through requestPostSingle, which allows up to
     * three tries, each with a 3 s connect and 10 s read limit. Returns true only when msg is OK.
     * A NOK reply stores dtl in errorMessage. A reply with no msg is caught as a JSONException and
     * returns false.
     */
    public static boolean findID(String tel) throws SocketException {
        String postUrl = "/m/users/find_id";
        String keyTel = "tel";
        String keyRequestAppHash = "&request_app_hash=true";

        // keyRequestAppHash already begins with &, so it is joined directly. For example, tel "010
        // 12" produces tel=010+12&request_app_hash=true.
        String postParams = keyTel + "=" + urlEncode(tel) +
                keyRequestAppHash;
        URL url = buildUrl(postUrl);
        // A network failure on the last attempt leaves this call unchecked and is not caught by
        // the try below, because the call sits outside that try.
        String serverResponse = requestPostSingle(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            // If msg is NOK but dtl is missing, a JSONException is thrown after responseMsg is
            // already set, so the method still returns false.
            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Only unchecked exceptions can reach this catch, for example a ClassCastException
            // when msg is not a string; they are passed on to the caller.
            throw e;
        }

        // Any value other than OK gives false, including NOK and the empty default left by a
        // failed parse.
        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Confirms the SMS code in the find-ID flow. Returns the user_id on OK and null otherwise.
     * Unlike findID, every non-OK msg copies dtl into errorMessage, not only NOK.
     */
    public static String findIDCheckSMS(String tel, String smsAuthCode) throws SocketException {
        String postUrl = "/m/users/find_id_check_sms";
        String keyTel = "tel";
        String keySmsAuthCode = "sms_auth_code";

        String postParams = keyTel + "=" + urlEncode(tel) +
                "&" + keySmsAuthCode + "=" + urlEncode(smsAuthCode);
        URL url = buildUrl(postUrl);
        // Uses requestPost, so its three attempts follow the growing timeout schedule instead of
        // the fixed one.
        String serverResponse = requestPost(url, postParams, 3);
        String userId = null;

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            String responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("OK")) {
                // A user_id that is not a string raises ClassCastException, which the second catch
                // rethrows to the caller.
                userId = (String) jsonObject.get("user_id");
            }
            else {
                // When dtl is absent, the JSONException is caught, errorMessage stays empty and
                // the method returns null.
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return userId;
    }

    /**
     * Checks that a phone number and a user ID belong together before a password reset. It
     * requests an app hash the same way findID does. Returns true only when msg is OK; NOK stores
     * dtl.
     */
    public static boolean findPassword(String tel, String id) throws SocketException {
        String postUrl = "/m/users/reset_pw_check_id";
        String keyTel = "tel";
        String keyUserId = "user_id";
        String keyRequestAppHash = "&request_app_hash=true";

        // Both values are URL-encoded, so an id such as a&b is sent as a%26b and cannot start a
        // new field.
        String postParams = keyTel + "=" + urlEncode(tel) +
                "&" + keyUserId + "=" + urlEncode(id) +
                keyRequestAppHash;
        URL url = buildUrl(postUrl);
        String serverResponse = requestPostSingle(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Second step of the password reset: confirms the SMS code for the number. The result and
     * errorMessage follow the same OK/NOK rule as findPassword.
     */
    public static boolean findPasswordCheckSMS(String tel, String smsAuthCode) throws SocketException {
        String postUrl = "/m/users/reset_pw_check_sms";
        String keyTel = "tel";
        String keySmsAuthCode = "sms_auth_code";

        String postParams = keyTel + "=" + urlEncode(tel) +
                "&" + keySmsAuthCode + "=" + urlEncode(smsAuthCode);
        URL url = buildUrl(postUrl);
        // This step uses requestPost with growing timeouts, while the first reset step uses
        // requestPostSingle.
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Last step of the password reset. It sends the number, the SMS code and the new password
     * together, so the caller must pass the same code that was accepted in the previous step.
     */
    public static boolean findPasswordChangePassword(String tel, String smsAuthCode, String newPassword) throws SocketException {
        String postUrl = "/m/users/reset_pw_change";
        String keyTel = "tel";
        String keySmsAuthCode = "sms_auth_code";
        String keyNewPass = "new_pw";

        // All three values are URL-encoded. A null value is sent as an empty field, because
        // urlEncode turns null into an empty string.
        String postParams = keyTel + "=" + urlEncode(tel) +
                "&" + keySmsAuthCode + "=" + urlEncode(smsAuthCode) +
                "&" + keyNewPass + "=" + urlEncode(newPassword);
        URL url = buildUrl(postUrl);
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Asks whether a login ID is acceptable. Returns true when msg is OK; NOK puts the detail in
     * errorMessage.
     */
    public static boolean checkIdValid(String loginId) throws SocketException {
        String postUrl = "/m/users/check_id";
        String keyId = "login_id";

        String postParams = keyId + "=" + urlEncode(loginId);
        URL url = buildUrl(postUrl);
        // Makes a single attempt, so any network failure is thrown at once with no retry.
        String serverResponse = requestPost(url, postParams, 1);

        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Requests an SMS code for a phone number using the session token and an app hash. Returns
     * true only when msg is OK. It never writes errorMessage, which the helper has already
     * cleared.
     */
    public static boolean askSMS(String tel) throws SocketException {
        String postUrl = "/m/users/check_tel";
        String keyTel = "tel";
        String keyRequestAppHash = "&request_app_hash=true";

        // getToken runs while the string is built, so a token kept only in MyApplication is cached
        // here before sending. If getToken returns null, string concatenation sends the literal
        // text null.
        String postParams = "auth_token=" + getToken() + "&" + keyTel + "=" + urlEncode(tel) + keyRequestAppHash;
        URL url = buildUrl(postUrl);

        // Uses requestPostSingle, so all three tries get the fixed 3 s connect and 10 s read
        // limits.
        String serverResponse = requestPostSingle(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));

        return isSuccessful;
    }

    /**
     * Uses the same endpoint as askSMS, adds debug=true and sends through requestPost. On OK it
     * also loads terms, version and unread-count data from the reply. It declares no checked
     * exception.
     */
    public static boolean askSMSDebug(String tel) {
        String postUrl = "/m/users/check_tel";
        String keyTel = "tel";

        String postParams = "auth_token=" + getToken() + "&" + keyTel + "=" + urlEncode(tel) +
                "&debug=true";
        URL url = buildUrl(postUrl);

        // The request does not include request_app_hash, unlike askSMS.
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("OK")) {
                // termsPending can only be raised here; an agreement that is already checked, or a
                // missing object, leaves its earlier value in place.
                JSONObject termsObj = jsonObject.optJSONObject("terms_agreement");
                if (termsObj != null && !termsObj.getBoolean("checked")) {
                    termsPending = true;
                    termsTitle = termsObj.getString("title");
                    termsUrl = termsObj.getString("url");
                }

                // getJSONObject and getInt throw when a key is absent, so the assignments after
                // the missing key keep their old values. For example, a reply without
                // unread_msg_count updates latestVersion and appDetail but not minVersion.
                JSONObject appInfo = jsonObject.getJSONObject("app_info");
                latestVersion = appInfo.getString("version");
                appDetail = appInfo.getString("detail");
                // Writes the unread count directly into InfoListFragment's static badgeCount
                // field.
                InfoListFragment.badgeCount = jsonObject.getInt("unread_msg_count");
                minVersion = appInfo.getString("min_version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));

        return isSuccessful;
    }

    /**
     * Declares the network exceptions. requestPost rethrows them unchecked on
     * the last attempt, and the outer catch prints and rethrows them. A malformed reply is caught
     * inside and gives false.
     */
    public static boolean logIn(String loginId, String password) throws SocketException, SSLHandshakeException {
        String postUrl = "/m/users/signin";
        String keyId = "login_id";
        String keyPass = "password";

        URL url = buildUrl(postUrl);
        // The password is URL-encoded, so characters such as & or = stay inside its value.
        String postParams = keyId + "=" + urlEncode(loginId) +
                "&" + keyPass + "=" + urlEncode(password);

        String serverResponse;
        String responseMsg = "";

        try {
            serverResponse = requestPost(url, postParams, 3);

            try {
                JSONObject jsonObject = new JSONObject(serverResponse);
                responseMsg = (String) jsonObject.get("msg");

                if (responseMsg != "" && responseMsg.equals("OK")) {
                    // Replaces any cached token, so later calls that go through getToken send the
                    // new one.
                    authToken = (String) jsonObject.get("token");
                    needProfile = jsonObject.optBoolean("need_profile");
                } else if (responseMsg != "" && responseMsg.equals("NOK")) {
                    errorMessage = (String) jsonObject.get("dtl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Submits the SMS code with the session token. On OK it refreshes session state: terms, the
     * signed-in flag, version info, unread count and notice data. Any non-OK msg copies dtl into
     * errorMessage.
     */
    public static boolean confirmSMS(String tel, String smsAuthCode) throws SocketException {
        String postUrl = "/m/users/check_smscode";
        String keyTel = "tel";
        String keySms = "sms_auth_code";

        String postParams = "auth_token=" + getToken() +
                "&" + keyTel + "=" + urlEncode(tel) +
                "&" + keySms + "=" + urlEncode(smsAuthCode);
        URL url = buildUrl(postUrl);

        // Cleared before the request, so a failed or non-OK call does not leave an earlier
        // pending-terms state behind.
        termsPending = false;
        // A network failure thrown here happens after termsPending was cleared, so the flag is
        // false even though no reply arrived.
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("OK")) {
                JSONObject termsObj = jsonObject.optJSONObject("terms_agreement");
                if (termsObj != null && !termsObj.getBoolean("checked")) {
                    termsPending = true;
                    termsTitle = termsObj.getString("title");
                    termsUrl = termsObj.getString("url");
                }

                // optBoolean defaults to false here, so a reply without sign_in counts as not
                // signed in.
                if (jsonObject.optBoolean("sign_in", false)) {
                    signedIn = true;
                }
                else {
                    signedIn = false;
                }

                // app_info and unread_msg_count are required. If either is missing, the later
                // assignments, including the notice fields, are skipped, yet the method still
                // returns true because msg was already OK.
                JSONObject appInfo = jsonObject.getJSONObject("app_info");
                latestVersion = appInfo.getString("version");
                appDetail = appInfo.getString("detail");
                InfoListFragment.badgeCount = jsonObject.getInt("unread_msg_count");
                minVersion = appInfo.getString("min_version");
                // optString turns a missing notice key into an empty string rather than null.
                noticeImageUrl = jsonObject.optString("notice_img_url");
                noticeLink = jsonObject.optString("notice_link");
            }
            else {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));

        return isSuccessful;
    }

    /**
     * Updates name, birth and gender for the session user. Each value is URL-encoded and a null
     * value becomes an empty field.
     */
    public static boolean setUserProfile(String name, String birth, String gender) throws SocketException {
        String postUrl = "/m/users/update";
        String keyName = "name";
        String keyBirth = "birth";
        String keyGender = "gender";

        String postParams = "auth_token=" + getToken() +
                "&" + keyName + "=" + urlEncode(name) +
                "&" + keyBirth + "=" + urlEncode(birth) +
                "&" + keyGender + "=" + urlEncode(gender);
        URL url = buildUrl(postUrl);

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Signs in with a social account through requestPostJson in a single attempt. On status 200 it
     * stores the token and returns the whole reply. Otherwise it stores message in errorMessage
     * and returns null.
     */
    public static JSONObject socialLogin(String type, String id, String name, String birth, int gender, String email) {
        JSONObject jsonObject = null;
        String postUrl = "/m/users/social_signin";

        URL url = buildUrl(postUrl);

        StringBuilder stringBuilder = new StringBuilder();
        // type and id are appended without encoding, so they must already be safe form values. The
        // same StringBuilder keeps growing, so each later toString contains all earlier parts.
        String postParams = stringBuilder.append("social_type=").append(type).append("&social_id=").append(id).toString();

        if (name != null) {
            postParams = stringBuilder.append("&name=").append(urlEncode(name)).toString();
        }

        if (birth != null) {
            postParams = stringBuilder.append("&birth=").append(urlEncode(birth)).toString();
        }

        // A gender of 0 means not supplied and is left out. For example, type k, id 7, gender 2
        // and no other values give social_type=k&social_id=7&gender=2.
        if (gender != 0) {
            postParams = stringBuilder.append("&gender=").append(String.valueOf(gender)).toString();
        }

        if (email != null) {
            postParams = stringBuilder.append("&email=").append(urlEncode(email)).toString();
        }

        // One attempt only, with form text and no JSON content type.
        String serverResponse = requestPostJson(url, postParams, 1, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            // A non-200 body comes from the error stream; its message field is copied into
            // errorMessage.
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            } else {
                // A 200 reply without a token throws JSONException, which is caught, so the parsed
                // object is still returned and the cached token is left as it was.
                authToken = (String) jsonObject.get("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Asks whether a social account is registered. Returns the reply on 200, or null with
     * errorMessage set otherwise. type and id are sent without encoding.
     */
    public static JSONObject checkSocialSignin(String type, String id) {
        JSONObject jsonObject = null;
        String keyType = "social_type=";
        String keyId = "&social_id=";
        String postUrl = "/m/users/check_social_signin";
        URL url = buildUrl(postUrl);

        String postParams = keyType + type + keyId + id;
        // Three attempts with the growing timeouts; the status of the last attempt decides the
        // branch below.
        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * Checks whether a phone number is already registered, using the session token. Uses the same
     * 200-or-null rule as checkSocialSignin.
     */
    public static JSONObject checkExistTel(String tel) {
        JSONObject jsonObject = null;
        String keyTel = "&tel=";
        String postUrl = "/m/users/check_exist_tel";
        URL url = buildUrl(postUrl);

        // keyTel carries its own leading &, so it follows the token directly.
        String postParams = "auth_token=" + getToken() + keyTel + urlEncode(tel);
        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * Creates an account. The password fills both password and password_confirm, so the two values
     * sent always match. On OK the returned token becomes the session token.
     */
    public static boolean signUp(String newLoginId, String newPassword) throws SocketException {
        String postUrl = "/m/users/signup";
        String keyLoginId = "login_id";
        String keyPass = "password";
        String keyPassChk = "password_confirm";
        String postParams =
                keyLoginId + "=" + urlEncode(newLoginId) +
                        "&" + keyPass + "=" + urlEncode(newPassword) +
                        "&" + keyPassChk + "=" + urlEncode(newPassword);

        URL url = buildUrl(postUrl);

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("OK")) {
                // A reply with msg OK but no token throws JSONException, which is caught;
                // authToken keeps its old value and the method still returns true.
                authToken = (String) jsonObject.get("token");
            }
            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Resumes a session with the stored token and registers the FCM token when there is one. On OK
     * it refreshes the same session state as confirmSMS, plus serverAlert and needProfile. NOK
     * copies dtl into errorMessage.
     */
    public static boolean logInAuto() {
        // Cleared before sending, so only this reply can raise it.
        termsPending = false;
        String postUrl = "/m/users/check_gcmid";
        URL url = buildUrl(postUrl);
        String fcmToken = MyApplication.getFcmToken();
        // An empty FCM token leaves out gcm_id. For example, token T with an FCM token F gives
        // auth_token=T&gcm_id=F, while an empty F gives auth_token=T alone.
        String postParams = fcmToken.isEmpty() ? "auth_token=" + getToken() :
                "auth_token=" + getToken() + "&gcm_id=" + urlEncode(fcmToken);

        String serverResponse = requestPost(url, postParams, 3);

        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("OK")) {
                serverAlert = jsonObject.optString("server_alert");

                JSONObject termsObj = jsonObject.optJSONObject("terms_agreement");
                if (termsObj != null && !termsObj.getBoolean("checked")) {
                    termsPending = true;
                    termsTitle = termsObj.getString("title");
                    termsUrl = termsObj.getString("url");
                }

                // As in confirmSMS, a missing app_info or unread_msg_count stops the updates
                // partway while the result is still true; needProfile and the notice fields come
                // after that point.
                JSONObject appInfo = jsonObject.getJSONObject("app_info");
                latestVersion = appInfo.getString("version");
                appDetail = appInfo.getString("detail");
                InfoListFragment.badgeCount = jsonObject.getInt("unread_msg_count");
                minVersion = appInfo.getString("min_version");
                needProfile = jsonObject.optBoolean("need_profile");
                noticeImageUrl = jsonObject.optString("notice_img_url");
                noticeLink = jsonObject.optString("notice_link");
            }
            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Sends only the FCM token to the endpoint logInAuto uses, with update_only=true. The extra
     * fields in the reply are ignored and only msg OK counts as success.
     */
    public static boolean registerFCMToken(String token) {
        String postUrl = "/m/users/check_gcmid";
        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken()
                + "&gcm_id=" + urlEncode(token)
                + "&update_only=true";

        String serverResponse = requestPost(url, postParams, 3);

        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Reads the session user's account-merge status in one attempt. Returns the reply on 200, or
     * null with errorMessage set otherwise.
     */
    public static JSONObject checkMergeAccountStatus() {
        JSONObject jsonObject = null;
        String postUrl = "/m/users/merge_account_status";
        String postParams = "auth_token=" + getToken();
        URL url = buildUrl(postUrl);

        String serverResponse = requestPostJson(url, postParams, 1, false);
        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Queries the points endpoint for the session user, with three attempts and the same
     * 200-or-null rule.
     */
    public static JSONObject checkAlliancePoints() {
        JSONObject jsonObject = null;
        String postUrl = "/m/is_lpoint_user";
        String postParams = "auth_token=" + getToken();
        URL url = buildUrl(postUrl);

        String serverResponse = requestPostJson(url, postParams, 3, false);
        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Fetches one shop by id with a GET that carries the token in the X-AUTH-TOKEN header rather
     * than in a form field. Returns the object on 200, or null with errorMessage set.
     */
    public static JSONObject getHomepage(int mStoreId) {
        JSONObject jsonObject = null;
        String postUrl = "/api/v1/in/shops/" + mStoreId;
        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * Uses the same request and result rules as getHomepage, on the shop's coupons path.
     */
    public static JSONObject getShopCoupons(int mStoreId) {
        JSONObject jsonObject = null;
        String postUrl = "/api/v1/in/shops/" + mStoreId + "/coupons";
        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * Loads the brand list, sending count as the only field. A reply that is not a JSON array,
     * such as an error object, is logged and returns null.
     */
    public static JSONArray postBrands(int count) {
        String postUrl = "/m/brands/";

        URL url = buildUrl(postUrl);

        String serverResponse = requestPost(url, "count=" + count, 3);
        JSONArray jsonArray = null;

        if (serverResponse == null) {
            return null;
        }

        try {
            jsonArray = new JSONArray(serverResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Loads one brand page for the session user. A NOK msg stores dtl and returns null. Any other
     * reply is returned as parsed, including one with no msg, because the failed msg lookup
     * happens after the object is assigned.
     */
    public static JSONObject postBrandpage(int brandId) {
        String postUrl = "/m/brands/" + brandId;
        String keyToken = "auth_token=";

        String postParams = keyToken + getToken();

        URL url = buildUrl(postUrl);

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";
        JSONObject jsonObject = null;

        if (serverResponse == null) {
            return null;
        }

        try {
            jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            // Only NOK turns the result into null; a msg with any other value still returns the
            // object.
            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONArray postBrandMap(int brandId) {
        String postUrl = "/m/brands/" + brandId + "/shops";

        URL url = buildUrl(postUrl);

        // Sends an empty body: the shops path needs no token or other fields.
        String serverResponse = requestPost(url, "", 3);
        JSONArray jsonArray = null;

        if (serverResponse == null) {
            return null;
        }

        try {
            jsonArray = new JSONArray(serverResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Requests a card for a brand. Parsing has no guard, so a reply that is not a JSON object, or
     * one without msg, throws the declared JSONException.
     */
    public static boolean postBrandIssueCard(int brandId) throws JSONException {
        String keyToken = "auth_token=";
        String postUrl = "/m/brands/" + brandId + "/getcard_v2";
        URL url = buildUrl(postUrl);
        String postParams = keyToken + getToken();

        // Reset before sending, so a failed call never reports a coupon issued by an earlier call.
        couponIssued = false;
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        JSONObject jsonObject = new JSONObject(serverResponse);
        responseMsg = (String) jsonObject.get("msg");

        if (responseMsg != "" && responseMsg.equals("OK")) {
            // optBoolean treats a missing coupon_issued as false, leaving couponIssued at its
            // reset value.
            boolean couponIssuedParam = jsonObject.optBoolean("coupon_issued");
            if (couponIssuedParam) {
                couponIssued = true;
            }
        }
        else if (responseMsg != "" && responseMsg.equals("NOK")) {
            errorMessage = (String) jsonObject.get("dtl");
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Fetches shop comments with the token both in the query string and in the header, and count
     * passed as offset. Returns the comments array on 200, or null with errorMessage set
     * otherwise.
     */
    public static JSONArray postHomepageReply(int mStoreId, int count) {
        // The query is built into the path, and buildUrl appends it unchanged; the values are
        // numbers and the token as it is stored.
        String postUrl = "/api/v1/in/shops/" + mStoreId + "/comments?auth_token=" + getToken() + "&offset=" + count;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);
        JSONArray jsonArray = null;

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
            } else {
                // A 200 reply without a comments array throws JSONException, which is caught, so
                // the result is null.
                jsonArray = jsonObject.getJSONArray("comments");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonArray;
    }

    /**
     * Creates, edits or deletes a shop comment depending on mode. Mode 1 POSTs shop_id, point and
     * comment; mode 2 PUTs point and comment to the comment id; mode 3 DELETEs that id. Returns
     * true only when msg is OK.
     */
    public static boolean requestHomepageRate(int mStoreId, int type, String text, int replyServerId, int mode) {
        String postUrl;
        URL url;
        String postParams;
        String fullPostUrl;
        String responseMsg = "";
        String serverResponse = "";

        // Any other mode sends nothing and leaves serverResponse empty. Parsing an empty string
        // throws JSONException, which is caught, so the call returns false without any network
        // traffic.
        switch (mode) {
            case 1: //post
                postUrl = "/m/v1/shopcomments/";
                url = buildUrl(postUrl);
                // The type argument is sent under the field name point, and the text is
                // URL-encoded.
                postParams = "auth_token=" + getToken() + "&shop_id=" + mStoreId + "&point=" + type + "&comment=" + urlEncode(text);
                serverResponse = requestPost(url, postParams, 3);
                break;
            case 2: //edit (put)
                fullPostUrl = "/m/v1/shopcomments/" + replyServerId;
                url = buildUrl(fullPostUrl);
                postParams = "auth_token=" + getToken() + "&point=" + type + "&comment=" + urlEncode(text);
                // requestPut is given false, so the edit is sent as form text with no JSON content
                // type.
                serverResponse = requestPut(url, postParams, 3, false);
                break;
            case 3: //delete
                fullPostUrl = "/m/v1/shopcomments/" + replyServerId;
                url = buildUrl(fullPostUrl);
                postParams = "auth_token=" + getToken();
                // The delete helper writes no request body; passing true makes it put the token
                // into the X-AUTH-TOKEN header.
                serverResponse = sendDelete(url, postParams, 3, true);
                break;
        }

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * PUTs reply text onto comment mAppId, with the token as a form field. OK/NOK rules as
     * elsewhere.
     */
    public static boolean putHomepageRateReply(int mAppId, String text) {
        String putUrl = "/m/v1/shopcomments/" + mAppId;
        URL url = buildUrl(putUrl);
        String putParams = "auth_token=" + getToken() + "&reply=" + urlEncode(text);
        String responseMsg = "";

        String serverResponse = requestPut(url, putParams, 3, false);
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Reports a comment. The placeholder is replaced with the id, so 42 gives
     * /m/v1/shopcomments/42/report. Parsing has no guard and throws the declared JSONException.
     */
    public static boolean homepageReportReply(int mAppId) throws JSONException {
        String postUrl = "/m/v1/shopcomments/PARAM_ID/report";
        postUrl = postUrl.replace("PARAM_ID", String.valueOf(mAppId));
        // Logs the final path at verbose level before the request is sent.
        Log.v("homepageReportReply", postUrl);

        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken();

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        JSONObject jsonObject = new JSONObject(serverResponse);
        responseMsg = (String) jsonObject.get("msg");

        if (responseMsg != "" && responseMsg.equals("OK")) {
            Log.v("homepageReportReply", "Success");
        } else if (responseMsg != "" && responseMsg.equals("NOK")) {
            errorMessage = (String) jsonObject.get("dtl");
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Loads shop lists with the screen density bucket and count, plus coordinates when they are
     * known.
     */
    public static JSONArray postShops(int count, double lat, double lon) {
        String postUrl = "/m/shops/";
        URL url = buildUrl(postUrl);
        String postParams;

        // A location of exactly 0,0 is treated as unknown and the coordinates are left out.
        // Otherwise the doubles use Java's default text form, so 37.5 is sent as 37.5 and 0.0001
        // as 1.0E-4.
        if (lat == 0 && lon == 0) {
            postParams = "res=" + MyApplication.getDensityBucket() +
                    "&count=" + count;
        } else {
            postParams = "res=" + MyApplication.getDensityBucket() +
                    "&count=" + count +
                    "&lat_code=" + lat +
                    "&long_code=" + lon;
        }

        String serverResponse = requestPost(url, postParams, 3);

        JSONArray jsonArray = null;

        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * Keyword search on the same endpoint as postShops. Unlike postShops, it always sends
     * coordinates, even 0,0, and it URL-encodes the keyword.
     */
    public static JSONArray postShopSearch(int count, double lat, double lon, String text) {
        String postUrl = "/m/shops/";
        String postParams;
        URL url = buildUrl(postUrl);

        postParams =
                "res=" + MyApplication.getDensityBucket() +
                        "&count=" + count +
                        "&lat_code=" + lat +
                        "&long_code=" + lon +
                        "&keyword=" + urlEncode(text);

        String serverResponse = requestPost(url, postParams, 3);

        JSONArray jsonArray = null;
        if (serverResponse == null) return null;
        try {
            jsonArray = new JSONArray(serverResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Shop-level version of postBrandIssueCard, with the same couponIssued reset and the same
     * unguarded parsing.
     */
    public static boolean postHomepageIssueCard(int mStoreId) throws JSONException {
        String keyToken = "auth_token=";
        String postUrl = "/m/shops/" + mStoreId + "/getcard_v2";
        URL url = buildUrl(postUrl);
        String postParams = keyToken + getToken();

        couponIssued = false;
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        JSONObject jsonObject = new JSONObject(serverResponse);
        responseMsg = (String) jsonObject.get("msg");

        if (responseMsg != "" && responseMsg.equals("OK")) {
            boolean couponIssuedParam = jsonObject.optBoolean("coupon_issued");
            if (couponIssuedParam) {
                couponIssued = true;
            }
        }
        else if (responseMsg != "" && responseMsg.equals("NOK")) {
            errorMessage = (String) jsonObject.get("dtl");
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Loads the user part of the dashboard. AppState.dashboardEmpty is cleared first and raised
     * only when no response text comes back; a parse failure leaves it false and returns null.
     */
    public static JSONObject postDashboardMyInfo() {
        AppState.dashboardEmpty = false;
        String dataType = "my_info";

        String postUrl = "/m/dashboard";
        String postParams =
                "auth_token=" + getToken() +
                        "&res=" + MyApplication.getDensityBucket() +
                        "&type=" + dataType;

        URL url = buildUrl(postUrl);
        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            AppState.dashboardEmpty = true;
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Loads location-based dashboard data by GET without the token header. It handles
     * dashboardEmpty the same way as postDashboardMyInfo.
     */
    public static JSONObject getDashboardLoc(double lat, double lon) {
        AppState.dashboardEmpty = false;
        String postUrl = "/api/v1/in/location_based_info/dashboard" +
                "?lat_code=" + lat +
                "&long_code=" + lon;

        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, false);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            AppState.dashboardEmpty = true;
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Pages through the points history. A lastId of 0 asks for the first page without log_id; any
     * other value is sent as log_id. The result follows the 200-or-null rule.
     */
    public static JSONObject getLPointHistory(int lastId) {
        JSONObject jsonObject = null;
        String postUrl = "/m/lpoint_history";
        URL url = buildUrl(postUrl);
        String postParams;

        if (lastId == 0) {
            postParams = "auth_token=" + getToken();
        } else {
            postParams = "auth_token=" + getToken() + "&log_id=" + lastId;
        }

        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Applies for a points card in one attempt. Only email and ci are URL-encoded. The other
     * values are sent raw, so they must not contain &, = or spaces. The consent arguments are
     * passed through exactly as given.
     */
    public static JSONObject issueLPointCard(String name, String phnCompany, String phnNo, String email, String birth, String gender
            , String ci, String privacyOK, String agencyOK, String SMSOK, String privacyOK2, String dmOK, String phnOK) {
        JSONObject jsonObject = null;

        String postUrl = "/m/issue_lpoint_card";
        String postParams = "auth_token=" + getToken() +
                "&name=" + name +
                "&tel_company=" + phnCompany +
                "&tel=" + phnNo +
                "&email=" + urlEncode(email) +
                "&birth=" + birth +
                "&gender=" + gender +
                "&ciNo=" + urlEncode(ci) +
                "&cltUAgChoYn=" + privacyOK +
                "&ofrAgChoYn=" + agencyOK +
                "&smsRcvYn=" + SMSOK +
                "&mlRcvYn=" + privacyOK2 +
                "&dmTakYn=" + dmOK +
                "&tmTakYn=" + phnOK;

        URL url = buildUrl(postUrl);
        String serverResponse = requestPostJson(url, postParams, 1, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Loads one message by id for the session user. The reply is returned as parsed, and a parse
     * failure ends in the declared JSONException.
     */
    public static JSONObject postMessage(long msgId) throws JSONException {
        String postUrl = "/m/msg/" + msgId;
        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken();
        String serverResponse = requestPost(url, postParams, 3);

        if (serverResponse == null) {
            return null;
        } else {
            try {
                return new JSONObject(serverResponse);
            } catch (JSONException e) {
                JSONObject jsonObject = new JSONObject(serverResponse);
                errorMessage = (String) jsonObject.get("dtl");
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Loads the user's cards. The token goes into the query straight from MyApplication.getToken,
     * bypassing the cached authToken. The body is a JSON array with one object holding res, sent
     * through requestPost without a JSON content type.
     */
    public static JSONArray postCardsData() throws JSONException {
        String postUrl = "/m/cards" + "?auth_token=" + MyApplication.getToken();
        URL url = buildUrl(postUrl);

        JSONArray postParams = new JSONArray();
        JSONObject postParam1 = new JSONObject();
        postParam1.put("res", MyApplication.getDensityBucket());
        postParams.put(postParam1);

        // String.valueOf renders the JSONArray as its JSON text, an array with a single object
        // that has a res key.
        String serverResponse = requestPost(url, String.valueOf(postParams), 3);

        JSONArray jsonArray = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                JSONObject jsonObject = new JSONObject(serverResponse);
                errorMessage = (String) jsonObject.get("dtl");
                e.printStackTrace();
                throw e;
            }
        }
        return jsonArray;
    }

    /**
     * Loads one mileage log entry. The token is sent in both the query and the body. The parsed
     * reply is returned whether msg is OK or NOK.
     */
    public static JSONObject postOneMileData(long logId) throws JSONException {
        String postUrl = "/m/log_info" + "?auth_token=" + MyApplication.getToken();

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken() +
                        "&res=" + MyApplication.getDensityBucket() +
                        "&log_id=" + logId;

        String serverResponse = requestPost(url, postParams, 3);

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            String responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                // On NOK, PopupMileActivity.cardLoaded is set to true before dtl is stored; the
                // object is still returned to the caller.
                PopupMileActivity.cardLoaded = true;
                errorMessage = (String) jsonObject.get("dtl");
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * GETs one multi-coupon with the token in the header. A non-200 reply also sets
     * PopupTouchingmoneyActivity.hasError before returning null.
     */
    public static JSONObject getShopMultiCoupon(long couponId) {
        JSONObject jsonObject = null;
        String postUrl = "/api/v1/in/shop_multi_coupons/" + couponId;
        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                PopupTouchingmoneyActivity.hasError = true;
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Lists the user's coupons with mode sent as order. A reply that is not a JSON array returns
     * null.
     */
    public static JSONArray postCoupon(int mode) {
        String postUrl = "/m/coupons/v2";
        String keyToken = "auth_token=";

        String postParams =
                keyToken + getToken() +
                        "&order=" + mode;

        URL url = buildUrl(postUrl);
        String serverResponse = requestPost(url, postParams, 3);

        JSONArray jsonArray = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * GETs events with lastId as offset and invalidLast as invalid_count, with the token in the
     * header. Returns the object on 200, or null with errorMessage set.
     */
    public static JSONObject getEventList(int lastId, int invalidLast) {
        JSONObject jsonObject = null;
        String postUrl = "/api/v1/in/touching_events" + "?offset=" + lastId + "&invalid_count=" + invalidLast;
        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Lists messages. A logId of 0 asks for the first page; any other id is sent as msg_id.
     */
    public static JSONArray postInfos(long logId) throws JSONException {
        String postUrl = "/m/msg/";
        String postParams;
        URL url = buildUrl(postUrl);

        JSONArray jsonArray;

        if (logId != 0) {
            postParams = "auth_token=" + getToken() +
                    "&res=" + MyApplication.getDensityBucket() +
                    "&msg_id=" + logId;
        } else {
            postParams = "auth_token=" + getToken() +
                    "&res=" + MyApplication.getDensityBucket();
        }

        String serverResponse = requestPost(url, postParams, 3);

        // Branches on the status instead of trying a parse. A 200 body must be a JSON array, and
        // anything else must be an object with dtl; either parse failure throws the declared
        // JSONException.
        if (responseCode == 200) {
            jsonArray = new JSONArray(serverResponse);
        } else {
            JSONObject jsonObject = new JSONObject(serverResponse);
            errorMessage = (String) jsonObject.get("dtl");
            jsonArray = null;
        }

        return jsonArray;
    }

    //Downcoupons
    public static JSONObject getDowncouponsNear(int offset, double lat, double lon) {
        // GETs downloadable coupons near a point, with offset sent as scroll_num and no token
        // header. A reply that is not a JSON object returns null.
        String postUrl = "/api/v1/in/location_based_info/coupon_download_list" +
                "?lat_code=" + lat + "&long_code=" + lon + "&scroll_num=" + offset;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, false);
        JSONObject jsonObject = null;

        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    //Downcoupons
    public static JSONObject postDowncoupons() {
        // Lists downloadable coupons that are not tied to a location, using the fixed filter
        // type=not_loc.
        String postUrl = "/m/coupon_download_list";
        String typeCondition = "type=not_loc";

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken() +
                        "&" + typeCondition;

        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    //Downcoupons
    public static JSONArray postDowncouponsMore(int scrollNum) {
        // Fetches the next page of popular coupons, selected by scrollNum.
        String postUrl = "/m/more_popular_coupons";
        URL url = buildUrl(postUrl);

        String postParams =
                "auth_token=" + getToken() +
                        "&scroll_num=" + scrollNum;

        String serverResponse = requestPost(url, postParams, 3);
        JSONArray jsonArray = null;

        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    //Downcoupons
    public static JSONObject postDowncouponsDownload(long couponId) {
        // Downloads one coupon by id and returns the parsed reply whether or not it reports
        // success.
        String postUrl = "/m/coupon_download";

        URL url = buildUrl(postUrl);

        String postParams =
                "auth_token=" + getToken() +
                        "&download_coupon_id=" + couponId;

        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Asks for the unread message count. Returns the object on 200, or null with errorMessage set
     * otherwise.
     */
    public static JSONObject postInfoUnreadCount() {
        String postUrl = "/m/msg/";
        URL url = buildUrl(postUrl) ;

        String postParams = "auth_token=" + getToken() +
                "&unread_count=true";

        // Uses the form POST helper, yet judges the result by status and message like the
        // status-style endpoints.
        String serverResponse = requestPost(url, postParams, 3);

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // The JSONException is rethrown unchecked, so callers can receive it even though the
            // method declares no exceptions.
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Loads one event for the session user. A parse failure ends in the declared JSONException.
     */
    public static JSONObject postOneEvent(long eventId) throws JSONException {
        String postUrl = "/m/event/" + eventId;

        URL url = buildUrl(postUrl);

        String postParams =
                "auth_token=" + getToken();

        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                return new JSONObject(serverResponse);
            } catch (JSONException e) {
                jsonObject = new JSONObject(serverResponse);
                errorMessage = (String) jsonObject.get("dtl");
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * GETs one event's detail with the token in the header; 200-or-null rule.
     */
    public static JSONObject getEventDetail(long eventId) {
        JSONObject jsonObject = null;
        String postUrl = "/api/v1/in/touching_events/" + eventId;

        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    //Homepage
    public static JSONObject postHomepageHistory(int mStoreId, int branchId, int lastId, boolean isMessage) throws JSONException, SocketException {
        // isMessage chooses the event_log path or the log_v2 path; the fields sent are the same
        // either way. lastId is sent as log_id and branchId as branch_id.
        String postUrl;
        String postParams;
        URL url;

        if (isMessage) {
            postUrl = "/m/shops/" + mStoreId + "/event_log";
            url = buildUrl(postUrl);
            postParams = "auth_token=" + getToken() +
                    "&branch_id=" + branchId +
                    "&log_id=" + lastId;
        }
        else {
            postUrl = "/m/shops/" + mStoreId + "/log_v2";
            url = buildUrl(postUrl);
            postParams = "auth_token=" + getToken() +
                    "&branch_id=" + branchId +
                    "&log_id=" + lastId;
        }

        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                JSONObject errorObject = new JSONObject(serverResponse);
                String responseMsg = (String) errorObject.get("msg");

                if (responseMsg != "" && responseMsg.equals("NOK")) {
                    errorMessage = (String) errorObject.get("dtl");
                }
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Despite its name, GETs the map data for one coupon without a token header. A reply that is
     * not a JSON array returns null.
     */
    public static JSONArray postCouponMapByCouponId(long mCouponId) {
        String postUrl = "/m/v1/coupons/" + mCouponId + "/map";

        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, false);

        JSONArray jsonArray = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Same as postCouponMapByCouponId, keyed by shop id.
     */
    public static JSONArray postCouponMapByShopId(int mShopId) {
        String postUrl = "/m/v1/shops/" + mShopId + "/map";

        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, false);

        JSONArray jsonArray = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonArray = new JSONArray(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Only a 200 body is parsed into the result. Any other status reads message from the error
     * body and returns null. The token travels in the query, not in the header.
     */
    public static JSONObject getTouchingmoneyCards(int offset) {
        String postUrl = "/api/v1/in/tmoney_cards/?auth_token=" + getToken() + "&offset=" + offset;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, false);
        JSONObject jsonObject = null;

        try {
            if (responseCode == 200) {
                jsonObject = new JSONObject(serverResponse);
            } else {
                errorMessage = (String) new JSONObject(serverResponse).get("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * Only builds the URL; no request is made.
     */
    public static URL getTouchingmoneyPGUrl() {
        String url = "/api/v1/in/payment_cards/prepare_test";
        URL pgUrl = buildUrl(url);

        return pgUrl;
    }

    /**
     * Sends a refund request for a payment card in one attempt. A failure also sets
     * PopupTouchingmoneyActivity.hasError.
     */
    public static JSONObject postTouchingmoneyRefund(int paymentCardId) {
        String postUrl = "/api/v1/in/payment_cards/" + paymentCardId + "/refund";
        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken();

        String serverResponse = requestPostJson(url, postParams, 1, false);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                PopupTouchingmoneyActivity.hasError = true;
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs one product with the token in the header; 200-or-null rule.
     */
    public static JSONObject getTouchingmoneyProduct(int paymentProductId) {
        String postUrl = "/api/v1/in/tmoney_products/" + paymentProductId;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Token goes in the query string and no header is set; only a 200 body is parsed.
     */
    public static JSONObject getTouchingmoneyShopDetail(int paymentShopId) {
        String postUrl = "/api/v1/in/shops/" + paymentShopId + "/tmoney_products" + "?auth_token=" + getToken();
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, false);
        JSONObject jsonObject = null;

        try {
            if (responseCode == 200) {
                jsonObject = new JSONObject(serverResponse);
            } else {
                errorMessage = (String) new JSONObject(serverResponse).get("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * offset is placed in the path, not the query string. A 200 reply must be a JSON array.
     */
    public static JSONArray getTouchingmoneyShopMap(int offset) {
        String postUrl = "/api/v1/in/tmoney_shops/" + offset + "/map";
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, false);
        JSONArray jsonArray = null;

        try {
            if (responseCode == 200) {
                jsonArray = new JSONArray(serverResponse);
            } else {
                errorMessage = (String) new JSONObject(serverResponse).get("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonArray;
    }

    /**
     * Builds one of three queries. suggest adds the token; brand sends only type and offset; any
     * other type adds coordinates. For example, type x with offset 0 at 37.5, 127.0 gives
     * ?type=x&offset=0&lat_code=37.5&long_code=127.0.
     */
    public static JSONObject getTouchingmoneyShops(String type, int offset, double lat, double lon) {
        String postUrl;
        URL url;

        // type must not be null, because equals is called on it directly.
        if (type.equals("suggest")) {
            postUrl = "/api/v1/in/tmoney_shops/" +
                    "?auth_token=" + getToken() +
                    "&type=" + type +
                    "&offset=" + offset;

            url = buildUrl(postUrl);
        }
        else if (type.equals("brand")) {
            postUrl = "/api/v1/in/tmoney_shops/" +
                    "?type=" + type +
                    "&offset=" + offset;

            url = buildUrl(postUrl);
        }
        else {
            postUrl = "/api/v1/in/tmoney_shops/" +
                    "?type=" + type +
                    "&offset=" + offset +
                    "&lat_code=" + lat +
                    "&long_code=" + lon;

            url = buildUrl(postUrl);
        }

        String serverResponse = requestGet(url, 3, false);

        JSONObject jsonObject = null;

        try {
            if (responseCode == 200) {
                jsonObject = new JSONObject(serverResponse);
            } else {
                errorMessage = (String) new JSONObject(serverResponse).get("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * java.net.URL parses everything after # as the reference, so the server path is
     * /mobile_order/ and the shop route travels in the fragment.
     */
    public static URL getOrderShopUrl(int mStoreId) {
        String url = "/mobile_order/#/shops/" + mStoreId;
        URL orderShopUrl = buildUrl(url);

        return orderShopUrl;
    }

    /**
     * Builds the order-history address the same way, with the route in the fragment; no request is
     * made.
     */
    public static URL getOrderHistoryUrl() {
        String url = "/mobile_order/#/orders";
        URL orderHistoryUrl = buildUrl(url);

        return orderHistoryUrl;
    }

    /**
     * Returns the address only; the caller loads it itself.
     */
    public static URL getLPointWebviewAuthUrl() {
        String url = "/m/nice_check";
        URL lPointAuthUrl = buildUrl(url);

        return lPointAuthUrl;
    }

    /**
     * Posts the encoded data and three parameters, each URL-encoded, along with the token. The
     * result follows the 200-or-null rule.
     */
    public static JSONObject getDecryptedAuthResult(String encoded_data, String param_r1, String param_r2, String param_r3) {
        JSONObject jsonObject = null;

        String postUrl = "/m/nice_decrypt/";
        URL url = buildUrl(postUrl);

        String postParams = "auth_token=" + getToken()
                + "&EncodeData=" + urlEncode(encoded_data)
                + "&param_r1=" + urlEncode(param_r1)
                + "&param_r2=" + urlEncode(param_r2)
                + "&param_r3=" + urlEncode(param_r3);

        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * GETs the payment-done endpoint with the token in the header; 200-or-null rule.
     */
    public static JSONObject getTouchingmoneyPayComplete() {
        String url = "/api/v1/in/pay/done";
        JSONObject jsonObject = null;
        URL postUrl = buildUrl(url);

        String serverResponse = requestGet(postUrl, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * PUTs only the token to the agree_terms endpoint as form text. Returns the object on 200, or
     * null with errorMessage set.
     */
    public static JSONObject postPolicyConfirm() {
        JSONObject jsonObject = null;

        String postUrl = "/api/v1/in/agree_terms";
        URL url = buildUrl(postUrl);

        String postParams = "auth_token=" + getToken();

        String serverResponse = requestPut(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs a survey with the token in the query. A reply that is not a JSON object ends in the
     * declared JSONException.
     */
    public static JSONObject getSurvey(int rewardId) throws JSONException, SocketException {
        JSONObject jsonObject = null;

        String postUrl = "/m/v1/surveys/" + rewardId + "?auth_token=" + getToken();
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, false);

        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
            } catch (JSONException e) {
                errorMessage = (String) new JSONObject(serverResponse).get("dtl");
                e.printStackTrace();
                throw e;
            }
        }

        return jsonObject;
    }

    /**
     * Sends the answers text unchanged with a JSON content type, by POST when usePost is set and
     * by PUT otherwise. No token header is added. Returns true only when msg is OK.
     */
    public static boolean putSurvey(int surveyId, String answers, boolean usePost) {
        String postUrl = "/m/v1/surveys/" + surveyId + "/answers";
        URL url = buildUrl(postUrl);

        String serverResponse;
        if (usePost) {
            serverResponse = requestPostJson(url, answers, 3, true);
        } else {
            serverResponse = requestPut(url, answers, 3, true);
        }
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        // Checked after the parse attempt, so a null response reaches this point only if parsing
        // did not throw an unchecked exception first.
        if (serverResponse == null) {
            return false;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * GETs one coupon with the token in the header; 200-or-null rule.
     */
    public static JSONObject getOneCoupon(long couponId) {
        JSONObject jsonObject = null;

        String postUrl = "/api/v1/in/coupons/" + couponId;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Same as getOneCoupon, on the shop_coupons path.
     */
    public static JSONObject getOneDowncoupon(long couponId) {
        JSONObject jsonObject = null;

        String postUrl = "/api/v1/in/shop_coupons/" + couponId;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Loads account settings and sends the app version name along. Returns null when there is no
     * response or the reply cannot be parsed.
     */
    public static JSONObject postSettings() {
        String postUrl = "/m/users/";

        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken() +
                "&app_ver=" + MyApplication.getAppVersionName();
        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject;

        if (serverResponse == null) {
            return null;
        } else {
            try {
                jsonObject = new JSONObject(serverResponse);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sends form fields through requestPostJson. A 200 reply must be a JSON array; other statuses
     * store message and return null.
     */
    public static JSONArray postLPointMap(double lat, double lon) {
        String postUrl = "/m/lpoint/shops/";

        URL url = buildUrl(postUrl);
        String postParams =
                "res=" + MyApplication.getDensityBucket() +
                        "&lat_code=" + lat +
                        "&long_code=" + lon;

        String serverResponse = requestPostJson(url, postParams, 3, false);
        JSONArray jsonArray = null;

        try {
            if (responseCode == 200) {
                jsonArray = new JSONArray(serverResponse);
            } else {
                errorMessage = (String) new JSONObject(serverResponse).get("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonArray;
    }

    /**
     * GETs archived mileage cards with the token in the header; 200-or-null rule.
     */
    public static JSONObject getSettingArchivedMileCards() {
        String url = "/m/milecards/archived/";
        URL postUrl = null;
        JSONObject jsonObject = null;

        postUrl = buildUrl(url);

        String serverResponse = requestGet(postUrl, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * archive is appended as the text true or false. One attempt; 200-or-null rule.
     */
    public static JSONObject putArchiveMileCard(int cardId, boolean archive) {
        String putUrl = "/m/milecards/" + cardId + "/archive";
        URL url = buildUrl(putUrl);
        String putParams = "auth_token=" + getToken() + "&archive_card=" + archive;

        String serverResponse = requestPut(url, putParams, 1, false);
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs the user's cards from the rfcards path with the token in the header; 200-or-null rule.
     */
    public static JSONObject getSettingRFCards() {
        String url = "/m/rfcards/";
        URL postUrl = null;
        JSONObject jsonObject = null;

        postUrl = buildUrl(url);

        String serverResponse = requestGet(postUrl, 3, true);

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs the policy for a shop, with shop_id in the query and the token in the header.
     */
    public static JSONObject getTouchingmoneyPolicy(int shopId) {
        String postUrl = "/api/v1/in/tmoney_policy/" + "?shop_id=" + shopId;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        return jsonObject;
    }

    /**
     * GETs one payment card's detail with the token in the header.
     */
    public static JSONObject getTouchingmoneyDetail(int paymentCardId) {
        String postUrl = "/api/v1/in/payment_cards/" + paymentCardId;
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs a payment card's history pages, with the card id and offset in the query and the token
     * in the header.
     */
    public static JSONObject getTouchingmoneyHistories(int paymentCardId, int offset) {
        String postUrl = "/api/v1/in/payment_histories/" +
                "?payment_card_id=" + paymentCardId +
                "&offset=" + offset;

        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }


    /**
     * PUTs a cancellation for one payment history entry in a single attempt. A failure also sets
     * PopupTouchingmoneyActivity.hasError.
     */
    public static JSONObject putTouchingmoneyCancel(int paymentHistoryId) {
        String postUrl = "/api/v1/in/payment_refunds/apply";
        String postParams = "auth_token=" + getToken() + "&payment_history_id=" + paymentHistoryId;

        URL url = buildUrl(postUrl);
        String serverResponse = requestPut(url, postParams, 1, false);
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(serverResponse);
            if (responseCode != 200) {
                PopupTouchingmoneyActivity.hasError = true;
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * type is appended to the query without encoding. 200-or-null rule.
     */
    public static JSONObject getTouchingmoneyRefundable(int paymentCardId, String type) {
        String postUrl = "/api/v1/in/payment_cards/" + paymentCardId + "/refund" + "?type=" + type;

        URL url = buildUrl(postUrl);
        String serverResponse = requestGet(url, 3, true);

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * GETs the pushes/open endpoint for productId with a fixed push_type. A non-200 reply also
     * sets PopupTouchingmoneyActivity.hasError.
     */
    public static JSONObject getTouchingmoneyPush(int productId) {
        String postUrl = "/api/v1/in/pushes/open" + "?target_object_id=" + productId + "&push_type=8";
        URL url = buildUrl(postUrl);

        String serverResponse = requestGet(url, 3, true);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                PopupTouchingmoneyActivity.hasError = true;
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Posts the token to the check_lpoint endpoint with three attempts; 200-or-null rule.
     */
    public static JSONObject queryLPoint() {
        String postUrl = "/m/check_lpoint";
        JSONObject jsonObject = null;

        URL url = buildUrl(postUrl);
        String postParams = "auth_token=" + getToken();
        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Deletes a coupon by id with a form POST. Returns true only when msg is OK.
     */
    public static boolean postDeleteCoupon(long couponId) {
        String postUrl = "/m/coupons/delete/" + couponId;

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken();

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * checkInDate is sent raw as YearMonth. A parse failure ends in the declared JSONException.
     */
    public static JSONObject postCheckinDetail(int mCheckinListId, String checkInDate) throws JSONException {
        String postUrl = "/m/checkin/" + mCheckinListId;

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken()
                        + "&YearMonth=" + checkInDate;

        String serverResponse = requestPost(url, postParams, 3);

        JSONObject jsonObject = null;
        if (serverResponse == null) {
            return null;
        } else {
            try {
                return new JSONObject(serverResponse);
            } catch (JSONException e) {
                jsonObject = new JSONObject(serverResponse);
                errorMessage = (String) jsonObject.get("dtl");
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Updates one profile field named by key. The key is not encoded, so it must be a plain field
     * name; the value is encoded. A non-null toast adds a card_name field.
     */
    public static boolean updateUserProfile(String key, String value, String toast) {
        String postUrl = "/m/users/update";
        URL url = buildUrl(postUrl);
        String postParams;
        String responseMsg = "";

        if (toast == null) {
            postParams = "auth_token=" + getToken() +
                    "&" + key + "=" + urlEncode(value);
        }
        else {
            postParams = "auth_token=" + getToken() +
                    "&" + key + "=" + urlEncode(value) +
                    "&card_name=" + urlEncode(toast);
        }

        String serverResponse = requestPost(url, postParams, 3);

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Sends the signout request with an optional reason code. Returns true only when msg is OK.
     */
    public static boolean signOut(int type, String reason) {
        String postUrl = "/m/users/signout";
        URL url = buildUrl(postUrl);
        String postParams;

        // A free-text comment is only sent with reason 6.
        if (type == -1) {
            // A type of -1 means no reason, so only the token is sent.
            postParams = "auth_token=" + getToken();
        } else if (type == 6) {
            postParams = "auth_token=" + getToken() +
                    "&reason=" + type + "&comment=" + urlEncode(reason);
        } else {
            postParams = "auth_token=" + getToken() +
                    "&reason=" + type;
        }
        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Changes the password; both the current and the new value are URL-encoded.
     */
    public static boolean changePassword(String currentPass, String newPass) throws SocketException {
        String postUrl = "/m/users/ex_pass";
        String keyCurrentPass = "pass_cur";
        String keyNewPass = "pass_new";

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken() +
                        "&" + keyCurrentPass + "=" + urlEncode(currentPass) +
                        "&" + keyNewPass + "=" + urlEncode(newPass);

        String serverResponse = requestPost(url, postParams, 3);
        String responseMsg = "";

        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            responseMsg = (String) jsonObject.get("msg");

            if (responseMsg != "" && responseMsg.equals("NOK")) {
                errorMessage = (String) jsonObject.get("dtl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }

        boolean isSuccessful = (responseMsg != "" && responseMsg.equals("OK"));
        return isSuccessful;
    }

    /**
     * Posts the token to the logout endpoint. Returns the object on 200, or null with message
     * otherwise.
     */
    public static JSONObject logout() {
        String postUrl = "/m/users/logout";
        JSONObject jsonObject = null;

        URL url = buildUrl(postUrl);
        String postParams =
                "auth_token=" + getToken();

        String serverResponse = requestPostJson(url, postParams, 3, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Merges a social account into the session user in one attempt. The type and id are sent
     * without encoding.
     */
    public static JSONObject mergeSocialAccount(String socialType, String socialId) {
        JSONObject jsonObject = null;

        String postUrl = "/m/users/merge_social_account";
        String postParams = "auth_token=" + getToken() +
                "&social_type=" + socialType +
                "&social_id=" + socialId;

        URL url = buildUrl(postUrl);
        String serverResponse = requestPostJson(url, postParams, 1, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    /**
     * Merges a login-ID account into the session user in one attempt. Both credentials are
     * URL-encoded.
     */
    public static JSONObject mergeUserAccount(String loginId, String password) {
        JSONObject jsonObject = null;

        String postUrl = "/m/users/merge_user_account";
        String postParams = "auth_token=" + getToken() +
                "&login_id=" + urlEncode(loginId) +
                "&password=" + urlEncode(password);

        URL url = buildUrl(postUrl);
        String serverResponse = requestPostJson(url, postParams, 1, false);

        try {
            jsonObject = new JSONObject(serverResponse);

            if (responseCode != 200) {
                errorMessage = (String) jsonObject.get("message");
                jsonObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw e;
        }
        return jsonObject;
    }

    // Each request helper retries until maxRetryCount attempts are used up and then rethrows the last failure.
    // Every failed attempt advances the attempt counter, wherever in the attempt it fails.

    private static String requestGet(URL url, int maxRetryCount, boolean useToken) {
        // Performs a GET and returns the body text. The body is read from the input stream on 200
        // and from the error stream otherwise, so callers must check responseCode to tell the two
        // apart. responseCode and errorMessage are reset first.
        String responseJson = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        responseCode = 0;
        errorMessage = "";

        // The loop has no increment: a success breaks out, and only the catch blocks advance i.
        // With maxRetryCount 3, the attempts wait 3 s, 4 s and then 5 s to connect, and the third
        // failure is thrown.
        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                // Asks the server to close the connection after the reply, so each attempt uses a
                // fresh connection.
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(connectTimeouts[i] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    connection.setReadTimeout(readTimeouts[i] * 1000);
                }

                if (useToken) {
                    // When useToken is set, the token is carried in the X-AUTH-TOKEN header. Some
                    // callers also put it in the query string.
                    connection.setRequestProperty("X-AUTH-TOKEN", getToken());
                }

                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                // getResponseCode sends the request and waits for the status line. The status is
                // stored before the body is read, so an error body keeps its status.
                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                // Copies the whole body in 1 KB chunks. getErrorStream can return null when there
                // is no error body; the read then throws, and that counts as a failed attempt.
                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                // Decodes the bytes with the platform default charset.
                responseJson = new String(byteData);
                break;
            } catch (SocketException ex) {
                // Each failure advances the counter and is rethrown once it reaches maxRetryCount;
                // earlier failures fall through to the next attempt. Both catch blocks act the same way.
                if (++i == maxRetryCount) {
                    // The final failure leaves as an unchecked throw, so callers see it even when
                    // they declare no exceptions.
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                // Runs after every attempt, whether it succeeded or failed, so each retry starts
                // on a new connection and nothing is left open.
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * Form POST counterpart of requestGet. The params string is the whole body, and no content
     * type is set here.
     */
    private static String requestPost(URL url, String postParams, int maxRetryCount) {
        String responseJson = null;

        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        responseCode = 0;
        errorMessage = "";

        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setRequestProperty("Connection", "close");
                // Same per-attempt timeout schedule as requestGet, indexed by i.
                connection.setConnectTimeout(connectTimeouts[i] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    connection.setReadTimeout(readTimeouts[i] * 1000);
                }

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // A failure while sending or reading uses up an attempt, and the next attempt
                // sends the whole request again.
                OutputStream os = connection.getOutputStream();
                // getBytes uses the platform default charset; values that went through urlEncode
                // are plain ASCII by this point.
                os.write(postParams.getBytes());
                os.flush();

                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                responseJson = new String(byteData);

                break;
            } catch (SocketException ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * Same as requestPost except for the timeouts. The attempt index never selects a timeout, so
     * each of three attempts can take up to 3 s to connect and 10 s to read.
     */
    private static String requestPostSingle(URL url, String postParams, int maxRetryCount) {
        String responseJson = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        responseCode = 0;
        errorMessage = "";

        // Every attempt uses the first connect timeout and the fixed read timeout.
        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();

                connection.setUseCaches(false);
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(connectTimeouts[0] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    // Always index 0, so the 10 s read limit holds on every attempt, where
                    // requestPost would grow from 4 s to 8 s.
                    connection.setReadTimeout(fixedReadTimeouts[0] * 1000);
                }

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                os.write(postParams.getBytes());
                os.flush();

                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                responseJson = new String(byteData);
                break;
            } catch (SocketException ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * POST like requestPost. rawParams adds Content-Type application/json so the body can be JSON
     * text; otherwise the body goes as form text with no explicit type.
     */
    private static String requestPostJson(URL url, String postParams, int maxRetryCount, boolean rawParams) {
        String responseJson = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        responseCode = 0;
        errorMessage = "";

        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);

                if (rawParams) {
                    // Set before the connection is opened by getOutputStream, because request
                    // headers cannot change once sending has begun.
                    connection.setRequestProperty("Content-Type", "application/json");
                }

                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(connectTimeouts[i] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    connection.setReadTimeout(readTimeouts[i] * 1000);
                }

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                os.write(postParams.getBytes());
                os.flush();

                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                responseJson = new String(byteData);

                break;
            } catch (SocketException ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * PUT version of requestPostJson. A null body is allowed, and then nothing is written before
     * the status is read.
     */
    private static String requestPut(URL url, String postParams, int maxRetryCount, boolean rawParams) {
        String responseJson = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        responseCode = 0;
        errorMessage = "";

        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);

                if (rawParams) {
                    connection.setRequestProperty("Content-Type", "application/json");
                }

                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(connectTimeouts[i] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    connection.setReadTimeout(readTimeouts[i] * 1000);
                }

                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // A null body skips getOutputStream; the request is then sent by getResponseCode.
                if (postParams != null) {
                    OutputStream os = connection.getOutputStream();
                    os.write(postParams.getBytes());
                    os.flush();
                }

                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                responseJson = new String(byteData);
                break;
            } catch (SocketException ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * DELETE with no request body. Here the boolean decides whether the token goes into
     * X-AUTH-TOKEN.
     */
    private static String sendDelete(URL url, String postParams, int maxRetryCount, boolean rawParams) {
        String responseJson = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        responseCode = 0;
        errorMessage = "";

        for (int i = 0; i < maxRetryCount;) {
            connection = null;
            is = null;
            baos = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(connectTimeouts[i] * 1000);

                if (AppResources.BuildFlags.RELEASE || MyApplication.isCustomServerUseTimeout()) {
                    connection.setReadTimeout(readTimeouts[i] * 1000);
                }

                connection.setRequestMethod("DELETE");
                connection.setDoInput(true);

                if (rawParams) {
                    connection.setRequestProperty("X-AUTH-TOKEN", getToken());
                }

                // With nothing written, this call is what sends the DELETE request.
                responseCode = connection.getResponseCode();
                // Create an InputStream in order to extract the response object
                if (responseCode == 200) {
                    //The only case when success
                    is = connection.getInputStream();
                }
                else {
                    is = connection.getErrorStream();
                }

                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;

                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }
                byteData = baos.toByteArray();

                baos.close();
                responseJson = new String(byteData);
                break;
            } catch (SocketException ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } catch (Exception ex) {
                if (++i == maxRetryCount) {
                    throw sneakyThrow(ex);
                }
            } finally{
                try{
                    if(is != null) is.close();
                    if(baos != null) baos.close();
                    if(connection != null) connection.disconnect();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return responseJson;
    }

    /**
     * Links starting with http pass through unchanged. Any other non-empty path gets a prefix, so
     * "a.png" becomes /images/a.png, and an empty path stays empty. A null path throws from
     * startsWith.
     */
    public static String getImageUrl(String destPath) {
        if (destPath.startsWith("http")) {
            return destPath;
        } else if (!destPath.equals("")) {
            return "/images/" + destPath;
        } else {
            return destPath;
        }
    }

    /**
     * Copies the stored token from MyApplication on first use. Once authToken is non-null it is
     * not reloaded from there, so only the assignments in this class replace it.
     */
    public static String getToken() {
        if (authToken == null) {
            authToken = MyApplication.getToken();
        }
        return authToken;
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes a+b%26c. Null becomes an empty string, so absent
     * values are sent as empty fields.
     */
    private static String urlEncode(String in) {
        if (in == null) {return "";}
        try {
            return URLEncoder.encode(in, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Chooses the host by build. Release builds use a fixed HTTPS host. Otherwise a custom domain
     * from MyApplication is used when enabled, or else the demo host, both over HTTP. The path is
     * appended as given, so any query text in it must already be encoded. A malformed result
     * returns null.
     */
    private static URL buildUrl(String urlPath) {
        try {
            if (AppResources.BuildFlags.RELEASE) {
                return new URL("https://www.appserver.example" + urlPath);
            } else if (MyApplication.getUseCustomServerDomain()) {
                return new URL("http://" + MyApplication.getCustomServerDomain() + urlPath);
            } else {
                return new URL("http://demo.appserver.example" + urlPath);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * forwardUrlParams is appended after forward_url= without encoding, so the caller must encode
     * it first.
     */
    static URL buildForwardUrl(String forwardUrlParams) {
        return buildUrl("/m/users/forward?forward_url=" + forwardUrlParams);
    }

    // Throws the given exception without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so a checked
        // exception leaves without a throws clause. The method never returns; its RuntimeException
        // return type only lets callers write throw sneakyThrow(x) so the compiler treats that
        // path as ending.
        throw (T) thrown;
    }
}
