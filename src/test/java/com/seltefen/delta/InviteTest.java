/*
 * Tests for invitations through KakaoTalk and KakaoStory and for the share list. install registers
 * a fake app in the package manager with an ACTION_SEND filter, so the app finds it when it looks
 * for Kakao or mail apps; the Gallery and Photos providers answer media queries with one fixed
 * row. press and button find a Button by its label through the view tree and click it. Each test
 * drives an activity built directly with Robolectric, and reads the screen or share it started
 * through shadowOf(...).getNextStartedActivity.
 */
package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Invitations through KakaoTalk's link and KakaoStory's image post, and the share list. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	@Before
	public void startServer() {
		// Starts the server once and clears the preferences and ApiClient statics that another
		// test may have left.
		Host.server();
		InboxTest.reset();
	}

	/** Installs an app whose activity takes the intents the filter names (the device's part). */
	static ComponentName install(String pkg, String activity, IntentFilter filter) {
		// The activity class name is the package followed by the given name, for example
		// "com.kakao.talk.ShareActivity".
		ComponentName c = new ComponentName(pkg, pkg + "." + activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		// Implicit intents only resolve to activities whose filter has CATEGORY_DEFAULT, so it is
		// added to every filter installed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
		return c;
	}

	static IntentFilter send(String type) throws IntentFilter.MalformedMimeTypeException {
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		// Throws MalformedMimeTypeException when the type is not a valid MIME type.
		f.addDataType(type);
		return f;
	}

	static void press(Activity a, String label) {
		button(a.getWindow().getDecorView(), label).performClick();
	}

	static View button(View v, String label) {
		// Depth-first search that returns the first Button whose text equals the label exactly, or
		// null when none matches.
		if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null) return b;
			}
		return null;
	}

	/** The phone's gallery: the media store holds one picture. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection gets the DATA and _ID columns, so the app can ask for either
			// column or for none.
			String[] cols = projection != null ? projection : new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			// The _ID column gets 42, matching the media/42 URI used in the test; every other
			// column gets the picture's file path.
			for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals(MediaStore.Images.Media._ID) ? (Object) 42L : "/storage/emulated/0/DCIM/party.jpg";
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A picker whose pictures have no file path. */
	public static class Photos extends Gallery {
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only an _ID column, so no file path can be read for picture 7; the test checks that
			// such a picture is not posted.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
			c.addRow(new Object[] {7L});
			return c;
		}
	}

	@Test
	public void touchingIsRecommendedByKakaoTalkAndAPictureIsPostedToKakaoStory() throws Exception {
		InboxTest.signIn("j50invite1");
		install("com.kakao.talk", "ShareActivity", send("text/plain"));
		install("com.kakao.story", "PostActivity", send("image/*"));
		// The touching page's Kakao button starts KakaoLinkActivity once KakaoTalk is installed.
		HomepageTouchingActivity page = TouchingPageTest.open();
		page.findViewById(AppResources.IdRes.homepage_btn_kakao).performClick();
		Intent invite = shadowOf(page).getNextStartedActivity();
		assertEquals(KakaoLinkActivity.class.getName(), invite.getComponent().getClassName());

		KakaoLinkActivity a = Robolectric.buildActivity(KakaoLinkActivity.class, invite).setup().get();
		((EditText) a.findViewById(AppResources.IdRes.kakaolink_message)).setText("같이 모아요");
		// The preview repeats the typed message under a fixed header.
		assertEquals("[터칭 Touching]\n터칭 앱으로 초대합니다.", ((TextView) a.findViewById(AppResources.IdRes.kakaolink_text_preview_header)).getText().toString());
		assertEquals("같이 모아요", ((TextView) a.findViewById(AppResources.IdRes.kakaolink_text_preview_middle)).getText().toString());
		press(a, "전송");
		Intent talk = shadowOf(a).getNextStartedActivity();
		assertEquals("com.kakao.talk", talk.getPackage());
		String text = talk.getStringExtra(Intent.EXTRA_TEXT);
		// The sent text begins with the invitation line and the message, and carries the link for
		// link type 0.
		assertTrue(text, text.startsWith("터칭 앱으로 초대합니다.\n같이 모아요\n") && text.contains("TouchingKakaoLink://0"));
		assertTrue(a.isFinishing());

		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		a = Robolectric.buildActivity(KakaoLinkActivity.class, invite).setup().get();
		press(a, "이미지 공유");
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the picker with picture 42; the app then sends the same content URI to
		// KakaoStory as EXTRA_STREAM.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
		Intent post = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, post.getAction());
		assertEquals("com.kakao.story", post.getPackage());
		assertEquals(Uri.parse("content://media/external/images/media/42"), post.getParcelableExtra(Intent.EXTRA_STREAM));

		Robolectric.setupContentProvider(Photos.class, "photos");
		// Clears earlier intents so the null check below refers only to the result delivered next.
		shadowOf(a).clearNextStartedActivities();
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
		assertNull("a picture without a path is not posted", shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void withoutKakaoTalkTheInviteSaysToInstallIt() throws Exception {
		// No Kakao app is installed in this test, so the button only shows the install message and
		// starts nothing.
		InboxTest.signIn("j50invite2");
		HomepageTouchingActivity page = TouchingPageTest.open();
		page.findViewById(AppResources.IdRes.homepage_btn_kakao).performClick();
		assertTrue(InboxTest.dialog().contains("카카오톡을 설치하신 후에 이용하실 수 있습니다."));
		assertNull(shadowOf(page).getNextStartedActivity());

		// Built directly with link type 0, the send button also finds no KakaoTalk and shows its
		// own message.
		KakaoLinkActivity a = Robolectric.buildActivity(KakaoLinkActivity.class, new Intent().putExtra("linkType", 0)).setup().get();
		press(a, "전송");
		assertTrue(InboxTest.dialog().contains("카카오톡을 먼저 설치하셔야 합니다 :)"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aShopInviteNamesTheShopInItsLink() throws Exception {
		install("com.kakao.talk", "ShareActivity", send("text/plain"));
		// Link type 1 is a shop invite: the header uses the shop's name, and the link ends in the
		// shop id 2.
		StoryLinkActivity a = Robolectric.buildActivity(StoryLinkActivity.class,
				new Intent().putExtra("linkType", 1).putExtra("shopId", 2).putExtra("shopName", "커피터치 청담점")).setup().get();
		assertEquals("[루모 Lumo]\n커피터치 청담점(으)로 초대합니다.", ((TextView) a.findViewById(AppResources.IdRes.kakaolink_text_preview_header)).getText().toString());
		press(a, "전송");
		String text = shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("커피터치 청담점(으)로 초대합니다.\n") && text.contains("TouchingKakaoLink://2"));
	}

	static View slot(ListView list, int row, int slotId) {
		// getView with a null convertView builds a fresh row, which is enough to click a slot in
		// it.
		return list.getAdapter().getView(row, null, list).findViewById(slotId);
	}

	@Test
	public void theShareListPutsKnownAppsFirstAndGivesMailItsSubject() throws Exception {
		install("com.android.mms", "ComposeActivity", send("text/plain"));
		install("com.google.android.gm", "ComposeActivity", send("text/plain"));
		install("com.kakao.talk", "ShareActivity", send("text/plain"));
		install("com.facebook.katana", "ShareActivity", send("text/plain"));
		Intent share = new Intent().putExtra("share_subject", "[커피터치] ").putExtra("share_content", "케이크 2,000원 할인")
				.putExtra("fbCouponTitle", "케이크 2,000원 할인");

		SharePopupDialogActivity a = Robolectric.buildActivity(SharePopupDialogActivity.class, share).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		// Four apps at three a row make two rows (4 / 3 rounded up).
		assertEquals("four apps, three a row", 2, list.getAdapter().getCount());
		slot(list, 0, AppResources.IdRes.share_intent_2).performClick();
		Intent talk = shadowOf(a).getNextStartedActivity();
		assertEquals("com.kakao.talk", talk.getComponent().getPackageName());
		// KakaoTalk gets the subject and the content joined into one text.
		assertEquals("[커피터치] 케이크 2,000원 할인", talk.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());

		// The activity finishes after each pick, so every case builds a new one.
		a = Robolectric.buildActivity(SharePopupDialogActivity.class, share).setup().get();
		list = a.findViewById(android.R.id.list);
		slot(list, 1, AppResources.IdRes.share_intent_1).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals("케이크 2,000원 할인", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Mail keeps the subject apart as EXTRA_SUBJECT and gets only the content as its text.
		assertEquals("[커피터치] ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		a = Robolectric.buildActivity(SharePopupDialogActivity.class, share).setup().get();
		list = a.findViewById(android.R.id.list);
		slot(list, 0, AppResources.IdRes.share_intent_1).performClick();
		Intent fb = shadowOf(a).getNextStartedActivity();
		assertEquals(FBMainActivity.class.getName(), fb.getComponent().getClassName());
		// Facebook is not shared to directly; it opens FBMainActivity with post type 3.
		assertEquals(3, fb.getIntExtra("fbPostType", 0));
	}
}
