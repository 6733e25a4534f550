/*
 * Shows the result of password recovery. Its confirm button and both action bar controls lead
 * through onBackPressed to the activity named in "activityCaller". When a "nokDtl" extra is
 * present, its text replaces the result message and a contact line is made visible. Part of that
 * line becomes a tappable link that opens a chooser for a prefilled support email, which includes
 * the "phoneNumber" extra.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

public class FindPasswordCompleteActivity extends Activity {
	@Override
	public void onBackPressed() {
		// An empty "activityCaller" finishes this screen; otherwise the named class is started
		// with the slide-back animation.
		if (getIntent().getStringExtra("activityCaller").equals(""))
			finish();
		else {
			try {
				Intent intent = new Intent(
						getApplicationContext(),
						Class.forName(getIntent()
								.getStringExtra("activityCaller")));
				startActivity(intent);
				overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_find_password_complete);

		// Only in non-release builds: when the activity is recreated from saved state, it logs and
		// shows a toast.
		if (savedInstanceState != null && BuildFlags.RELEASE == false) {
			Log.i("Pointly", "savedInstanceState in FindPasswordCompleteActivity");
			Toast.makeText(getApplicationContext(), "savedInstanceState",
					Toast.LENGTH_SHORT).show();
		}

		Intent i = getIntent();

		// 뒤로가기 버튼
		findViewById(IdRes.actionbar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(IdRes.actionbar_title).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// 확인 버튼
		((TextView) findViewById(IdRes.verify_phone_button_complete))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
		
		// Without "nokDtl", the result text and the contact line stay as the layout defines them.
		String nokDtl = i.getStringExtra("nokDtl");
		if (nokDtl != null) {
			((TextView) findViewById(IdRes.text_show_result)).setText(nokDtl);
			TextView emailTextView = ((TextView) findViewById(IdRes.find_pass_email));
			emailTextView.setVisibility(View.VISIBLE);
			CharSequence textViewString = emailTextView.getText();
			SpannableStringBuilder contentText = new SpannableStringBuilder(textViewString);
			// The link spans from character 11 to the end of the view's current text. For example,
			// with 20 characters, indices 11 through 19 respond to taps.
			contentText.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String phoneNumber = getIntent().getStringExtra("phoneNumber");
					// A missing number becomes an empty string, so the mail body shows a blank
					// field instead of "null".
					phoneNumber = (phoneNumber == null) ? "" : phoneNumber;
					// ACTION_SENDTO with a mailto URI limits handlers to email apps, and
					// createChooser lets the user pick among them.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@service.example", null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "비밀번호 찾기");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "다음 정보를 보내주시면 신속하게 처리해드리겠습니다.\n\n•닉네임:\n\n•생년월일:\n\n•포인틀리아이디:\n\n•적립하시던 매장 이름:\n\n•현재 전화번호:" + phoneNumber + "\n•이전 전화번호:(번호를 변경한 경우에만 입력해주세요)");
					startActivity(Intent.createChooser(emailIntent, "이메일로 문의하기"));
				}
			}, 11, emailTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			emailTextView.setText(contentText);
			// Without LinkMovementMethod, the ClickableSpan would never receive taps.
			emailTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(findViewById(IdRes.rootView));
	}
}
