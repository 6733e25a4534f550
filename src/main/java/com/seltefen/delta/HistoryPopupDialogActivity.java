/*
 * Shows a shop's guide page and its point and stamp history on one screen with two tabs, and loads
 * both from a server call in the background. onCreate starts a HistoryLoadTask whose third
 * argument is 0, which marks the first request. Its result goes to bindGuideContent, which fills
 * the banner and policy text, turns the first page of logs into HistoryItem rows and attaches
 * HistoryAdapter to the list. Tapping the footer starts another task keyed by the last row's log
 * id, and that result goes to appendHistoryLogs. The items list, footerView and loadTask are
 * shared by these steps, and a non-null loadTask blocks a second page request until the running
 * one ends.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.SocketException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPopupDialogActivity extends Activity {

	/**
	 * Intent extra keys: SHOP_ID and BRANCH_ID are read in onCreate, SHOP_NAME titles the action
	 * bar, and IS_MENU_STAMP_CARD is passed along with each server request.
	 */
	public static final String SHOP_ID = "shopId";
	public static final String BRANCH_ID = "branchId";
	public static final String IS_MENU_STAMP_CARD = "is_menu_stamp_card";
	public static final String SHOP_NAME = "shopName";

	/**
	 * One row of the history list, built from a server log entry; its type code picks both the
	 * label and how the amount is signed.
	 */
	public class HistoryItem implements Comparable<HistoryItem> {
		/**
		 * If dateString does not parse, date keeps the moment of construction, because
		 * Calendar.getInstance returns the current time and setTime is skipped. The pattern
		 * expects a numeric zone offset such as +0900 after the seconds.
		 */
		public HistoryItem(int logId, String dateString, int type, int mile, int shopId, String branchName, int usingCoupon, String coupon_name_kor) {
			this.logId = logId;
			this.type = type;
			this.mile = mile;
			this.shopId = shopId;
			this.branchName = branchName;
			this.usingCoupon = usingCoupon;
			this.coupon_name_kor = coupon_name_kor;

			date = Calendar.getInstance();

			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			try {
				Date parsedDate = formatter.parse(dateString);
				date.setTime(parsedDate);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}

		}

		public String getBranchName() {
			return branchName;
		}

		public Calendar getDate() {
			return date;
		}

		public String getDateString() {
			// Two-digit fields, with the month shifted up from Calendar's zero-based value: March
			// 5 at 9:07 gives "03월 05일 09:07". The year is not shown.
			NumberFormat formatter = new DecimalFormat("00");
			return formatter.format(date.get(Calendar.MONTH) + 1) + "월 " + formatter.format(date.get(Calendar.DAY_OF_MONTH)) + "일 " + formatter.format(date.get(Calendar.HOUR_OF_DAY)) + ":" +
			formatter.format(date.get(Calendar.MINUTE));
		}

		public int getLogId() {
			return logId;
		}

		public int getMile() {
			return mile;
		}

		/**
		 * Starts from the plain formatted amount, so a type not listed below, such as 4, shows the
		 * value with its own sign. Gain types prefix "+". Loss types use "-" with the absolute
		 * value, so 300 and -300 both show "-300". Coupon types 5 and 12 show the coupon count
		 * instead, e.g. 2 gives "2개". Grouping adds commas, so 1500 under type 1 becomes "+1,500".
		 */
		public String getMileString() {
			NumberFormat formatter = new DecimalFormat("#,##0");

			String mileString = formatter.format(mile);
			switch (type) {

			case 1:
				// 적립
				mileString = "+" + formatter.format(mile);
				break;
			case 2:
				// 포인트적립
				mileString = "+" + formatter.format(mile);
				break;
			case 3:
				// 포인트사용
				mileString = formatter.format(mile);
				break;
			case 5:
				// 쿠폰 사용
				mileString = usingCoupon + "개";
				break;
			case 6:
				// 기간만료
				mileString = "-" + formatter.format(Math.abs(mile));
				break;
			case 8:
				// 스탬프적립취소
				mileString = "-" + formatter.format(Math.abs(mile));
				break;
			case 9:
				// 포인트적립취소
				mileString = "-" + formatter.format(Math.abs(mile));
				break;
			case 10:
				// 포인트사용취소
				mileString = "+" + formatter.format(mile);
				break;
			case 12:
				// 쿠폰 사용 취소
				mileString = usingCoupon + "개";
				break;
			case 31:
				// 앱가입선물
				mileString = "+" + formatter.format(mile);
				break;
			case 32:
				// 앱가입선물
				mileString = "+" + formatter.format(mile);
				break;
			case 41:
				// 스탬프소멸
				mileString = "-" + formatter.format(Math.abs(mile));
				break;
			case 42:
				// 포인트소멸
				mileString = "-" + formatter.format(Math.abs(mile));
				break;
			}
			return mileString;
		}

		public int getShopId() {
			return shopId;
		}

		public int getType() {
			return type;
		}

		/**
		 * Unknown types give an empty label. For types 1, 8 and 41, a non-empty menu_type name
		 * replaces the stamp wording, so coupon_name_kor must not be null; the callers fill it
		 * from optString.
		 */
		public String getTypeString() {
			String typeString = "";
			switch (type) {

			case 1:
				// 적립
				typeString = coupon_name_kor.length() > 0 ? (coupon_name_kor + "적립") : "스탬프적립";
				break;
			case 2:
				// 포인트적립
				typeString = "포인트적립";
				break;
			case 3:
				// 포인트사용
				typeString = "포인트사용";
				break;
			case 5:
				// 쿠폰 사용
				typeString = "쿠폰사용";
				break;
			case 6:
				// 기간만료
				typeString = "기간만료";
				break;
			case 8:
				// 스탬프적립취소
				typeString = coupon_name_kor.length() > 0 ? (coupon_name_kor + "적립취소") : "스탬프적립취소";
				break;
			case 9:
				// 포인트적립취소
				typeString = "포인트적립취소";
				break;
			case 10:
				// 포인트사용취소
				typeString = "포인트사용취소";
				break;
			case 12:
				// 쿠폰 사용 취소
				typeString = "쿠폰사용취소";
				break;
			case 31:
				// 앱가입선물
				typeString = "앱가입선물";
				break;
			case 32:
				// 앱가입선물
				typeString = "앱가입선물";
				break;
			case 41:
				// 스탬프소멸
				typeString = coupon_name_kor.length() > 0 ? (coupon_name_kor + "소멸") : "스탬프소멸";
				break;
			case 42:
				// 포인트소멸
				typeString = "포인트소멸";
				break;
			default:
				typeString = "";
				break;
			}
			return typeString;
		}

		/**
		 * Orders rows by their parsed date, oldest first.
		 */
		public int compareTo(HistoryItem another) {
			return date.compareTo(another.getDate());
		}

		private int logId;
		private Calendar date;
		private int type = 0;
		private int mile = 0;
		private int shopId;
		private String branchName;
		private int usingCoupon = 0;
		private String coupon_name_kor = "";
	}

	/**
	 * Reads rows from the outer items list, so changes there show up only after
	 * notifyDataSetChanged or setAdapter.
	 */
	public class HistoryAdapter extends BaseAdapter {

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public HistoryItem getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The row object's hashCode serves as the id.
			return items.get(position).hashCode();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled views are reused, so the code below sets both states of visibility,
				// background and padding, never only one, to clear what a previous row left
				// behind.
				convertView = getLayoutInflater().inflate(R.layout.activity_history_popup_dialog_list_item, parent, false);
			}

			TextView textDate = (TextView) convertView.findViewById(R.id.history_dialog_text_date);
			TextView textType = (TextView) convertView.findViewById(R.id.history_dialog_text_type);
			TextView textBranch = (TextView) convertView.findViewById(R.id.history_dialog_text_branch);
			TextView textMile = (TextView) convertView.findViewById(R.id.history_dialog_text_mile);

			textDate.setText(items.get(position).getDateString());
			textType.setText(items.get(position).getTypeString());
			textMile.setText(items.get(position).getMileString());
			textBranch.setText(items.get(position).getBranchName());

			// Hides the branch line when branch_name_kor was missing, since optString then yields
			// an empty string.
			if (items.get(position).getBranchName().length() > 0) {
				textBranch.setVisibility(View.VISIBLE);
			}
			else {
				textBranch.setVisibility(View.GONE);
			}

			// One shared listener serves all rows; it recovers the row index from the clicked
			// view's position.
			convertView.setOnClickListener(itemClickListener);

			// Alternating backgrounds: even positions are white, odd ones gray. The footer applies
			// the same rule using items.size() as its position.
			if (position % 2 == 0) {
				convertView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_white);
			}
			else {
				convertView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_gray);
			}

			int paddingTop = 0;
			int paddingBottom = 0;
			if (position == 0) {
				paddingTop = (int) getResources().getDimension(R.dimen.global_content_padding_side);
			}

			// The last row gets bottom padding and a hidden divider only when no footer follows
			// it; while the load-more footer is attached, the footer is the visual end.
			if ((position == getCount() - 1) && (listView.getFooterViewsCount() == 0)) {
				paddingBottom = (int) getResources().getDimension(R.dimen.global_content_padding_side);
				convertView.findViewById(R.id.history_bottom_line).setVisibility(View.INVISIBLE);
			}
			else {
				convertView.findViewById(R.id.history_bottom_line).setVisibility(View.VISIBLE);
			}

			convertView.setPadding(convertView.getPaddingLeft(), paddingTop, convertView.getPaddingRight(), paddingBottom);

			return convertView;
		}
	}

	/**
	 * Params are shopId, branchId and a log id: 0 asks for the guide content plus the first page,
	 * and any other value asks for the logs after that id.
	 */
	private class HistoryLoadTask extends AsyncTask<Integer, Void, Void> {

		JSONObject response = null;
		boolean succeeded = false;
		boolean is_menu_request = false;

		@Override
		protected Void doInBackground(Integer... params) {

			// Records which kind of request this is, so onPostExecute sends the response to
			// bindGuideContent or appendHistoryLogs.
			if(params[2] == 0){
				is_menu_request = true;
			} else {
				is_menu_request = false;
			}

			if (isCancelled()) {
				loadTask = null;
				return null;
			}

			try {
				// succeeded is set only if the call returns without throwing; the response may
				// still be null.
				response = ApiClient.postHomepageHistory(params[0], params[1],params[2], getIntent().getBooleanExtra(IS_MENU_STAMP_CARD, false));
				succeeded = true;
			}
			catch (SocketException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing loadTask here lets the footer start the next page request.
			loadTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The dialog was already dismissed above, so it cannot stay on screen even for a
			// cancelled task.
			if (isCancelled()) {
				return;
			}

			// A request that throws closes the screen after the alert. A null response without an
			// exception shows the server's message, and the screen stays open.
			if(!succeeded) {
				AlertDialogHelper.showAlertAndFinish(HistoryPopupDialogActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			if(response != null) {
				if(is_menu_request)
					bindGuideContent(response);
				else
					appendHistoryLogs(response);
			}
			else {
				// A failed page request brings back the footer's next button so the user can tap
				// again; the guide request has no footer yet at this point.
				if(!is_menu_request) {
					footerView.findViewById(R.id.history_dialog_next).setVisibility(View.VISIBLE);
					footerView.findViewById(R.id.history_dialog_progressbar).setVisibility(View.INVISIBLE);
				}
				AlertDialogHelper.showAlert(HistoryPopupDialogActivity.this, "에러", ApiClient.errorMessage);
			}

		}

	}

	@Override
	public void onBackPressed() {
		// Ends the screen with a slide out to the right, the reverse of the slide-in used when a
		// shop page opens.
		finish();
		overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_popup_dialog);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setDivider(null);

		adapter = new HistoryAdapter();

		((TextView) findViewById(R.id.actionbar_title)).setText(getIntent().getStringExtra(HistoryPopupDialogActivity.SHOP_NAME));
		// The title and the back arrow both go through onBackPressed, so both play the same exit
		// animation.
		findViewById(R.id.actionbar_title).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.actionbar_back).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		imageLoader = new ImageDownloader2(getApplicationContext());
		footerView = getLayoutInflater().inflate(R.layout.activity_history_popup_dialog_footer, null);

		findViewById(R.id.menu_button_guide).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Ignores taps on the tab already shown; tab 0 is the guide, and selectedTab
				// starts at 0 to match the initial layout.
				if (selectedTab == 0) { return; }
				selectedTab = 0;

				findViewById(R.id.menu_button_guide).setBackgroundResource(R.drawable.sub_menu_btn_on);
				findViewById(R.id.menu_button_history).setBackgroundResource(R.drawable.sub_menu_btn_off);
				((TextView) findViewById(R.id.submenu_guide_text)).setTextAppearance(MyApplication.getContext(), R.style.StoreTextMenuSelected);
				((TextView) findViewById(R.id.submenu_history_text)).setTextAppearance(MyApplication.getContext(), R.style.StoreTextMenu);

				findViewById(R.id.layout_guide).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_history).setVisibility(View.INVISIBLE);
			}
		});

		findViewById(R.id.menu_button_history).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (selectedTab == 1) { return; }
				selectedTab = 1;

				findViewById(R.id.menu_button_guide).setBackgroundResource(R.drawable.sub_menu_btn_off);
				findViewById(R.id.menu_button_history).setBackgroundResource(R.drawable.sub_menu_btn_on);
				((TextView) findViewById(R.id.submenu_guide_text)).setTextAppearance(MyApplication.getContext(), R.style.StoreTextMenu);
				((TextView) findViewById(R.id.submenu_history_text)).setTextAppearance(MyApplication.getContext(), R.style.StoreTextMenuSelected);

				findViewById(R.id.layout_guide).setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_history).setVisibility(View.VISIBLE);

			}
		});

		itemClickListener = new OnClickListener() {

			public void onClick(View v) {
				// Subtracting the header views turns the list position into an index into items.
				int index = listView.getPositionForView(v);
				index -= listView.getHeaderViewsCount();

				final int shopId = adapter.getItem(index).getShopId();

				// Opens a shop page only for a known shop that differs from the current one, and
				// only while MainActivity has an instance to build the intent from.
				if (shopId != 0 && shopId != HistoryPopupDialogActivity.this.shopId && MainActivity.getInstance() != null) {
					Intent commnadIntent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
					commnadIntent.putExtra(SHOP_ID, shopId);
					startActivity(commnadIntent);
					overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
				}
			}
		};

		// Stays up until the first task finishes; onPostExecute and onDestroy both dismiss it.
		progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();

		shopId = getIntent().getIntExtra(SHOP_ID, 0);
		branchId = getIntent().getIntExtra(BRANCH_ID, 0);

		loadTask = new HistoryLoadTask();
		// The first request runs on the thread-pool executor; later page requests use execute, the
		// serial default.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {
				shopId, branchId, 0 });
	}

	/**
	 * Adds one more page of logs to items. An empty page removes the footer, which stops further
	 * loading.
	 */
	private void appendHistoryLogs(JSONObject response) {
		try {
			JSONArray logs = response.getJSONArray("milelogs");
			if (logs.length() == 0) {
				listView.removeFooterView(footerView);
				return;
			}

			JSONObject log = null;
			int logId = 0;
			int type = 0;
			int mile = 0;
			int shopId = 0;
			int usingCoupon = 0;
			String timest = null;
			String branchName = null;
			String coupon_name_kor = "";

			for (int i = 0; i < logs.length(); ++i)
			{
				log = logs.getJSONObject(i);
				logId = log.getInt("log_id");
				type = log.getInt("log_type");
				mile = log.getInt("mile");
				timest = log.getString("timest");
				shopId = log.optInt("shop_id");
				branchName = log.optString("branch_name_kor");
				usingCoupon = log.optInt("using_coupon");
				coupon_name_kor = log.optString("menu_type");

				// A stamp entry that also used coupons yields two rows with the same log id: first
				// a coupon-use row of type 5 with amount 0, then the entry itself. Type 8 with
				// coupons likewise adds a type 12 row first. The original entry is added last in
				// each pass, so the last row carries the page's final log id, which keys the next
				// request.
				if (type == 1 && usingCoupon > 0) {
					HistoryItem item_c = new HistoryItem(logId, timest, 5, 0, shopId, branchName, usingCoupon, coupon_name_kor);
					this.items.add(item_c);
				}

				if (type == 8 && usingCoupon > 0) {
					HistoryItem item_c_cancel = new HistoryItem(logId, timest, 12, 0, shopId, branchName, usingCoupon, coupon_name_kor);
					this.items.add(item_c_cancel);
				}

				HistoryItem item = new HistoryItem(logId, timest, type, mile, shopId, branchName, usingCoupon, coupon_name_kor);
				this.items.add(item);
			}

			adapter.notifyDataSetChanged();

			// A page of at least 10 entries means more may follow, so the footer keeps its next
			// button; a shorter page is the end of the history.
			if (logs.length() >= 10) {
				footerView.findViewById(R.id.history_dialog_next).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.history_dialog_progressbar).setVisibility(View.INVISIBLE);

				// The footer sits at position items.size(), so it continues the row colour
				// pattern: after 12 rows it is white.
				if (items.size() % 2 == 0) {
					footerView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_white);
				}
				else {
					footerView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_gray);
				}

				footerView.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						if (loadTask != null) {
							return;
						}
						footerView.findViewById(R.id.history_dialog_next).setVisibility(View.INVISIBLE);
						footerView.findViewById(R.id.history_dialog_progressbar).setVisibility(View.VISIBLE);

						loadTask = new HistoryLoadTask();
						loadTask.execute(new Integer[] {
								HistoryPopupDialogActivity.this.shopId, branchId, adapter.getItem(adapter.getCount() - 1).getLogId() });
					}
				});
			}
			else {
				footerView.setOnClickListener(null);
				listView.removeFooterView(footerView);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the first response: banner, policy text, first page of logs and the footer, then
	 * attaches the adapter. It must run before appendHistoryLogs, because the footer and the
	 * adapter are set up here.
	 */
	private void bindGuideContent(JSONObject response) {
		try {
			// 상단 메인 이미지 내려받기
			String imgUrl = response.optString("main_img_url");
			if( imgUrl != null && imgUrl.length() > 0 ) {
				imageLoader.download(ApiClient.getImageUrl(imgUrl), (ImageView) findViewById(R.id.history_popup_banner), 1);
			}

			// 적립정책 설명 보기
			String guideText = response.optString("mile_policy");

			// The policy text marks emphasis between "&#" and "#&". Each marked stretch is
			// enlarged and bolded, and then the markers are removed.
			SpannableStringBuilder sb = new SpannableStringBuilder(guideText);
			
			int found = 0;
			int tag_s_pos = 0;
			int tag_e_pos = 0;
			ArrayList<Integer> indexList = new ArrayList<Integer>();
			try{
				while( found < guideText.length() && (tag_s_pos=guideText.indexOf("&#", found)) >= 0 ) {
					tag_s_pos = guideText.indexOf("&#", found);
					tag_e_pos = guideText.indexOf("#&", found);
					if( tag_e_pos < 0 ) break;
					
					// The next search starts just after the first character of the closing marker.
					found = tag_e_pos + 1;

					// &# ~ #& 구간의 글자크기 및 진하게 설정
					sb.setSpan(new RelativeSizeSpan(1.1f), tag_s_pos, tag_e_pos+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new StyleSpan(Typeface.BOLD), tag_s_pos, tag_e_pos+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					indexList.add(tag_s_pos);
					indexList.add(tag_e_pos);
				}

				// For "a&#Bold#&c", the loop records 1 and 7 and spans 1 to 8. Deleting two
				// characters at 7 and then at 1 leaves "aBoldc", with the span over "Bold".
				// Deleting from the back keeps each earlier index valid, and the builder shifts
				// the spans as text is removed.
				ArrayList<Integer> copyIndexList = new ArrayList<Integer>();
				
				// 정책 문구 내 에디터 tag(&# 와 #&) 삭제 처리 루틴, 뒤에서부터 삭제
				int nIndexCount = indexList.size();
				if( nIndexCount > 0 )
				{
					copyIndexList.addAll(indexList);
					
					Collections.reverse(copyIndexList);
					for ( Integer iIndex : copyIndexList) {
						sb.delete(iIndex, iIndex+2);
					}
				}

				((TextView) findViewById(R.id.history_dialog_guide_text)).setText(sb);
			}catch(Exception e){
				// Any failure while styling falls back to the raw text, markers included.
				e.printStackTrace();
				((TextView) findViewById(R.id.history_dialog_guide_text)).setText(guideText);
			}
			
			// http 및 전화번호 자동링크
			Linkify.addLinks((TextView) findViewById(R.id.history_dialog_guide_text), Patterns.WEB_URL, null, new app.res.HttpLinkFilter(), null);
			// Phone numbers shaped like 12-345-6789 or 1234-5678 become tel: links; web addresses
			// are linked first, with HttpLinkFilter applied.
			Linkify.addLinks((TextView)findViewById(R.id.history_dialog_guide_text), Pattern.compile("\\d{2,3}-\\d{3,4}-\\d{4}|\\d{3,4}-\\d{4}"), "tel:");


			JSONArray logs = response.getJSONArray("milelogs");

			JSONObject log = null;
			int logId = 0;
			int type = 0;
			int mile = 0;
			int shopId = 0;
			int usingCoupon = 0;
			String timest = null;
			String branchName = null;
			String coupon_name_kor = "";

			for (int i = 0; i < logs.length(); ++i)
			{
				log = logs.getJSONObject(i);
				logId = log.getInt("log_id");
				type = log.getInt("log_type");
				mile = log.getInt("mile");
				timest = log.getString("timest");
				shopId = log.optInt("shop_id");
				branchName = log.optString("branch_name_kor");
				usingCoupon = log.optInt("using_coupon");
				coupon_name_kor = log.optString("menu_type");

				if (type == 1 && usingCoupon > 0) {
					HistoryItem item_c = new HistoryItem(logId, timest, 5, 0, shopId, branchName, usingCoupon, coupon_name_kor);
					this.items.add(item_c);
				}

				if (type == 8 && usingCoupon > 0) {
					HistoryItem item_c_cancel = new HistoryItem(logId, timest, 12, 0, shopId, branchName, usingCoupon, coupon_name_kor);
					this.items.add(item_c_cancel);
				}

				HistoryItem item = new HistoryItem(logId, timest, type, mile, shopId, branchName, usingCoupon, coupon_name_kor);
				this.items.add(item);
			}

			// Same page rule as appendHistoryLogs, except that this is where the footer is first
			// added to the list, before the adapter is attached below.
			if (logs.length() >= 10) {
				listView.addFooterView(footerView);
				footerView.findViewById(R.id.history_dialog_next).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.history_dialog_progressbar).setVisibility(View.INVISIBLE);

				if (items.size() % 2 == 0) {
					footerView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_white);
				}
				else {
					footerView.findViewById(R.id.history_layout).setBackgroundResource(R.drawable.history_bg_gray);
				}

				footerView.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						if (loadTask != null) {
							return;
						}
						footerView.findViewById(R.id.history_dialog_next).setVisibility(View.INVISIBLE);
						footerView.findViewById(R.id.history_dialog_progressbar).setVisibility(View.VISIBLE);

						loadTask = new HistoryLoadTask();
						loadTask.execute(new Integer[] {
								HistoryPopupDialogActivity.this.shopId, branchId, adapter.getItem(adapter.getCount() - 1).getLogId() });
					}
				});
			}
			else {
				// 더 불러올 row가 없을 경우 footer도 제거
				footerView.setOnClickListener(null);
				listView.removeFooterView(footerView);
			}

			// The adapter is attached only here, so the list stays empty until the first response
			// is bound.
			listView.setAdapter(adapter);


		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// ListView counts the footer as well, but the footer exists only with 10 or more logs, so
		// zero here means no logs arrived or parsing stopped before setAdapter.
		if (listView.getCount() == 0)
		{
			findViewById(R.id.history_dialog_empty_text).setVisibility(View.VISIBLE);
		}

		// The spinner is hidden even after a JSON error.
		findViewById(R.id.history_dialog_spinner).setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(R.id.rootView));
		
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Cancelling keeps onPostExecute from running against this destroyed screen; AsyncTask
		// calls onCancelled instead.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// imageLoader is static and is reassigned in each onCreate; this screen clears its cache
		// when it is destroyed.
		if(imageLoader != null)
			imageLoader.clearCache();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	private int shopId;
	private int branchId;

	private ProgressDialog progressDialog;
	private ListView listView;
	private HistoryAdapter adapter;
	/**
	 * Rows in display order, shared by the adapter and both binders; in this code it only grows
	 * while the screen lives.
	 */
	private ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
	/**
	 * Non-null while a request is pending; the footer checks it so that loads do not overlap.
	 */
	private HistoryLoadTask loadTask;
	private View footerView;
	private OnClickListener itemClickListener;
	private static ImageDownloader2 imageLoader;

	private int selectedTab = 0;
}
