/*
 * Robolectric tests for the brand screen and the brand map. They drive each screen through shared
 * helpers from ShopsPageTest and Host, and check what it shows and which screens its buttons
 * start. Every test signs in first. openBrand waits until the brand list is ready, so buttonRow
 * can build rows from it without waiting again. A test that edits the server's brand data puts the
 * old value back in a finally block, so later tests see the data unchanged.
 */
package com.seltefen.delta;

import static com.seltefen.delta.Host.next;
import static com.seltefen.delta.Host.until;
import static com.seltefen.delta.ShopsPageTest.alert;
import static com.seltefen.delta.ShopsPageTest.press;
import static com.seltefen.delta.ShopsPageTest.signIn;
import static com.seltefen.delta.ShopsPageTest.start;
import static com.seltefen.delta.ShopsPageTest.text;
import static com.seltefen.delta.ShopsPageTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stub.server.J;

/** A brand page with its banners, buttons, photos and membership box; the brand map; the brand photo. */
@RunWith(RobolectricTestRunner.class)
public class BrandJobsTest {

	@Before
	public void signInFirst() throws Exception {
		// Runs before every test, so each test starts from a signed-in session.
		signIn();
	}

	/**
	 * Starts BrandActivity with the id and name as extras. It returns only when the list adapter
	 * is a HeaderViewListAdapter that wraps a non-null adapter, so callers may cast and use the
	 * wrapped adapter at once.
	 */
	static BrandActivity openBrand(int id, String name) throws InterruptedException {
		BrandActivity brand = start(BrandActivity.class, new Intent().putExtra("brandId", id).putExtra("brandName", name));
		ListView list = brand.findViewById(android.R.id.list);
		until("brand page", () -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null);
		return brand;
	}

