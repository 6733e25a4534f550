package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.J;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void startServer() {
		fresh();
	}

	// ---- the host's part, shared by the start and account tests ----

	/** The server up, and a fresh install: the app keeps its preferences and session in statics, which outlive one test's application. */
	static void fresh() {
		Host.server();
		try {
			java.lang.reflect.Field prefs = MyApplication.class.getDeclaredField("preferences");
			prefs.setAccessible(true);
			prefs.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ApiClient.authToken = null;
		ApiClient.termsPending = false;
	}

	/** Starts each SplashService the app asked for, as Android would. */
	static void services() {
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			Robolectric.buildService(SplashService.class, s).create().startCommand(0, 1);
	}

	/** Waits for the next screen the app starts, checks it is cls and creates it as Android would. */
	static <T extends Activity> T next(Class<T> cls) throws Exception {
		return started(cls).get();
	}

	static <T extends Activity> ActivityController<T> started(Class<T> cls) throws Exception {
		services();
		Intent screen = Host.next(cls);
		// a service the last screen started along with this one (as SplashService with MainActivity) is created first, as asked
		services();
		// the runtime permission requests go unanswered, as if the user had not decided yet
		return Robolectric.buildActivity(cls, screen).setup();
	}

	/** Runs the main looper and the started services until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		Host.until(() -> {
			if (!done.getAsBoolean()) services();
			return done.getAsBoolean();
		});
	}

	/** The texts of the visible views under v. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Where v lies on the screen. */
	static Rect on(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	/** The screen's title, and its 뒤로 where it has one, stand in one row above its content. */
	static void barOnTop(Activity a, View content) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a title that the code sets is laid out on the next frame
		Rect title = on(seen((TextView) a.findViewById(R.id.actionbar_title))), below = on(content);
		assertTrue("title " + title + " above " + below, title.bottom <= below.top);
		View back = a.findViewById(R.id.actionbar_back);
		if (back != null) assertTrue("뒤로 beside the title", on(back).top < title.bottom && title.top < on(back).bottom && on(back).right <= title.left);
	}

	/** v as a user finds it: shown, with a size, and a text if it is a label (a test can click a 0x0 view, a user can't). */
	static <V extends View> V seen(V v) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(v + " is not shown", v.isShown());
		assertTrue(v + " is " + v.getWidth() + "x" + v.getHeight(), v.getWidth() > 0 && v.getHeight() > 0);
		if (v instanceof TextView && !(v instanceof android.widget.EditText)) assertTrue(v + " has no text", ((TextView) v).getText().length() > 0);
		return v;
	}

	/** The password fields of a show dots for what is typed. */
	static void masked(Activity a, int... ids) {
		for (int id : ids) assertTrue(a.getResources().getResourceEntryName(id) + " shows what is typed",
				((TextView) a.findViewById(id)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
	}

	/** The showing dialog whose texts contain part, once it shows. */
	static Dialog shown(String part) throws InterruptedException {
		try {
			until(() -> find(part) != null);
		} catch (AssertionError e) {
			StringBuilder b = new StringBuilder("no dialog with \"" + part + "\"; showing:");
			for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) b.append(" [").append(texts(d.getWindow().getDecorView())).append(']');
			throw new AssertionError(b.toString());
		}
		return find(part);
	}

	static Dialog find(String part) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(part)) return d;
		return null;
	}

	static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user signed up on the server, with a profile and a verified phone: the token the app would hold. */
	static String signedUp(String id) throws Exception {
		String tel = "010" + String.format("%08d", Math.abs(id.hashCode()) % 100000000);
		String token = new JSONObject(Host.server().call("POST", "/m/users/signup", "login_id=" + id + "&password=pw" + id + "&password_confirm=pw" + id)).getString("token");
		Host.server().call("POST", "/m/users/update", "auth_token=" + token + "&name=" + id + "&birth=1990.01.05&gender=2");
		Host.server().call("POST", "/m/users/check_tel", "auth_token=" + token + "&tel=" + tel);
		Host.server().call("POST", "/m/users/check_smscode", "auth_token=" + token + "&tel=" + tel + "&sms_auth_code=" + Host.server().smsCode(tel));
		MyApplication.setToken(token);
		MyApplication.setPhoneNumber(tel);
		return token;
	}

	static ActivityController<SplashScreen> launch() {
		return Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	static J appInfo() { return (J) Host.server().data().config.get("app_info"); }

	// ---- the intro guide and the start ----

	@Test
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public void newInstallLandsOnGuide() throws Exception {
		launch();
		TouchingGuideActivity guide = next(TouchingGuideActivity.class);
		press(shown("접근권한 동의 안내"), AlertDialog.BUTTON_POSITIVE);
		ImageView first = seen(guide.findViewById(R.id.page_indicator_1)), last = seen(guide.findViewById(R.id.page_indicator_4));
		assertTrue("the indicators stand in a row", on(first).top == on(last).top && on(first).right < on(last).left);
		assertEquals("the first page's indicator is on", R.drawable.slide_on, shadowOf(first.getDrawable()).getCreatedFromResId());
		String slides = texts(guide.findViewById(R.id.pager));
		assertTrue(slides, slides.contains("많고 많은 적립카드\n이젠 모두 폰 안에 쏙쏙!"));
		ViewPager pager = guide.findViewById(R.id.pager);
		for (int page = 1; page < 3; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(texts(pager).contains("적립한 스탬프와 포인트를\n앱으로 쉽게 확인하고 관리하세요!"));
		guide.findViewById(R.id.text_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(texts(pager).contains("터칭아이디로 가입하기"));
		guide.findViewById(R.id.text_login).performClick();
		next(LoginDialogActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void theGuideKeepsItsTextsWhenRecreated() throws Exception {
		ActivityController<TouchingGuideActivity> guide = Robolectric.buildActivity(TouchingGuideActivity.class, new Intent().putExtra("hideLoginPage", true)).setup();
		guide.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		String slides = texts(guide.get().findViewById(R.id.pager));
		assertTrue(slides, slides.contains("많고 많은 적립카드\n이젠 모두 폰 안에 쏙쏙!"));
	}

	@Test
	public void userWithTokenLandsOnMainWithItsSevenPages() throws Exception {
		signedUp("start1");
		launch();
		MainActivity main = next(MainActivity.class);
		until(() -> AppState.dataLoaded);
		// the dashboard shows the Touching card the server issued at sign-up
		until(() -> texts(AppState.getInstance().getView()).contains("터칭\n고객센터") && AppState.getInstance().getView().findViewById(R.id.layout_card).getHeight() > 0);
		StringBuilder pages = new StringBuilder();
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.getView() != null) pages.append(f.getClass().getSimpleName()).append(' ');
		assertTrue(pages.toString(), pages.toString().startsWith("AppState AppController CouponListFragment ShopsFragment TouchingmoneyFragment InfoListFragment SettingFragment "));
		assertNotNull(DownCouponFragment.getInstance());
		// the words on screen are Korean; only names such as NFC stay as they are
		String dashboard = StartApp.visible(main.getWindow().getDecorView());
		assertFalse(dashboard, dashboard.matches("(?s).*[A-Za-z].*"));
		main.findViewById(R.id.actionbar_menu).performClick();
		main.findViewById(R.id.menu_drawer_btn_setting).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(6, MainActivity.getCurrentPage());
		assertEquals("설정", ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
		// beside the user's id and the version that the code writes
		String settings = StartApp.visible(main.getWindow().getDecorView()).replaceAll("start1|ver\\. [\\d.]+|NFC", "");
		assertTrue(settings, settings.contains("로그아웃") && !settings.matches("(?s).*[A-Za-z].*"));
	}

	// ---- the update and maintenance gates ----

	@Test
	public void versionBelowMinimumBlocksWithAnUpdate() throws Exception {
		signedUp("gate1");
		synchronized (Host.server().data()) { appInfo().p("min_version", "9.0.0").p("version", "9.0.1"); }
		try {
			launch();
			Dialog update = shown("새 버전 v9.0.1");
			assertTrue(texts(update.getWindow().getDecorView()).contains("현재 버전은 더이상 사용이 불가능합니다"));
			press(update, AlertDialog.BUTTON_POSITIVE);
			Intent store = Host.nextStarted(1000);
			assertEquals("market://details?id=com.seltefen.delta", store.getDataString());
			assertNull(Host.nextStarted(1500));
		} finally {
			synchronized (Host.server().data()) { appInfo().p("min_version", "0.0.0").p("version", "2.7.6.0"); }
		}
	}

	/** The installed version equal to min_version passes. */
	@Test
	public void versionEqualToMinimumPasses() throws Exception {
		signedUp("gate2");
		synchronized (Host.server().data()) { appInfo().p("min_version", "2.7.6.0"); }
		try {
			launch();
			next(MainActivity.class);
		} finally {
			synchronized (Host.server().data()) { appInfo().p("min_version", "0.0.0"); }
		}
	}

	/** Versions compare part by part as numbers: 2.7.6.0 is below 2.7.10.0. */
	@Test
	public void versionBelowATwoDigitMinimumBlocks() throws Exception {
		signedUp("gate5");
		synchronized (Host.server().data()) { appInfo().p("min_version", "2.7.10.0"); }
		try {
			launch();
			shown("현재 버전은 더이상 사용이 불가능합니다");
		} finally {
			synchronized (Host.server().data()) { appInfo().p("min_version", "0.0.0"); }
		}
	}

	@Test
	public void maintenanceAlertEndsTheStart() throws Exception {
		signedUp("gate3");
		synchronized (Host.server().data()) { Host.server().data().config.p("server_alert", "오전 6시까지 점검합니다."); }
		try {
			SplashScreen splash = launch().get();
			Dialog alert = shown("서버 점검중");
			assertEquals("서버 점검중\n오전 6시까지 점검합니다.\n확인\n", texts(alert.getWindow().getDecorView()));
			press(alert, AlertDialog.BUTTON_POSITIVE);
			assertTrue(splash.isFinishing());
			assertNull(Host.nextStarted(1500));
		} finally {
			synchronized (Host.server().data()) { Host.server().data().config.p("server_alert", ""); }
		}
	}

	@Test
	public void newerVersionIsOfferedOnceADay() throws Exception {
		signedUp("gate4");
		synchronized (Host.server().data()) { appInfo().p("version", "2.8.0").p("detail", "쿠폰 화면 개선"); }
		try {
			launch();
			ActivityController<MainActivity> main = started(MainActivity.class);
			Dialog offer = shown("새 버전 v2.8.0");
			assertTrue(texts(offer.getWindow().getDecorView()).contains("쿠폰 화면 개선"));
			press(offer, AlertDialog.BUTTON_NEGATIVE);
			main.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(find("새 버전"));
		} finally {
			synchronized (Host.server().data()) { appInfo().p("version", "2.7.6.0").p("detail", ""); }
		}
	}

	// ---- the terms re-consent ----

	@Test
	public void changedTermsAreAgreedOnTheMainScreen() throws Exception {
		signedUp("terms1");
		synchronized (Host.server().data()) { Host.server().data().login("terms1").p("terms", 0); }
		launch();
		next(MainActivity.class);
		Dialog terms = shown("이용약관 및 개인정보 취급방침 변경");
		View box = seen(terms.findViewById(R.id.checkbox)), words = seen(terms.findViewById(R.id.checkbox_text));
		assertTrue(words.getParent() == box.getParent() && words.getLeft() >= box.getRight());
		// the terms get a height: its measured one, as a WebView here leaves its frame to a renderer there is none of
		assertTrue(terms.findViewById(R.id.webview).getMeasuredHeight() > 0);
		terms.findViewById(R.id.btn_confirm).performClick();
		assertEquals("동의하시면, 체크박스에 체크해주세요.", ShadowToast.getTextOfLatestToast());
		seen(terms.findViewById(R.id.checkbox)).performClick();
		terms.findViewById(R.id.btn_confirm).performClick();
		until(() -> !terms.isShowing());
		assertFalse(ApiClient.termsPending);
		synchronized (Host.server().data()) { assertEquals(1, Host.server().data().login("terms1").i("terms")); }
	}
}
