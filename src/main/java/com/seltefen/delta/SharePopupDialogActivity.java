/*
 * Offers the apps that accept a plain-text ACTION_SEND as a list of rows with three icons each,
 * and forwards the share to the app that is tapped. onCreate builds the send intent from the
 * subject and content extras and queries the matching activities. It then moves at most one match
 * for each listed name substring to the front in a fixed order, appends the rest and binds the
 * adapter. launchTarget sends one package family to the in-app FBMainActivity with the coupon
 * extras. Every other choice is started with the prepared intent aimed at its component, and then
 * this popup closes.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SharePopupDialogActivity extends Activity {
	private ListView listView;
	private ShareTargetAdapter adapter;
	/**
	 * Ordered share targets as ResolveInfo; row r of the list shows indices 3r to 3r+2.
	 */
	List targets;
	
	Intent shareIntent;
	
	public class ShareTargetAdapter extends BaseAdapter {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Rounds up so a partial last row still appears: 7 targets give ceil(7/3) = 3 rows, and
		 * the last row holds only index 6.
		 */
		@Override
		public int getCount() {
			// three share targets per row
			return targets == null? 0 : (int) Math.ceil(((double) targets.size()) / 3.0);
		}

		/**
		 * Returns the first target of the row, not the element at index position.
		 */
		@Override
		public ResolveInfo getItem(int position) {
			return (ResolveInfo) targets.get(position * 3);
		}

		@Override
		public long getItemId(int position) {
			return ((ResolveInfo) targets.get(position)).hashCode();
		}

		/**
		 * The first slot always exists, because row r is below ceil(size/3) and so 3r is below
		 * size. The second and third slots are filled only when their index is in range.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = inflater.inflate(AppResources.LayoutRes.activity_share_popup_dialog_list_item, parent, false);
			
			
			int firstIndex = position * 3;
			int secondIndex = position * 3 + 1;
			int thirdIndex = position * 3 + 2;
			
			
			
			final ResolveInfo first = ( (ResolveInfo) targets.get(firstIndex));
			((ImageView)convertView.findViewById(AppResources.IdRes.share_intent_icon_1)).setImageDrawable((first.activityInfo.loadIcon(getPackageManager())));
			((TextView) convertView.findViewById(AppResources.IdRes.share_intent_name_1)).setText(first.activityInfo.loadLabel(getPackageManager()));
			
			convertView.findViewById(AppResources.IdRes.share_intent_1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchTarget(first);
				}
			});
			
			
			if (secondIndex < targets.size()) {
				
				final ResolveInfo second = ( (ResolveInfo) targets.get(secondIndex));
				
				((ImageView)convertView.findViewById(AppResources.IdRes.share_intent_icon_2)).setImageDrawable((second.activityInfo.loadIcon(getPackageManager())));
				((TextView) convertView.findViewById(AppResources.IdRes.share_intent_name_2)).setText(second.activityInfo.loadLabel(getPackageManager()));
				
				convertView.findViewById(AppResources.IdRes.share_intent_2).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						launchTarget(second);
					}
				});
				
				
				convertView.findViewById(AppResources.IdRes.share_intent_2).setVisibility(View.VISIBLE);
				
			} else {
				// INVISIBLE keeps the slot's space in the row and hides icons and labels left from
				// a recycled row.
				convertView.findViewById(AppResources.IdRes.share_intent_2).setVisibility(View.INVISIBLE);
			}
			
			
			
			if (thirdIndex < targets.size()) {
				
				final ResolveInfo third = ( (ResolveInfo) targets.get(thirdIndex));
				
				((ImageView)convertView.findViewById(AppResources.IdRes.share_intent_icon_3)).setImageDrawable((third.activityInfo.loadIcon(getPackageManager())));
				((TextView) convertView.findViewById(AppResources.IdRes.share_intent_name_3)).setText(third.activityInfo.loadLabel(getPackageManager()));
				
				convertView.findViewById(AppResources.IdRes.share_intent_3).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						launchTarget(third);
					}
				});
				
				
				convertView.findViewById(AppResources.IdRes.share_intent_3).setVisibility(View.VISIBLE);
				
			} else {
				convertView.findViewById(AppResources.IdRes.share_intent_3).setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Naming the package and activity class makes the intent explicit, so the chosen app starts
	 * directly.
	 */
	private void launchTarget(ResolveInfo resolveInfo){
		ComponentName component = new ComponentName( resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name); 
		
		// Targets whose package contains this substring skip the send intent. The share goes to
		// FBMainActivity with post type 3, and the place, coupon title, content, logo URL and
		// coupon URL are copied from this activity's extras.
		if( resolveInfo.activityInfo.packageName.contains("facebook.katana") ){
			
			Intent intent = new Intent(getApplicationContext(), FBMainActivity.class);
			intent.putExtra("fbPostType", 3);

			intent.putExtra("fbPlaceName", getIntent().getStringExtra("fbPlaceName"));	// 쿠폰 공유하기
			intent.putExtra("fbCouponTitle", getIntent().getStringExtra("fbCouponTitle"));	// 쿠폰 공유하기
			intent.putExtra("fbShareContent", getIntent().getStringExtra("share_content"));
			intent.putExtra("fbCouponLogoUrl", getIntent().getStringExtra("fbCouponLogoUrl"));
			intent.putExtra("fbOgCouponUrl", getIntent().getStringExtra("fbOgCouponUrl"));
			
			startActivity(intent);
			overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
			
		} else{
			// For these two mail packages, the combined text set in onCreate is overwritten with
			// the content alone and the subject goes into EXTRA_SUBJECT. Other targets keep the
			// subject and content joined in one text.
			if( resolveInfo.activityInfo.packageName.contains("com.google.android.gm") || resolveInfo.activityInfo.packageName.contains("com.android.email") ){
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getIntent().getStringExtra("share_content"));
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getIntent().getStringExtra("share_subject"));
			}
			shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK starts the target in its own task, and RESET_TASK_IF_NEEDED lets that app's
			// existing task be reset when it is brought forward.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shareIntent.setComponent(component);
			startActivity(shareIntent);
		}
		
		finish();
		
		// Sent only for release builds; it still runs after finish(), which only schedules the end
		// of the activity.
		if(AppResources.BuildFlags.RELEASE){
			// 친구에게 바로 보내기 
			// Category : CouponShare | Action : 쿠폰 uri | Label : 어플리케이션명 | Value : 1
			MyApplication.getInstance().sendEvent("CouponShare", getIntent().getStringExtra("fbOgCouponUrl"), resolveInfo.activityInfo.loadLabel(getPackageManager()).toString(), 1L);
		}	
	} // void launchTarget(ResolveInfo resolveInfo){
	
	/**
	 * Takes a View so it can serve as a layout onClick handler. Finishing with (0, 0) suppresses
	 * the exit animation, as onBackPressed also does.
	 */
	public void closeActivity(View view){
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The dialog theme must be applied before super.onCreate and setContentView for the window
		// to use it.
		setTheme(AppResources.StyleRes.Theme_Touching_Dialog_Profile);
		
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_share_popup_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setDivider(null);
		((TextView) findViewById(AppResources.IdRes.history_dialog_title)).setText("친구와 공유하기");
		
		findViewById(AppResources.IdRes.history_dialog_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// create intent.
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// Subject and content are joined with no separator, and a missing extra is joined as the
		// text null.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getIntent().getStringExtra("share_subject")+getIntent().getStringExtra("share_content"));
		shareIntent.setType("text/plain");

		// create list of intents.
		targets = new ArrayList();
		// Every activity that can receive a plain-text ACTION_SEND, in the order the package
		// manager returns them.
		List<ResolveInfo> candidates = getPackageManager().queryIntentActivities(shareIntent, 0);
		
		
		// Facebook 
		for(ResolveInfo resolveInfo : candidates){
			// Each block moves at most the first match for its substring into targets, so the
			// block order sets the grid order. Breaking right after candidates.remove avoids the
			// ConcurrentModificationException that the for-each iterator would throw on its next
			// step.
			if(resolveInfo.activityInfo.packageName.contains("com.facebook.katana")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		// Twitter
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.twitter.android")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.kakao.talk")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}

		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("jp.naver.line")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.facebook.orca")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			// This block matches the activity class name rather than the package, so any app whose
			// share activity name contains this text qualifies.
			if(resolveInfo.activityInfo.name.contains("SendTextToClipboard")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.android.mms")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.google.android.gm")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.kakao.story")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.kakao.group")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			if(resolveInfo.activityInfo.packageName.contains("com.android.email")){
				targets.add(resolveInfo);
				candidates.remove(resolveInfo);
				break;
			}
		}
		
		for(ResolveInfo resolveInfo : candidates){
			// Unmatched candidates follow the preferred ones in their original query order.
			targets.add(resolveInfo);
		}
		
		adapter = new ShareTargetAdapter();
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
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
