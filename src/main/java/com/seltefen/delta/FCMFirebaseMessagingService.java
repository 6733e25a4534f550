/*
 * Receives Firebase Cloud Messaging data messages, turns each into an in-app broadcast plus a
 * system notification, and keeps the device's messaging token registered with the server.
 * onMessageReceived reads the data map and picks a route from push_type. It broadcasts an intent
 * restricted to this package, then hands the parsed fields to one of the fireNotification
 * variants. Each variant builds a tap intent, wraps it in a one-shot PendingIntent and posts on
 * the single shared channel. isOlderVersion decides whether a message's min_version sends taps
 * through SplashScreen, and the static helpers manage the channel and clear notifications for
 * other callers.
 */
package com.seltefen.delta;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * Launcher bitmap decoded on first use and reused by later notifications from the same service
   * instance.
   */
  Bitmap largeIcon;
  
  /**
   * Cancels every notification this app has posted, and also clears MainActivity.pendingPopup
   * along with them.
   */
  static void clearNotifications() {
    ((NotificationManager)MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    MainActivity.pendingPopup = null;
  }
  
  /**
   * Channels exist only from API 26, so older devices skip this. The id and the visible name are
   * the same string every builder below uses, and recreating an existing channel does not reset an
   * importance the user has changed.
   */
  static void createDefaultChannel(Context context) {
    if (Build.VERSION.SDK_INT >= 26)
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH)); 
  }
  
  /**
   * Reports whether notifications on channelId would show. Below API 26 only the app-wide switch
   * counts. From 26 an empty id gives false, an unknown channel falls back to the app-wide switch,
   * and a channel with importance 0 (IMPORTANCE_NONE, blocked) gives false even when the app
   * switch is on.
   */
  static boolean isChannelEnabled(Context context, String channelId) {
    if (Build.VERSION.SDK_INT >= 26) {
      if (TextUtils.isEmpty(channelId))
        return false; 
      NotificationChannel notificationChannel = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
      if (notificationChannel == null)
        return NotificationManagerCompat.from(context).areNotificationsEnabled(); 
      if (notificationChannel.getImportance() != 0) {
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        return enabled;
      } 
      return false;
    } 
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }
  
  /**
   * Generic notification. A tap goes to SplashScreen when the app version is older than
   * minVersion, or when getUserId returns an empty string. Otherwise it reopens MainActivity.
   */
  public void fireNotification(String message, String title, String content, String minVersion) {
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = getApplicationContext();
    Intent intent;
    // A min_version newer than the installed version, or an empty login id, sends the tap to
    // SplashScreen with no extras. For example, installed 1.2 with min_version 1.10 counts as
    // older; a null min_version skips the version check.
    if (minVersion != null && isOlderVersion(MyApplication.getAppVersionName(), minVersion)) {
      intent = new Intent(context, SplashScreen.class);
    } else if (MyApplication.getLoginId().equals("")) {
      intent = new Intent(context, SplashScreen.class);
    } else {
      intent = new Intent(context, MainActivity.class);
      intent.putExtra("launchFrom", "fromNotification");
      // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity through onNewIntent and removes
      // activities above it, instead of stacking a new copy.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    } 
    // The truncated clock value serves as both notification id and PendingIntent request code, so
    // each notification gets its own tap intent. Two notifications posted in the same millisecond
    // share an id, and the later replaces the earlier.
    int notificationId = (int)System.currentTimeMillis();
    try {
      // ONE_SHOT lets the tap fire once. CANCEL_CURRENT replaces any earlier intent with the same
      // request code. An explicit mutability flag such as IMMUTABLE is required for PendingIntents
      // on Android 12 and later.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (this.largeIcon == null)
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.ic_launcher); 
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "터칭 기본 알림");
      builder.setContentIntent(pendingIntent).setSmallIcon(AppResources.DrawableRes.ic_stat).setLargeIcon(this.largeIcon).setTicker(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL);
      // From API 26 a notification posted to a channel that does not exist is not shown, so the
      // channel is created on every call before notify.
      if (Build.VERSION.SDK_INT >= 26) {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
        notificationManager.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH));
      } else {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
      } 
      notificationManager.notify(notificationId, builder.build());
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Unlike the generic variant, every route here opens SplashScreen. Only the up-to-date,
   * logged-in case carries shopId and the homepage flags.
   */
  public void fireNotificationHomepage(String message, String title, String content, String minVersion, int shopId) {
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = getApplicationContext();
    Intent intent;
    if (minVersion != null && isOlderVersion(MyApplication.getAppVersionName(), minVersion)) {
      intent = new Intent(context, SplashScreen.class);
    } else if (MyApplication.getLoginId().equals("")) {
      intent = new Intent(context, SplashScreen.class);
    } else {
      intent = new Intent(context, SplashScreen.class);
      intent.putExtra("shopId", shopId);
      intent.putExtra("selectedBBS", true);
      intent.putExtra("launchHomepage", true);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    } 
    int notificationId = (int)System.currentTimeMillis();
    try {
      PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (this.largeIcon == null)
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.ic_launcher); 
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "터칭 기본 알림");
      builder.setContentIntent(pendingIntent).setSmallIcon(AppResources.DrawableRes.ic_stat).setLargeIcon(this.largeIcon).setTicker(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL);
      if (Build.VERSION.SDK_INT >= 26) {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
        notificationManager.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH));
      } else {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
      } 
      notificationManager.notify(notificationId, builder.build());
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Same routing as the homepage variant, but the logged-in case carries the launchPopupMile
   * extras and sets no activity flags.
   */
  public void fireNotificationMile(String message, String title, String content, String minVersion, String shopName, long logId, int type) {
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = getApplicationContext();
    Intent intent;
    if (minVersion != null && isOlderVersion(MyApplication.getAppVersionName(), minVersion)) {
      intent = new Intent(context, SplashScreen.class);
    } else if (MyApplication.getLoginId().equals("")) {
      intent = new Intent(context, SplashScreen.class);
    } else {
      intent = new Intent(context, SplashScreen.class);
      intent.putExtra("launchPopupMile", true);
      intent.putExtra("shop_name", shopName);
      intent.putExtra("log_id", logId);
      intent.putExtra("type", type);
    } 
    int notificationId = (int)System.currentTimeMillis();
    try {
      PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (this.largeIcon == null)
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.ic_launcher); 
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "터칭 기본 알림");
      builder.setContentIntent(pendingIntent).setSmallIcon(AppResources.DrawableRes.ic_stat).setLargeIcon(this.largeIcon).setTicker(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL);
      if (Build.VERSION.SDK_INT >= 26) {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
        notificationManager.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH));
      } else {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
      } 
      notificationManager.notify(notificationId, builder.build());
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Skips the version and login checks: the tap always opens SplashScreen with the full popup
   * payload. custom_label is added only when non-empty, so an empty label is left out rather than
   * sent as an empty string.
   */
  public void fireNotificationPopup(String message, String title, String content, int pushType, String shopName, String popupTitle, String extra1, String extra2, String extra3, int shopId, int brandId, boolean multiPlaceUsable, long couponId, String logoUrl, String ogUrl, String customLabel) {
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = getApplicationContext();
    Intent intent = new Intent(context, SplashScreen.class);
    intent.putExtra("launchPopup", true);
    intent.putExtra("push_type", pushType);
    intent.putExtra("shop_name", shopName);
    intent.putExtra("popup_title", popupTitle);
    intent.putExtra("extra_1", extra1);
    intent.putExtra("extra_2", extra2);
    intent.putExtra("extra_3", extra3);
    if (customLabel != null && customLabel.length() > 0)
      intent.putExtra("custom_label", customLabel); 
    intent.putExtra("logo_url", logoUrl);
    intent.putExtra("og_url", ogUrl);
    intent.putExtra("shop_id", shopId);
    intent.putExtra("brand_id", brandId);
    intent.putExtra("multi_place_usable", multiPlaceUsable);
    intent.putExtra("couponId", couponId);
    int notificationId = (int)System.currentTimeMillis();
    try {
      PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (this.largeIcon == null)
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.ic_launcher); 
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "터칭 기본 알림");
      builder.setContentIntent(pendingIntent).setSmallIcon(AppResources.DrawableRes.ic_stat).setLargeIcon(this.largeIcon).setTicker(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL);
      if (Build.VERSION.SDK_INT >= 26) {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
        notificationManager.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH));
      } else {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
      } 
      notificationManager.notify(notificationId, builder.build());
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  /**
   * Same routing as the mile variant; the logged-in case carries shop_name and target_object_id.
   */
  public void fireNotificationTouchingmoney(String message, String title, String content, String minVersion, String shopName, int targetObjectId) {
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    Context context = getApplicationContext();
    Intent intent;
    if (minVersion != null && isOlderVersion(MyApplication.getAppVersionName(), minVersion)) {
      intent = new Intent(context, SplashScreen.class);
    } else if (MyApplication.getLoginId().equals("")) {
      intent = new Intent(context, SplashScreen.class);
    } else {
      intent = new Intent(context, SplashScreen.class);
      intent.putExtra("launchPopupTouchingmoney", true);
      intent.putExtra("shop_name", shopName);
      intent.putExtra("target_object_id", targetObjectId);
    } 
    int notificationId = (int)System.currentTimeMillis();
    try {
      PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (this.largeIcon == null)
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableRes.ic_launcher); 
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "터칭 기본 알림");
      builder.setContentIntent(pendingIntent).setSmallIcon(AppResources.DrawableRes.ic_stat).setLargeIcon(this.largeIcon).setTicker(message).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(content).setDefaults(NotificationCompat.DEFAULT_ALL);
      if (Build.VERSION.SDK_INT >= 26) {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
        notificationManager.createNotificationChannel(new NotificationChannel("터칭 기본 알림", "터칭 기본 알림", NotificationManager.IMPORTANCE_HIGH));
      } else {
        builder.setColor(getResources().getColor(AppResources.ColorRes.touching_color_primary)).setLargeIcon(null);
      } 
      notificationManager.notify(notificationId, builder.build());
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    } 
  }
  
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Non-release builds log the payload and prefix the content with a beta marker, so test pushes
    // show as such on screen.
    Boolean release = AppResources.BuildFlags.RELEASE;
    if (!release)
      Log.d("FCMFirebaseMsgService", "From: " + remoteMessage.getFrom()); 
    if (remoteMessage.getData().size() > 0 && !release)
      Log.d("FCMFirebaseMsgService", "Message data payload: " + remoteMessage.getData()); 
    if (remoteMessage.getNotification() != null && !release && !release)
      Log.d("FCMFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody()); 
    Map<String, String> map = remoteMessage.getData();
    String message = map.get("msg");
    String title = map.get("title");
    String content;
    if (!release) {
      content = "베타:" + map.get("content");
    } else {
      content = map.get("content");
    } 
    String minVersion = map.get("min_version");
    if (!release) {
      Log.i("Acme FCM", "Received message : " + message);
      Log.i("Acme FCM", "Received data : " + map);
    } 
    // push_type defaults to 0 when absent. A non-numeric value makes parseInt throw out of this
    // method, so neither a broadcast nor a notification happens.
    int pushType = 0;
    if (map.get("push_type") != null)
      pushType = Integer.parseInt(map.get("push_type")); 
    // Types above 8, for example 9, skip the broadcast and get only the generic notification.
    if (pushType > 8) {
      fireNotification(message, title, content, minVersion);
      return;
    } 
    String shopName = map.get("shop_name");
    String popupTitle = map.get("popup_title");
    String extra1 = map.get("extra_1");
    String extra2 = map.get("extra_2");
    String extra3 = map.get("extra_3");
    String customLabel = map.get("custom_label");
    String logoUrl = map.get("logo_url");
    String ogUrl = map.get("og_url");
    // Broadcast carrying the same fields as the notification for receivers inside the app. Its
    // action is set only for types 1–3, 4–5 and 8; types such as 0, 6 or 7 are still sent, with no
    // action.
    Intent intent = new Intent();
    intent.putExtra("push_type", pushType);
    long logId = 0L;
    int targetObjectId = 0;
    long couponId = 0L;
    int mileType = 0;
    int shopId = 0;
    int brandId = 0;
    boolean multiPlaceUsable = false;
    // Popup types parse numeric ids only when the key is present. Otherwise the zero defaults
    // above flow into the notification extras unchanged.
    if (pushType == 1 || pushType == 2 || pushType == 3) {
      intent.setAction("intentPopup");
      intent.putExtra("shop_name", shopName);
      intent.putExtra("popup_title", popupTitle);
      intent.putExtra("extra_1", extra1);
      intent.putExtra("extra_2", extra2);
      intent.putExtra("extra_3", extra3);
      intent.putExtra("logo_url", logoUrl);
      intent.putExtra("og_url", ogUrl);
      if (map.get("shop_id") != null) {
        shopId = Integer.valueOf(map.get("shop_id"));
        intent.putExtra("shop_id", shopId);
      } 
      if (map.get("brand_id") != null) {
        brandId = Integer.valueOf(map.get("brand_id"));
        intent.putExtra("brand_id", brandId);
      } 
      if (map.get("multi_place_usable") != null && Boolean.valueOf(map.get("multi_place_usable"))) {
        intent.putExtra("multi_place_usable", true);
        multiPlaceUsable = true;
      } 
      if (map.get("coupon_id") != null) {
        couponId = Long.valueOf(map.get("coupon_id"));
        intent.putExtra("coupon_id", couponId);
      } 
    } else if (pushType == 8) {
      intent.setAction("intentTouchingmoney");
      // For type 8 here and types 4–5 below, the title doubles as shop_name, both in the broadcast
      // and in the later notification call.
      intent.putExtra("shop_name", title);
      if (map.get("target_object_id") != null) {
        targetObjectId = Integer.valueOf(map.get("target_object_id"));
        intent.putExtra("target_object_id", targetObjectId);
      } 
    } else if (pushType == 4 || pushType == 5) {
      intent.setAction("intentMile");
      intent.putExtra("shop_name", title);
      // type is parsed only together with log_id, so mileType stays 0 without log_id. A log_id
      // without type makes Integer.valueOf throw.
      if (map.get("log_id") != null) {
        logId = Long.valueOf(map.get("log_id"));
        intent.putExtra("log_id", logId);
        mileType = Integer.valueOf(map.get("type"));
        intent.putExtra("type", mileType);
      } 
    } 
    if (customLabel != null && customLabel.length() > 0)
      intent.putExtra("custom_label", customLabel); 
    // forceUpdate is always set, true or false, so receivers never find it missing.
    if (minVersion != null && isOlderVersion(MyApplication.getAppVersionName(), minVersion)) {
      intent.putExtra("forceUpdate", true);
    } else {
      intent.putExtra("forceUpdate", false);
    } 
    // Restricting the intent to this package delivers the broadcast only to this app's own
    // receivers.
    intent.setPackage(getPackageName());
    getApplicationContext().sendBroadcast(intent);
    // Notification routing mirrors the broadcast branches. Type 6 alone parses shop_id here, and
    // throws if it is absent. The remaining types up to 8 (0, 7 and negatives) fall through to the
    // generic notification.
    if (pushType == 1 || pushType == 2 || pushType == 3) {
      fireNotificationPopup(message, title, content, pushType, shopName, popupTitle, extra1, extra2, extra3, shopId, brandId, multiPlaceUsable, couponId, logoUrl, ogUrl, customLabel);
      return;
    } 
    if (pushType == 8) {
      fireNotificationTouchingmoney(message, title, content, minVersion, title, targetObjectId);
      return;
    } 
    if (pushType == 4 || pushType == 5) {
      fireNotificationMile(message, title, content, minVersion, title, logId, mileType);
      return;
    } 
    if (pushType == 6) {
      shopId = Integer.parseInt(map.get("shop_id"));
      fireNotificationHomepage(message, title, content, minVersion, shopId);
      return;
    } 
    fireNotification(message, title, content, minVersion);
  }
  
  /**
   * Compares dot-separated versions part by part as numbers, padding the shorter with zeros; the
   * first differing part decides. Examples: 1.2 vs 1.10 gives 2 < 10, so true. 1.0 vs 1 is equal
   * throughout, so false. 2.0.1-beta vs 2.0.1 reads the third part as 1, so false.
   */
  static boolean isOlderVersion(String version, String minVersion) {
    String[] a = version.split("\\.");
    String[] b = minVersion.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = versionPart(a, i);
      long y = versionPart(b, i);
      if (x != y)
        return x < y;
    }
    return false;
  }
  
  /**
   * Keeps only the leading digits of a trimmed part: 3rc becomes 3, and rc1 becomes 0. A missing
   * part, a part with no leading digit, or one with more than 18 digits counts as 0. Eighteen
   * digits always fit in a long, while 19 may overflow parseLong.
   */
  private static long versionPart(String[] parts, int i) {
    if (i >= parts.length)
      return 0L;
    String digits = parts[i].trim().replaceAll("\\D.*", "");
    if (digits.isEmpty() || digits.length() > 18)
      return 0L;
    return Long.parseLong(digits);
  }
  
  /**
   * Forwards each new token from FCM straight to registration.
   */
  @Override
  public void onNewToken(String token) {
    Log.d("FCMFirebaseMsgService", "Refreshed token");
    sendRegistrationToServer(token);
  }
  
  /**
   * Registers the token only while MyApplication.getToken is non-empty. Otherwise the stored FCM
   * token is cleared and nothing is sent.
   */
  public void sendRegistrationToServer(String token) {
    if (MyApplication.getToken().length() > 0) {
      Log.d("FCMFirebaseMsgService", "sendRegistrationToServer in FCMFirebaseMessagingService");
      if (AppResources.BuildFlags.RELEASE)
        MyApplication.getInstance().sendEvent("fcm token refreshed", "", "", 1L); 
      (new AsyncTask<Void, Void, Void>() {
          // Written on the background thread and read in onPostExecute on the main thread, which
          // AsyncTask runs afterwards. It stays false if the call throws, so a failed registration
          // never stores the token.
          boolean registered;
          
          @Override
          protected Void doInBackground(Void... params) {
            // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queueing it
            // behind them on the default serial executor.
            try {
              this.registered = ApiClient.registerFCMToken(token);
            } catch (Exception exception) {
              exception.printStackTrace();
            } 
            return null;
          }
          
          @Override
          protected void onPostExecute(Void result) {
            if (this.registered)
              MyApplication.setFcmToken(token); 
          }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      return;
    } 
    MyApplication.setFcmToken("");
  }
}
