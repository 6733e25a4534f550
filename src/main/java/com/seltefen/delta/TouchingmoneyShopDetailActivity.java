/*
 * Shows one shop's payment products as a list under a header view. onCreate inflates the header
 * and loads the logo from the "shopLogoUrl" extra when one is given. It then shows a progress
 * dialog and starts ShopLoadTask with the "shopId" extra. bindShop fills the header, wires the map
 * button, parses "payment_products" into ShopProduct objects and attaches a new ProductAdapter.
 * Tapping a row calls openProduct, which opens TouchingmoneyProductDetailActivity. On back, if
 * that screen's static purchased flag is set and a non-zero "cardId" extra was given,
 * TouchingmoneyCardDetailActivity is opened for that card.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyShopDetailActivity extends Activity {

	private ProductAdapter adapter;
	/**
	 * Replaced as a whole in bindShop; the adapter reads this field directly rather than keeping
	 * its own copy.
	 */
	private ArrayList<ShopProduct> products = new ArrayList<ShopProduct>();
	private ListView listView;
	/**
	 * Added as a list header, so list positions are offset by the header count when rows are
	 * tapped.
	 */
	private View headerView;
	private ShopLoadTask shopTask;
	private ProgressDialog loadingDialog;

	/**
	 * Takes the shop id as its single parameter; its outcome handling mirrors the product screen's
	 * load task.
	 */
	private class ShopLoadTask extends AsyncTask<Integer, Void, Void> {
		boolean succeeded = false;
		JSONObject result = null;

		@Override
		protected Void doInBackground(Integer... params) {
			if (isCancelled()) {
				shopTask = null;
				return null;
			} else {
				try {
					result = ApiClient.getTouchingmoneyShopDetail(params[0]);

					succeeded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Cleared first so onDestroy does not cancel a task that has already finished.
			shopTask = null;

			if (isCancelled()) {
				return;
			}

			if (!succeeded) {
				AlertDialogHelper
						.showAlertAndFinish(
								TouchingmoneyShopDetailActivity.this,
								"",
								"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			if (result != null) {
				bindShop(result);
			} else {
				AlertDialogHelper.showAlertAndFinish(
						TouchingmoneyShopDetailActivity.this,
						"에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	/**
	 * The finally block dismisses the progress dialog on every path out: success, JSON error, or
	 * early return for an empty product list.
	 */
	private void bindShop(JSONObject result) {
		try {
			final JSONObject shopObject = result.getJSONObject("shop");

			((TextView) headerView.findViewById(AppResources.ViewIds.text_avl_shops))
					.setText("총 "
							+ shopObject.getInt("tmoney_avl_shops_count")
							+ "개 매장에서 사용 가능");

			// The logo is downloaded from the response only when the intent supplied no URL, so
			// exactly one of this call and the one in onCreate runs.
			if (getIntent().getStringExtra("shopLogoUrl") == null) {
				ImageView shopLogo = (ImageView) headerView
						.findViewById(AppResources.ViewIds.shop_logo);
				TouchingmoneyFragment.getImageLoader().download(shopObject.getString("msg_img_url"),
						shopLogo, 1);
			}

			headerView.findViewById(AppResources.ViewIds.btn_avl_shops).setVisibility(
					View.VISIBLE);

			headerView.findViewById(AppResources.ViewIds.btn_avl_shops)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(
									TouchingmoneyShopDetailActivity.this,
									BrandMapActivity.class);
							i.putExtra("is_touchingmoney_shop_map", true);
							// The map gets its name and id from the intent extras, not from the
							// response.
							i.putExtra("name", getIntent().getStringExtra(
									"detail"));
							i.putExtra("shop_id",
									getIntent().getIntExtra("shopId", 0));

							startActivity(i);

							if (AppResources.BuildInfo.RELEASE)
								MyApplication.getInstance().sendEvent(
										"open_map", "touchingmoney_shop_map",
										getIntent().getStringExtra("detail"),
										(long) 1);

						}
					});

			JSONArray rawProducts = result.getJSONArray("payment_products");

			// With no products the list keeps the adapter state left by onCreate.
			if (rawProducts.length() == 0)
				return;

			// Every entry is added even if its ShopProduct constructor hit a JSON error partway,
			// leaving that product with default fields.
			products = new ArrayList<ShopProduct>();
			for (int i = 0; i < rawProducts.length(); i++) {
				JSONObject rawProduct = rawProducts.getJSONObject(i);
				ShopProduct product = new ShopProduct(rawProduct);

				products.add(product);
			}

			adapter = new ProductAdapter();
			listView.setAdapter(adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.activity_touchingmoney_shop_detail);

		listView = (ListView) findViewById(AppResources.ViewIds.listview);
		listView.setDivider(null);
		// Inflated without a parent because addHeaderView attaches it to the list.
		headerView = getLayoutInflater().inflate(
				AppResources.LayoutRes.activity_touchingmoney_shop_detail_header,
				null, true);
		listView.addHeaderView(headerView);

		ImageView shopLogo = (ImageView) headerView
				.findViewById(AppResources.ViewIds.shop_logo);
		if (getIntent().getStringExtra("shopLogoUrl") != null)
			TouchingmoneyFragment.getImageLoader().download(
					getIntent().getStringExtra("shopLogoUrl"), shopLogo, 1);

		// The adapter created on the next line is not attached; bindShop attaches a fresh one once
		// products are parsed.
		listView.setAdapter(null);
		adapter = new ProductAdapter();

		((TextView) findViewById(AppResources.ViewIds.actionbar_title))
				.setText(getIntent().getStringExtra("detail"));

		// Tapping the title behaves like the back button.
		findViewById(AppResources.ViewIds.actionbar_title).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TouchingmoneyShopDetailActivity.this.onBackPressed();
					}
				});

		findViewById(AppResources.ViewIds.actionbar_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TouchingmoneyShopDetailActivity.this.onBackPressed();
					}
				});

		loadingDialog = new ProgressDialog(this,
				AppResources.TextResourceIds.TouchingProgressDialog);
		loadingDialog.setMessage("잠시만 기다려주세요...");
		loadingDialog.show();

		shopTask = new ShopLoadTask();
		shopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				getIntent().getIntExtra("shopId", 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(AppResources.ViewIds.rootView));

		// Dismissed so the dialog window is not left attached to a destroyed activity.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		if (shopTask != null && shopTask.getStatus() != AsyncTask.Status.FINISHED) {
			shopTask.cancel(true);
			shopTask = null;
		}
	}

	@Override
	public void onBackPressed() {
		// super runs first, so this screen is already finishing when the card detail screen is
		// started.
		super.onBackPressed();

		// purchased belongs to the product screen and is reset only in its onCreate, so it reports
		// whether a payment button was pressed on the last product opened.
		if (TouchingmoneyProductDetailActivity.purchased
				&& getIntent().getIntExtra("cardId", 0) != 0) {
			Intent intent = new Intent(TouchingmoneyShopDetailActivity.this,
					TouchingmoneyCardDetailActivity.class);
			intent.putExtra("cardId", getIntent().getIntExtra("cardId", 0));
			startActivity(intent);
		}

		overridePendingTransition(AppResources.AnimRes.multi_in_left,
				AppResources.AnimRes.multi_out_right);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 rather than throwing when products is null.
			if (products == null)
				return 0;

			return products.size();
		}

		@Override
		public ShopProduct getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			// ShopProduct does not override hashCode, so this id is identity-based and changes
			// when bindShop rebuilds the list.
			return products.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached only when a row is inflated; recycled rows keep it,
			// which works because the listener resolves its position from the tapped view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						AppResources.LayoutRes.touchingmoney_products_list_item, parent, false);
				convertView
						.findViewById(AppResources.ViewIds.product_item_layout).setOnClickListener(
								itemClickListener);
			}

			((TextView) convertView.findViewById(AppResources.ViewIds.text_price)).setText(getItem(
					position).getPrice());
			((TextView) convertView.findViewById(AppResources.ViewIds.text_price)).setTypeface(MyApplication.getTypefaceMedium());

			ArrayList<String> rewards = getItem(position).getRewards();

			// Reward titles are joined by newlines; visibility is set on both branches because a
			// recycled row may carry the previous row's state.
			if (rewards.size() > 0) {
				((TextView) convertView.findViewById(AppResources.ViewIds.text_reward)).setText(rewards
						.get(0));
				for (int i = 1; i < rewards.size(); i++) {
					((TextView) convertView.findViewById(AppResources.ViewIds.text_reward)).append("\n"
							+ rewards.get(i));
				}

				convertView.findViewById(AppResources.ViewIds.layout_reward).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(AppResources.ViewIds.layout_reward).setVisibility(
						View.GONE);
			}

			// Set both ways for the same reason, so a recycled row never keeps a stale sold-out
			// cover.
			if (getItem(position).isAvailable()) {
				convertView.findViewById(AppResources.ViewIds.cover_sold_out).setVisibility(
						View.GONE);
			} else {
				convertView.findViewById(AppResources.ViewIds.cover_sold_out).setVisibility(
						View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * With one header, tapping the first product row gives position 1, which becomes
		 * openProduct(0); rows at or past the footer start are ignored.
		 */
		private final OnClickListener itemClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView(v);

				if (listView.getFooterViewsCount() > 0) {
					if (position >= listView.getCount()
							- listView.getFooterViewsCount()) {
						return;
					}
				}

				openProduct(position - listView.getHeaderViewsCount());
			}
		};
	}

	/**
	 * position is an index into products, already adjusted for header rows.
	 */
	private void openProduct(int position) {
		ShopProduct product = products.get(position);

		Intent i = new Intent(getApplicationContext(),
				TouchingmoneyProductDetailActivity.class);
		i.putExtra("productId", product.getId());
		i.putExtra("isAvailable", product.isAvailable());
		// cardId is passed through unchanged, defaulting to 0 when absent.
		i.putExtra("cardId", getIntent().getIntExtra("cardId", 0));
		startActivity(i);

		overridePendingTransition(AppResources.AnimRes.multi_in_right,
				AppResources.AnimRes.multi_out_left);


		// The analytics label is the shop detail text and the product id joined by "-", e.g.
		// "Shop-12".
		if (AppResources.BuildInfo.RELEASE)
			MyApplication.getInstance().sendEvent("open_prepay_product",
					"from touchingmoney shop",
					getIntent().getStringExtra("detail") + "-"
							+ String.valueOf(product.getId()), (long) 1);
	}

	/**
	 * Parsed once from a product JSON object; the price is kept as a preformatted string so rows
	 * can show it directly.
	 */
	public class ShopProduct {
		private int id;
		private String price;
		private String significant;
		private String detail;
		private ArrayList<String> rewards;
		private boolean available;

		public ShopProduct(JSONObject product) {
			// On JSONException, fields parsed before the failing key keep their values, and the
			// rest keep Java defaults (0, null, false).
			try {
				this.id = product.getInt("id");
				DecimalFormat priceFormat = new DecimalFormat("#,##0");
				// 1200 becomes "1,200", with grouping and no decimals.
				this.price = priceFormat.format(product.getInt("price"));
				this.detail = product.getString("detail");
				this.significant = product.getString("significant");

				this.rewards = new ArrayList<String>();

				// getJSONArray requires "reward_titles" to be present, unlike the product screen,
				// which treats a missing array as empty.
				JSONArray rewards = product.getJSONArray("reward_titles");

				for (int i = 0; i < rewards.length(); i++) {
					this.rewards.add(rewards.getString(i));
				}

				this.available = product.getBoolean("is_available");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getDetail() {
			return detail;
		}

		public int getId() {
			return id;
		}

		public String getPrice() {
			return price;
		}

		public ArrayList<String> getRewards() {
			return rewards;
		}

		public String getSignificant() {
			return significant;
		}

		public boolean isAvailable() {
			return available;
		}
	}
}
