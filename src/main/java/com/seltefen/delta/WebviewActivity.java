/*
 * Shows a web page in a WebView and routes each navigation the page makes. The address comes from
 * the "url" extra and is loaded once, in onStart, when the WebView has no page yet. WebPageClient
 * decides where each URL goes. Plain http(s) loads in place and tel: opens the dialer. intent:,
 * market: and other custom schemes are handed to other apps or the store through handleUrl,
 * handleIntentUrl and handleCustomLink. URLs starting with "touching-" become in-app navigation
 * and then close this screen. onDestroy detaches the client and clears session cookies.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class WebviewActivity extends Activity {
	/**
	 * Assigned in onCreate and set to null in onDestroy, so it is only usable between those two
	 * calls.
	 */
	public WebView mWebView;
	private TextView titleView;
	/**
	 * Read once in onCreate from the "url" extra and loaded by onStart.
	 */
	private String pageUrl;
	
	/**
	 * Dispatches on linktype: "intent" and "customLink" go to their handlers, and any other value
	 * returns false, so the WebView loads the URL itself.
	 */
	private boolean handleUrl(final WebView view, final String url, final String linktype) {
		if (linktype.equals("intent")) { return handleIntentUrl( view, url); }
		else if (linktype.equals("customLink")) { return handleCustomLink( view, url); }
		else return false;
	}

	private boolean isPackageInstalled(final WebView view, final String pkgName) {
	    // Returns true when the package manager has an entry for the name; a NameNotFoundException
	    // means the package is not installed.
	    try {
	    	getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
	    	return true;
	    } catch (final PackageManager.NameNotFoundException e) {
	    	return false;
	    }
	}

	/**
	 * Maps a fixed set of URL prefixes to package names, opens the matching app or its store page,
	 * and returns false for unknown schemes so the WebView handles them.
	 */
	private boolean handleCustomLink(final WebView view, final String url) {
		// Return link after payment: if MainActivity has no live instance, a completion screen is
		// started as the root of a fresh task with actionFinishing 2; otherwise the existing
		// MainActivity is brought forward with the donePaying data.
		if(url.startsWith("touchingapp")){
			if(MainActivity.getInstance() == null){
				Intent i = new Intent(this, TouchingmoneyPayCompleteActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				i.putExtra("actionFinishing", 2);
				startActivity(i);
			}
			else{
				Intent i = new Intent(this, MainActivity.class);
				// CLEAR_TOP removes every activity above the existing MainActivity, this screen
				// included.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setData(Uri.parse("touchingapp://donePaying"));
		        startActivity(i);
			}
			return true;
		}
		Uri uri;
		String packagenameString = null;
		if (url.startsWith("shinhan-sr-ansimclick://")) {
			packagenameString = "com.shcard.smartpay";
		}
		else if(url.startsWith("mpocket.online.ansimclick://")) {
			packagenameString = "kr.co.samsungcard.mpocket";
		}
		else if(url.startsWith("hdcardappcardansimclick://")) {
			packagenameString = "com.hyundaicard.appcard";
		}
		else if(url.startsWith("droidxantivirusweb:")) {
			packagenameString = "net.nshc.droidxantivirus";
		}
		else if(url.startsWith("vguardstart://") || (url.startsWith("vguardend://"))) {
			packagenameString = "kr.co.shiftworks.vguardweb";
		}
		else if(url.startsWith("hanaansim")){
			packagenameString = "com.ilk.visa3d";
		}
		else if(url.startsWith("nhappcardansimclick://")){
			packagenameString = "nh.smart.mobilecard";
		}
		else if (url.startsWith("ahnlabv3mobileplus")) {
			packagenameString = "com.ahnlab.v3mobileplus";
		}
		else if(url.startsWith("smartxpay-transfer://")) {
			packagenameString = "kr.co.uplus.ecredit";
		}
		else {
			return false;
		}

		if (isPackageInstalled(view, packagenameString)) {
			Intent intent;
			try {
				// The URL is parsed as an intent URI, and only its data string is carried into a
				// new plain ACTION_VIEW intent, so extras and components named in the URL are
				// dropped.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				uri = Uri.parse(intent.getDataString());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
		} else {

			// The app is missing, so its store details page is opened instead; if nothing handles
			// market: the error is only logged, and true is still returned so the WebView does not
			// try to load the custom scheme.
			uri = Uri.parse("market://details?id=" + packagenameString);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private boolean handleIntentUrl(final WebView view, final String url) {
		Intent intent;
		Uri uri;
		try {
			// Parses an "intent:" URL into an Intent.
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			// If no activity resolves the intent and it names a package, the user is sent to that
			// package's store page.
			if (getPackageManager().resolveActivity(intent, 0) == null) {
				final String packagename = intent.getPackage();
				if (packagename != null) {
					uri = Uri.parse("market://details?id=" + packagename);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}

			}
			// An intent without data launches the named package's main activity if it has one;
			// true is returned whether or not anything started.
			if (intent.getDataString() == null) {
				final Intent launch = intent.getPackage() != null ? getPackageManager().getLaunchIntentForPackage(intent.getPackage()) : null;
				if (launch != null)
					startActivity(launch);
				return true;
			}
			uri = Uri.parse(intent.getDataString());
			final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			// Extras from the parsed URL are copied only for this one scheme; every other scheme
			// is opened with its data alone.
			if(uri.toString().startsWith("wooribank://") && intent.getExtras() != null)
				viewIntent.putExtras(intent.getExtras());
			startActivity(viewIntent);
			return true;
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
			return true;
		}
       return false;
	}

	/**
	 * Decides per navigation whether the WebView loads a URL, and turns the app's own "touching-"
	 * links into in-app actions.
	 */
	private class WebPageClient extends WebViewClient {

	    @Override
		public void onPageFinished(final WebView view, final String url) {
	        super.onPageFinished(view, url);
	        
	        if(findViewById(IdRes.actionbar_progress_bar)!=null)
	    		findViewById(IdRes.actionbar_progress_bar).setVisibility(View.GONE);
	        // The title is also updated earlier from onReceivedTitle; this sets the final title
	        // once loading ends.
	        titleView.setText(view.getTitle());
	    }
	    
	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// App links look like "touching-<kind>://<value>"; loading is stopped so the WebView
	    	// never tries to fetch the made-up scheme.
	    	if(url.startsWith("touching-")){
	    		titleView.setVisibility(View.INVISIBLE);
	    		mWebView.stopLoading();
	    		url = url.substring("touching-".length());
	    		if(url.startsWith("page")){
	    			url = url.substring(url.indexOf("://") + 3);
	    			
	    			if(url.equals("card"))
	    				MainActivity.setPage(1, false);
	    			else if(url.equals("coupon"))
	    				MainActivity.setPage(2, false);
	    			else if(url.equals("shop"))
	    				MainActivity.setPage(3, false);
	    			else if(url.equals("touchingmoney"))
	    				MainActivity.setPage(4, false);
	    			else if(url.equals("info"))
	    				MainActivity.setPage(5, false);
	    			else if(url.equals("setting"))
	    				MainActivity.setPage(6, false);
	    		} else if(url.startsWith("shop")){
	    			int shopId = Integer.parseInt(url.substring(url.indexOf("://") + 3));
	    			
	    			Intent in = new Intent(WebviewActivity.this, HomepageActivity.class);
	    			in.putExtra("shopId", shopId);
	    			WebviewActivity.this.startActivity(in);
	    			overridePendingTransition(AnimRes.multi_in_right,
							AnimRes.multi_out_left);
	    		} else if(url.startsWith("brand")){
	    			int brandId = Integer.parseInt(url.substring(url.indexOf("://") + 3, url.lastIndexOf("@")));
	    			String brandName = url.substring(url.lastIndexOf("@") + 1);
	    			Intent in = new Intent(WebviewActivity.this, BrandActivity.class);
	    			in.putExtra("brandId", brandId);
	    			in.putExtra("brandName", brandName);
	    			WebviewActivity.this.startActivity(in);
	    			overridePendingTransition(AnimRes.multi_in_right,
							AnimRes.multi_out_left);
	    		} else if(url.startsWith("search")){
	    			// Search switches MainActivity to page 3 and passes the term to the
	    			// ShopsFragment singleton.
	    			String searchName = url.substring(url.indexOf("://") + 3);
	    			
	    			MainActivity.setPage(3, false);
	    			ShopsFragment.getInstance().onClickBannerShopSearch(searchName);
	    		} else if(url.startsWith("coupondown")){
	    			long couponId = Long.parseLong(url.substring(url.indexOf("://") + 3));
	    			
	    			Intent in = new Intent(WebviewActivity.this, PopupCouponActivity.class);
	    			in.putExtra("is_downloadable", true);
	    			in.putExtra("couponId", couponId);
	        		startActivity(in);
	        		overridePendingTransition(AnimRes.multi_in_right,
							AnimRes.multi_out_left);
	    		} else if(url.startsWith("survey")){
	    			// Same "<id>@<text>" layout as brand links, giving a survey id and who it is
	    			// from.
	    			int surveyId = Integer.parseInt(url.substring(url.indexOf("://") + 3, url.lastIndexOf("@")));
	    			String surveyWho = url.substring(url.lastIndexOf("@") + 1);
	    			Intent in = new Intent(WebviewActivity.this, SurveyActivity.class);
	    			in.putExtra("surveyID", surveyId);
	    			in.putExtra("surveyByWho", surveyWho);
	    			WebviewActivity.this.startActivity(in);
	    			overridePendingTransition(AnimRes.multi_in_right,
							AnimRes.multi_out_left);
				} else if(url.startsWith("http")){
	    			String fb = null;
	    			if(url.contains("@")){
	    				if(!url.endsWith("@"))
	    					fb = url.substring(url.lastIndexOf("@") + 1);
	    				url = url.substring(0, url.lastIndexOf("@"));
	    			}
	    			try {
	    				if(fb != null){
	    					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fb));
	    					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
	    		    		startActivity(i);
	    		    		WebviewActivity.this.finish();
	    				} else{
	    					// The page is shown here, so this screen and its title stay.
	    					titleView.setVisibility(View.VISIBLE);
	    					mWebView.loadUrl(url);
	    					return;
	    				}
	    			} catch (ActivityNotFoundException e){
	    				titleView.setVisibility(View.VISIBLE);
	    				mWebView.loadUrl(url);
	    				return;
	    			} catch (Exception e){
	    				e.printStackTrace();
	    			}
				}
	    		
	    		// Reached by every app-link branch that did not return early, unknown kinds
	    		// included, so the screen closes after the action.
	    		WebviewActivity.this.finish();
	    	} else{
	        	super.onPageStarted(view, url, favicon);
	    	}
	    }
	    

	    @Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
	    	if (url != null) {
	            // Checks use contains, so any URL holding "mailto:" goes to the WebView's default
	            // handling (false), and any holding "tel:" opens the dialer.
	            if(url.contains("mailto:")) {
	                return false;
	            } else if(url.contains("tel:")) {
	                try {
	                    final Uri callUri = Uri.parse(url);
	                   final Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
	                   WebviewActivity.this.startActivity(intent);
	                }
	                catch (final ActivityNotFoundException activityException) {
	                	activityException.printStackTrace();
	                }
	                return true;
	            } else if(url.startsWith("intent")) {
	            	return handleUrl(view,url,"intent");
	            } else if(url.startsWith("market://")) {
	            	try {
	            		// Adding BROWSABLE and clearing the component and selector makes the
	            		// system resolve the store link by its action and data only; every outcome
	            		// returns true.
	            		final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	            		if (intent != null) {
	            			intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            			intent.setComponent(null);
	            			intent.setSelector(null);
	            			WebviewActivity.this.startActivity(intent);
	            		}
	            		return true;
	            	}
	            	catch (final URISyntaxException e) {
	            		e.printStackTrace();
	            		return true;
	            	}
	            	catch (final ActivityNotFoundException e) {
	            		e.printStackTrace();
	            		return true;
	            	}
	            } else if(!url.startsWith("http://")&& !url.startsWith("https://")){
	            	return handleUrl(view,url,"customLink");
	            } else {
	            	// Web links are loaded by hand with the progress bar shown, so true is
	            	// returned to stop the WebView's own load.
	            	if(findViewById(IdRes.actionbar_progress_bar)!=null)
	            		findViewById(IdRes.actionbar_progress_bar).setVisibility(View.VISIBLE);
	            	view.loadUrl(url);
	            	return true;
	            }
	        }
	        return true;
	    }
	}
	
	@Override
	public void onBackPressed(){
		 // Goes back in page history when there is any; otherwise closes the screen with the
		 // reverse slide animation. The back button and the title both call this.
		 if (mWebView.copyBackForwardList().getCurrentIndex() > 0 || mWebView.canGoBack() ) {
			 if(findViewById(IdRes.actionbar_progress_bar)!=null)
				 findViewById(IdRes.actionbar_progress_bar).setVisibility(View.VISIBLE);
			 mWebView.goBack();
		 }
		 else {
			 finish();
			 overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
		 }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutRes.activity_webview);
        
        pageUrl = getIntent().getStringExtra("url");
        
        findViewById(IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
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
        
        mWebView = (WebView) findViewById(IdRes.webview1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // JavaScript is enabled, and the client is installed before onStart issues the first load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebPageClient());
        mWebView.setWebChromeClient(new WebChromeClient(){
       	 // A page calling window.close closes this activity.
       	 public void onCloseWindow(WebView window) {
       		 super.onCloseWindow(window);
       		 finish();
       		 overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
    }
       	 public void onReceivedTitle(WebView view, String title){
			super.onReceivedTitle(view, title);
			// Empty titles are ignored so the previous title stays.
			if(!TextUtils.isEmpty(title))
				titleView.setText(title);
		}
       	 });
        mWebView.requestFocusFromTouch();

    }
		
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // The client is detached first so late page callbacks cannot reach this finished activity.
        mWebView.setWebViewClient(null);
        // Session cookies are removed asynchronously; the raw callback casts the result to Boolean
        // and only logs it.
        CookieManager.getInstance().removeSessionCookies(new ValueCallback() {
			@Override
			public void onReceiveValue(Object value) {
				onReceiveValue((Boolean)value);
			}
					
			public void onReceiveValue(Boolean value) {
				Log.d("CookieManager", "onReceiveValue " + value);
			}
		});
        
        MainActivity.releaseViewTree(findViewById(IdRes.rootView));
        mWebView = null;
        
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Logging happens only in non-release builds.
        if (!BuildFlags.RELEASE) Log.d("hspark", "onSaveInstanceState");
        
    }
    
    @Override
	public void onStart() {
	    super.onStart();
	    
	    // A non-null URL means a page is already showing, for example when returning from another
	    // screen, so it is not reloaded and history is kept.
	    if (mWebView.getUrl() != null) return;
	    // With the sendToken extra, the token goes as an X-AUTH-TOKEN header on this first request
	    // only; later loads through shouldOverrideUrlLoading send no extra headers.
	    if(getIntent().getBooleanExtra("sendToken", false)){
	    	Map<String, String> extraHeaders = new HashMap<String, String>();
	    	extraHeaders.put("X-AUTH-TOKEN", MyApplication.getToken());
	    	mWebView.loadUrl(pageUrl, extraHeaders);
	    } else{
	    	mWebView.loadUrl(pageUrl);
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

}
