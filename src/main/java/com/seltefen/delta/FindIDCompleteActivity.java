/*
 * Shows the result of the ID lookup: either the found ID, highlighted inside a sentence, or the
 * server's error detail when no ID was passed. Part of the email prompt becomes a link that opens
 * a mail app with a prefilled inquiry, including the phone number passed in. The back arrow, the
 * title, the system back key and the confirm button all go to the guide screen and ask it to show
 * its last page.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class FindIDCompleteActivity extends Activity {
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), TouchingGuideActivity.class);
		// Tells TouchingGuideActivity to open on its last page instead of the first.
		intent.putExtra("showLastPage", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_find_id_complete);

		/* back button */
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// FindIDConfirmSMSActivity sends "foundId" on success and "nokDtl" on failure, so a null
		// here selects the error text.
		String nokDtl2 = getIntent().getStringExtra("foundId");

		// With a found ID, highlight it; otherwise show the error detail.
		if (nokDtl2 != null) {
			String content = "고객님의 터칭 아이디는\n"+nokDtl2+"입니다.";
			SpannableString ss = new SpannableString(content);
			// The text before the ID is 13 characters long, newline included, so the ID starts at
			// index 13. An 8-character ID is coloured from 13 to 21.
			ss.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0x28, 0xae, 0xdb)), 13, 13+nokDtl2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Enlarges the same range to 1.294 times the surrounding text size.
			ss.setSpan(new RelativeSizeSpan(1.294f), 13, 13+nokDtl2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView)findViewById(AppResources.IdRes.text_show_id)).setText(ss);
		} else {
			((TextView)findViewById(AppResources.IdRes.text_show_id)).setText(getIntent().getStringExtra("nokDtl"));
		}

		/* Send email for query */
		TextView emailText = (TextView)findViewById(AppResources.IdRes.find_id_email);
		CharSequence styledCs = emailText.getText();
		// Building on the view's current text keeps any styling already set in the layout.
		SpannableStringBuilder ssb = new SpannableStringBuilder(styledCs);
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				String phoneNumber = getIntent().getStringExtra("phoneNumber");
				// Replacing null with an empty string keeps the word "null" out of the mail body.
				if (phoneNumber == null) phoneNumber = "";

				// ACTION_SENDTO with a mailto URI limits the handlers to email apps.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto","help@service.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, "아이디 찾기");
				intent.putExtra(Intent.EXTRA_TEXT, "다음 정보를 보내주시면 신속하게 처리해드리겠습니다." +
						"\n\n•닉네임:\n\n•생년월일:\n\n•적립하시던 매장 이름:\n\n•현재 전화번호:"+phoneNumber+
						"\n•이전 전화번호:(번호를 변경한 경우에만 입력해주세요)");

				startActivity(Intent.createChooser(intent, "이메일로 문의하기"));
			}

		};

		// The link runs from index 11 to the end, so the layout text must have at least 11
		// characters or setSpan throws.
		ssb.setSpan(clickableSpan, 11, emailText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		emailText.setText(ssb);
		// Without LinkMovementMethod, taps never reach the ClickableSpan.
		emailText.setMovementMethod(LinkMovementMethod.getInstance());

		/* Confirm button */
		TextView doneButton = (TextView)findViewById(AppResources.IdRes.btn_confirm);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));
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
