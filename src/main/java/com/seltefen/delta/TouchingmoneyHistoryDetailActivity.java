/*
 * Shows the payment history of one card, page by page. onCreate shows a progress dialog and starts
 * HistoryLoadTask, which asks ApiClient for the card given by the "cardId" extra, starting at
 * historyItems.size(). The number of items already loaded therefore works as the paging offset.
 * parseHistories appends the parsed PaymentHistory entries and decides whether to keep a loading
 * footer and a scroll listener that starts the next task at the end of the list. It attaches the
 * adapter on the first page and notifies it on later ones. HistoryAdapter labels and colours each
 * row by its type.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyHistoryDetailActivity extends Activity {
	
	public class HistoryAdapter extends BaseAdapter {
	
		@Override
		public int getCount() {
			return historyItems.size();
		}
		
		@Override
		public PaymentHistory getItem(int position) {
			return historyItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Items are only ever appended, so the position stays a stable id for each row.
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.activity_touchingmoney_history_detail_list_item, parent, false);
			}
			((TextView)view.findViewById(R.id.history_text_time)).setText(getItem(position).getTime());
			StringBuilder shopBuilder = new StringBuilder();
			shopBuilder.append(getItem(position).getShopName());
			// The branch is added after a space only when it is non-empty, so shop "A" with branch
			// "B" becomes "A B".
			if (getItem(position).getBranchName().length() > 0) {
				shopBuilder.append(" ");
				shopBuilder.append(getItem(position).getBranchName());
			}
			((TextView)view.findViewById(R.id.history_text_shop_name)).setText(shopBuilder.toString());
			String headerText = "";
			int color = 0;
			// Types 1 and 4 are shown in blue, and types 2, 3 and 5 in red. Any other type keeps
			// the empty label and colour 0, which is fully transparent.
			switch (getItem(position).getType()) {
			case 1: // 1 충전
				headerText = "충전";
				color = getResources().getColor(R.color.touchingmoney_text_color_blue);
				break;
			case 2: //2 충전취소
				headerText = "충전취소";
				color = getResources().getColor(R.color.touchingmoney_text_color_red);
				break;
			case 3: //3 사용
				headerText = "사용";
				color = getResources().getColor(R.color.touchingmoney_text_color_red);
				break;
			case 4: //4 사용취소
				headerText = "사용취소";
				color = getResources().getColor(R.color.touchingmoney_text_color_blue);
				break;
			case 5: //5 환불
				headerText = "환불";
				color = getResources().getColor(R.color.touchingmoney_text_color_red);
				break;
			}
			((TextView)view.findViewById(R.id.history_text_current_header)).setText(headerText);
			((TextView)view.findViewById(R.id.history_text_current_header)).setTextColor(color);
			((TextView)view.findViewById(R.id.history_text_current)).setText(getItem(position).getAmount());
			((TextView)view.findViewById(R.id.history_text_current)).setTextColor(color);
			((TextView)view.findViewById(R.id.history_text_current)).setTypeface(MyApplication.getTypefaceMedium());
			((TextView)view.findViewById(R.id.history_text_balance)).setText(getItem(position).getBalance());
			return view;
		}
		
	}

	public class PaymentHistory {
		private int id;
		private int historyType;
		private String amount;
		private String balance;
		private String time;
		private String shopName;
		private String branchName;
		private boolean refundable;

		/**
		 * A JSONException stops at the failing field, so every later field keeps its default: null
		 * strings, 0 or false.
		 */
		public PaymentHistory(JSONObject json) {
			try {
				this.id = json.getInt("id");
				this.historyType = json.getInt("history_type");
				// "#,##0" groups thousands with commas, so 1234567 becomes "1,234,567" and 0
				// becomes "0".
				NumberFormat formatter = new DecimalFormat("#,##0");
				this.amount = formatter.format(json.getInt("amount"));
				this.balance = formatter.format(json.getInt("balance_at"));
				// The first 16 characters of created_at are reformatted. Year, month and day
				// become dot-separated, followed by a space and the hh:mm taken from characters
				// 11–15.
				String timeStr = json.getString("created_at").substring(0, 16); 
				this.time = timeStr.substring(0, 4) + "." + timeStr.substring(5, 7) + "." + timeStr.substring(8, 10) + " " + timeStr.substring(11, 16);
				this.shopName = json.getString("name_kor");
				this.branchName = json.getString("branch_name_kor");
				this.refundable = json.getBoolean("refund_or_not");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public String getAmount() {
			return amount;
		}
		
		public String getBalance() {
			return balance;
		}
		
		public String getBranchName() {
			return branchName;
		}
		
		public int getId() {
			return id;
		}
		
		public boolean getRefundable() {
			return refundable;
		}
		
		public String getShopName() {
			return shopName;
		}
		
		public String getTime() {
			return time;
		}

		public int getType() {
			return historyType;
		}

	}
	private class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = false;
		JSONObject response = null;

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A task cancelled before it runs skips the request.
			if (isCancelled()) {
				loadTask = null;
				return null;
			}
			try {
				// The offset equals the number of items already loaded, which is 0 on the first
				// call.
				response = ApiClient.getTouchingmoneyHistories(getIntent().getIntExtra("cardId", 0), historyItems.size());
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared before anything else so that onDestroy does not cancel a task
			// that has finished.
			loadTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (isCancelled()) {
				return;
			}
			
			if (!succeeded) {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyHistoryDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			
			if (response != null) {
				parseHistories(response);
			} else {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyHistoryDetailActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
		
	}
	ListView listView;
	HistoryAdapter adapter;

	private ArrayList<PaymentHistory> historyItems;
	private View footerView;
	private ProgressDialog progressDialog;
	private HistoryLoadTask loadTask;
	
	
	private void parseHistories(JSONObject response) {
		try {
			JSONArray itemsJson = response.getJSONArray("payment_histories");
			for (int i=0; i<itemsJson.length(); i++) {
				PaymentHistory item = new PaymentHistory(itemsJson.getJSONObject(i));
				historyItems.add(item);
			}
			
			// The footer is always removed first and added back only when more pages are expected,
			// so at most one copy is attached.
			listView.removeFooterView(footerView);
			// The scroll listener is installed when the loaded count reaches the response's
			// "offset". For example, an offset of 20 with 20 items loaded installs it, while 15
			// items clears it.
			if (historyItems.size() >= response.getInt("offset")) {
				// More pages may exist: load the next one when the list is scrolled to the end
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (listView.getAdapter() == null) { return; }
						// totalItemCount already counts the footer. With 20 items and one footer
						// the threshold is 21, so the load fires once the footer row comes into
						// view.
						if (firstVisibleItem + visibleItemCount < totalItemCount - 1 + listView.getFooterViewsCount()) { return; }
						// The listener is removed before the task starts, so scroll events during
						// the load cannot start a second task. parseHistories installs a new one
						// if needed.
						listView.setOnScrollListener(null);
						
						loadTask = new HistoryLoadTask();
						loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { }
				});
				listView.addFooterView(footerView);
			} else {
				listView.setOnScrollListener(null);
			}
			
			// The first page attaches the adapter. Later pages only notify it, which keeps the
			// scroll position.
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is created.
		setTheme(R.style.Theme_Touching_Main);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchingmoney_history_detail);
		
		findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView)findViewById(R.id.actionbar_title)).setText("이용내역");

		// The list must exist before the first task reads its size as the offset.
		historyItems = new ArrayList<PaymentHistory>();
		
		listView = (ListView)findViewById(android.R.id.list);
		listView.setDivider(null);
		
		adapter = new HistoryAdapter();
		footerView = getLayoutInflater().inflate(R.layout.alliancepoint_history_footerview, null);
		// The footer is inflated without a parent, and its top padding is tripled.
		footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop() * 3, footerView.getPaddingRight(), footerView.getPaddingBottom());
		
		progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();
		
		loadTask = new HistoryLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewHierarchy(findViewById(R.id.rootView));
				
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// cancel(true) may interrupt a request in progress. The cancelled task's onPostExecute
		// only dismisses the dialog.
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
