/*
 * Lets the user share an app invitation or a store invitation through KakaoTalk, with a free
 * message. onCreate reads linkType and shopId, builds the fixed share text and mirrors typed text
 * into the middle of a preview. The send methods take a View and each first checks that KakaoTalk
 * can handle the intent. sendAppData sends the share text plus message with install and execute
 * data for Android and iOS, then closes. sendPostingImage opens an image picker, and
 * onActivityResult posts the picked file. sendPostingLink and sendUrlLink send fixed content.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class StoryLinkActivity extends Activity {

	private TextView previewHeader;
	private EditText messageInput;
	private TextView previewMiddle;
	private TextView previewTail;

	private String shareText;
	private int shopId;
	private int linkType;

	/**
	 * Passed as the encoding to every KakaoTalk call in this class.
	 */
	private String encoding = "UTF-8";

	private void showAlert(String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(android.R.drawable.ic_dialog_alert).setTitle(AppResources.StringRes.app_name).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every OK result is treated as an image pick. The only request started here is the picker
		// with code 0.
		if (resultCode != RESULT_OK) {
			return;
		}

		Uri dataUri = data.getData();
		// Resolves the picked content URI to a file path through the DATA column. A missing column
		// or an empty cursor gives null, which ends the flow.
		Cursor cursor = getContentResolver().query(dataUri, null, null, null, null);
		int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = column >= 0 && cursor.moveToNext() ? cursor.getString(column) : null;
		cursor.close();
		if (path == null) {
			return;
		}

		// Story and posting sharing use the app.res KakaoLink helper, while talk messages use
		// KakaoTalkLink.
		app.res.KakaoLink kakaoLink = app.res.KakaoLink.getLink(getApplicationContext());

		if (!kakaoLink.isAvailableIntent()) {
			showAlert("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}

		/**
		 * 이미지 포스팅하기
		 */
		kakaoLink.openStoryLinkImageApp(this, path);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_storylink);

		// Missing extras default to 0, so an intent without linkType builds the app invitation. A
		// value other than 0 or 1 leaves shareText empty.
		linkType = getIntent().getIntExtra("linkType", 0);
		shopId = getIntent().getIntExtra("shopId",0);
		
		TextView textView = findViewById(AppResources.IdRes.kakaolink_text);
		messageInput = (EditText) findViewById(AppResources.IdRes.kakaolink_message);
		previewHeader = (TextView) findViewById(AppResources.IdRes.kakaolink_text_preview_header);
		previewMiddle = (TextView) findViewById(AppResources.IdRes.kakaolink_text_preview_middle);
		previewTail = (TextView) findViewById(AppResources.IdRes.kakaolink_text_preview_tail);

		StringBuilder strBuilder = new StringBuilder();
		if (linkType == 0) {
			textView.setText("루모 앱을 친구에게 소개해주세요 :)");
			strBuilder.append("루모 앱으로 초대합니다.");
		} else if (linkType == 1) {
			textView.setText("이 매장을 친구에게 소개해주세요 :)");
			// A missing shopName extra becomes the text "null", because StringBuilder appends null
			// that way.
			strBuilder.append(getIntent().getStringExtra("shopName"));
			strBuilder.append("(으)로 초대합니다.");
		}

		shareText = strBuilder.toString();

		// The preview is the fixed header with shareText, the user's message in the middle and a
		// fixed tail, mirroring what sendAppData sends.
		previewHeader.setText("[루모 Lumo]\n" + shareText);
		previewTail.setText("[앱으로 연결]");

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Copies the whole text after every edit so the preview always matches the input.
				previewMiddle.setText(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}
		});
	}

	public void sendAppData(View view) throws PackageManager.NameNotFoundException {
		/**
		 * Content Data Params For KakaoTalkLink
		 */

		List<Map<String, String>> contentInfoList = new ArrayList<Map<String, String>>();

		// One map per platform, both for phones. executeurl carries shopId, which is 0 for app
		// invitations.
		final Map<String, String> urlInfoAndroid = new Hashtable<String, String>(1);
		urlInfoAndroid.put("os", "android");
		urlInfoAndroid.put("devicetype", "phone");
		urlInfoAndroid.put("installurl", "market://details?id=com.seltefen.delta");
		urlInfoAndroid.put("executeurl", "TouchingKakaoLink://" + shopId);

		final Map<String, String> urlInfoIOS = new Hashtable<String, String>(1);
		urlInfoIOS.put("os", "ios");
		urlInfoIOS.put("devicetype", "phone");
		urlInfoIOS.put("installurl", "https://itunes.apple.com/kr/app/lumo/idAPP_STORE_ID?mt=8");
		urlInfoIOS.put("executeurl", "TouchingKakaoLink://" + shopId);

		contentInfoList.add(urlInfoAndroid);
		contentInfoList.add(urlInfoIOS);

		KakaoTalkLink kakaoTalkLink = KakaoTalkLink.getLink(getApplicationContext());
		// Availability is checked through the class rather than the instance just obtained.
		if (!KakaoTalkLink.isAvailableIntent()) {
			showAlert("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}

		// The app's version name goes with the link. A lookup failure propagates as
		// NameNotFoundException.
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

		// The message is the share text, a newline, then the user's text. The activity closes
		// right after sending.
		kakaoTalkLink.openKakaoAppLink(this, "http://www.lumo.example/", shareText + "\n" + messageInput.getText().toString(), getPackageName(), packageInfo.versionName, "루모 Lumo", encoding, contentInfoList);

		finish();
	}

	public void sendPostingImage(View view) {
		if (!app.res.KakaoLink.getLink(getApplicationContext()).isAvailableIntent()) {
			showAlert("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}
		// The picked image returns to onActivityResult under code 0.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 0);
	}

	public void sendPostingLink(View view) throws PackageManager.NameNotFoundException {

		// Fixed template arguments. imageurl is passed as a String array rather than a single
		// string.
		Map<String, Object> templateArgs = new Hashtable<String, Object>(1);
		templateArgs.put("title", "테스트 타이틀");
		templateArgs.put("desc", "테스트 내용");
		templateArgs.put("imageurl", new String[] { "http://cdn.shopify.com/s/files/1/0209/5934/files/ithaca-love-notes-image-2001.jpg?2465" });
		templateArgs.put("type", "website");

		app.res.KakaoLink kakaoLink = app.res.KakaoLink.getLink(getApplicationContext());

		if (!kakaoLink.isAvailableIntent()) {
			showAlert("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}

		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

		kakaoLink.openKakaoLink(this, "http://lumo.example", getPackageName(), packageInfo.versionName, "Lumo", encoding, templateArgs);
	}

	public void sendUrlLink(View view) throws PackageManager.NameNotFoundException {
		KakaoTalkLink kakaoTalkLink = KakaoTalkLink.getLink(getApplicationContext());

		if (!KakaoTalkLink.isAvailableIntent()) {
			showAlert("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}

		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

		// Sends a fixed text. Unlike sendAppData, the activity stays open afterwards.
		kakaoTalkLink.openKakaoLink(this, "http://www.lumo.example/", "카카오링크 테스트", getPackageName(), packageInfo.versionName, "루모 Lumo", encoding);
	}

}
