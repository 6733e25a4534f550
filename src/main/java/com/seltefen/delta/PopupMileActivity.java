/*
 * Shows a popup for one card event, such as stamps or points earned or a check-in, and then the
 * card, a banner, a survey and any coupons. Other code fills the static fields through setCard,
 * setCoupon, setSurveyJSON, setTouchingmoneyJSON and setCheckinExtraText. A background thread
 * polls until the card (or cardLoaded) and its images are ready, then posts to the main thread,
 * which calls showMileCover followed by the bind methods. An "intentMile" broadcast clears the
 * statics with init(), asks SplashService for the new log, and runs the same wait-and-bind cycle.
 * While the cover is up, back, close and touch dismiss it; once it is gone they finish the screen
 * or open MainActivity, depending on whether a MainActivity instance exists.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements HomepageActivity.FinishListener so the homepage opened by openHome can
 * close this popup through onFinishByCallee. It implements TwoButtonDialogActivity.DialogCallback
 * for the reply-confirmation dialog raised in onActivityResult.
 */
@SuppressWarnings("deprecation")
public class PopupMileActivity extends Activity implements HomepageActivity.FinishListener, TwoButtonDialogActivity.DialogCallback {
	/**
	 * Copied from the card in bindCardView and used later by openHome and onCallback. It stays 0
	 * until the first bind has run.
	 */
	private int shopId;
	/**
	 * Stays false until bindCardView has finished and is reset on each broadcast. The card click
	 * listener ignores taps while it is false, so a flip never runs against a card that is not yet
	 * bound.
	 */
	private boolean cardReady;
	/**
	 * Static so it can be set from outside the activity through setCard. It is polled by the load
	 * thread, and volatile makes a write from another thread visible to that loop.
	 */
	private static volatile CardData card;
	/**
	 * Raw list whose elements are cast to app.res.Coupon wherever they are read. When it is null,
	 * the coupon section stays hidden.
	 */
	private static ArrayList coupons;
	/**
	 * Drives the "×N" count on the cover and in the coupon title. It is set together with coupons
	 * by setCoupon and reset to 0 by init().
	 */
	private static int couponCount;
	/**
	 * Only tested for null by bindTouchingmoneyBanner; its contents are not read here.
	 */
	private static JSONArray touchingmoneyJson;
	private static JSONObject surveyJson;
	/**
	 * init() does not reset this, so a value lasts across reloads until setCheckinExtraText is
	 * called again. When it is non-empty, the cover stays up with no fade.
	 */
	private static String checkinExtraText;
	private static String extraOne, extraTwo, extraThree;
	private View.OnClickListener historyButtonListener;
	private View.OnClickListener homeButtonListener;
	/**
	 * Set in onCreate and cleared on every exit path: close, back, finish by callee and onDestroy.
	 */
	private static PopupMileActivity activeInstance;
	private String shopName;
	/**
	 * Set when the user dismisses the cover, so the end of the four-second hold animation does not
	 * start the fade.
	 */
	private boolean coverDismissed;
	/**
	 * True while the cover is showing and can still be dismissed. Back, close, home and the first
	 * touch-down all check it before doing their normal action.
	 */
	private boolean coverVisible;
	private ProgressDialog progressDialog;
	/**
	 * Selects the wording in showMileCover and bindCardTitles. onCreate reads it from the
	 * "log_type" extra, while the broadcast reads it from "type".
	 */
	private int logType;
	/**
	 * Static and assigned by getImageDownloaderDC. onCreate assigns it before starting the load
	 * thread, because that thread reads it.
	 */
	static CardImageDownloader imageDownloader;
	private ImageDownloader2 imageLoader;
	/**
	 * True from flip start until the flip animation ends; further card taps are ignored while it
	 * is set.
	 */
	private boolean flipping;
	private Thread loadThread;
	/**
	 * Checked on every poll by the load thread and again inside the posted runnable.
	 */
	private boolean destroyed;
	private boolean receiverRegistered = false;
	/**
	 * Created during construction on the main thread, so posted runnables bind the views on the UI
	 * thread. onDestroy sets it to null so the load thread skips its post.
	 */
	private Handler handler = new Handler();
	/**
	 * Second exit condition of the card wait loop; init() resets it to false.
	 */
	static volatile boolean cardLoaded;
	boolean paused;
	/**
	 * Holds the latest broadcast received while paused. It is resent from onResume and kept in the
	 * saved instance state.
	 */
	private Intent pendingIntent;

	/**
	 * Reflows a coupon title into at most three lines, measured with the TextView's own paint. If
	 * more text remains, the third line ends in ".." and an unmatched double quote gets closed.
	 */
	private class CouponTitleEllipsizer implements ViewTreeObserver.OnPreDrawListener {
		View coupon;

		public CouponTitleEllipsizer(View coupon) {
			this.coupon = coupon;
		}

