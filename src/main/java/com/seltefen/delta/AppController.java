/*
 * Shows the user's membership cards in a RecyclerView, first from the local database and then from
 * a server refresh. A refresh runs PostCardsDataTask to fetch JSON. saveCardsFromJson writes each
 * card to the database, reads the valid ones back, queues image predownloads and sets how many
 * bitmaps to wait for. CardListLoadTask then waits for those bitmaps before it builds or updates
 * the adapter. Static fields (instance, refreshLayout, both tasks, the loading flag) let static
 * entry points such as refreshCards reach the live fragment, so onCreateView must run before them
 * and onDestroy clears them. Shop scroll requests made during loading stay pending until the list
 * is shown.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.seltefen.delta.AppResources.BuildFlags;
import app.res.ColorRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.MileEntry;
import com.seltefen.delta.AppResources.StyleRes;

@SuppressWarnings("deprecation")
public class AppController extends Fragment implements AlertDialogHelper.DialogCallback {
	
	/**
	 * Disk cache name passed to the stamp image downloader.
	 */
	public static final String DISK_CACHE_NAME_FOR_STAMP = "touching.cards.stamp";
	
	/**
	 * loading is set in onCreateView and refreshCards and cleared when a fetch fails or
	 * CardListLoadTask finishes; the selectCardByShop methods defer scrolling while it is true.
	 * cardsLoaded is set once a loaded list has been shown.
	 */
	static boolean loading, cardsLoaded;
	/**
	 * Set when a fetch starts; CardListLoadTask holds the list back until 1200 ms after this time.
	 */
	private long loadStartTime;
	
	/**
	 * Set in onCreateView and cleared in onDestroy; refreshCards and startCardListLoadTask
	 * dereference it, so they need a live fragment.
	 */
	private static AppController instance;
	private View rootView;
	private static SwipeRefreshLayout refreshLayout;
	private static PostCardsDataTask postCardsTask;
	private static CardListLoadTask cardListLoadTask;
	
	private ProgressDialog progressDialog;
	private ImageView timelineView;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private CardListAdapter cardsAdapter;
	/**
	 * -1 means no archive pending; otherwise the adapter position that ArchiveCardTask sends and
	 * deletes.
	 */
	private int pendingArchivePosition = -1;
	/**
	 * -1 and null mean no scroll request is waiting; each is cleared once it is handled.
	 */
	private int pendingShopId = -1;
	private String pendingShopName;

	// ================================================================
	
	static CardImageDownloader cardCache, stampCache;
	
	/**
	 * Created lazily and shared statically; cleanUp releases it and sets it to null, so the next
	 * call builds a fresh one.
	 */
	static CardImageDownloader getCardCache() {
		if (cardCache == null)
			cardCache = new CardImageDownloader(MyApplication.getContext(), "touching.cards", 104857600, null);
		return cardCache;
	}
	
	/**
	 * Same lazy pattern as getCardCache, but with a smaller size argument and its own disk cache
	 * name.
	 */
	static CardImageDownloader getStampCache() {
		if (stampCache == null)
			stampCache = new CardImageDownloader(MyApplication.getContext(), DISK_CACHE_NAME_FOR_STAMP, 4194304, null);
		return stampCache;
	}
	
	private CardListLoadTask createCardListLoadTask() {
		return new CardListLoadTask();
	}
	
	/**
	 * Shows valid cards from the database without a network call. The lock on this is the same one
	 * saveCardsFromJson holds, so the two never use the database at once. The bitmap count is
	 * zeroed because nothing is being downloaded. Returns false on an empty table so onCreateView
	 * can fetch instead.
	 */
	private boolean showCachedCards() {
		ArrayList<CardData> cardList = new ArrayList<>();
		synchronized(this) {
			CardDbAdapter db = new CardDbAdapter(MyApplication.getContext()).open();
			loadCardsFromDatabase(db, cardList);
			db.close();
		}
		CardData.setBitmapCountToLoad(0);
		if (cardList.size() == 0) return false;
		
		cardsAdapter = new CardListAdapter(cardList);
		cardsAdapter.addFooter(); recyclerView.setAdapter(cardsAdapter);
		timelineView.setVisibility(View.VISIBLE);
		// The action bar counter leaves out the Touching card.
		setCardListCounter(cardsAdapter.getCountExceptTouchingCard());
		rootView.findViewById(IdRes.card_refreshing_text).setVisibility(View.GONE);
		return true;
	}
	
	/**
	 * Linear search for the first card with the requested shop id; on a match the loop leaves
	 * position pointing at it. The request is cleared before scrolling, so it runs only once. The
	 * 100 dp offset becomes pixels through the display density, e.g. density 3 gives 300 px. With
	 * no match an alert with a bold span is shown.
	 */
	private void scrollToPendingShopId() {
		if (pendingShopId == -1) return;
		boolean shopFound = false;
		
		ArrayList<CardData> currentCardList = cardsAdapter.getCardList();
		int position;
		for (position = 0; position < currentCardList.size(); position++) {
			CardData card = currentCardList.get(position);
			if (card.getShopId() == pendingShopId) {
				shopFound = true;
				break;
			}
		}
		pendingShopId = -1;
		if (shopFound) {
			layoutManager.scrollToPositionWithOffset(position, (int)(100 * MyApplication.getDisplayMetrics2().density));
		} else {
			Spannable message = new SpannableString("멤버십카드를 찾을 수 없습니다. 카드가 숨겨진 상태일 경우, 메뉴>설정>멤버십카드관리에서 되돌릴 수 있습니다.");
			message.setSpan(new StyleSpan(Typeface.BOLD), 34, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			AlertDialogHelper.showAlert(getActivity(), null, message);
		}
	}
	
	/**
	 * Same flow as scrollToPendingShopId, but matches the first card whose Korean name starts with
	 * the requested text.
	 */
	private void scrollToPendingShopName() {
		if (pendingShopName == null) return;
		boolean shopFound = false;
		
		ArrayList<CardData> currentCardList = cardsAdapter.getCardList();
		int position;
		for (position = 0; position < currentCardList.size(); position++) {
			CardData card = currentCardList.get(position);
			if (card.getNameKor().startsWith(pendingShopName)) {
				shopFound = true;
				break;
			}
		}
		pendingShopName = null;
		if (shopFound) {
			layoutManager.scrollToPositionWithOffset(position, (int)(100 * MyApplication.getDisplayMetrics2().density));
		} else {
			Spannable message = new SpannableString("멤버십카드를 찾을 수 없습니다. 카드가 숨겨진 상태일 경우, 메뉴>설정>멤버십카드관리에서 되돌릴 수 있습니다.");
			message.setSpan(new StyleSpan(Typeface.BOLD), 34, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			AlertDialogHelper.showAlert(getActivity(), null, message);
		}
	}
	
	// ================================================================
	
	static void refreshCards() {
		// Shows the spinner and marks loading. An unfinished earlier fetch is cancelled, so its
		// onPostExecute returns early and only the newest result is saved. A new task is created
		// each time because an AsyncTask can run only once. The thread pool keeps it from queueing
		// behind serial tasks.
		refreshLayout.setRefreshing(true);
		loading = true;
		if (postCardsTask != null && postCardsTask.getStatus() != AsyncTask.Status.FINISHED)
			postCardsTask.cancel(true);
		postCardsTask = instance.getPostCardsDataTask();
		postCardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Builds CardData objects from every database row in cursor order. Up to four recent mileage
	 * entries come from the last_point columns, and an entry whose mile is 0 is skipped: if entry
	 * 2 is 0 and entry 3 is 50, the list holds entries 1 and 3.
	 */
	private void loadCardsFromDatabase(CardDbAdapter db, ArrayList list) {
		ArrayList<MileEntry> lastRecords;
		
		Cursor cursor = db.fetchALLAcount();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Rows with card_valid of 0 are stored but never shown.
				if (cursor.getInt(cursor.getColumnIndex("card_valid")) == 0) continue;
				int card_id = cursor.getInt(cursor.getColumnIndex("id"));
				int shop_id = cursor.getInt(cursor.getColumnIndex("shop_id"));
				lastRecords = new ArrayList<MileEntry>();
				int last_point_1_mile = cursor.getInt(cursor.getColumnIndex("last_point_1_mile"));
				String last_point_1_date = cursor.getString(cursor.getColumnIndex("last_point_1_date"));
				if (last_point_1_mile != 0) lastRecords.add(new MileEntry(last_point_1_mile, last_point_1_date));
				int last_point_2_mile = cursor.getInt(cursor.getColumnIndex("last_point_2_mile"));
				String last_point_2_date = cursor.getString(cursor.getColumnIndex("last_point_2_date"));
				if (last_point_2_mile != 0) lastRecords.add(new MileEntry(last_point_2_mile, last_point_2_date));
				int last_point_3_mile = cursor.getInt(cursor.getColumnIndex("last_point_3_mile"));
				String last_point_3_date = cursor.getString(cursor.getColumnIndex("last_point_3_date"));
				if (last_point_3_mile != 0) lastRecords.add(new MileEntry(last_point_3_mile, last_point_3_date));
				int last_point_4_mile = cursor.getInt(cursor.getColumnIndex("last_point_4_mile"));
				String last_point_4_date = cursor.getString(cursor.getColumnIndex("last_point_4_date"));
				if (last_point_4_mile != 0) lastRecords.add(new MileEntry(last_point_4_mile, last_point_4_date));
				
				TouchingCard tcard = null;
				// Only rows whose English name is exactly "Touching" get a TouchingCard, and that
				// row's shop id is recorded app-wide; tcard stays null for every other card.
				if (cursor.getString(cursor.getColumnIndex("name_eng"))
					.equals("Touching")) {
					tcard = new TouchingCard(
						cursor.getString(cursor.getColumnIndex("touching_card_name_kor")),
						cursor.getString(cursor.getColumnIndex("touching_card_name_eng")),
						cursor.getString(cursor.getColumnIndex("touching_card_branch_kor")),
						cursor.getString(cursor.getColumnIndex("touching_card_branch_eng")),
						cursor.getInt(cursor.getColumnIndex("touching_card_total_cards")),
						cursor.getInt(cursor.getColumnIndex("touching_card_touching_count")),
						cursor.getInt(cursor.getColumnIndex("touching_card_touching_count_at_shop"))
					);
					MyApplication.setTouchingShopId(shop_id);
				}
				
				CardData cardData = new CardData(
					card_id, shop_id,
					cursor.getInt(cursor.getColumnIndex("branch_id")),
					cursor.getInt(cursor.getColumnIndex("brand_id_for_home_button")),
					cursor.getString(cursor.getColumnIndex("name_kor")),
					cursor.getString(cursor.getColumnIndex("name_eng")),
					cursor.getString(cursor.getColumnIndex("branch_name_kor")),
					cursor.getInt(cursor.getColumnIndex("biztype_id")),
					cursor.getInt(cursor.getColumnIndex("mile_mode")),
					cursor.getInt(cursor.getColumnIndex("max_mile")),
					cursor.getInt(cursor.getColumnIndex("mile_code")),
					cursor.getString(cursor.getColumnIndex("mile_code_menu")),
					cursor.getInt(cursor.getColumnIndex("current_mile")),
					cursor.getInt(cursor.getColumnIndex("last_mile")),
					cursor.getInt(cursor.getColumnIndex("total_mile")),
					cursor.getString(cursor.getColumnIndex("customer_type")),
					cursor.getString(cursor.getColumnIndex("current_mile_field")),
					cursor.getString(cursor.getColumnIndex("first_key")),
					cursor.getString(cursor.getColumnIndex("first_value")),
					cursor.getString(cursor.getColumnIndex("image_front")),
					cursor.getString(cursor.getColumnIndex("image_back")),
					cursor.getString(cursor.getColumnIndex("stamp_img_url")),
					cursor.getString(cursor.getColumnIndex("custom_stamp_img_url")),
					cursor.getString(cursor.getColumnIndex("bar_rgb")),
					cursor.getString(cursor.getColumnIndex("valid_date")),
					cursor.getString(cursor.getColumnIndex("last_date")),
					cursor.getString(cursor.getColumnIndex("mts")),
					cursor.getString(cursor.getColumnIndex("sts")),
					lastRecords,
					cursor.getInt(cursor.getColumnIndex("is_alliancepoint_shop")),
					cursor.getInt(cursor.getColumnIndex("is_touchingmoney_shop")),
					tcard);
				list.add(cardData);
			}
		}
		cursor.close();
	}
	
	/**
	 * Hiding the initial text leaves the refreshing text as it is; showing it also hides the
	 * refreshing text.
	 */
	private void setInitialTextVisible(boolean visible) {
		if (visible) {
			rootView.findViewById(IdRes.card_initial_text).setVisibility(View.VISIBLE);
			rootView.findViewById(IdRes.card_refreshing_text).setVisibility(View.GONE);
		} else {
			rootView.findViewById(IdRes.card_initial_text).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows only one timeout alert until MainActivity.noticeDisabled is reset. The flag is set
	 * before the alert, so later timeouts return at once. Release builds also send an analytics
	 * event with value 1.
	 */
	static synchronized void reportImageDownloadTimeout(String errorTitle, String errorMessage, String imgPath, String srcUrl) {
		if (MainActivity.noticeDisabled) return;
		MainActivity.noticeDisabled = true;
		if (BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("image_download_timeout", imgPath, srcUrl, 1L);
		AlertDialogHelper.showAlert(MainActivity.getInstance(), errorTitle, errorMessage);
	}
	
	/**
	 * Runs on the main thread from PostCardsDataTask.onPostExecute. A card missing any key read
	 * with get* throws JSONException, which is logged, and that card is skipped while the rest are
	 * still written. Keys read with opt* fall back to 0, an empty string or false instead.
	 */
	private void saveCardsFromJson(final JSONArray all_cards_data){
		JSONArray last4;
		ArrayList<MileEntry> lastRecords;
		ArrayList<CardData> cardList = new ArrayList<>();
		synchronized(this) {
			CardDbAdapter db = new CardDbAdapter(MyApplication.getContext()).open();
			for (int i = 0; i < all_cards_data.length(); i++) {
				try {
					final JSONObject card_data = all_cards_data.getJSONObject(i);
					last4 = card_data.getJSONArray("last_4records");
					lastRecords = new ArrayList<MileEntry>();
					for (int j = 0; j < last4.length(); j++) {
						lastRecords.add(new MileEntry(last4.getJSONObject(j).getInt("mile"),
							last4.getJSONObject(j).getString("timest")));
					}
					String tc_name_kor = "", tc_name_eng = "", tc_branch_kor = "", tc_branch_eng = "";
					int tc_total_cards = 0, tc_touching_count = 0, tc_touching_count_at_shop = 0;
					int last_mile;
					// Fields read before a missing one keep their values. If last_mile is also
					// missing, the inner getInt throws to the outer catch and the whole card is
					// skipped.
					try { // card may come without complete touching_card_info
						JSONObject tc_data = card_data.getJSONObject("touching_card_info");
						tc_name_kor = tc_data.getString("name_kor");
						tc_name_eng = tc_data.getString("name_eng");
						tc_branch_kor = tc_data.getString("branch_name_kor");
						tc_branch_eng = tc_data.getString("branch_name_eng");
						tc_total_cards = tc_data.getInt("total_milecards");
						tc_touching_count = tc_data.getInt("total_touching");
						tc_touching_count_at_shop = tc_data.getInt("total_touching_at_shop");
						// last mile is stored only for cards without complete touching card info
						last_mile = 0;
					} catch (JSONException e1){
						last_mile = card_data.getInt("last_mile");
					}
					
					String custom_stamp_img_url;
					try { custom_stamp_img_url = card_data.getString("custom_stamp_img_url"); }
					catch (JSONException e) { custom_stamp_img_url = ""; }
					String mile_code_menu = "";
					try {
						// optJSONObject gives null when the key is missing or not an object;
						// toString on null then throws, which leaves mile_code_menu empty.
						mile_code_menu = card_data.optJSONObject("mile_code_menu").toString();
					} catch (NullPointerException e) {
						// no mile_code_menu object, keep it empty
					}
					
					int card_id = card_data.getInt("id");
					int shop_id = card_data.getInt("shop_id");
					int branch_id = card_data.getInt("branch_id");
					int brand_id_for_home_button = card_data.optInt("brand_id_for_home_button");
					String name_kor = card_data.getString("name_kor");
					String name_eng = card_data.getString("name_eng");
					String branch_name_kor = card_data.getString("branch_name_kor");
					int biztype_id = card_data.getInt("biztype_id");
					int mile_mode = card_data.getInt("mile_mode");
					int max_mile = card_data.getInt("max_mile");
					int mile_code = card_data.optInt("mile_code");
					int current_mile = card_data.getInt("current_mile");
					int total_mile = card_data.optInt("total_mile");
					String customer_type = card_data.optString("customer_type");
					String current_mile_field = card_data.optString("current_mile_field");
					String first_key = card_data.optString("first_key");
					String first_value = card_data.optString("first_value");
					// Front, back and custom stamp URLs go through ApiClient.getImageUrl, but
					// stamp_img_url is stored exactly as received.
					String img_front = ApiClient.getImageUrl(card_data.getString("front_img_url"));
					String img_back = ApiClient.getImageUrl(card_data.getString("back_img_url"));
					String stamp_img_url = card_data.getString("stamp_img_url");
					String img_custom_stamp = ApiClient.getImageUrl(custom_stamp_img_url);
					String bar_rgb = card_data.optString("bar_rgb");
					String valid_until = card_data.getString("valid_until");
					String timest = card_data.getString("timest");
					String mts = card_data.getString("mts");
					String sts = card_data.getString("sts");
					int card_valid = card_data.getInt("card_valid");
					boolean is_partner_shop = card_data.optBoolean("is_partner_shop");
					boolean is_payment_shop = card_data.optBoolean("is_payment_shop");
					
					db.replaceRow(card_id, shop_id, branch_id, brand_id_for_home_button,
						name_kor, name_eng, branch_name_kor, biztype_id, mile_mode, max_mile, mile_code, mile_code_menu, current_mile, last_mile, total_mile,
						customer_type, current_mile_field, first_key, first_value, img_front, img_back, stamp_img_url, img_custom_stamp, bar_rgb,
						valid_until, timest, mts, sts, card_valid, lastRecords, is_partner_shop ? 1 : 0, is_payment_shop ? 1 : 0,
						tc_name_kor, tc_name_eng, tc_branch_kor, tc_branch_eng,
						tc_total_cards, tc_touching_count, tc_touching_count_at_shop
					);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reading back inside the same lock means the list holds only rows with card_valid
			// set, in database order.
			loadCardsFromDatabase(db, cardList);
			db.close();
		}

		CardData.resetBitmapCounts();
		// First load: every card is predownloaded, and two bitmaps are expected per card, so 5
		// cards give a count of 10.
		if (cardsAdapter == null) {
			// initial setup
			for (CardData card : cardList) {
				getCardCache().preDownloadCard(card);
			}
			CardData.setBitmapCountToLoad(2*cardList.size());
		} else {
			// Later refresh: only new cards, or cards whose front or back URL changed, are
			// predownloaded. contains and indexOf rely on CardData.equals. One changed card plus
			// one new card gives a count of 4, and unchanged cards add nothing.
			ArrayList<CardData> currentCardList = cardsAdapter.getCardList();
			int imageChangedCardCount = 0;
			for (CardData card : cardList) {
				if (currentCardList.contains(card)) {
					CardData previousCard = currentCardList.get(currentCardList.indexOf(card));
					if (!previousCard.getImageFront().equals(card.getImageFront()) || !previousCard.getImageBack().equals(card.getImageBack())) {
						// Image URL has changed since last load!
						imageChangedCardCount++;
						getCardCache().preDownloadCard(card);
					}
				} else {
					// New card
					imageChangedCardCount++;
					getCardCache().preDownloadCard(card);
				}
			}
			CardData.setBitmapCountToLoad(2*imageChangedCardCount);
		}
		startCardListLoadTask(cardList);
	}
	
	static void startCardListLoadTask(ArrayList cardList) {
		// An unfinished earlier load task is cancelled so that its onPostExecute cannot apply an
		// older list over this one.
		if (cardListLoadTask != null && cardListLoadTask.getStatus() != AsyncTask.Status.FINISHED)
			cardListLoadTask.cancel(true);
		cardListLoadTask = instance.createCardListLoadTask();
		cardListLoadTask.setCards(cardList);
		cardListLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// ================================================================
	
	public static AppController getInstance() {
		return instance;
	}
	
	public void archiveCard(int position) {
		CardData card = cardsAdapter.getCardList().get(position);
		// The Touching card cannot be archived, so only an alert is shown.
		if (card.getTouchingCard() != null) {
			AlertDialogHelper.showAlert(getActivity(), "멤버십카드 숨기기",
				"터칭카드는 멤버십과 무관하게 터칭에 관한 기본정보를 제공하기 위한 카드로서, 숨기실 수 없습니다.");
			return;
		}
		String message = "멤버십카드를 숨기면 목록에서 보이지 않게되며, 해당 브랜드로부터 푸시 알림 및 프로모션 쿠폰을 받을 수 없습니다.\n숨겨진 카드는 메뉴>설정>멤버십카드관리에서 다시 되돌릴 수 있습니다.\n\n" +
			card.getNameKor() + " 카드를 숨기시겠습니까?";
		Spannable message2 = new SpannableString(message);
		// Bolds 13 characters starting at the first occurrence of "메뉴" in the message.
		message2.setSpan(new StyleSpan(Typeface.BOLD),
			message.indexOf("메뉴"), message.indexOf("메뉴") + 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlertDialogHelper.showConfirmAlert(getActivity(), "멤버십카드 숨기기", message2, "숨기기", "취소", this);
		// Stored for ArchiveCardTask, which starts only when the user confirms through
		// onCallbackForTwoButtonAlertDialog.
		pendingArchivePosition = position;
	}
	
	/**
	 * Releases both image caches and recycles each card's bitmap. With cardsAdapter null, the next
	 * saveCardsFromJson takes the first-load path and predownloads every card.
	 */
	public void cleanUp() {
		if (cardCache != null) {
			cardCache.release();
			cardCache = null;
		}
		if (stampCache != null) {
			stampCache.release();
			stampCache = null;
		}
		if (cardsAdapter != null) {
			ArrayList<CardData> currentCardList = cardsAdapter.getCardList();
			if (currentCardList != null)
				for (CardData card : currentCardList) card.recycleBitmap();
			cardsAdapter = null;
		}
	}
	
	public CardListAdapter getCardsAdapter() {
		return cardsAdapter;
	}
	
	public PostCardsDataTask getPostCardsDataTask() {
		// A fresh task each time, since an AsyncTask instance can execute only once.
		return new PostCardsDataTask();
	}
	
	public RecyclerView getRecyclerView() {
		return recyclerView;
	}
	
	@Override
	public void onCallbackForTwoButtonAlertDialog() {
		// archive selected card
		AppState.refreshing = true;
		// Uses the default execute, unlike the fetch and list tasks, which use the thread pool.
		new ArchiveCardTask().execute();
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set first so that refreshCards, reached at the end of this method, can use it.
		instance = this;
		
		rootView = inflater.inflate(LayoutRes.fragment_cards, container, false);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(IdRes.swipeContainer);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCards();
			}
		});
		refreshLayout.setColorSchemeResources(ColorRes.touching_color_primary);
		// The pull distance is 120 dp converted to pixels by the display density.
		refreshLayout.setDistanceToTriggerSync((int)(MyApplication.getDisplayMetrics2().density * 120));
		timelineView = (ImageView) rootView.findViewById(IdRes.base_timeline);
		recyclerView = (RecyclerView) rootView.findViewById(IdRes.recyclerview);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		CardFrontImageView.cardLayoutImageViewHeight = 99999;
		
		postCardsTask = new PostCardsDataTask();
		cardListLoadTask = new CardListLoadTask();
		loading = true;
		
		progressDialog = new ProgressDialog(getActivity(), StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		
		// Cached cards show at once without a fetch; with none, the initial text shows and a
		// refresh starts.
		if (!showCachedCards()) {
			setInitialTextVisible(true);
			refreshCards();
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Static references are cleared so they do not outlive this fragment. Unfinished tasks are
		// cancelled below so that their callbacks return without touching released views.
		instance = null;
		refreshLayout = null;
		
		cleanUp();
		MainActivity.releaseViewHierarchy(rootView);
		
		if (postCardsTask != null) {
			if (postCardsTask.getStatus() != AsyncTask.Status.FINISHED) postCardsTask.cancel(true);
			postCardsTask = null;
		}
		if (cardListLoadTask != null) {
			if (cardListLoadTask.getStatus() != AsyncTask.Status.FINISHED) cardListLoadTask.cancel(true);
			cardListLoadTask = null;
		}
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
	public void onStart() {
		super.onStart();
	}
	
	// ================================================================
	
	public void selectCard(int position) {
		// Offset 0 puts the card at the top of the list.
		layoutManager.scrollToPositionWithOffset(position, 0);
	}
	
	public void selectCardByShopId(int shopId) {
		pendingShopId = shopId;
		// While loading, the request stays pending, and CardListLoadTask.onPostExecute handles it
		// once the list is ready.
		if (!loading) {
			scrollToPendingShopId();
		}
	}
	
	public void selectCardByShopName(String shopName) {
		pendingShopName = shopName;
		if (!loading) {
			scrollToPendingShopName();
		}
	}
	
	public void setCardListCounter(int total_cards) {
		// Looks the counter up in the activity's view hierarchy, so the fragment must be attached.
		TextView countTextView = (TextView)getActivity().findViewById(IdRes.actionbar_counter_mycard);
		countTextView.setTypeface(MyApplication.getTypefaceMedium());
		countTextView.setText(String.valueOf(total_cards));
	}
	
	// ================================================================
	
	private class ArchiveCardTask extends AsyncTask<Void, Void, Void> {
		boolean success = false;
		JSONObject result = null;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			if (isCancelled()) return null;
			try {
				result = ApiClient.putArchiveMileCard(cardsAdapter.getCardList().get(pendingArchivePosition).getId(), true);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (isCancelled()) return;
			if (!success) {
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (result != null) {
				if (pendingArchivePosition != -1) {
					CardDbAdapter db = new CardDbAdapter(getActivity()).open();
					// The local row is deleted before refreshing, so the card is gone from the
					// database the refreshed list is read from.
					db.deleteCardAcount(cardsAdapter.getCardList().get(pendingArchivePosition).getId());
					db.close();
					pendingArchivePosition = -1;
					AppController.refreshCards();
				}
			} else {
				AlertDialogHelper.showAlert(getActivity(), "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}
	
	/**
	 * Fetches all card data. onPostExecute clears loading only on failure or a null result;
	 * otherwise saveCardsFromJson carries the load on and CardListLoadTask clears it.
	 */
	private class PostCardsDataTask extends AsyncTask<Integer, Void, Void> {
		boolean success = false;
		JSONArray result = null;
		
		@Override
		protected void onPreExecute() {
			loadStartTime = System.currentTimeMillis();
		}
		
		@Override
		protected Void doInBackground(Integer... currentTypeState) {
			if (isCancelled()) {
				return null;
			}
			try {
				result = ApiClient.postCardsData();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// The field is cleared only if it still points at this task, since refreshCards may
			// already have stored a newer one.
			if (postCardsTask == this) postCardsTask = null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			postCardsTask = null;
			if (isCancelled()) return;
			if (success) {
				if (result == null) {
					loading = false;
					refreshLayout.setRefreshing(false);
					AlertDialogHelper.showAlert(getActivity(), "마일카드 Null", "카드 정보를 불러올 수 없습니다.");
				} else {
					saveCardsFromJson(result);
				}
			} else {
				loading = false;
				refreshLayout.setRefreshing(false);
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}
	}
	
	/**
	 * Polls every 100 ms until CardData reports all expected bitmaps loaded, checking for
	 * cancellation on each pass. It then waits, polling every 30 ms, until 1200 ms have passed
	 * since the fetch began: if that took 400 ms, it waits about 800 ms more. onPostExecute builds
	 * the adapter on first load, or else updates it, then ends loading and applies any pending
	 * scroll.
	 */
	private class CardListLoadTask extends AsyncTask<Void, Void, Void> {
		ArrayList cards;
		
		@Override
		protected Void doInBackground(Void... unused) {
			while (!CardData.bitmapLoadingComplete()) {
				if (isCancelled()) return null;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while (System.currentTimeMillis() - loadStartTime < 1200) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			if (isCancelled()) return; // if a new refresh task starts, just return
			if (cardsAdapter == null) {
				cardsAdapter = new CardListAdapter(cards);
				cardsAdapter.addFooter(); recyclerView.setAdapter(cardsAdapter);
				timelineView.setVisibility(View.VISIBLE);
				setInitialTextVisible(false);
			} else {
				cardsAdapter.updateCards(cards);
			}
			setCardListCounter(cardsAdapter.getCountExceptTouchingCard());
			refreshLayout.setRefreshing(false);
			loading = false;
			cardsLoaded = true;
			scrollToPendingShopId();
			scrollToPendingShopName();
		}
		
		/**
		 * Must be called before execute, because onPostExecute passes this list to the adapter.
		 */
		protected void setCards(ArrayList cards) {
			this.cards = cards;
		}
	}
	
}
