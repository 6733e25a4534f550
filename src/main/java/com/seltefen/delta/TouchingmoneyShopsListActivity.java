/*
 * Loads two lists of payment shops through ApiClient and shows them on one screen. "brand" shops
 * become rows in a LinearLayout inside the list header. "near" shops, requested with the device
 * coordinates, fill the ListView through the shops list and ShopListAdapter. Each task gets an
 * offset: 0 sends the result to a show method that builds the first page, and any other offset
 * sends it to an append method. A page of ten or more entries sets up a one-shot scroll listener
 * that requests the next page from the current count. Tapping any row opens
 * TouchingmoneyShopDetailActivity with the shop's label, id and logo URL.
 */
package com.seltefen.delta;

import android.app.Activity;
import com.seltefen.delta.AppResources.BuildFlags;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyShopsListActivity extends Activity {

	private ListView listView;
	private View headerView;
	private ProgressDialog progressDialog;
	private View footerView;
	/**
	 * Both coordinates stay 0.0 unless onCreate finds location approved, permitted and enabled;
	 * NearShopsTask sends them unchanged.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Holds the task in flight so onDestroy can cancel it; each task clears its own field in
	 * onPostExecute.
	 */
	private BrandShopsTask brandShopsTask;
	private NearShopsTask nearShopsTask;
	
	/**
	 * Holds Shop objects for the near list only; its size is the offset for the next near page.
	 */
	private ArrayList shops = new ArrayList();
	private ShopListAdapter adapter;
	
	/**
	 * Adds a later page of brand rows below those already in the header container; an empty page
	 * only hides the brand progress bar, which ends brand paging.
	 */
	private void appendBrandShops(JSONObject response) {
		try {		
			JSONArray shopArray = response.getJSONArray("payment_shops");
			if (shopArray.length() == 0) {
				headerView.findViewById(R.id.progress_bar_for_brand).setVisibility(View.GONE);
				return;
			}
			final LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.touchingmoney_shops_container);
			// A JSONException on any row ends the loop through the catch below; rows added before
			// it stay, and no paging listener is set.
			for (int i = 0 ; i < shopArray.length() ; i++) {
				final JSONObject row = shopArray.getJSONObject(i);
				final String name = row.getString("name_kor");
				// optString gives an empty string when the key is missing, so the branch view is
				// hidden for that row.
				final String branch = row.optString("branch_name_kor");
				final String imgUrl = row.getString("msg_img_url");
				LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.touchingmoney_shops_list_item, null);
				final TextView shopName = (TextView) item.findViewById(R.id.shop_name);
				shopName.setText(name);
				if (branch.length() > 0) {
					final TextView branchName = (TextView) item.findViewById(R.id.branch_name);
					branchName.setText(branch);
					item.findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
				}
				else
					item.findViewById(R.id.branch_name).setVisibility(View.GONE);
				ImageView shopLogo = (ImageView) item.findViewById(R.id.shop_logo);
				TouchingmoneyFragment.getImageLoader().download(imgUrl, shopLogo, 1);
				final int shopId = row.getInt("id");
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TouchingmoneyShopsListActivity.this, TouchingmoneyShopDetailActivity.class);
						// The label is name and branch joined by a space, so a shop with no branch
						// gets a trailing space.
						intent.putExtra("detail", name + " " + branch);
						intent.putExtra("shopId", shopId);
						intent.putExtra("shopLogoUrl", imgUrl);
						startActivity(intent);
						overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
						if (BuildFlags.RELEASE)
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney list", name + " " + branch + "-" + shopId, 1L);
					}
				});
				layout.addView(item);
			}
			// Ten or more rows are taken to mean another page may exist: a page of 10 sets up the
			// listener, while a page of 7 hides the bar and stops paging.
			if (shopArray.length() >= 10) {
				headerView.findViewById(R.id.progress_bar_for_brand).setVisibility(View.VISIBLE);
				layout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
					
					@Override
					public void onScrollChanged() {
						// The container's hit rect is passed to getLocalVisibleRect of the last
						// row, which returns true once any part of that row is on screen.
						Rect scrollBounds = new Rect();
						layout.getHitRect(scrollBounds);
						if (layout.getChildAt(layout.getChildCount() - 1).getLocalVisibleRect(scrollBounds)) {
							// The listener removes itself before starting the request, so further
							// scroll events cannot request the same page twice.
							layout.getViewTreeObserver().removeOnScrollChangedListener(this);
							brandShopsTask = new BrandShopsTask();
							// The offset is the number of rows in the container; after two pages
							// of 10 the request starts at 20.
							brandShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, layout.getChildCount());
						}
					}
				});
			}
			else {
				headerView.findViewById(R.id.progress_bar_for_brand).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a later page of near shops to the adapter's list; an empty page removes the footer and
	 * stops paging.
	 */
	private void appendNearShops(JSONObject response) {
		try {		
			JSONArray shopArray = response.getJSONArray("payment_shops");
			if (shopArray.length() == 0) {
				listView.removeFooterView(footerView);
				return;
			}
			for (int i = 0 ; i < shopArray.length() ; i++) {
				JSONObject row = shopArray.getJSONObject(i);
				// A missing branch_name_kor reads as an empty string, as in the brand lists.
				shops.add(new Shop(row.getInt("id"), row.getString("name_kor"), row.optString("branch_name_kor"), row.getString("msg_img_url")));
			}
			// Without this call the ListView would not show the rows just added to shops.
			adapter.notifyDataSetChanged();
			if (shopArray.length() >= 10) {
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// The listener can be set before setAdapter runs in showNearShops, so
						// callbacks that arrive with no adapter are ignored.
						if (listView.getAdapter() == null) {
							return;
						}

						// totalItemCount counts the header and footer. With 1 header, 10 shops and
						// 1 footer it is 12, so the limit is 12 - 1 + 1 = 12, and the fetch starts
						// only once the footer is in view.
						if (firstVisibleItem + visibleItemCount < totalItemCount - 1 + listView.getFooterViewsCount()) {
							return;
						}
						
						// The listener is cleared before the request, so each page is fetched
						// once; a new listener comes only with the next page of ten or more.
						listView.setOnScrollListener(null);
						nearShopsTask = new NearShopsTask();
						nearShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shops.size());
					}
				});
			}
			else {
				listView.removeFooterView(footerView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the first brand page: an empty result hides the section label, and otherwise the
	 * header container is refilled.
	 */
	private void showBrandShops(JSONObject response) {
		try {		
			JSONArray shopArray = response.getJSONArray("payment_shops");
			if (shopArray.length() == 0) {
				headerView.findViewById(R.id.text_label_touchingmoney_shops_brand).setVisibility(View.GONE);
				return;
			}
			final LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.touchingmoney_shops_container);
			// Clearing the container makes the first page replace any rows already present rather
			// than add to them.
			layout.removeAllViews();
			for (int i = 0 ; i < shopArray.length() ; i++) {
				final JSONObject row = shopArray.getJSONObject(i);
				final String name = row.getString("name_kor");
				final String branch = row.optString("branch_name_kor");
				final String imgUrl = row.getString("msg_img_url");
				LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.touchingmoney_shops_list_item, null);
				final TextView shopName = (TextView) item.findViewById(R.id.shop_name);
				shopName.setText(name);
				if (branch.length() > 0) {
					final TextView branchName = (TextView) item.findViewById(R.id.branch_name);
					branchName.setText(branch);
					item.findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
				}
				else
					item.findViewById(R.id.branch_name).setVisibility(View.GONE);
				ImageView shopLogo = (ImageView) item.findViewById(R.id.shop_logo);
				TouchingmoneyFragment.getImageLoader().download(imgUrl, shopLogo, 1);
				final int shopId = row.getInt("id");
				item.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TouchingmoneyShopsListActivity.this, TouchingmoneyShopDetailActivity.class);
						intent.putExtra("detail", name + " " + branch);
						intent.putExtra("shopId", shopId);
						intent.putExtra("shopLogoUrl", imgUrl);
						startActivity(intent);
						overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
						if (BuildFlags.RELEASE)
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney list", name + " " + branch + "-" + shopId, 1L);
					}
				});
				layout.addView(item);
			}
			// Uses the same paging trigger as appendBrandShops, with offset equal to the row
			// count.
			if (shopArray.length() >= 10) {
				headerView.findViewById(R.id.progress_bar_for_brand).setVisibility(View.VISIBLE);
				layout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
					
					@Override
					public void onScrollChanged() {
						Rect scrollBounds = new Rect();
						layout.getHitRect(scrollBounds);
						if (layout.getChildAt(layout.getChildCount() - 1).getLocalVisibleRect(scrollBounds)) {
							layout.getViewTreeObserver().removeOnScrollChangedListener(this);
							brandShopsTask = new BrandShopsTask();
							brandShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, layout.getChildCount());
						}
					}
				});
			}
			// The container is made visible only after all rows are in place.
			layout.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills shops from the first near page and attaches the adapter. An empty page still reaches
	 * setAdapter, so the header with the brand section is shown.
	 */
	private void showNearShops(JSONObject response) {
		try {
			JSONArray shopArray = response.getJSONArray("payment_shops");
			for (int i = 0 ; i < shopArray.length() ; i++) {
				final JSONObject row = shopArray.getJSONObject(i);
				shops.add(new Shop(row.getInt("id"), row.getString("name_kor"), row.optString("branch_name_kor"), row.getString("msg_img_url")));
			}
			if (shopArray.length() >= 10) {
				// The footer is added before setAdapter; on older Android versions ListView
				// accepts footers only before an adapter is set.
				listView.addFooterView(footerView);
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (listView.getAdapter() == null) {
							return;
						}

						if (firstVisibleItem + visibleItemCount < totalItemCount - 1 + listView.getFooterViewsCount()) {
							return;
						}
						
						listView.setOnScrollListener(null);
						nearShopsTask = new NearShopsTask();
						nearShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shops.size());
					}
				});
			}
			listView.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/* item이 눌려지면 상세보기 액티비티로 바로 넘어간다. */ 
	private void openShop(int index) {
		Shop shop = (Shop) shops.get(index);
		Intent intent = new Intent(TouchingmoneyShopsListActivity.this, TouchingmoneyShopDetailActivity.class);
		intent.putExtra("detail", shop.getShopName() + " " + shop.getBranchName());
		intent.putExtra("shopId", shop.getId());
		intent.putExtra("shopLogoUrl", shop.getImgUrl());
		startActivity(intent);
		overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
		if (BuildFlags.RELEASE)
			MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney list", shop.getShopName() + " " + shop.getBranchName() + "-" + shop.getId(), 1L);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchingmoney_shops_list);
		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(null);
		// The header is added here, before showNearShops sets the adapter, so it appears above the
		// near rows.
		headerView = getLayoutInflater().inflate(R.layout.activity_touchingmoney_shops_list_header, null, true);
		listView.addHeaderView(headerView);
		// The footer is inflated once and reused; it is attached only when the first near page has
		// ten or more entries.
		footerView = getLayoutInflater().inflate(R.layout.alliancepoint_history_footerview, null);
		adapter = new ShopListAdapter();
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
		
		// All three checks must pass to read coordinates; otherwise the near request is sent with
		// 0.0 and 0.0.
		if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() &&
				LocationTracker.getInstance().locationSettingEnabled()) {
			latitude = LocationTracker.getInstance().getLatitude();
			longitude = LocationTracker.getInstance().getLongitude();
			// A latitude of exactly 0 is treated as no current fix, and both coordinates come from
			// the fixed location.
			if (latitude == 0) {
				latitude = LocationTracker.getInstance().getFixedLatitude();
				longitude = LocationTracker.getInstance().getFixedLongitude();
			}
		}
		
		// The dialog stays up until NearShopsTask finishes; BrandShopsTask never dismisses it.
		progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();
		
		// Both tasks start at offset 0, so their results go to the show methods; the thread-pool
		// executor lets the two requests run at the same time.
		brandShopsTask = new BrandShopsTask();
		brandShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		nearShopsTask = new NearShopsTask();
		nearShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(R.id.rootView));
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		if (brandShopsTask != null && brandShopsTask.getStatus() != AsyncTask.Status.FINISHED) {
			brandShopsTask.cancel(true);
			brandShopsTask = null;
		}
		if (nearShopsTask != null && nearShopsTask.getStatus() != AsyncTask.Status.FINISHED) {
			nearShopsTask.cancel(true);
			nearShopsTask = null;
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
	
	/**
	 * Fetches one page of brand shops, with params[0] as the offset and fixed 0.0 coordinates.
	 * succeeded is set only when the request returns without throwing.
	 */
	private class BrandShopsTask extends AsyncTask<Integer, Void, Void> {
		boolean succeeded = false;
		JSONObject response = null;
		boolean refresh;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// Offset 0 marks the first page, which goes to showBrandShops; any other offset
			// appends.
			if (params[0] == 0)
				refresh = true;
			else
				refresh = false;
			
			if (isCancelled()) {
				brandShopsTask = null;
				return null;
			}
				
			try {
				response = ApiClient.getTouchingmoneyShops("brand", params[0], 0.0, 0.0);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			brandShopsTask = null;
			if (isCancelled()) {
				return;
			}
			// Any failure, even on a later page, shows an alert and finishes the whole screen.
			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyShopsListActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (response != null) {
				if (refresh) showBrandShops(response);
				else appendBrandShops(response);
			}
			else {
				// A request that succeeded but returned no response shows ApiClient's static
				// response code and error message.
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyShopsListActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}
	
	/**
	 * Fetches one page of near shops with the activity's coordinates; it follows the same rules as
	 * BrandShopsTask.
	 */
	private class NearShopsTask extends AsyncTask<Integer, Void, Void> {
		boolean succeeded = false;
		JSONObject response = null;
		boolean refresh;
		
		@Override
		protected Void doInBackground(Integer... params) {
			if (params[0] == 0)
				refresh = true;
			else
				refresh = false;
			
			if (isCancelled()) {
				nearShopsTask = null;
				return null;
			}
				
			try {
				response = ApiClient.getTouchingmoneyShops("near", params[0], latitude, longitude);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			nearShopsTask = null;
			// The dialog is dismissed before the cancel and error checks, so it closes on every
			// outcome that reaches this method.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (isCancelled()) {
				return;
			}
			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyShopsListActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (response != null) {
				if (refresh) showNearShops(response);
				else appendNearShops(response);
			}
			else {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyShopsListActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}
	
	/**
	 * Holds one near shop's id, name, branch and logo URL; no setters, so values are fixed once
	 * built.
	 */
	public class Shop {
		private int id;
		private String shopName;
		private String branchName;
		private String imgUrl;
		
		public Shop(int id, String shopName, String branchName, String imgUrl) {
			this.id = id;
			this.shopName = shopName;
			this.branchName = branchName;
			this.imgUrl = imgUrl;
		}

		public String getBranchName() {
			return branchName;
		}

		public int getId() {
			return id;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public String getShopName() {
			return shopName;
		}
	}
	
	/**
	 * Binds each entry of shops to a row inflated from the same layout used for brand rows.
	 */
	public class ShopListAdapter extends BaseAdapter {

		private final View.OnClickListener itemClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position counts the header. A tap on a footer position is ignored, and
				// otherwise the header count is taken away: with one header, position 3 opens
				// shops index 2.
				int position = listView.getPositionForView(v);
				if (listView.getFooterViewsCount() > 0 && position >= listView.getCount() - listView.getFooterViewsCount())
					return ;
				openShop(position - listView.getHeaderViewsCount());
			}
		};

		@Override
		public int getCount() {
			if (shops == null)
				return 0;
			return shops.size();
		}

		@Override
		public Shop getItem(int position) {
			return (Shop) shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the Shop object's identity hash code, since Shop does not override
			// hashCode, not the shop's own id.
			return ((Shop) shops.get(position)).hashCode();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// The click listener is attached only when a row is inflated; recycled rows keep it,
			// and it reads the position from the view at click time, so it stays correct.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.touchingmoney_shops_list_item, parent, false);
				view.findViewById(R.id.layout).setOnClickListener(itemClickListener);
			}
			final TextView shopName = (TextView) view.findViewById(R.id.shop_name);
			shopName.setText(getItem(position).getShopName());
			// Both branches set the visibility because a recycled row may still show the branch
			// state of an earlier shop.
			if (getItem(position).getBranchName().length() > 0) {
				final TextView branchName = (TextView) view.findViewById(R.id.branch_name);
				branchName.setText(getItem(position).getBranchName());
				view.findViewById(R.id.branch_name).setVisibility(View.VISIBLE);
			}
			else
				view.findViewById(R.id.branch_name).setVisibility(View.GONE);
			ImageView shopLogo = (ImageView) view.findViewById(R.id.shop_logo);
			// The logo is requested again on every bind, including for recycled rows.
			TouchingmoneyFragment.getImageLoader().download(getItem(position).getImgUrl(), shopLogo, 1);
			return view;
		}
	}
}