		@Override
		public boolean onPreDraw() {
			TextView couponTitle = coupon.findViewById(AppResources.ViewIds.coupon_title);

			// A width of 0 means layout has not happened yet. Returning true lets the frame draw
			// and keeps the listener for the next pass.
			if (couponTitle.getWidth() == 0) {
				return true;
			}

			Paint tvPaint = couponTitle.getPaint();
			String couponTitleString = couponTitle.getText().toString();
			StringBuilder modifiedString = new StringBuilder();
			// Width available for text, without padding, used by every breakText call below.
			float tvWidth = couponTitle.getWidth() - couponTitle.getPaddingLeft() - couponTitle.getPaddingRight();
			int newLineCount = 0;
			// breakText returns how many leading characters fit on one line; the min keeps the
			// count inside the string.
			int charCnt = Math.min(tvPaint.breakText(couponTitleString, true, tvWidth, null), couponTitleString.length());
			// An embedded newline ends the first line early. The remainder then starts with that
			// newline, which the loop relies on.
			if (couponTitleString.substring(0, charCnt).contains("\n")) { // 줄바꿈하는 경우
				charCnt = couponTitleString.substring(0, charCnt).indexOf("\n");
			}
			modifiedString.append(couponTitleString.substring(0, charCnt));

			// Each pass drops the characters already used and appends the next segment. For
			// example, with text needing five lines, passes one and two append lines two and
			// three. Pass three finds text left and truncates, so truncation only happens when a
			// fourth line would be needed.
			while (true) { // 줄 단위로 끊어서 자르는 루프
				// One space at the break point is skipped, so the next line does not begin with a
				// blank.
				if (couponTitleString.startsWith(" ",charCnt)) {
					charCnt++;
				}
				couponTitleString = couponTitleString.substring(charCnt);

				if (couponTitleString.length() == 0) {
					break;
				}

				newLineCount++;
				if (newLineCount == 3) {
					// Drops the last character of the third line to make room for the "..".
					modifiedString.delete(modifiedString.length() - 1, modifiedString.length());
					modifiedString.append("..");

					// 따옴표 체크. 따옴표 개수가 홀수개이면 추가해줌
					String title = modifiedString.toString();
					int quotaCounter = 0;
					int quotaIndex = -1;
					while (title.indexOf("\"", quotaIndex + 1) != -1) {
						quotaCounter++;
						quotaIndex = title.indexOf("\"", quotaIndex + 1);
					}
					if (quotaCounter % 2 == 1) {
						modifiedString.append("\"");
					}
					break;
				} else {
					// The search starts at index 1 to skip a newline at position 0, which is the
					// break already carried over from the previous cut.
					charCnt = tvPaint.breakText(couponTitleString, true, tvWidth, null);
					if (couponTitleString.substring(0, charCnt).indexOf("\n", 1) != -1)
						charCnt = couponTitleString.substring(0, charCnt).indexOf("\n", 1);
				}

				// If the segment already begins with its own newline, no extra one is added;
				// otherwise it would produce an empty line.
				if (!couponTitleString.substring(0).startsWith("\n"))
					modifiedString.append("\n");
				modifiedString.append(couponTitleString.substring(0, charCnt));
			}

			couponTitle.setText(modifiedString);

			// Removing the listener makes the reflow run once. A second pre-draw would otherwise
			// re-cut text that has already been shortened.
			coupon.getViewTreeObserver().removeOnPreDrawListener(this);

			return true;
		}
	}

	/**
	 * Receives "intentMile" broadcasts, which are registered as not exported in onCreate, and
	 * reloads the screen with the log they describe.
	 */
	private final BroadcastReceiver mileReceiver = new BroadcastReceiver() {
		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the most recent intent is kept while paused. onResume rebroadcasts it, so this
			// handler runs again once the screen is visible.
			if (paused) {
				pendingIntent = intent;
				return;
			}

			((TextView) findViewById(AppResources.ViewIds.title_card)).setText("불러오는 중..");

			// Puts the UI back into its loading state: the cover is shown with both its panels
			// hidden, and the buy, survey and coupon sections are hidden until the bind methods
			// show them again.
			findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.VISIBLE);
			findViewById(AppResources.ViewIds.mile_cover_mile).setVisibility(View.GONE);
			findViewById(AppResources.ViewIds.mile_cover_coupon).setVisibility(View.GONE);

			findViewById(AppResources.ViewIds.layout_buy_cash).setVisibility(View.GONE);
			findViewById(AppResources.ViewIds.survey_layout).setVisibility(View.GONE);
			findViewById(AppResources.ViewIds.coupon_layout).setVisibility(View.GONE);

			// An existing dialog is reused. The posted bind runnable dismisses it and sets it to
			// null, so the next broadcast creates a fresh one.
			if(progressDialog == null){
				progressDialog = new ProgressDialog(PopupMileActivity.this, AppResources.TextResourceIds.TouchingProgressDialog);
				progressDialog.setMessage("불러오는 중...");
			}
			progressDialog.show();

			// The statics are cleared before the new request, so the wait loop cannot bind the
			// previous card. Clearing cardReady blocks flips in the meantime.
			init();
			cardReady = false;

			shopName = intent.getStringExtra("shop_name");
			logType = intent.getIntExtra("type", 0);

			// startMode 2 with the log id from "log_id" (0 when absent). The thread below then
			// waits for card or cardLoaded to be set.
			Intent i = new Intent(getApplicationContext(), SplashService.class);
			i.putExtra("startMode", 2);
			i.putExtra("oneMileLogId", intent.getLongExtra("log_id", 0));
			startService(i);
			
