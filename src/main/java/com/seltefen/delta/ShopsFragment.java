/*
 * Shows a shop screen with three lists: brands, shops near the user, and keyword search results,
 * switched by submenu buttons and a search layout. Network loads (BrandsLoadTask, ShopsLoadTask,
 * SearchLoadTask) run on the AsyncTask thread pool. A first page goes to showBrands, showShops or
 * showSearchResults, which build a new adapter and hand it to an adapter task that attaches it
 * after a 50 ms pause. Later pages go to appendShops or appendSearchShops, which give the merged
 * list to ShopListTask or SearchShopsTask. A page of 10 or more items installs a scroll listener
 * and footer that fetch the next page at the bottom, and an empty page removes them. Views,
 * adapters, tasks, handler and locations sit in static fields set in onCreateView and cleared in
 * onDestroy, while loadingDone stops the submenu buttons acting during a load.
 */
package com.seltefen.delta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.AnimRes;
import app.res.BitmapLoadTracker;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.Drawables;
import com.seltefen.delta.AppResources.Ids;
import app.res.LayoutRes;
import app.res.ShopInfo;
import com.seltefen.delta.AppResources.Styles;

public class ShopsFragment extends Fragment {
	
	/**
	 * Root of the inflated layout, shared through a static field; every method that reads it must
	 * run between onCreateView and onDestroy, which sets it to null.
	 */
	private static View rootView;
	/**
	 * brandListView and shopListView are swapped by making one VISIBLE and the other GONE; the
	 * brand button and the around path both do this.
	 */
	private static ListView brandListView;
	/**
	 * Built by showBrands from the brands response, attached by BrandAdapterTask and closed in
	 * cleanUp.
	 */
	private static BrandAdapter brandAdapter;
	private static ListView shopListView;
	/**
	 * Replaced with a new adapter by showShops for each first page; later pages put a merged list
	 * into it through ShopListTask.
	 */
	private static ShopListAdapter shopAdapter;
	private static ListView searchListView;
	/**
	 * Replaced by showSearchResults for each first search page, which always builds it with post
	 * type 0; later pages go through SearchShopsTask.
	 */
	private static ShopListAdapter searchAdapter;
	/**
	 * Inflater from onCreateView, kept so adapters built later in onPostExecute callbacks can
	 * inflate rows.
	 */
	private LayoutInflater layoutInflater;
	/**
	 * At most one load of each kind is tracked; each task sets its own field to null in
	 * onPostExecute, and onDestroy cancels any that are unfinished.
	 */
	private static BrandsLoadTask brandsTask;
	private static ShopsLoadTask shopsTask;
	private static SearchLoadTask searchTask;
	/**
	 * Created in onCreateView, which runs on the main thread, so posted runnables run there; the
	 * list and adapter tasks post their view changes through it. Null after onDestroy.
	 */
	private static Handler handler;
	/**
	 * Location used for the first page of the current list. Later pages of a search reuse it, so
	 * it must be set before any search request with a non-zero offset.
	 */
	public static Location mLocation;
	/**
	 * Location of the first page of shops around, reused by its later pages.
	 */
	private static Location shopsLocation;
	
	/**
	 * These values serve as the post type sent to ShopsLoadTask, as the brand load parameter and
	 * as submenu ids for selectSubMenu; TYPE_SHOP_NEW only reaches selectSubMenu's fallback
	 * branch.
	 */
	public static final int TYPE_SHOP_AROUND = 0;
	public static final int TYPE_SHOP_NEW = 1;
	public static final int TYPE_BRAND = 2;
	
	/**
	 * Post type of the list held in shopAdapter, written by showShops and reused as the type of
	 * every next-page load. It starts at TYPE_BRAND so the first around request sees a different
	 * type and loads.
	 */
	public static int previousShopPostType = TYPE_BRAND;
	/**
	 * Submenu now highlighted, written only by selectSubMenu; the brand button and showShopsAround
	 * ignore a request for the menu already selected.
	 */
	public int previousSelectedMenu = TYPE_BRAND;
	
	/**
	 * An AsyncTask instance can be executed only once, so these fields are set to null after a run
	 * and recreated when next needed.
	 */
	private static BrandAdapterTask brandAdapterTask;
	private static ShopAdapterTask shopAdapterTask;
	private static ShopListTask shopListTask;
	private static SearchAdapterTask searchAdapterTask;
	private static SearchShopsTask searchShopsTask;
	
	/**
	 * False from onCreateView, or from a load task's onPreExecute, until a page is shown, an empty
	 * page ends paging, or a load fails. While false, the brand and around buttons do nothing.
	 */
	static boolean loadingDone = false;
	
	/**
	 * Made per view in onCreateView and exposed through getImageDownloaderMC; cleanUp cancels its
	 * requests for caller 6.
	 */
	private ImageDownloader2 imageDownloader;
	
	/**
	 * One footer instance is shared by the shop and search lists; it is added when another page
	 * may follow and removed when paging stops or a new list starts.
	 */
	private View footerView;
	
	/**
	 * Fragment of the latest onCreateView, returned by getInstance; null after onDestroy.
	 */
	private static ShopsFragment instance = null;
	
