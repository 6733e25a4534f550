/*
 * Shows one coupon full-screen: shop name, title, validity dates, usage conditions, image,
 * download state, and share and map buttons. onCreate takes one of two paths. When the intent
 * carries "popup_title", every field comes from intent extras. Otherwise a progress dialog is
 * shown and CouponTask or MultiCouponTask fetches a JSON object in the background, which
 * bindCoupon then writes into the same views. Both paths fill the fields that openMap, shareCoupon
 * and TitleEllipsizer read later, and onDestroy cancels pending tasks and image loads.
 */
package com.seltefen.delta;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import app.res.DimenRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.HttpLinkFilter;
import com.seltefen.delta.AppResources.StyleRes;

public class PopupCouponActivity extends Activity implements TwoButtonDialogActivity.OnCallbackListener, HomepageActivity.FinishListener {

	/**
	 * Created only on the fetch path of onCreate and stays null on the extras path, so code
	 * outside the tasks checks for null before using it.
	 */
	private ProgressDialog progress;

	/**
	 * Guards openMap against a second launch from repeated taps; onResume clears it so the button
	 * works again after returning.
	 */
	private boolean mapLaunched;
	
	/**
	 * Filled either from extras in onCreate or by bindCoupon, and read later by openMap,
	 * shareCoupon and TitleEllipsizer; any field a path does not fill stays null or zero.
	 */
	private String shopName;
	private int shopId;
	private String couponTitle;
	private String validUntil;
	private String imageUrl;
	private String ogCouponUrl;
	private String webLink;
	/**
	 * Created only when an image URL is present; onDestroy cancels its work with the same tag 4
	 * that the download calls pass, then clears its cache.
	 */
	private ImageDownloader2 imageLoader;

	/**
	 * Holds the running fetch so onDestroy can cancel it; each task sets its own field back to
	 * null when it completes.
	 */
	private CouponTask couponTask;
	private MultiCouponTask multiCouponTask;

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getCurrentInstance returns null when
	 * no screen is alive.
	 */
	private static PopupCouponActivity instance;

	/**
	 * Loads a multi-coupon by the "shopMultiCouponId" extra and hands the JSON to bindCoupon on
	 * the UI thread.
	 */
	private class MultiCouponTask extends AsyncTask<Long, Void, Void> {

		boolean succeeded = false;
		JSONObject result = null;

		private MultiCouponTask() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Long... params) {
			// A task already cancelled when the background work starts skips the request and drops
			// its own reference.
			if (isCancelled())
			{
				multiCouponTask = null;
				return null;
			}

			try {
				// Any exception leaves succeeded false, and onPostExecute treats that as a
				// connection failure; a null result without an exception instead shows ApiClient's
				// stored response code and error message.
				result = ApiClient.getShopMultiCoupon(params[0]);

				succeeded = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			multiCouponTask = null;
			// progress is non-null here because the tasks are only started after onCreate has
			// created the dialog.
			if (progress.isShowing())
				progress.dismiss();

			if (isCancelled())
				return;

			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(PopupCouponActivity.this, "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			else {
				if (result != null)
				{
					bindCoupon(result);
				}
				else
				{
					AlertDialogHelper.showAlertAndFinish(PopupCouponActivity.this, "에러 " + ApiClient.responseCode,
							ApiClient.errorMessage);
				}
			}
		}
	}

	/**
	 * Loads a single coupon by the "couponId" extra; the "is_downloadable" extra picks the
	 * down-coupon request over the regular one, and the same flag later decides in bindCoupon
	 * whether the download cover is shown.
	 */
	private class CouponTask extends AsyncTask<Long, Void, Void> {

		boolean succeeded = false;
		JSONObject result = null;

		private CouponTask() {
		}