			// Same wait-then-post sequence as in onCreate, started again for the new log.
			loadThread = new Thread() {
				@Override
				public void run() {
					// Polls every 100 ms and returns as soon as destroyed is set. The interrupt
					// from onDestroy only cuts a sleep short and prints the trace; the loop then
					// sees destroyed and exits.
					while (card == null && !cardLoaded) {
						if (destroyed)
							return;
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Without MainActivity it waits for CardData's bitmap loading. With
					// MainActivity it waits for the downloader to finish pre-downloading this
					// card.
					if(MainActivity.getInstance() == null) {
						while (!CardData.bitmapLoadingComplete()) {
							if (destroyed)
								return;
							try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}else{
						while (!imageDownloader.checkPreDownloadCardComplete(card)) {
							if (destroyed)
								return;
							try {
								sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// onDestroy sets handler to null and destroyed to true, so a destroyed screen
					// is not bound.
					final Handler postHandler = handler;
					if (postHandler == null)
						return;

					postHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checked again here because the runnable can run after onDestroy,
							// once the views are released.
							if (destroyed)
								return;

							// The cover text is set first, then the progress dialog is closed, and
							// bindCardView runs before the other binds. cardReady only turns true
							// at the end of bindCardView.
							showMileCover();

							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							bindCardView();
							bindTouchingmoneyBanner();
							bindSurvey();
							bindCoupons();
						}
					});
				}
			};
			loadThread.start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.activity_popup_mile);

		// Tells MainActivity the popup is open; onDestroy sets this back to false.
		if (MainActivity.getInstance() != null)
			MainActivity.getInstance().setPopupMileActivityOpen(true);

		// 홈 버튼 처리
		if (MainActivity.getInstance() != null)
			findViewById(AppResources.ViewIds.actionbar_home).setVisibility(View.GONE);
		else
			findViewById(AppResources.ViewIds.actionbar_home).setVisibility(View.VISIBLE);

		// While the cover is up, a tap only dismisses it; after that the same tap acts as back.
		findViewById(AppResources.ViewIds.actionbar_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (coverVisible) {
					findViewById(AppResources.ViewIds.mile_cover).clearAnimation();
					findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.GONE);
					coverDismissed = true;
					coverVisible = false;
				} else {
					onBackPressed();
				}
			}
		});

		// 닫기 버튼 처리
		findViewById(AppResources.ViewIds.actionbar_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With MainActivity present, the screen finishes with a slide-out. In popup mode,
				// notifications are cleared before finishing.
				if (coverVisible) {
					findViewById(AppResources.ViewIds.mile_cover).clearAnimation();
					findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.GONE);
					coverDismissed = true;
					coverVisible = false;
				} else {
					if (MainActivity.getInstance() != null) {
						finish();
						overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
					} else {
						FCMFirebaseMessagingService.clearNotifications();
						finish();
					}
					activeInstance = null;
				}
			}
		});
		// Taps are ignored during a flip or before binding. Release builds log an analytics event
		// with the card's name.
		findViewById(AppResources.ViewIds.layout_card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flipping)
					return;
				if (!cardReady)
					return;
				flipCard();
				if (AppResources.BuildInfo.RELEASE)
					MyApplication.getInstance().sendEvent("flipCard", "from_popup", card.getNameForGA(), 1);
			}
		});

		activeInstance = this;

		// Must be assigned before loadThread starts, since both wait branches and bindCardView use
		// it.
		imageDownloader = getImageDownloaderDC();

		homeButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHome();
			}
		};

		historyButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 3 cards open the check-in detail, which bindCardView labels as the
				// calendar; every other mode opens the history popup.
				if (card.getMileMode() == 3)
					openCheckinDetail();
				else
					openHistory();
			}
		};

		// Used as the bold shop name in the survey guide text and as the brand name passed to
		// BrandActivity.
		shopName = getIntent().getStringExtra("shop_name");

		Typeface tflight = MyApplication.getTypefaceLight();
		TextView tvMileNum = findViewById(AppResources.ViewIds.mile_cover_mile_number);
		tvMileNum.setTypeface(tflight);
		TextView tvCouponNum = findViewById(AppResources.ViewIds.mile_cover_coupon_number);
		tvCouponNum.setTypeface(tflight);

		logType = getIntent().getIntExtra("log_type", 0);

		// RECEIVER_NOT_EXPORTED keeps other apps from delivering "intentMile" to this receiver.
		// receiverRegistered guards the unregister in onDestroy.
		registerReceiver(mileReceiver, new IntentFilter("intentMile"), Context.RECEIVER_NOT_EXPORTED);
		receiverRegistered = true;

		// The first load: callers are expected to have filled the statics, or to fill them soon
		// after launch. This thread waits for that and then binds.
		loadThread = new Thread() {
			@Override
			public void run() {
				while (card == null && !cardLoaded) {
					if (destroyed)
						return;
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(MainActivity.getInstance() == null) {
					while (!CardData.bitmapLoadingComplete()) {
						if (destroyed)
							return;
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{
					while (!imageDownloader.checkPreDownloadCardComplete(card)) {
						if (destroyed)
							return;
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				final Handler postHandler = handler;
				if (postHandler == null)
					return;

				postHandler.post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;

						showMileCover();

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						bindCardView();
						bindTouchingmoneyBanner();
						bindSurvey();
						bindCoupons();
					}
				});
			}
		};
		loadThread.start();

		FCMFirebaseMessagingService.clearNotifications();

		// 약관 동의 여부 확인하기 위한 다이얼로그
		if (ApiClient.termsPending && getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
			PolicyConfirmDialog pcDialog = new PolicyConfirmDialog();
			pcDialog.show(getFragmentManager(), "policyConfirmDialog");
		}

		// Restores a broadcast that arrived while paused before the state was saved; onResume then
		// resends it.
		if (savedInstanceState != null) {
			pendingIntent = savedInstanceState.getParcelable("com.seltefen.delta:intent_bc");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both flags make the load thread return, either in its wait loops or before posting.
		destroyed = true;
		handler = null;

		// Interrupting wakes a sleeping poll so it can notice destroyed right away.
		if (loadThread != null && loadThread.isAlive())
			loadThread.interrupt();

		if (MainActivity.getInstance() != null)
			MainActivity.getInstance().setPopupMileActivityOpen(false);
		activeInstance = null;

		if (receiverRegistered) {
			unregisterReceiver(mileReceiver);
			receiverRegistered = false;
		}

		MainActivity.releaseViewHierarchy(findViewById(AppResources.ViewIds.rootView));

		// Only card and coupons are cleared here. couponCount, the JSON fields and
		// checkinExtraText keep their values until init() or their setters run.
		card = null;
		coupons = null;

		// Cancels work queued under caller id 4 and drops the loader's cache.
		if (imageLoader != null) {
			imageLoader.cancelForCaller(4);
			imageLoader.clearCache();
			imageLoader = null;
		}

		// The downloader is released only in popup mode. With MainActivity alive it is left in
		// place, because getImageDownloaderDC can return the shared AppController.cardCache
		// instance.
		if (imageDownloader != null) {
			if(MainActivity.getInstance() == null) {
				imageDownloader.release();
			}
			imageDownloader = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The new intent's extras are not read; reloads arrive through the "intentMile" broadcast.
	 * Non-release builds show a toast.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		FCMFirebaseMessagingService.clearNotifications();

		if (!AppResources.BuildInfo.RELEASE) {
			Toast.makeText(this, "On New Intent", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the header line from the mile mode and logType. For example, mode 2 with logType 2
	 * and lastMile 1500 gives "포인트 1,500P 적립". Math.abs keeps a negative lastMile for point use
	 * positive. Mode 5, or a logType with no case, leaves the title empty.
	 */
	private void bindCardTitles() {
		StringBuilder strTitle = new StringBuilder();
		NumberFormat nf = new DecimalFormat("#,##0");

		if (card.getMileMode() == 1 || card.getMileMode() == 2 || card.getMileMode() == 4) {
			switch(logType){
				case 1:
					strTitle.append("스탬프 ").append(nf.format(Math.abs(card.getLastMile()))).append("개 적립");
					break;
				case 2:
					strTitle.append("포인트 ").append(nf.format(Math.abs(card.getLastMile()))).append("P 적립");
					break;
				case 3:
					strTitle.append("포인트 ").append(nf.format(Math.abs(card.getLastMile()))).append("P 사용");
					break;
				case 5:
					strTitle.append("쿠폰 사용");
					break;
				case 6:
					strTitle.append("마일리지 기간만료");
					break;
				case 4:
					strTitle.append("카드 신규 발급");
					break;
				case 8:
				case 9:
				case 10:
				case 12:
					strTitle.append("직전의 처리 취소");
					break;
			}
		} else if (card.getMileMode() == 3) {
			if (logType == 1)
				strTitle.append("체크인");
			else if (logType == 3)
				strTitle.append("체크아웃 ");
		}

		((TextView) findViewById(AppResources.ViewIds.title_card)).setText(strTitle.toString());
		((TextView) findViewById(AppResources.ViewIds.shop_name_card)).setText(card.getNameKor());
		((TextView) findViewById(AppResources.ViewIds.banner_title_shop_name)).setText(card.getNameKor());
		((TextView) findViewById(AppResources.ViewIds.time_card)).setText(card.getMileTimeString());
	}

	/**
	 * Shows the card on the side stored in CardData. It uses the cached bitmap when present and
	 * otherwise asks the downloader to fill the image view, then sets the count text, badges,
	 * expiry marks and titles.
	 */
	private void bindCardView() {
		findViewById(AppResources.ViewIds.layout_progressbar).setVisibility(View.GONE);
		findViewById(AppResources.ViewIds.layout_card).setVisibility(View.VISIBLE);

		final CardBackImageView cardImageBack = findViewById(AppResources.ViewIds.imageView2);

		final ImageView cardImageFront = findViewById(AppResources.ViewIds.imageView1);
		TextView extraText = findViewById(AppResources.ViewIds.text_total_acc);
		final TextView historyText = findViewById(AppResources.ViewIds.text_history_back);
		final ImageView historyBackIcon = findViewById(AppResources.ViewIds.icon_history_back);
		TextView validUntil = findViewById(AppResources.ViewIds.text_valid_until);

		View badgeLayout = findViewById(AppResources.ViewIds.layout_badge);
		View tmBadge = findViewById(AppResources.ViewIds.store_icon_touchingmoney_shop);
		View apBadge = findViewById(AppResources.ViewIds.store_icon_alliancepoint_shop);
		final ImageView expiredMarkFront = findViewById(AppResources.ViewIds.expired_icon);
		View expiredShadowFront = findViewById(AppResources.ViewIds.expired_shadow_front);
		View expiredMarkBack = findViewById(AppResources.ViewIds.expired_icon_back);
		View expiredShadowBack = findViewById(AppResources.ViewIds.expired_shadow_back);
		ImageView homeButton = findViewById(AppResources.ViewIds.homepage_button_back);

		final View cardLayoutFront = findViewById(AppResources.ViewIds.layout_front);
		final View cardLayoutBack = findViewById(AppResources.ViewIds.layout_back);

		isCardFlipped();
		imageDownloaderHash();
		// Stored so openHome and onCallback still have the id when the card is read later.
		shopId = card.getShopId();

		extraText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		extraText.setTypeface(MyApplication.getTypefaceMedium());

		cardImageBack.setCardItem(card);

		// The side comes from the card's own flip state, so a card left flipped elsewhere opens
		// showing its back.
		if (card.isFlipped()) {
			cardImageFront.setVisibility(View.INVISIBLE);
			cardImageBack.setVisibility(View.VISIBLE);
			cardLayoutFront.setVisibility(View.INVISIBLE);
			cardLayoutBack.setVisibility(View.VISIBLE);
			Bitmap bitmap = card.getBitmapBack();
			if (bitmap == null)
				imageDownloader.setCardImageBitmap(card, false, card.getImageBack(), cardImageBack);
			else
				cardImageBack.setImageBitmap(bitmap);
		} else {
			cardImageFront.setVisibility(View.VISIBLE);
			cardImageBack.setVisibility(View.INVISIBLE);
			cardLayoutFront.setVisibility(View.VISIBLE);
			cardLayoutBack.setVisibility(View.INVISIBLE);

			Bitmap bitmap = card.getBitmapFront();
			if(bitmap == null){
				imageDownloader.setCardImageBitmap(card, true, card.getImageFront(), cardImageFront);
			}else{
				cardImageFront.setImageBitmap(bitmap);
			}
		}

		homeButton.setOnClickListener(homeButtonListener);

		historyText.setOnClickListener(historyButtonListener);
		historyText.setVisibility(View.VISIBLE);

		historyText.setText("적립정보");
		historyBackIcon.setVisibility(View.VISIBLE);

		validUntil.setVisibility(View.VISIBLE);

		NumberFormat nf = new DecimalFormat("#,##0");

		// Modes 1 and 4 show "current/max", such as "3/10", except when max is 1. Mode 5 shows
		// nothing. Mode 2 shows a grouped point total such as "12,500P". Mode 3 shows a plain
		// count, relabels the history button as the calendar, and hides the validity date.
		if (card.getMileMode() == 1 || card.getMileMode() == 4 || card.getMileMode() == 5) {
			if (card.getMileMode() == 5 || card.getMaxMile() == 1)
				extraText.setText("");
			else
				extraText.setText(String.valueOf(card.getCurrentMile()) + "/" + card.getMaxMile());
		} else if (card.getMileMode() == 2) {
			extraText.setText(nf.format(card.getCurrentMile()) + "P");
		} else if (card.getMileMode() == 3) {
			extraText.setText(nf.format(card.getCurrentMile()));
			historyText.setText("캘린더");
			validUntil.setVisibility(View.INVISIBLE);
		}
		validUntil.setText(card.getDateValidString());

		if (card.isTouchingmoneyShop()) {
			tmBadge.setVisibility(View.VISIBLE);
		} else {
			tmBadge.setVisibility(View.GONE);
		}
		if (card.isAlliancepointShop()) {
			apBadge.setVisibility(View.VISIBLE);
		} else {
			apBadge.setVisibility(View.GONE);
		}

		// The badge row is clickable only when at least one badge shows. Its dialog's go button
		// either switches MainActivity to page 4 and finishes, or launches MainActivity on page 4
		// in popup mode.
		if (card.isTouchingmoneyShop() || card.isAlliancepointShop()) {
			badgeLayout.setVisibility(View.VISIBLE);
			badgeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final View dialogView = getLayoutInflater().inflate(AppResources.Layouts.dialog_badge_all, null);

					final Dialog badgeDialog =
							new AlertDialog.Builder(PopupMileActivity.this, AppResources.TextResourceIds.TouchingAlertDialogStyle).setView(dialogView).create();

					dialogView.findViewById(AppResources.ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							badgeDialog.cancel();
						}
					});

					dialogView.findViewById(AppResources.ViewIds.btn_go_touchingmoney).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							badgeDialog.cancel();
							if (MainActivity.getInstance() != null) {// 메인화면이 켜져있는 상태에서는 탭만 변경
								MainActivity.setPage(4, false);
								finish();
								overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
							} else {
								startMainActivity(4);
							}
						}
					});

					badgeDialog.show();
				}
			});
		} else {
			badgeLayout.setVisibility(View.GONE);
		}

		// 만료된 카드일 경우 처리
		if(card.isExpired()){
			expiredMarkFront.setVisibility(View.VISIBLE);
			expiredShadowFront.setVisibility(View.VISIBLE);
			expiredMarkBack.setVisibility(View.VISIBLE);
			expiredShadowBack.setVisibility(View.VISIBLE);

			// Expired cards draw the validity and history text in the white variants so they stay
			// readable over the shadow overlays.
			validUntil.setTextColor(MyApplication.getContext().getResources().getColor(AppResources.ColorRes.card_text_valid_until_white));
			historyText.setTextColor(MyApplication.getContext().getResources().getColor(AppResources.ColorRes.card_text_btn_home_white));
		}else{
			expiredMarkFront.setVisibility(View.GONE);
			expiredShadowFront.setVisibility(View.GONE);
			expiredMarkBack.setVisibility(View.GONE);
			expiredShadowBack.setVisibility(View.GONE);

			validUntil.setTextColor(MyApplication.getContext().getResources().getColor(AppResources.ColorRes.card_text_valid_until_gray));
			historyText.setTextColor(MyApplication.getContext().getResources().getColor(AppResources.ColorRes.card_text_btn_home_gray));
		}

		// Titles are bound last, and cardReady is set only after every view is filled, which
		// enables flipping.
		bindCardTitles();

		cardReady = true;
	}

	/**
	 * An alpha animation from 1 to 1 holds the cover fully visible for 4000 ms. Unless the user
	 * dismissed it meanwhile, a second animation then fades it out over 800 ms, and fillAfter
	 * keeps it transparent. coverVisible stays true until the fade ends, so touches during the
	 * hold or the fade still dismiss the cover.
	 */
	private void showCoverAnimation() {
		final RelativeLayout coverLayout = findViewById(AppResources.ViewIds.mile_cover);

		AlphaAnimation visibleAnim = new AlphaAnimation(1.0f, 1.0f);
		visibleAnim.setDuration(4000);
		visibleAnim.setFillAfter(true);

		visibleAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {

				if (!coverDismissed) {
					AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
					hideAnim.setDuration(800);
					hideAnim.setFillAfter(true);
					hideAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							coverVisible = false;
						}
					});
					coverLayout.startAnimation(hideAnim);
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {
				coverDismissed = false;
				coverVisible = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		coverLayout.startAnimation(visibleAnim);
	}

	/**
	 * Fills the cover's mile panel and coupon panel and decides whether the cover stays, fades or
	 * closes. Release builds log the popup with the card name and logType.
	 */
	@SuppressLint("StaticFieldLeak")
	private void showMileCover() {
		if (AppResources.BuildInfo.RELEASE)
			MyApplication.getInstance().sendEvent("open_popup_mile", card.getNameKor(), String.valueOf(logType), 1);

		boolean mileFlag = false;

		findViewById(AppResources.ViewIds.mile_cover_spinner).setVisibility(View.GONE);

		StringBuilder sb = new StringBuilder();
		NumberFormat nf = new DecimalFormat("#,##0");

		// The mile panel appears only for stamp or point earnings (logType 1 or 2) in modes 1, 2
		// and 4, and for check-in or check-out (logType 1 or 3) in mode 3. Any other combination,
		// such as point use, shows no mile panel.
		if (card.getMileMode() == 1 || card.getMileMode() == 2 || card.getMileMode() == 4) {
			if (logType == 1 || logType == 2) {// 스탬프 or 포인트
				sb.append(card.getNameKor()).append("에서\n");

				int textSize = 0;
				switch(logType){
					case 1:
						sb.append("스탬프 ").append(nf.format(Math.abs(card.getLastMile()))).append("개\n적립하셨습니다!");
						// Each type uses its own dimension resource for the number height. The
						// number is signed and grouped, for example "+1,500".
						textSize = getResources().getDimensionPixelSize(AppResources.Dimens.popup_mile_cover_mile_number_text_height);
						break;
					case 2:
						sb.append("포인트 ").append(nf.format(Math.abs(card.getLastMile()))).append("P\n적립하셨습니다!");
						textSize = getResources().getDimensionPixelSize(AppResources.Dimens.popup_mile_cover_mile_number_text_height_point);
						break;
				}

				((TextView) findViewById(AppResources.ViewIds.mile_cover_mile_number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				((TextView) findViewById(AppResources.ViewIds.mile_cover_mile_number)).setText("+" + nf.format(card.getLastMile()));
				((TextView) findViewById(AppResources.ViewIds.mile_cover_mile_text)).setText(sb.toString());
				findViewById(AppResources.ViewIds.mile_cover_checkin_ic).setVisibility(View.GONE);

				findViewById(AppResources.ViewIds.mile_cover_mile).setVisibility(View.VISIBLE);
				mileFlag = true;
			}
		} else if (card.getMileMode() == 3) {
			if (logType == 1 || logType == 3) {// 체크인 or 체크아웃
				sb.append(card.getNameKor()).append("에서\n");

				if (logType == 1) {
					sb.append("체크인하셨습니다!");
					((ImageView) findViewById(AppResources.ViewIds.mile_cover_checkin_ic)).setImageResource(AppResources.Drawables.mile_cover_checkin_ic);
				} else if (logType == 3) {
					sb.append("체크아웃하셨습니다!");
					((ImageView) findViewById(AppResources.ViewIds.mile_cover_checkin_ic)).setImageResource(AppResources.Drawables.mile_cover_checkout_ic);
				}

				((TextView) findViewById(AppResources.ViewIds.mile_cover_mile_text)).setText(sb.toString());

				// 여기에 체크인 추가 마일 문구 추가
				if (checkinExtraText != null && checkinExtraText.length() > 0) {
					// INVISIBLE rather than GONE keeps the icon's space while the extra text takes
					// its place.
					findViewById(AppResources.ViewIds.mile_cover_checkin_ic).setVisibility(View.INVISIBLE);
					((TextView) findViewById(AppResources.ViewIds.mile_cover_checkin_extra)).setText(checkinExtraText);
				} else {
					findViewById(AppResources.ViewIds.mile_cover_checkin_ic).setVisibility(View.VISIBLE);
					((TextView) findViewById(AppResources.ViewIds.mile_cover_checkin_extra)).setText(null);
				}
				findViewById(AppResources.ViewIds.mile_cover_mile).setVisibility(View.VISIBLE);
				mileFlag = true;
			}
		}

		// For example, couponCount 3 shows "×3" along with the arrival message that names the
		// shop.
		if (couponCount > 0) {
			String shopName = card.getNameKor();

			((TextView) findViewById(AppResources.ViewIds.mile_cover_coupon_number)).setText("×" + couponCount);
			((TextView) findViewById(AppResources.ViewIds.mile_cover_coupon_text)).setText(shopName + "에서\n쿠폰이\n도착했습니다!");

			findViewById(AppResources.ViewIds.mile_cover_coupon).setVisibility(View.VISIBLE);
			mileFlag = true;
		}

		// With the extra check-in text, the cover stays up with no timer until the user dismisses
		// it.
		if (mileFlag) {
			if (checkinExtraText != null && checkinExtraText.length() > 0) {// 체크인 추가정보가 있는 경우 커버 유지
				coverVisible = true;
			} else {// 투명도로 페이드아웃
				showCoverAnimation();
			}
		} else {// 적립도 쿠폰도 없는 경우 바로 닫음
			findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.GONE);

		}
	}

	/**
	 * Rebuilds the coupon rows from the static list. When the list is null, the section stays
	 * hidden, as the broadcast handler left it.
	 */
	private void bindCoupons() {
		if (coupons == null)
			return;

		findViewById(AppResources.ViewIds.coupon_layout).setVisibility(View.VISIBLE);

		LinearLayout couponLayout = findViewById(AppResources.ViewIds.layout_coupon);
		// Clearing first keeps rows from a previous load from stacking up.
		couponLayout.removeAllViews();

		RelativeLayout coupon;
		for (Object couponData : coupons) {
			app.res.Coupon coupon_data = (app.res.Coupon) couponData;

			coupon = (RelativeLayout) getLayoutInflater().inflate(AppResources.Layouts.activity_homepage_header_my_coupon_coupon_item, null);

			StringBuilder couponTitle = new StringBuilder();
			couponTitle.append(coupon_data.getNameKor());
			if (!coupon_data.getBranchKor().equals(""))
				couponTitle.append(" ").append(coupon_data.getBranchKor());
			((TextView) coupon.findViewById(AppResources.ViewIds.coupon_shop_name)).setText(couponTitle.toString());

			((TextView) coupon.findViewById(AppResources.ViewIds.coupon_title)).setText(coupon_data.getDtl());

			// 기간
			if (coupon_data.getStatus() == 3) {
				coupon.findViewById(AppResources.ViewIds.coupon_extra_2).setVisibility(View.VISIBLE);
				((TextView) coupon.findViewById(AppResources.ViewIds.coupon_extra_2)).setText(coupon_data.getValidFromStr());
				coupon.findViewById(AppResources.ViewIds.coupon_cover_pending).setVisibility(View.VISIBLE);
				((TextView) coupon.findViewById(AppResources.ViewIds.coupon_extra_2)).setTextAppearance(MyApplication.getContext(), AppResources.TextResourceIds.ListCouponDatePending);
			} else if (!coupon_data.getValidUntil().equals("")) {
				coupon.findViewById(AppResources.ViewIds.coupon_extra_2).setVisibility(View.VISIBLE);
				((TextView) coupon.findViewById(AppResources.ViewIds.coupon_extra_2)).setText(coupon_data.getValidUntilStr());
			} else {
				coupon.findViewById(AppResources.ViewIds.coupon_extra_2).setVisibility(View.GONE);
			}

			imageDownloader.download(coupon_data.getLogoUrl(), (ImageView) coupon.findViewById(AppResources.ViewIds.coupon_logo), false);
			// The listener hangs on the row's coupon_layout and finds coupon_title inside it,
			// reflowing the title once the row has a width.
			coupon.findViewById(AppResources.ViewIds.coupon_layout).getViewTreeObserver().addOnPreDrawListener(new CouponTitleEllipsizer(coupon.findViewById(AppResources.ViewIds.coupon_layout)));
			// The position in the static list is captured here, and showCouponDetail reads the
			// coupon from that list again when the row is tapped.
			final int index = coupons.indexOf(coupon_data);

			coupon.findViewById(AppResources.ViewIds.coupon_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCouponDetail(index);
				}
			});

			couponLayout.addView(coupon);

		}

		// For a single coupon the title keeps its layout text; only two or more show a "×N" count.
		if (couponCount > 1) {
			String couponCountStr = String.valueOf(couponCount);
			((TextView) findViewById(AppResources.ViewIds.title_coupon)).setText("쿠폰 획득 " + "×" + couponCountStr);
		}
	}

	/**
	 * Copies the coupon's fields into extras for PopupCouponActivity. "img_url" is added only when
	 * the image URL is non-empty, and "back_to_here_on_back_pressed" asks that screen to return
	 * here.
	 */
	private void showCouponDetail(int index) {
		app.res.Coupon coupon = (app.res.Coupon) coupons.get(index);

		StringBuilder couponTitle = new StringBuilder();
		couponTitle.append(coupon.getNameKor());

		if (!coupon.getBranchKor().equals("")) {
			couponTitle.append(" ").append(coupon.getBranchKor());
		}

		Intent couponIntent = new Intent(this, PopupCouponActivity.class);
		couponIntent.putExtra("back_to_here_on_back_pressed", true);

		couponIntent.putExtra("shop_name", couponTitle.toString());
		couponIntent.putExtra("shop_id", coupon.getShopId());
		couponIntent.putExtra("popup_title", coupon.getDtl());
		couponIntent.putExtra("fbOgLogoUrl", coupon.getLogoUrl());
		couponIntent.putExtra("fbOgCouponUrl", coupon.getOgUrl());
		couponIntent.putExtra("address", coupon.getAddress());
		couponIntent.putExtra("show_how_to_use", coupon.showHowToUse());
		couponIntent.putExtra("urgent", coupon.getValidUntilUrgent());
		couponIntent.putExtra("weblink", coupon.getWeblink());
		couponIntent.putExtra("cond_array", coupon.getCondArray());
		couponIntent.putExtra("extra_2", coupon.getValidUntilStr());
		if (coupon.getImageUrl().length() > 0)
			couponIntent.putExtra("img_url", coupon.getImageUrl());

		couponIntent.putExtra("couponId", coupon.getCouponId());
		startActivity(couponIntent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}

	/**
	 * The JSON only acts as a show/hide flag. A tap opens MainActivity on page 4, the same target
	 * the badge dialog uses in popup mode.
	 */
	private void bindTouchingmoneyBanner() {
		if (touchingmoneyJson == null) {
			findViewById(AppResources.ViewIds.banner_touchingmoney).setVisibility(View.GONE);
			return;
		}

		findViewById(AppResources.ViewIds.banner_touchingmoney).setVisibility(View.VISIBLE);
		findViewById(AppResources.ViewIds.banner_touchingmoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity(4);
			}
		});
	}

	/**
	 * Uses the "survey_type" label when present, otherwise the default label. The guide text bolds
	 * either the quoted coupon name or the shop name. A missing "id" makes getInt throw, and the
	 * catch then leaves the button without a click listener.
	 */
	private void bindSurvey() {
		if (surveyJson == null)
			return;

		findViewById(AppResources.ViewIds.survey_layout).setVisibility(View.VISIBLE);

		try {
			String surveyType = "설문조사";
			if (surveyJson.optString("survey_type") != null && surveyJson.optString("survey_type").length() > 0)
				surveyType = surveyJson.optString("survey_type");
			((TextView) findViewById(AppResources.ViewIds.title_survey)).setText(surveyType);

			String shopName = this.shopName;
			StringBuilder guideText = new StringBuilder();
			SpannableString guideSpannable = null;
			if (surveyJson.optString("shop_coupon_name") != null && surveyJson.optString("shop_coupon_name").length() > 0) {
				guideText.append(surveyType).append("에 참여하시면\n");
				guideText.append("'").append(surveyJson.optString("shop_coupon_name")).append("' 쿠폰을 드립니다.");
				guideSpannable = new SpannableString(guideText);
				// The bold span runs from the first single quote through the next one inclusive,
				// so in "'Free Latte' 쿠폰을" the span covers "'Free Latte'".
				guideSpannable.setSpan(new StyleSpan(Typeface.BOLD), guideText.indexOf("'"), guideText.indexOf("'", guideText.indexOf("'") + 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				guideText.append(shopName).append("의\n");
				guideText.append(surveyType).append("에 참여해주세요.");
				guideSpannable = new SpannableString(guideText);
				guideSpannable.setSpan(new StyleSpan(Typeface.BOLD), guideText.indexOf(shopName), guideText.indexOf(shopName) + shopName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			((TextView) findViewById(AppResources.ViewIds.guide_survey)).setText(guideSpannable);

			if (surveyJson.optBoolean("finished"))
				((TextView) findViewById(AppResources.ViewIds.btn_survey)).setText("수정하기");

			final int surveyId = surveyJson.getInt("id");
			findViewById(AppResources.ViewIds.btn_survey).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(PopupMileActivity.this, SurveyActivity.class);
					intent.putExtra("surveyID", surveyId);
					intent.putExtra("surveyByWho", shopName);
					// Request code 100 lets onActivityResult relabel the button as edit after a
					// survey is submitted.
					startActivityForResult(intent, 100);
					overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static void setExtras(String extraOne, String extraTwo, String extraThree) {
		PopupMileActivity.extraOne = extraOne;
		PopupMileActivity.extraTwo = extraTwo;
		PopupMileActivity.extraThree = extraThree;
	}

	/**
	 * Opens the check-in detail for mode 3 cards and logs it in release builds.
	 */
	private void openCheckinDetail() {
		int shopId = card.getShopId();

		Intent intent = new Intent(this, CheckinDetailActivity.class);
		intent.putExtra("shopId", shopId);
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

		if (AppResources.BuildInfo.RELEASE)
			MyApplication.getInstance().sendEvent("checkin_detail", "from_popup", card.getNameForGA(), 1);
	}

	private void openHistory() {
		int shopId = card.getShopId();
		int branchId = card.getBranchId();
		String shopName = card.getNameKor();

		Intent intent = new Intent(this, HistoryPopupDialogActivity.class);
		// Mode 5 cards open the history popup with the menu stamp card flag set.
		if (card.getMileMode() == 5)
			intent.putExtra("is_menu_stamp_card", true);
		intent.putExtra("shopId", shopId);
		intent.putExtra("branchId", branchId);
		intent.putExtra("shopName", shopName);
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);

		if (AppResources.BuildInfo.RELEASE)
			MyApplication.getInstance().sendEvent("my_history", "from_popup", card.getNameForGA(), 1);
	}

	// 홈페이지로 이동
	private void openHome() {
		Intent intent;
		if (card.getBrandIdForHomeButton() == 0) {
			intent = new Intent(this, HomepageActivity.class);
			intent.putExtra("shopId", shopId);
			intent.putExtra("fromPopup", true);
			HomepageActivity.setFinishListener(this);
		} else {
			intent = new Intent(this, BrandActivity.class);
			intent.putExtra("brandId", card.getBrandIdForHomeButton());
			intent.putExtra("brandName", shopName);
			intent.putExtra("disableMyCardButton", true);
		}
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}

	private boolean isCardFlipped() {
		return card.isFlipped();
	}

	private int imageDownloaderHash() {
		return imageDownloader.hashCode();
	}

	/**
	 * Clears the data that the wait loop and the bind methods read. checkinExtraText and the
	 * extras are left as they are.
	 */
	public static void init() {
		card = null;
		coupons = null;
		couponCount = 0;
		touchingmoneyJson = null;
		surveyJson = null;
		cardLoaded = false;
	}

	public static void setCard(CardData card) {
		PopupMileActivity.card = card;
	}

	// 체크인 추가 정보
	public static void setCheckinExtraText(String extraText) {
		PopupMileActivity.checkinExtraText = extraText;
	}

	public static void setCoupon(ArrayList<app.res.Coupon> couponArray, int couponCount2) {
		coupons = couponArray;
		couponCount = couponCount2;
	}

	public static void setSurveyJSON(JSONObject surveyJson) {
		PopupMileActivity.surveyJson = surveyJson;
	}

	public static void setTouchingmoneyJSON(JSONArray tmJson) {
		touchingmoneyJson = tmJson;
	}

	/**
	 * Prefers the shared AppController.cardCache. Otherwise it creates a downloader with a 100 *
	 * 1024 * 1024 = 104,857,600-byte limit. The result is also stored in the static field.
	 */
	public static CardImageDownloader getImageDownloaderDC() {
		if ((imageDownloader = AppController.cardCache) == null)
			imageDownloader = new CardImageDownloader(MyApplication.getContext(), "touching.cards", 100 * 1024 * 1024, null);
		return imageDownloader;
	}

	// 카드 뒤집기
	void flipCard() {
		isCardFlipped();
		imageDownloaderHash();
		final View cardLayout = findViewById(AppResources.ViewIds.layout_card);
		final CardBackImageView backImage = findViewById(AppResources.ViewIds.imageView2);
		final ImageView frontImage = findViewById(AppResources.ViewIds.imageView1);
		final RelativeLayout frontLayout = cardLayout.findViewById(AppResources.ViewIds.layout_front);
		final RelativeLayout backLayout = cardLayout.findViewById(AppResources.ViewIds.layout_back);

		if (card.isFlipped()) {
			Bitmap bitmap = card.getBitmapFront();
			if(bitmap == null)
				imageDownloader.setCardImageBitmap(card, true, card.getImageFront(), frontImage);
			else
				frontImage.setImageBitmap(bitmap);
		} else {
			Bitmap bitmap = card.getBitmapBack();
			if (bitmap == null)
				imageDownloader.setCardImageBitmap(card, false, card.getImageBack(), backImage);
			else
				backImage.setImageBitmap(bitmap);
		}

		app.res.ImageFlipAnimation flipAnim = new app.res.ImageFlipAnimation(frontImage, backImage, frontLayout, backLayout, cardLayout.getWidth() / 2, cardLayout.getHeight() / 2);
		// The flip runs in reverse when the back is showing, so the same animation turns the card
		// either way.
		if (frontImage.getVisibility() != View.VISIBLE)
			flipAnim.reverse();

		flipping = true;
		flipAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				flipping = false;
				// Image backgrounds are transparent during the turn and restored to full alpha at
				// the end.
				frontImage.getBackground().setAlpha(255);
				backImage.getBackground().setAlpha(255);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				frontImage.getBackground().setAlpha(0);
				backImage.getBackground().setAlpha(0);
			}
		});

		cardLayout.startAnimation(flipAnim);
		card.flip();
	}

	/**
	 * The first touch-down while the cover is up only dismisses it. Returning true consumes the
	 * event, so it does not also press a view underneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && coverVisible) {
			findViewById(AppResources.ViewIds.mile_cover).clearAnimation();
			findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.GONE);
			coverDismissed = true;
			coverVisible = false;
			return true;

		} else
			return super.dispatchTouchEvent(ev);
	}

	/**
	 * Request 100 is the survey screen and relabels its button as edit. A successful request 0
	 * opens a two-button dialog whose confirm action reaches onCallback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == RESULT_OK) {// 설문조사 액티비티에서 돌아온 것일 때
			((TextView) findViewById(AppResources.ViewIds.btn_survey)).setText("수정하기");
		} else if (requestCode == 0 && resultCode == RESULT_OK) {
			TwoButtonDialogActivity.setImageAndText(0, "댓글이 성공적으로 등록되었습니다. 확인하시겠습니까?", Gravity.CENTER);
			TwoButtonDialogActivity.setButtonName("댓글확인", "닫기");
			TwoButtonDialogActivity.setOnCallbackListener(this);
			startActivity(new Intent(this, TwoButtonDialogActivity.class));
		}
	}

	@Override
	public void onBackPressed() {
		// In popup mode, back opens MainActivity with no start page instead of only finishing.
		if (coverVisible) {
			findViewById(AppResources.ViewIds.mile_cover).clearAnimation();
			findViewById(AppResources.ViewIds.mile_cover).setVisibility(View.GONE);
			coverDismissed = true;
			coverVisible = false;
		} else {
			if (MainActivity.getInstance() != null) {// 메인화면이 켜져있는 상태
				finish();
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			} else {// 팝업모드
				startMainActivity(0);
			}

			activeInstance = null;
		}
	}

	/**
	 * Opens the shop homepage on its board view, clearing activities above an existing instance.
	 */
	@Override
	public void onCallback() {
		Intent intent = new Intent(this, HomepageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("shopId", shopId);
		intent.putExtra("selectedBBS", true);
		startActivity(intent);
	}

	/**
	 * Called by the homepage opened from openHome. In popup mode it goes to MainActivity page 2
	 * rather than only finishing.
	 */
	@Override
	public void onFinishByCallee() {
		if (MainActivity.getInstance() != null) {// 메인화면이 켜져있는 상태
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		} else {// 팝업모드
			startMainActivity(2);
		}

		activeInstance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		// Analytics용 화면 전환 트래킹
		if (AppResources.BuildInfo.RELEASE)
			MyApplication.getInstance().sendView("Popup/Mile");

		// Rebroadcasts the intent held while paused. paused is already false, so the receiver now
		// processes it.
		if (pendingIntent != null) {
			getApplicationContext().sendBroadcast(pendingIntent);
			FCMFirebaseMessagingService.clearNotifications();

			pendingIntent = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves a broadcast still waiting, so onCreate can restore it after the activity is
		// recreated.
		if (pendingIntent != null) {
			outState.putParcelable("com.seltefen.delta:intent_bc", pendingIntent);
		}
	}

	/**
	 * In popup mode it first starts SplashService with startMode 1. The post makes the launch run
	 * after the current event finishes. A startPage of 0 adds no extra, and the popup finishes
	 * right after launching.
	 */
	public void startMainActivity(final int startPage) {
		if (MainActivity.getInstance() == null) {
			Intent i = new Intent(getApplicationContext(), SplashService.class);
			i.putExtra("startMode", 1);
			startService(i);
		}

		(new Handler()).post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (startPage != 0)
					i.putExtra("startPage", startPage);
				startActivity(i);
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);

				finish();
			}
		});
	}

}
