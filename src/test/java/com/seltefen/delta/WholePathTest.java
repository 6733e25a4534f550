package com.seltefen.delta;

import static com.seltefen.delta.SignUpTest.shownImage;
import static com.seltefen.delta.SignUpTest.type;
import static com.seltefen.delta.StartTest.next;
import static com.seltefen.delta.StartTest.press;
import static com.seltefen.delta.StartTest.shown;
import static com.seltefen.delta.StartTest.started;
import static com.seltefen.delta.StartTest.texts;
import static com.seltefen.delta.StartTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 13: a new user's whole path from the launcher on, each screen reached the way the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WholePathTest {

	@Before
	public void freshInstall() {
		StartTest.fresh();
	}

	@Test
	public void newUserSignsUpTouchesAShopAndFindsTheStampsTheCouponAndTheMessages() throws Exception {
		StartTest.launch();
		TouchingGuideActivity guide = next(TouchingGuideActivity.class);
		press(shown("접근권한 동의 안내"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(texts(guide.findViewById(R.id.pager)).contains("많고 많은 적립카드"));
		guide.findViewById(R.id.text_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(guide.findViewById(R.id.pager)).contains("터칭아이디로 가입하기"));
		guide.findViewById(R.id.btn_register_id).performClick();

		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.register_id, "walker");
		until(() -> shownImage(register, R.id.register_id_valid) == R.drawable.id_valid);
		type(register, R.id.register_password, "walk1234");
		type(register, R.id.register_password_confirm, "walk1234");
		register.findViewById(R.id.register_checkbox_terms).performClick();
		register.findViewById(R.id.register_checkbox_policy).performClick();
		register.findViewById(R.id.register_button_register).performClick();

		ProfileActivity profile = next(ProfileActivity.class);
		type(profile, R.id.profile_name, "워커");
		profile.findViewById(R.id.profile_birthday).performClick();
		Dialog picker = shown("생일");
		((DatePicker) picker.findViewById(R.id.birthday_picker)).updateDate(1992, 2, 14);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1992.03.14", ((EditText) profile.findViewById(R.id.profile_birthday)).getText().toString());
		profile.findViewById(R.id.profile_gender_female).performClick();
		profile.findViewById(R.id.profile_button_complete).performClick();

		VerifyPhoneNumberActivityFirst first = next(VerifyPhoneNumberActivityFirst.class);
		type(first, R.id.verify_phone_number, "01024681357");
		first.findViewById(R.id.verify_phone_button_send).performClick();
		press(shown("010-2468-1357"), AlertDialog.BUTTON_POSITIVE);
		VerifyPhoneNumberActivitySecond second = next(VerifyPhoneNumberActivitySecond.class);
		until(() -> Host.server().smsCode("01024681357") != null);
		type(second, R.id.verify_phone_number, Host.server().smsCode("01024681357"));
		second.findViewById(R.id.verify_phone_button_send).performClick();

		ActivityController<MainActivity> main = started(MainActivity.class);
		MainActivity home = main.get();
		until(() -> AppState.dataLoaded && texts(home.findViewById(R.id.viewPager)).contains("터칭\n고객센터"));
		home.onBackPressed();
		home.onBackPressed(); // the second back leaves the app
		assertTrue(home.isFinishing());
		main.pause().stop().destroy();

		// at a shop: the phone answers the reader, the reader hands its token to the server, which pushes the result
		byte[] answer = Robolectric.buildService(MyHostApduService.class).create().get().processCommandApdu(TouchTest.SELECT, null);
		Intent tap = TouchTest.push(TouchTest.readerTouch(new String(answer, 0, answer.length - 2), 2, "&mile=9"));
		assertEquals("9개 스탬프 적립", PushTest.notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		Robolectric.buildActivity(SplashScreen.class, tap).setup();
		PopupMileActivity popup = next(PopupMileActivity.class);
		until(() -> texts(popup.getWindow().getDecorView()).contains("스탬프 9개 적립"));
		assertTrue(texts(popup.getWindow().getDecorView()).contains("+9\n커피터치에서\n스탬프 9개\n적립하셨습니다!"));
		assertTrue(texts(popup.findViewById(AppResources.ViewIds.layout_coupon)).contains("아메리카노 1잔 무료"));
		popup.onBackPressed(); // the first back closes the cover
		popup.onBackPressed();

		MainActivity screen = next(MainActivity.class);
		until(() -> AppState.dataLoaded && texts(AppState.getInstance().getView()).contains("커피터치\n청담점\n0\n/10\n"));
		assertTrue(texts(AppState.getInstance().getView()).contains("아메리카노 1잔 무료"));

		screen.findViewById(R.id.actionbar_menu).performClick();
		screen.findViewById(R.id.menu_drawer_btn_mycard).performClick();
		View card = CardsTest.row(2);
		assertTrue(texts(card).startsWith("커피터치\n청담점\n"));
		card.findViewById(R.id.layout_item).performClick();
		InboxTest.run(3);
		assertTrue(texts(CardsTest.row(2)).contains("0/10"));

		screen.findViewById(R.id.actionbar_menu).performClick();
		screen.findViewById(R.id.menu_drawer_btn_coupon).performClick();
		RecyclerView coupons = CouponListFragment.getInstance().getView().findViewById(R.id.recyclerview);
		until(() -> CouponJobsTest.coupons(coupons) == 1);
		CouponJobsTest.row(coupons, "아메리카노 1잔 무료").performClick();
		PopupCouponActivity coupon = Robolectric.buildActivity(PopupCouponActivity.class, CouponJobsTest.started(PopupCouponActivity.class)).setup().get();
		until(() -> texts(coupon.getWindow().getDecorView()).contains("커피터치 청담점\n아메리카노 1잔 무료\n"));

		screen.findViewById(R.id.actionbar_menu).performClick();
		screen.findViewById(R.id.menu_drawer_btn_info).performClick();
		RecyclerView inbox = InboxTest.list(screen);
		until(() -> inbox.getAdapter() != null && inbox.getChildCount() > 0);
		assertTrue(texts(inbox).startsWith("스탬프 적립 커피터치 청담점\n9개 적립했습니다. (보유 0개)\n"));
		assertTrue(texts(inbox).contains("쿠폰 획득 커피터치 청담점\n<아메리카노 1잔 무료>\n"));
	}
}