		@Override
		protected Void doInBackground(Long... params) {
			if (isCancelled())
			{
				couponTask = null;
				return null;
			}

			try {
				if (getIntent().getBooleanExtra("is_downloadable", false))
				{
					result = ApiClient.getOneDowncoupon(params[0]);
				}
				else {
					result = ApiClient.getOneCoupon(params[0]);
				}
				succeeded = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			couponTask = null;
			if (progress.isShowing())
				progress.dismiss();

			if (isCancelled())
				return;

			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(PopupCouponActivity.this, "",
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			else {
				if (result != null)
				{
					bindCoupon(result);
				}
				else
				{
					AlertDialogHelper.showAlertAndFinish(PopupCouponActivity.this, "에러 " + ApiClient.responseCode,
							ApiClient.errorMessage);
				}
			}
		}
	}

	/**
	 * Copies a server coupon object into the views and fields. Each getString, getInt,
	 * getJSONArray or getBoolean throws when its key is missing, which jumps to the catch and
	 * leaves the remaining views as the layout defines them; the opt calls fall back to an empty
	 * string or true instead. The progress dialog is dismissed after the try either way.
	 */
	private void bindCoupon(JSONObject result) {
		try {

			JSONObject shop = result.getJSONObject("shop");
			StringBuilder sb = new StringBuilder();
			// shopName becomes name_kor, plus a space and branch_name_kor when a branch name is
			// present; optString gives an empty string for an absent key, which the length test
			// skips.
			sb.append(shop.getString("name_kor"));
			if (shop.optString("branch_name_kor").length() > 0) {
				sb.append(" ");
				sb.append(shop.optString("branch_name_kor"));
			}
			shopName = sb.toString();

			// The action bar title and shop name view are rewritten only for down-coupons and
			// multi-coupons; otherwise they keep what onCreate set from the "shop_name" extra.
			if (getIntent().getBooleanExtra("is_downloadable", false) || getIntent().getLongExtra("shopMultiCouponId", 0) != 0) {
				sb = new StringBuilder();

				if (getIntent().getStringExtra("custom_label") != null) {
					sb.append(getIntent().getStringExtra("custom_label"));
					sb.append(" - ");
				}
				else {
					sb.append("쿠폰");
					sb.append(" - ");
				}

				sb.append(shopName);
				((TextView)findViewById(IdRes.actionbar_title)).setText(sb.toString());
				((TextView)findViewById(IdRes.coupon_shop_name)).setText(shopName);
			}

			shopId = shop.getInt("id");

			if (shop.optString("address").equals(""))
			{
				findViewById(IdRes.coupon_shop_location_label).setVisibility(View.GONE);
				findViewById(IdRes.coupon_shop_location_text).setVisibility(View.GONE);
			}
			else
			{
				((TextView)findViewById(IdRes.coupon_shop_location_text)).setText(shop.getString("address"));
			}

			// optBoolean defaults to true, so the guide stays visible unless the server sends
			// false.
			if (!result.optBoolean("show_how_to_use", true))
			{
				findViewById(IdRes.coupon_shop_guide_label).setVisibility(View.GONE);
				findViewById(IdRes.coupon_shop_guide_text).setVisibility(View.GONE);
			}

			couponTitle = result.getString("dtl");
			((TextView)findViewById(IdRes.coupon_title)).setText(couponTitle);

			sb = new StringBuilder();
			// A value shaped like YYYY-MM-DD is cut at fixed offsets 0-4, 5-7 and 8-10 into
			// YYYY.MM.DD followed by the "until" suffix; a value whose year starts with 9999 is
			// replaced by the fixed always-usable label instead.
			validUntil = result.getString("valid_until");
			if (validUntil != null && validUntil.length() > 0)
			{
				if (validUntil.startsWith("9999"))
				{
					validUntil = "상시 사용가능";
				}
				else
				{
					sb.append(validUntil.substring(0, 4));
					sb.append(".");
					sb.append(validUntil.substring(5, 7));
					sb.append(".");
					sb.append(validUntil.substring(8, 10));
					sb.append(" ");
					sb.append("까지");
					validUntil = sb.toString();
				}
			}

			String validFrom = result.optString("valid_from");

			// org.json's optString returns the text "null" for a JSON null, so that case is
			// excluded along with an empty string.
			if (!validFrom.equals("null") && validFrom.length() > 0)
			{
				String fromYear = validFrom.substring(0, 4);
				String fromMonth = validFrom.substring(5, 7);
				String fromDay = validFrom.substring(8, 10);

				// Stripping the suffix makes the line read as a range, e.g. YYYY.MM.DD ~
				// YYYY.MM.DD; the always-usable label has no suffix and passes through unchanged.
				String untilYear = validUntil.replace(" 까지", "");

				((TextView)findViewById(IdRes.coupon_date)).setText(
						fromYear + "." + fromMonth + "." + fromDay + " ~ " + untilYear);
			}
			else
			{
				((TextView)findViewById(IdRes.coupon_date)).setText(validUntil);
			}

			JSONArray cond = result.getJSONArray("cond");
			if (cond != null && cond.length() > 0)
			{
				LinearLayout conditionLayout = (LinearLayout)findViewById(IdRes.coupon_cond_layout);
				conditionLayout.setVisibility(View.VISIBLE);
				findViewById(IdRes.coupon_guide).setVisibility(View.VISIBLE);
				// The bottom margin is 14 dp converted to pixels, e.g. 28 px at density 2.0; the
				// cast drops any fraction.
				MarginLayoutParams params = (MarginLayoutParams)conditionLayout.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
						(int)(14 * MyApplication.getDisplayMetrics2().density));

				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < cond.length(); i++)
				{
					// Each condition string gets its own inflated row, added in array order.
					LinearLayout child = (LinearLayout)inflater.inflate(LayoutRes.activity_popup_coupon_cond_item, null);
					TextView textCond = (TextView)child.findViewById(IdRes.coupon_cond);
					textCond.setText(cond.getString(i));
					// Two passes: web addresses are linked through HttpLinkFilter, then hyphenated
					// digit runs (2-3, 3-4 and 4 digits, or 3-4 and 4 digits) become tel: links.
					Linkify.addLinks(textCond, Patterns.WEB_URL, null, new HttpLinkFilter(), null);
					Linkify.addLinks(textCond, Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"), "tel:");
					conditionLayout.addView(child);
				}
			}

			String strHttpImg = result.getString("img_url");
			if (strHttpImg != null && strHttpImg.length() > 0) {
				findViewById(IdRes.coupon_image_layout).setVisibility(View.VISIBLE);
				imageLoader = new ImageDownloader2(getApplicationContext());

				ImageView couponImage = (ImageView)findViewById(IdRes.coupon_image);

				// The raw img_url becomes a full URL through ApiClient.getImageUrl and is kept for
				// the share screen.
				imageUrl = ApiClient.getImageUrl(strHttpImg);
				imageLoader.download(imageUrl, couponImage, 4);
			}

			if (getIntent().getBooleanExtra("is_downloadable", false))
			{
				// possessed is tested before sold_out, so an owned coupon shows the owned cover
				// even when it is also sold out.
				if (result.getBoolean("possessed")) {
					findViewById(IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
					findViewById(IdRes.coupon_cover_possess).setVisibility(View.VISIBLE);
				}
				else if (result.getBoolean("sold_out")) {
					findViewById(IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
					findViewById(IdRes.coupon_cover_soldout).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(IdRes.coupon_cover_download).setVisibility(View.VISIBLE);
					findViewById(IdRes.coupon_cover_download).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The label sent with the download is the shop name, an underscore,
							// the title and the coupon id in parentheses, e.g. A_B(7).
							String couponName = shopName + "_" + couponTitle + "(" + getIntent().getLongExtra("couponId", 0) + ")";
							DownCouponFragment.downloadCoupon(getIntent().getLongExtra("couponId", 0), "쿠폰전체화면", couponName,
									findViewById(IdRes.coupon_cover_download), PopupCouponActivity.this);
						}
					});
				}
			}
			else {
				findViewById(IdRes.coupon_cover_download).setVisibility(View.GONE);
			}

			ogCouponUrl = result.getString("og_coupon_url");
			webLink = result.optString("weblink");
			// With a weblink, the share button appears and each of the two buttons gets half the
			// side padding toward the other.
			if (webLink != null && webLink.length() > 0) {
				findViewById(IdRes.coupon_btn_fb_share).setVisibility(View.VISIBLE);

				int margin = (int)getResources().getDimension(DimenRes.global_content_padding_side_half);

				MarginLayoutParams params = (MarginLayoutParams)findViewById(IdRes.coupon_btn_go_home).getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);

				params = (MarginLayoutParams)findViewById(IdRes.coupon_btn_fb_share).getLayoutParams();
				params.setMargins(margin, params.topMargin, params.rightMargin, params.bottomMargin);
			}

