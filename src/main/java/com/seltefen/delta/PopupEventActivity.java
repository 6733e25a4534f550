/*
 * Shows one event popup, either from fields passed in the launching intent or, when no popup_title
 * extra is present, from a JSON object fetched in the background by EventLoadTask and applied by
 * bindEvent. Both paths fill the same views and the same title, content, image and link fields.
 * Those fields are later copied into the share intent and used by openShopPage. The progress
 * dialog and load task exist only on the fetch path, and onDestroy cancels or releases whichever
 * of them, plus the image downloader, is still held.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class PopupEventActivity extends Activity {
	/**
	 * Created only on the fetch path in onCreate, so it stays null when the popup is built from
	 * intent extras; every use checks for null first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Cleared to null when the task posts its result or is cancelled in onDestroy, so a non-null
	 * value means a fetch may still be running.
	 */
	private EventLoadTask loadTask;
	/**
	 * Created only when an image URL is present; onDestroy cancels its pending requests and clears
	 * its cache.
	 */
	private ImageDownloader2 imageDownloader;
	
	/**
	 * Both stay 0 when the source has no id, which steers openShopPage to its fallback branches.
	 */
	private int shopId;
	private int brandId;
	/**
	 * These strings feed the share button's intent; any that the event does not provide stays null
	 * and is passed on as null.
	 */
	private String title;
	private String content;
	private String imageUrl;
	private String linkUrl;
	private String logoUrl;
	private String ogEventUrl;
	
	/**
	 * Runs on the main thread from EventLoadTask.onPostExecute and mirrors the intent-extras
	 * branch of onCreate, but reads a JSON response. The optional fields extra_1 (image), extra_2
	 * (body text) and extra_3 (link) each reveal their own view only when present.
	 */
	private void bindEvent(JSONObject response) {
		try {
			StringBuilder sb_content = new StringBuilder();
			shopId = response.getInt("shop_id");
			// optInt yields 0 when brand_id is absent, while getInt on shop_id throws and aborts
			// the whole bind.
			brandId = response.optInt("brand_id");
			sb_content.append(response.getString("popup_title"));
			
			title = sb_content.toString();
			((TextView) findViewById(AppResources.IdRes.event_title)).setText(
					title);
			
			// org.json's getString coerces a JSON null to the text "null", so that literal is
			// treated the same as no image.
			if (response.getString("extra_1") != null && !response.getString("extra_1").equals("null")) {
				imageUrl = response.getString("extra_1");
				
				findViewById(AppResources.IdRes.event_image_layout).setVisibility(View.VISIBLE);
				
				imageDownloader = new ImageDownloader2(this.getApplicationContext());
				
				final ImageView image = (ImageView) findViewById(
						AppResources.IdRes.event_image);
				
				// The caller value 4 is the same one onDestroy passes to cancelForCaller, which
				// ties these requests to this screen.
				imageDownloader.download(
						ApiClient.getImageUrl(response.getString("extra_1")),
						image, 4);
				
				// Copied into final locals so the click listener does not have to read the JSON
				// object again later.
				final String popupTitle = response.getString("popup_title");
				final String imageUrlValue = ApiClient.getImageUrl(response
						.getString("extra_1"));
				
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PopupEventActivity.this,
								HomepagePhotoActivity.class);
						
						intent.putExtra("shopName", popupTitle);
						intent.putExtra("imageUrls", new String [] { imageUrlValue });
						
						startActivity(intent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right,
								AppResources.AnimRes.multi_out_left);
					}
				});
			}
			
			// Unlike extra_3, an empty extra_2 still passes this test and shows an empty content
			// view.
			if (response.getString("extra_2") != null && !response.getString("extra_2").equals("null")) {
				sb_content.append("\n\n");
				sb_content.append(response.getString("extra_2"));
				
				((TextView) findViewById(AppResources.IdRes.event_content))
					.setText(response.getString("extra_2"));
				
				// Web URLs become links first; the second pass adds phone links to the same text.
				Linkify.addLinks(
						(TextView) findViewById(AppResources.IdRes.event_content),
						Patterns.WEB_URL,
						null,
						new app.res.HttpLinkFilter(),
						null);
				
				// Dialled as tel: links; "02-123-4567" matches the first alternative and
				// "1234-5678" matches the second.
				Linkify.addLinks(
						(TextView) findViewById(AppResources.IdRes.event_content),
						Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"),
						"tel:");
				
				findViewById(AppResources.IdRes.event_content).setVisibility(View.VISIBLE);
			}
			
			// A link needs a non-empty value other than "null"; only then are the link view and
			// the share button shown.
			if (response.getString("extra_3") != null && response.getString("extra_3").length() > 0 && !response.getString("extra_3").equals("null")) {
				TextView text = (TextView) findViewById(AppResources.IdRes.event_link);
				final String extraLink = response.getString("extra_3");
				SpannableStringBuilder builder = new SpannableStringBuilder(extraLink);
				
				builder.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The whole link text is one span that opens it with ACTION_VIEW; if no
						// app can handle it, the exception is only logged.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extraLink));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						
						// Analytics are sent only in release builds and tell the two sources apart
						// by event name.
						if (AppResources.BuildFlags.RELEASE)
							MyApplication.getInstance().sendEvent("open_popup_event_from_info_click_link",
									getIntent().getStringExtra("shop_name"),
									title, 1L);
					}
				}, 0, extraLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				text.setText(builder);
				text.setMovementMethod(LinkMovementMethod.getInstance());
				text.setVisibility(View.VISIBLE);
				
				sb_content.append("\n\n");
				sb_content.append(response.getString("extra_3"));
				linkUrl = response.getString("extra_3");
				
				findViewById(AppResources.IdRes.btn_fb_share).setVisibility(View.VISIBLE);
				
				// With both buttons visible, half the side padding is placed between them as the
				// home button's right margin and the share button's left margin.
				int margin = (int) getResources().getDimension(AppResources.DimenRes.global_content_padding_side_half);
				
				ViewGroup.MarginLayoutParams params_home = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_go_home).getLayoutParams();
				params_home.setMargins(params_home.leftMargin, params_home.topMargin, margin, params_home.bottomMargin);
				
				ViewGroup.MarginLayoutParams params_fb = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_fb_share).getLayoutParams();
				params_fb.setMargins(margin, params_fb.topMargin, params_fb.rightMargin, params_fb.bottomMargin);
			}
			
			// Joined as title, body and link separated by blank lines; for example, title "A" with
			// body "B" and no link gives "A\n\nB".
			content = sb_content.toString();
			ogEventUrl = response.getString("og_event_url");
			
			findViewById(AppResources.IdRes.layout_buttons).setVisibility(View.VISIBLE);
			
			if (AppResources.BuildFlags.RELEASE)
				MyApplication.getInstance().sendEvent("open_popup_event_from_info",
						getIntent().getStringExtra("shop_name"),
						title, 1L);
		}
		catch (Exception e) {
			// Any missing key read with getString or getInt lands here and skips every later step,
			// including showing the buttons layout.
			e.printStackTrace();
		}
		
		// Placed after the try/catch so the spinner is dismissed whether binding succeeded or
		// failed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Picks the destination by priority: a brand page when brandId is positive, then the
	 * touching-shop screen when shopId equals that shop's id, then the shop homepage when shopId
	 * is positive, and otherwise the same handling as the back button.
	 */
	private void openShopPage() {
		Intent intent = null;
		
		if (brandId > 0) {
			intent = new Intent(this, BrandActivity.class);
			
			intent.putExtra("brandId", brandId);
			intent.putExtra("brandName", getIntent().getStringExtra("shop_name"));
			intent.putExtra("disableMyCardButton", true);
		}
		else {
			// Checked before shopId > 0, so a matching id opens that screen without any shopId
			// extra.
			if (shopId == MyApplication.getTouchingShopId()) {
				intent = new Intent(this, HomepageTouchingActivity.class);
			}
			else if (shopId > 0) {
				intent = new Intent(this, HomepageActivity.class);
				
				intent.putExtra("shopId", shopId);
				intent.putExtra("fromPopup", true);
			}
			else {
				onBackPressed();
				return;
			}
		}
		
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right,
				AppResources.AnimRes.multi_out_left);
	}
	
	/**
	 * Plain finish only when MainActivity has a live instance; otherwise the app is started again,
	 * at the splash screen when getPhoneNumber returns an empty string and at MainActivity
	 * otherwise.
	 */
	@Override
	public void onBackPressed() {
		if (MainActivity.getInstance() != null) {
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left,
					AppResources.AnimRes.multi_out_right);
		}
		else {
			if (MyApplication.getPhoneNumber().equals("")) {
				startActivity(new Intent(this, SplashScreen.class));
				overridePendingTransition(AppResources.AnimRes.multi_in_left,
						AppResources.AnimRes.multi_out_right);
				finish();
			}
			else {
				startMainActivity();
			}
		}
	}
	
	/**
	 * Wires the action bar and buttons first, then fills content from intent extras or starts the
	 * fetch, and finally shows the policy dialog if terms are pending.
	 */
	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_popup_event);
		
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		// When hidden, the home button gets no listener and the margin tweak further down is
		// skipped.
		if (getIntent().getBooleanExtra("hide_home_button", false))
			findViewById(AppResources.IdRes.btn_go_home).setVisibility(View.GONE);
		else {
			findViewById(AppResources.IdRes.btn_go_home).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openShopPage();
				}
			});
		}
		
		// Reads the fields when clicked, so after a fetch it passes whatever bindEvent has set by
		// then.
		findViewById(AppResources.IdRes.btn_fb_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PopupEventActivity.this.getApplicationContext(), FBMainActivity.class);
				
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
		
		// Built as label + " - " + shop name, with a fixed default label when custom_label is
		// absent; a missing shop_name extra is appended as the text "null".
		StringBuilder sb_actionbar = new StringBuilder();
		
		if (getIntent().getStringExtra("custom_label") != null) {
			((TextView) findViewById(AppResources.IdRes.event_label)).setText
					(getIntent().getStringExtra("custom_label"));
			sb_actionbar.append(getIntent().getStringExtra("custom_label")).append(" - ");
		}
		else {
			sb_actionbar.append("새 소식").append(" - ");
		}
		
		sb_actionbar.append(getIntent().getStringExtra("shop_name"));
		
		((TextView) findViewById(AppResources.IdRes.actionbar_title))
			.setText(sb_actionbar.toString());
		
		StringBuilder sb_content = new StringBuilder();
		
		// The presence of popup_title selects the extras path; without it, the event is fetched by
		// id.
		if (getIntent().getStringExtra("popup_title") != null) {
			shopId = getIntent().getIntExtra("shop_id", 0);
			brandId = getIntent().getIntExtra("brand_id", 0);
			
			title = getIntent().getStringExtra("popup_title");
			sb_content.append(title);
			
			((TextView) findViewById(AppResources.IdRes.event_title)).setText(
					getIntent().getStringExtra("popup_title"));
			
			// Unlike the JSON path, only null is tested here, with no check for the literal "null"
			// or for an empty value.
			if (getIntent().getStringExtra("extra_1") != null) {
				imageUrl = getIntent().getStringExtra("extra_1");
				
				findViewById(AppResources.IdRes.event_image_layout).setVisibility(View.VISIBLE);
				
				imageDownloader = new ImageDownloader2(this.getApplicationContext());
				
				ImageView image = (ImageView) findViewById(
						AppResources.IdRes.event_image);
				
				imageDownloader.download(
						ApiClient.getImageUrl(
								getIntent().getStringExtra("extra_1")),
						image, 4);
				
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PopupEventActivity.this,
								HomepagePhotoActivity.class);
						
						intent.putExtra("shopName", getIntent().getStringExtra("popup_title"));
						intent.putExtra("imageUrls",
								new String [] { ApiClient.getImageUrl(
										getIntent().getStringExtra("extra_1")) });
						
						startActivity(intent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right,
								AppResources.AnimRes.multi_out_left);
					}
				});
			}
			
			// Here an empty body is skipped, unlike the JSON path.
			if (getIntent().getStringExtra("extra_2") != null && getIntent().getStringExtra("extra_2").length() > 0) {
				sb_content.append("\n\n");
				sb_content.append(getIntent().getStringExtra("extra_2"));
				
				((TextView) findViewById(AppResources.IdRes.event_content))
					.setText(getIntent().getStringExtra("extra_2"));
				
				Linkify.addLinks(
						(TextView) findViewById(AppResources.IdRes.event_content),
						Patterns.WEB_URL,
						null,
						new app.res.HttpLinkFilter(),
						null);
				
				Linkify.addLinks(
						(TextView) findViewById(AppResources.IdRes.event_content),
						Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"),
						"tel:");
				
				findViewById(AppResources.IdRes.event_content).setVisibility(View.VISIBLE);
			}
			
			if (getIntent().getStringExtra("extra_3") != null && getIntent().getStringExtra("extra_3").length() > 0 && !getIntent().getStringExtra("extra_3").equals("null")) {
				TextView text = (TextView) findViewById(AppResources.IdRes.event_link);
				final String extraLink = getIntent().getStringExtra("extra_3");
				SpannableStringBuilder builder = new SpannableStringBuilder(extraLink);
				
				builder.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extraLink));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						
						if (AppResources.BuildFlags.RELEASE)
							MyApplication.getInstance().sendEvent("open_popup_event_from_push_click_link",
									getIntent().getStringExtra("shop_name"),
									getIntent().getStringExtra("popup_title"), 1L);
					}
				}, 0, extraLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				text.setText(builder);
				text.setMovementMethod(LinkMovementMethod.getInstance());
				text.setVisibility(View.VISIBLE);
				
				sb_content.append("\n\n");
				sb_content.append(getIntent().getStringExtra("extra_3"));
				linkUrl = getIntent().getStringExtra("extra_3");
				
				findViewById(AppResources.IdRes.btn_fb_share).setVisibility(View.VISIBLE);
				
				// The margins are adjusted only when the home button is visible next to the share
				// button.
				if (!getIntent().getBooleanExtra("hide_home_button", false)) {
					int margin = (int) getResources().getDimension(AppResources.DimenRes.global_content_padding_side_half);
					
					ViewGroup.MarginLayoutParams params_home = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_go_home).getLayoutParams();
					params_home.setMargins(params_home.leftMargin, params_home.topMargin, margin, params_home.bottomMargin);
					
					ViewGroup.MarginLayoutParams params_fb = (ViewGroup.MarginLayoutParams) findViewById(AppResources.IdRes.btn_fb_share).getLayoutParams();
					params_fb.setMargins(margin, params_fb.topMargin, params_fb.rightMargin, params_fb.bottomMargin);
				}
			}
			
			content = sb_content.toString();
			// On this path the share URL comes from the intent's fbOgEventUrl extra, not from
			// og_event_url.
			ogEventUrl = getIntent().getStringExtra("fbOgEventUrl");
			
			findViewById(AppResources.IdRes.layout_buttons).setVisibility(View.VISIBLE);
			
			if (AppResources.BuildFlags.RELEASE)
				MyApplication.getInstance().sendEvent("open_popup_event_from_push",
						getIntent().getStringExtra("shop_name"),
						getIntent().getStringExtra("popup_title"), 1L);
		}
		else {
			// Shown before the task starts and dismissed by bindEvent or by the failure branch of
			// onPostExecute.
			progressDialog = new ProgressDialog(PopupEventActivity.this,
				AppResources.StyleRes.TouchingProgressDialog);
			progressDialog.setMessage("잠시만 기다려주세요...");
			progressDialog.show();
			
			loadTask = new EventLoadTask();
			// A missing eventId extra sends 0L to the server.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					getIntent().getLongExtra("eventId", 0L));
		}
		
		// Both paths take the logo from the intent, even when the event itself is fetched.
		logoUrl = getIntent().getStringExtra("fbOgLogoUrl");
		
		// The tag lookup keeps a second copy from being added when the activity is recreated while
		// the restored dialog is still attached.
		if (ApiClient.termsPending) {
			if (getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
				new PolicyConfirmDialog().show(getFragmentManager(), "policyConfirmDialog");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Done first so the views are released even if a later step throws.
		MainActivity.releaseViewHierarchy(findViewById(AppResources.IdRes.rootView));
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// A finished task needs no cancel; a running one is cancelled, which stops onPostExecute
		// from binding into this destroyed activity.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (imageDownloader != null) {
			// Uses the same caller value 4 as the download calls.
			imageDownloader.cancelForCaller(4);
			imageDownloader.clearCache();
			imageDownloader = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (AppResources.BuildFlags.RELEASE)
			MyApplication.getInstance().sendView("Popup/Event");
	}
	
	/**
	 * Asks SplashService to start in mode 1, then opens MainActivity and finishes this screen.
	 */
	public void startMainActivity() {
		Intent intent = new Intent(getApplicationContext(), SplashService.class);
		intent.putExtra("startMode", 1);
		startService(intent);
		
		// The posted runnable runs on a later pass of this thread's looper, after startService has
		// been requested.
		new Handler().post(new Runnable() {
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
	
	/**
	 * Fetches one event off the main thread; loaded and response carry the outcome from
	 * doInBackground to onPostExecute.
	 */
	private class EventLoadTask extends AsyncTask<Long, Void, Void> {
		boolean loaded = false;
		JSONObject response = null;
		
		@Override
		protected Void doInBackground(Long... eventId) {
			// A cancel issued before the thread starts work skips the network call.
			if (isCancelled()) {
				loadTask = null;
				return null;
			}
			
			try {
				// loaded becomes true only when postOneEvent returns without throwing; the
				// response itself is not checked for null here.
				response = ApiClient.postOneEvent(eventId[0]);
				loaded = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so onDestroy will not try to cancel a task that has already finished.
			loadTask = null;
			if (isCancelled())
				return;
			
			// Failure dismisses the spinner and hands off to showAlertAndFinish with a fixed
			// message.
			if (loaded)
				bindEvent(response);
			else {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialogHelper.showAlertAndFinish(PopupEventActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}
	}
}
