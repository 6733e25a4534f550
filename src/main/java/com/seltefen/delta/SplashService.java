/*
 * Runs start requests one at a time on a background looper thread, choosing the work by a mode
 * number taken from the start intent. Mode 1 may poll a merge-account status endpoint until it
 * reports done, then fetches dashboard data, stores it in AppState and waits for
 * AppState.dataLoaded. Mode 2 fetches one mile log record and pushes the card, coupon, payment and
 * survey data into static setters on PopupMileActivity. Mode 3 fetches a push record for
 * PopupTouchingmoneyActivity. The volatile stopped flag, set on unbind, makes later fetches return
 * null and ends merge polling.
 */
package com.seltefen.delta;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import app.res.Coupon;
import app.res.MileEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashService extends Service {
    /**
     * Intent extra holding the mode; onStartCommand uses 1 when it is absent.
     */
    public static final String START_MODE = "startMode";
    /**
     * Key used both for the long id in the start intent and for the copy placed in the message
     * bundle for mode 2.
     */
    public static final String ONE_MILE_LOG_ID = "oneMileLogId";
    /**
     * Key used both for the int id in the start intent and for its copy in the message bundle for
     * mode 3.
     */
    public static final String ONE_TOUCHINGMONEY_TARGET_OBJECT_ID = "oneTouchingmoneyTargetObjectId";

    /**
     * Assigned only while handling mode 2, then passed straight to applyMileCardData.
     */
    private JSONObject mileLogData;
    /**
     * LocalBinder declares no members, so binding clients receive no service methods through it.
     */
    private final IBinder binder = new LocalBinder();
    private ServiceHandler serviceHandler;// handles start requests on a background thread
    /**
     * Written on the main thread in onCreate and onUnbind and read on the handler thread, so
     * volatile makes a stop visible to a running poll loop.
     */
    private volatile boolean stopped;

    /**
     * Messages run one after another on the single HandlerThread, so a long mode 1 wait delays any
     * queued mode 2 or 3 request.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg2 carries the mode set in onStartCommand.
            int mode = msg.arg2;

            if (mode == 3) {
                // 푸시 message
                int push_log_id = msg.getData().getInt(ONE_TOUCHINGMONEY_TARGET_OBJECT_ID);
                // Null when the service is stopped or the request threw; that null is still passed
                // on to setPushJSON.
                JSONObject pushData = fetchTouchingmoneyPush(push_log_id);
                PopupTouchingmoneyActivity.setPushJSON(pushData);
                return;
            } else if (mode == 2) {
                if (MainActivity.getInstance() == null) {
                    // app 꺼져있는 상태일 때 비트맵 카운트 초기화
                    CardData.resetBitmapCounts();
                }

                long oneMileLogId = msg.getData().getLong(ONE_MILE_LOG_ID);
                // Null here means stopped or a failed request, and no popup data is updated.
                mileLogData = fetchOneMileData(oneMileLogId);
                if(mileLogData == null)
                    return;

                applyMileCardData(mileLogData);
                return;
            } else if (mode == 1) {
                AppState.pendingMergeText = false;

                if(MyApplication.shouldCheckMergeAccountStatus()) {
                    // False covers errors, the retry limit and a stop; in those cases neither the
                    // dashboard fetch nor the dataLoaded wait runs.
                    boolean no_error = waitForMergeDone();
                    if(!no_error)
                        return;
                }

                // Stored even when null after a stop or a failed request.
                JSONObject startJSONObject = fetchDashboardInfo();
                AppState.setStartJSONObject(startJSONObject);

                // Sleeps in 30 ms steps until other code sets AppState.dataLoaded, which onCreate
                // resets to false; the loop has no timeout of its own, and an interrupt from sleep
                // leaves it through the catch.
                try {
                    while (!AppState.dataLoaded)
                        Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Polls the merge status every 5 seconds. Returns true when the server reports "done" or
     * answers 404, clearing the check flag in both cases, and false on an exception, any other
     * failed response, the retry limit, or a stop.
     */
    private boolean waitForMergeDone(){
        int count = 0;
        while(!stopped) {
            JSONObject response = null;
            try {
                // Any exception ends polling at once with an error dialog; a null response is
                // handled below using the status code and message read from ApiClient's static
                // fields.
                response = ApiClient.checkMergeAccountStatus();
            }catch (Exception e){
                e.printStackTrace();

                AlertDialogHelper.showError(MainActivity.getInstance(), "에러", "서버에 연결할 수 없습니다. 잠시후에 다시 시도해주세요.");

                return false;
            }
            if(response == null) {
                if (ApiClient.responseCode == 404) {
                    // 병합 요청 기록이 없는 경우임
                    AlertDialogHelper.showNotice(MainActivity.getInstance(), "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
                    MyApplication.setShouldCheckMergeAccountStatus(false);
                    return true;
                }else{
                    // 확인 불가, 팝업으로 오류 띄움
                    AlertDialogHelper.showError(MainActivity.getInstance(), "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
                    return false;
                }
            }else if(response.optString("status").equals("done")) {
                // 병합 요청 작업이 완료되었으므로 종료
                MyApplication.setShouldCheckMergeAccountStatus(false);
                return true;
            }

            // count is checked before it is incremented, so the 121st request that is not done
            // gives up after 120 sleeps of 5000 ms, which is 600 seconds.
            if(count >= 120){
                // 120 번 재시도(10분) 했는데도 안되면 오류 메시지 보여주고 종료
                AlertDialogHelper.showError(MainActivity.getInstance(), "안내", "서버와 연결이 지연되고 있습니다. 잠시후에 다시 시도해주세요.");
                break;
            }
            count ++;

            // 일정시간 기다렸다가 다시 확인
            AppState.showMergeText();
            try {
                // An interrupted sleep is swallowed and the loop checks again straight away.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after the retry limit or once stopped turns true.
        return false;
    }

    /**
     * Returns null when stopped or when the request throws, otherwise what ApiClient returned.
     */
    private JSONObject fetchTouchingmoneyPush(int id){
        if(!stopped) {
            try {
                JSONObject jsonResponse = ApiClient.getTouchingmoneyPush(id);
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * HandlerThread.getLooper blocks until the thread has prepared its looper, so the returned
     * handler can take messages at once.
     */
    private ServiceHandler startHandlerThread() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();

        Looper serviceLooper = thread.getLooper();
        ServiceHandler serviceHandler = new ServiceHandler(serviceLooper);

        return serviceHandler;
    }

    /**
     * Runs under the service's monitor and closes the database adapter in finally. A JSONException
     * on any required field skips every later step, so setters after it, including setCard, are
     * not called. A missing "milecard" leaves milecard null; the resulting NullPointerException
     * passes through finally to the outer catch.
     */
    private void applyMileCardData(JSONObject jsonResponse) {
        try {
            synchronized (this) {
                CardDbAdapter mLocalDatabase = new CardDbAdapter(getApplicationContext()).open();

                JSONObject milecard = null;
                try {
                    milecard = jsonResponse.getJSONObject("milecard");
                }catch (JSONException e){
                    Log.i("touching", "Mile Card Error");
                }

                try {
                    JSONArray mileRecordsJSONArray = milecard.getJSONArray("last_4records");
                    ArrayList<MileEntry> mileRecords = new ArrayList<MileEntry>();
                    for (int j = 0; j < mileRecordsJSONArray.length(); j++) {
                        mileRecords.add(new MileEntry(mileRecordsJSONArray.getJSONObject(j).getInt("mile"), mileRecordsJSONArray.getJSONObject(j).getString("timest")));
                    }

                    String menu_code = "";
                    try {
                        // optJSONObject returns null when the key is absent; toString then throws,
                        // and the catch keeps menu_code as the empty string.
                        JSONObject mileCodeMenuObj = milecard.optJSONObject("mile_code_menu");
                        menu_code = mileCodeMenuObj.toString();
                    } catch (NullPointerException e){

                    }
                    // The two shop booleans become 1 or 0; image URLs go through
                    // ApiClient.getImageUrl, except stamp_img_url, which is passed as received.
                    CardData cardData = new CardData(milecard.getInt("id"), milecard.getInt("shop_id"), milecard.getInt("branch_id"), milecard.optInt("brand_id_for_home_button"), milecard.getString("name_kor"), milecard.getString("name_eng"),
                                            milecard.getString("branch_name_kor"), milecard.getInt("biztype_id"), milecard.getInt("mile_mode"), milecard.getInt("max_mile"),
                                            milecard.optInt("mile_code"), menu_code, milecard.getInt("current_mile"),
                                            milecard.getInt("last_mile"), milecard.optInt("total_mile"),
                                            milecard.optString("customer_type"), milecard.optString("current_mile_field"),
                                            milecard.optString("first_key"), milecard.optString("first_value"), ApiClient.getImageUrl(milecard.getString("front_img_url")),
                                            ApiClient.getImageUrl(milecard.getString("back_img_url")), milecard.getString("stamp_img_url"), ApiClient.getImageUrl(milecard.optString("custom_stamp_img_url")),
                                            milecard.optString("bar_rgb"), milecard.getString("valid_until"),
                                            milecard.getString("timest"), milecard.getString("mts"), milecard.getString("sts"), mileRecords, (jsonResponse.optBoolean("is_partner_shop")) ? 1 : 0, (jsonResponse.optBoolean("is_payment_shop")) ? 1 : 0, null);

                    // Image download starts before the popup receives the card.
                    PopupMileActivity.getImageDownloaderDC().preDownloadCard(cardData);


                    JSONArray couponsJSONArray = jsonResponse.getJSONArray("coupons");
                    // Stays null for an empty array, so setCoupon gets null rather than an empty
                    // list, with the count taken separately from coupons_count.
                    ArrayList<Coupon> coupons = null;
                    if (couponsJSONArray.length() > 0) {
                        coupons = new ArrayList<Coupon>();
                        for (int j = 0; j < couponsJSONArray.length(); j++) {
                            JSONObject couponJSON = couponsJSONArray.getJSONObject(j);
                            JSONArray condJSONArray = couponJSON.getJSONArray("cond");
                            String[] condStrings = null;
                            int condCount = condJSONArray.length();
                            // An empty cond array leaves condStrings null.
                            if(condCount>0){
                                condStrings = new String[condCount];
                                for (int k = 0; k < condCount; k++) {
                                    condStrings[k] = condJSONArray.optString(k);
                                }
                            }
                            // multi_place_usable and coupon_type are read from the top-level
                            // response, so every coupon in one response shares them;
                            // show_how_to_use defaults to true.
                            coupons.add(new Coupon(couponJSON.getString("name_kor"), couponJSON.getString("branch_name_kor"), couponJSON.optLong("coupon_id"), couponJSON.getInt("shop_id"), couponJSON.optInt("status"), couponJSON.getString("dtl"), condStrings, couponJSON.optString("address"), couponJSON.optBoolean("show_how_to_use", true), couponJSON.optString("valid_from"), couponJSON.getString("valid_until"), "", ApiClient.getImageUrl(couponJSON.getString("logo_url")), ApiClient.getImageUrl(couponJSON.getString("img_url")), couponJSON.getString("og_coupon_url"), couponJSON.optString("weblink"), jsonResponse.optBoolean("multi_place_usable"), jsonResponse.optInt("coupon_type")));
                        }
                    }

                    JSONArray touchingMoneyJSONArray = jsonResponse.optJSONArray("payment_products");
                    // Set only when the array is present and non-empty; otherwise
                    // PopupMileActivity keeps whatever value it already held.
                    if (touchingMoneyJSONArray != null && touchingMoneyJSONArray.length() > 0) {
                        PopupMileActivity.setTouchingmoneyJSON(touchingMoneyJSONArray);
                    }


                    // Cleared first so a survey from an earlier response is not shown when this
                    // one has none.
                    PopupMileActivity.setSurveyJSON(null);
                    JSONObject shopObj = jsonResponse.optJSONObject("shop");
                    if(shopObj != null){
                        JSONObject surveyJSON = shopObj.optJSONObject("survey");
                        if(surveyJSON != null){
                            PopupMileActivity.setSurveyJSON(surveyJSON);
                        }
                    }

                    PopupMileActivity.setCoupon(coupons, jsonResponse.getInt("coupons_count"));
                    PopupMileActivity.setExtras(jsonResponse.getString("logo_url"), jsonResponse.getString("og_checkin_url"), jsonResponse.getString("og_review_url"));
                    PopupMileActivity.setCheckinExtraText(jsonResponse.optString("checkin_extra_text"));
                    // Set last, after all the data the popup reads alongside it.
                    PopupMileActivity.setCard(cardData);

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    mLocalDatabase.close();
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when stopped or when the request throws.
     */
    private JSONObject fetchDashboardInfo() {
        if(!stopped) {
            try {
                JSONObject jsonObject = ApiClient.postDashboardMyInfo();

                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Returns null when stopped or when the request throws; handleMessage treats null as nothing
     * to apply.
     */
    private JSONObject fetchOneMileData(long logId) {
        if(!stopped) {
            try {
                JSONObject jsonObject = ApiClient.postOneMileData(logId);
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Each service instance gets its own thread, whose looper onDestroy quits.
        serviceHandler = startHandlerThread();

        // Resets static load and request flags across the app so each new service instance starts
        // from a not-loaded state; the mode 1 wait depends on dataLoaded being false here until
        // set again.
        AppController.cardsLoaded = false;

        AppState.dataLoaded = false;

        CouponListFragment.isListLoaded = false;

        InfoListFragment.dataLoaded = false;

        ShopsFragment.loadingDone = false;

        SettingFragment.profileLoaded = false;

        AppState.refreshing = false;
        AppController.loading = false;
        InfoListFragment.reloadRequested = false;
        CouponListFragment.isListRequested = false;
        // Cleared because a new instance may follow one that was unbound.
        stopped = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting drops pending messages; a message already running continues until it returns or
        // sees stopped.
        serviceHandler.getLooper().quit();
        serviceHandler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int mode = intent.getIntExtra(START_MODE, 1);
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = mode;
        // A missing id extra becomes 0 for either mode; other modes send no bundle.
        if(mode == 2){
            Bundle data = new Bundle();
            long oneMileLogId = intent.getLongExtra(ONE_MILE_LOG_ID, 0);
            data.putLong(ONE_MILE_LOG_ID, oneMileLogId);
            msg.setData(data);
        }else if(mode == 3){
            Bundle data = new Bundle();
            int push_log_id = intent.getIntExtra(ONE_TOUCHINGMONEY_TARGET_OBJECT_ID, 0);
            data.putInt(ONE_TOUCHINGMONEY_TARGET_OBJECT_ID, push_log_id);
            msg.setData(data);
        }
        serviceHandler.sendMessage(msg);

        // The system does not recreate the service after its process is killed unless a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Set before stopping so fetches and merge polling on the handler thread end.
        stopped = true;
        stopService();
        return true; // Indicates that you want onRebind to be called in the future
    }

    /**
     * stopSelf without a start id stops the service even if later start requests are still queued.
     */
    public void stopService() {
        stopSelf();
    }

    public class LocalBinder extends Binder {
    }
}