			// Title shortening has to wait for a draw pass, when the view's width is known.
			findViewById(IdRes.coupon_title).getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizer());

			if (BuildFlags.RELEASE)
				MyApplication.getInstance().sendEvent("open_popup_coupon_from_info", shopName, couponTitle, (long)1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after a parse failure as well, so the dialog does not stay up.
		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	/**
	 * Wires the four buttons, sets the action bar title, then either fills the screen from extras
	 * or starts a fetch.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activity_popup_coupon);

		findViewById(IdRes.actionbar_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(IdRes.actionbar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(IdRes.coupon_btn_go_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});

		findViewById(IdRes.coupon_btn_fb_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCoupon();
			}
		});

		// The title is "custom_label" or the default coupon label, followed by " - " and the shop
		// name only when the "shop_name" extra exists.
		shopName = getIntent().getStringExtra("shop_name");

		StringBuilder sb = new StringBuilder();

		if (getIntent().getStringExtra("custom_label") != null) {

				sb.append(getIntent().getStringExtra("custom_label"));
		}
		else {

			sb.append("쿠폰");
		}

		if (shopName != null)
		{

			sb.append(" - ");

			sb.append(shopName);
		}

		((TextView)findViewById(IdRes.actionbar_title)).setText(sb.toString());

		// 매장명

		((TextView)findViewById(IdRes.coupon_shop_name)).setText(shopName);
		// The "popup_title" extra selects the extras-only path, which reads extras in place of the
		// server fields bindCoupon uses and reports a different analytics event.
		if (getIntent().getStringExtra("popup_title") != null)
		{

			shopId = getIntent().getIntExtra("shop_id", 0);

			couponTitle = getIntent().getStringExtra("popup_title");
			((TextView)findViewById(IdRes.coupon_title)).setText(couponTitle);

			// Unlike bindCoupon, this path shows "extra_2" as given, with no date reformatting.
			if (getIntent().getStringExtra("extra_2") != null)
			{
				validUntil = getIntent().getStringExtra("extra_2");
				((TextView)findViewById(IdRes.coupon_date)).setText(validUntil);
			}

			((TextView)findViewById(IdRes.coupon_text_urgent))
				.setText(getIntent().getStringExtra("urgent"));

			String[] cond = getIntent().getStringArrayExtra("cond_array");
			if (cond != null && cond.length > 0)
			{
				LinearLayout conditionLayout = (LinearLayout)findViewById(IdRes.coupon_cond_layout);
				conditionLayout.setVisibility(View.VISIBLE);
				findViewById(IdRes.coupon_guide).setVisibility(View.VISIBLE);
				MarginLayoutParams params = (MarginLayoutParams)conditionLayout.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
						(int)(14 * MyApplication.getDisplayMetrics2().density));

				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < cond.length; i++)
				{
					LinearLayout child = (LinearLayout)inflater.inflate(LayoutRes.activity_popup_coupon_cond_item, null);
					TextView textCond = (TextView)child.findViewById(IdRes.coupon_cond);
					textCond.setText(cond[i]);
					Linkify.addLinks(textCond, Patterns.WEB_URL, null, new HttpLinkFilter(), null);
					Linkify.addLinks(textCond, Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"), "tel:");
					conditionLayout.addView(child);
				}
			}

			if (getIntent().getStringExtra("img_url") != null)
			{
				findViewById(IdRes.coupon_image_layout).setVisibility(View.VISIBLE);
				imageLoader = new ImageDownloader2(getApplicationContext());

				ImageView couponImage = (ImageView)findViewById(IdRes.coupon_image);
				imageUrl = ApiClient.getImageUrl(getIntent().getStringExtra("img_url"));

				imageLoader.download(imageUrl, couponImage, 4);
			}

			if (getIntent().getBooleanExtra("is_downloadable", false))
			{
				// As in bindCoupon, the owned state wins over sold out.
				if (getIntent().getBooleanExtra("is_possessed", false)) {
					findViewById(IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
					findViewById(IdRes.coupon_cover_possess).setVisibility(View.VISIBLE);
				}
				else if (getIntent().getBooleanExtra("is_soldout", false)) {
					findViewById(IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
					findViewById(IdRes.coupon_cover_soldout).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(IdRes.coupon_cover_download).setVisibility(View.VISIBLE);
					findViewById(IdRes.coupon_cover_download).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// This path takes the analytics label from the "name_for_GA" extra
							// instead of building it from the shop name and title.
							DownCouponFragment.downloadCoupon(getIntent().getLongExtra("couponId", 0), "쿠폰전체화면",
									getIntent().getStringExtra("name_for_GA"), findViewById(IdRes.coupon_cover_download), PopupCouponActivity.this);
						}
					});
				}
			}
			else {
				findViewById(IdRes.coupon_cover_download).setVisibility(View.GONE);
			}

			if (getIntent().getStringExtra("address") != null &&
					getIntent().getStringExtra("address").length() > 0)
			{
				((TextView)findViewById(IdRes.coupon_shop_location_text))
					.setText(getIntent().getStringExtra("address"));
			}
			else
			{
				findViewById(IdRes.coupon_shop_location_label).setVisibility(View.GONE);
				findViewById(IdRes.coupon_shop_location_text).setVisibility(View.GONE);
			}

			if (!getIntent().getBooleanExtra("show_how_to_use", true))
			{
				findViewById(IdRes.coupon_shop_guide_label).setVisibility(View.GONE);
				findViewById(IdRes.coupon_shop_guide_text).setVisibility(View.GONE);
			}

			ogCouponUrl = getIntent().getStringExtra("fbOgCouponUrl");
			webLink = getIntent().getStringExtra("weblink");
			if (webLink != null && webLink.length() > 0) {
				findViewById(IdRes.coupon_btn_fb_share).setVisibility(View.VISIBLE);

				int margin = (int)getResources().getDimension(DimenRes.global_content_padding_side_half);

				MarginLayoutParams params = (MarginLayoutParams)findViewById(IdRes.coupon_btn_go_home).getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);

				params = (MarginLayoutParams)findViewById(IdRes.coupon_btn_fb_share).getLayoutParams();
				params.setMargins(margin, params.topMargin, params.rightMargin, params.bottomMargin);
			}

			findViewById(IdRes.coupon_title).getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizer());

			if (BuildFlags.RELEASE)
				MyApplication.getInstance().sendEvent("open_popup_coupon_from_push", shopName, couponTitle, (long)1);
		}
		else
		{
			// The dialog stays up until the task's onPostExecute or bindCoupon dismisses it.
			progress = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
			progress.setMessage("잠시만 기다려주세요...");
			progress.show();

			// A nonzero "shopMultiCouponId" picks MultiCouponTask; otherwise CouponTask uses
			// "couponId", which defaults to 0 when absent. THREAD_POOL_EXECUTOR runs the task
			// alongside other AsyncTasks instead of queueing it behind them.
			if (getIntent().getLongExtra("shopMultiCouponId", 0) != 0) {
				multiCouponTask = new MultiCouponTask();
				multiCouponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getLongExtra("shopMultiCouponId", 0));
			}
			else {
				couponTask = new CouponTask();
				couponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getLongExtra("couponId", 0));
			}
		}
		if (ApiClient.termsPending)
		{
			// The tag lookup keeps a second policy dialog from being shown while one is already
			// attached.
			if (getFragmentManager().findFragmentByTag("policyConfirmDialog") == null) {
				new PolicyConfirmDialog().show(getFragmentManager(), "policyConfirmDialog");
			}
		}

		instance = this;
	}

	// 제목을 두 줄까지만 표시하고, 넘치면 ".."로 줄인다.
	private class TitleEllipsizer implements OnPreDrawListener {

		/**
		 * Rebuilds the title as at most two lines cut to the view's inner width, using
		 * Paint.breakText to count how many characters fit. Example: if 10 fit and the title is 25
		 * characters with no spaces or newlines, line one takes 10, the loop adds a newline and
		 * the next 10, then finds 5 left, drops the last character and appends "..". The listener
		 * removes itself after one run and returns true so the frame still draws.
		 */
		@Override
		public boolean onPreDraw() {

			TextView titleText = ((TextView)findViewById(IdRes.coupon_title));
			Paint paint = titleText.getPaint();
			String copy = couponTitle;
			StringBuilder result = new StringBuilder();
			float textWidth = titleText.getWidth() - titleText.getPaddingLeft() - titleText.getPaddingRight();
			int length = Math.min(paint.breakText(copy, true, textWidth, null), copy.length());
			int count = 0;
			// The first line also ends early at an explicit newline within the span that fits.
			if (copy.substring(0, length).contains("\n"))
				length = copy.substring(0, length).indexOf("\n");
			result.append(copy.substring(0, length));

			int lines = 0;
			while (true)
			{
				// One space at a break point is dropped so the next line does not start with it.
				if (copy.substring(length).startsWith(" "))
					length += 1;

				copy = copy.substring(length);
				if (copy.length() == 0)
					break;

				// Reaching a third segment means the text overflows two lines.
				if (++lines == 2)
				{
					result.delete(result.length() - 1, result.length());
					result.append("..");
					// 쌍따옴표가 추가되어야 하는지 판정함
					String test = result.toString();
					// Counts double quotes in the cut text; an odd count gets a closing quote
					// appended so the quotes stay paired.
					int index = -1;
					while (true)
					{
						if (test.indexOf("\"", index + 1) == -1)
							break;
						index = test.indexOf("\"", index + 1);
						count++;
					}
					// 쌍따옴표가 추가되어야 하면 result에 추가
					if (count % 2 == 1)
					{
						result.append("\"");
					}
					break;
				}

				length = paint.breakText(copy, true, textWidth, null);
				// Searching from index 1 ignores a newline at the very start of the segment, left
				// there by the previous cut, which already serves as this line's break.
				if (copy.substring(0, length).indexOf("\n", 1) != -1)
					length = copy.substring(0, length).indexOf("\n", 1);
				// A separator newline is added only when the segment does not already begin with
				// one, so no blank line appears.
				if (!copy.substring(0).startsWith("\n"))
					result.append("\n");
				result.append(copy.substring(0, length));
			}

			titleText.setText(result);

			findViewById(IdRes.coupon_title).getViewTreeObserver()
				.removeOnPreDrawListener(this);

			return true;
		}

	}

