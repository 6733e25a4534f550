/*
 * Explains that the verified phone number already belongs to a Facebook or Kakao account and
 * offers two ways forward. onCreate builds the guide text from the socialType and socialName
 * extras and colors the account name. One button returns to TouchingGuideActivity at its last
 * page; the other starts SplashService and opens MainActivity.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import app.res.AnimRes;
import app.res.LayoutRes;
import app.res.ViewIds;

public class LeadSocialLoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.activity_lead_social_login);
	
		findViewById(ViewIds.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});		

		// socialType values other than "facebook" and "kakao" leave loginType empty in the
		// message.
		String loginType = "";
		if( getIntent().getStringExtra("socialType").equals("facebook") ) {
			loginType = "Facebook";
		} else if( getIntent().getStringExtra("socialType").equals("kakao") ) {
			loginType = "Kakao";
		}
		
		String socialName = getIntent().getStringExtra("socialName");
		
		String guideMessage = "인증하신 번호로 가입된 "+loginType+" 계정("+socialName+")이 존재합니다. 본인 계정일 경우 해당 "+loginType+" 계정으로 다시 로그인하셔야 기존 적립내역을 계속 이용하실 수 있습니다.";

		// indexOf finds the first occurrence of socialName in the finished message, and the blue
		// span covers exactly its length. An empty name gives index 0 and a zero-length span.
		int socialNameStartIdx = guideMessage.indexOf(socialName);
		
		SpannableString sp = new SpannableString(guideMessage);
        sp.setSpan(new ForegroundColorSpan(Color.argb(255, 40, 174, 219)), socialNameStartIdx, socialNameStartIdx+socialName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(ViewIds.text_guide)).setText(sp);
		
		findViewById(ViewIds.btn_relogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TouchingGuideActivity.class);
				intent.putExtra("showLastPage", true);
				startActivity(intent);
				
				finish();
			}
		});
		
		findViewById(ViewIds.btn_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the service in mode 1 before opening MainActivity. The transition
				// override follows startActivity so that it applies to this switch.
				Intent intent = new Intent(getApplicationContext(), SplashService.class);
				intent.putExtra("startMode", 1);

				startService(intent);

				intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("launchFrom", "fromSplash");
				startActivity(intent);

				overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
				
				finish();
			}
		});

	}
}
