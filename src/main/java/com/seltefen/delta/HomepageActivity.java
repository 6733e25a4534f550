/*
 * Shows one shop's page as a ListView whose header views (banner, introduction with coupon, survey
 * and event sections, photo gallery, review board) are filled from one JSON object fetched by
 * HomepageLoadTask. onCreate inflates and wires the headers and posts refreshView to blank them.
 * It then either replays JSON saved in the instance state or starts the network load, whose
 * onPostExecute posts downloadView to parse the data, build the rows and intents, and set
 * dataLoaded so button handlers start acting. Later review pages come from CommentLoadTask through
 * appendComments. Rating, reply, delete and report results re-run refreshView and reload, and
 * static fields hold the live instance, the image downloader and task handles for other screens.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog callbacks: onCallback runs when the user confirms the card-issued dialog,
 * and onCallbackForTwoButtonAlertDialog runs when the user confirms a delete or report dialog.
 */
public class HomepageActivity extends Activity implements TwoButtonDialogActivity.OnCallbackListener, AlertDialogHelper.DialogCallback {
	
	/**
	 * Set at the end of onCreate and nulled in onDestroy, so getInstance returns the most recently
	 * created page or null once that page is destroyed.
	 */
	private static HomepageActivity instance;
	/**
	 * Replaced by a new downloader in every onCreate; every download in this class passes caller
	 * id 1, which is what cancelTasks cancels.
	 */
	private static ImageDownloader2 imageDownloader;
	
	/**
	 * Shows "name branch" after a load; refreshView blanks it and clicking it acts like Back.
	 */
	private TextView actionBarTitle;
	
	private ListView listView;
	
	private LinearLayout rankLayout;
	/**
	 * The banner header holds the main image, the play button and the name labels; it is released
	 * in onDestroy.
	 */
	RelativeLayout bannerLayout;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	private TextView rankText;
	private TextView userCountText;

	/**
	 * Container that the optional sections are added into; the order of addView calls in
	 * downloadView decides their on-screen order.
	 */
	LinearLayout introduceLayout;
	private TextView introduceText;
	
	/**
	 * Section headers inflated once in onCreate, detached by refreshView and re-attached by
	 * downloadView only when the data has entries for them.
	 */
	LinearLayout downCouponHeader;
	LinearLayout myCouponHeader;
	LinearLayout surveyLayout;
	LinearLayout eventHeader;
	/**
	 * The join-membership row, shown only when the server says the user has no card and the mile
	 * mode is not 3.
	 */
	private LinearLayout couponIssueLayout;
	
	/**
	 * Always re-added by downloadView and holds the mile policy text in couponText.
	 */
	LinearLayout couponHeader;
	LinearLayout photoHeader;
	private LinearLayout downCouponLayout;
	private LinearLayout myCouponLayout;
	private LinearLayout eventLayout;

	/**
	 * The review board header, nested into photoHeader only when the shop is commentable.
	 */
	RelativeLayout bbsHeader;
	
	private ImageView mapButton;
	private ImageView callButton;
	private ImageView homepageButton;
	
	/**
	 * Blocks repeated map taps from starting several map screens; onResume resets it.
	 */
	private boolean mapClicked;
	
	private TextView myCouponCount;
	private TextView downCouponCount;
	private TextView couponText;
	private TextView couponIssueText;
	private TextView bbsEmptyText;
	
	/**
	 * Counters in the section headers, set from list sizes or server totals and cleared by
	 * refreshView.
	 */
	private TextView photoCount;
	private TextView bbsCount;
	
	/**
	 * Horizontal photo strip; touches are routed through GestureListener, so a tap opens the photo
	 * viewer.
	 */
	private MyGallery photoGallery;
	private GalleryAdapter photoAdapter;
	private CommentListAdapter commentAdapter;
	
	/**
	 * True only when the server reports shop_visited_yn; without it the rate button shows a notice
	 * instead of opening the rating screen.
	 */
	private boolean canReply;
	private RelativeLayout bbsButton;
	
	/**
	 * Comes from the saved state, from the deep-link URI, or from the "shopId" extra (default 0),
	 * and keys every API call here.
	 */
	private int shopId;
	
	/**
	 * Stays null when a load has no images; photoIntent carries whatever value is here.
	 */
	private String[] imageUrls;
	
	private ProgressDialog progressDialog;
	/**
	 * Filled from lat_code_d and long_code_d (0.0 when absent) and passed to the map screen.
	 */
	private Location targetLocation = new Location("touchingLocation");
	private String shopNameKor;
	private String branchName;
	private String address;
	/**
	 * Label "name branch(shopId)" sent with analytics events; for shop 42 named "A" branch "B" it
	 * is "A B(42)".
	 */
	private String nameForGA;
	
	/**
	 * False until downloadView finishes; the map, call, homepage, rate and gallery handlers return
	 * early while it is false.
	 */
	private boolean dataLoaded;
	
	/**
	 * Screen density used to turn 10dp of gallery spacing into pixels.
	 */
	private float density;
	
	/**
	 * Loading footer shown under the reviews only while another page may follow; appendComments
	 * and refreshView remove it.
	 */
	private View footerView;
	
	/**
	 * Raw lists of model objects; row click handlers capture indexes into them.
	 */
	private ArrayList events;
	private ArrayList coupons;
	/**
	 * Held per instance. It is cleared in onDestroy and in refreshView.
	 */
	private ArrayList downCoupons;
	/**
	 * The same list the comment adapter shows; appendComments re-reads it from the adapter and
	 * appends to it in place.
	 */
	private ArrayList comments;
	
	private ImageView bannerImage;
	private TextView bannerShopName;
	private TextView bannerBranchName;
	/**
	 * Last JSON passed to downloadView, saved as "savedJSON" so a recreated activity can redraw
	 * without a network call.
	 */
	private JSONObject currentJson = null;
	
	private String shopName;
	/**
	 * Review share URL from og_review_url, passed to the comment adapter and the rating screen.
	 */
	private String ogReviewUrl;

	// 0: delete comment, 1: delete reply, 2: report comment
	private int dialogMode;
	/**
	 * Comment id the pending delete or report dialog acts on; set together with dialogMode by the
	 * showDialog methods.
	 */
	private int targetCommentId;

	//Handler to post on. ex) handler.post(someRunnable);
	private Handler handler = null;
	
	/**
	 * Built in downloadView from the shop data; a null brandIntent or webIntent changes what the
	 * homepage button does.
	 */
	private Intent brandIntent;
	private Intent webIntent;
	private Intent fbWebIntent;
	private Intent mapIntent;
	private Intent dialIntent;
	private Intent kakaoIntent;
	private Intent storyIntent;
	private Intent fbIntent;
	private Intent photoIntent;
	
	// Background tasks, cancelled in onDestroy
	private static HomepageLoadTask loadTask;
	/**
	 * Static so they outlive a single instance; each task clears its own handle when it ends.
	 */
	private static CommentLoadTask commentLoadTask;
	private static IssueCardTask issueCardTask;
	
	/**
	 * Static listener told to finish when a new coupon popup opens or the card dialog is
	 * confirmed; cleared in onDestroy.
	 */
	private static FinishListener finishListener;
	/**
	 * Implemented by screens that must close when this page replaces them.
	 */
	public interface FinishListener {
		public void onFinishByCallee();
	}
	
	/**
	 * Feeds the photo gallery from a URL array and keeps weak references to every item view it
	 * inflates, so close can release them without keeping them alive.
	 */
	public class GalleryAdapter extends BaseAdapter {

		private String[] urls;
		
		/**
		 * Holds only views this adapter inflated; recycled convertViews are not added again.
		 */
		private List viewRefs = new ArrayList();

		/**
		 * Keeps the caller's array; getCount reads its length, so it must be non-null.
		 */
		public GalleryAdapter(String[] urls) {
			this.urls = urls;
		}
		
		/**
		 * Releases everything; the NullPointerException catch absorbs a second call, when viewRefs
		 * is already null.
		 */
		public void close() {
			try {
				this.urls = null;
				recycle();
				viewRefs.clear();
				viewRefs = null;
			} catch (NullPointerException e) {}
		}

		/**
		 * Reads urls.length, so it must not be called after close has nulled urls.
		 */
		@Override
		public int getCount() {
			return urls.length;
		}

		/**
		 * No item objects exist; the position itself stands in for the item and its id.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates only when there is no view to reuse; a reused view gets the image for its new
		 * position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(AppResources.LayoutRes.activity_homepage_photo_gallery_item, parent, false);
				viewRefs.add(new WeakReference(convertView));
			}
			ImageView imageView = (ImageView)convertView.findViewById(AppResources.IdRes.image);
			// Asks for the image on every bind, also for reused views, so the view shows the URL
			// at this position.
			HomepageActivity.imageDownloader.download(urls[position], imageView, 1);
			return convertView;
		}
		/**
		 * Skips references already cleared by the garbage collector and, for live views, drops
		 * their tags and releases their view trees.
		 */
		public void recycle() {
			Reference weak;
			for(Iterator i = viewRefs.iterator(); i.hasNext();) {
				weak = (WeakReference)i.next();
				if(weak.get() != null) {
					((View)weak.get()).setTag(null);
					MainActivity.releaseViewTree((View)weak.get());
				}
			}
		}
    }
	
	/**
	 * Gives other screens the live page, or null when none is open.
	 */
	static HomepageActivity getInstance() {
		return instance;
	}
	
	static ImageDownloader2 getImageDownloader() {
		return imageDownloader;
	}

	/**
	 * Lets other classes swap the shared downloader; onCreate still replaces it with its own.
	 */
	static void setImageDownloader(ImageDownloader2 downloader) {
		HomepageActivity.imageDownloader = downloader;
	}

	/**
	 * Registers the screen that should finish when this page opens a coupon popup or the card
	 * dialog is confirmed.
	 */
	static void setFinishListener(FinishListener listener) {
		HomepageActivity.finishListener = listener;
	}
	
