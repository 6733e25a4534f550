/*
 * Shows the user's archived membership cards fetched from the server and lets each one be
 * restored. onCreate shows the progress dialog and starts LoadMilecardsTask on the thread pool.
 * That task's onPostExecute dismisses the dialog and either passes the JSON to showMilecards or
 * shows an alert that finishes the activity. showMilecards fills the milecards list that
 * MilecardAdapter reads by position. A row's restore button shows the dialog and runs
 * RestoreMilecardTask, which on success reloads the list with a new LoadMilecardsTask that
 * dismisses the dialog.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import com.seltefen.delta.AppResources.StyleRes;

public class SettingArchivedMilecardsActivity extends Activity {
	private ProgressDialog progressDialog;
	private LoadMilecardsTask loadTask;
	/**
	 * Raw list of ArchivedMilecard items, replaced on each non-empty load. The adapter casts its
	 * entries back when reading them.
	 */
	private ArrayList milecards;

	ListView milecardList;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_setting_rfcards);

		TextView actionbarTitle = (TextView) findViewById(IdRes.actionbar_title);
		actionbarTitle.setText("멤버십카드관리");

		TextView guideText = (TextView) findViewById(IdRes.text_guide);
		guideText.setText("숨겨진 멤버십카드 목록입니다.\n되돌리시면 멤버십카드 목록에 다시 표시되며, 해당 브랜드로부터 푸시 알림 및 프로모션 쿠폰을 받으실 수 있습니다.");
		TextView emptyText = (TextView) findViewById(IdRes.text_empty);
		emptyText.setText("숨겨진 멤버십카드가 존재하지 않습니다.");
		findViewById(IdRes.text_empty_sub).setVisibility(View.GONE);

		findViewById(IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		milecardList = (ListView) findViewById(android.R.id.list);
		milecardList.setDivider(null);

		progressDialog = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();

		loadTask = new LoadMilecardsTask();
		// The thread-pool executor lets the first load run alongside other AsyncTasks instead of
		// queuing on the default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewHierarchy(findViewById(IdRes.rootView));
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// The dialog is set to null when it was showing, which makes
		// RestoreMilecardTask.onPostExecute return early.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * An empty array shows the empty-state views and clears the adapter. If the "milecards" key is
	 * missing, the JSONException is printed and the list is left as it was.
	 */
	private void showMilecards(JSONObject response) {
		JSONArray milecards;
		try {
			milecards = response.getJSONArray("milecards");
			if (milecards.length() == 0) {
				findViewById(IdRes.layout_empty).setVisibility(View.VISIBLE);
				findViewById(IdRes.line_divider_empty).setVisibility(View.VISIBLE);
				milecardList.setAdapter(null);
			} else {
				this.milecards = new ArrayList();
				for (int i = 0; i < milecards.length(); i ++) {
					JSONObject milecard = milecards.getJSONObject(i);
					this.milecards.add(new ArchivedMilecard(milecard));
				}

				milecardList.setAdapter(new MilecardAdapter());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class ArchivedMilecard {
		private int id;
		private String cardName;
		private String lastVisitText;

		public ArchivedMilecard(JSONObject milecard) {
			try {
				this.id = milecard.getInt("id");
				this.cardName = milecard.getJSONObject("shop").getString("name_kor");
				// Needs at least ten characters. A value shaped YYYY-MM-DD... keeps characters
				// 0–3, 5–6 and 8–9 and becomes "YYYY.MM.DD" followed by the suffix.
				String lastVisit = milecard.getString("last_visit").substring(0, 10);
				lastVisitText = lastVisit.substring(0, 4) + "." + lastVisit.substring(5, 7) + "." +
						lastVisit.substring(8, 10) + "에 마지막 방문";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getCardName() {
			return cardName;
		}

		public int getId() {
			return id;
		}

		public String getWhen() {
			return lastVisitText;
		}
	}

	private void restoreMilecard(int id) {
		// The dialog shown here is dismissed by this task on failure, or by the reload it starts
		// on success.
		progressDialog.show();

		new RestoreMilecardTask().execute(id);
	}

	private class RestoreMilecardTask extends AsyncTask<Integer, Void, Void> {
		boolean restored = false;
		JSONObject response = null;
		int restoreIndex;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... args) {
			if (isCancelled()) {
				return null;
			}
			int id = args[0];
			restoreIndex = id;
			try {
				response = ApiClient.putArchiveMileCard(id, false);
				// restored means no exception was thrown. A null response is still treated below
				// as a server error.
				restored = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null dialog means onDestroy has already run, so no UI work is done.
			if (progressDialog == null) {
				return;
			}
			if (isCancelled()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}

			if (!restored) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				AlertDialogHelper.showAlert(SettingArchivedMilecardsActivity.this, null, "인터넷 연결이 불안정합니다.\r\n" +
						"잠시 후에 다시 시도해주세요.");
				return;
			}
			if (response != null) {
				// Both shared flags are set to true before the list is reloaded.
				AppState.refreshing = true;
				AppController.loading = true;

				// Reload the list; the load task dismisses the progress dialog
				loadTask = new LoadMilecardsTask();
				loadTask.execute();
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				AlertDialogHelper.showAlert(SettingArchivedMilecardsActivity.this, "에러 "
						+ ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	private class LoadMilecardsTask extends AsyncTask<Void, Void, Void> {
		boolean loaded = false;
		JSONObject response = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (isCancelled()) {
				// If the task was cancelled before starting, it clears the field and skips the
				// request.
				loadTask = null;
				return null;
			}
			try {
				response = ApiClient.getSettingArchivedMileCards();
				loaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The reference is cleared so that onDestroy does not cancel a task that has already
			// finished.
			loadTask = null;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (isCancelled()) {
				return;
			}

			if (!loaded) {
				// A failed load closes the screen through showAlertAndFinish, unlike a failed
				// restore, which keeps it open.
				AlertDialogHelper.showAlertAndFinish(SettingArchivedMilecardsActivity.this, null, "인터넷 연결이 불안정합니다.\r\n" +
						"잠시 후에 다시 시도해주세요.");
				return;
			}
			if (response != null) {
				showMilecards(response);
			} else {
				AlertDialogHelper.showAlertAndFinish(SettingArchivedMilecardsActivity.this, "에러 "
						+ ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	/**
	 * Reads the outer milecards list. The adapter is only installed after showMilecards has filled
	 * that list.
	 */
	public class MilecardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return milecards.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its text and listener are rebound.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(LayoutRes.activity_setting_archived_milecards_list_item, parent, false);
			}

			TextView cardLabel = (TextView) convertView.findViewById(IdRes.text_label);
			cardLabel.setText(getItem(position).getCardName());
			TextView cardDate = (TextView) convertView.findViewById(IdRes.text_date);
			cardDate.setText(getItem(position).getWhen());

			View restoreButton = convertView.findViewById(IdRes.btn_restore);
			// The listener is replaced on every bind so that a recycled row restores the card now
			// at this position.
			restoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restoreMilecard(getItem(position).getId());
				}
			});
			return convertView;
		}

		@Override
		public ArchivedMilecard getItem(int position) {
			return (ArchivedMilecard) SettingArchivedMilecardsActivity.this.milecards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item ID.
			return position;
		}
	}
}
