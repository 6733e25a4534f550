/*
 * Lets the user share the app or a shop through KakaoLink. onCreate reads linkType and shopId from
 * the launching intent, builds the invitation text into linkText, and mirrors the typed message
 * into a three-part preview. Each public send method first checks that the messenger app is
 * installed and shows showAlertDialog if it is not, then hands a message or posting to KakaoLink
 * or KakaoTalkLink. sendPostingImage only opens the gallery picker, and the chosen image is posted
 * from onActivityResult, so those two run as a pair.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import java.util.Map;

import app.res.AnimRes;
import app.res.KakaoLink;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds;

public class KakaoLinkActivity extends Activity {
	private int shopId;
	private EditText messageInput;
	private TextView previewHeader;
	private TextView previewMiddle;
	private TextView previewTail;

	private int linkType;
	private String linkText;

	/**
	 * Character set passed to every KakaoLink and KakaoTalkLink call below.
	 */
	private String charset = "UTF-8";

	/* Alert Dialog 생성 */
	private void showAlertDialog(String msg) {
		// Message-only dialog: the OK button has no listener, so tapping it just dismisses the
		// dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(StringRes.app_name);
		alert.setMessage(msg);
		alert.setPositiveButton(android.R.string.ok, null);
		alert.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Any OK result is taken as an image pick, since the only request this activity starts is
		// the gallery picker with request code 0 from sendPostingImage.
		if(resultCode != RESULT_OK) return;
		
		// Turns the picked content URI into a file path by reading the MediaStore DATA column of
		// the first row. If there is no row or no such column, path stays null and nothing is
		// posted.
		Cursor c = getContentResolver().query(result.getData(), null, null, null, null);
		String path = null;
		if(c.moveToNext()) {
			int column = c.getColumnIndex(MediaStore.Images.Media.DATA);
			if(column >= 0) path = c.getString(column);
		}
		c.close();
		if(path == null) return;

		// Posting the story image goes through KakaoLink and repeats the same install check the
		// send methods use.
		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		if(!kakaoLink.isAvailableIntent()) {
			showAlertDialog("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}
			
		kakaoLink.openStoryLinkImageApp(this, path);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the slide-out animation replaces the default exit
		// transition.
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_kakaolink);
		
		// linkType 0 shares the app and 1 shares the shop named by the shopName extra. Any other
		// value leaves linkText empty and the kakaolink_text view unchanged. shopId defaults to 0
		// and ends up in the execute URL built by sendAppData.
		linkType = getIntent().getIntExtra("linkType", 0);
		shopId = getIntent().getIntExtra("shopId", 0);
		
		TextView linkStr = (TextView)findViewById(ViewIds.kakaolink_text);
		messageInput = (EditText)findViewById(ViewIds.kakaolink_message);
		previewHeader = (TextView)findViewById(ViewIds.kakaolink_text_preview_header);
		previewMiddle = (TextView)findViewById(ViewIds.kakaolink_text_preview_middle);
		previewTail = (TextView)findViewById(ViewIds.kakaolink_text_preview_tail);
		
		StringBuilder builder = new StringBuilder();
		switch (linkType) {
		//터칭 앱을 공유
		case 0:
			linkStr.setText("터칭 앱을 친구에게 소개해주세요 :)");
			builder.append("터칭 앱으로 초대합니다.");
			break;
			
		//매장을 공유
		case 1:
			linkStr.setText("이 매장을 친구에게 소개해주세요 :)");
			builder.append(getIntent().getStringExtra("shopName"));
			builder.append("(으)로 초대합니다.");
			break;
		}
		
		// Example: linkType 1 with shopName "A" gives "A(으)로 초대합니다.", shown in the preview header
		// below the "[터칭 Touching]" line.
		linkText = builder.toString();
		
		previewHeader.setText("[터칭 Touching]\n"+linkText);
		previewTail.setText("[앱으로 연결]");

		
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Copies the whole message into the middle preview after each edit, so the preview
				// matches the text sendAppData will append to linkText.
				previewMiddle.setText(s.toString());	
			}
		});
	}

	/* 메시지형 TalkLink 전송 */
	public void sendAppData(View v) throws PackageManager.NameNotFoundException {
		ArrayList<Map<String,String>> metaInfoArray = new ArrayList<Map<String,String>>();
		
		/*----- Android -----*/
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", "market://details?id="+ "com.seltefen.delta");
		metaInfoAndroid.put("executeurl", "TouchingKakaoLink://"+ shopId);
		
		/*----- iOS -----*/
		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "https://itunes.apple.com/kr/app/teoching/id634896748?mt=8");
		metaInfoIOS.put("executeurl", "TouchingKakaoLink://"+ shopId);

		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);
		
		// Sends linkText, a newline, then the typed message, together with this app's package name
		// and version name. The version lookup on the app's own package is why
		// NameNotFoundException is declared.
		KakaoTalkLink kakaoTalkLink = KakaoTalkLink.getLink(getApplicationContext());
		if(!KakaoTalkLink.isAvailableIntent()) {
			showAlertDialog("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}

		/*
		 * 카카오톡 초대 링크
		 */
		kakaoTalkLink.openKakaoAppLink(this, "http://www.shopcard.example/", linkText+"\n"+messageInput.getText().toString(), getPackageName(),
				getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
				"터칭 Touching", charset, metaInfoArray);
		
		// Closes the share screen once the link is handed off; the other send methods leave it
		// open.
		finish();
	}

	/* 이미지 포스팅 전송 */
	public void sendPostingImage(View v) {
		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		if(!kakaoLink.isAvailableIntent()) {
			showAlertDialog("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}
			
		// Reached only when the messenger app is present, so the picker never opens without it.
		// The chosen image comes back through onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, 0);
	}
	
	/* 링크형 포스팅 전송 */
	public void sendPostingLink(View v) throws PackageManager.NameNotFoundException {
		// Builds posting metadata with a fixed title, a description, a one-element image URL array
		// and type "article", then opens a link posting to a fixed article URL.
		Map<String, Object> metaInfo = new Hashtable<String, Object>(1);
		metaInfo.put("title", "(광해) 실제 역사적 진실은?");
		metaInfo.put("desc", "(광해 왕이 된 남자)의 역사성 부족을 논하다.");
		
		String[] metaImageInfo = {
				"http://m1.daumcdn.net/photo-media/201209/27/ohmynews/R_430x0_20120927141307222.jpg"
		};
		metaInfo.put("imageurl", metaImageInfo);
		metaInfo.put("type", "article");
		
		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		if(!kakaoLink.isAvailableIntent()) {
			showAlertDialog("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}
		
		kakaoLink.openKakaoLink(this, "http://m.media.daum.net/entertain/enews/view?newsid=20120927110708426",
				getPackageName(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
				"미디어디음", charset, metaInfo);
	}

	/* 메시지형 카카오링크 전송 */
	public void sendUrlLink(View v) throws PackageManager.NameNotFoundException {
		// Sends a fixed text message to a fixed URL without the per-platform metadata that
		// sendAppData adds.
		KakaoTalkLink kakaoTalkLink = KakaoTalkLink.getLink(getApplicationContext());
		if(!KakaoTalkLink.isAvailableIntent()) {
			showAlertDialog("카카오톡을 먼저 설치하셔야 합니다 :)");
			return;
		}
		
		kakaoTalkLink.openKakaoLink(this, "http://www.shopcard.example/", "카카오링크 테스트", getPackageName(),
				getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
				"터칭 Touching", charset);
	}
}
