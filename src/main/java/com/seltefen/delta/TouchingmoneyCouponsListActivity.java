/*
 * Shows the coupons held for one shop, whose id and name come in as intent extras. onCreate shows
 * a progress dialog and starts CouponsLoadTask on the thread pool. Its background step fetches
 * JSON through ApiClient, and onPostExecute dismisses the dialog, then either shows an alert that
 * finishes the activity or passes the response to parseCoupons. parseCoupons fills the shared
 * coupons list and only then attaches the adapter. CouponAdapter draws each Coupon, adds an
 * EllipsizeOnPreDraw to trim the title after layout and sends row clicks to openCouponDetail.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyCouponsListActivity extends Activity {

	public class CouponAdapter extends BaseAdapter {
		
		/**
		 * One listener is shared by all rows, and the position is worked out from the clicked view
		 * at click time, so a recycled row still opens the coupon it currently shows.
		 */
		private final View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView(v);
				// Ignore clicks on footer rows
				if (listView.getFooterViewsCount() > 0 && position >= listView.getCount() - listView.getFooterViewsCount()) {
					return;
				}
				// The list position counts header rows, so the header count is subtracted to get
				// an index into coupons.
				openCouponDetail(position - listView.getHeaderViewsCount());
			}
		};
		
		@Override
		public int getCount() {
			if (coupons == null) { return 0; }
			return coupons.size();
		}

		@Override
		public Coupon getItem(int position) {
			return coupons.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Coupon does not override hashCode, so the id comes from object identity and not from
			// the coupon's server id.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// The layout is inflated and given the listener only when there is no view to reuse,
			// because recycled views already carry the listener.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.touchingmoney_coupon_list_item, parent, false);
				view.findViewById(R.id.layout).setOnClickListener(itemClickListener);
			}
			((TextView)view.findViewById(R.id.coupon_title)).setText(getItem(position).getDtl());
			((TextView)view.findViewById(R.id.coupon_extra_2)).setText(getItem(position).getValidUntil());
			// The tag is shown only for type 31. Other types must hide it explicitly, because a
			// recycled view may still show it from an earlier row.
			if (getItem(position).getType() == 31) {
				view.findViewById(R.id.coupon_tag_touchingmoney).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.coupon_tag_touchingmoney).setVisibility(View.GONE);
			}
			ImageView imageLogo = (ImageView)view.findViewById(R.id.coupon_logo); 
			TouchingmoneyFragment.getImageLoader().download(getItem(position).getImgUrl(), imageLogo, 1);
			// Trimming waits for the pre-draw pass because breakText needs the title's laid-out
			// width, which is zero before layout.
			view.getViewTreeObserver().addOnPreDrawListener(new EllipsizeOnPreDraw(view));
			
			return view;
		}
		
	}

	public class Coupon {
		private long id;
		private String detail;
		private String validUntil;
		private String imgUrl;
		private int couponType;

		/**
		 * Unless validUntil starts with "9999", its characters 0–3, 5–6 and 8–9 are read as year,
		 * month and day, and the separators at 4 and 7 are dropped. A string shorter than 10
		 * characters throws StringIndexOutOfBoundsException.
		 */
		public Coupon(long id, String detail, String validUntil, String imgUrl, int couponType) {
			this.id = id;
			this.detail = detail;
			
			// A year of 9999 means the coupon never expires; otherwise show yyyy.MM.dd
			StringBuilder validUntilBuilder = new StringBuilder();
			if (validUntil.startsWith("9999")) {
				validUntilBuilder.append("상시 사용가능");
			} else {
				validUntilBuilder.append(validUntil.substring(0, 4));
				validUntilBuilder.append(".");
				validUntilBuilder.append(validUntil.substring(5, 7));
				validUntilBuilder.append(".");
				validUntilBuilder.append(validUntil.substring(8, 10));
				validUntilBuilder.append("까지");
			}
			
			this.validUntil = validUntilBuilder.toString();
			this.imgUrl = imgUrl;
			this.couponType = couponType;
		}
		
		public String getDtl() {
			return detail;
		}
		
		public long getId() {
			return id;
		}

		public String getImgUrl() {
			return imgUrl;
		}
		
		public int getType() {
			return couponType;
		}
		
		public String getValidUntil() {
			return validUntil;
		}
	}

	private class CouponsLoadTask extends AsyncTask<Integer, Void, Void> {

		boolean succeeded = false;
		JSONObject response = null;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// A task cancelled before it starts skips the network call.
			if (isCancelled()) {
				loadTask = null;
				return null;
			}
			try {
				// Any exception leaves succeeded false. A null response with succeeded true is
				// reported with ApiClient's responseCode and errorMessage.
				response = ApiClient.getShopCoupons(params[0]);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared first so that onDestroy does not cancel a task that has already
			// delivered its result.
			loadTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (isCancelled()) {
				return;
			}
			
			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCouponsListActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			
			if (response != null) {
				parseCoupons(response);
			} else {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyCouponsListActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
		
	}

	// Limits the coupon title to two lines, ending with ".." and closing an unbalanced quote
	private class EllipsizeOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
		/**
		 * The list row whose coupon_title view gets trimmed.
		 */
		View target;
		
		public EllipsizeOnPreDraw(View target) {
			super();
			this.target = target;
		}
		
		@Override
		public boolean onPreDraw() {
			TextView titleView = ((TextView)target.findViewById(R.id.coupon_title));
			Paint paint = titleView.getPaint();
			String text = titleView.getText().toString();
			StringBuilder builder = new StringBuilder();
			float textWidth = titleView.getWidth() - titleView.getPaddingLeft() - titleView.getPaddingRight();
			// breakText counts how many characters fit the padded width. If a newline comes
			// sooner, the first line is cut there.
			int subLen = Math.min(paint.breakText(text, true, textWidth, null), text.length());
			if (text.substring(0, subLen).contains("\n")) {
				subLen = text.substring(0, subLen).indexOf("\n");
			}
			builder.append(text.substring(0, subLen));
			for (int line=0; ; line++) {
				if (text.startsWith(" ", subLen)) {
					subLen += 1;
				}
				
				text = text.substring(subLen);
				
				if (text.length() <= 0) {
					break;
				}
				
				if (line + 1 == 2) {
					// The last kept character becomes "..". If the result holds an odd number of
					// double quotes, one is appended to close it. For example, Free "coffee
					// becomes Free "coffe.." followed by a quote.
					builder.delete(builder.length()-1, builder.length());
					builder.append("..");
					String str = builder.toString();
					int x = -1;
					int count = 0;
					while ((x = str.indexOf("\"", x + 1)) != -1) {
						count++;
					}
					if (count % 2 == 1) {
						builder.append("\"");
					}
					break;
				}
				subLen = paint.breakText(text, true, textWidth, null);
				// The search starts at index 1 so that a newline at the very start is not taken as
				// the break point.
				if (text.substring(0, subLen).indexOf("\n", 1) != -1) {
					subLen = text.substring(0, subLen).indexOf("\n", 1);
				}
				// A newline is added only when the remaining text does not already begin with one,
				// so no blank line appears.
				if (!text.substring(0).startsWith("\n")) {
					builder.append("\n");
				}
				builder.append(text.substring(0, subLen));
			}
			
			titleView.setText(builder);
			// The listener removes itself so trimming runs once per listener. Returning true lets
			// the current draw go ahead.
			target.getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		}
		
		
	}

	private CouponAdapter adapter;

	/**
	 * Written only by parseCoupons. The adapter and openCouponDetail read it by index.
	 */
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	private ProgressDialog progressDialog;
	/**
	 * Non-null only while a load is pending. onPostExecute and onDestroy clear it.
	 */
	private CouponsLoadTask loadTask;
	private ListView listView;

	private void openCouponDetail(int position) {
		Intent intent = new Intent(this, PopupCouponActivity.class);
		// The shop name is read under "shopName" and passed on under "shop_name".
		intent.putExtra("shop_name", getIntent().getStringExtra("shopName"));
		intent.putExtra("couponId", coupons.get(position).getId());
		startActivity(intent);
		overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
	}
	
	/**
	 * A missing or mistyped key stops the loop with a stack trace. Coupons added before that stay
	 * in the list, but the adapter is not attached.
	 */
	private void parseCoupons(JSONObject response) {
		try {
			JSONArray couponsJson = response.getJSONArray("coupons");
			for (int i=0; i<couponsJson.length(); i++) {
				JSONObject couponJson = couponsJson.getJSONObject(i);
				Coupon coupon = new Coupon(
						couponJson.getLong("id"),
						couponJson.getString("dtl"),
						couponJson.getString("valid_until"),
						couponJson.getString("img_url"),
						couponJson.getInt("coupon_type")
				);
				coupons.add(coupon);
			}
			listView.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchingmoney_coupons_list);
		
		listView = (ListView)findViewById(R.id.listview);
		listView.setDivider(null);
		
		adapter = new CouponAdapter();
		
		((TextView)findViewById(R.id.actionbar_title)).setText("보유쿠폰 - " + getIntent().getStringExtra("shopName"));
		findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();

		loadTask = new CouponsLoadTask();
		// The shop id defaults to 0 when the extra is absent.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getIntExtra("shopId", 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(R.id.rootView));
		
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// cancel(true) may interrupt the background request. onPostExecute then sees isCancelled
		// and does nothing beyond dismissing the dialog.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
