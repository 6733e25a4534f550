/*
 * Binds a list of coupon shops into a list view two per row: row N shows items 2N and 2N+1, and
 * the right card is hidden when the last row has only one item. getView inflates a row once and
 * caches its child views in a ViewHolder stored as the row's tag. It also keeps a weak reference
 * to each inflated row so that recycle, called from close, can later clear tags and release those
 * hierarchies. Each card flips between a front and a back face; the flipped side is kept on the
 * Shop so a rebound row restores it, and a static flag on DownCouponFragment blocks a second flip
 * while one animation runs.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DowncouponListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<app.res.Shop> coupons;
	/**
	 * Raw list of WeakReference objects, one per row view inflated in getView; the weak references
	 * let rows the list has dropped be collected, and recycle simply skips entries whose referent
	 * is gone.
	 */
	private List weakViews = new ArrayList();
	/**
	 * Selects the card tag prefix ("3000" or "4000"), the analytics label ("near" or "more") and
	 * the category string passed to downloadCoupon.
	 */
	private boolean nearMode = false;
	
	public DowncouponListAdapter(Context context, LayoutInflater inflater, ArrayList<app.res.Shop> data, boolean isNear)
	{
		this.inflater = inflater;
		this.coupons = data;
		nearMode = isNear;
	}
	
	/**
	 * Tears the adapter down: once coupons is null, getCount reports 0 rows. A second call reaches
	 * recycle with weakViews already null, and the resulting NullPointerException is absorbed by
	 * the catch, so repeated calls do nothing further.
	 */
	public void close() {
		try {
			coupons = null;
			inflater = null;
			// recycle must run before the list is cleared, since it walks weakViews to reach the
			// rows it releases.
			recycle();
			weakViews.clear();
			weakViews = null;
		} catch ( NullPointerException e) {
		} 
	}	
	
	// Each row shows two coupons side by side
	@Override
	public int getCount()
	{
		// After close the list is null; reporting zero rows keeps the list view from calling
		// getView against it.
		if ( coupons == null) {
			return 0;
		}
		
		// Rounds up so an odd count still gets a final half-filled row: 5 coupons give 2.5, ceil
		// gives 3 rows, and row 2 shows only coupon 4.
		double perSize = (double)coupons.size() / 2d;
		return (int)Math.ceil(perSize);
	}
	
	/**
	 * Returns the adapter's own list field rather than a new list.
	 */
	public ArrayList<app.res.Shop> getDowncouponsList() {
		return coupons;
	}
	
	@Override
	public app.res.Shop getItem(int position)
	{
		// Only the left coupon of the row is returned; the right one at position * 2 + 1 is not
		// reachable through this method.
		return coupons.get(position * 2); 
	}

	@Override
	public long getItemId(int position) {
		return coupons.get(position).hashCode();
	}
	
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		// A null view means the list has no recycled row to offer, so the layout is inflated and
		// every child view is looked up once and cached in the holder.
		if ( view == null) {
			view = (RelativeLayout)inflater.inflate(AppResources.LayoutRes.fragment_downcoupon_list_item, null);
			
			holder = new ViewHolder();
			
			holder.card = view.findViewById(AppResources.IdRes.downcoupon_1);
			holder.logo = ((ImageView)view.findViewById(AppResources.IdRes.downcoupon_logo_1));
			holder.title = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_title_1));
			holder.shopName = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_shop_name_1));
			holder.distance = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_shop_distance_1));
			holder.titleBack = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_title_back_1));
			holder.cond1 = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_1_1));
			holder.cond2 = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_2_1));
			holder.cond3 = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_3_1));
			holder.btnLeft = ((LinearLayout)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1));
			holder.btnRight = ((LinearLayout)view.findViewById(AppResources.IdRes.downcoupon_btn_back_right_1));
			
			holder.card2 = view.findViewById(AppResources.IdRes.downcoupon_2);
			holder.logo2 = ((ImageView)view.findViewById(AppResources.IdRes.downcoupon_logo_2));
			holder.title2 = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_title_2));
			holder.shopName2 = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_shop_name_2));
			holder.distance2 = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_shop_distance_2));
			holder.titleBack2 = ((TextView)view.findViewById(AppResources.IdRes.downcoupon_title_back_2));
			holder.cond1Second = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_1_2));
			holder.cond2Second = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_2_2));
			holder.cond3Second = ((TextView)view.findViewById(AppResources.IdRes.coupon_cond_3_2));
			holder.btnLeft2 = ((LinearLayout)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2));
			holder.btnRight2 = ((LinearLayout)view.findViewById(AppResources.IdRes.downcoupon_btn_back_right_2));
			
			// The holder rides on the row's tag so the else branch can recover it without
			// repeating the lookups; recycle later clears this tag.
			view.setTag(holder);
			
			weakViews.add(new WeakReference(view));
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		// ------------- 왼쪽 쿠폰 ---------------------------------------------------
		
		int index = position * 2;
		
		final app.res.Shop shop = coupons.get(index);
		// The target size is half the screen width minus 25 dp; on a 1080 px wide screen with
		// density 3 that is 540 - 75 = 465 px.
		DownCouponFragment.getInstance().getImageDownloaderMCForDowncouponList()
			.downloadByMaxSquareSize(shop.getImageUrl(), holder.logo, MyApplication.getDisplayMetrics2().widthPixels / 2 - (int)(25 * MyApplication.getDisplayMetrics2().density), 7);
		
		holder.title.setText(shop.getDtl());
		holder.shopName.setText(shop.getNameAndBranch());
		holder.titleBack.setText(shop.getDtl());
		
		// Distance is shown only when all three location checks pass; otherwise the text is
		// explicitly cleared, because a recycled row could still hold the previous shop's
		// distance.
		if ( MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
			holder.distance.setText(LocationTracker.getInstance().distanceStrTo(shop.getLocation()));
		} else {
			holder.distance.setText("");
		}
		
		// Registers the fragment-supplied pre-draw listener on this row's view tree each time the
		// row is bound.
		view.getViewTreeObserver().addOnPreDrawListener(DownCouponFragment.getInstance().getDownCouponViewOnPreDrawListener(view));
		
		// Up to three condition lines are shown, each prefixed with a bullet; missing ones are set
		// to empty so text from a previously bound shop does not remain.
		if ( shop.getCondLength() > 0) {
			holder.cond1.setText("•" + shop.getCond(0));
		} else {
			holder.cond1.setText("");
		}
		
		if ( shop.getCondLength() > 1) {
			holder.cond2.setText("•" + shop.getCond(1));
		} else {
			holder.cond2.setText("");
		}
		
		
		if ( shop.getCondLength() > 2) {
			holder.cond3.setText("•" + shop.getCond(2));
		} else {
			holder.cond3.setText("");
		}
		
		// The sold-out overlay is shown or hidden on every bind, since a reused row may have shown
		// a sold-out shop before.
		if ( shop.isSoldOut()) {
			view.findViewById(AppResources.IdRes.downcoupon_logo_soldout_1).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(AppResources.IdRes.downcoupon_logo_soldout_1).setVisibility(View.GONE);
		}

		// Sold-out coupons get a different icon and label, with the label drawn in light grey
		// (221) instead of the darker grey (102) used otherwise.
		if ( shop.isSoldOut()) {
			((ImageView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_icon)).setImageResource(AppResources.DrawableRes.icon_downcoupon_soldout);
			((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_text)).setText("매진");
			((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 221, 221, 221));
		} else {
			((ImageView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_icon)).setImageResource(AppResources.DrawableRes.icon_downcoupon_down);
			((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_text)).setText("쿠폰받기");
			((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_1_text)).setTextColor(Color.argb(255, 102, 102, 102));
		}
		
		
		final View card = holder.card;
		if ( nearMode) {
			// String concatenation, not addition: with id 17 the tag becomes "300017" in near mode
			// or "400017" otherwise.
			card.setTag("3000" + shop.getId());
		} else {
			card.setTag("4000" + shop.getId());
		} 
		
		final View frontImage = holder.card.findViewById(AppResources.IdRes.downcoupon_1_front);
		final View backImage = holder.card.findViewById(AppResources.IdRes.downcoupon_1_back);

		// A fresh listener is set on each bind so the click always acts on the shop currently
		// shown in this card, not on the one captured when the row was first inflated.
		holder.card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The flag is static and shared by every card, so while any flip animation runs,
				// taps on all cards are ignored.
				if ( DownCouponFragment.isFlipping) {
					return;
				}
				
				// The animation pivots around the centre of the front face, using its current
				// measured width and height.
				final app.res.ViewFlipAnimation viewFlipAnim = new app.res.ViewFlipAnimation(frontImage, backImage, null, null, frontImage.getWidth() / 2, frontImage.getHeight() / 2);
				
				// Flip back to the front side when the back is currently shown
				if ( frontImage.getVisibility() != View.VISIBLE) {
					// If the back face is showing, the animation is reversed to turn the card back
					// to the front.
					viewFlipAnim.reverse();
				}
				
				// Set before the animation starts; only onAnimationEnd clears it again.
				DownCouponFragment.isFlipping = true;
				
				viewFlipAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						DownCouponFragment.isFlipping = false;
					}
				});
				// Updates the shop's flipped state before animating; the isFlipped check at the
				// end of this half reads it, so a rebound row shows the same face.
				shop.flip();
				
				card.startAnimation(viewFlipAnim);
				// Analytics events are sent only when the RELEASE build flag is set.
				if ( AppResources.BuildFlags.RELEASE) {
					if ( nearMode) {
						MyApplication.getInstance().sendEvent("flip_downcoupon", "near", shop.getNameForGA(), 1L);
					} else {
						MyApplication.getInstance().sendEvent("flip_downcoupon", "more", shop.getNameForGA(), 1L);
					}
				}
				
			}
		});

		holder.btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {  
				
				// Coupons already owned open the two-button dialog instead of downloading. Its
				// image, text, button names and callback are set through static setters, so they
				// must be set before the activity is started.
				if ( shop.isPossessed()) {
					TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
					TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
					TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.getInstance());
					
					Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
					MainActivity.getInstance().startActivity(intent);
					
					return;
				}
				
				// Sold-out is checked after ownership, so an owned sold-out coupon still gets the
				// ownership dialog.
				if ( shop.isSoldOut()) {
					AlertDialogHelper.showAlert(MainActivity.getInstance(), "매진 쿠폰", "오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
					return;
				}
				
				// Only the category string differs between the two modes; the shop id and
				// analytics name are the same.
				if ( nearMode) {
					DownCouponFragment.downloadCoupon(shop.getId(), "쿠폰받기_내주변",  shop.getNameForGA(), null, DownCouponFragment.getInstance().getActivity());
				} else {
					DownCouponFragment.downloadCoupon(shop.getId(), "인기쿠폰", shop.getNameForGA(), null, DownCouponFragment.getInstance().getActivity());
				}
				
			}
		});

		holder.btnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownCouponFragment.getInstance().launchPopupCouponActivity(shop);
			}
		});
		
		// Restores the face that matches the shop's stored flip state, since a recycled row may be
		// showing the other face left by a different shop.
		if ( shop.isFlipped()) {
			frontImage.setVisibility(View.INVISIBLE);
			backImage.setVisibility(View.VISIBLE);
		} else {
			frontImage.setVisibility(View.VISIBLE);
			backImage.setVisibility(View.INVISIBLE);
		}
		
		// ------------- 오른쪽 쿠폰 ---------------------------------------------------
		
		index++;
		// The right card exists only while index is inside the list; with 5 coupons, row 2 gives
		// index 5, which fails this check.
		if ( index < coupons.size()) {
			final app.res.Shop shop2 = coupons.get(index);
			
			DownCouponFragment.getInstance().getImageDownloaderMCForDowncouponList()
				.downloadByMaxSquareSize(shop2.getImageUrl(), holder.logo2, MyApplication.getDisplayMetrics2().widthPixels / 2 - (int)(25 * MyApplication.getDisplayMetrics2().density), 7);
			
			holder.title2.setText(shop2.getDtl());
			holder.shopName2.setText(shop2.getNameAndBranch());
			holder.titleBack2.setText(shop2.getDtl());
			
			if ( MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
				holder.distance2.setText(LocationTracker.getInstance().distanceStrTo(shop2.getLocation()));
			} else {
				holder.distance2.setText("");
			}
			
			if ( shop2.getCondLength() > 0) {
				holder.cond1Second.setText("•" + shop2.getCond(0));
			} else {
				holder.cond1Second.setText("");
			}
			
			if ( shop2.getCondLength() > 1) {
				holder.cond2Second.setText("•" + shop2.getCond(1));
			} else {
				holder.cond2Second.setText("");
			}
			
			
			if ( shop2.getCondLength() > 2) {
				holder.cond3Second.setText("•" + shop2.getCond(2));
			} else {
				holder.cond3Second.setText("");
			}
			
			if ( shop2.isSoldOut()) {
				view.findViewById(AppResources.IdRes.downcoupon_logo_soldout_2).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(AppResources.IdRes.downcoupon_logo_soldout_2).setVisibility(View.GONE);
			}
			
			if ( shop2.isSoldOut()) {
				((ImageView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_icon)).setImageResource(AppResources.DrawableRes.icon_downcoupon_soldout);
				((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_text)).setText("매진");
				((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 221, 221, 221));
			} else {
				((ImageView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_icon)).setImageResource(AppResources.DrawableRes.icon_downcoupon_down);
				((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_text)).setText("쿠폰받기");
				((TextView)view.findViewById(AppResources.IdRes.downcoupon_btn_back_left_2_text)).setTextColor(Color.argb(255, 102, 102, 102));
			}
			
			// Same tagging rule as the left card, applied to the right coupon's id.
			final View card2 = holder.card2;
			if ( nearMode) {
				card2.setTag("3000" + shop2.getId());
			} else {
				card2.setTag("4000" + shop2.getId());
			} 
			
			final View frontImage2 = holder.card2.findViewById(AppResources.IdRes.downcoupon_2_front);
			final View backImage2 = holder.card2.findViewById(AppResources.IdRes.downcoupon_2_back);

			holder.card2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Shares the same static guard as the left card, so the two cards of a row
					// cannot flip at once.
					if ( DownCouponFragment.isFlipping) {
						return;
					}
					
					final app.res.ViewFlipAnimation viewFlipAnim = new app.res.ViewFlipAnimation(frontImage2, backImage2, null, null, frontImage2.getWidth() / 2, frontImage2.getHeight() / 2);

					// Flip back to the front side when the back is currently shown
					if ( frontImage2.getVisibility() != View.VISIBLE) {
						viewFlipAnim.reverse();
					}
					
					DownCouponFragment.isFlipping = true;
					
					viewFlipAnim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							DownCouponFragment.isFlipping = false;
						}
					});
					
					shop2.flip();
					
					card2.startAnimation(viewFlipAnim);
					
					if ( AppResources.BuildFlags.RELEASE) {
						if ( nearMode) {
							MyApplication.getInstance().sendEvent("flip_downcoupon", "near", shop2.getNameForGA(), 1L);
						} else {
							MyApplication.getInstance().sendEvent("flip_downcoupon", "more", shop2.getNameForGA(), 1L);
						}
					}
				}
			});

			holder.btnLeft2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {  
					
					if ( shop2.isPossessed()) {
						TwoButtonDialogActivity.setImageAndText(0, "이미 가지고 있는 쿠폰입니다.", Gravity.CENTER);
						TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
						TwoButtonDialogActivity.setOnCallbackListener(DownCouponFragment.getInstance());
						
						Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
						MainActivity.getInstance().startActivity(intent);
						
						return;
					}
					
					if ( shop2.isSoldOut()) {
						AlertDialogHelper.showAlert(MainActivity.getInstance(), "매진 쿠폰", "오늘은 쿠폰이 매진되었습니다.\r\n내일 다시 확인해주세요.");
						return;
					}
					
					if ( nearMode) {
						DownCouponFragment.downloadCoupon(shop2.getId(), "쿠폰받기_내주변",  shop2.getNameForGA(), null, DownCouponFragment.getInstance().getActivity());
					} else {
						DownCouponFragment.downloadCoupon(shop2.getId(), "인기쿠폰", shop2.getNameForGA(), null, DownCouponFragment.getInstance().getActivity());
					}
				}
			});

			holder.btnRight2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DownCouponFragment.getInstance().launchPopupCouponActivity(shop2);
				}
			});
			
			if ( shop2.isFlipped()) {
				frontImage2.setVisibility(View.INVISIBLE);
				backImage2.setVisibility(View.VISIBLE);
			} else {
				frontImage2.setVisibility(View.VISIBLE);
				backImage2.setVisibility(View.INVISIBLE);
			}
			
			// Made visible again here because a reused row may have hidden its right card for a
			// short last row.
			holder.card2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the card's space in the layout, and removing the
			// listener stops taps on the hidden card from acting on a stale shop.
			holder.card2.setVisibility(View.INVISIBLE);
			holder.card2.setOnClickListener(null);
		}
		
		return view;
	}
	
	/**
	 * Clears the tag and releases the hierarchy of every tracked row that is still alive. Entries
	 * are not removed here; close clears the list afterwards.
	 */
	public void recycle() {
		WeakReference wr = null;
		
		for ( Iterator iterator = weakViews.iterator(); iterator.hasNext();)
		{
			wr = (WeakReference)iterator.next();
			// get() is called again for each use, and any reference already cleared by the
			// collector is skipped.
			if ( wr.get() != null) {
				((View)wr.get()).setTag(null);
				MainActivity.releaseViewHierarchy((View)wr.get());
			}
		}
	}

	/**
	 * Caches the child views of one row: the plain fields belong to the left card, and those
	 * ending in 2 or Second belong to the right card.
	 */
	private class ViewHolder 
	{
		View card = null;
		ImageView logo = null;
		TextView title = null;
		TextView shopName = null;
		TextView distance = null;
		TextView titleBack = null;
		TextView cond1 = null;
		TextView cond2 = null;
		TextView cond3 = null;
		LinearLayout btnLeft = null;
		LinearLayout btnRight = null;
		
		/**
		 * Right-card views; card2 is hidden when a row has no second coupon.
		 */
		View card2 = null;
		ImageView logo2 = null;
		TextView title2 = null;
		TextView shopName2 = null;
		TextView distance2 = null;
		TextView titleBack2 = null;
		TextView cond1Second = null;
		TextView cond2Second = null;
		TextView cond3Second = null;
		LinearLayout btnLeft2 = null;
		LinearLayout btnRight2 = null;
		
	}	
}