	/**
	 * Marks a downloaded coupon as owned in both the model list and its on-screen row, stopping at
	 * the first match in each.
	 */
	public void setDowncouponPossessed(long couponId) {
		if(downCoupons != null)
			for(app.res.Shop shop : (ArrayList<app.res.Shop>) downCoupons) {
				if(shop.getId() == couponId) {
					shop.setPossessed(true);
					break;
				}
			}
		
		// Rows are matched by the id tag that downloadView sets on each row, so every child here
		// must carry a Long tag.
		if(downCouponLayout != null) {
			for(int i=0; i<downCouponLayout.getChildCount(); i++) {
				RelativeLayout layout = (RelativeLayout) downCouponLayout.getChildAt(i);
				long id = (Long) layout.getTag();
				if(id == couponId) {
					// Swaps the download cover for the owned cover, the same state downloadView
					// draws for a possessed coupon.
					layout.findViewById(AppResources.IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
					layout.findViewById(AppResources.IdRes.coupon_cover_possess).setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread with one page from CommentLoadTask and appends it to the adapter's own
	 * list, so the adapter sees the new rows after notifyDataSetChanged.
	 */
	private void appendComments(JSONArray comArray) {
		try {
			comments = commentAdapter.getCommentList();
			
			// The footer comes off first and is put back only when this page suggests more may
			// follow.
			listView.removeFooterView(footerView);
			// An empty page means no more reviews, so paging stops and the footer stays off.
			if (comArray.length() == 0) {
				listView.setOnScrollListener(null);
				return;
			}
			// A missing required field throws JSONException, caught below, which skips the rest of
			// this page and its adapter refresh.
			for(int i=0; i<comArray.length(); i++) {
				JSONObject obj = comArray.getJSONObject(i);
				comments.add(new app.res.ShopComment(
						obj.getString("comment"),
						obj.getString("created_at"),
						obj.getString("login_id"),
						obj.optString("writer"),
						obj.getInt("point"),
						obj.getInt("id"),
						obj.optString("reply"),
						obj.optString("updated_at")
						));
			}
			commentAdapter.notifyDataSetChanged();
			// A page of ten or more is taken to mean more may follow; a shorter page is treated as
			// the last one.
			if (comArray.length() >= 10) {
				listView.setOnScrollListener(new OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Header and footer rows count in totalItemCount; with one footer the load
						// starts once the last row is visible, e.g. first 21 + visible 5 = 26
						// against 26 - 1 + 1 = 26.
						if ((firstVisibleItem + visibleItemCount) < totalItemCount - 1 + listView.getFooterViewsCount()) return;
						// multiple call 방지 하기 위해.
						listView.setOnScrollListener(null);
						// Passes the number of reviews already loaded; this listener is removed
						// before the task runs, so one scroll makes one request.
						commentLoadTask = new CommentLoadTask();
						commentLoadTask.execute(comments.size());
					}
				});
				listView.addFooterView(footerView);
			} else {
				listView.setOnScrollListener(null);
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	// deconstruct
	private void cancelTasks() {
		// Cancels only this page's image downloads (caller 1), then interrupts each static task
		// that has not finished; finished tasks keep their handle until they clear it themselves.
		if(HomepageActivity.imageDownloader != null) HomepageActivity.imageDownloader.cancelForCaller(1);
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if(commentLoadTask != null && commentLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			commentLoadTask.cancel(true);
			commentLoadTask = null;
		}
		if(issueCardTask != null && issueCardTask.getStatus() != AsyncTask.Status.FINISHED) {
			issueCardTask.cancel(true);
			issueCardTask = null;
		}
	}

	/**
	 * Draws the page from one shop JSON object, filling fixed views and rebuilding the optional
	 * sections. It expects refreshView to have run first, so every section it re-adds has no
	 * parent. A missing required key throws out of the try block and skips the rest, but the code
	 * after the catch still fixes the gallery margin, dismisses the progress dialog and sets
	 * dataLoaded. With smooth set it scrolls to the review header.
	 */
	@SuppressWarnings("deprecation")
	public void downloadView(JSONObject e, boolean smooth) {
		// Stored before anything is checked, so even an NOK reply is what onSaveInstanceState
		// writes.
		this.currentJson = e;
		try {
			String msg = e.optString("msg");
			// The server reports failure through msg; the user gets an alert that also closes the
			// activity, and dataLoaded stays false.
			if(msg.equals("NOK")) {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialogHelper.showAlertAndFinish(this, "", "정보를 불러올 수 없습니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			
			// Groups thousands with a comma: 12345 becomes "12,345".
			NumberFormat countFormatter = new DecimalFormat("#,##0");
			
			StringBuilder nameBuilder = new StringBuilder();
			// Falls back to the English name and branch when the Korean ones are empty strings.
			shopNameKor = e.getString("name_kor");
			if (shopNameKor.equals("")) shopNameKor = e.getString("name_eng");
			branchName = e.getString("branch_name_kor");
			if (branchName.equals("")) branchName = e.getString("branch_name_eng");
			nameBuilder.append(shopNameKor).append(" ").append(branchName);
			actionBarTitle.setText(nameBuilder.toString());
			// Appends to the same builder after the title was set: "A B" becomes "A B(42)" for
			// shop 42.
			nameForGA = nameBuilder.append("(").append(shopId).append(")").toString();
			
			address = e.getString("address1") + " " + e.getString("address2");
			// Trimming drops the trailing space left when address2 is empty.
			address = address.trim();
			
			JSONObject video = e.optJSONObject("video");
			// With a video the play button opens it in a video-capable app and the banner prefers
			// the thumbnail; without one the button hides and the main image is used.
			if (video != null) {
				findViewById(AppResources.IdRes.homepage_btn_play).setVisibility(View.VISIBLE);
				final String videoUrl = video.getString("video_url");
				final String thumbnailUrl = video.optString("thumbnail_url");
				findViewById(AppResources.IdRes.homepage_btn_play).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(videoUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});
				// optString returns an empty string for a missing key, so the length test is what
				// picks the main image.
				if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
					HomepageActivity.imageDownloader.download(ApiClient.getImageUrl(thumbnailUrl), bannerImage, 1);
				} else {
					HomepageActivity.imageDownloader.download(ApiClient.getImageUrl(e.getString("main_img_url")), bannerImage, 1);
				}
			} else {
				findViewById(AppResources.IdRes.homepage_btn_play).setVisibility(View.INVISIBLE);
				HomepageActivity.imageDownloader.download(ApiClient.getImageUrl(e.getString("main_img_url")), bannerImage, 1);
			}
			
			bannerShopName.setText(shopNameKor);
			// An empty branch name hides the banner's branch label instead of leaving a blank
			// line.
			if(branchName.length() > 0)
				bannerBranchName.setText(branchName);
			else
				bannerBranchName.setVisibility(View.GONE);
			// Ratings show only for commentable shops. Each star k of five covers two points: full
			// at rank >= 2k, half at rank >= 2k-1, otherwise it keeps the white star from
			// refreshView. For rank 7.4 stars 1 to 3 are full, star 4 is half and star 5 stays
			// white.
			if (e.optBoolean("commentable")) {
				double rank = e.getDouble("avg_point");
				
				if(rank >= 2.0) star1.setImageResource(AppResources.DrawableRes.ic_homepage_star_yellow);
				else if(rank >= 1.0) star1.setImageResource(AppResources.DrawableRes.ic_homepage_star_half);
				    
				if(rank >= 4.0) star2.setImageResource(AppResources.DrawableRes.ic_homepage_star_yellow);
				else if(rank >= 3.0) star2.setImageResource(AppResources.DrawableRes.ic_homepage_star_half);
				
				if(rank >= 6.0) star3.setImageResource(AppResources.DrawableRes.ic_homepage_star_yellow);
				else if(rank >= 5.0) star3.setImageResource(AppResources.DrawableRes.ic_homepage_star_half);
				
				if(rank >= 8.0) star4.setImageResource(AppResources.DrawableRes.ic_homepage_star_yellow);
				else if(rank >= 7.0) star4.setImageResource(AppResources.DrawableRes.ic_homepage_star_half);
				
				if(rank >= 10.0) star5.setImageResource(AppResources.DrawableRes.ic_homepage_star_yellow);
				else if(rank >= 9.0) star5.setImageResource(AppResources.DrawableRes.ic_homepage_star_half);
				
				rankText.setText(String.valueOf(rank));
				rankLayout.setVisibility(View.VISIBLE);
			}
			userCountText.setText(countFormatter.format(e.getInt("total_users")) + "명 적립중");
			// Each badge icon appears only when its flag is true; refreshView does not hide them
			// again.
			if (e.optBoolean("is_payment_shop")) {
				findViewById(AppResources.IdRes.store_icon_touchingmoney_shop).setVisibility(View.VISIBLE);
			}
			if (e.optBoolean("is_partner_shop")) {
				findViewById(AppResources.IdRes.store_icon_alliancepoint_shop).setVisibility(View.VISIBLE);
			}
			findViewById(AppResources.IdRes.layout_badge).setVisibility(View.VISIBLE);
			// The badge row opens a dialog built on each tap; its close button cancels it and its
			// other button leads to MainActivity page 4.
			findViewById(AppResources.IdRes.layout_badge).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(AppResources.LayoutRes.dialog_badge_all, null);
					final AlertDialog badgeDialog = new AlertDialog.Builder(HomepageActivity.this, AppResources.StyleRes.TouchingAlertDialogStyle)
							.setView(layout)
							.create();
					layout.findViewById(AppResources.IdRes.btn_close).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							badgeDialog.cancel();
						}
					});
					layout.findViewById(AppResources.IdRes.btn_go_touchingmoney).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							badgeDialog.cancel();
							// When MainActivity is running, the search panel is closed and the
							// existing MainActivity is brought forward on page 4 with CLEAR_TOP.
							if (MainActivity.getInstance()!= null) {
								if (ShopsFragment.getInstance().isSerchLayoutVisible())
									ShopsFragment.getInstance().toggleSearch();
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("startPage", 4);
								startActivity(intent);
							} else {
								// Without a running MainActivity, the start service runs in start
								// mode 1 and MainActivity launches in a fresh task, marked as
								// coming from splash, on page 4.
								Intent intent = new Intent(getApplicationContext(), SplashService.class);
								intent.putExtra("startMode", 1);
								startService(intent);
								Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
								launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								launchIntent.putExtra("launchFrom", "fromSplash");
								launchIntent.putExtra("startPage", 4);
								startActivity(launchIntent);
							}
						}
					});
					
					badgeDialog.show();
				}
			});
			
			introduceText.setText(e.getString("intro"));
			
			// Missing coordinates default to 0.0; these feed the map intent built below.
			targetLocation.setLatitude(e.optDouble("lat_code_d", 0.0));
			targetLocation.setLongitude(e.optDouble("long_code_d", 0.0));
			
			//run dynamic layout
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The survey section appears only when the survey object has an id; its heading
			// defaults to a fixed label when survey_type is empty.
			JSONObject surveyObj = e.optJSONObject("survey");
			if (surveyObj != null && surveyObj.has("id")) {
				final String surveyType = (surveyObj.optString("survey_type") == null || surveyObj.optString("survey_type").length() <= 0) ? "설문조사" : surveyObj.optString("survey_type");
				((TextView)surveyLayout.findViewById(AppResources.IdRes.homepagelabel_survey)).setText(surveyType);

				// Names the survey owner as "shop branch", or just the shop when the branch is
				// empty; it is shown in bold and passed to SurveyActivity.
				StringBuilder surveyByWhoBuilder = new StringBuilder();
				if (branchName != null && branchName.length() > 0) {
					surveyByWhoBuilder.append(shopNameKor);
					surveyByWhoBuilder.append(" ");
					surveyByWhoBuilder.append(branchName);
				} else {
					surveyByWhoBuilder.append(shopNameKor);
				}
				final String surveyByWho = surveyByWhoBuilder.toString();

				StringBuilder builder = new StringBuilder();
				SpannableString spannable = null;
				// With a reward coupon the text names the coupon in quotes and bolds from the
				// first quote through its closing quote; for coupon name X the bold span is "'X'".
				if (surveyObj.optString("shop_coupon_name") != null && surveyObj.optString("shop_coupon_name").length() > 0) {
					builder.append(surveyType); builder.append("에 참여하시면\n");
					builder.append("'"); builder.append(surveyObj.optString("shop_coupon_name")); builder.append("' 쿠폰을 드립니다.");
					spannable = new SpannableString(builder);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), builder.indexOf("'"), builder.indexOf("'", builder.indexOf("'")+1)+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					// Without a coupon the owner's name is the bold span, found with indexOf in
					// the built text.
					builder.append(surveyByWho); builder.append("의\n");
					builder.append(surveyType); builder.append("에 참여해주세요.");
					spannable = new SpannableString(builder);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), builder.indexOf(surveyByWho), builder.indexOf(surveyByWho)+surveyByWho.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				((TextView)surveyLayout.findViewById(AppResources.IdRes.survey_guide)).setText(spannable);

				// A finished survey relabels the button; onActivityResult does the same when
				// SurveyActivity returns OK for request 100.
				if (surveyObj.optBoolean("finished")) {
					((TextView)surveyLayout.findViewById(AppResources.IdRes.btn_survey)).setText("수정하기");
				}

				final int surveyId = surveyObj.getInt("id");
				surveyLayout.findViewById(AppResources.IdRes.btn_survey).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent surveyIntent = new Intent(HomepageActivity.this, SurveyActivity.class);
						surveyIntent.putExtra("surveyID", surveyId);
						surveyIntent.putExtra("surveyByWho", surveyByWho);
						startActivityForResult(surveyIntent, 100);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});

				// The survey view is added only here; refreshView removes it first, since addView
				// throws for a view that already has a parent.
				introduceLayout.addView(surveyLayout);
			}

			// Rebuilds the downloadable coupon list from scratch each time, even when the array is
			// absent.
			final JSONArray dwcouponArray = e.optJSONArray("download_coupons");
			downCoupons = new ArrayList();
			if(dwcouponArray != null) {
				for(int i=0; i<dwcouponArray.length(); i++) {
					JSONObject couponObj = dwcouponArray.getJSONObject(i);
					JSONArray cond_array = couponObj.optJSONArray("cond");
					int cond_len = cond_array.length();
					String[] cond_arr = null;
					// cond_arr stays null when the coupon has no conditions instead of being an
					// empty array.
					if(cond_len > 0) {
						cond_arr = new String[cond_len];
						for (int ii=0; ii<cond_len; ii++) {
							cond_arr[ii] = cond_array.optString(ii);
						}
					}
					
					// Every coupon row uses the shop's logo and og_coupon_url from the outer
					// object, not fields of the coupon.
					downCoupons.add(new app.res.Shop(
							couponObj.getString("name_kor"),
							couponObj.getString("branch_name_kor"),
							couponObj.getInt("shop_id"),
							couponObj.getLong("id"),
							couponObj.getString("dtl"), 
							cond_arr,
							couponObj.getString("valid_until"),
							ApiClient.getImageUrl(e.getString("logo_url")),
							ApiClient.getImageUrl(couponObj.getString("img_url")),
							e.optString("og_coupon_url"),
							address,
							couponObj.getDouble("lat_code"),
							couponObj.getDouble("long_code"),
							couponObj.optString("weblink"),
							couponObj.optBoolean("possessed"),
							couponObj.optBoolean("sold_out"),
							couponObj.optBoolean("multi_place_usable")));
				}
			}

			// Old rows and the header are removed before the rebuild so the header ends up in
			// introduceLayout exactly once.
			if(downCoupons != null && downCoupons.size() > 0) {
				downCouponLayout.removeAllViews();
				introduceLayout.removeView(downCouponHeader);
				for (app.res.Shop couponItem : (ArrayList<app.res.Shop>) downCoupons) {
					RelativeLayout layout = (RelativeLayout) vi.inflate(AppResources.LayoutRes.activity_homepage_header_downcoupon_item, null);
					// This id tag is what setDowncouponPossessed reads back to find the row.
					layout.setTag(couponItem.getId());
					
					TextView shopText = (TextView) layout.findViewById(AppResources.IdRes.coupon_shop_name);
					shopText.setText(couponItem.getName());
					
					TextView branchText = (TextView) layout.findViewById(AppResources.IdRes.coupon_shop_branch);
					branchText.setText(couponItem.getBranch());
					
					TextView couponText = (TextView) layout.findViewById(AppResources.IdRes.coupon_title);
					couponText.setText(couponItem.getDtl());
					
					if(!couponItem.getValidUntil().equals("")) {
						layout.findViewById(AppResources.IdRes.coupon_extra_2).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(AppResources.IdRes.coupon_extra_2)).setText(couponItem.getValidUntilStr());
					} else {
						layout.findViewById(AppResources.IdRes.coupon_extra_2).setVisibility(View.GONE);
					}
					
					// An owned coupon shows the owned cover even if it is also sold out; only
					// unowned sold-out coupons get the sold-out cover.
					if(couponItem.isPossessed()) {
						layout.findViewById(AppResources.IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
						layout.findViewById(AppResources.IdRes.coupon_cover_possess).setVisibility(View.VISIBLE);
					} else if(couponItem.isSoldOut()) {
						layout.findViewById(AppResources.IdRes.coupon_cover_download).setVisibility(View.INVISIBLE);
						layout.findViewById(AppResources.IdRes.coupon_cover_soldout).setVisibility(View.VISIBLE);
					}
					
					ImageView image = (ImageView) layout.findViewById(AppResources.IdRes.coupon_logo);
					HomepageActivity.imageDownloader.download(ApiClient.getImageUrl(e.getString("logo_url")), image, 1);
					final View couponLayout = layout;
					// The title is cut to two lines by TitleEllipsizer once the row has a measured
					// width, just before its first draw.
					layout.getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizer(couponLayout, couponItem.getDtl()));
					
					// Index into downCoupons, captured for both click handlers: the body opens the
					// popup and the download cover starts the download.
					final int index = downCoupons.indexOf(couponItem);
					layout.findViewById(AppResources.IdRes.coupon_layout).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openDownCouponPopup(index);
						}
					});
					// The cover view is passed on so the download flow can change it after the
					// request.
					final View cover = layout.findViewById(AppResources.IdRes.coupon_cover_download);
					layout.findViewById(AppResources.IdRes.coupon_cover_download).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadCoupon(index, cover);
						}
					});
					
					downCouponLayout.addView(layout);
				}
				downCouponCount.setText(String.valueOf(downCoupons.size()));
				introduceLayout.addView(downCouponHeader);
			}
			
			// Owned coupons are required in the JSON; only the first line of each dtl is kept, so
			// "10% off\nweekdays" becomes "10% off".
			JSONArray couponArray = e.getJSONArray("coupons");
			coupons = new ArrayList();
			for (int i=0; i<couponArray.length(); i++) {
				String couponStr = couponArray.getJSONObject(i).getString("dtl");
				int brkAt = couponStr.length();
				if (couponStr.contains("\n")) {
					brkAt = couponStr.indexOf("\n");
				}
				couponStr = couponStr.substring(0, brkAt);
				
				JSONArray cond_array = couponArray.getJSONObject(i).optJSONArray("cond");
				int cond_len = cond_array.length();
				String[] cond_arr = null;
				if(cond_len > 0) {
					cond_arr = new String[cond_len];
					for (int ii=0; ii<cond_len; ii++) {
						cond_arr[ii] = cond_array.optString(ii);
					}
				}
				
				// Each coupon uses the shop's names, address, logo, share URL and weblink;
				// show_how_to_use defaults to true when absent.
				coupons.add(new app.res.Coupon(
						shopNameKor,
						branchName,
						couponArray.getJSONObject(i).optLong("coupon_id"),
						couponArray.getJSONObject(i).optInt("shop_id"),
						couponArray.getJSONObject(i).optInt("status"),
						couponStr, 
						cond_arr,
						address,
						couponArray.getJSONObject(i).optBoolean("show_how_to_use", true), 
						couponArray.getJSONObject(i).optString("valid_from"), 
						couponArray.getJSONObject(i).getString("valid_until"), 
						"", 
						ApiClient.getImageUrl(e.getString("logo_url")),
						ApiClient.getImageUrl(couponArray.getJSONObject(i).optString("img_url")),
						e.optString("og_coupon_url"),
						e.optString("weblink"),
						couponArray.getJSONObject(i).optBoolean("multi_place_usable"),
						couponArray.getJSONObject(i).optInt("coupon_type")
						));
			}
			
			if(coupons != null && coupons.size() > 0) {
				myCouponLayout.removeAllViews();
				introduceLayout.removeView(myCouponHeader);
				for (final app.res.Coupon couponItem : (ArrayList<app.res.Coupon>) coupons) {
					RelativeLayout layout = (RelativeLayout) vi.inflate(AppResources.LayoutRes.activity_homepage_header_my_coupon_coupon_item, null);
					
					TextView shopText = (TextView) layout.findViewById(AppResources.IdRes.coupon_shop_name);
					shopText.setText(shopNameKor);
					
					TextView branchText = (TextView) layout.findViewById(AppResources.IdRes.coupon_shop_branch);
					branchText.setText(branchName);
					
					TextView couponText = (TextView) layout.findViewById(AppResources.IdRes.coupon_title);
					couponText.setText(couponItem.getDtl());
					
					// status 3: not yet valid
					if(couponItem.getStatus() == 3) {
						// A not-yet-valid coupon shows its start date in the pending style with
						// the pending cover over the row.
						layout.findViewById(AppResources.IdRes.coupon_extra_2).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(AppResources.IdRes.coupon_extra_2)).setText(couponItem.getValidFromStr());
						layout.findViewById(AppResources.IdRes.coupon_cover_pending).setVisibility(View.VISIBLE);
						((TextView)layout.findViewById(AppResources.IdRes.coupon_extra_2)).setTextAppearance(MyApplication.getContext(), AppResources.StyleRes.ListCouponDatePending);
					} else if(!couponItem.getValidUntil().equals("")) {
						// A coupon with an end date shows it; one without hides the date line.
						layout.findViewById(AppResources.IdRes.coupon_extra_2).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(AppResources.IdRes.coupon_extra_2)).setText(couponItem.getValidUntilStr());
					} else {
						layout.findViewById(AppResources.IdRes.coupon_extra_2).setVisibility(View.GONE);
					}
					
					ImageView image = (ImageView) layout.findViewById(AppResources.IdRes.coupon_logo);
					HomepageActivity.imageDownloader.download(couponItem.getLogoUrl(), image, 1);
					
					final View couponLayout = layout;
					layout.getViewTreeObserver().addOnPreDrawListener(new TitleEllipsizer(couponLayout, couponItem.getDtl()));
					
					// Index into coupons, captured so a tap opens the popup for this entry.
					final int index = coupons.indexOf(couponItem);
					layout.findViewById(AppResources.IdRes.coupon_layout).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openCouponPopup(index);
						}
					});
					
					myCouponLayout.addView(layout);
				}
				if(coupons.size() > 0) {
					myCouponCount.setText(String.valueOf(coupons.size()));
					introduceLayout.addView(myCouponHeader);
				}
			}
			
			// Events are required; each takes its title, content, content image, link and two
			// image URLs from its own object.
			JSONArray eventArray = e.getJSONArray("events");
			events = new ArrayList();
			for(int i=0; i<eventArray.length(); i++) {
				events.add(new app.res.EventItem(
						"",
						eventArray.getJSONObject(i).getString("title"),
						eventArray.getJSONObject(i).getString("content"),
						eventArray.getJSONObject(i).getString("content_img_url"),
						eventArray.getJSONObject(i).getString("linkurl"),
						ApiClient.getImageUrl(eventArray.getJSONObject(i).getString("logo_url")),
						ApiClient.getImageUrl(eventArray.getJSONObject(i).getString("og_event_url")))
				);
			}
			
			// The event section is rebuilt only when there is at least one event; a tap opens the
			// event popup and, in release builds, logs an event.
			if(events.size() > 0) {
				eventLayout.removeAllViews();
				introduceLayout.removeView(eventHeader);
				
				for (final app.res.EventItem eventItem : (ArrayList<app.res.EventItem>) events) {
					View layout = vi.inflate(AppResources.LayoutRes.activity_homepage_header_introduce_event_item, null);
					TextView eventText = (TextView) layout.findViewById(AppResources.IdRes.homepage_introduce_event_text);
					eventText.setText(eventItem.getTitle());
					
					final int index = events.indexOf(eventItem);
					final String eventTitle = eventItem.getTitle();
					layout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openEventPopup(index);
							if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_event", nameForGA, eventTitle, (long) 1.0);
						}
					});
					
					eventLayout.addView(layout);
				}
				introduceLayout.addView(eventHeader);
			}

			// A non-zero brand_id makes the homepage button open BrandActivity, which is told to
			// hide its card button when MainActivity is not running; otherwise the button opens
			// the web page.
			if (e.optInt("brand_id") != 0) {
				((ImageView)introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_homepage_icon)).setImageResource(AppResources.DrawableRes.ic_homepage_go_brand);
				((TextView)introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_homepage_text)).setText("브랜드홈");
				brandIntent = new Intent(this, BrandActivity.class);
				brandIntent.putExtra("brandId", e.optInt("brand_id"));
				brandIntent.putExtra("brandName", e.optString("name_kor"));
				if (MainActivity.getInstance() == null) brandIntent.putExtra("disableMyCardButton", true);
			} else {
				((ImageView)introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_homepage_icon)).setImageResource(AppResources.DrawableRes.ic_homepage_web_new);
				((TextView)introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_homepage_text)).setText("홈페이지");
				brandIntent = null;
			}
			// The web intent exists only when url is non-empty; the profile intent is built only
			// alongside it and is used in its place when set.
			if(!e.getString("url").equals("")) {
				Uri uri = Uri.parse(e.getString("url"));
				webIntent = new Intent(Intent.ACTION_VIEW, uri);
				if(!e.getString("fb_profile_id").equals("")) {
					Uri fbUri = Uri.parse(e.getString("fb_profile_id"));
					fbWebIntent = new Intent(Intent.ACTION_VIEW, fbUri);
				} else {
					fbWebIntent = null;
				}
			} else {
				webIntent = null;
			}
			// The map screen gets the address, the name and the coordinates read above.
			mapIntent = new Intent(this, StoreMapActivity.class);
			mapIntent.putExtra("address", address);
			mapIntent.putExtra("name", shopNameKor + " " + branchName);
			mapIntent.putExtra("lat", targetLocation.getLatitude());
			mapIntent.putExtra("long", targetLocation.getLongitude());
			
			// ACTION_DIAL opens the dialer with the number filled in and places no call.
			Uri telUri = Uri.parse("tel:" + e.getString("tel"));
			dialIntent = new Intent(Intent.ACTION_DIAL, telUri);
			// shopName adds the branch only when it is non-empty, unlike the "name branch" strings
			// in the intents, which keep a trailing space for an empty branch.
			StringBuilder builder = new StringBuilder();
			builder.append(shopNameKor);

			if(branchName != null && branchName.length() > 0) {
				builder.append(" ");
				builder.append(branchName);
			}
			shopName = builder.toString();
			ogReviewUrl = e.getString("og_review_url");

			// Share intents for the story, link and post screens are built here and carry the shop
			// name.
			storyIntent = new Intent(this.getApplicationContext(), StoryLinkActivity.class);
			storyIntent.putExtra("shopName", shopName);

			kakaoIntent = new Intent(this.getApplicationContext(), KakaoLinkActivity.class);
			kakaoIntent.putExtra("shopName", shopName);
			kakaoIntent.putExtra("shopId", shopId);

			fbIntent = new Intent(getApplicationContext(), FBMainActivity.class);
			fbIntent.putExtra("fbPostType", 1);
			fbIntent.putExtra("fbOgCheckinUrl", e.getString("og_checkin_url"));
			fbIntent.putExtra("fbCouponLogoUrl", e.getString("logo_url"));
			fbIntent.putExtra("fbPlaceName", shopNameKor + " " + branchName);

			// The policy section is always shown. Mile mode 3 relabels it and hides the join row.
			// Otherwise a user without a card gets the join row, with the bonus appended when
			// new_issue_bonus is positive: a stamp suffix for mile mode 1 and a point suffix for
			// any other mode.
			introduceLayout.addView(couponHeader);
			if(e.getInt("mile_mode") == 3) {
				((TextView)couponHeader.findViewById(AppResources.IdRes.homepagelabel_coupon)).setText("운영정보");
				couponIssueLayout.setVisibility(View.GONE);
			} else if(!e.getBoolean("has_card_yn")) {
				couponIssueLayout.setVisibility(View.VISIBLE);
				StringBuilder bonusPointText = new StringBuilder();
				bonusPointText.append("멤버십 가입");
				if (e.getInt("new_issue_bonus") > 0) {
					bonusPointText.append(" (+ " + e.getInt("new_issue_bonus"));
					if(e.getInt("mile_mode") == 1)
						bonusPointText.append("스탬프)");
					else
						bonusPointText.append("포인트)");
				}
				couponIssueText.setText(bonusPointText.toString());
			}
			
			String specialTag = "&#";
			String specialTag2 = "#&";
			
			String policyString = e.getString("mile_policy");
			// Text is highlighted only when both markers appear; otherwise it is set as plain
			// text, with no link detection.
			if (policyString.contains(specialTag) && policyString.contains(specialTag2)) {
				applyMilePolicy(policyString);
			} else 
				couponText.setText(policyString);
			
			JSONArray imageArray = e.getJSONArray("images");
			// The gallery shows only when images exist; the adapter gets full image URLs built by
			// ApiClient.getImageUrl.
			if (imageArray.length() > 0) {
				photoGallery.setVisibility(View.VISIBLE);
				imageUrls = new String[imageArray.length()];
				for(int i=0; i<imageArray.length(); i++) {
					imageUrls[i] = ApiClient.getImageUrl(imageArray.getJSONObject(i).getString("url"));
				}
				
				photoCount.setText(String.valueOf(imageUrls.length));
				photoAdapter = new GalleryAdapter(imageUrls);
				photoGallery.setAdapter(photoAdapter);
			} else {
				photoCount.setText("0");
				photoGallery.setVisibility(View.GONE);
			}

			// The photo viewer intent is built in every case; GestureListener adds the start
			// position when a photo is tapped.
			photoIntent = new Intent(getApplicationContext(), HomepagePhotoActivity.class);
			photoIntent.putExtra("shopName", shopNameKor + " " + branchName);
			photoIntent.putExtra("imageUrls", imageUrls);

			// Reviews appear only for commentable shops: the board header is nested into
			// photoHeader and a new adapter gets the first page.
			if (e.optBoolean("commentable")) {
				photoHeader.addView(bbsHeader);
				
				bbsCount.setText(String.valueOf(countFormatter.format(e.getInt("total_comments"))));
				// A visited shop gets the active rate button and canReply; refreshView puts both
				// back to disabled.
				if (e.getBoolean("shop_visited_yn")) {
					bbsButton.setBackgroundResource(AppResources.DrawableRes.homepage_btn_rate);
					canReply = true;
				}
				
				JSONArray comArray = e.getJSONArray("comments");
				comments = new ArrayList();
				for(int i=0; i<comArray.length(); i++) {
					JSONObject obj = comArray.getJSONObject(i);
					comments.add(new app.res.ShopComment(
							obj.getString("comment"),
							obj.getString("created_at"),
							obj.getString("login_id"),
							obj.optString("writer"),
							obj.getInt("point"),
							obj.getInt("id"),
							obj.optString("reply"),
							obj.optString("updated_at")
							));
				}
				bbsHeader.setVisibility(View.VISIBLE);
				// The adapter is created around the comments list, so later pages added to that
				// list show up after notifyDataSetChanged.
				commentAdapter = new CommentListAdapter(this, comments, shopId, e.getBoolean("shop_owner"), this.shopName, this.nameForGA, this.ogReviewUrl);
				listView.setAdapter(commentAdapter);
				// With no reviews, a prompt naming the shop is shown instead.
				if (comArray.length() == 0) {
					StringBuilder lastCommentTimeBuilder = new StringBuilder();
					lastCommentTimeBuilder.append(shopName);
					lastCommentTimeBuilder.append(" 어떠셨나요?\r\n방문 소감을 이야기해주세요.");
					bbsEmptyText.setVisibility(View.VISIBLE);
					bbsEmptyText.setText(lastCommentTimeBuilder);
				}
				// A first page of ten or more starts paging the same way as appendComments, asking
				// for the next page from offset 10.
				if (comArray.length() >= 10) {
					listView.setOnScrollListener(new OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							if ((firstVisibleItem + visibleItemCount) < totalItemCount - 1 + listView.getFooterViewsCount()) return;
							listView.setOnScrollListener(null);
							commentLoadTask = new CommentLoadTask();
							commentLoadTask.execute(10);
						}
					});
					listView.addFooterView(footerView);
				}
			}
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
		// Runs even when parsing threw, so the count label and the steps below still happen.
		userCountText.setVisibility(View.VISIBLE);
		
		// Sets a negative left margin of one item width plus half the screen width; with 100px
		// items on a 1080px screen the margin is -640.
		int offset = (int) getResources().getDimension(AppResources.DimenRes.homepage_gallery_item_width);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		MarginLayoutParams mlp = (MarginLayoutParams) photoGallery.getLayoutParams();
		mlp.setMargins(-(offset + dm.widthPixels / 2), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

		// After 300ms, scrolls within 500ms to the last header, photoHeader, which holds the
		// review board.
		if (smooth) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPositionFromTop(listView.getHeaderViewsCount() - 1, 0, 500);
						}
					});
				}
			}, 300);
		}
		
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		// From here on the click and touch handlers respond.
		dataLoaded = true;
	}

	/**
	 * Opens the event popup for one entry; the content image is passed only when its URL is
	 * non-empty.
	 */
	private void openEventPopup(int position) {
		Intent intent = new Intent(getApplicationContext(), PopupEventActivity.class);
		intent.putExtra("hide_home_button", true);
		intent.putExtra("shop_name", actionBarTitle.getText());
		intent.putExtra("popup_title", ((app.res.EventItem)events.get(position)).getTitle());
		if(((app.res.EventItem)events.get(position)).getContentImageUrl().length() > 0) {
			intent.putExtra("extra_1", ((app.res.EventItem)events.get(position)).getContentImageUrl());
		}
		intent.putExtra("extra_2", ((app.res.EventItem)events.get(position)).getContent());
		intent.putExtra("extra_3", ((app.res.EventItem)events.get(position)).getLinkUrl());
		intent.putExtra("fbOgLogoUrl", ((app.res.EventItem)events.get(position)).getLogoUrl());
		intent.putExtra("fbOgEventUrl", ((app.res.EventItem)events.get(position)).getOgUrl());
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}
	
	/**
	 * Opens the owned-coupon popup with all display data in extras, the shop name including the
	 * branch only when it is non-empty.
	 */
	private void openCouponPopup(int index) {
		Intent intent = new Intent(this, PopupCouponActivity.class);
		app.res.Coupon couponItem = (app.res.Coupon)coupons.get(index);

		StringBuilder builder = new StringBuilder();
		builder.append(couponItem.getNameKor());
		if(!couponItem.getBranchKor().equals("")) {
			builder.append(" ");
			builder.append(couponItem.getBranchKor());
		}
		intent.putExtra("shop_name", builder.toString());
		intent.putExtra("shop_id", couponItem.getShopId());
		intent.putExtra("popup_title", couponItem.getDtl());
		intent.putExtra("fbOgLogoUrl", couponItem.getLogoUrl());
		intent.putExtra("fbOgCouponUrl", couponItem.getOgUrl());
		intent.putExtra("address", couponItem.getAddress());
		intent.putExtra("show_how_to_use", couponItem.showHowToUse());
		intent.putExtra("urgent", couponItem.getValidUntilUrgent());
		intent.putExtra("cond_array", couponItem.getCondArray());
		intent.putExtra("extra_2", couponItem.getValidUntilStr());
		if(couponItem.getImageUrl().length() > 0) {
			intent.putExtra("img_url", couponItem.getImageUrl());
		}
		intent.putExtra("couponId", couponItem.getCouponId());
		intent.putExtra("launch_from_shoppage", true);
		// A PopupCouponActivity registered as finish listener is told to close and dropped before
		// the new popup starts.
		if(finishListener != null && finishListener instanceof PopupCouponActivity) {
			finishListener.onFinishByCallee();
			finishListener = null;
		}
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}
	
	/**
	 * The downloadable-coupon popup gets only the coupon id and flags, so it loads its own
	 * details.
	 */
	private void openDownCouponPopup(int index) {
		Intent intent = new Intent(this, PopupCouponActivity.class);
		app.res.Shop couponItem = (app.res.Shop)downCoupons.get(index);
		
		intent.putExtra("couponId", couponItem.getId());
		intent.putExtra("is_downloadable", true);
		intent.putExtra("launch_from_shoppage", true);
		if(finishListener != null && finishListener instanceof PopupCouponActivity) {
			finishListener.onFinishByCallee();
			finishListener = null;
		}
		startActivity(intent);
		overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
	}
	
	/**
	 * Hands the download to DownCouponFragment with the coupon id, a fixed source label, the
	 * coupon's own label, the cover to update and this activity.
	 */
	private void downloadCoupon(int index, View coverView) {
		app.res.Shop couponItem = (app.res.Shop)downCoupons.get(index);
		DownCouponFragment.downloadCoupon(couponItem.getId(), "샵페이지_from_main", couponItem.getNameForGA(), coverView, this);
	}
	
	// Highlights the text between "&#" and "#&" and removes the tags
	private void applyMilePolicy(String policyString) {
		String specialTag = "&#";
		String specialTag2 = "#&";
		try {
			SpannableStringBuilder ssb = new SpannableStringBuilder(policyString);
			
				// Each pair is found from tempPos: for "ab&#XY#&cd" the span covers indexes 2 to 7
				// ("&#XY#"), and indexes 2 and 6 are recorded as the starts of the two markers.
				int tempPos = 0;
				ArrayList deleteIndexes = new ArrayList();
				while(tempPos < policyString.length() && policyString.indexOf(specialTag, tempPos) >= 0) {
					int highlightBeginPos = policyString.indexOf(specialTag, tempPos);
					int highlightEndPos = policyString.indexOf(specialTag2, tempPos);
					// A missing closing marker stops the scan; earlier pairs keep their highlight.
					if (highlightEndPos < 0)
						break;
					else
						highlightEndPos += 1;
					ssb.setSpan(new ForegroundColorSpan(Color.argb(255, 58, 63, 66)), highlightBeginPos, highlightEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new StyleSpan(Typeface.BOLD), highlightBeginPos, highlightEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tempPos = highlightEndPos;
					
					deleteIndexes.add(Integer.valueOf(highlightBeginPos));
					deleteIndexes.add(Integer.valueOf(highlightEndPos-1));
				}
				// Deleting from the end keeps the earlier recorded indexes valid; "#&" at 6 goes
				// first, then "&#" at 2, and the span shrinks with the text so "abXYcd" ends with
				// "XY" highlighted.
				Collections.reverse(deleteIndexes);
				for(Object pos : deleteIndexes) {
					ssb.delete(((Integer)pos).intValue(), ((Integer)pos).intValue()+2);
				}
				couponText.setText(ssb);
				// With highlighted text the section's top padding and its label are removed.
				couponText.setPadding(couponText.getPaddingLeft(), 0, couponText.getPaddingRight(), couponText.getPaddingBottom());
				couponHeader.findViewById(AppResources.IdRes.homepagelabel_coupon).setVisibility(View.GONE);
		} catch(Exception ex) {
			ex.printStackTrace();
			couponText.setText(policyString);
		}
		// Web URLs become links in both outcomes, filtered through HttpLinkFilter.
		Pattern webUrl = Patterns.WEB_URL;
		Linkify.addLinks(couponText, webUrl, null, new app.res.HttpLinkFilter(), null);
	}
	
	/**
	 * Only delegates; the screen transitions are applied by the callers.
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Request 0 is the rating screen, 1 the reply screen and 100 the survey. After a rating or
	 * reply, refreshView is posted before the reload starts, so it runs before the downloadView
	 * the task posts later, and the reload's true flag scrolls back to the reviews.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
			if (!AppResources.BuildFlags.RELEASE) Toast.makeText(getApplicationContext(), "Rate Submit OK", Toast.LENGTH_SHORT).show();
			progressDialog.show();
			handler.post(new Runnable() {	
				@Override
				public void run() {
					refreshView();
				}
			});
			loadTask = new HomepageLoadTask();
			loadTask.execute(true);
		} else if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (!AppResources.BuildFlags.RELEASE) Toast.makeText(getApplicationContext(), "RateReply Submit OK", Toast.LENGTH_SHORT).show();
			progressDialog.show();
			handler.post(new Runnable() {	
				@Override
				public void run() {
					refreshView();
				}
			});
			loadTask = new HomepageLoadTask();
			loadTask.execute(true);
		} else if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
			((TextView)surveyLayout.findViewById(AppResources.IdRes.btn_survey)).setText("수정하기");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back returns with the animation that matches how the page was opened: from a brand page,
		// from a popup, or from a link.
		if(getIntent().getBooleanExtra("fromBrand", false)) {
			finish();
			overridePendingTransition(0, AppResources.AnimRes.multi_out_right);
		} else if(getIntent().getBooleanExtra("fromPopup", false)) {
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		} else if(getIntent().getData() != null) {
			// A page opened from a link as the only activity in its task starts the start service,
			// opens MainActivity as coming from splash and then finishes, so Back lands in the app
			// instead of leaving it.
			if (isTaskRoot()) {
				Intent intent = new Intent(getApplicationContext(), SplashService.class);
				intent.putExtra("startMode", 1);
				startService(intent);
				Handler handler = new Handler();
				handler.post(new Runnable() {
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
			} else {
				finish();
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			}
		} else {
			finish();
			overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
		}
	}

	/**
	 * MainActivity page opened when the card-issued dialog is confirmed: 2 when a coupon came with
	 * the card, 1 for a card only.
	 */
	private int callbackStartPage = 2;
	
	//OnCallbackListener onOK
	@Override
	public void onCallback() {
		// Closes the shop search panel if it is open, brings MainActivity forward on
		// callbackStartPage, then tells the registered screen to finish without clearing the
		// listener.
		if(ShopsFragment.getInstance() != null && ShopsFragment.getInstance().isSerchLayoutVisible())
			ShopsFragment.getInstance().toggleSearch();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("startPage", callbackStartPage);
		startActivity(intent);
		if (finishListener != null ) finishListener.onFinishByCallee();
	}

	// Confirmed delete/report dialog: sends the request for the current dialogMode
	@Override
	public void onCallbackForTwoButtonAlertDialog() {
		// Sends the request for the confirmed dialog in the background. requestOk separates a
		// failed call (an alert) from a server refusal (an error alert with ApiClient's message).
		// On success the page is blanked and reloaded like after a rating. This task is not
		// stored, so cancelTasks does not cancel it.
		progressDialog.show();
		new AsyncTask<Void, Void, Void>() {
			boolean succeeded;
			boolean requestOk = false;

			@Override
			protected Void doInBackground(Void... v) {
				if (isCancelled()) {
					return null;
				}
				if (isCancelled()) {
					return null;
				}
				try {
					// Mode 0 sends a rate request with the comment id and fixed arguments, mode 1
					// puts an empty reply text, and mode 2 reports the comment.
					if (dialogMode == 0) {
						succeeded = ApiClient.requestHomepageRate(0, 0, "", targetCommentId, 3);
					} else if (dialogMode == 1) {
						succeeded = ApiClient.putHomepageRateReply(targetCommentId, "");
					} else if (dialogMode == 2) {
						Log.d("comment", "report comment");
						succeeded = ApiClient.homepageReportReply(targetCommentId);
					}
					requestOk = true;
				} catch(Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.d("onPostExecute", "start");
				if(progressDialog.isShowing())
					progressDialog.dismiss();

				if (isCancelled()) {
					return;
				}
				if (!requestOk) {
					AlertDialogHelper.showAlert(HomepageActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
					return;
				}
				if (succeeded) {
					if (!AppResources.BuildFlags.RELEASE) {
						if (dialogMode == 0) {
							Toast.makeText(getApplicationContext(), "Reply Delete OK", Toast.LENGTH_SHORT).show();
						} else if (dialogMode == 1) {
							Toast.makeText(getApplicationContext(), "Reply Delete OK", Toast.LENGTH_SHORT).show();
						} else if (dialogMode == 2) {
							Toast.makeText(getApplicationContext(), "Reply Report OK", Toast.LENGTH_SHORT).show();
						}
					}
					progressDialog.show();
					handler.post(new Runnable() {
						@Override
						public void run() {
							refreshView();
						}
					});
					loadTask = new HomepageLoadTask();
					loadTask.execute(true);
				} else {
					AlertDialogHelper.showAlert(HomepageActivity.this, "에러", ApiClient.errorMessage);
				}
			}
		}.execute();
	}

	/**
	 * Builds the page's views, wires their handlers and starts either a restore from saved JSON or
	 * a network load. The order matters: the headers must exist before the handlers are bound, and
	 * refreshView is posted before any posted downloadView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataLoaded = false;
		setContentView(AppResources.LayoutRes.activity_homepage);
		
		// On a restore the shared downloader's cache is cleared before onCreate creates a new
		// downloader.
		if(savedInstanceState != null) {
			if (!AppResources.BuildFlags.RELEASE) {
				Log.i("Touching", "savedInstanceState in HomepageActivity");
				Toast.makeText(getApplicationContext(), "savedInstanceState in HomepageActivity", Toast.LENGTH_SHORT).show();
			}
			if (HomepageActivity.imageDownloader != null) HomepageActivity.imageDownloader.clearCache();
		}
		
		listView = (ListView) findViewById(android.R.id.list);
		
		// Headers are inflated without a parent so they can be moved between containers later.
		bannerLayout = (RelativeLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_banner, null, true);
		introduceLayout = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_introduce, null, true);
		downCouponHeader = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_downcoupon, null, true);
		surveyLayout = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_survey, null, true);
		eventHeader = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_event, null, true);
		myCouponHeader = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_my_coupon, null, true);
		couponHeader = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_coupon, null, true);
		photoHeader = (LinearLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_photo, null, true);
		bbsHeader = (RelativeLayout) getLayoutInflater().inflate(AppResources.LayoutRes.activity_homepage_header_bbs, null, true);
		footerView = getLayoutInflater().inflate(AppResources.LayoutRes.fragment_shops_footer, null);
		
		// Only three headers go straight into the list; the others are nested inside them by
		// downloadView.
		listView.addHeaderView(bannerLayout);
		listView.addHeaderView(introduceLayout);
		listView.addHeaderView(photoHeader);
		listView.setDivider(null);
		
		actionBarTitle = (TextView) findViewById(AppResources.IdRes.actionbar_title);
		actionBarTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Replaces the shared downloader with one bound to the application context.
		imageDownloader = new ImageDownloader2(this.getApplicationContext());
		bannerImage = (ImageView) bannerLayout.findViewById(AppResources.IdRes.homepage_image_photo);
		bannerShopName = (TextView) bannerLayout.findViewById(AppResources.IdRes.homepage_banner_shop_name);
		bannerBranchName = (TextView) bannerLayout.findViewById(AppResources.IdRes.homepage_banner_shop_branch);
		rankLayout = (LinearLayout) introduceLayout.findViewById(AppResources.IdRes.homepage_user_rank);
		star1 = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_image_star_1);
		star2 = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_image_star_2);
		star3 = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_image_star_3);
		star4 = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_image_star_4);
		star5 = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_image_star_5);
		rankText = (TextView) introduceLayout.findViewById(AppResources.IdRes.homepage_text_rank);
		userCountText = (TextView) introduceLayout.findViewById(AppResources.IdRes.homepage_text_user_count);
		introduceText = (TextView) introduceLayout.findViewById(AppResources.IdRes.homepage_text_introduce);
		downCouponLayout = (LinearLayout) downCouponHeader.findViewById(AppResources.IdRes.homepage_downcoupon_layout);
		downCouponCount = (TextView) downCouponHeader.findViewById(AppResources.IdRes.homepage_downcoupon_count_text);
		eventLayout = (LinearLayout) eventHeader.findViewById(AppResources.IdRes.homepage_event_layout);
		myCouponLayout = (LinearLayout) myCouponHeader.findViewById(AppResources.IdRes.homepage_my_coupon_layout);
		myCouponCount = (TextView) myCouponHeader.findViewById(AppResources.IdRes.homepage_my_coupon_count_text);
		couponIssueLayout = (LinearLayout) introduceLayout.findViewById(AppResources.IdRes.homepage_coupon_issue);
		
		couponText = (TextView) couponHeader.findViewById(AppResources.IdRes.homepage_text_coupon);
		couponIssueText = (TextView) introduceLayout.findViewById(AppResources.IdRes.homepage_coupon_issue_text);
		
		photoGallery = (MyGallery) photoHeader.findViewById(AppResources.IdRes.homepage_photo_gallery);
		photoGallery.setUnselectedAlpha(1.0f);
		
		photoCount = (TextView) photoHeader.findViewById(AppResources.IdRes.homepage_photo_count_text);
		bbsCount = (TextView) bbsHeader.findViewById(AppResources.IdRes.homepage_bbs_count_text);
		bbsEmptyText = (TextView) bbsHeader.findViewById(AppResources.IdRes.homepage_bbs_empty_text);
		bbsButton = (RelativeLayout) bbsHeader.findViewById(AppResources.IdRes.homepage_bbs_btn);
		
		// The map, call and homepage buttons show a pressed image when used; onResume restores the
		// normal image.
		mapButton = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_map);
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!dataLoaded || mapClicked) return;
				mapClicked = true;
				mapButton.setImageResource(AppResources.DrawableRes.homepage_btn_new_pressed);
				startActivity(mapIntent);
				overridePendingTransition(AppResources.AnimRes.scale_in, 0);
				if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_map", "shop_map", nameForGA, (long) 1.0);
			}
		});
		
		callButton = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_call);
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!dataLoaded) return;
				callButton.setImageResource(AppResources.DrawableRes.homepage_btn_new_pressed);
				startActivity(dialIntent);
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_dial", "shop_dial", nameForGA, (long) 1.0);
			}
		});
		
		homepageButton = (ImageView) introduceLayout.findViewById(AppResources.IdRes.homepage_introduce_button_homepage);
		homepageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!dataLoaded) return;
				// With a brand intent the page is replaced by the brand page, or, when it was
				// opened from a brand page, Back is used to return to it.
				if(brandIntent != null) {
					if(!getIntent().getBooleanExtra("fromBrand", false)) {
						startActivity(brandIntent);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
						finish();
					} else {
						onBackPressed();
					}
					return;
				}
				if(webIntent == null) {
					Toast.makeText(MyApplication.getContext(), "홈페이지가 없습니다.", Toast.LENGTH_SHORT).show();
				} else {
					homepageButton.setImageResource(AppResources.DrawableRes.homepage_btn_new_pressed);
					try {
						if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_webpage", "shop_webpage", nameForGA, (long) 1.0);
						// The profile intent runs in a new cleared task; if no app handles it, the
						// plain web intent is tried, and other failures restore the button image.
						if(fbWebIntent != null) {
							fbWebIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(fbWebIntent);
						} else {
							startActivity(webIntent);
						}
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					} catch (ActivityNotFoundException anfe) {
						try {
							startActivity(webIntent);
							overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
						} catch (ActivityNotFoundException e2) {
							e2.printStackTrace();
						}
					} catch(Exception exc) {
						exc.printStackTrace();
						homepageButton.setImageResource(AppResources.DrawableRes.homepage_btn_new);
						if (!AppResources.BuildFlags.RELEASE) Toast.makeText(MyApplication.getContext(), "주소가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Shows progress and runs the card issue task, creating a new task only when the handle is
		// null.
		couponIssueLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				if(issueCardTask == null)
					issueCardTask = new IssueCardTask();
				issueCardTask.execute();
				if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("issue_card", "issue_card", nameForGA, (long) 1.0);
			}
		});
		
		// Opens the rating screen as request 0 only for visitors; others get a notice, and nothing
		// happens before data loads.
		bbsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dataLoaded) {
					if(canReply) {
						Intent intent = new Intent(getApplicationContext(), HomepageRateActivity.class);
						intent.putExtra("shopId", shopId);
						intent.putExtra("shopName", shopName);
						intent.putExtra("nameForGA", nameForGA);
						intent.putExtra("fbOgReviewUrl", ogReviewUrl);
						startActivityForResult(intent, 0);
						overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					} else {
						Toast.makeText(getApplicationContext(), "직접 방문하신 분만 평가하실 수 있습니다.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		density = MyApplication.getDisplayMetrics2().density;
		
		photoGallery.setSpacing((int) (10 * density));
		// A maximum animation duration is given to the gallery together with 10dp item spacing.
		photoGallery.setAnimationDuration(Integer.MAX_VALUE);
		
		// Create a new GestureDetector to handle onFling processing
		final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
		
		// Set the on touch listener on the gallery to send all events to the gesture detector.
		OnTouchListener gestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				// Swallows all gallery touches until data has loaded; after that every event goes
				// to the gesture detector.
				if (!dataLoaded)
					return true;
				
				int action = e.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						break;
				}
				
				// Pass all other events onto the gesture detector for processing. 
				return gestureDetector.onTouchEvent(e);
			}
		};
		
		photoGallery.setOnTouchListener(gestureListener);
		
		// Published only after the views and handlers exist.
		instance = this;
		
		progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		
		// Fresh task objects are created for this page; handler is created before anything is
		// posted to it.
		loadTask = new HomepageLoadTask();
		commentLoadTask = new CommentLoadTask();
		issueCardTask = new IssueCardTask();
		handler = new Handler();
		
		// Posted so the blanking runs after onCreate returns but before any downloadView posted
		// below or by the load task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
		
		// A restore with saved JSON redraws from it without a network call; a restore without it
		// falls through to a fresh load.
		if (savedInstanceState != null && savedInstanceState.containsKey("savedJSON")) {
			try {
				shopId = savedInstanceState.getInt("shopId", 0);
				final JSONObject e = new JSONObject(savedInstanceState.getString("savedJSON"));
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadView(e, false);
					}
				});
			} catch (JSONException exc) { exc.printStackTrace(); }
		} else {
			Uri data = getIntent().getData();
			// A link launch starts location tracking only when the user approved location, the app
			// holds the permission and location is enabled.
			if (data != null) { // access from web link
				if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
					LocationTracker.getInstance().start(false);
				}
				// The shop id is everything after the first 20 characters of the link; a
				// non-numeric tail throws NumberFormatException.
				shopId = Integer.parseInt(data.toString().substring(20));
			} else {
				shopId = getIntent().getIntExtra("shopId", 0);
			}
			progressDialog.show();
			// Runs on the thread pool; the selectedBBS extra becomes the smooth flag that scrolls
			// to the reviews after loading.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getBooleanExtra("selectedBBS", false));
		}
	}

	/**
	 * Clears the static instance and listener, releases every header tree and both adapters,
	 * dismisses the progress dialog, clears the image cache and cancels unfinished tasks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		HomepageActivity.instance = null;
		currentJson = null;
		downCoupons = null;
		finishListener = null;

		MainActivity.releaseViewHierarchy(bannerLayout); bannerLayout = null;
		MainActivity.releaseViewHierarchy(introduceLayout); introduceLayout = null;
		MainActivity.releaseViewHierarchy(downCouponHeader); downCouponHeader = null;
		MainActivity.releaseViewHierarchy(surveyLayout); surveyLayout = null;
		MainActivity.releaseViewHierarchy(eventHeader); eventHeader = null;
		MainActivity.releaseViewHierarchy(myCouponHeader); myCouponHeader = null;
		MainActivity.releaseViewHierarchy(couponHeader); couponHeader = null;
		MainActivity.releaseViewHierarchy(photoHeader); photoHeader = null;
		MainActivity.releaseViewHierarchy(bbsHeader); bbsHeader = null;
		
		if (commentAdapter != null) {
			commentAdapter.close();
			commentAdapter = null;
		}
		
		if (photoAdapter != null) {
			photoAdapter.close();
			photoAdapter = null;
		}
		
		MainActivity.releaseViewHierarchy(this.findViewById(AppResources.IdRes.rootView));
		
		// dismiss dialog
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss(); // dismiss before set to null
			progressDialog = null;
		}
		
		if (HomepageActivity.imageDownloader != null) HomepageActivity.imageDownloader.clearCache();
		cancelTasks();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Restores the button images and allows the map to open again after returning from another
	 * screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapButton.setImageResource(AppResources.DrawableRes.homepage_btn_new);
		callButton.setImageResource(AppResources.DrawableRes.homepage_btn_new);
		homepageButton.setImageResource(AppResources.DrawableRes.homepage_btn_new);
		mapClicked = false;
		if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendView("Homepage");
	}
	
	/**
	 * The JSON is saved only after a load; shopId is always saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentJson != null) outState.putString("savedJSON", currentJson.toString());
		outState.putInt("shopId", shopId);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Puts every section back to its empty pre-load state and detaches the optional sections, so
	 * downloadView can add each of them again exactly once. The adapter, scroll listener and
	 * footer are removed so no old paging fires, and ratings, counts, texts and the rate button
	 * are reset.
	 */
	public void refreshView() {
		downCoupons = null;
		
		listView.setAdapter(null);
		
		listView.setOnScrollListener(null);
		listView.removeFooterView(footerView);

		introduceLayout.removeView(downCouponHeader);
		introduceLayout.removeView(surveyLayout);
		introduceLayout.removeView(eventHeader);
		myCouponLayout.removeAllViews();
		introduceLayout.removeView(myCouponHeader);
		introduceLayout.removeView(couponHeader);
		
		photoHeader.removeView(bbsHeader);
		
		actionBarTitle.setText("");
		
		star1.setImageResource(AppResources.DrawableRes.ic_homepage_star_white);
		star2.setImageResource(AppResources.DrawableRes.ic_homepage_star_white);
		star3.setImageResource(AppResources.DrawableRes.ic_homepage_star_white);
		star4.setImageResource(AppResources.DrawableRes.ic_homepage_star_white);
		star5.setImageResource(AppResources.DrawableRes.ic_homepage_star_white);
		rankLayout.setVisibility(View.INVISIBLE);
		
		userCountText.setVisibility(View.INVISIBLE);
		introduceText.setText("");
		
		MainActivity.releaseViewTree(downCouponLayout);
		MainActivity.releaseViewTree(eventLayout);
		MainActivity.releaseViewTree(myCouponLayout);
		
		couponIssueLayout.setVisibility(View.GONE);
		couponText.setText("");
		
		photoGallery.setVisibility(View.INVISIBLE);
		photoCount.setText("");
		bbsCount.setText("");
		
		bbsButton.setBackgroundResource(AppResources.DrawableRes.homepage_btn_rate_disabled);
		canReply = false;
	}

	/**
	 * Stores the mode and target before showing the dialog, because
	 * onCallbackForTwoButtonAlertDialog reads both when the user confirms.
	 */
	public void showDialogDeleteComment(int commentId) {
		dialogMode = 0;
		this.targetCommentId = commentId;
		AlertDialogHelper.showConfirmAlert(this, "리뷰삭제", "삭제하신 리뷰는 복구할 수 없습니다.\n리뷰를 삭제하시겠습니까?", "삭제", "취소", this);
	}

	public void showDialogDeleteReply(int commentId) {
		dialogMode = 1;
		this.targetCommentId = commentId;
		AlertDialogHelper.showConfirmAlert(this, "답글삭제", "삭제하신 답글은 복구할 수 없습니다.\n답글을 삭제하시겠습니까?", "삭제", "취소", this);
	}

	public void showDialogReportComment(int commentId) {
		dialogMode = 2;
		this.targetCommentId = commentId;
		AlertDialogHelper.showConfirmAlert(this, "신고하기", "이 리뷰를 신고하시겠습니까?", "신고", "취소", this);
	}
	
	/**
	 * Fetches the shop JSON off the main thread. Its Boolean argument is kept as refresh and
	 * passed on as downloadView's smooth flag. A thrown error shows an alert and closes the page;
	 * a null JSON shows ApiClient's response code and message and closes it; otherwise
	 * downloadView is posted.
	 */
	private class HomepageLoadTask extends AsyncTask<Boolean, Void, Void> {
		boolean success = false;
		JSONObject json = null;
		boolean refresh;

		@Override
		protected void onPreExecute() {}
		@Override
		protected Void doInBackground(Boolean... r) {
			if (isCancelled()) {
				loadTask = null;
				return null;
			}
			this.refresh = r[0];
			if (isCancelled()) {
				loadTask = null;
				return null;
			}
			try {
				json = ApiClient.getHomepage(shopId);
				success = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Clears the static handle first, so a later reload creates a new task.
			loadTask = null;
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			
			if (isCancelled()) {
				return;
			}
			if (!success) {
				AlertDialogHelper.showAlertAndFinish(HomepageActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			
			if (json != null ) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadView(json, refresh);
					}
				});
			} else {
				AlertDialogHelper.showAlertAndFinish(HomepageActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	/**
	 * Loads one more page of reviews for shopId from the offset in its argument and posts
	 * appendComments on success; on failure it dismisses progress and shows an alert.
	 */
	private class CommentLoadTask extends AsyncTask<Integer, Void, Void> {
		boolean success = false;
		JSONArray replies = null;

		@Override
		protected Void doInBackground(Integer... i) {
			if (isCancelled()) {
				commentLoadTask = null;
				return null;
			}
			if (isCancelled()) {
				commentLoadTask = null;
				return null;
			}
			try {
				replies = ApiClient.postHomepageReply(shopId, i[0]); 
				success = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			commentLoadTask = null;

			if (isCancelled()) {
				return;
			}
			if (success) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						appendComments(replies);
					}
				});
			} else {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialogHelper.showAlert(HomepageActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}
		}
	}

	/**
	 * Asks the server to issue a membership card. A failed call shows an alert and a refusal shows
	 * ApiClient's message. On success the join row hides, MainActivity selects the first card when
	 * it and its card list exist, and a two-button dialog opens with this page as its callback.
	 */
	private class IssueCardTask extends AsyncTask<Void, Void, Void> {
		boolean issued = false;
		boolean requestOk = false;

		@Override
		protected Void doInBackground(Void... v) {
			if (isCancelled()) {
				issueCardTask = null;
				return null;
			}

			if (isCancelled()) {
				issueCardTask = null;
				return null;
			}

			try {
				issued = ApiClient.postHomepageIssueCard(shopId);
				requestOk = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			issueCardTask = null;
			if(progressDialog.isShowing())
				progressDialog.dismiss();

			if (isCancelled()) {
				return;
			}
			if (!requestOk) {
				AlertDialogHelper.showAlert(HomepageActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			} else if (issued) {
				if(MainActivity.getInstance() != null && AppController.getInstance().getRecyclerView() != null) {
					AppController.getInstance().selectCard(0);
					MainActivity.getInstance().resetFragmentFlags();
				}
				couponIssueLayout.setVisibility(View.GONE);
				// When a coupon came with the card the dialog offers coupons and confirming opens
				// page 2; otherwise it offers the card and opens page 1.
				if(ApiClient.couponIssued) {
					TwoButtonDialogActivity.setImageAndText(AppResources.DrawableRes.icon_coupondown, "멤버십카드와 쿠폰이 발급되었습니다. 확인하시겠습니까?", Gravity.CENTER);
					TwoButtonDialogActivity.setButtonName("쿠폰 보기", "닫기");
					callbackStartPage = 2;
				} else {
					TwoButtonDialogActivity.setImageAndText(0, "멤버십카드가 발급되었습니다. 확인하시겠습니까?", Gravity.CENTER);
					TwoButtonDialogActivity.setButtonName("카드 보기", "닫기");
					callbackStartPage = 1;
				}
				TwoButtonDialogActivity.setOnCallbackListener(HomepageActivity.this);

				Intent intent = new Intent(HomepageActivity.this, TwoButtonDialogActivity.class);
				startActivity(intent);
			} else {
				AlertDialogHelper.showAlert(HomepageActivity.this, "에러", ApiClient.errorMessage);
			}
		}
	}
	
	/**
	 * Gesture handling for the gallery, which ignores flings and taps until data has loaded.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(!dataLoaded) return true;
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		/**
		 * Maps the tap to a gallery position and opens the photo viewer there under the
		 * "srartPage" extra; a tap between items gives a negative position and does nothing.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(!dataLoaded) return true;
			int position = photoGallery.pointToPosition((int) e.getX(), (int) e.getY());
			if (position >= 0) {
				photoIntent.putExtra("srartPage", position);
				startActivity(photoIntent);
				overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
				if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("open_photo", "shop_photo", nameForGA, (long) 1.0);
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {}
	}
	
	// Limits the coupon title to two lines, ending with ".." when cut
	private class TitleEllipsizer implements OnPreDrawListener {
		/**
		 * The row to measure and the full title text to fit.
		 */
		View v;
		String s;
		
		public TitleEllipsizer(View v, String s) {
			this.v = v;
			this.s = s;
		}
		
		/**
		 * Removes itself first so it runs once. It then fills lines of the title's inner width
		 * with breakText, cutting early at a newline and dropping one space at each break. When
		 * text remains after two lines, the last character is replaced with "..", and a closing
		 * quote is added if the quotes are unbalanced. With 10 characters per line and a
		 * 25-character title, it shows 10 characters, a newline, then 9 characters and "..".
		 */
		@Override
		public boolean onPreDraw() {
			v.getViewTreeObserver().removeOnPreDrawListener(this);
			TextView title = (TextView)v.findViewById(AppResources.IdRes.coupon_title);
			Paint textPaint = title.getPaint();
			String remainingText = s;
			
			StringBuilder adjustedText = new StringBuilder();
			
			float cutAt = title.getWidth() - (title.getPaddingLeft() + title.getPaddingRight());
			
			int brkPntr = Math.min(textPaint.breakText(remainingText, true, cutAt, null), remainingText.length());
			
			if (remainingText.substring(0, brkPntr).contains("\n")) {
				brkPntr = remainingText.substring(0, brkPntr).indexOf("\n");
			}
			adjustedText.append(remainingText.substring(0, brkPntr));

			int lines = 0;
			while (true) {
				if(remainingText.startsWith(" ", brkPntr)) brkPntr++;
				remainingText = remainingText.substring(brkPntr);
				if(remainingText.length() == 0) break;
				lines++;
				if(lines == 2) {
					adjustedText.delete(adjustedText.length()-1, adjustedText.length());
					adjustedText.append("..");
					int count = 0;
					int quotation = -1;
					String txt = adjustedText.toString();
					while(true) {
						if(txt.indexOf("\"", quotation+1) == -1) break;
						quotation = txt.indexOf("\"", quotation+1);
						count++;
					}
					if(count % 2 == 1) {
						adjustedText.append("\"");
					}
					break;
				}
				brkPntr = textPaint.breakText(remainingText, true, cutAt, null);
				// Searching from index 1 lets a newline at the start of the remaining text act as
				// this line's separator rather than end it empty.
				if(remainingText.substring(0, brkPntr).indexOf("\n", 1) != -1) {
					brkPntr = remainingText.substring(0, brkPntr).indexOf("\n", 1);
				}
				// A line that already starts with a newline needs no extra one.
				if(!remainingText.substring(0).startsWith("\n")) {
					adjustedText.append("\n");
				}
				adjustedText.append(remainingText.substring(0, brkPntr));
			}
			title.setText(adjustedText);
			// Returning true lets the draw go ahead with the shortened text.
			return true;
		}
	}
}
