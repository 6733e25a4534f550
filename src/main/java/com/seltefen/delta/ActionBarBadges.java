/*
 * Keeps two count badges in the action bar, an info badge and a total badge, on the activity
 * handed to init. Each badge is three image pieces plus a text view, and the text holds the shown
 * number. Adding to the info badge also adds the same amount to the total. Clearing the info badge
 * subtracts its count from the total, and the total badge hides once its tracked count reaches
 * zero. All state is static, so init must run before any other call.
 */
package com.seltefen.delta;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionBarBadges {
	
	private static MainActivity activity;
	private static int totalCount;
	/**
	 * Last value shown on the info badge; checkInfoBadgeCount subtracts it from the total when it
	 * clears the badge.
	 */
	private static int infoCount;
	
	
	public static void addInfoBadgeCount(int count){
		
		// A zero count changes nothing and does not reveal a hidden badge.
		if(count == 0)
			return;
		
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_left)).setVisibility(View.VISIBLE);
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_right)).setVisibility(View.VISIBLE);
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_center)).setVisibility(View.VISIBLE);
		TextView infoBadge = (TextView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_text);
		// The running number is parsed back from the badge text, so that text must already hold an
		// integer; e.g. text "2" plus count 3 shows "5".
		int newCount = Integer.parseInt(infoBadge.getText().toString()) + count;
		infoBadge.setText(String.valueOf(newCount));
		infoBadge.setVisibility(View.VISIBLE);
		infoBadge.bringToFront();
		
		addTotalBadgeCount(count);
		
		// Set from the displayed sum rather than incremented, so it always matches the info text.
		infoCount = newCount;
		
	}
	
	public static void addTotalBadgeCount(int count){
		
		if(count == 0)
			return;
		
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_left)).setVisibility(View.VISIBLE);
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_right)).setVisibility(View.VISIBLE);
		((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_center)).setVisibility(View.VISIBLE);
		TextView totalBadge = (TextView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_text);
		int newCount = Integer.parseInt(totalBadge.getText().toString()) + count;
		totalBadge.setText(String.valueOf(newCount));
		totalBadge.setVisibility(View.VISIBLE);
		totalBadge.bringToFront();
	    totalBadge.setTypeface(MyApplication.getTypefaceMedium());
		
		// Tracked apart from the text; subTotalBadgeCount uses this value, not the text, to decide
		// when to hide the badge.
		totalCount += count;
		
	}
	
	public static void checkInfoBadgeCount(){
		
		// Clears only after the info list has loaded and there is a count to remove; e.g. total 5
		// with info 3 leaves a visible total of 2.
		if(InfoListFragment.dataLoaded && infoCount != 0){
			
			ImageView infoBadgeLeft = (ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_left);
			ImageView infoBadgeRight = (ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_right);
			ImageView infoBadgeCenter = (ImageView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_center);
			TextView infoBadge = (TextView) activity.findViewById(AppResources.IdRes.actionbar_info_badge_text);
			infoBadge.setText(String.valueOf(0));
			infoBadgeLeft.setVisibility(View.INVISIBLE);
			infoBadgeRight.setVisibility(View.INVISIBLE);
			infoBadgeCenter.setVisibility(View.INVISIBLE);
			infoBadge.setVisibility(View.INVISIBLE);
			
			// Must run before infoCount is zeroed, because infoCount is the amount taken off the
			// total.
			subTotalBadgeCount(infoCount);
			
			infoCount = 0;
			
		}
		
	}
	
	public static void init(MainActivity ac){
		
		ActionBarBadges.activity = ac;
		
		totalCount = 0;
		infoCount = 0;
		
	}
	
	/**
	 * Unlike the add methods, this has no early return for a zero count.
	 */
	public static void subTotalBadgeCount(int count){
		
		TextView totalBadge = (TextView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_text);
		int newCount = Integer.parseInt(totalBadge.getText().toString()) - count;
		totalBadge.setText(String.valueOf(newCount));
		totalBadge.bringToFront();
		totalBadge.setTypeface(MyApplication.getTypefaceMedium());
		
		totalCount -= count;
		
		// Once the tracked total drops to zero or below it is clamped to 0 and all four
		// total-badge views are hidden.
		if(totalCount <= 0){
			totalCount = 0;
			((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_left)).setVisibility(View.INVISIBLE);
			((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_right)).setVisibility(View.INVISIBLE);
			((ImageView) activity.findViewById(AppResources.IdRes.actionbar_total_badge_center)).setVisibility(View.INVISIBLE);
			totalBadge.setVisibility(View.INVISIBLE);
		}
		
	}

}
