/*
 * Shows a notice image in a dialog-styled activity and offers a "don't show again" toggle. Tapping
 * the image closes the popup and follows ApiClient.noticeLink. The image URL arrives as the
 * "noticeImage" extra and loads through ImageDownloader2, which is released in onDestroy. The
 * toggle lives only in stopShowChecked: closeActivity records the image URL through
 * MyApplication.setNoticePopupUrl when it is set, while the back button finishes without
 * recording. handleNoticeLink dispatches on the link's prefix to a main-activity page, a shop,
 * brand, search, coupon download, survey or web screen.
 */
package com.seltefen.delta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.DrawableRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import com.seltefen.delta.AppResources.StyleRes;

public class NoticePopupDialogActivity extends Activity {

	private ImageDownloader2 imageDownloader;

	private ImageView stopShowCheckBox;
	private boolean stopShowChecked;



	// 헤더 '닫기' 버튼 클릭시 처리
	public void closeActivity(View v) {
		if(stopShowChecked) {
			// '다시보지 않기'  체크 시 처리
			MyApplication.setNoticePopupUrl(getIntent().getStringExtra("noticeImage"));
		}
		finish();

		// Passing 0,0 removes the exit animation so the dialog vanishes at once.
		overridePendingTransition(0,0);
	}

	// 시스템 '뒤로가기' 버튼 클릭시 처리
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0,0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so the window is built with the dialog
		// style.
		setTheme(StyleRes.Theme_Touching_Dialog_Notice);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_notice_popup_dialog);
		Window window = getWindow();
		// The dialog window spans the full width, and its height wraps the content.
		window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);


		Intent intent = getIntent();
		String imageUrl = intent.getStringExtra("noticeImage");

		imageDownloader = new ImageDownloader2(getApplicationContext());
		ImageView noticeImage = (ImageView) findViewById(IdRes.notice_popup_image);
		// The same 3 is passed to imageDownloader.release in onDestroy, pairing the download with
		// its cleanup.
		imageDownloader.download(ApiClient.getImageUrl(imageUrl), noticeImage, 3);
		noticeImage.setVisibility(View.VISIBLE);

		// '다시보지 않기' 체크박스 관련 처리
		stopShowCheckBox = (ImageView) findViewById(IdRes.notice_popup_stop_show_check_box);
		stopShowCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStopShowChecked();
			}
		});
		findViewById(IdRes.notice_popup_stop_show_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStopShowChecked();
			}
		});

		// notice_popup_image(제일 큰 이미지) 를 눌렀을 때
		findViewById(IdRes.notice_popup_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 팝업 바로 종료
				finish();

				// The popup is finished first. The null check is needed because handleNoticeLink
				// dereferences noticeLink in every branch.
				if(ApiClient.noticeLink != null) {
					handleNoticeLink();
				}
			}
		});

	} // end of onCreate()


	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(IdRes.rootView));

		if(imageDownloader != null){
			imageDownloader.release(3);
			imageDownloader = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// '다시보지 않기' 체크박스 클릭 시
	private void toggleStopShowChecked() {
		// if not checked, set image to be "checked"
		if(!stopShowChecked) {
			stopShowCheckBox.setImageResource(DrawableRes.popup_checkbox_on);
			stopShowChecked = true;
		}
		// if checked, set image to be "not checked"
		else {
			stopShowCheckBox.setImageResource(DrawableRes.popup_checkbox_off);
			stopShowChecked = false;
		}
	}

	private void handleNoticeLink() {
		// 링크가 page://card 형식일 경우
		if(ApiClient.noticeLink.startsWith("page")) {
			String pageName = ApiClient.noticeLink.substring(ApiClient.noticeLink.indexOf("://") + 3);
			if(pageName.equals("card"))
				MainActivity.setPage(1, false);
			else if(pageName.equals("coupon"))
				MainActivity.setPage(2, false);
			else if(pageName.equals("shop"))
				MainActivity.setPage(3, false);
			else if(pageName.equals("touchingmoney"))
				MainActivity.setPage(4, false);
			else if(pageName.equals("info"))
				MainActivity.setPage(5, false);
			else if(pageName.equals("setting"))
				MainActivity.setPage(6, false);

		} else if(ApiClient.noticeLink.startsWith("shop")) {
			String shopIdString = ApiClient.noticeLink.substring(ApiClient.noticeLink.indexOf("://") + 3);
			// A non-numeric payload throws NumberFormatException here, and nothing in this method
			// catches it.
			int shopId = Integer.parseInt(shopIdString);
			Intent intentNoticeShop = new Intent(MainActivity.getInstance(), HomepageActivity.class);
			intentNoticeShop.putExtra("shopId", shopId);
			startActivity(intentNoticeShop);
			this.overridePendingTransition(AnimRes.multi_in_right,AnimRes.multi_out_left);
		} else if(ApiClient.noticeLink.startsWith("brand")) {
			int startA = ApiClient.noticeLink.indexOf("://") + 3;
			int lastA = ApiClient.noticeLink.lastIndexOf("@");
			String brandIdString = ApiClient.noticeLink.substring(startA, lastA);
			int brandId = Integer.parseInt(brandIdString);

			String subName = ApiClient.noticeLink.substring(ApiClient.noticeLink.lastIndexOf("@")+1);
			String brandName = subName;

			Intent intentNoticeBrand = new Intent(MainActivity.getInstance(), BrandActivity.class);
			intentNoticeBrand.putExtra("brandId", brandId);
			intentNoticeBrand.putExtra("brandName", brandName);
			startActivity(intentNoticeBrand);
			this.overridePendingTransition(AnimRes.multi_in_right,AnimRes.multi_out_left);
		}else if(ApiClient.noticeLink.startsWith("search")) {
			// The main activity switches to the shops page before the search text is passed to the
			// ShopsFragment instance.
			MainActivity.setPage(3, false);
			String searchString = ApiClient.noticeLink.substring(ApiClient.noticeLink.indexOf("://") + 3);
			ShopsFragment.getInstance().onClickBannerShopSearch(searchString);
		} else if(ApiClient.noticeLink.startsWith("coupondown")) {
			String couponIdString = ApiClient.noticeLink.substring(ApiClient.noticeLink.indexOf("://") + 3);
			// Coupon ids are parsed as long, unlike the int shop, brand and survey ids.
			long couponId = Long.parseLong(couponIdString);
			Intent intentDownloadCoupon = new Intent(MainActivity.getInstance(), PopupCouponActivity.class);
			intentDownloadCoupon.putExtra("is_downloadable", true);
			intentDownloadCoupon.putExtra("couponId", couponId);
			startActivity(intentDownloadCoupon);
			this.overridePendingTransition(AnimRes.multi_in_right,AnimRes.multi_out_left);
		} else if(ApiClient.noticeLink.startsWith("survey")) {
			int startA = ApiClient.noticeLink.indexOf("://") + 3;
			int lastA = ApiClient.noticeLink.lastIndexOf("@");
			String surveyIdString = ApiClient.noticeLink.substring(startA, lastA);
			int surveyId = Integer.parseInt(surveyIdString);

			String surveyByWho = ApiClient.noticeLink.substring(ApiClient.noticeLink.lastIndexOf("@")+1);

			Intent intentSurvey = new Intent(MainActivity.getInstance(), SurveyActivity.class);
			intentSurvey.putExtra("surveyID", surveyId);
			intentSurvey.putExtra("surveyByWho", surveyByWho);
			startActivity(intentSurvey);
			this.overridePendingTransition(AnimRes.multi_in_right,AnimRes.multi_out_left);
		} else if(ApiClient.noticeLink.startsWith("http")) {

			Intent intentBrowse = null;
			Intent intentDefaultBrowser = null;
			if(ApiClient.noticeLink.contains("@")) {

				if(!ApiClient.noticeLink.endsWith("@")) {
					intentBrowse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("fb://page/" + ApiClient.noticeLink.substring(ApiClient.noticeLink.lastIndexOf("@") + 1)));
				}
				intentDefaultBrowser = new Intent(Intent.ACTION_VIEW,
						Uri.parse(ApiClient.noticeLink.substring(0, ApiClient.noticeLink.lastIndexOf("@"))));
			} else
				intentDefaultBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.noticeLink));

			try {
				if (intentBrowse != null) {
					intentBrowse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intentBrowse);
					this.overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
				} else {
					startActivity(intentDefaultBrowser);
					this.overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
				}
			} catch (ActivityNotFoundException e) {
				try {
					startActivity(intentDefaultBrowser);
					this.overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The click event is sent only in release builds, with the full link as its label.
		if(BuildFlags.RELEASE)
			MyApplication.getInstance().sendEvent("notice_popup", "click_link", ApiClient.noticeLink, 1L);
	}

}
