/*
 * Lets the user write a reply to a review, or edit one, for the review whose id comes in the
 * "commentId" intent extra. Tapping the complete button hides the keyboard and rejects blank text
 * with an alert. Otherwise it shows a progress dialog and starts a background task that sends the
 * trimmed text through ApiClient.putHomepageRateReply. The task and the activity share the
 * submitting flag and the uploadTask field. On success the screen returns RESULT_OK and closes; on
 * failure it shows an alert and allows another try.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 리뷰 답글 달기 & 수정 화면.
 */
public class HomepageReplyActivity extends Activity {
	private int commentId;
	private EditText replyInput;
	private ProgressDialog progressDialog;
	/**
	 * Set to true when a task is built and cleared only on failure or cancellation, so after a
	 * successful send any further taps are ignored while the screen closes.
	 */
	private boolean submitting;
	/**
	 * Static, so the reference is shared by every instance of this activity; the task sets it to
	 * null when it ends, and onDestroy cancels it if it has not finished.
	 */
	private static HomepageReplyTask uploadTask;

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing, and that 0 is sent to the server as the id.
		commentId = intent.getIntExtra("commentId", 0);
		
		setContentView(AppResources.LayoutRes.activity_homepage_reply);

		// 타이틀이나 뒤로가기를 누르면 화면을 닫는다
		findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			}
		});
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			}
		});

		replyInput = ((EditText) findViewById(AppResources.IdRes.rate_comment));	
		// A non-null previous reply switches to edit mode, which only changes the labels and
		// prefills the text; the same request is sent either way.
		if (getIntent().getStringExtra("previousReply") != null) {
			((TextView) findViewById(AppResources.IdRes.actionbar_title)).setText("답글수정");
			((TextView) findViewById(AppResources.IdRes.actionbar_complete)).setText("수정");
			replyInput.setText(getIntent().getStringExtra("previousReply"));
		}

		progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");

		// 확인 버튼
		findViewById(AppResources.IdRes.actionbar_complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks a second request while one is running, for example after a double tap.
				if (submitting) {
					return;
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);

				// Text made only of spaces counts as empty, since "  " trims to length 0.
				if (replyInput.getText().toString().trim().length() == 0) {
					AlertDialogHelper.showAlert(HomepageReplyActivity.this, "", "내용을 입력해주세요.");
				} else {
					progressDialog.show();
					// The text is trimmed again here, so " hi " is sent as "hi".
					uploadTask = new HomepageReplyTask(commentId, replyInput.getText().toString().trim());
					uploadTask.execute();
				}
			}
		});
		
		findViewById(AppResources.IdRes.btn_user_review).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialogHelper.showAlert(HomepageReplyActivity.this, "고객리뷰원문", getIntent().getStringExtra("userReview"));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(AppResources.IdRes.rootView));

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppResources.BuildFlags.RELEASE) {
			MyApplication.getInstance().sendView("Homepage/Reply");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class HomepageReplyTask extends AsyncTask<Void, Void, Void> {
		int commentId;
		String content;

		/**
		 * Stays false if the API call throws; onPostExecute uses it to choose between closing the
		 * screen and showing an alert.
		 */
		boolean success = false;

		HomepageReplyTask(int commentId, String content) {
			this.commentId = commentId;
			this.content = content;
			
			// Raised in the constructor, on the UI thread inside the click handler, before execute
			// is called.
			submitting = true;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A task cancelled before its background work begins skips the request and clears the
			// shared state.
			if (isCancelled()) {
				uploadTask = null;
				submitting = false;
				return null;
			}

			try {
				// Any exception is caught below and printed, leaving success false so it is
				// reported as a failure.
				ApiClient.putHomepageRateReply(commentId, content);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			uploadTask = null;

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (isCancelled()) {
				submitting = false;
				return;
			}

			if (success) {
				// Passes back the launching intent unchanged, so the caller gets its own extras,
				// such as commentId.
				setResult(RESULT_OK, getIntent());
				finish();
				overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
			} else {
				AlertDialogHelper.showAlert(HomepageReplyActivity.this, null,
					"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				
				// Reset only on failure so the user can submit again.
				submitting = false;
			}
		}
	}
}
