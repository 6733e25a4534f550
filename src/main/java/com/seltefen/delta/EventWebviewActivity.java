/*
 * Fetches one event's detail in the background using the eventId extra, then fills a column of
 * images and a main action button from the returned JSON. Tapping a linked image or the button
 * sends its link through handleEventLink, which either opens another screen and finishes, or shows
 * the WebView and loads an http link. The WebView client intercepts navigation: tel, intent,
 * market and payment-app schemes go to external apps through dispatchLinkScheme, and http(s) loads
 * in place. The background task and the UI share detailTask and the action bar progress bar, and
 * back presses step the WebView back before the activity closes.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

public class EventWebviewActivity extends Activity {

	private TextView titleView;
	private ImageDownloader2 imageDownloader;
	private EventDetailTask detailTask;
	
	public WebView mWebView;
	
	/**
	 * Routes a non-http link by the label chosen in shouldOverrideUrlLoading; any other label
	 * returns false, which lets the WebView try to load the URL itself.
	 */
	private boolean dispatchLinkScheme(WebView view, String url, String scheme) {
		if(scheme.equals("intent"))
			return openIntentUrl(view, url);
		else if(scheme.equals("customLink"))
			return handleCustomScheme(view, url);
		
		return false;
	}
	/**
	 * Installation is judged by whether getPackageInfo finds the name; NameNotFoundException means
	 * not installed.
	 */
	private boolean isPackageInstalled(WebView view, String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Links starting with "touchingapp" end the payment flow: with no MainActivity instance it
	 * opens the completion screen in a fresh task with actionFinishing 2, otherwise it brings
	 * MainActivity forward with the donePaying URI. Every other known prefix maps to one package
	 * name, and an unknown prefix returns false.
	 */
	private boolean handleCustomScheme(WebView view, String url) {
		if(url.startsWith("touchingapp")) {
			if(MainActivity.getInstance()==null) {
				Intent in = new Intent(this, TouchingmoneyPayCompleteActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				in.putExtra("actionFinishing", 2);
				startActivity(in);
			} else {
				Intent in = new Intent(this, MainActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				in.setData(Uri.parse("touchingapp://donePaying"));
				startActivity(in);
			}
			return true;
		}
		
		String packageName = "";
		
		if(url.startsWith("shinhan-sr-ansimclick://")) {
			packageName = "com.shcard.smartpay";
		} else if(url.startsWith("mpocket.online.ansimclick://")) {
			packageName = "kr.co.samsungcard.mpocket";
		} else if(url.startsWith("hdcardappcardansimclick://")) {
			packageName = "com.hyundaicard.appcard";
		} else if(url.startsWith("droidxantivirusweb:")) {
			packageName = "net.nshc.droidxantivirus";
		} else if(url.startsWith("vguardstart://") || url.startsWith("vguardend://")) {
			packageName = "kr.co.shiftworks.vguardweb";
		} else if(url.startsWith("hanaansim")) {
			packageName = "com.ilk.visa3d";
		} else if(url.startsWith("nhappcardansimclick://")) {
			packageName = "nh.smart.mobilecard";
		} else if(url.startsWith("ahnlabv3mobileplus")) {
			packageName = "com.ahnlab.v3mobileplus";
		} else if(url.startsWith("smartxpay-transfer://")) {
			packageName = "kr.co.uplus.ecredit";
		} else
			return false;
		
		// Only the data string of the parsed intent URI is reopened as ACTION_VIEW; a parse
		// failure returns false so the WebView gets the URL.
		if(isPackageInstalled(view, packageName)) {
			Uri data = null;
			try {
				data = Uri.parse(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getDataString());
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
			startActivity(new Intent(Intent.ACTION_VIEW, data));
			return true;
		} else {	
			Uri marketUri = Uri.parse("market://details?id=" + packageName);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * Rebuilds the image container from detail_images, then sets up the main button from
	 * main_link. A JSONException anywhere stops the rest, so a missing main_link leaves the button
	 * without text, colour or listener.
	 */
	private void showEventDetail(JSONObject detail) {
		try {
			JSONArray list = detail.getJSONArray("detail_images");
			
			final ViewGroup container = (LinearLayout)findViewById(IdRes.imageContainer);
			container.removeAllViews();
			for(int index=0; index<list.length(); ++index) {
				JSONObject item = list.getJSONObject(index);
				final FitWidthImageView imageView = new FitWidthImageView(this);
				container.addView(imageView);
				
				final String imageUrl = item.getString("detail_image_url");
				// The first image loads at once; every later image is posted with the same 500 ms
				// delay, so they all start together after that delay rather than one after
				// another.
				if(index==0)
					imageDownloader.download(imageUrl, imageView, 1);
				else {
					// don't block UI even though number of image is too much
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							imageDownloader.download(imageUrl, imageView, 1);
						}
					}, 500);
				}
				
				// Only items with a non-empty link_url become tappable; the progress bar shown on
				// tap is hidden again by onPageFinished when the link loads a page.
				if(item.optString("link_url").length()>0) {
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(IdRes.actionbar_progress_bar).setVisibility(View.VISIBLE);

							handleEventLink(item.optString("link_url"));
						}
					});
				}
			}
			
			final JSONObject main = detail.getJSONObject("main_link");
			final String link = main.optString("main_link_url");
			((TextView)findViewById(IdRes.btn_text)).setText(main.optString("main_link_title"));
			// Falls back to white when font_color is not a valid hex colour; for example "ff0000"
			// becomes "#ff0000" and parses to red, while "zz" makes parseColor throw and white is
			// kept.
			int color = 0xffffffff;
			try {
				color = Color.parseColor("#" + main.optString("font_color"));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			((TextView)findViewById(IdRes.btn_text)).setTextColor(color);
			
			ImageView iconView = (ImageView)findViewById(IdRes.btn_chevron);
			// The isValid extra marks the event as still running: then the chevron is tinted and
			// the button gets its background and listener; otherwise the chevron is hidden and the
			// button does nothing.
			if(getIntent().getBooleanExtra("isValid", false))
				iconView.setColorFilter(color);
			else
				iconView.setVisibility(View.GONE);  // 종료된 이벤트
			
			final View actionButton = findViewById(IdRes.btn_action);
			if(getIntent().getBooleanExtra("isValid", false)) {
				try {
					actionButton.setBackgroundColor(Color.parseColor("#" + main.optString("bg_color")));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button is hidden while a link is open; onBackPressed shows it again
						// when returning to the detail view.
						actionButton.setVisibility(View.GONE);
						
						handleEventLink(link);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handleEventLink(String link) {
		String url = link;
		if (url.startsWith("page")) {
			String pageName = url.substring(url.indexOf("://")+3);
			// Page names map to MainActivity page indexes 1 to 6; an unknown name changes no page
			// but the activity still finishes.
			if (pageName.equals("card"))
				MainActivity.setPage(1, false); // index = 1
			else if (pageName.equals("coupon"))
				MainActivity.setPage(2, false);
			else if (pageName.equals("shop"))
				MainActivity.setPage(3, false);
			else if (pageName.equals("touchingmoney"))
				MainActivity.setPage(4, false);
			else if (pageName.equals("info"))
				MainActivity.setPage(5, false);
			else if (pageName.equals("setting"))
				MainActivity.setPage(6, false);
			finish(); // activity stack에서 이벤트가 쌓인후 페이지 이동시 이벤트 화면을 닫아준다.
			
		} else if (url.startsWith("shop")) {
			int shopId = Integer.parseInt(url.substring(url.indexOf("://")+3));
			Intent intent = new Intent(this, HomepageActivity.class);
			intent.putExtra("shopId", shopId);
			startActivity(intent);
			finish(); // 상점 화면을 표시후 현재 화면을 닫아준다.
			
		} else if (url.startsWith("brand")) {
			int brandId = Integer.parseInt(url.substring(url.indexOf("://")+3, url.lastIndexOf("@")));
			String brandName = url.substring(url.lastIndexOf("@")+1);
			Intent intent = new Intent(this, BrandActivity.class);
			intent.putExtra("brandId", brandId);
			intent.putExtra("brandName", brandName);
			startActivity(intent);
			finish(); // 브랜드 화면을 표시후 현재 화면을 닫아준다.
			
		} else if (url.startsWith("search")) {
			MainActivity.setPage(3, false);
			String tag = url.substring(url.indexOf("://")+3);
			ShopsFragment.getInstance().onClickBannerShopSearch(tag);
			finish(); // 상점 검색후 화면을 표시후 현재 화면을 닫아준다.
			
		} else if (url.startsWith("coupondown")) {
			long couponId = Long.parseLong(url.substring(url.indexOf("://")+3));
			Intent intent = new Intent(EventWebviewActivity.this, PopupCouponActivity.class);
			intent.putExtra("is_downloadable", true);
			intent.putExtra("couponId", couponId);
			startActivity(intent);
			finish(); // 쿠폰/팝업화면을 표시후 현재 화면을 닫아준다.
			
		} else if (url.startsWith("survey")) {
			int surveyId = Integer.parseInt(url.substring(url.indexOf("://")+3, url.lastIndexOf("@")));
			String surveyByWho = url.substring(url.lastIndexOf("@")+1);
			Intent intent = new Intent(this, SurveyActivity.class);
			intent.putExtra("surveyID", surveyId);
			intent.putExtra("surveyByWho", surveyByWho);
			startActivity(intent);
			finish(); // 설문 화면을 표시후 현재 화면을 닫아준다.
		} else if(url.startsWith("http")) {
			Intent intent = null;
			if(url.contains("@")) {
				if(!url.endsWith("@")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + url.substring(url.lastIndexOf("@")+1)));
				}
				
				url = url.substring(0, url.lastIndexOf("@"));
			}
			
			// Shown before loading so onBackPressed treats the WebView as the active view.
			mWebView.setVisibility(View.VISIBLE);
			
			try {
				if(intent!=null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
					startActivity(intent);
					finish();
				} else
					mWebView.loadUrl(url);
			} catch(ActivityNotFoundException e1) {
				mWebView.loadUrl(url);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sent for every link in release builds, including links that matched no branch.
		if(BuildFlags.RELEASE)
			MyApplication.getInstance().sendEvent("event_action", "click_link", link, 1);
	}
	/**
	 * Parses an intent: URI. If nothing resolves and a package is named, the store listing opens.
	 * With no data string, the package's launcher activity starts if there is one, and true is
	 * returned either way. Otherwise only the data is reopened as ACTION_VIEW, with extras copied
	 * for one scheme only. Parse or launch failures return false.
	 */
	private boolean openIntentUrl(WebView view, String url) {
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

			ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
			// 링크에 따른 패키지가 디바이스에 설치되어있지 않은 경우, 마켓으로 이동하도록
			if (info == null) {
				String directPackage = intent.getPackage();
				if(directPackage!=null) {
					Uri marketUri = Uri.parse("market://details?id=" + directPackage);
					startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
					return true;
				}
			}
			
			if(intent.getDataString()==null) {
				Intent launch = intent.getPackage()!=null ? getPackageManager().getLaunchIntentForPackage(intent.getPackage()) : null;
				if(launch!=null)
					startActivity(launch);
				return true;
			}
			Uri uri = Uri.parse(intent.getDataString());
			Intent intentApp = new Intent(Intent.ACTION_VIEW, uri);
			
			if(uri.toString().startsWith("wooribank://") && intent.getExtras()!=null)
				intentApp.putExtras(intent.getExtras());
			startActivity(intentApp);
			
			return true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// While the WebView is shown, having no earlier entry hides it and restores the event
		// title and action button. Otherwise it jumps to the first history entry, for example
		// goBackOrForward(-3) from index 3 to index 0, and then clears the history.
		if(mWebView.getVisibility()==View.VISIBLE) {

			WebBackForwardList webHistory = mWebView.copyBackForwardList();
			
			// 이전으로 못가면 이벤트 상세 화면 보여주기
			if(webHistory.getCurrentIndex()<=0 && !mWebView.canGoBack()) {
				titleView.setText("이벤트");
				findViewById(IdRes.btn_action).setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				
			} else {
				if(findViewById(IdRes.actionbar_progress_bar)!=null)
					findViewById(IdRes.actionbar_progress_bar).setVisibility(View.VISIBLE);
				mWebView.goBackOrForward(-webHistory.getCurrentIndex());
				mWebView.clearHistory();
			}
					
		} else {
			// With the WebView hidden, back closes the screen with the slide-out animation.
			finish();
			overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_event_webview);
		
		findViewById(IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		titleView = (TextView) findViewById(IdRes.actionbar_title);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// setup web
		mWebView = (WebView) findViewById(IdRes.webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		android.webkit.WebSettings webSettings = mWebView.getSettings();
		// JavaScript is enabled and the custom client is set, so link taps inside pages pass
		// through shouldOverrideUrlLoading.
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new EventWebViewClient());
		
		// A page closing its window finishes the activity; non-empty page titles replace the
		// action bar title.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				
				finish();
				overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if(!TextUtils.isEmpty(title))
					titleView.setText(title);
			}
			
		});
		mWebView.requestFocusFromTouch();
		
		// load image
		imageDownloader = new ImageDownloader2(MyApplication.getContext());
		detailTask = new EventDetailTask();
		// Runs on the thread pool executor, so the fetch does not wait behind other AsyncTasks in
		// the serial executor.
		detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling an unfinished fetch stops onPostExecute, so showDetailResult does not run
		// after destruction.
		if(detailTask!=null && detailTask.getStatus()!=AsyncTask.Status.FINISHED) {
			detailTask.cancel(true);
			detailTask = null;
		}
		
		mWebView.setWebViewClient(null);
		
		// 쿠키정보 지우기
		CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean aBoolean) {
				Log.d("CookieManager", "onReceiveValue " + aBoolean);
			}
		});
		
		MainActivity.releaseViewTree(findViewById(IdRes.rootView));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Logs only in non-release builds.
      if(!BuildFlags.RELEASE)
    	  Log.d("devtest", "onSaveInstanceState" );
    }
    
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private class EventWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if(findViewById(IdRes.actionbar_progress_bar)!=null)
				findViewById(IdRes.actionbar_progress_bar).setVisibility(View.GONE);
			titleView.setText(view.getTitle());
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null)
				return true;
			if (url.contains("mailto:"))
				return false;

			// based on scheme open to external app
			if(url.contains("tel:")) {
				try {
					Uri uri = Uri.parse(url);
					Intent mIntent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(mIntent);
				} catch (android.content.ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
				return true;
				
			} else if(url.startsWith("intent")) {
				return dispatchLinkScheme(view, url, "intent");
			} else if(url.startsWith("market://")) { 
				try { 
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME); 
					if (intent != null) { 
						startActivity(intent); 
					} 
					return true;
				} catch (URISyntaxException e){ 
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true; 
				
			} else if(url.startsWith("http://") || url.startsWith("https://")) {
			    // Http(s) loads stay in this WebView, with the progress bar shown until
			    // onPageFinished.
			    if(findViewById(IdRes.actionbar_progress_bar)!=null)
			    	findViewById(IdRes.actionbar_progress_bar).setVisibility(View.VISIBLE);
			    
			    view.loadUrl(url);
			    return true;
			} 
			
			// Every remaining scheme goes to the payment-app table; false from there lets the
			// WebView load the URL.
			return dispatchLinkScheme(view, url, "customLink");
		}
	}
	
	/**
	 * Uses detail and loaded to tell failures apart: an exception leaves loaded false, which shows
	 * a connection alert and finishes; a null detail after a call that did not throw shows
	 * ApiClient's response code and error message.
	 */
	private class EventDetailTask extends AsyncTask<Void, Void, Void> {

		JSONObject detail = null;
		boolean loaded = false;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadEventDetail(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showDetailResult(result);
		}
		
		protected Void loadEventDetail(Void... params) {
			if(isCancelled()) {
				detailTask = null;
				return null;
			}
			
			try {
				// A missing eventId extra is sent as 0.
				detail = ApiClient.getEventDetail(getIntent().getLongExtra("eventId", 0));
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void showDetailResult(Void result) {
			detailTask = null;
			// The progress bar is hidden before the cancellation check, so it is hidden even when
			// the result is ignored.
			findViewById(IdRes.actionbar_progress_bar).setVisibility(View.GONE);
			
			if(isCancelled())
				return;
			
			if(!loaded) {
				AlertDialogHelper.showAlertAndFinish(EventWebviewActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			} else {
				if(detail!=null)
					showEventDetail(detail);
				else
					AlertDialogHelper.showAlertAndFinish(EventWebviewActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}
}