	/**
	 * Builds a new view for the given row from the wrapped adapter instead of reading an on-screen
	 * child, so the row needs no layout or scrolling. For brand 1, row 0 holds the finder, call
	 * and coupon buttons and row 1 holds the photo button.
	 */
	static View buttonRow(BrandActivity brand, int row) {
		ListView list = brand.findViewById(android.R.id.list);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list);
	}

	@Test
	public void brandPage() throws Exception {
		BrandActivity brand = openBrand(1, "커피터치");
		ViewPager banners = brand.findViewById(R.id.pager);
		// Waits for the pager to reach item 300; the banner at item 301 is used further down.
		until("banner pager", () -> banners.getCurrentItem() == 300);
		assertEquals(View.VISIBLE, brand.findViewById(R.id.page_indicator_layout).getVisibility());
		assertEquals(View.GONE, brand.findViewById(R.id.page_indicator_3).getVisibility());
		ListView list = brand.findViewById(android.R.id.list);
		// Scrolls the list to its last row so the photo grid is built and can be found by id.
		list.setSelection(list.getCount() - 1);
		GridView photos = brand.findViewById(R.id.gridview);
		until("photo grid", () -> photos.getAdapter() != null);
		assertEquals(2, photos.getAdapter().getCount());
		assertEquals("커피터치", text(brand, R.id.brand_membership_name));
		assertTrue(text(brand, R.id.brand_membership_count).matches("\\d+명 적립중"));

		View row = buttonRow(brand, 0);
		assertEquals("매장 찾기", ((TextView) row.findViewById(R.id.button_text_1)).getText().toString());
		row.findViewById(R.id.button_1).performClick();
		Intent map = next(BrandMapActivity.class);
		assertEquals(1, map.getIntExtra("brand_id", 0));
		row.findViewById(R.id.button_2).performClick();
		// The call button starts an ACTION_CALL intent rather than an activity of this app, so the
		// test takes it with nextStarted instead of next.
		Intent call = Host.nextStarted(1000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0212345678", call.getDataString());
		row.findViewById(R.id.button_3).performClick();
		Intent coupon = next(PopupCouponActivity.class);
		assertEquals(103L, coupon.getLongExtra("couponId", 0));
		assertTrue(coupon.getBooleanExtra("is_downloadable", false));
		buttonRow(brand, 1).findViewById(R.id.button_1).performClick();
		Intent photo = next(BrandPhotoActivity.class);
		assertEquals("메뉴", photo.getStringExtra("buttonName"));

		// The photo banner opens the same viewer; the viewer shows the picture.
		View banner = ((FragmentStatePagerAdapter) banners.getAdapter()).getItem(banners.getCurrentItem()).getView();
		// The current banner opens the photo viewer with an image URL, and the next banner, at
		// item 301, opens the same coupon 103 as the coupon button.
		banner.findViewById(R.id.imageView).performClick();
		assertTrue(next(BrandPhotoActivity.class).getStringExtra("imageUrl").endsWith("/images/brand1_menu.jpg"));
		((FragmentStatePagerAdapter) banners.getAdapter()).getItem(301).getView().findViewById(R.id.imageView).performClick();
		assertEquals(103L, next(PopupCouponActivity.class).getLongExtra("couponId", 0));
		ImageView gridPhoto = photos.getAdapter().getView(0, null, photos).findViewById(R.id.image_photo);
		until("grid photo", () -> ((BitmapDrawable) gridPhoto.getDrawable()).getBitmap() != null);
		// Builds the viewer from the intent the menu button started, so it gets exactly those
		// extras.
		ActivityController<BrandPhotoActivity> shown = Robolectric.buildActivity(BrandPhotoActivity.class, photo).setup();
		BrandPhotoActivity viewer = shown.get();
		assertEquals("커피터치", text(viewer, R.id.text_title));
		assertEquals("메뉴", text(viewer, R.id.text_page));
		until("brand photo", () -> ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap() != null);
		// Closing the viewer, which shares the brand page's loader, leaves the page its pictures.
		shown.pause().stop().destroy();
		// A new grid cell, made after the viewer is destroyed, must still get a bitmap.
		ImageView shownAgain = photos.getAdapter().getView(0, null, photos).findViewById(R.id.image_photo);
		assertTrue(((BitmapDrawable) shownAgain.getDrawable()).getBitmap() != null);

		// Membership: this brand issues one card for all its shops.
		brand.findViewById(R.id.brand_card_issue_btn).performClick();
		// For this brand the issue button starts the two-button dialog screen, and its label then
		// reads as a membership card.
		next(TwoButtonDialogActivity.class);
		assertEquals("멤버십 카드", text(brand, R.id.brand_card_issue_btn_text));
		// LogInTest.contrast gives the ratio between the label and the button behind it; the
		// failure message carries the ratio, and 4.5:1 is the least accepted.
		double contrast = LogInTest.contrast(brand.findViewById(R.id.brand_card_issue_btn_text), brand.findViewById(R.id.brand_card_issue_btn));
		assertTrue(contrast + ":1", contrast >= 4.5);
	}

	@Test
	public void brandWithShopMembershipsPointsToItsShops() throws Exception {
		// Brand 2 keeps a separate membership for each shop, so the button shows a policy dialog
		// whose positive button opens the map of brand 2's shops.
		BrandActivity brand = openBrand(2, "빵굽는마을");
		until("membership box", () -> brand.findViewById(R.id.brand_membership_info_layout).getVisibility() == View.VISIBLE);
		brand.findViewById(R.id.brand_card_issue_btn).performClick();
		assertEquals("멤버십 정책 안내", title(ShopsPageTest.dialog()));
		press(ShopsPageTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, next(BrandMapActivity.class).getIntExtra("brand_id", 0));
	}

	@Test
	public void brandWithoutBannersStillOpens() throws Exception {
		// Swaps the banners of the brand at index 1 of the server data for an empty list; the
		// finally block restores them even if the wait fails.
		J b = Host.server().data().brands.get(1);
		Object banners = b.get("banners");
		b.p("banners", new java.util.ArrayList<>());
		try {
			BrandActivity brand = openBrand(2, "빵굽는마을");
			until("membership box", () -> brand.findViewById(R.id.brand_membership_info_layout).getVisibility() == View.VISIBLE);
		} finally {
			b.p("banners", banners);
		}
	}

	@Test
	public void brandMapOpensTheTappedShop() throws Exception {
		BrandMapActivity map = start(BrandMapActivity.class, new Intent().putExtra("brand_id", 1).putExtra("name", "커피터치"));
		// A one-element array lets the map callback hand the GoogleMap back to the test.
		GoogleMap[] gm = new GoogleMap[1];
		until("branches", () -> ((ListView) map.findViewById(R.id.listview)).getAdapter() != null);
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> gm[0] = m);
		// Waits for both branch markers of brand 1 to be placed.
		until("markers", () -> gm[0] != null && gm[0].getMarkers().size() == 2);
		// Without location the branches are sorted by name.
		assertEquals("매장명순", text(map, R.id.actionbar_sort_text));
		Marker first = gm[0].getMarkers().get(0);
		assertEquals("역삼점", first.getTitle());
		// Tapping the marker and then its info window opens the shop page for shop 3, flagged as
		// opened from a brand.
		gm[0].tapMarker(first);
		gm[0].tapInfoWindow(first);
		Intent shop = next(HomepageActivity.class);
		assertEquals(3, shop.getIntExtra("shopId", 0));
		assertTrue(shop.getBooleanExtra("fromBrand", false));
	}

	@Test
	public void brandMapWithoutShopsCloses() throws Exception {
		// Brand 99 has no shops, so an alert shows, and pressing its positive button finishes the
		// map screen.
		BrandMapActivity map = start(BrandMapActivity.class, new Intent().putExtra("brand_id", 99).putExtra("name", "없는 브랜드"));
		press(alert("매장을 불러올 수 없습니다."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(map.isFinishing());
	}
}