	/**
	 * Four cases in order: the "back_to_here_on_back_pressed" extra or a live MainActivity just
	 * finish with a slide animation; an empty token from MyApplication.getToken restarts at the
	 * splash screen; otherwise startMainActivity rebuilds the main screen.
	 */
	@Override
	public void onBackPressed () {

		if (getIntent().getBooleanExtra("back_to_here_on_back_pressed", false)) {
			finish();
			overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
		}
		else if (MainActivity.getInstance() != null)
		{
			finish();
			overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
		}
		else if (MyApplication.getToken().equals(""))
		{
			startActivity(new Intent(this, SplashScreen.class));
			overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
			finish();
		}
		else
		{
			startMainActivity();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		instance = null;
		MainActivity.releaseViewHierarchy(findViewById(IdRes.rootView));

		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}

		// Only unfinished tasks are cancelled; cancel(true) also interrupts the thread running the
		// request.
		if (couponTask != null && couponTask.getStatus() != AsyncTask.Status.FINISHED) {
			couponTask.cancel(true);
			couponTask = null;
		}

		if (multiCouponTask != null && multiCouponTask.getStatus() != AsyncTask.Status.FINISHED) {
			multiCouponTask.cancel(true);
			multiCouponTask = null;
		}

		if (imageLoader != null) {
			imageLoader.cancelForCaller(4);
			imageLoader.clearCache();
			imageLoader = null;
		}
	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset here so that returning from the map screen allows another map launch.
		mapLaunched = false;

		if (BuildFlags.RELEASE)
			MyApplication.getInstance().sendView("Popup/Coupon");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Opens the map of places where the coupon can be used. Multi-coupons send a flag, other
	 * coupons send their id, and both send the shop name, shop id and download flag.
	 */
	private void openMap() {

		if (!mapLaunched)
		{
			mapLaunched = true;

			Intent i = new Intent(this, BrandMapActivity.class);

			if (getIntent().getLongExtra("shopMultiCouponId", 0) != 0) {
				i.putExtra("is_prepay_reward_coupon", true);
			}
			else {
				i.putExtra("coupon_id", getIntent().getLongExtra("couponId", 0));
			}
			i.putExtra("name", shopName);
			i.putExtra("is_downloadable", getIntent().getBooleanExtra("is_downloadable", false));
			i.putExtra("shop_id", shopId);
			startActivity(i);

			if (BuildFlags.RELEASE)
				MyApplication.getInstance().sendEvent("open_map", "coupon_usable_place", shopName, (long)1);
		}

	}

	/**
	 * Builds the share text from the shop name, title and weblink, and passes along the image URL
	 * and og coupon URL set by whichever fill path ran.
	 */
	private void shareCoupon() {

		Intent i = new Intent(this, SharePopupDialogActivity.class);
		i.putExtra("share_subject", "예시쿠폰 함께 받아요!!\n\n");
		i.putExtra("share_content", "[" + shopName + "]\n" + couponTitle + "\n\n" +
				webLink + "\n\n세상에서 가장 편리한 멤버십, 예시(Example)");
		i.putExtra("fbPlaceName", shopName);
		i.putExtra("fbCouponTitle", couponTitle);
		i.putExtra("fbCouponLogoUrl", imageUrl);
		i.putExtra("fbOgCouponUrl", ogCouponUrl);
		startActivity(i);

		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}

	/**
	 * Starts SplashService with startMode 1, then posts the MainActivity launch to a handler so it
	 * runs after the current message. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on
	 * the stack instead of stacking a new one, and this screen finishes afterwards.
	 */
	public void startMainActivity() {

		Intent intent = new Intent(getApplicationContext(), SplashService.class)
		.putExtra("startMode", 1);
		startService(intent);

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("launchFrom", "fromSplash");
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
				finish();
			}

		});
	}

	/**
	 * Switches to the owned cover only when the id matches this screen's "couponId" extra, so
	 * updates for other coupons are ignored.
	 */
	public void setDowncouponPossessed(long couponId) {

		if (getIntent().getLongExtra("couponId", 0) == couponId) {
			findViewById(IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
			findViewById(IdRes.coupon_cover_possess).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called back from the two-button dialog: closes DownCouponFragment's popular layout if it is
	 * visible, switches MainActivity's page, then runs the normal back navigation.
	 */
	@Override
	public void onCallback () {

		if (DownCouponFragment.getInstance().isPopularLayoutVisible())
		{
			DownCouponFragment.getInstance().togglePopular();
		}
		MainActivity.setPage(2, false);
		onBackPressed();
	}

	static PopupCouponActivity getCurrentInstance() {

		return instance;
	}

	/**
	 * A finish request from HomepageActivity goes through the same back navigation as the back
	 * key.
	 */
	@Override
	public void onFinishByCallee() {

		onBackPressed();
	}
}
