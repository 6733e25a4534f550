/*
 * Shows a pull-to-refresh list of stored-value cards, with a header row above them and a footer
 * row that holds a list of shops, all loaded as JSON through ApiClient. Two AsyncTasks fetch cards
 * and shops in the background and hand the parsed JSON on the UI thread to showCards, appendCards
 * or showShops, which fill a CardsAdapter. Static fields hold the live fragment, the running tasks
 * and the refresh layout, so the static refreshCards and startPendingLoads can be called from
 * outside. onCreateView prepares unstarted tasks; a startPendingLoads call that arrives earlier
 * only sets pendingLoad, which onCreateView then acts on. Cards are paged by scrolling to the
 * footer, and a later refresh diffs the new list against the old one by card id so that inserts,
 * removals and balance changes animate.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyFragment extends Fragment {
	/**
	 * The current card task. onCreateView stores an unstarted one, refreshCards and the scroll
	 * listeners replace it with a running one, and onPostExecute and onDestroy set it back to
	 * null.
	 */
	private static CardsLoadTask cardsTask;
	private static ShopsLoadTask shopsTask;
	private static TouchingmoneyFragment instance;
	/**
	 * Shared with CardsAdapter through getImageLoader. onCreateView replaces it, and onDestroy
	 * clears its cache and drops it.
	 */
	static ImageDownloader2 imageLoader;
	/**
	 * False until showCards has run once for this view. After that, a refresh result is held back
	 * rather than shown at once.
	 */
	static boolean cardsLoaded;
	/**
	 * Records a startPendingLoads call made before onCreateView had prepared the tasks.
	 */
	static boolean pendingLoad;
	static boolean cardsReloaded;
	private static SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set in CardsLoadTask.onPreExecute and read when a refresh result arrives, to work out how
	 * much of the display delay is left.
	 */
	private long requestStartTime;
    private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private CardsAdapter adapter;
    private View rootView;
	
	/**
	 * Loads the shop list for the footer. succeeded separates a thrown exception from a null
	 * result returned without one, and each case shows a different alert.
	 */
	private class ShopsLoadTask extends AsyncTask<Integer, Integer, Void> {
		boolean succeeded = false;
		JSONObject shopsJson = null;
		
		protected Void doInBackground(Integer... lastItem) {
			// A task cancelled before it runs clears the shared reference, unless a newer task
			// already holds it, and makes no request. AsyncTask then calls onCancelled instead of onPostExecute.
			if(isCancelled()) {
				if(shopsTask == this) shopsTask = null;
				return null;
			}
			try {
				// lastItem[0] is passed through as given. Every caller in this file passes 0.
				shopsJson = ApiClient.getTouchingmoneyShops("suggest", lastItem[0], 0.0, 0.0);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			shopsTask = null;
			if(isCancelled()) {
				return;
			}
			// Three outcomes: an exception gives the fixed alert text, JSON is shown after 100 ms,
			// and null without an exception gives an alert with the code and message that
			// ApiClient recorded.
			if(succeeded == false) {
				AlertDialogHelper.showAlert(getActivity(), "", "\uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4.\r\n\uc7a0\uc2dc \ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
			}
			else if(shopsJson != null) {
				
				// onPostExecute runs on the UI thread, so this Handler posts to the main looper.
				// The runnable checks getActivity() because the fragment may have been detached
				// during the 100 ms wait.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(getActivity() == null) {
							return;
						}
						TouchingmoneyFragment.this.showShops(shopsJson);
					}
				}, 100L);
			}
			else {
				AlertDialogHelper.showAlert(getActivity(), "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}

	}
	
	/**
	 * Loads one page of cards. An offset of 0 is a refresh that replaces the list, and any other
	 * offset is a page that is appended after the cards already shown.
	 */
	private class CardsLoadTask extends AsyncTask<Integer, Integer, Void> {
		JSONObject cardsJson = null;
		boolean isRefresh;
		boolean succeeded = false;
		
		protected Void doInBackground(Integer... lastItem) {
			// isRefresh is set before the cancellation check. onPostExecute reads it to choose
			// between replacing and appending.
			if(lastItem[0] == 0) {
				isRefresh = true;
			}
			else {
				isRefresh = false;
			}
			if(isCancelled()) {
				if(cardsTask == this) cardsTask = null;
				return null;
			}
			try {
				cardsJson = ApiClient.getTouchingmoneyCards(lastItem[0]);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			cardsTask = null;
			if(isCancelled()) {
				return;
			}
			if(succeeded == false) {
				// The spinner is stopped here because showCards, which normally stops it, does not
				// run on failure.
				swipeRefreshLayout.setRefreshing(false);
				AlertDialogHelper.showAlert(getActivity(), "", "\uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4.\r\n\uc7a0\uc2dc \ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
			}
			else if(cardsJson != null) {
				// On a refresh after the first load, the cards are shown 1200 ms minus the elapsed
				// time after the result arrives. For example, a response that took 300 ms is shown
				// 900 ms later. The first load skips this wait.
				if(isRefresh == true) {
					if(cardsLoaded == true) {
						long elapsed = System.currentTimeMillis() - requestStartTime;
						// 요청 시작 후 1.2초가 지난 뒤에 표시
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(getActivity() == null) {
									return;
								}
								TouchingmoneyFragment.this.showCards(cardsJson);
							}
						}, 1200L - elapsed);
					}
					else {
						showCards(cardsJson);
					}
				}
				else {
					// Paging results go through appendCards, which does not touch the refresh
					// spinner or the header label.
					appendCards(cardsJson);
				}
				
			}
			else {
				swipeRefreshLayout.setRefreshing(false);
				AlertDialogHelper.showAlert(getActivity(), "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
			
		}
		@Override
		protected void onPreExecute() {
			requestStartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Hides the footer card spinner, then parses the page. An empty page returns before any
	 * listener is added, which ends paging. A page of 10 or more cards adds a scroll listener for
	 * the next page. The cards are appended to the adapter last.
	 */
	private void appendCards(JSONObject json) {
		try {
			ArrayList<TouchingmoneyCard> newCards = new ArrayList<TouchingmoneyCard>();
			adapter.getFooterViewHolder().progressBarForCard.setVisibility(View.GONE);
			JSONArray jCards = json.getJSONArray("tmoney_cards");
			if(jCards.length() == 0) {
				return;
			}
			for(int i = 0; i < jCards.length(); i++) {
				JSONObject jCard = jCards.getJSONObject(i);
				TouchingmoneyCard card = new TouchingmoneyCard(jCard);
				newCards.add(card);
			}
			// Fewer than 10 cards ends paging, because no new listener is added and the previous
			// one was cleared when it fired.
			if(jCards.length() >= 10) {
				adapter.getFooterViewHolder().progressBarForCard.setVisibility(View.VISIBLE);
				recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

		            @Override
		            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		                super.onScrolled(recyclerView, dx, dy);
		                // The footer is the last adapter position. With 20 cards plus header and
		                // footer there are 22 rows, so the listener only proceeds once
		                // findLastVisibleItemPosition() reaches 21.
		                if (adapter.getItemCount() - 1> layoutManager.findLastVisibleItemPosition())
		                    return;

		                // The listener is removed before the load starts, so further scroll events
		                // during the request cannot start duplicate tasks. The next offset is the
		                // card count without header and footer, for example 20.
		                TouchingmoneyFragment.this.recyclerView.clearOnScrollListeners();
		                cardsTask = createCardsTask();
		                cardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getRealItemCount());
		            }
		        });
			}
			adapter.appendTouchingmoneyList(newCards);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole list on the first load and on every refresh. It also marks the first load
	 * as done and stops the refresh spinner.
	 */
	private void showCards(JSONObject json) {
		try {
			JSONArray jCards = json.getJSONArray("tmoney_cards");
			ArrayList<TouchingmoneyCard> newCards = new ArrayList<TouchingmoneyCard>();
			for(int i = 0; i < jCards.length(); i++) {
				JSONObject jCard = jCards.getJSONObject(i);
				TouchingmoneyCard card = new TouchingmoneyCard(jCard);
				newCards.add(card);
			}
			// Drops any paging listener left from the previous list before deciding whether to add
			// a new one, so at most one listener is active.
			recyclerView.clearOnScrollListeners();
			if(jCards.length() >= 10) { // 한 번 더 로딩
				adapter.getFooterViewHolder().progressBarForCard.setVisibility(View.VISIBLE);
				recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

		            @Override
		            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		                super.onScrolled(recyclerView, dx, dy);
		                if (adapter.getItemCount() - 1 > layoutManager.findLastVisibleItemPosition())
		                    return;

		                TouchingmoneyFragment.this.recyclerView.clearOnScrollListeners();
		                cardsTask = createCardsTask();
		                cardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getRealItemCount());
		            }
		        });
			}
			// The header label is shown only when there is at least one card.
			if(jCards.length() > 0) {
				adapter.getHeaderViewHolder().labelMyTouchingmoney.setVisibility(View.VISIBLE);
			}
			else {
				adapter.getHeaderViewHolder().labelMyTouchingmoney.setVisibility(View.GONE);
			}
			// On the first call updateItems assigns the list directly. On later calls it diffs the
			// new list against the current one with animations.
			adapter.updateItems(newCards);
			adapter.getFooterViewHolder().progressBarForCard.setVisibility(View.GONE);
			
			// From now on a refresh result goes through the delayed path in onPostExecute.
			cardsLoaded = true;
			swipeRefreshLayout.setRefreshing(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Fills the footer container with one inflated row per shop. Each row loads its logo through
	 * the shared image loader and opens the shop detail screen when tapped. An empty list hides
	 * the shop label and leaves the container as it was.
	 */
	private void showShops(JSONObject json) {
		try {
			CardsAdapter.FooterViewHolder viewHolder = adapter.getFooterViewHolder();
			viewHolder.progressBarForShop.setVisibility(View.GONE);
			viewHolder.btnShowAll.setVisibility(View.VISIBLE);
			JSONArray jShops = json.getJSONArray("payment_shops");
			if(jShops.length() == 0) {
				viewHolder.labelTouchingmoneyShops.setVisibility(View.GONE);
				return;
				
			}
			// Existing rows are removed first, so reloading the shops replaces the rows instead of
			// adding a second set.
			viewHolder.container.removeAllViews();
			for(int i = 0; i < jShops.length(); i++) {
				JSONObject jShop = jShops.getJSONObject(i);
				final String shopName = jShop.getString("name_kor");
				// optString yields an empty string when the key is absent, so the branch view
				// stays hidden. A missing name_kor, msg_img_url or id throws instead, which ends
				// the loop; rows added before it stay, but the container is not made visible.
				final String branchName = jShop.optString("branch_name_kor");
				final String logoUrl = jShop.getString("msg_img_url");
				final LinearLayout shopsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(AppResources.LayoutRes.touchingmoney_shops_list_item, null);
				
				((TextView) shopsLayout.findViewById(AppResources.IdRes.shop_name)).setText(shopName);
				if(branchName.length() > 0) {
					((TextView) shopsLayout.findViewById(AppResources.IdRes.branch_name)).setText(branchName);
					shopsLayout.findViewById(AppResources.IdRes.branch_name).setVisibility(View.VISIBLE);
				}
				ImageView shopLogo = ((ImageView) shopsLayout.findViewById(AppResources.IdRes.shop_logo));
				getImageLoader().download(logoUrl, shopLogo, 1);	
				
				
				final int shopId = jShop.getInt("id");
				
				// 가맹점 상세정보로 이동
				View.OnClickListener onShopClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), TouchingmoneyShopDetailActivity.class);
						// Shop and branch are joined with a space. When there is no branch, the
						// value ends with a trailing space.
						i.putExtra("detail", shopName + " " + branchName);
						i.putExtra("shopId", shopId);
						i.putExtra("shopLogoUrl", logoUrl);
						startActivity(i);
						getActivity().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
						// Analytics events are sent only when the build flag marks a release
						// build.
						if(AppResources.BuildFlags.RELEASE == true) {
							MyApplication.getInstance().sendEvent("open_touchingmoney_shop", "from touchingmoney list", shopName + " " + branchName + "-" + String.valueOf(shopId), 1L);
						}
					}
				};
				shopsLayout.findViewById(AppResources.IdRes.layout).setOnClickListener(onShopClickListener);
				
				viewHolder.container.addView(shopsLayout);
			}
			
			viewHolder.container.setVisibility(View.VISIBLE);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives the static code and the scroll listeners a new task each time, because an AsyncTask
	 * can be executed only once.
	 */
	private CardsLoadTask createCardsTask() {
		return new CardsLoadTask();
	}
	
	static ImageDownloader2 getImageLoader() {
		if(imageLoader == null) {
			imageLoader = new ImageDownloader2(MyApplication.getContext());
		}
		return imageLoader;
	}
	
	static TouchingmoneyFragment getInstance() {
		return instance;
	}
	
	/**
	 * Cancels any running loads and starts a fresh card load from offset 0. onCreateView must have
	 * run first, because this uses the static swipeRefreshLayout and instance. An unfinished shop
	 * load is cancelled here and started again.
	 */
	static void refreshCards() {
		swipeRefreshLayout.setRefreshing(true);
		cardsReloaded = false;
		// A cancelled task gets onCancelled instead of onPostExecute, so a stale result never
		// reaches the list, even if its request still completes.
		if(cardsTask != null && cardsTask.getStatus() != AsyncTask.Status.FINISHED) {
			cardsTask.cancel(true);
		}
		// A shop task that onCreateView prepared but never executed has status PENDING, so it is
		// also cancelled and replaced by a running one here.
		if(shopsTask != null && shopsTask.getStatus() != AsyncTask.Status.FINISHED) {
			shopsTask.cancel(true);
			shopsTask = instance.new ShopsLoadTask();
			shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
		// The refresh always loads from offset 0, which makes the task replace the list through
		// showCards.
		cardsTask = instance.createCardsTask();
		cardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}
	
	/**
	 * Starts the two tasks that onCreateView prepared. They must not have been executed yet, since
	 * executing an AsyncTask twice throws IllegalStateException. When shopsTask is null, before
	 * onCreateView or after onDestroy, the request is only recorded in pendingLoad.
	 */
	static void startPendingLoads() {
		if(shopsTask != null) { // onCreateView 이후에는 작업들이 준비되어 있음
			// Both tasks start at offset 0, so the cards go through showCards and the shops
			// through showShops.
			cardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			shopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
		else {
			pendingLoad = true;
		}
	}
	
	 @Override
	 @SuppressLint("NewApi")
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.fragment_touchingmoney, container, false);
		
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(AppResources.IdRes.swipeContainer);
		androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refreshListener = new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
	         @Override
	         public void onRefresh() {
	        	 refreshCards();
	         }
			
		};
		swipeRefreshLayout.setOnRefreshListener(refreshListener);
		swipeRefreshLayout.setColorSchemeResources(AppResources.ColorRes.touching_color_primary);
		// The pull distance is 120 dp converted to pixels. At a density of 3.0 that is 360 pixels.
		swipeRefreshLayout.setDistanceToTriggerSync((int) (MyApplication.getDisplayMetrics2().density * 120));
        
        recyclerView = rootView.findViewById(AppResources.IdRes.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
		// The adapter starts with no cards but still has two rows, header and footer. Their
		// holders exist only after the RecyclerView has laid out and created them, and until then
		// getHeaderViewHolder and getFooterViewHolder return null.
		adapter = new CardsAdapter(new ArrayList<TouchingmoneyCard>());
		recyclerView.setAdapter(adapter);
		imageLoader = new ImageDownloader2(MyApplication.getContext());
		
		// The tasks are created but not started. startPendingLoads or refreshCards starts them.
		shopsTask = new ShopsLoadTask();
		cardsTask = new CardsLoadTask();
		cardsLoaded = false;
		instance = this;
		// startPendingLoads now sees a non-null shopsTask and starts both tasks. The flag is
		// cleared afterwards so a later view does not start them again.
		if(pendingLoad == true) {
			startPendingLoads();
			pendingLoad = false;
		}
		
		return rootView;
	 }
	 
	 @Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static references makes later startPendingLoads calls wait for the next
		// onCreateView.
		instance = null;
		MainActivity.releaseViewHierarchy(rootView);
		swipeRefreshLayout = null;
		// Unfinished tasks are cancelled so that their onPostExecute does not reach views that are
		// being released. Nulling the fields is what lets startPendingLoads defer its work.
		if(cardsTask != null) {
			
			if(cardsTask.getStatus() != AsyncTask.Status.FINISHED) {
				cardsTask.cancel(true);
			}
			cardsTask = null;
		}
		if(shopsTask != null) {
			
			if(shopsTask.getStatus() != AsyncTask.Status.FINISHED) {
				shopsTask.cancel(true);
			}
			shopsTask = null;
		}
		if(imageLoader != null) {
			imageLoader.clearCache();
			imageLoader = null;
		}
	}

	/**
	 * Row layout: position 0 is the header, positions 1 to n are the cards and position n+1 is the
	 * footer. The adapter keeps the header and footer holders it created so that the fragment can
	 * change their views directly.
	 */
	public static class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private boolean hasFooter = true;
		private boolean hasHeader = true;
		private ArrayList<TouchingmoneyCard> items = new ArrayList<TouchingmoneyCard>();
        
        private RecyclerView recyclerView;
        private FooterViewHolder footerViewHolder;
        private HeaderViewHolder headerViewHolder;
        
        private boolean dataLoaded;
		
		public static class TouchingmoneyViewHolder extends RecyclerView.ViewHolder {
			TextView shopNameView;
			TextView branchNameView;
			TextView balanceView;
			ImageView logoView;
			
			public TouchingmoneyViewHolder(View v) {
				super(v);
				shopNameView = (TextView) v.findViewById(AppResources.IdRes.touchingmoney_text_shop);
				branchNameView = (TextView) v.findViewById(AppResources.IdRes.touchingmoney_text_branch);
				balanceView = (TextView) v.findViewById(AppResources.IdRes.touchingmoney_text_balance);
				logoView = (ImageView) v.findViewById(AppResources.IdRes.touchingmoney_logo);
				balanceView.setTypeface(MyApplication.getTypefaceMedium());
			}
		}
		/**
		 * Holds the footer's two spinners, the show-all button, the shop label and the container
		 * that showShops fills with shop rows.
		 */
		public static class FooterViewHolder extends RecyclerView.ViewHolder {
			public View progressBarForCard;
			public View progressBarForShop;
			public View btnShowAll;
			public View labelTouchingmoneyShops;
			
			public LinearLayout container;
			
			public FooterViewHolder(View v) {
				super(v);
				progressBarForCard = v.findViewById(AppResources.IdRes.progress_bar_for_card);
				progressBarForShop = v.findViewById(AppResources.IdRes.progress_bar_for_shop);
				btnShowAll = v.findViewById(AppResources.IdRes.layout_show_all);
				labelTouchingmoneyShops = v.findViewById(AppResources.IdRes.text_label_touchingmoney_shops);

				container = (LinearLayout) v.findViewById(AppResources.IdRes.touchingmoney_shops_container);
			}
		}
		public static class HeaderViewHolder extends RecyclerView.ViewHolder {
			public View btnGuide;
			public View labelMyTouchingmoney;
			
			
			public HeaderViewHolder(View v) {
				super(v);
				btnGuide = v.findViewById(AppResources.IdRes.touchingmoney_btn_guide);
				labelMyTouchingmoney = v.findViewById(AppResources.IdRes.text_label_my_touchingmoney);
			}
		}
		
		
		/**
		 * updateItems installs this animator for diffs after the first load. Added rows grow from
		 * scale 0 to 1 and removed rows shrink to 0. The listeners set the scale back to 1 on end
		 * or cancel, so a recycled view is not left shrunk. Changes last 1500 ms.
		 */
		public static class CardItemAnimator extends BaseItemAnimator {
	        protected Interpolator appearInterpolator = new DecelerateInterpolator();
	        protected Interpolator disappearInterpolator = new DecelerateInterpolator();

	        public CardItemAnimator() {
	            setChangeDuration(1500L);
	        }

	        @Override
	        protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
	        	// The row starts at scale 0 so that animateAddImpl can grow it to full size.
	        	ViewCompat.setScaleX(holder.itemView, 0);
		        ViewCompat.setScaleY(holder.itemView, 0);
	        }
	        
	        @Override
	        protected void animateAddImpl(RecyclerView.ViewHolder holder) {
	        	ViewCompat.animate(holder.itemView).scaleX(1.0f).scaleY(1.0f)
	                .setDuration(getAddDuration())
	                .setInterpolator(appearInterpolator)
	                .setListener(new AddAnimatorListener(holder))
	                .setStartDelay(getAddDelay(holder))
	                .start();
	        }

	        @Override
	        protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
	        	ViewCompat.animate(holder.itemView).scaleX(0).scaleY(0)
	                .setDuration(getRemoveDuration())
	                .setInterpolator(disappearInterpolator)
	                .setListener(new RemoveAnimatorListener(holder))
	                .setStartDelay(getRemoveDelay(holder))
	                .start();
	        }
	        
	        

	        @Override
	        protected void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
	        }



	        protected class AddAnimatorListener extends AddAnimationListener {
	            public AddAnimatorListener(RecyclerView.ViewHolder holder) {
	                super(holder);
	            }

	            @Override
	            public void onAnimationStart(View view) {
	                super.onAnimationStart(view);
	                
	            }

	            @Override
	            public void onAnimationCancel(View view) {
	                super.onAnimationCancel(view);
	                // A cancelled add would otherwise leave the view part-way scaled when it is
	                // reused.
	                ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
	                ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
	                
	            }

	            @Override
	            public void onAnimationEnd(View view) {
	                super.onAnimationEnd(view);
	                ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
	                ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
	            }
	        }

	        protected class RemoveAnimatorListener extends BaseRemoveListener {
	            public RemoveAnimatorListener(RecyclerView.ViewHolder holder) {
	                super(holder);
	            }

	            @Override
	            public void onAnimationStart(View view) {
	                super.onAnimationStart(view);
	               
	            }

	            @Override
	            public void onAnimationCancel(View view) {
	                super.onAnimationCancel(view);
	                // The view shrank to 0 while being removed. Setting it back to 1 keeps the
	                // holder full size when the RecyclerView reuses it.
	                ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
	                ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
	            }

	            @Override
	            public void onAnimationEnd(View view) {
	                super.onAnimationEnd(view);
	                ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
	                ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
	            }
	            
	        }

	    }
	    /**
	     * CardsAdapter is a static nested class with no fragment reference, so the click listeners
	     * start activities through MainActivity.getInstance().
	     */
	    private final View.OnClickListener onGuideClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.getInstance(), WebviewActivity.class);
				intent.putExtra("url", "http://www.service.example/tmoney/guide/");
				MainActivity.getInstance().startActivity(intent);
				MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if(AppResources.BuildFlags.RELEASE == true) {
					MyApplication.getInstance().sendEvent("touchingmoney_faq", "touchingmoney_faq", "touchingmoney_faq", 1L);
				}
			}
		};
	    private final View.OnClickListener onShowAllClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.getInstance(), TouchingmoneyShopsListActivity.class);
				MainActivity.getInstance().startActivity(intent);
				MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if(AppResources.BuildFlags.RELEASE == true) {
					MyApplication.getInstance().sendEvent("touchingmoney_show_all", "touchingmoney_show_all", "touchingmoney_show_all", 1L);
				}
			}
		};
		
		private final View.OnClickListener onCardClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter position includes the header. getItem subtracts it, so the first
				// card row, at position 1, opens items[0].
				int position = recyclerView.getChildAdapterPosition(v);
				Intent i = new Intent(MainActivity.getInstance(), TouchingmoneyCardDetailActivity.class);
				i.putExtra("cardId", getItem(position).getId());
				MainActivity.getInstance().startActivity(i);
				MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if(AppResources.BuildFlags.RELEASE == true) {
					MyApplication.getInstance().sendEvent("open_touchingmoney_card", getItem(position).getShopName(), "- " + getItem(position).getBranchName(), 1L);
				}
			}
		};
		
		public CardsAdapter(ArrayList<TouchingmoneyCard> cards) {
			super();
			this.items = cards;
		}
		
		@Override
	    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	        super.onAttachedToRecyclerView(recyclerView);
	        this.recyclerView = recyclerView;
	    }
		
		/**
		 * Both flags start true and are not changed anywhere shown, so n cards give n + 2 rows.
		 */
		@Override
		public int getItemCount() {
			int count = 0;
			if(hasHeader == true) {
				count += 1;
			}
			if(hasFooter == true) {
				count += 1;
			}
			return items.size() + count;
		}
		
		// viewType: 0 헤더, 1 카드, 2 푸터
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType comes from getItemViewType: 0 is the header, 1 is a card and anything else
			// is the footer.
			if(viewType == 1) {
				View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.fragment_touchingmoney_list_item, parent, false);
				TouchingmoneyViewHolder vh = new TouchingmoneyViewHolder(v);
				v.setOnClickListener(onCardClickListener);
				return vh;
			}
			else if(viewType == 0) {
				View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.fragment_touchingmoney_header, parent, false);
				HeaderViewHolder vh = new HeaderViewHolder(v);
				vh.btnGuide.setOnClickListener(onGuideClickListener);
				// The most recently created header holder is the one getHeaderViewHolder returns.
				// The footer holder is handled the same way below.
				headerViewHolder = vh;
				
				return vh;
			}
			else  { // footer
				View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.fragment_touchingmoney_footer, parent, false);
				FooterViewHolder vh = new FooterViewHolder(v);
				vh.btnShowAll.setOnClickListener(onShowAllClickListener);
				
				footerViewHolder = vh;
				return vh;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Header and footer rows bind nothing here. The fragment sets their content through
			// the stored holders.
			if(holder instanceof TouchingmoneyViewHolder) {
				TouchingmoneyViewHolder h = (TouchingmoneyViewHolder) holder;
				
				
	            TouchingmoneyCard card = getItem(position);
	            h.shopNameView.setText(card.getShopName());
	            // The branch view is set to GONE explicitly because recycled holders may still
	            // show a branch from an earlier card.
	            if(card.getBranchName().length() > 0) {
		            h.branchNameView.setText(card.getBranchName());
		            h.branchNameView.setVisibility(View.VISIBLE);
	            }
	            else {
	            	h.branchNameView.setVisibility(View.GONE);
	            }
	            h.balanceView.setText(card.getBalance());
	            TouchingmoneyFragment.getImageLoader().download(card.getImageUrl(), h.logoView, 1);
			}
            
        }

		/**
		 * A footer is any non-header position that getItem maps to null. With 3 cards, positions 1
		 * to 3 return items 0 to 2, and position 4 gives null, so it is the footer.
		 */
		@Override
		public int getItemViewType(int position) {
			if(hasHeader == true && position == 0) {
				return 0;
			}
			if(getItem(position) != null) {
				return 1;
			}
			return 2;
		}
        
        public int getRealItemCount() {
        	return items.size();
        }
        

        public FooterViewHolder getFooterViewHolder() {
        	return footerViewHolder;
        }
        public HeaderViewHolder getHeaderViewHolder() {
        	return headerViewHolder;
        }

        private TouchingmoneyCard getItem(int position) {
        	
        	if(hasHeader == true) {
	        	if(1 <= position && position <= items.size()) { // <=로 해줘야함 (size개가 아닌 size+1개가 있으므로)
	        		return items.get(position - 1);
	        	}
	        	return null;
        	}
        	else {
	        	if(position < items.size()) {
	        		return items.get(position);
	        	}
	        	return null;
        	}
        }
        /**
         * position is an index into items. With a header the adapter position is one higher. When
         * the new row lands at or above the first visible row, scrolling to it keeps the inserted
         * row at the top.
         */
        public void addItem(int position, TouchingmoneyCard mitem) {
            items.add(position, mitem);
            if(hasHeader == true) {
            	notifyItemInserted(position + 1);
	            // 보이는 첫 번째 포지션이 방금 추가된 아이템 이전이면 스크롤링을 하지 않아야 한다
	            if(position + 1 <= ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition())  {
	    			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position + 1, 0);
	    		}
            }
            else {
            	notifyItemInserted(position);
	            // 보이는 첫 번째 포지션이 방금 추가된 아이템 이전이면 스크롤링을 하지 않아야 한다
	            if(position <= ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition())  {
	    			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
	    		}
            }
        }
        /**
         * Translates the item index to the adapter position past the header, so that the right row
         * animates out.
         */
        public void removeItem(int position) {
            items.remove(position);
            if(hasHeader == true) {
            	notifyItemRemoved(position + 1);
            }
            else {
            	notifyItemRemoved(position);
            }
        }
        public void changeItem(int index, TouchingmoneyCard mitem) {
            items.set(index, mitem);
            if(hasHeader) {
            	notifyItemChanged(index + 1);
            }
            else {
            	notifyItemChanged(index);
            }
        }
        
        /**
         * notifyDataSetChanged rebinds every row without item animations.
         */
        public void appendTouchingmoneyList(ArrayList<TouchingmoneyCard> touchingmoneyList) {
        	items.addAll(touchingmoneyList);
        	notifyDataSetChanged();
        }

		/**
		 * The first call assigns the list without animation. Later calls handle three cases
		 * directly: an empty old list gets every card added, an empty new list gets every card
		 * removed, and a shorter new list replaces the old one. When the sizes are equal and every
		 * id and balance matches, the list is swapped without animation. Any other input goes
		 * through the walk below.
		 */
		void updateItems(ArrayList newItems) {
			if(dataLoaded == false) {
				items = newItems;
				notifyDataSetChanged();
				dataLoaded = true;
			}
			else {
				RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
				if(itemAnimator == null || !(itemAnimator instanceof CardItemAnimator)) {
					recyclerView.setItemAnimator(new CardItemAnimator());
				}
				if(items.size() != newItems.size()) {
					
					if(items.size() == 0) {
						for(int i = 0; i < newItems.size(); i++) {
							addItem(i, (TouchingmoneyCard) newItems.get(i));
						}
						return;
					}
					else if(newItems.size() == 0) {
						// Removing from the last index down keeps the lower indices valid. With 3
						// items the indices removed are 2, 1 and 0.
						for(int i = items.size() - 1; i >= 0; i--) {
							removeItem(i);
						}
						return;
					}
					else if(items.size() > newItems.size()) {
						items = newItems;
						notifyDataSetChanged();
						return;
					}
				}
				else {// items.size() == newItems.size()
					boolean isSame = true;
					for(int i = 0; i < newItems.size(); i++) {
			        	TouchingmoneyCard newItem = (TouchingmoneyCard) newItems.get(i);
			        	TouchingmoneyCard oldItem = items.get(i);
			        	if(!oldItem.equals(newItem) || !oldItem.getBalance().equals(newItem.getBalance())) {
			        		isSame = false;
			        		break;
			        	}
			        }
					if(isSame == true) {
						items = newItems;
						notifyDataSetChanged();
						return;
					}
				}
				
				
				// The walk compares ids, because equals checks only cardId. For example, old
				// [A,B,C] and new [A,C,D]: A matches; B against C, and C is in the old list, so B
				// is removed and the same index is compared again; C now matches; D is past the
				// end and absent, so it is added, giving [A,C,D].
				int i = 0;
				while(i < newItems.size()) {
		        	TouchingmoneyCard newItem = (TouchingmoneyCard) newItems.get(i);
		        	
		        	if(i < items.size()) {
		        		TouchingmoneyCard oldItem = items.get(i);
		        		if(oldItem.equals(newItem)) {
		        			if(!oldItem.getBalance().equals(newItem.getBalance())) {
		        				changeItem(i, newItem);
		        			}
		        		}
		        		else {
		        			if(items.contains(newItem) == true) {
		        				removeItem(i);
		        				continue; // 같은 위치를 다시 비교
		        			}
		        			else {
			        			addItem(i, newItem);
		        			}
		        		}
		        	}
		        	else {	
		        		if(items.contains(newItem) == true) {
		        			i++;
		        			continue;
		        		}
		        		addItem(i, newItem);
		        	}
		        	i++;
		        }
				// Old cards left after the last new card are never removed by the walk. Old [A,X]
				// and new [A,B,C] become [A,B,C,X], so this check replaces the list instead.
				if(items.size() != newItems.size()) {
					items = newItems;
					notifyDataSetChanged();
					if(AppResources.BuildFlags.RELEASE == false) {
						Toast.makeText(MainActivity.getInstance(), "터칭머니 업데이트 로직 에러 - size", Toast.LENGTH_LONG).show();
					}
					return;
				}
				// A second pass confirms that the ids and balances match in order. Any difference
				// replaces the list. The debug toast appears only when the build flag is not set
				// to release.
				i = 0;
				while(i < newItems.size()) {
					TouchingmoneyCard newItem = (TouchingmoneyCard) newItems.get(i);
		        	TouchingmoneyCard oldItem = items.get(i);
		        	if(!oldItem.equals(newItem) || !oldItem.getBalance().equals(newItem.getBalance())) {
		        		items = newItems;
		        		notifyDataSetChanged();
		        		if(AppResources.BuildFlags.RELEASE == false) {
		        			Toast.makeText(MainActivity.getInstance(), "터칭머니 업데이트 로직 에러 - value", Toast.LENGTH_SHORT).show();
						}
						return;
		        	}
		        	i++;
				}
				
			}
		}
    }
	
	
	/**
	 * Counts only cards, not the header or footer rows. It returns 0 before onCreateView has
	 * created the adapter.
	 */
	public int getTouchingmoneyCardCount() {
		if(adapter == null) {
			return 0;
		}
		return adapter.getRealItemCount();
	}

	/**
	 * A card's identity is its cardId alone. equals and hashCode both use it, so items.contains in
	 * updateItems finds a card even when its balance has changed.
	 */
	public class TouchingmoneyCard {
		private String shopName;
		private String branchName;
		private String imageUrl;
		private String balance;
		private int cardId;
	
		/**
		 * The balance is formatted with grouping, e.g. 1234567 becomes "1,234,567", and
		 * updateItems compares this formatted string. If a key is missing, the exception is
		 * printed and the fields from that key on keep their defaults: null, or 0 for cardId.
		 * A missing branch_name_kor reads as an empty string, as in the shop rows.
		 */
		public TouchingmoneyCard(JSONObject json) {
			super();
			try {
				cardId = json.getInt("id");
				balance = new DecimalFormat("#,##0").format(json.getInt("balance"));
		
				JSONObject jshop = json.getJSONObject("shop");
				shopName = jshop.getString("name_kor");
				branchName = jshop.optString("branch_name_kor");
				imageUrl = jshop.getString("msg_img_url");
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		public String getShopName() {
			return this.shopName;
		}
		
		public String getBranchName() {
			return this.branchName;
		}
	
		public String getImageUrl() {
			return this.imageUrl;
		}
		
		public String getBalance() {
			return this.balance;
		}
		
		public int getId() {
			return this.cardId;
		}
		
		@Override
		public boolean equals(Object o) {
			// Only the id is compared, so two cards with different balances are equal here.
			// updateItems compares getBalance separately to catch balance changes.
			if(this.cardId == ((TouchingmoneyCard) o).getId()) {
				return true;
			}
			return false;
        }
		
		@Override
		public int hashCode() {
			return this.cardId;
		}
	}

	
}
