/*
 * Shows one popup message, from intent extras when a "popup_title" extra is present and otherwise
 * by fetching it by "messageId" on a worker thread through MessageLoadTask. Both paths fill the
 * same views: a title, an optional tappable image, body text with linked web addresses and phone
 * numbers, and an optional link that also reveals the share button. The share text and URLs are
 * kept in fields that the share button reads only when tapped. Back and home navigation choose a
 * screen from brandId, shopId and the app's state, and onDestroy dismisses the dialog, cancels the
 * task and stops image downloads.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class PopupMessageActivity extends Activity {
	/**
	 * Set only on the fetch path; cleared by the task when it delivers or sees a cancel, and by
	 * onDestroy.
	 */
	private MessageLoadTask messageTask;
	/**
	 * Created only on the fetch path; showMessage, the failure branch and onDestroy each dismiss
	 * it.
	 */
	private ProgressDialog progressDialog;
	private ImageDownloader2 imageDownloader;
	private int shopId, brandId;
	/**
	 * Read by the share button at tap time, so they stay null until onCreate's extras path or
	 * showMessage fills them; imageUrl holds the raw extra_1 value, not the one passed through
	 * ApiClient.getImageUrl.
	 */
	private String title, content, imageUrl, linkUrl, logoUrl, ogEventUrl;
	
	/**
	 * Fetches one message in the background and hands succeeded and response to deliverResult on
	 * the UI thread through its own fields.
	 */
	private class MessageLoadTask extends AsyncTask<Long, Void, Void> {
		boolean succeeded = false;
		JSONObject response = null;
		
		/**
		 * Only the first id is used. Any exception leaves succeeded false, so deliverResult shows
		 * the failure alert instead of the message.
		 */
		protected Void loadMessage(Long... messageId) {
			if (isCancelled()) {
				messageTask = null;
				return null;
			}
			try {
				response = ApiClient.postMessage(messageId[0]);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread via onPostExecute. A cancelled task shows nothing; a failed one
		 * dismisses the dialog and shows an alert that also finishes the activity.
		 */
		protected void deliverResult(Void results) {
			messageTask = null;
			if (isCancelled()) return;
			if (succeeded) showMessage(response);
			else {
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				AlertDialogHelper.showAlertAndFinish(PopupMessageActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}
		
		@Override
		protected Void doInBackground(Long... messageId) {
			return loadMessage(messageId);
		}
		
		@Override
		protected void onPostExecute(Void results) {
			deliverResult(results);
		}
	}
	
	/**
	 * getInt and getString throw on a missing key, which jumps to the catch that only prints;
	 * views set before the throw stay filled, and the dialog is still dismissed below.
	 */
	private void showMessage(JSONObject result) {
		try {
	    	StringBuilder shareContent = new StringBuilder();
			shopId = result.getInt("shop_id");
			brandId = result.optInt("brand_id");
			
			shareContent.append(title = result.getString("popup_title"));
			((TextView) findViewById(AppResources.IdRes.message_title)).setText(result.getString("popup_title"));
			// org.json returns the text "null" for a JSON null value, so the comparison skips
			// fields the server sent as null.
			if (result.getString("extra_1") != null && !result.getString("extra_1").equals("null")) {
				imageUrl = result.getString("extra_1");
				findViewById(AppResources.IdRes.message_image_layout).setVisibility(View.VISIBLE);
				imageDownloader = new ImageDownloader2(getApplicationContext());
				ImageView imageView = (ImageView) findViewById(AppResources.IdRes.message_image);
				// Caller id 4 is the same id onDestroy passes to cancelForCaller, so pending
				// downloads for this image can be cancelled.
				imageDownloader.download(ApiClient.getImageUrl(result.getString("extra_1")), imageView, 4);
				final String shopTitle = result.getString("popup_title");
				// This local shadows the field: it holds the full URL from getImageUrl for the
				// photo viewer, while the field keeps the raw value for sharing.
				final String imageUrl = ApiClient.getImageUrl(result.getString("extra_1"));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent imageIntent = new Intent(PopupMessageActivity.this, HomepagePhotoActivity.class);
						imageIntent.putExtra("shopName", shopTitle);
						imageIntent.putExtra("imageUrls", new String[] { imageUrl });
						startActivity(imageIntent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});
			}
			if (result.getString("extra_2") != null && !result.getString("extra_2").equals("null")) {
				shareContent.append("\n\n").append(result.getString("extra_2"));
				((TextView) findViewById(AppResources.IdRes.message_content)).setText(result.getString("extra_2"));
				// Web addresses are linked through HttpLinkFilter, then phone numbers get a tel:
				// link; "02-123-4567" matches the first alternative and "1588-1234" the second.
				Linkify.addLinks((TextView) findViewById(AppResources.IdRes.message_content), Patterns.WEB_URL, null, new app.res.HttpLinkFilter(), null);
				Linkify.addLinks((TextView) findViewById(AppResources.IdRes.message_content), Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"), "tel:");
			}
			// The length check keeps an empty link from producing a zero-length span and a visible
			// share button.
			if (result.getString("extra_3") != null && result.getString("extra_3").length() > 0 && !result.getString("extra_3").equals("null")) {
				TextView tv = (TextView) findViewById(AppResources.IdRes.message_link);
				final String linkText = result.getString("extra_3");
				SpannableStringBuilder ssb = new SpannableStringBuilder(linkText);
				// The whole link text becomes one span; if no app can open the URL the exception
				// is printed and the event below is still sent.
				ssb.setSpan(
					new ClickableSpan() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							// Analytics events are sent only in release builds.
							if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_popup_message_from_info_click_link", getIntent().getStringExtra("shop_name"), title, 1L);
						}
					}, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				tv.setText(ssb);
				// Without LinkMovementMethod the TextView would not pass taps to the
				// ClickableSpan.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setVisibility(View.VISIBLE);
				shareContent.append("\n\n").append(result.getString("extra_3"));
				linkUrl = result.getString("extra_3");
				// The share button appears only with a link; the margins put half the side padding
				// on each button so the pair splits the gap between them.
				findViewById(AppResources.IdRes.btn_fb_share).setVisibility(View.VISIBLE);
				int margin = (int) getResources().getDimension(AppResources.DimenRes.global_content_padding_side_half);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_go_home).getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, margin, lp.bottomMargin);
				lp = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_fb_share).getLayoutParams();
				lp.setMargins(margin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			}
			content = shareContent.toString();
			// This runs after content is set, so a missing "og_message_url" key keeps the share
			// text but leaves layout_buttons hidden.
			ogEventUrl = result.getString("og_message_url");
			findViewById(AppResources.IdRes.layout_buttons).setVisibility(View.VISIBLE);
			if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_popup_message_from_info", getIntent().getStringExtra("shop_name"), title, 1L);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Dismissed on success and on a parse error alike.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	/**
	 * Priority is brand, then the touching shop, then any shop, else back; e.g. brandId 3 with
	 * shopId 7 opens BrandActivity. The touching-shop comparison runs before the shopId > 0 test,
	 * so it is checked even when shopId is 0.
	 */
	private void goHome() {
		Intent intent;
		if (brandId > 0) {
			intent = new Intent(PopupMessageActivity.this, BrandActivity.class);
			intent.putExtra("brandId", brandId);
			intent.putExtra("brandName", getIntent().getStringExtra("shop_name"));
			intent.putExtra("disableMyCardButton", true);
		}
		else if (shopId == MyApplication.getTouchingShopId()) {
			intent = new Intent(PopupMessageActivity.this, HomepageTouchingActivity.class);
		}
		else if (shopId > 0) {
			intent = new Intent(PopupMessageActivity.this, HomepageActivity.class);
			intent.putExtra("shopId", shopId);
			intent.putExtra("fromPopup", true);
		}
		else {
			onBackPressed();
			return;
		}
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}
	
	/**
	 * With MainActivity still alive this simply finishes; otherwise it rebuilds the app entry:
	 * SplashScreen when MyApplication reports an empty phone number, else startMainActivity.
	 */
	@Override
	public void onBackPressed() {
		if (MainActivity.getInstance() != null) {
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		}
		else if (MyApplication.getPhoneNumber().equals("")) {
			Intent intent = new Intent(PopupMessageActivity.this, SplashScreen.class);
			startActivity(intent);
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			finish();
		}
		else {
			startMainActivity();
		}
	}

	/**
	 * Wires the listeners and action bar title first, then picks the extras path or the fetch path
	 * from the "popup_title" extra.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.LayoutRes.activity_popup_message);
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		findViewById(AppResources.IdRes.btn_go_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goHome();
			}
		});
		// Reads the fields at tap time, so values that showMessage fills after a fetch are picked
		// up.
		findViewById(AppResources.IdRes.btn_fb_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), FBMainActivity.class);
				intent.putExtra("fbPostType", 2);
				intent.putExtra("fbPlaceName", getIntent().getStringExtra("shop_name"));
				intent.putExtra("fbShareTitle", title);
				intent.putExtra("fbShareContent", content);
				intent.putExtra("fbShareImageUrl", imageUrl);
				intent.putExtra("fbShareLinkUrl", linkUrl);
				intent.putExtra("fbCouponLogoUrl", logoUrl);
				intent.putExtra("fbOgEventUrl", ogEventUrl);
				startActivity(intent);
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
			}
		});
    	
    	// Action bar title is the label, " - ", then the shop name, e.g. label "Event" and shop
    	// "Cafe" give "Event - Cafe"; StringBuilder appends the text "null" for a missing
    	// shop_name.
    	StringBuilder shareContent = new StringBuilder();
		if (getIntent().getStringExtra("custom_label") != null) {
			((TextView) findViewById(AppResources.IdRes.message_label)).setText(getIntent().getStringExtra("custom_label"));
			shareContent.append(getIntent().getStringExtra("custom_label")).append(" - ");
		}
		else {
			shareContent.append("새소식 - ");
		}
		shareContent.append(getIntent().getStringExtra("shop_name"));
	    ((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText(shareContent.toString());
    	
    	// The same builder is reused for the share body: title, then body and link, each separated
    	// by a blank line.
    	shareContent = new StringBuilder();
		if (getIntent().getStringExtra("popup_title") != null) {
			shopId = getIntent().getIntExtra("shop_id", 0);
			brandId = getIntent().getIntExtra("brand_id", 0);
			shareContent.append(title = getIntent().getStringExtra("popup_title"));
			((TextView) findViewById(AppResources.IdRes.message_title)).setText(getIntent().getStringExtra("popup_title"));
			// Unlike the JSON path, extra_1 and extra_2 are checked only for null here, not for
			// the text "null"; extra_3 gets the same three checks on both paths.
			if (getIntent().getStringExtra("extra_1") != null) {
				imageUrl = getIntent().getStringExtra("extra_1");
				findViewById(AppResources.IdRes.message_image_layout).setVisibility(View.VISIBLE);
				imageDownloader = new ImageDownloader2(getApplicationContext());
				ImageView imageView = (ImageView) findViewById(AppResources.IdRes.message_image);
				imageDownloader.download(ApiClient.getImageUrl(getIntent().getStringExtra("extra_1")), imageView, 4);
				// The extras are read again at tap time instead of being captured.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent imageIntent = new Intent(PopupMessageActivity.this, HomepagePhotoActivity.class);
						imageIntent.putExtra("shopName", getIntent().getStringExtra("popup_title"));
						imageIntent.putExtra("imageUrls", new String[] { ApiClient.getImageUrl(getIntent().getStringExtra("extra_1")) });
						startActivity(imageIntent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});
			}
			if (getIntent().getStringExtra("extra_2") != null) {
				shareContent.append("\n\n").append(getIntent().getStringExtra("extra_2"));
				((TextView) findViewById(AppResources.IdRes.message_content)).setText(getIntent().getStringExtra("extra_2"));
				Linkify.addLinks((TextView) findViewById(AppResources.IdRes.message_content), Patterns.WEB_URL, null, new app.res.HttpLinkFilter(), null);
				Linkify.addLinks((TextView) findViewById(AppResources.IdRes.message_content), Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"), "tel:");
			}
			if (getIntent().getStringExtra("extra_3") != null && getIntent().getStringExtra("extra_3").length() > 0 && !getIntent().getStringExtra("extra_3").equals("null")) {
				TextView tv = (TextView) findViewById(AppResources.IdRes.message_link);
				final String linkText = getIntent().getStringExtra("extra_3");
				SpannableStringBuilder ssb = new SpannableStringBuilder(linkText);
				ssb.setSpan(
					new ClickableSpan() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_popup_message_from_push_click_link", getIntent().getStringExtra("shop_name"), getIntent().getStringExtra("popup_title"), 1L);
						}
					}, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				tv.setText(ssb);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setVisibility(View.VISIBLE);
				shareContent.append("\n\n").append(getIntent().getStringExtra("extra_3"));
				linkUrl = getIntent().getStringExtra("extra_3");
				findViewById(AppResources.IdRes.btn_fb_share).setVisibility(View.VISIBLE);
				int margin = (int) getResources().getDimension(AppResources.DimenRes.global_content_padding_side_half);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_go_home).getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, margin, lp.bottomMargin);
				lp = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_fb_share).getLayoutParams();
				lp.setMargins(margin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			}
			content = shareContent.toString();
			// The extras path takes the share URL from "fbOgEventUrl", while the fetch path uses
			// the message's "og_message_url".
			ogEventUrl = getIntent().getStringExtra("fbOgEventUrl");
			findViewById(AppResources.IdRes.layout_buttons).setVisibility(View.VISIBLE);
			if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_popup_message_from_push", getIntent().getStringExtra("shop_name"), getIntent().getStringExtra("popup_title"), 1L);
		}
		else {
			// The dialog is shown before the task starts; THREAD_POOL_EXECUTOR lets the fetch run
			// alongside other AsyncTasks, and a missing "messageId" extra sends 0.
			progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
			progressDialog.setMessage("잠시만 기다려주세요...");
			progressDialog.show();
			messageTask = new MessageLoadTask();
			messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getLongExtra("messageId", 0L));
		}
		// Taken from the intent on both paths and used only for sharing.
		logoUrl = getIntent().getStringExtra("fbOgLogoUrl");
		
    	// The tag lookup avoids a second copy when the fragment manager has already restored the
    	// dialog after recreation.
    	if (ApiClient.termsPending && getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
    		PolicyConfirmDialog dialog = new PolicyConfirmDialog();
    		dialog.show(getFragmentManager(), "policyConfirmDialog");
    	}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewHierarchy(findViewById(AppResources.IdRes.rootView));
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A cancelled AsyncTask skips onPostExecute, so deliverResult will not touch the destroyed
		// views.
		if (messageTask != null && messageTask.getStatus() != AsyncTask.Status.FINISHED) {
			messageTask.cancel(true);
			messageTask = null;
		}
		if (imageDownloader != null) {
			// Stops downloads started under id 4 and drops cached images before the reference is
			// released.
			imageDownloader.cancelForCaller(4);
			imageDownloader.clearCache();
			imageDownloader = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen views are reported only in release builds.
		if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendView("Popup/Message");
	}
	
	@Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Starts SplashService in mode 1, then posts the MainActivity launch to this thread's queue so
     * it runs after the current event; CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
     * instead of stacking a new one, and this activity finishes.
     */
    public void startMainActivity() {
    	Intent pushIntent = new Intent(getApplicationContext(), SplashService.class);
		pushIntent.putExtra("startMode", 1);
		startService(pushIntent);
		
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	intent.putExtra("launchFrom", "fromSplash");
		    	startActivity(intent);
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		    	finish();
			}
		});
    }
}
