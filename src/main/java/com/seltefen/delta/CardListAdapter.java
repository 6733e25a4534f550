/*
 * Shows a list of CardData as flippable cards in a RecyclerView, optionally followed by one footer
 * row with an add button. Positions inside the list bind as cards, and any position past its end
 * binds as the footer, so getItemViewType, getCard and getItemCount all rely on showFooter and the
 * list size together. Click listeners find the clicked item's position at click time through its
 * parent views, then flip it, archive it or open another activity. updateCards merges a fresh list
 * into the current one with per-item notifications, and falls back to a whole swap when they still
 * differ. The recyclerView field is set in onAttachedToRecyclerView, and the listeners, addItem
 * and the animated changeItem dereference it, so they must run only after the adapter is attached.
 */
package com.seltefen.delta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import app.res.ColorRes;
import com.seltefen.delta.AppResources.DrawableRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.ImageFlipAnimation;
import app.res.LayoutRes;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A raw RecyclerView.Adapter, so onBindViewHolder tells card holders from the footer holder with
 * instanceof rather than by generic type.
 */
public class CardListAdapter
extends RecyclerView.Adapter
{
	/**
	 * The caller's list object itself, not a copy, so the constructor's sort reorders the caller's
	 * list too. updateCards may later replace this reference with its argument.
	 */
	private ArrayList<CardData> cards;
	private RecyclerView recyclerView;

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes.
	 */
	public static final int CACHE_SIZE = 100 * 1024 * 1024;	// 100MB
	public static final String DISK_CACHE_NAME = "touching.cards";

	/**
	 * Starts false. addFooter is the only place here that sets it, and nothing here clears it.
	 * While true, getItemCount reports one row more than the list holds.
	 */
	private boolean showFooter;

	/**
	 * sort() has cases for the recent, ganada and abc modes; for any other value it leaves the
	 * order as it is and still rebinds every row.
	 */
	public static final int SORT_RECENT = 0;
	public static final int SORT_GANADA = 1;
	public static final int SORT_ABC = 2;
	public static final int SORT_EXPIRY = 3;

	public CardListAdapter(ArrayList<CardData> cards)
	{
		this.cards = cards;
		
		// Mode 0 is SORT_RECENT, which uses CardData's natural ordering through Collections.sort.
		sort(0);	// default : 최근
	}
	
	/**
	 * Holds every view lookup for one inflated card item, so binding never calls findViewById
	 * again. imageView1 is the front face and imageView2 the back face, matching the lookups in
	 * flipCard.
	 */
	public static class CardViewHolder
	extends RecyclerView.ViewHolder
    {
		View headerLayout;
		View itemLayout;
		
		View homepageButton;
		
		View badgeLayout;
		View touchingMoneyIcon;
		View alliancePointIcon;
		
		ImageView expiredIcon;
		ImageView expiredShadowFront;
		ImageView expiredIconBack;
		ImageView expiredShadowBack;
		
		CardBackImageView cardBackImage;
		ImageView cardFrontImage;
		ImageView categoryIcon;
		TextView branchNameText;
		TextView shopNameText;
		TextView totalAccText;	// 적립정보
		TextView historyButtonText;	// 내역 보기
		ImageView historyButtonIcon;
		TextView validUntilText;	// 만료 : 남은날수
		
		RelativeLayout frontLayout;
		RelativeLayout backLayout;
		
		public CardViewHolder(View v)
        {
            super(v);
            
            cardBackImage = (CardBackImageView) v.findViewById(IdRes.imageView2);
            cardFrontImage = (ImageView) v.findViewById(IdRes.imageView1);
            
            categoryIcon = (ImageView) v.findViewById(IdRes.imageViewIcon);
            shopNameText = (TextView) v.findViewById(IdRes.shop_name_header);
            branchNameText = (TextView) v.findViewById(IdRes.branch_name_header);
            totalAccText = (TextView) v.findViewById(IdRes.text_total_acc);
            historyButtonText = (TextView) v.findViewById(IdRes.text_history_back);
            historyButtonIcon = (ImageView) v.findViewById(IdRes.icon_history_back);
            validUntilText = (TextView) v.findViewById(IdRes.text_valid_until);
            
            homepageButton = v.findViewById(IdRes.homepage_button_back);
            
            badgeLayout = v.findViewById(IdRes.layout_badge);
            touchingMoneyIcon = v.findViewById(IdRes.store_icon_touchingmoney_shop);
            alliancePointIcon = v.findViewById(IdRes.store_icon_alliancepoint_shop);
            
            expiredIcon = (ImageView) v.findViewById(IdRes.expired_icon);
            expiredShadowFront = (ImageView) v.findViewById(IdRes.expired_shadow_front);
            expiredIconBack = (ImageView) v.findViewById(IdRes.expired_icon_back);
            expiredShadowBack = (ImageView) v.findViewById(IdRes.expired_shadow_back);
            
            headerLayout = v.findViewById(IdRes.layout_header);
            itemLayout = v.findViewById(IdRes.layout_item);
            
            frontLayout = (RelativeLayout) v.findViewById(IdRes.layout_front);
            backLayout = (RelativeLayout) v.findViewById(IdRes.layout_back);
            
            // Draws the mileage text on a software layer instead of a hardware one.
            totalAccText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            totalAccText.setTypeface(MyApplication.getTypefaceMedium());
        }
    }
	
	public static class FooterViewHolder
	extends RecyclerView.ViewHolder
    {
		public View addButton;
		
		public FooterViewHolder(View v)
        {
            super(v);
            
            addButton = v.findViewById(IdRes.addButton);
        }
    } 
	
	/**
	 * Adds cards by growing the item layout from scale 0 to 1, and removes them by shrinking it to
	 * 0, both with a decelerating curve. The header fades to zero in the prepare step and comes
	 * back to full alpha only in the listeners' end or cancel callbacks, so it appears once the
	 * scale animation finishes.
	 */
	public static class ScaleItemAnimator extends BaseItemAnimator
	{
		protected Interpolator addInterpolator;
		protected Interpolator removeInterpolator;
		
		public ScaleItemAnimator()
		{
			addInterpolator = new DecelerateInterpolator();
			removeInterpolator = new DecelerateInterpolator();
			
			// Change animations last 1500 ms. Add and remove durations and per-holder delays come
			// from BaseItemAnimator.
			setChangeDuration(1500);
		}
		
		

		/**
		 * Runs before animateAddItem, so the item starts at zero size. animateAddItem then
		 * animates it back to scale 1.
		 */
		@Override
		protected void prepareAddAnimation(RecyclerView.ViewHolder holder)
		{
			CardViewHolder ch = (CardViewHolder) holder;
			ViewCompat.setAlpha(ch.headerLayout, 0.0f);
			ViewCompat.setScaleX(ch.itemLayout, 0.0f);
			ViewCompat.setScaleY(ch.itemLayout, 0.0f);
		}

		/**
		 * For a change, only the header is hidden and the item keeps its full size while its
		 * content is rebound.
		 */
		@Override
		protected void prepareChangeAnimation(RecyclerView.ViewHolder holder)
		{
			CardViewHolder ch = (CardViewHolder) holder;
			ViewCompat.setAlpha(ch.headerLayout, 0.0f);
		}



		@Override
		protected void animateAddItem(RecyclerView.ViewHolder holder)
		{
			CardViewHolder ch = (CardViewHolder) holder;
			ViewCompat.animate(ch.itemLayout)
	        	.scaleX(1.0f)
				.scaleY(1.0f)
	            .setDuration(getAddDuration())
	            .setInterpolator(addInterpolator)
	            .setListener(new AddAnimatorListener(holder))
	            .setStartDelay(getAddDelay(holder))
	            .start();
		}

		/**
		 * Shrinks from the current scale to zero. RemoveAnimatorListener restores the view
		 * afterwards.
		 */
		@Override
		protected void animateRemoveItem(RecyclerView.ViewHolder holder)
		{
			CardViewHolder ch = (CardViewHolder) holder;
			ViewCompat.animate(ch.itemLayout)
				.scaleX(0.0f)
				.scaleY(0.0f)
				.setDuration(getRemoveDuration())
				.setInterpolator(removeInterpolator)
				.setListener(new RemoveAnimatorListener(holder))
				.setStartDelay(getRemoveDelay(holder))
				.start();
		}



		/**
		 * Both the end and cancel paths put alpha and scale back to 1. Holders are recycled, so a
		 * reused view would otherwise keep the zero scale and alpha set in prepareAddAnimation.
		 */
		protected class AddAnimatorListener extends AddAnimationListener
		{
			public AddAnimatorListener(RecyclerView.ViewHolder holder)
			{
				super(holder);
			}
			
			@Override
			public void onAnimationCancel(View view)
			{
				super.onAnimationCancel(view);
				
				CardViewHolder ch = (CardViewHolder) holder;
				ViewCompat.setAlpha(ch.headerLayout, 1.0f);
				ViewCompat.setScaleX(ch.itemLayout, 1.0f);
				ViewCompat.setScaleY(ch.itemLayout, 1.0f);
			}
			
			@Override
			public void onAnimationEnd(View view)
			{
				super.onAnimationEnd(view);
				
				CardViewHolder ch = (CardViewHolder) holder;
				ViewCompat.setAlpha(ch.headerLayout, 1.0f);
				ViewCompat.setScaleX(ch.itemLayout, 1.0f);
				ViewCompat.setScaleY(ch.itemLayout, 1.0f);
			}
			
			@Override
			public void onAnimationStart(View view)
			{
				super.onAnimationStart(view);
			}
		}
		
		/**
		 * After a removal the holder goes back to the pool, so scale and header alpha are reset.
		 * Without this a later card bound to it would show at size zero.
		 */
		protected class RemoveAnimatorListener extends BaseRemoveListener
		{
			public RemoveAnimatorListener(RecyclerView.ViewHolder holder)
			{
				super(holder);
			}
			
			@Override
			public void onAnimationCancel(View view)
			{
				super.onAnimationCancel(view);
				
				CardViewHolder ch = (CardViewHolder) holder;
				ViewCompat.setAlpha(ch.headerLayout, 1.0f);
				ViewCompat.setScaleX(ch.itemLayout, 1.0f);
				ViewCompat.setScaleY(ch.itemLayout, 1.0f);
			}
			
			@Override
			public void onAnimationEnd(View view)
			{
				super.onAnimationEnd(view);
				
				CardViewHolder ch = (CardViewHolder) holder;
				ViewCompat.setAlpha(ch.headerLayout, 1.0f);
				ViewCompat.setScaleX(ch.itemLayout, 1.0f);
				ViewCompat.setScaleY(ch.itemLayout, 1.0f);
			}
			
			@Override
			public void onAnimationStart(View view)
			{
				super.onAnimationStart(view);
			}
		}
	}
	
	/**
	 * String.compareTo orders by UTF-16 code units. Hangul syllables are laid out in dictionary
	 * order in Unicode, so Korean names come out in ganada order.
	 */
	private class NameKorComparator implements Comparator<CardData>
	{
		@Override
		public int compare(CardData a, CardData b)
		{
			return a.getNameKor().compareTo(b.getNameKor());
		}
	}
	
	/**
	 * String.compareTo is case-sensitive: every uppercase Latin letter sorts before every
	 * lowercase one, so "Zoo" comes before "apple".
	 */
	private class NameEngComparator implements Comparator<CardData>
	{
		@Override
		public int compare(CardData a, CardData b)
		{
			return a.getNameEng().compareTo(b.getNameEng());
		}
	}
	

	
	/**
	 * Keeps the RecyclerView for position lookups and LinearLayoutManager queries, and installs
	 * the scale animator each time the adapter is attached.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView r)
    {
		super.onAttachedToRecyclerView(r);

		recyclerView = r;
		
		r.setItemAnimator(new ScaleItemAnimator());
    }

	/**
	 * Type 0 is a card and type 1 is the footer. With 3 cards and the footer shown, positions 0 to
	 * 2 are type 0 and position 3 is type 1.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return getCard(position) != null ? 0 : 1;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
		if (viewType == 0)
		{
	        View v = LayoutInflater.from(parent.getContext())
	                               .inflate(LayoutRes.fragment_cards_list_item, parent, false);
	        CardViewHolder vh = new CardViewHolder(v);
	        
	        // The same listener instances are shared by all holders. They compute the adapter
	        // position when clicked rather than storing it now, because a holder is rebound to
	        // other positions as it is recycled.
	        vh.itemLayout.setOnClickListener(itemClickListener);
	        vh.itemLayout.setOnLongClickListener(itemLongClickListener);
	        vh.homepageButton.setOnClickListener(homepageButtonListener);
	        vh.historyButtonText.setOnClickListener(historyButtonListener);
	        vh.badgeLayout.setOnClickListener(homeButtonListener);
	        
	        return vh;
		}
		else
		{
			View v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.fragment_cards_footer, parent, false);
			FooterViewHolder vh = new FooterViewHolder(v);
	        
	        vh.addButton.setOnClickListener(addButtonListener);
	        
	        return vh;
		}
    }
	
	
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
		// Footer holders need no binding; their click listener was attached at creation.
		if (holder instanceof CardViewHolder)
		{
			CardViewHolder cardHolder = (CardViewHolder) holder;
			
			cardHolder.cardBackImage.setCardItem(cards.get(position));
			
			// Flip state lives in CardData rather than in the views, so a recycled holder shows
			// whichever face its current card was left on.
			CardData card = cards.get(position);
			
			// Both image and layout visibilities are set in each branch, because the holder may
			// have last shown the other face.
			if (card.isFlipped())
			{
				cardHolder.cardFrontImage.setVisibility(View.INVISIBLE);
				cardHolder.cardBackImage.setVisibility(View.VISIBLE);

				cardHolder.frontLayout.setVisibility(View.INVISIBLE);
				cardHolder.backLayout.setVisibility(View.VISIBLE);
				
				Bitmap b = card.getBitmapBack();

				// A null bitmap means this face has no in-memory copy. The card, a front/back
				// flag, the image path and the target view go to the card cache.
				if (b == null)
				{
					// bitmap 캐시가 안되있으면 disk cache
					AppController.getCardCache().setCardImageBitmap(card, false, card.getImageBack(), cardHolder.cardBackImage);
				}
				else
				{
					cardHolder.cardBackImage.setImageBitmap(b);
				}
			}
			else
			{
				cardHolder.cardFrontImage.setVisibility(View.VISIBLE);
				cardHolder.cardBackImage.setVisibility(View.INVISIBLE);
				
				cardHolder.frontLayout.setVisibility(View.VISIBLE);
				cardHolder.backLayout.setVisibility(View.INVISIBLE);
				
				Bitmap b = card.getBitmapFront();

				if (b == null)
				{
					// bitmap 캐시가 안되있으면 disk cache
					AppController.getCardCache().setCardImageBitmap(card, true, card.getImageFront(), cardHolder.cardFrontImage);
				}
				else
				{
					cardHolder.cardFrontImage.setImageBitmap(b);
				}
			}

			// Business types 2 to 17 each map to a category icon. Any other value, for example 0,
			// 1 or 18, falls to the default icon.
			int iconSrc = 0;
			switch (card.getBizType())
			{
			case 2:
				iconSrc = DrawableRes.ic_sort_cafe;
				break;
			case 3:
				iconSrc = DrawableRes.ic_sort_restaurant;
				break;
			case 4:
				iconSrc = DrawableRes.ic_sort_fastfood;
				break;
			case 5:
				iconSrc = DrawableRes.ic_sort_hairshop;
				break;
			case 6:
				iconSrc = DrawableRes.ic_sort_beauty;
				break;
			case 7:
				iconSrc = DrawableRes.ic_sort_dress;
				break;
			case 8:
				iconSrc = DrawableRes.ic_sort_drink;
				break;
			case 9:
				iconSrc = DrawableRes.ic_sort_health;
				break;
			case 10:
				iconSrc = DrawableRes.ic_sort_education;
				break;
			case 11:
				iconSrc = DrawableRes.ic_sort_golf;
				break;
			case 12:
				iconSrc = DrawableRes.ic_sort_interior;
				break;
			case 13:
				iconSrc = DrawableRes.ic_sort_shopping;
				break;
			case 14:
				iconSrc = DrawableRes.ic_sort_hotel;
				break;
			case 15:
				iconSrc = DrawableRes.ic_sort_funeral;
				break;
			case 16:
				iconSrc = DrawableRes.ic_sort_culture;
				break;
			case 17:
				iconSrc = DrawableRes.ic_sort_themecafe;
				break;
			default:
				iconSrc = DrawableRes.ic_sort_touching;
				break;
			}
			cardHolder.categoryIcon.setImageResource(iconSrc);
			

			// set texts
			cardHolder.shopNameText.setText(card.getNameKor());
			cardHolder.branchNameText.setText(card.getBranchNameKor());
			
			// This branch blanks the text, hides the history button, badges and expiry overlays,
			// and sets gray colors. Every field the other branch may have set is reset, so a
			// recycled holder does not carry a regular card's values.
			if (card.getTouchingCard() != null)
			{
				cardHolder.totalAccText.setText("");
				cardHolder.validUntilText.setText("");
				cardHolder.historyButtonText.setVisibility(View.INVISIBLE);
				cardHolder.historyButtonIcon.setVisibility(View.INVISIBLE);
				cardHolder.badgeLayout.setVisibility(View.GONE);
				
				cardHolder.expiredIcon.setVisibility(View.GONE);
				cardHolder.expiredShadowFront.setVisibility(View.GONE);
				cardHolder.expiredIconBack.setVisibility(View.GONE);
				cardHolder.expiredShadowBack.setVisibility(View.GONE);
				cardHolder.validUntilText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_valid_until_gray));
				cardHolder.historyButtonText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_btn_home_gray));
			}
			else
			{
				// Makes visible again the views that the other branch hides, in case this holder
				// last showed that kind of card.
				cardHolder.historyButtonText.setVisibility(View.VISIBLE);
				cardHolder.historyButtonText.setText("적립정보");
				cardHolder.historyButtonIcon.setVisibility(View.VISIBLE);
				cardHolder.validUntilText.setVisibility(View.VISIBLE);
				
				// Groups thousands with the default locale's separator: 12345 gives "12,345" and 0
				// gives "0".
				NumberFormat nf = new DecimalFormat("#,##0");
				
				// Modes 1, 4 and 5 show current over max, for example 3 of 10 gives "3/10". The
				// text is blank for mode 5, or whenever the max is 1.
				if (card.getMileMode() == 1 || card.getMileMode() == 4 || card.getMileMode() == 5)
				{
					if (card.getMileMode() == 5 || card.getMaxMile() == 1)
						cardHolder.totalAccText.setText("");
					else
						cardHolder.totalAccText.setText(String.valueOf(card.getCurrentMile()) + "/" + card.getMaxMile());
				}
				else if (card.getMileMode() == 2)
				{
					// 포인트
					cardHolder.totalAccText.setText(nf.format(card.getCurrentMile()) + "P");
				}
				else if (card.getMileMode() == 3)
				{
					// Mode 3 shows a plain grouped count, relabels the history button, and hides
					// the validity text. historyButtonListener opens the check-in screen for this
					// same mode.
					cardHolder.totalAccText.setText(nf.format(card.getCurrentMile()));
					cardHolder.historyButtonText.setText("캘린더");
					
					cardHolder.validUntilText.setVisibility(View.INVISIBLE);
				}
				
				// Set in every mode, including mode 3, where the view was just hidden.
				cardHolder.validUntilText.setText(card.getDateValidString());
				
				if (card.isTouchingmoneyShop())
				{
					cardHolder.touchingMoneyIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					cardHolder.touchingMoneyIcon.setVisibility(View.GONE);
				}
				
				if (card.isAlliancepointShop())
				{
					cardHolder.alliancePointIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					cardHolder.alliancePointIcon.setVisibility(View.GONE);
				}
				
				// The badge container shows when at least one of the two shop icons above is
				// shown.
				if (card.isTouchingmoneyShop() || card.isAlliancepointShop())
				{
					cardHolder.badgeLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					cardHolder.badgeLayout.setVisibility(View.GONE);
				}
				
				
				// 만료일
				if (card.isExpired())
				{
					cardHolder.expiredIcon.setVisibility(View.VISIBLE);
					cardHolder.expiredShadowFront.setVisibility(View.VISIBLE);
					cardHolder.expiredIconBack.setVisibility(View.VISIBLE);
					cardHolder.expiredShadowBack.setVisibility(View.VISIBLE);
					cardHolder.validUntilText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_valid_until_white));
					cardHolder.historyButtonText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_btn_home_white));
				}
				else
				{
					cardHolder.expiredIcon.setVisibility(View.GONE);
					cardHolder.expiredShadowFront.setVisibility(View.GONE);
					cardHolder.expiredIconBack.setVisibility(View.GONE);
					cardHolder.expiredShadowBack.setVisibility(View.GONE);
					cardHolder.validUntilText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_valid_until_gray));
					cardHolder.historyButtonText.setTextColor(MyApplication.getContext().getResources().getColor(ColorRes.card_text_btn_home_gray));
				}
			}
		}
    }
	
	/**
	 * Number of cards, leaving out the footer row.
	 */
	public int getRealItemCount()
	{
		return cards.size();
	}
	
	/**
	 * Subtracts one as soon as it finds a card with a touching card and stops there, so it
	 * subtracts at most one. Five cards with one such card give 4.
	 */
	public int getCountExceptTouchingCard()
	{
		for (CardData card : cards)
		{
			if (card.getTouchingCard() != null)
			{
				return getRealItemCount() - 1;
			}
		}

		return getRealItemCount();
	}

    /**
     * The footer row, when shown, sits after the last card.
     */
    @Override
    public int getItemCount()
    {
    	if (showFooter)
    	{
    		// plus add button item
    		return cards.size() + 1;	
    	}
    	else
    	{
    		return cards.size();
    	}
    }
    
    private CardData getCard(int position)
    {
    	// Positions at or past the end, which is where the footer sits, return null instead of
    	// throwing.
    	if (position >= cards.size())
    	{
    		return null;
    	}
    	
    	return cards.get(position);
    }
    
    /**
     * Returns the live list, so changes made to it need a matching notify call. updateCards can
     * swap in a different list object, so a reference kept from earlier may no longer be the one
     * shown.
     */
    public ArrayList<CardData> getCardList()
    {
    	return cards;
    }
    
	public void addFooter()
	{
		// Repeated calls do nothing once the footer is shown. With 4 cards it is inserted at
		// position 4.
		if ( ! showFooter)
		{
			showFooter = true;
			// footer sits after the last card
			notifyItemInserted(cards.size());
		}
	}
    
	/**
	 * Only notifies the RecyclerView; the cards list itself is not reordered here.
	 */
	public void moveItem(int from, int to)
	{
		notifyItemMoved(from, to);
	}
	/**
	 * The list is changed before notifying, as RecyclerView expects, and the counter is recomputed
	 * from the shortened list.
	 */
	public void removeItem(int position)
	{
		cards.remove(position);
		notifyItemRemoved(position);
		
		AppController.getInstance().setCardListCounter(getCountExceptTouchingCard());
	}
	public void addItem(int position, CardData data)
	{
		cards.add(position, data);
		notifyItemInserted(position);
		
		AppController.getInstance().setCardListCounter(getCountExceptTouchingCard());
		
		// The cast needs a LinearLayoutManager. If the first visible position is 2, inserting at
		// 0, 1 or 2 selects the new card, while inserting at 3 does not.
		// findFirstVisibleItemPosition returns -1 when nothing is visible, so then no card is
		// selected.
		if (position <= ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition())
		{
			AppController.getInstance().selectCard(position);
		}
	}
	
	/**
	 * The list entry is always replaced, but with animate false no notify is sent, so the row
	 * keeps its old views until something rebinds it.
	 */
	public void changeItem(int position, CardData newData, boolean animate)
	{
		cards.set(position, newData);

		if (animate)
		{
			notifyItemChanged(position);
			
			// Selects the card when its position is at or above the last visible position, for
			// example 0 to 5 when the last visible row is 5.
			if (position <= ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition())
			{
				AppController.getInstance().selectCard(position);
			}
		}
	}

	
	/**
	 * oldItem must be in the list, matched with equals. Otherwise indexOf returns -1 and
	 * remove(-1) throws IndexOutOfBoundsException.
	 */
	public void changeItem(CardData oldItem, CardData newItem)
	{
		int index = cards.indexOf(oldItem);
		
		cards.remove(index);
		cards.add(index, newItem);
		
		notifyItemChanged(index);
	}
	
	/**
	 * Merges newCards into the current list with item-level notifications so the scale animator
	 * can run, and falls back to a full swap when the result does not match.
	 */
	void updateCards(ArrayList<CardData> newCards)
	{
		// newCards is sorted in place with the same natural ordering as SORT_RECENT, which the
		// tail-first comparison below depends on.
		Collections.sort(newCards);
		
		
		// 플립 상태 유지하기
		for (int i = 0; i < newCards.size(); i++)
		{
			CardData card = newCards.get(i);

			// indexOf relies on CardData.equals, so this matches a card across two different
			// object instances.
			int index = cards.indexOf(card);

			if (index != -1)
			{
				// The old instance's flipped flag is carried onto the new instance through flip(),
				// so a refresh does not turn the card back over.
				if (cards.get(index).isFlipped())
					card.flip();
			}
		}
		

		// (1) size, 첫 카드, 첫 카드 timeStamp가 같으면 통째로 교체하고 끝
		CardData firstCardOld = cards.isEmpty() ? null : cards.get(0);
		CardData firstCardNew = newCards.isEmpty() ? null : newCards.get(0);
		
		// When the sizes match, the second list is non-empty whenever the first is, so the equals
		// call below cannot hit a null. Example: 5 old and 5 new cards whose first card is equal
		// with the same timestamp are swapped whole, with one full refresh and no per-item
		// animation.
		if (cards.size() == newCards.size()
				&& (cards.isEmpty()
				|| (firstCardOld.equals(firstCardNew)
				&& firstCardOld.equalsTimeStamp(firstCardNew))))
		{
			cards = newCards;
			notifyDataSetChanged();
			return;
		}
		
		// (2) 뒤에서부터 비교하며 변경/삭제/삽입
		int i = 0;
		if (cards.size() - 1 >= 0)
		{
			while (i < cards.size())
			{
				CardData oldCard = cards.get(cards.size() - 1 - i);
				
				if (newCards.size() - 1 - i >= 0)
				{
					CardData newCard = newCards.get(newCards.size() - 1 - i);
					// Equal cards stay in place; a changed timestamp only replaces the entry.
					// Animation is off for touching cards.
					if (oldCard.equals(newCard))
					{
						if ( ! oldCard.equalsTimeStamp(newCard))
						{
							changeItem(cards.size() - 1 - i, newCard, (newCard.getTouchingCard() == null));
						}
					}
					else
					{
						// A mismatched new card that already exists elsewhere in the old list
						// means this old card moved. The old slot is removed and the same i is
						// compared again, without advancing.
						if (cards.contains(newCard))
						{
							// 위치 변동
							removeItem(cards.size() - 1 - i);
							continue;
						}
						
						// Inserts the new card just after the old card being compared. Example:
						// old [A,B] and new [A,B,C]: at i=0 B differs from C, so C goes to index
						// 2, and the next two steps match B and A.
						addItem(cards.size() - 1 - i + 1, newCard);
					}
					i++;
				}
				else
				{
					// Once the new list is used up from the back, old cards that are absent from
					// it are removed.
					if ( ! newCards.contains(oldCard))
						removeItem(cards.size() - 1 - i);
				}
			}
		}
		
		// 남은 새 카드들은 앞에 삽입
		for (; i < newCards.size(); i++)
		{
			addItem(0, newCards.get(newCards.size() - 1 - i));
		}

		// A size mismatch after the merge falls back to swapping in newCards whole. Non-release
		// builds also show a short toast.
		if (cards.size() != newCards.size())
		{
			cards = newCards;
			notifyDataSetChanged();
			
			if (BuildFlags.RELEASE == false)
				Toast.makeText(MainActivity.getInstance(), "카드 업데이트 로직 에러 - size", Toast.LENGTH_SHORT).show();
			return;
		}

		// A final position-by-position check of equality and timestamp; any difference forces the
		// same full swap. When all positions match, the field keeps the original list object, now
		// holding the merged contents.
		for (int j = 0; j < newCards.size(); j++)
		{
			CardData newCard = newCards.get(j);
			CardData oldCard = cards.get(j);
			
			if (oldCard.equals(newCard) && oldCard.equalsTimeStamp(newCard))
			{
				// 전체교체가 아니다
			}
			else
			{
				// 전체교체
				cards = newCards;
				notifyDataSetChanged();
				
				if (BuildFlags.RELEASE == false)
					Toast.makeText(MainActivity.getInstance(), "카드 업데이트 로직 에러 - value", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
	}
	
	/**
	 * Sorts the cards list in place, then rebinds every row; the footer row keeps its place after
	 * the last card.
	 */
	public void sort(int sortMode)
	{
		switch (sortMode)
		{
		case SORT_RECENT:
			Collections.sort(cards);
			break;
		case SORT_GANADA:
			Collections.sort(cards, new NameKorComparator());
			break;
		case SORT_ABC:
			Collections.sort(cards, new NameEngComparator());
			break;
		}
		
		notifyDataSetChanged();
	}
	
	void flipCard(View card, int position)
	{
		// The listener passes the clicked item layout, and View.findViewById returns the view
		// itself when the id matches, so itemLayout is that same view.
		final RelativeLayout itemLayout = (RelativeLayout) card.findViewById(IdRes.layout_item);
		final CardBackImageView backImage = (CardBackImageView) card.findViewById(IdRes.imageView2);
		final ImageView frontImage = (ImageView) card.findViewById(IdRes.imageView1);
		
		final RelativeLayout frontLayout = (RelativeLayout) itemLayout.findViewById(IdRes.layout_front);
		final RelativeLayout backLayout = (RelativeLayout) itemLayout.findViewById(IdRes.layout_back);

		CardData c = getCard(position);
		
		// isFlipped is read before the model is flipped at the end, so this loads the face about
		// to appear: the front when the back is showing, and the back otherwise.
		if (c.isFlipped())
		{
			Bitmap b = getCard(position).getBitmapFront();

			if (b == null)
			{
				// bitmap 캐시가 안되있으면 disk cache에서 긁어오기
				AppController.getCardCache().setCardImageBitmap(getCard(position), true, getCard(position).getImageFront(), frontImage);
			}
			else
			{
				frontImage.setImageBitmap(b);
			}
		}
		else
		{
			CardData cardData = getCard(position);
			
			// preDownload
			if (cardData.getCustomStampImage() != null && cardData.getCustomStampImage().length() > 0)
			{
				AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(cardData.getCustomStampImage()));
			}
			if (cardData.getMenuImageUrl1() != null && cardData.getMenuImageUrl1().length() > 0)
			{
				AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(cardData.getMenuImageUrl1()));
			}
			if (cardData.getMenuImageUrl2() != null && cardData.getMenuImageUrl2().length() > 0)
			{
				AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(cardData.getMenuImageUrl2()));
			}
			

			CardData c2 = getCard(position);
			Bitmap b2 = c2.getBitmapBack();

			if (b2 == null)
			{
				// bitmap 캐시가 안되있으면 disk cache
				AppController.getCardCache().setCardImageBitmap(getCard(position), false, getCard(position).getImageBack(), backImage);
			}
			else
			{
				backImage.setImageBitmap(b2);
			}
		}

		
        // The pivot is the item's center: a 1000×600 layout gives 500 and 300.
        final ImageFlipAnimation flipAnimation = new ImageFlipAnimation(frontImage, backImage, frontLayout, backLayout, itemLayout.getWidth() / 2, itemLayout.getHeight() / 2);
        
        
        // reverse() is called when the front image is hidden, that is, when the card is showing
        // its back.
        if (frontImage.getVisibility() != View.VISIBLE)
        	flipAnimation.reverse();
        
        flipAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				// 애니메이션 중에는 배경 숨김
				frontImage.getBackground().setAlpha(0);
				backImage.getBackground().setAlpha(0);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				frontImage.getBackground().setAlpha(255);
				backImage.getBackground().setAlpha(255);
			}
		});

        itemLayout.startAnimation(flipAnimation);

		
		// update model
		getCard(position).flip();
		
		// Analytics events are sent only in release builds.
		if (BuildFlags.RELEASE)
    	{
    		MyApplication.getInstance().sendEvent("flipCard", "from_main", getCard(position).getNameForGA(), 1L);
    	}
	}
	
	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener sits on itemLayout, so its parent is the view RecyclerView knows as the
			// item. NO_POSITION, for example while a removal is pending, drops the click.
			int position = recyclerView.getChildAdapterPosition((View) v.getParent());

			if (position == RecyclerView.NO_POSITION)
				return;

			flipCard(v, position);
		}
	};
	
	private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			 // Same parent lookup as the click listener; the found position is passed to
			 // archiveCard.
			 int position = recyclerView.getChildAdapterPosition((View) v.getParent());

			if (position == RecyclerView.NO_POSITION)
				return false;

			// implement on cardfragment
			AppController.getInstance().archiveCard(position);
			
			// Returns true, so the long press is consumed and no click follows.
			return true;
		}
	};
    
    
	private final View.OnClickListener homepageButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			 // The button is nested three levels below the item root, so changing that nesting in
			 // the layout breaks this lookup.
			 int position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());

			if (position == RecyclerView.NO_POSITION)
				return;

			openHomepage(position);
		}
	};
	
    private final View.OnClickListener historyButtonListener = new View.OnClickListener()
 	{
 		@Override
 		public void onClick(View v)
 		{
			 int position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());

			if (position == RecyclerView.NO_POSITION)
				return;

			// Mode 3 cards open the check-in detail screen, and every other mode opens the history
			// dialog, matching the button label set in onBindViewHolder.
			if (getCard(position).getMileMode() == 3)
 			{
 				openCheckinDetail(position);
 			}
 			else
 			{
				openHistory(position);
 			}
 		}
 	};
 	
	private final View.OnClickListener homeButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Does not depend on which card was tapped: every badge opens the same dialog.
			MainActivity.getInstance().showBadgeDialog();
		}
	};
	
	private final View.OnClickListener addButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The footer's add button switches MainActivity to page 3, passing false.
			MainActivity.setPage(3, false);
		}
	};

	
 	/**
 	 * Passes only the shop id and uses the same slide transition as the other screens opened from
 	 * this list.
 	 */
 	private void openCheckinDetail(int position)
 	{
 		int shopId = getCard(position).getShopId();

		Intent intent = new Intent(MainActivity.getInstance(), CheckinDetailActivity.class);
		intent.putExtra("shopId", shopId);
		MainActivity.getInstance().startActivity(intent);
		MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
		
		if (BuildFlags.RELEASE)
    	{
    		MyApplication.getInstance().sendEvent("checkin_detail", "from_main", getCard(position).getNameForGA(), 1L);
    	}
 	}
    
	private void openHistory(int position)
	{
		int shopId = getCard(position).getShopId();
		int branchId = getCard(position).getBranchId();
		String shopName = getCard(position).getNameKor();

		Intent intent = new Intent(MainActivity.getInstance(),
			HistoryPopupDialogActivity.class);
		
		// Mode 5 cards add an extra flag so the history screen can treat them separately; other
		// modes send only the ids and the name.
		if (getCard(position).getMileMode() == 5)
			intent.putExtra("is_menu_stamp_card", true);
		
		intent.putExtra("shopId", shopId);
		intent.putExtra("branchId", branchId);
		intent.putExtra("shopName", shopName);
		MainActivity.getInstance().startActivity(intent);
		MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
		
		if (BuildFlags.RELEASE)
    	{
    		MyApplication.getInstance().sendEvent("my_history", "from_main", getCard(position).getNameForGA(), 1L);
    	}
	}

	/**
	 * Picks one of three targets: a card with a touching card opens its homepage with no extras, a
	 * brand id of 0 opens the shop homepage by shopId, and any other brand id opens the brand page
	 * with that id and the Korean name. Unlike the other two openers, the analytics event is sent
	 * before the activity starts.
	 */
	private void openHomepage(int position)
	{
		int shopId = getCard(position).getShopId();

		Intent intent = null;
		if (getCard(position).getTouchingCard() != null)
		{
			intent = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
		}
		else if (getCard(position).getBrandIdForHomeButton() == 0)
		{
			intent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
			intent.putExtra("shopId", shopId);
		}
		else
		{
			intent = new Intent(MainActivity.getInstance(), BrandActivity.class);
			intent.putExtra("brandId", getCard(position).getBrandIdForHomeButton());
			intent.putExtra("brandName", getCard(position).getNameKor());
		}
		
		if (BuildFlags.RELEASE)
    	{
    		MyApplication.getInstance().sendEvent("go_homepage", "from_button", getCard(position).getNameForGA(), 1L);
    	}
		
		MainActivity.getInstance().startActivity(intent);
		MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
	}

}
