package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.res.AnimRes;
import app.res.LayoutRes;
import app.res.TextResourceIds;
import app.res.ViewIds;

/**
 * Deletes the account. The user may pick one reason (6 is a free-text one) and must tick the
 * confirmation box. On success the app is logged out and starts again at the guide.
 */
public class SignoutActivity extends Activity {

	private final CheckBox[] reasonBoxes = new CheckBox[6];
	private CheckBox confirmBox;
	private EditText reasonEtc;
	private ProgressDialog progressDialog;

	/**
	 * Static so that onDestroy can cancel a request that is still running.
	 */
	private static SignoutTask signoutTask;

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_signout);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		findViewById(ViewIds.actionbar_back).setOnClickListener(back);
		findViewById(ViewIds.actionbar_title).setOnClickListener(back);
		findViewById(ViewIds.signout_btn_cancel).setOnClickListener(back);

		int[] reasonIds = {ViewIds.signout_checkbox_1, ViewIds.signout_checkbox_2, ViewIds.signout_checkbox_3,
				ViewIds.signout_checkbox_4, ViewIds.signout_checkbox_5, ViewIds.signout_checkbox_6};
		// Only one reason can be picked: ticking one clears the others.
		CompoundButton.OnCheckedChangeListener onlyOne = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (!isChecked) return;
				for (CheckBox box : reasonBoxes) {
					if (box != button) box.setChecked(false);
				}
			}
		};
		for (int i = 0; i < reasonIds.length; i++) {
			reasonBoxes[i] = (CheckBox) findViewById(reasonIds[i]);
			reasonBoxes[i].setOnCheckedChangeListener(onlyOne);
		}
		reasonEtc = (EditText) findViewById(ViewIds.signout_reason_etc);
		confirmBox = (CheckBox) findViewById(ViewIds.signout_checkbox);

		findViewById(ViewIds.signout_btn_signout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signoutTask != null) return;
				if (!confirmBox.isChecked()) {
					AlertDialogHelper.showAlert(SignoutActivity.this, "", "탈퇴 안내를 확인하시고 동의에 체크해주세요.");
					return;
				}
				progressDialog.show();
				signoutTask = new SignoutTask(selectedReason(), reasonEtc.getText().toString());
				signoutTask.execute();
			}
		});

		progressDialog = new ProgressDialog(this, TextResourceIds.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
	}

	/**
	 * The picked reason, 1 to 6, or -1 when none is picked.
	 */
	private int selectedReason() {
		for (int i = 0; i < reasonBoxes.length; i++) {
			if (reasonBoxes[i].isChecked()) return i + 1;
		}
		return -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MainActivity.releaseViewTree(findViewById(ViewIds.rootView));

		if (progressDialog.isShowing()) progressDialog.dismiss();

		if (signoutTask != null && signoutTask.getStatus() != AsyncTask.Status.FINISHED) {
			signoutTask.cancel(true);
		}
		signoutTask = null;
	}

	private class SignoutTask extends AsyncTask<Void, Void, Void> {
		final int type;
		final String reason;
		boolean succeeded = false;
		boolean signedOut = false;

		SignoutTask(int type, String reason) {
			this.type = type;
			this.reason = reason;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// succeeded means the call returned, and signedOut holds the server's answer.
			try {
				signedOut = ApiClient.signOut(type, reason);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			signoutTask = null;
			if (progressDialog.isShowing()) progressDialog.dismiss();

			if (!succeeded) {
				AlertDialogHelper.showAlert(SignoutActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}
			if (!signedOut) {
				AlertDialogHelper.showAlert(SignoutActivity.this, "에러", ApiClient.errorMessage);
				return;
			}

			// The account is gone, so the sessions end here and the app starts again at the
			// guide, with the screens of the old account cleared away.
			Toast.makeText(getApplicationContext(), "회원탈퇴가 완료되었습니다.", Toast.LENGTH_SHORT).show();
			MyApplication.logOutAllSessions();
			Intent intent = new Intent(getApplicationContext(), TouchingGuideActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}
