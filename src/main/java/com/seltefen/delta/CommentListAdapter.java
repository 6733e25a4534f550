/*
 * Binds a list of shop comments to rows, each showing the comment text, writer, date and a
 * five-star rating, plus an optional shop reply. Per-row buttons open reply or rating screens for
 * a result, or ask the hosting activity to show delete and report dialogs. Inflated rows carry a
 * holder of cached child views and are also tracked through weak references. recycle uses those
 * references to release every tracked row, and close drops the data and the activity, after which
 * getCount reports zero.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ShopComment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Holds ShopComment objects; the raw list type means each access casts back to ShopComment.
	 */
	private ArrayList comments = new ArrayList<>();
	private String currentUserId;
	private boolean canReply;
	/**
	 * True when the touching shop id matches this adapter's shop; star ratings are then hidden for
	 * every row.
	 */
	private boolean isMyShop;
	
	private int shopId;
	private String shopName;
	private String gaName;
	private String ogReviewUrl;
	
	/**
	 * Weak references to every row this adapter inflated, so recycle can reach the rows without
	 * keeping them alive.
	 */
	private List recycledViews = new ArrayList<>();

	/**
	 * did is the shop id; can, sn, na and og become canReply, shopName, gaName and ogReviewUrl,
	 * and the last three are passed on to the rating screen.
	 */
	public CommentListAdapter(Activity activity, ArrayList<ShopComment> c, int did, boolean can, String sn, String na, String og) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.comments = c;
		this.shopId = did;
		this.canReply = can;
		this.shopName = sn;
		this.gaName = na;
		this.ogReviewUrl = og;
		this.currentUserId = MyApplication.getLoginId();
		if(MyApplication.getTouchingShopId() == shopId) {
			this.isMyShop = true;
		}
	}
	
	/**
	 * The NullPointerException catch makes a repeated close harmless: recycledViews is already
	 * null then, so recycle throws and the exception is swallowed.
	 */
	public void close() {
		try {
			this.comments = null;
			this.inflater = null;
			this.activity = null;
			recycle();
			recycledViews.clear();
			this.recycledViews = null;
		} catch(NullPointerException e) {}
	}
	
	public ArrayList<ShopComment> getCommentList() { return this.comments; }

	@Override
	public int getCount() {
		if(comments == null) return 0;
		return comments.size();
	}

	@Override
	public String getItem(int position) {
		return ((ShopComment) comments.get(position)).getComment();
	}

	@Override
	public long getItemId(int position) {
		// The id is the hash of the comment text, so two comments with identical text report the
		// same id.
		return ((ShopComment) comments.get(position)).getComment().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final CommentViewHolder holder;
		
		View v=convertView;
		
	    // A null convertView means a fresh row: child views are looked up once into the holder.
	    // Reused rows get the holder back from the tag.
	    if(v==null)
        {
	    	holder = new CommentViewHolder();
	    	
	        v = inflater.inflate(AppResources.LayoutRes.activity_homepage_list_item, null);
	        holder.star1 = (ImageView) v.findViewById(AppResources.IdRes.homepage_list_item_star_1);
	        holder.star2 = (ImageView) v.findViewById(AppResources.IdRes.homepage_list_item_star_2);
	        holder.star3 = (ImageView) v.findViewById(AppResources.IdRes.homepage_list_item_star_3);
	        holder.star4 = (ImageView) v.findViewById(AppResources.IdRes.homepage_list_item_star_4);
	        holder.star5 = (ImageView) v.findViewById(AppResources.IdRes.homepage_list_item_star_5);
	        holder.lineTop = v.findViewById(AppResources.IdRes.comment_line_top);
	        holder.lineMid = v.findViewById(AppResources.IdRes.comment_line_mid);
	        holder.lineBottom = v.findViewById(AppResources.IdRes.comment_line_bottom);
	        holder.bbsButtonLayout = v.findViewById(AppResources.IdRes.homepage_bbs_button_layout);
	        holder.starLayout = v.findViewById(AppResources.IdRes.homepage_list_item_star_layout);
	        holder.replyButton = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_button_reply);
	        holder.modifyButton = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_button_modify);
	        holder.deleteButton = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_button_delete);
	        holder.replyLayout = v.findViewById(AppResources.IdRes.homepage_bbs_reply_layout);
	        holder.replyModifyButton = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_reply_button_modify);
	        holder.replyDeleteButton = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_reply_button_delete);
	        
	        v.setTag(holder);
	        
	        // Only newly inflated rows are tracked, so each row is added once.
	        recycledViews.add(new WeakReference(v));
        } else {
        	holder = (CommentViewHolder) v.getTag();
        }
	      
	      // 위쪽 라인은 첫번째 항목에만 표시
	      if(position == 0) holder.lineTop.setVisibility(View.VISIBLE);
	      else holder.lineTop.setVisibility(View.GONE);
	      
	      // 마지막 항목은 아래쪽 라인 표시, 중간 라인 숨김
	      if(position == getCount() - 1) {
	    	  holder.lineBottom.setVisibility(View.VISIBLE); 
	    	  holder.lineMid.setVisibility(View.GONE);
	      } else { 
	    	  holder.lineBottom.setVisibility(View.GONE);
	    	  holder.lineMid.setVisibility(View.VISIBLE);
	      }
	      
	      final ShopComment shopComment = (ShopComment) comments.get(position);
	      
	      TextView content = (TextView) v.findViewById(AppResources.IdRes.text1);
	      content.setText(shopComment.getComment());
	      
	      // Every star is reset to white before colouring, because a reused row still shows the
	      // previous comment's stars.
	      if(!isMyShop) {
	    	  // item 별점 부분
	    	  holder.starLayout.setVisibility(View.VISIBLE);
	    	  
	    	  holder.star1.setImageResource(AppResources.DrawableRes.ic_comment_star_white);
		      holder.star2.setImageResource(AppResources.DrawableRes.ic_comment_star_white);
		      holder.star3.setImageResource(AppResources.DrawableRes.ic_comment_star_white);
		      holder.star4.setImageResource(AppResources.DrawableRes.ic_comment_star_white);
		      holder.star5.setImageResource(AppResources.DrawableRes.ic_comment_star_white);
		      
		      // Each star needs two points: star n turns yellow when point is at least 2n. E.g.
		      // point 7 colours stars 1 to 3, and point 10 colours all five.
		      int point = shopComment.getPoint();
		      if(point >= 2) holder.star1.setImageResource(AppResources.DrawableRes.ic_comment_star_yellow);
		      if(point >= 4) holder.star2.setImageResource(AppResources.DrawableRes.ic_comment_star_yellow);
		      if(point >= 6) holder.star3.setImageResource(AppResources.DrawableRes.ic_comment_star_yellow);
		      if(point >= 8) holder.star4.setImageResource(AppResources.DrawableRes.ic_comment_star_yellow);
		      if(point >= 10) holder.star5.setImageResource(AppResources.DrawableRes.ic_comment_star_yellow);
	      } else {
	    	  // item 별점 부분
	    	  holder.starLayout.setVisibility(View.GONE);
	      }
	      
	      // Hidden first, then shown again if either the reply button or the owner buttons end up
	      // visible.
	      holder.bbsButtonLayout.setVisibility(View.GONE);
	      
	      // 댓글 달기 버튼
	      if(canReply && !shopComment.hasReply()) {
	    	  holder.replyButton.setVisibility(View.VISIBLE);
	    	  // Request code 1 marks reply screens, both here and for editing a reply; the rating
	    	  // edit below uses request code 0.
	    	  holder.replyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, HomepageReplyActivity.class);
						intent.putExtra("commentId", shopComment.getCommentId());
						intent.putExtra("userReview", shopComment.getComment());
						activity.startActivityForResult(intent, 1);
						activity.overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});
	    	  holder.bbsButtonLayout.setVisibility(View.VISIBLE);
	      } else {
	    	  // Clearing the listener keeps a reused row from firing a handler left over from
	    	  // another comment.
	    	  holder.replyButton.setOnClickListener(null);
	    	  holder.replyButton.setVisibility(View.GONE);
	      }
	      
	      // 수정/삭제 버튼(로그인한 유저가 작성한 글인경우)
	      if(currentUserId.equals(shopComment.getUserId())) {
	    	  holder.bbsButtonLayout.setVisibility(View.VISIBLE);
	    	  holder.modifyButton.setVisibility(View.VISIBLE);
	    	  holder.deleteButton.setVisibility(View.VISIBLE);
	    	  holder.modifyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, HomepageRateActivity.class);
						intent.putExtra("shopId", shopId);
						intent.putExtra("shopName", shopName);
						intent.putExtra("nameForGA", gaName);
						intent.putExtra("fbOgReviewUrl", ogReviewUrl);
						intent.putExtra("commentId", shopComment.getCommentId());
						intent.putExtra("previousRate", shopComment.getComment());
						activity.startActivityForResult(intent, 0);
						activity.overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
					}
				});
	    	  holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion is delegated to whichever of the two host activity types owns
						// the list; any other host does nothing.
						if(activity instanceof HomepageActivity)
							((HomepageActivity) activity).showDialogDeleteComment(shopComment.getCommentId());
						else if(activity instanceof HomepageTouchingActivity) {
							((HomepageTouchingActivity) activity).showDialogDeleteComment(shopComment.getCommentId());
						}
					}
				});
	    	  v.findViewById(AppResources.IdRes.homepage_list_item_report).setVisibility(View.GONE);
	      } else {
	    	  holder.modifyButton.setVisibility(View.GONE);
	    	  holder.deleteButton.setVisibility(View.GONE);
	    	  holder.modifyButton.setOnClickListener(null);
	    	  holder.deleteButton.setOnClickListener(null);
	    	  v.findViewById(AppResources.IdRes.homepage_list_item_report).setVisibility(View.VISIBLE);
	      }
	      

	      TextView userId = (TextView) v.findViewById(AppResources.IdRes.homepage_list_item_userid);
	      userId.setText(shopComment.getWriter());
	      
	      TextView date = (TextView) v.findViewById(AppResources.IdRes.homepage_list_item_date);
	      date.setText(shopComment.getCommentDateString());
	     
	      // Only the last row gets bottom padding. Every other row is set back to 0 so a reused
	      // former last row does not keep the extra space.
	      int bottom = 0;
	      if(position == getCount() - 1) {
	    	  bottom = (int) MyApplication.getContext().getResources().getDimension(AppResources.DimenRes.global_content_padding_side);
	      }
	      v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
		
	      if(shopComment.hasReply()) {
	    	  holder.replyLayout.setVisibility(View.VISIBLE);
	    	  // The local TextView named shopName hides the shopName field inside this block.
	    	  TextView shopName = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_reply_shopname);
	    	  shopName.setText("매장답글");
	    	  TextView replyDate = (TextView) v.findViewById(AppResources.IdRes.homepage_bbs_reply_date);
	    	  replyDate.setText(shopComment.getReplyDateString());
	    	  TextView reply = (TextView) v.findViewById(AppResources.IdRes.text_reply);
	    	  reply.setText(shopComment.getReply());
	    	  
	    	  // Edit and delete of an existing reply appear only when the adapter may reply.
	    	  if(canReply) {
	    		  holder.replyModifyButton.setVisibility(View.VISIBLE);
	    		  holder.replyDeleteButton.setVisibility(View.VISIBLE);
	    		  holder.replyModifyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, HomepageReplyActivity.class);
							intent.putExtra("commentId", shopComment.getCommentId());
							intent.putExtra("userReview", shopComment.getComment());
							intent.putExtra("previousReply", shopComment.getReply());
							activity.startActivityForResult(intent, 1);
							activity.overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
						}
					});
	    		  holder.replyDeleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(activity instanceof HomepageActivity)
								 ((HomepageActivity) activity).showDialogDeleteReply(shopComment.getCommentId());
							else if(activity instanceof HomepageTouchingActivity) {
								 ((HomepageTouchingActivity) activity).showDialogDeleteReply(shopComment.getCommentId());
							}
						}
					});
	    	  } else {
	    		  holder.replyModifyButton.setVisibility(View.GONE);
	    		  holder.replyDeleteButton.setVisibility(View.GONE);
	    	  }
	      } else {
	    	  holder.replyLayout.setVisibility(View.GONE);
	      }
	      
	      // The report listener is attached on every row, even when the report view is hidden, but
	      // it acts only when the host is a HomepageActivity.
	      v.findViewById(AppResources.IdRes.homepage_list_item_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity instanceof HomepageActivity)
					((HomepageActivity) activity).showDialogReportComment(shopComment.getCommentId());
			}
	      });
	      
	      return v;
	}
	
	/**
	 * For each tracked row still alive, the holder tag is cleared and the row's view tree is
	 * handed to MainActivity.releaseViewTree. Rows already collected are skipped, and the list
	 * itself is not emptied here.
	 */
	public void recycle() {
		 Iterator i = recycledViews.iterator();
	      while (i.hasNext()) {
			 WeakReference reference = (WeakReference) i.next();
		      if(reference.get() != null) {
		    	  ((View) reference.get()).setTag(null);
		    	  MainActivity.releaseViewTree((View) reference.get());
		      }
		 }
	}
		
    /**
     * Caches the child views found when a row is inflated, so rebinding a reused row needs no
     * further lookups for these views.
     */
    private class CommentViewHolder {
      ImageView star1,star2,star3,star4,star5;
      View lineTop;
      View lineMid;
      View lineBottom;
      View replyLayout;
      View bbsButtonLayout;
      View starLayout;
      TextView replyModifyButton;
      TextView replyDeleteButton;
      TextView replyButton;
      TextView modifyButton;
      TextView deleteButton;
    }

}
