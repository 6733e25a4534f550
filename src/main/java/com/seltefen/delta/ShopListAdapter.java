/*
 * Backs a shop list in which each row shows a ShopInfo's photo, name, user count and policy or
 * comment text, plus labels chosen by viewMode. getView inflates a row only when no recycled view
 * is given; it attaches the shared click listener once and keeps a weak reference to the row.
 * recycle and close later walk those references to release the rows. setShopsList swaps the data
 * and triggers a redraw, and after close getCount reports 0.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.res.LayoutRes;
import app.res.ShopInfo;
import app.res.ViewIds;

public class ShopListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList shopsList;

	/**
	 * 0 shows the distance label and hides the new label. Any other value hides the distance and
	 * shows the new label per shop.
	 */
	private int viewMode;
	private View.OnClickListener itemClickListener;
	/**
	 * Weak references to every inflated row, so tracking rows for recycle does not hold them in
	 * memory.
	 */
	private List viewRefs = new ArrayList();

	public ShopListAdapter(LayoutInflater inflater, ArrayList<ShopInfo> shopsList, int viewMode, View.OnClickListener itemClickListener) {
		this.inflater = inflater;
		this.shopsList = shopsList;
		this.viewMode = viewMode;
		this.itemClickListener = itemClickListener;
	}

	void setShopsList(ArrayList shopsList) {
		this.shopsList = shopsList;
		// Notifying makes the list re-read getCount and rebind visible rows through getView.
		notifyDataSetChanged();
	}

	public void close() {
		// recycle still needs viewRefs, which is cleared and nulled only afterwards. A second call
		// finds viewRefs null, so recycle throws and the catch ends the call silently.
		try {
			shopsList = null;
			inflater = null;
			recycle();

			viewRefs.clear();
			viewRefs = null;
		} catch (NullPointerException e) {
		}
	}

	@Override
	public int getCount() {
		// shopsList is null only after close, so a closed adapter shows no rows.
		if(shopsList == null) return 0;
		return shopsList.size();
	}

	@Override
	public ShopInfo getItem(int position) {
		return (ShopInfo) shopsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are ShopInfo.hashCode widened to long, so they are only as distinct as those hashes.
		return (long) ((ShopInfo) shopsList.get(position)).hashCode();
	}

	public ArrayList<ShopInfo> getShopsList() {
		return shopsList;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					LayoutRes.fragment_shops_list_item, null);
			// Set only at inflation, because a recycled row already carries the listener on its
			// layout view.
			convertView.findViewById(ViewIds.layout).setOnClickListener(itemClickListener);
			viewRefs.add(new WeakReference(convertView));
		}
		
		final ShopInfo shop = (ShopInfo) shopsList.get(position);

		//매장 사진
		ShopsFragment.getInstance().getImageDownloaderMC().download(((ShopInfo) shopsList.get(position)).getImageUrl(), (ImageView)convertView.findViewById(ViewIds.store_photo), 6);

		//컨텐츠 3종 셋팅 (+ 라벨)
		//1. (지점)매장이름
		String shopBranch = shop.getBranchKor();
		// Korean text is preferred; an empty Korean branch or name falls back to the English one.
		if (shopBranch.equals("")) shopBranch = shop.getBranchEng();
		((TextView) convertView.findViewById(ViewIds.store_branch_new)).setText(shopBranch);

		String shopName = shop.getNameKor();
		if (shopName.equals("")) shopName = shop.getNameEng();
		((TextView) convertView.findViewById(ViewIds.store_name_new)).setText(shopName);

		//2. 터치컨텐츠
		((TextView) convertView.findViewById(ViewIds.store_user_count)).setText(String.valueOf(shop.getTotalUsers()));

		// Shows the policy when it is non-empty, otherwise the comment.
		if (shop.getPolicy().length() > 0) {
			((TextView) convertView.findViewById(ViewIds.store_content_1_text)).setText(shop.getPolicy());
		} else {
			((TextView) convertView.findViewById(ViewIds.store_content_1_text)).setText(shop.getComment());
		}

		//라벨 설정
		if (this.viewMode == 0) {
			//라벨 중 신규는 노출하지 않는다.
			convertView.findViewById(ViewIds.store_label_new).setVisibility(View.GONE);

			//라벨 중 "거리"는 위치정보설정이 on 된 경우에만 노출
			//위치정보동의가 가능한 버전확인 && 위치정보동의완료 && 위치정보설정 ON
			if ( MyApplication.hasLocationPermission() && MyApplication.isLocationApproved() && LocationTracker.getInstance().locationSettingEnabled() ) {
				// The distance appears only when all three location checks pass. It is measured
				// from ShopsFragment.mLocation to the shop's location.
				convertView.findViewById(ViewIds.store_label_place).setVisibility(View.VISIBLE);

				String distance = LocationTracker.getInstance().distanceStrBetween(ShopsFragment.mLocation, shop.getLocation());
				((TextView) convertView.findViewById(ViewIds.store_text_place)).setText(distance);
			} else {
				convertView.findViewById(ViewIds.store_label_place).setVisibility(View.GONE);				
			}

		} else {
			convertView.findViewById(ViewIds.store_label_place).setVisibility(View.GONE);

			//라벨 중 신규
			if (shop.getIsNew()) {
				// Each label is set to VISIBLE or GONE in both branches, because a recycled row
				// still holds the previous shop's visibility.
				convertView.findViewById(ViewIds.store_label_new).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(ViewIds.store_label_new).setVisibility(View.GONE);
			}
		}

		//라벨 중 쿠폰
		if (shop.getDowncouponCount() > 0) {
			((TextView) convertView.findViewById(ViewIds.store_coupon_count)).setText(String.valueOf(shop.getDowncouponCount()));
			// The toast reads the count from the shop captured for this binding, so it reports the
			// shop this row currently shows.
			convertView.findViewById(ViewIds.store_label_coupon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(MyApplication.getContext(), "이용가능한 쿠폰이"+shop.getDowncouponCount()+"개 있습니다.", Toast.LENGTH_SHORT).show();
				}
			});
			convertView.findViewById(ViewIds.store_label_coupon).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(ViewIds.store_label_coupon).setVisibility(View.GONE);
		}

		//라벨 중 이벤트
		if (shop.getEventCount() > 0) {
			((TextView) convertView.findViewById(ViewIds.store_event_count)).setText(String.valueOf(shop.getEventCount()));
			convertView.findViewById(ViewIds.store_label_event).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(MyApplication.getContext(), String.valueOf(shop.getEventCount())+"건의 매장 소식이 있습니다.", Toast.LENGTH_SHORT).show();
				}
			});
			convertView.findViewById(ViewIds.store_label_event).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(ViewIds.store_label_event).setVisibility(View.GONE);
		}

		//제휴포인트 참여매장 : 제휴점을 위한 아이콘
		if (shop.isAlliancePointShop()) {
			convertView.findViewById(ViewIds.store_icon_alliancepoint_shop).setVisibility(View.VISIBLE);
			convertView.findViewById(ViewIds.store_icon_alliancepoint_shop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.getInstance().showBadgeDialog();
				}
			});
		} else {
			convertView.findViewById(ViewIds.store_icon_alliancepoint_shop).setVisibility(View.GONE);
			// Clears the listener so that a hidden icon keeps none from the row's previous
			// binding.
			convertView.findViewById(ViewIds.store_icon_alliancepoint_shop).setOnClickListener(null);
		}

		//터칭머니 참여매장 아이콘
		if (shop.isTouchingmoneyShop()) {
			// Both badge icons open the same dialog through MainActivity.
			convertView.findViewById(ViewIds.store_icon_touchingmoney_shop).setVisibility(View.VISIBLE);
			convertView.findViewById(ViewIds.store_icon_touchingmoney_shop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.getInstance().showBadgeDialog();
				}
			});
		} else {
			convertView.findViewById(ViewIds.store_icon_touchingmoney_shop).setVisibility(View.GONE);
			convertView.findViewById(ViewIds.store_icon_touchingmoney_shop).setOnClickListener(null);	
		}

		return convertView;
	}

	public void recycle(){
		// Skips rows that were already collected. For each live row it clears the tag and hands
		// the view to MainActivity.releaseViewHierarchy. The references stay in the list, and
		// close clears them afterwards.
		for (Iterator it = viewRefs.iterator(); it.hasNext();) {
			WeakReference<View> node = (WeakReference<View>)it.next();
			if(node.get() != null){
				( node.get()).setTag(null);
				MainActivity.releaseViewHierarchy(node.get());
			}
		}

	}
}
