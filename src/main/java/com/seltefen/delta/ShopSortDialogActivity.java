/*
 * Shows a dialog-sized grid of region names with counts taken from two fixed arrays, and
 * highlights one selected cell. onCreate attaches a SortAdapter with position 0 selected. The
 * activity closes through closeActivity or the back button, with no exit animation.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ShopSortDialogActivity extends Activity {
	
	
	public class SortAdapter extends BaseAdapter{
		
		/**
		 * Parallel to regionCount. getCount uses this array's length, so regionCount needs at
		 * least as many entries.
		 */
		private String regionName[] = {"전체","서울","부산","인천","경기"};
		private int regionCount[] = {200,50,50,50,50};
		/**
		 * Index of the highlighted cell, fixed at construction.
		 */
		private int selectedPosition;
		
		public SortAdapter(int pos){
			this.selectedPosition = pos;
		}
		
		@Override
		public int getCount() {
			return regionName.length;
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater infalInflater = (LayoutInflater) getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = (RelativeLayout) infalInflater.inflate(AppResources.LayoutRes.activity_shop_sort_dialog_item, parent, false);
			}
			((TextView)convertView.findViewById(AppResources.IdRes.text)).setText(regionName[position]);
			((TextView)convertView.findViewById(AppResources.IdRes.count)).setText(String.valueOf(regionCount[position]));
			
			// The background is set in both branches so that a recycled view does not keep the
			// blue of an earlier selected position.
			if(position == selectedPosition){
				convertView.setBackgroundColor(Color.BLUE);	
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Has the View parameter of a layout onClick handler, and finishing with (0, 0) drops the exit
	 * animation.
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
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_shop_sort_dialog);
		// Stretches the window to full width, while its height follows the grid.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		GridView gridView = (GridView) findViewById(AppResources.IdRes.shop_sort_gridview);
		gridView.setAdapter(new SortAdapter(0));
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