	/**
	 * Receives the answer from the location-consent dialog. With the search layout not GONE it
	 * starts a first search page, at the current location (type 1) when approved and location is
	 * enabled, or at LocationTracker's fixed coordinates (type 0) when declined. With the search
	 * layout GONE, only approval acts, switching to the around list; declining does nothing. A
	 * missing permission triggers a request and returns without loading.
	 */
	public void onUserLocationApproval(boolean approved) {
		// Any visibility other than GONE, INVISIBLE included, counts as search mode here.
		if(rootView.findViewById(Ids.shop_search_layout).getVisibility() != View.GONE) {
			if(approved) {
				if(!MyApplication.hasLocationPermission()) {
					// request permission
					ActivityCompat.requestPermissions(getActivity(),	new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9003);
					return;
				}
				if(LocationTracker.getInstance().locationSettingEnabled()) {
					// Tracking starts before the task because SearchLoadTask with location type 1
					// polls every 100 ms until LocationTracker reports a non-zero latitude.
					LocationTracker.getInstance().start(true);
					
					rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
					
					searchTask = new SearchLoadTask();
					// Offset 0 makes the result start a new list through showSearchResults; the
					// second value 1 selects the tracked location.
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 1);
					AppState.refreshing = true;
				} else {
					// Location services off: the first button opens the system location settings
					// without loading, and the second falls back to a fixed-coordinate search
					// through onUserLocationSettingDenied.
					AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치서비스 사용", "내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.", "설정하기", "취소", 
							new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
									Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									getActivity().startActivity(intent);
								}
							}, new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
									onUserLocationSettingDenied();
								}
							});
				}
			} else {
				rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
				
				searchTask = new SearchLoadTask();
				// Offset 0 and location type 0: a first page searched from the fixed coordinates,
				// with no tracking started.
				searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0);
			}
		} else {
			if(approved) {
				if(!MyApplication.hasLocationPermission()) {
					// request permission
					ActivityCompat.requestPermissions(getActivity(),	new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9003);
					return;
				}
				if(LocationTracker.getInstance().locationSettingEnabled()) {
					LocationTracker.getInstance().start(true);
					// Same steps as the approved path of showShopsAround: show the shop list,
					// highlight the around menu, and reload only if the list holds another post
					// type.
					brandListView.setVisibility(View.GONE);
					shopListView.setVisibility(View.VISIBLE);
					
					selectSubMenu(TYPE_SHOP_AROUND);
						
					if(previousShopPostType != TYPE_SHOP_AROUND) {
						// The old footer, scroll listener and rows are cleared first so stale
						// paging cannot fire a next-page load and old shops are not shown while
						// the new page loads.
						shopListView.removeFooterView(footerView);
						shopListView.setOnScrollListener(null);
						if(shopAdapter != null) {
							shopAdapter.setShopsList(new ArrayList<ShopInfo>());
						}
						rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
						
						shopsTask = new ShopsLoadTask();
						shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0);
					}
					AppState.refreshing = true;
				} else {
					// Outside search mode the cancel button does nothing, so the menu and list
					// stay as they were.
					AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치서비스 사용", "내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.", "설정하기", "취소", 
							new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
									Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									getActivity().startActivity(intent);
								}
							}, new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
								}
							});
				}
			}
		}
	}
	
	/**
	 * Starts a first search page from the fixed coordinates (location type 0) when the user
	 * declines to turn on location services.
	 */
	public void onUserLocationSettingDenied() {
		rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);

		searchTask = new SearchLoadTask();
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0);
	}
	
	/**
	 * Adds a later search page. The adapter's current rows and the parsed page are copied into a
	 * new list, which SearchShopsTask sets on the adapter from the handler. An empty page ends
	 * paging: the scroll listener and footer go and loadingDone becomes true.
	 */
	private void appendSearchShops(JSONArray shopData) {
		try {
			// Null adapter or list means cleanUp or onDestroy has run, so the page is dropped.
			if(searchAdapter == null || searchListView == null) {
				return;
			}
			ArrayList<ShopInfo> shops = searchAdapter.getShopsList();
			if(shopData.length() == 0) {
				searchListView.setOnScrollListener(null);
				searchListView.removeFooterView(footerView);
				loadingDone = true;
				return;
			}
			ArrayList<ShopInfo> newShops = new ArrayList<ShopInfo>();
			newShops.addAll(shops);
			
			for (int i = 0; i<shopData.length(); i++) {
				JSONObject jo = shopData.getJSONObject(i);
				// Fields read with getString, getInt, getDouble or getBoolean must be present; one
				// missing throws JSONException and drops the whole page. Fields read with optInt
				// or optBoolean default to 0 or false.
				newShops.add(new ShopInfo(jo.getString("name_kor"), jo.getString("name_eng"), jo.getString("branch_name_kor"), 
						jo.getString("branch_name_eng"), jo.getInt("id"), jo.getInt("biztype_id"), jo.optInt("download_coupon_count"), jo.optInt("event_count"), jo.getString("event_or_intro"), 
						jo.getString("mile_policy"), ApiClient.getImageUrl(jo.getString("shoplist_img_url")), jo.getInt("total_users"), jo.getDouble("lat_code"), 
						jo.getDouble("long_code"), jo.getBoolean("is_new"), jo.optBoolean("is_partner_shop"), jo.optBoolean("is_payment_shop")));
			}
			
			// searchShopsTask is set to null at the end of its posted runnable, so after a
			// finished page a fresh task is made here.
			if(searchShopsTask == null) {
				searchShopsTask = new SearchShopsTask();
			}
			searchShopsTask.setShops(newShops);
			// The page size becomes requestedCount; a page of 10 or more is taken to mean another
			// page may follow.
			searchShopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shopData.length());
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Adds a later page of shops the same way as appendSearchShops, but always with a new
	 * ShopListTask, which sets the merged list on shopAdapter.
	 */
	private void appendShops(JSONArray shopData) {
		try {
			if(shopAdapter == null || shopListView == null) {
				return;
			}
			ArrayList<ShopInfo> shops = shopAdapter.getShopsList();
			if(shopData.length() == 0) {
				shopListView.setOnScrollListener(null);
				shopListView.removeFooterView(footerView);
				loadingDone = true;
				return;
			}
			ArrayList<ShopInfo> newShops = new ArrayList<ShopInfo>();
			newShops.addAll(shops);
			
			for (int i = 0; i<shopData.length(); i++) {
				JSONObject jo = shopData.getJSONObject(i);
				newShops.add(new ShopInfo(jo.getString("name_kor"), jo.getString("name_eng"), jo.getString("branch_name_kor"), 
						jo.getString("branch_name_eng"), jo.getInt("id"), jo.getInt("biztype_id"), jo.optInt("download_coupon_count"), jo.optInt("event_count"), jo.getString("event_or_intro"), 
						jo.getString("mile_policy"), ApiClient.getImageUrl(jo.getString("shoplist_img_url")), jo.getInt("total_users"), jo.getDouble("lat_code"), 
						jo.getDouble("long_code"), jo.getBoolean("is_new"), jo.optBoolean("is_partner_shop"), jo.optBoolean("is_payment_shop")));
			}
			
			shopListTask = new ShopListTask();
			shopListTask.setShops(newShops);
			shopListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shopData.length());
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Fetches one page of search results. Params are the offset (rows already loaded) and the
	 * location type. Offset 0 resolves a new origin in mLocation, from the tracker (type 1) or
	 * fixed coordinates (type 0); a non-zero offset reuses mLocation. onPostExecute starts a new
	 * list for offset 0 and appends otherwise.
	 */
	private class SearchLoadTask extends AsyncTask<Integer, Integer, Void> {
		boolean succeeded = false;		
		JSONArray result = null;
		/**
		 * True exactly when the offset is 0; it picks showSearchResults over appendSearchShops in
		 * onPostExecute.
		 */
		boolean useCurrentLocation;
		double latitude;
		double longitude;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - number of shops already loaded, 1 - location type
			if(params[0] == 0) {
				useCurrentLocation = true;
				if(params[1] == 1) {
					// A latitude of 0 is read as no fix yet; the loop ends only when a fix arrives
					// or the task is cancelled, checked every 100 ms.
					while (LocationTracker.getInstance().getLatitude() == 0) {
						if(isCancelled())
							return null;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Stored in a static field so later pages of this search use the same origin
					// and the offsets stay consistent.
					mLocation = LocationTracker.getInstance().getLocation();
				} else {
					// The provider string is only a label on a Location that holds the fixed
					// coordinates.
					mLocation = new Location("ShopsLocation");
					mLocation.setLatitude(LocationTracker.getInstance().getFixedLatitude());
					mLocation.setLongitude(LocationTracker.getInstance().getFixedLongitude());
				}
			} else {
				useCurrentLocation = false;
			}
			latitude = mLocation.getLatitude();
			longitude = mLocation.getLongitude();
			
			// Cancellation is checked again before the network call; searchTask is cleared only if
			// it still points at this task, so a newer search is not lost.
			if (isCancelled()) {
				if (searchTask == this) searchTask = null;
				return null;
			}
			
			try {
				// searchKeyword is read here on the background thread; search() sets it before any
				// task starts, and later pages reuse the same keyword.
				result = ApiClient.postShopSearch(params[0], latitude, longitude, searchKeyword);
				// succeeded means only that the call did not throw; showSearchResults still
				// handles a null result with an alert.
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared before the cancel check so it never points at a finished task.
			searchTask = null;
			if (isCancelled()) {
				return;
			}
			if (succeeded) {
				if(useCurrentLocation)
					showSearchResults(this.result);
				else
					appendSearchShops(this.result);
			} else {
				// On failure the spinner is hidden and a network alert shown; nothing in the list
				// changes.
				rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}	
	}
	
	/**
	 * Applies a later search page. The background step only records the page size; in
	 * onPostExecute a runnable posted through handler sets the merged list, refreshes the footer
	 * and decides whether paging goes on.
	 */
	private class SearchShopsTask extends AsyncTask<Integer, Void, Void> {
		private ArrayList<ShopInfo> shops;
		private int requestedCount;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - requested count
			requestedCount = params[0];
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Views or adapter torn down by onDestroy or cleanUp: the update is skipped.
					if(searchAdapter == null || searchListView == null) {
						return;
					}
					
					searchAdapter.setShopsList(shops);
					searchListView.removeFooterView(footerView);
					// Example: a page of 10 rows installs the listener and footer; a page of 7
					// clears the listener and adds no footer, so paging stops.
					if(requestedCount >= 10) {
						searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								// totalItemCount includes the footer. Example: 20 rows plus the
								// footer give 21, and the threshold is 21 - 1 + 1 = 21, so loading
								// starts once first + visible reaches 21, when the footer row
								// comes into view.
								if(firstVisibleItem + visibleItemCount < totalItemCount -1 + searchListView.getFooterViewsCount()) {
									return;
								}
								
								// The listener is removed before the request so further onScroll
								// calls cannot start duplicate loads; the next page's task puts a
								// new one in place.
								searchListView.setOnScrollListener(null);
								
								searchTask = new SearchLoadTask();
								// The adapter count is the offset of the next page; with a
								// non-zero offset the location type is not read and mLocation is
								// reused.
								searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchAdapter.getCount(), 0);
						    }
						});
						searchListView.addFooterView(footerView);
					} else {
						searchListView.setOnScrollListener(null);
					}
					loadingDone = true;
					rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
					// Cleared so appendSearchShops makes a fresh task for the next page.
					searchShopsTask =  null;
				}
			});
		}
		
		/**
		 * Must be called before execute; the list is read later in the posted runnable.
		 */
		public void setShops(ArrayList<ShopInfo> shops) {
			this.shops = shops;
		}	
	}
	
	/**
	 * Fetches one page of shops. Params are the post type and the offset. For TYPE_SHOP_AROUND,
	 * offset 0 waits for a location fix and saves it in mLocation and shopsLocation, and later
	 * pages reuse shopsLocation. For any other type, latitude and longitude keep their default
	 * 0.0.
	 */
	private class ShopsLoadTask extends AsyncTask<Integer, Integer, Void> {
		boolean succeeded = false;		
		JSONArray result = null;
		boolean useCurrentLocation;
		int type;
		double latitude;
		double longitude;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - shop post type, 1 - number of shops already loaded
			type = params[0];
			if(params[1] == 0) {
				useCurrentLocation = true;
				if(type == TYPE_SHOP_AROUND) {
					while (LocationTracker.getInstance().getLatitude() == 0) {
						if(isCancelled())
							return null;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mLocation = LocationTracker.getInstance().getLocation();
					// Kept apart from mLocation because a search overwrites mLocation; next pages
					// of this list read shopsLocation.
					shopsLocation = mLocation;
				}
			} else {
				useCurrentLocation = false;
			}
			if(type == TYPE_SHOP_AROUND) {
				latitude = shopsLocation.getLatitude();
				longitude = shopsLocation.getLongitude();
			}
			
			if (isCancelled()) {
				shopsTask = null;
				return null;
			}
			
			try {
				// The post type is not sent; it only chooses the location handling and is passed
				// on to showShops for the adapter.
				result = ApiClient.postShops(params[1], latitude, longitude);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background step, clearing loadingDone so submenu
			// taps are ignored until this load ends.
			loadingDone = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			shopsTask = null;
			
			if (isCancelled()) {
				return;
			}
			if (succeeded) {
				// A first page goes to showShops together with its type, which records it in
				// previousShopPostType.
				if(useCurrentLocation)
					showShops(this.result, type);
				else
					appendShops(this.result);
			} else {
				// A failure sets loadingDone so the submenu works again.
				loadingDone = true;
				rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}	
	}
	
	/**
	 * Fetches the brand list in one request with the given type. The result is shown only when the
	 * type is 0 (TYPE_SHOP_AROUND's value), as the brand button and startBrandsLoad pass; for
	 * other types the response is read but not shown.
	 */
	private class BrandsLoadTask extends AsyncTask<Integer, Integer, Void> {
		boolean succeeded = false;		
		JSONArray result = null;
		boolean isDefaultType;
		
		@Override
		protected Void doInBackground(Integer... params) {
			//params: 0 brand post type
			if(params[0] == TYPE_SHOP_AROUND)
				isDefaultType = true;
			else
				isDefaultType = false;
			
			if (isCancelled()) {
				brandsTask = null;
				return null;
			}

			try {
				result = ApiClient.postBrands(params[0]);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadingDone = false;
		}
		
		/**
		 * The field is cleared before the cancel check, as in the other load tasks.
		 */
		@Override
		protected void onPostExecute(Void result) {
			brandsTask = null;
			if (isCancelled()) {
				return;
			}
			if (succeeded) {
				if(isDefaultType)
					showBrands(this.result);
			} else {
				loadingDone = true;
				rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}	
	}
	
	/**
	 * Applies a later page of shops: the background step records the page size, then a runnable
	 * posted through handler sets the merged list on shopAdapter, refreshes the footer and decides
	 * whether paging goes on. It mirrors SearchShopsTask.
	 */
	private class ShopListTask extends AsyncTask<Integer, Void, Void> {
		private ArrayList<ShopInfo> shops;
		private int requestedCount;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - requested count
			requestedCount = params[0];
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(shopAdapter == null || shopListView == null) {
						return;
					}
					
					shopAdapter.setShopsList(shops);
					shopListView.removeFooterView(footerView);
					// Same rule as the search list: 10 or more rows on this page keep paging on;
					// fewer end it.
					if(requestedCount >= 10) {
						shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								// Fires when the footer row becomes visible; see the worked
								// example in SearchShopsTask.
								if(firstVisibleItem + visibleItemCount < totalItemCount -1 + shopListView.getFooterViewsCount()) {
									return;
								}
								
								shopListView.setOnScrollListener(null);
								
								shopsTask = new ShopsLoadTask();
								// The next page keeps the current list's post type, so
								// TYPE_SHOP_AROUND pages stay on shopsLocation; the offset is the
								// number of rows loaded so far.
								shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previousShopPostType, shopAdapter.getCount());
						    }
						});
						shopListView.addFooterView(footerView);
					} else {
						shopListView.setOnScrollListener(null);
					}
					loadingDone = true;
					rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
					shopListTask =  null;
				}
			});
		}
		
		public void setShops(ArrayList<ShopInfo> shops) {
			this.shops = shops;
		}	
	}
	
	/**
	 * Attaches brandAdapter after a 50 ms pause on the thread pool, then posts the view work
	 * through handler. Brands arrive in one request: the listener for 10 or more rows does nothing
	 * and no footer is added, so the brand list is never paged.
	 */
	private class BrandAdapterTask extends AsyncTask<Integer, Void, Void> {
		private int requestedCount;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - requested count
			requestedCount = params[0];
			if (isCancelled()) {
				brandAdapterTask =  null;
				return null;
			}
			try { // 0.05 sec
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared so showBrands makes a fresh task for the next brand load.
			brandAdapterTask = null;
			if (isCancelled()) {
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(requestedCount >= 10) {
						brandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
						    }
						});
					}
					// setAdapter shows the rows and makes getAdapter() non-null, so later
					// brand-button taps skip reloading.
					brandListView.setAdapter(brandAdapter);
					loadingDone = true;
					rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Attaches the first page's shopAdapter after a 50 ms pause, posting the view work through
	 * handler. With 10 or more rows it first installs the paging listener and footer, so the
	 * footer is added before setAdapter, the order older ListView versions require.
	 */
	private class ShopAdapterTask extends AsyncTask<Integer, Void, Void> {
		private int requestedCount;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - requested count
			requestedCount = params[0];
			if (isCancelled()) {
				shopAdapterTask =  null;
				return null;
			}
			try { // 0.05 sec
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared so showShops creates a fresh task for the next first page.
			shopAdapterTask = null;
			if (isCancelled()) {
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(requestedCount >= 10) {
						shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								// onScroll can fire while no adapter is set yet; paging waits
								// until one is attached.
								if(shopListView.getAdapter() == null) { // adapter not attached yet
									return;
								}
								
								if(firstVisibleItem + visibleItemCount < totalItemCount -1 + shopListView.getFooterViewsCount()) {
									return;
								}
								
								shopListView.setOnScrollListener(null);
								
								shopsTask = new ShopsLoadTask();
								shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previousShopPostType, shopAdapter.getCount());
						    }
						});
						shopListView.addFooterView(footerView);
					}
					// Replaces any previous adapter, so the new first page takes the place of the
					// old list at once.
					shopListView.setAdapter(shopAdapter);
					loadingDone = true;
					rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Attaches the first page of search results after a 50 ms pause, installing the paging
	 * listener and footer before setAdapter when the page has 10 or more rows, as ShopAdapterTask
	 * does for shops.
	 */
	private class SearchAdapterTask extends AsyncTask<Integer, Void, Void> {
		private int requestedCount;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// params: 0 - requested count
			requestedCount = params[0];
			if (isCancelled()) {
				searchAdapterTask =  null;
				return null;
			}
			try { // 0.05 sec
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			searchAdapterTask = null;
			if (isCancelled()) {
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(requestedCount >= 10) {
						searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								if(searchListView.getAdapter() == null) { // adapter not attached yet
									return;
								}
								
								if(firstVisibleItem + visibleItemCount < totalItemCount -1 + searchListView.getFooterViewsCount()) {
									return;
								}
								
								searchListView.setOnScrollListener(null);
								
								searchTask = new SearchLoadTask();
								// Next search page at offset searchAdapter.getCount(); location
								// type 0 is not read for a non-zero offset.
								searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchAdapter.getCount(), 0);
						    }
						});
						searchListView.addFooterView(footerView);
					}
					searchListView.setAdapter(searchAdapter);
					loadingDone = true;
					rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Opens the page of the shop at adapter index position; the click listener in showShops has
	 * already taken off header rows and dropped footer taps. Returns at once if MainActivity has
	 * no instance.
	 */
	private void openShopHomepage(int position) {
		if(MainActivity.getInstance() == null) {
			return;
		}
		Intent myIntent;
        // A shop whose English name equals "Touching" opens HomepageTouchingActivity with no
        // extras; all others open HomepageActivity with their id as the "shopId" extra.
        if (shopAdapter.getItem(position).getNameEng().equals("Touching")) {
        	myIntent = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
        }
        else {
        	myIntent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
        	myIntent.putExtra("shopId", shopAdapter.getItem(position).getId());
        }
        
        // The navigation event is sent to analytics only in release builds.
        if (BuildFlags.RELEASE) {
			MyApplication.getInstance().sendEvent("go_homepage", "from_shop", shopAdapter.getItem(position).getNameForGA(), (long)1);
		}
        MainActivity.getInstance().startActivity(myIntent);
        MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
	}
	
	/**
	 * Same as openShopHomepage, but reads the row from searchAdapter.
	 */
	private void openSearchResultHomepage(int position) {
		if(MainActivity.getInstance() == null) {
			return;
		}
		Intent myIntent;
        if (searchAdapter.getItem(position).getNameEng().equals("Touching")) {
        	myIntent = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
        }
        else {
        	myIntent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
        	myIntent.putExtra("shopId", searchAdapter.getItem(position).getId());
        }
        
        if (BuildFlags.RELEASE) {
			MyApplication.getInstance().sendEvent("go_homepage", "from_shop", searchAdapter.getItem(position).getNameForGA(), (long)1);
		}
        MainActivity.getInstance().startActivity(myIntent);
        MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
	}
	
	/**
	 * Inflates the layout, looks up the three lists and the footer, wires the submenu, search and
	 * action-bar buttons, and resets the shared state (handler, helper tasks,
	 * previousShopPostType, loadingDone, instance). No load starts here; the brand list needs
	 * startBrandsLoad or a brand-button tap.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		rootView = inflater.inflate(LayoutRes.fragment_shops, container, false);
		brandListView = (ListView)rootView.findViewById(Ids.listview_brand);
		shopListView = (ListView)rootView.findViewById(Ids.listview_shop);
		searchListView = (ListView)rootView.findViewById(Ids.listview_search);
		
		// Inflated with no parent so it can be added to and removed from either list.
		footerView = inflater.inflate(LayoutRes.fragment_shops_footer, null);
		
		brandListView.setDivider(null);
		// A null adapter marks the brand list as not loaded yet; the brand button tests for this
		// to decide whether to fetch.
		brandListView.setAdapter(null);
		shopListView.setDivider(null);
		shopListView.setAdapter(null);
		searchListView.setDivider(null);
		searchListView.setAdapter(null);
		
		// Fling velocity is scaled to 45% on each list.
		brandListView.setVelocityScale((float) 0.45);
		shopListView.setVelocityScale((float) 0.45);
		searchListView.setVelocityScale((float) 0.45);
		
		rootView.findViewById(Ids.shop_button_brand).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when no load is pending and brands are not already selected;
				// non-release builds show a toast naming which condition failed.
				if(loadingDone && previousSelectedMenu != TYPE_BRAND) {
					brandListView.setVisibility(View.VISIBLE);
					shopListView.setVisibility(View.GONE);
					
					selectSubMenu(TYPE_BRAND);
					
					if(brandListView.getAdapter() == null) {
						rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
						
						brandsTask = new BrandsLoadTask();
						// Type 0 is the one BrandsLoadTask shows.
						brandsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
					}
				} else if(!BuildFlags.RELEASE) {
					if(loadingDone == false) {
						Toast.makeText(getActivity(), "loadingDone = false", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "previousSelectedMenu = " + previousSelectedMenu, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		rootView.findViewById(Ids.shop_button_around).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(loadingDone) {
					showShopsAround();
				}
			}
		});
		
		// The listener goes on a view of the host activity, so its action-bar search button
		// toggles this fragment's search layout.
		getActivity().findViewById(Ids.actionbar_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});
		
		rootView.findViewById(Ids.btn_search_go).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
				
		rootView.findViewById(Ids.btn_search_reset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the query and reopens the keyboard on it; the result list is left as it
				// is.
				EditText edit = (EditText)rootView.findViewById(Ids.shop_search_layout).findViewById(Ids.edit_search);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				edit.setText("");
				edit.requestFocus();
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		shopAdapterTask = new ShopAdapterTask();
		shopListTask = new ShopListTask();
		
		imageDownloader = new ImageDownloader2(getActivity().getApplicationContext());
		// Created but not started; startBrandsLoad executes it.
		brandsTask = new BrandsLoadTask();
		
		handler = new Handler();
		previousShopPostType = TYPE_BRAND;
		// The submenu stays inert until the first load reports its end.
		loadingDone = false;
		
		instance = this;
		
		return rootView;
	}
	
	/**
	 * Closes adapters through cleanUp, drops the views and shared references, then cancels
	 * unfinished tasks. A cancelled AsyncTask does not get onPostExecute, so none of them touch
	 * the nulled views later; cancel(true) also interrupts the location polling loops.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanUp();
		
		instance = null;
		handler = null;
		
		MainActivity.releaseViewHierarchy(rootView);
		rootView = null;
		brandListView = null;
		shopListView = null;
		searchListView = null;
		imageDownloader = null;
		
		// Tasks already FINISHED keep their field value; only running or pending ones are
		// cancelled and cleared.
		if(brandsTask != null && brandsTask.getStatus() != AsyncTask.Status.FINISHED) {
			brandsTask.cancel(true);
			brandsTask = null;
		}
		if(shopsTask != null && shopsTask.getStatus() != AsyncTask.Status.FINISHED) {
			shopsTask.cancel(true);
			shopsTask = null;
		}
		if(searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if(brandAdapterTask != null && brandAdapterTask.getStatus() != AsyncTask.Status.FINISHED) {
			brandAdapterTask.cancel(true);
			brandAdapterTask = null;
		}
		if(shopAdapterTask != null && shopAdapterTask.getStatus() != AsyncTask.Status.FINISHED) {
			shopAdapterTask.cancel(true);
			shopAdapterTask = null;
		}
		if(shopListTask != null && shopListTask.getStatus() != AsyncTask.Status.FINISHED) {
			shopListTask.cancel(true);
			shopListTask = null;
		}
		if(searchShopsTask != null && searchShopsTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchShopsTask.cancel(true);
			searchShopsTask = null;
		}
	}
	
	/**
	 * Switches to shops around the user after the consent, permission and location-setting checks.
	 * Consent not yet given shows a dialog whose answer goes to onUserLocationApproval. It reloads
	 * only when the list holds another post type, so returning to around after brands shows the
	 * kept list. Choosing the menu already selected only produces a toast in non-release builds.
	 */
	public void showShopsAround() {
		if(previousSelectedMenu != TYPE_SHOP_AROUND) {
			if(!MyApplication.isLocationApproved()) {
				AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치정보 사용동의", "'샘플앱'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?", "동의", "취소", 
						new AlertDialogHelper.DialogCallback() {
							@Override
							public void onCallbackForTwoButtonAlertDialog() {
								MyApplication.setLocationApproved(true);
								onUserLocationApproval(true);
							}
						}, new AlertDialogHelper.DialogCallback() {
							@Override
							public void onCallbackForTwoButtonAlertDialog() {
								onUserLocationApproval(false);
							}
						});
				return;
			} else {
				if(!MyApplication.hasLocationPermission()) {
					// request permission
					ActivityCompat.requestPermissions(getActivity(),	new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9003);
					return;
				}
				if(LocationTracker.getInstance().locationSettingEnabled()) {
					LocationTracker.getInstance().start(true);
					brandListView.setVisibility(View.GONE);
					shopListView.setVisibility(View.VISIBLE);
					
					selectSubMenu(TYPE_SHOP_AROUND);
			
					// Skips the request when the around list is already loaded;
					// previousShopPostType changes only when showShops runs.
					if(previousShopPostType != TYPE_SHOP_AROUND) {
						shopListView.removeFooterView(footerView);
						shopListView.setOnScrollListener(null);
						if(shopAdapter != null) {
							shopAdapter.setShopsList(new ArrayList<ShopInfo>());
						}
						rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
						
						shopsTask = new ShopsLoadTask();
						shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0);
					}
				} else {
					AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치서비스 사용", "내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.", "설정하기", "취소", 
							new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
									Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									getActivity().startActivity(intent);
								}
							}, new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
								}
							});
				}
			}
		} else if(!BuildFlags.RELEASE) {
			if(loadingDone == false) {
				Toast.makeText(getActivity(), "loadingDone = false", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "previousSelectedMenu = " + previousSelectedMenu, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Highlights one submenu button and records the choice in previousSelectedMenu. Any option
	 * other than brand or around highlights the new-shops button and leaves both text styles as
	 * they were.
	 */
	private void selectSubMenu(int option) {
		if(option == TYPE_BRAND) {
			rootView.findViewById(Ids.shop_button_brand).setBackgroundResource(Drawables.sub_menu_btn_on);
			rootView.findViewById(Ids.shop_button_around).setBackgroundResource(Drawables.sub_menu_btn_off);
			rootView.findViewById(Ids.shop_button_new).setBackgroundResource(Drawables.sub_menu_btn_off);
			((TextView)rootView.findViewById(Ids.shop_menu_brand_text)).setTextAppearance(MyApplication.getContext(), Styles.StoreTextMenuSelected);
			((TextView)rootView.findViewById(Ids.shop_menu_around_text)).setTextAppearance(MyApplication.getContext(), Styles.StoreTextMenu);
		} else if(option == TYPE_SHOP_AROUND) {
			rootView.findViewById(Ids.shop_button_brand).setBackgroundResource(Drawables.sub_menu_btn_off);
			rootView.findViewById(Ids.shop_button_around).setBackgroundResource(Drawables.sub_menu_btn_on);
			rootView.findViewById(Ids.shop_button_new).setBackgroundResource(Drawables.sub_menu_btn_off);
			((TextView)rootView.findViewById(Ids.shop_menu_brand_text)).setTextAppearance(MyApplication.getContext(), Styles.StoreTextMenu);
			((TextView)rootView.findViewById(Ids.shop_menu_around_text)).setTextAppearance(MyApplication.getContext(), Styles.StoreTextMenuSelected);
		} else {
			rootView.findViewById(Ids.shop_button_brand).setBackgroundResource(Drawables.sub_menu_btn_off);
			rootView.findViewById(Ids.shop_button_around).setBackgroundResource(Drawables.sub_menu_btn_off);
			rootView.findViewById(Ids.shop_button_new).setBackgroundResource(Drawables.sub_menu_btn_on);
		}
		previousSelectedMenu = option;
	}
	
	/**
	 * Builds the first page of shops. A null response shows a sync alert and returns. Otherwise
	 * every row is parsed, a new ShopListAdapter is made with the post type and a click listener,
	 * and ShopAdapterTask attaches it. A JSONException drops the page and leaves
	 * previousShopPostType unchanged.
	 */
	private void showShops(JSONArray shopData, int postType) {
		if(shopData == null) {
			AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
			return;
		}
		try {
			ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();
			for (int i = 0; i<shopData.length(); i++) {
				JSONObject jo = shopData.getJSONObject(i);
				shops.add(new ShopInfo(jo.getString("name_kor"), jo.getString("name_eng"), jo.getString("branch_name_kor"), 
						jo.getString("branch_name_eng"), jo.getInt("id"), jo.getInt("biztype_id"), jo.optInt("download_coupon_count"), jo.optInt("event_count"), jo.getString("event_or_intro"), 
						jo.getString("mile_policy"), ApiClient.getImageUrl(jo.getString("shoplist_img_url")), jo.getInt("total_users"), jo.getDouble("lat_code"), 
						jo.getDouble("long_code"), jo.getBoolean("is_new"), jo.optBoolean("is_partner_shop"), jo.optBoolean("is_payment_shop")));
			}
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Maps the tapped row back to an adapter index. Example: no headers, 20 shops
					// plus the footer gives a count of 21; a tap at position 20 is the footer and
					// is ignored, while position 5 opens shop 5.
					int clickPosition = shopListView.getPositionForView(v);
					if(shopListView.getFooterViewsCount() > 0) {
						if(clickPosition >= shopListView.getCount() - shopListView.getFooterViewsCount()) {
							return;
						}
					}
					openShopHomepage(clickPosition - shopListView.getHeaderViewsCount());
				}
			};
			shopAdapter = new ShopListAdapter(layoutInflater, shops, postType, clickListener);
			if(shopAdapterTask == null) {
				shopAdapterTask = new ShopAdapterTask();
			}
			// The page size is passed so ShopAdapterTask can decide whether paging is turned on.
			shopAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shopData.length());
			
			// Recorded right after the task starts, so next-page loads and the around check use
			// this list's type.
			previousShopPostType = postType;
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Builds the first page of search results. A null response shows a sync alert; an empty one
	 * shows the empty-result text and hides the spinner, leaving the rows search() already
	 * cleared. Otherwise the grey background set by search() gives way to app_bg, and
	 * SearchAdapterTask attaches the new adapter.
	 */
	private void showSearchResults(JSONArray shopData) {
		if(shopData == null) {
			AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
			return;
		}
		try {
			if(shopData.length() == 0) {
				rootView.findViewById(Ids.shop_search_empty_text).setVisibility(View.VISIBLE);
				rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
				return;
			}
			rootView.findViewById(Ids.shop_search_layout).setBackgroundResource(Drawables.app_bg);
			
			ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();
			for (int i = 0; i<shopData.length(); i++) {
				JSONObject jo = shopData.getJSONObject(i);
				shops.add(new ShopInfo(jo.getString("name_kor"), jo.getString("name_eng"), jo.getString("branch_name_kor"), 
						jo.getString("branch_name_eng"), jo.getInt("id"), jo.getInt("biztype_id"), jo.optInt("download_coupon_count"), jo.optInt("event_count"), jo.getString("event_or_intro"), 
						jo.getString("mile_policy"), ApiClient.getImageUrl(jo.getString("shoplist_img_url")), jo.getInt("total_users"), jo.getDouble("lat_code"), 
						jo.getDouble("long_code"), jo.getBoolean("is_new"), jo.optBoolean("is_partner_shop"), jo.optBoolean("is_payment_shop")));
			}
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int clickPosition = searchListView.getPositionForView(v);
					if(searchListView.getFooterViewsCount() > 0) {
						if(clickPosition >= searchListView.getCount() - searchListView.getFooterViewsCount()) {
							return;
						}
					}
					openSearchResultHomepage(clickPosition - searchListView.getHeaderViewsCount());
				}
			};
			// Search results always use post type 0, whatever submenu is selected.
			searchAdapter = new ShopListAdapter(layoutInflater, shops, 0, clickListener);
			if(searchAdapterTask == null) {
				searchAdapterTask = new SearchAdapterTask();
			}
			searchAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shopData.length());
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Query of the running search, trimmed; search() sets it before any task starts, and every
	 * page of that search reads it.
	 */
	private String searchKeyword;
	/**
	 * Opens or closes the search layout and swaps the action-bar views. On open, the back button
	 * and subtitle both close search again, and the keyboard's search action runs search(). On
	 * close, the keyboard is hidden and the results stay in searchAdapter for the next open.
	 */
	public void toggleSearch() {
		View layoutSearch = rootView.findViewById(Ids.shop_search_layout);
		EditText editSearch = (EditText)layoutSearch.findViewById(Ids.edit_search);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(layoutSearch.getVisibility() == View.GONE) {
			layoutSearch.setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_menu).setVisibility(View.INVISIBLE);
			getActivity().findViewById(Ids.actionbar_back).setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_total_badge_layout).setVisibility(View.INVISIBLE);
			((TextView)getActivity().findViewById(Ids.actionbar_title_sub)).setText("검색");
			getActivity().findViewById(Ids.actionbar_title_sub).setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_title).setVisibility(View.INVISIBLE);
			getActivity().findViewById(Ids.actionbar_search).setVisibility(View.INVISIBLE);
			getActivity().findViewById(Ids.actionbar_back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSearch();
				}
			});
			getActivity().findViewById(Ids.actionbar_title_sub).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSearch();
				}
			});
			
			// The keyboard opens only when there are no earlier results, so an existing list is
			// not covered.
			if(searchAdapter == null || searchAdapter.getCount() == 0) {
				editSearch.requestFocus();
				imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
			}
			
			editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    			search();
		    			return true;
		    		}
		    		// Returning false for other actions leaves them to the default handling;
		    		// non-release builds show a toast.
		    		if(!BuildFlags.RELEASE) {
		    			Toast.makeText(getActivity(), "기본", Toast.LENGTH_LONG).show();
		    		}
		    		return false;
			    }
			});
		} else {
			layoutSearch.setVisibility(View.GONE);
			getActivity().findViewById(Ids.actionbar_menu).setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_back).setVisibility(View.INVISIBLE);
			getActivity().findViewById(Ids.actionbar_total_badge_layout).setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_title_sub).setVisibility(View.INVISIBLE);
			getActivity().findViewById(Ids.actionbar_title).setVisibility(View.VISIBLE);
			getActivity().findViewById(Ids.actionbar_search).setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		}
	}
	
	/**
	 * Starts a new search from the text field. Blank text gives a toast and no request. Otherwise
	 * the old results, paging and any running search are cleared, the keyword is stored, and the
	 * location checks run, ending in a first-page SearchLoadTask at the current location or, if
	 * the user refuses, at the fixed coordinates.
	 */
	private void search() {
		EditText editSearch = (EditText)rootView.findViewById(Ids.shop_search_layout).findViewById(Ids.edit_search);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(editSearch.getText().toString().trim().length() == 0) {
			Toast.makeText(getActivity(), "검색어를 입력해주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		rootView.findViewById(Ids.shop_search_empty_text).setVisibility(View.INVISIBLE);
		rootView.findViewById(Ids.shop_search_layout).setBackgroundColor(Color.argb(255, 164, 163, 163));
		searchListView.removeFooterView(footerView);
		searchListView.setOnScrollListener(null);
		if(searchAdapter != null) {
			searchAdapter.setShopsList(new ArrayList<ShopInfo>());
		}
		// A cancelled task never reaches onPostExecute, so the old query's results cannot land in
		// the new list; its spinner is hidden here.
		if(searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
			rootView.findViewById(Ids.progress_bar).setVisibility(View.GONE);
		}
		// Stored before any dialog so the searches started by the dialog callbacks use this
		// keyword.
		searchKeyword = editSearch.getText().toString().trim();
		
		if(BuildFlags.RELEASE) {
			MyApplication.getInstance().sendEvent("search", "from_shop", searchKeyword, (long)1);
		}
		
		// The dialog answer goes to onUserLocationApproval, which starts the search because the
		// search layout is showing.
		if(!MyApplication.isLocationApproved()) {
			AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치정보 사용동의", "'샘플앱'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?\n동의하지 않으실 경우, 서울 강남구 청담동 기준으로 검색됩니다.", "동의", "취소", 
					new AlertDialogHelper.DialogCallback() {
						@Override
						public void onCallbackForTwoButtonAlertDialog() {
							MyApplication.setLocationApproved(true);
							onUserLocationApproval(true);
						}
					}, new AlertDialogHelper.DialogCallback() {
						@Override
						public void onCallbackForTwoButtonAlertDialog() {
							onUserLocationApproval(false);
						}
					});
		} else {
			if(!MyApplication.hasLocationPermission()) {
				// request permission
				ActivityCompat.requestPermissions(getActivity(),	new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9003);
				// Without the permission no search starts; the request is sent and the method
				// returns.
				return;
			}
			if(LocationTracker.getInstance().locationSettingEnabled()) {
				LocationTracker.getInstance().start(true);
				rootView.findViewById(Ids.progress_bar).setVisibility(View.VISIBLE);
				
				searchTask = new SearchLoadTask();
				searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 1);
			} else {
				AlertDialogHelper.showDualCallbackAlert(getActivity(), "위치서비스 사용", "내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.\n허용하지 않으시면 서울 강남구 청담동 기준으로 검색됩니다.", "설정하기", "취소", 
						new AlertDialogHelper.DialogCallback() {
							@Override
							public void onCallbackForTwoButtonAlertDialog() {
								Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								getActivity().startActivity(intent);
							}
						}, new AlertDialogHelper.DialogCallback() {
							@Override
							public void onCallbackForTwoButtonAlertDialog() {
								onUserLocationSettingDenied();
							}
						});
			}
		}
	}
	
	/**
	 * Closes and drops the three adapters and cancels image requests for caller 6. Afterwards the
	 * append paths and posted runnables find null adapters and return without changing the lists.
	 */
	public void cleanUp() {
		if(brandAdapter != null) {
			brandAdapter.close();
			brandAdapter = null;
		}
		if(shopAdapter != null) {
			shopAdapter.close();
			shopAdapter = null;
		}
		if(searchAdapter != null) {
			searchAdapter.close();
			searchAdapter = null;
		}
		if(imageDownloader != null) {
			imageDownloader.cancelForCaller(6);
		}
	}

	public ImageDownloader2 getImageDownloaderMC() {
		return imageDownloader;
	}

	/**
	 * Null before the first onCreateView and after onDestroy.
	 */
	static ShopsFragment getInstance() {
		return instance;
	}
	
	/**
	 * Runs the brandsTask made in onCreateView, only when no shops load is pending. It needs
	 * onCreateView first, and each instance can be executed once, so it works once per view
	 * creation.
	 */
	static void startBrandsLoad() {
		if(shopsTask == null || shopsTask.getStatus() == AsyncTask.Status.FINISHED) {
			brandsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
	}
	
	/**
	 * True only for VISIBLE; unlike the != GONE test in onUserLocationApproval, INVISIBLE counts
	 * as hidden here.
	 */
	public boolean isSerchLayoutVisible() {
		if(rootView.findViewById(Ids.shop_search_layout).getVisibility() != View.VISIBLE) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Runs a search for keyword. toggleSearch flips the layout, so it ends up open only if it was
	 * closed at call time; the keyword is set and search() runs either way.
	 */
	public void onClickBannerShopSearch(String keyword) {
		View layoutSearch = rootView.findViewById(Ids.shop_search_layout);
		EditText editSearch = (EditText)layoutSearch.findViewById(Ids.edit_search);
		
		toggleSearch();
		editSearch.setText(keyword);
		search();
	}

	/**
	 * Turns the brand response into BitmapLoadTracker rows from the name, brand_id and logo_url
	 * fields, builds the adapter on the application context and lets BrandAdapterTask attach it. A
	 * null response shows a sync alert; a JSONException drops the whole list.
	 */
	private void showBrands(JSONArray brandData) {
		if(brandData == null) {
			AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
			return;
		}
		try {
			ArrayList<BitmapLoadTracker> brands = new ArrayList<BitmapLoadTracker>();
			for (int i = 0; i<brandData.length(); i++) {
				JSONObject jo = brandData.getJSONObject(i);
				brands.add(new BitmapLoadTracker(jo.getString("name"), jo.getInt("brand_id"), ApiClient.getImageUrl(jo.getString("logo_url"))));
			}
			brandAdapter = new BrandAdapter(getActivity().getApplicationContext(), layoutInflater, brands);
			if(brandAdapterTask == null) {
				brandAdapterTask = new BrandAdapterTask();
			}
			brandAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, brandData.length());
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
}
