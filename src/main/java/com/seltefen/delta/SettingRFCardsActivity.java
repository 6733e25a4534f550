/*
 * Lists the user's registered RF cards as returned by the server and lets each one be renamed or
 * deleted. onCreate shows the shared progress dialog and starts LoadCardsTask, and loadCards turns
 * the returned JSON into CardItem rows behind a CardListAdapter. The rename dialog answers through
 * onRenameConfirm and the delete confirmation answers through its callback. Both run an
 * UpdateCardTask, which on success starts a new LoadCardsTask so the list is rebuilt from the
 * server. onDestroy nulls the progress dialog when it is showing, and a task that then finds it
 * null returns from onPostExecute without touching the UI.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRFCardsActivity extends Activity implements RenameCardDialog.OnRenameListener {
	
	private ProgressDialog progressDialog;
	/**
	 * CardItem objects that the adapter reads live through getCount and getItem; only a non-empty
	 * load replaces the list.
	 */
	private ArrayList cards;
	ListView listView;
	/**
	 * The most recent load task, cleared in onPostExecute, or in doInBackground when the task is
	 * cancelled before the request.
	 */
	private LoadCardsTask loadTask;
	
	public class CardListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public CardItem getItem(int position) {
			return (CardItem)cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Listeners are set again on each bind, so a recycled row always acts on the card now at
		 * its position rather than the card it first showed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null)
				convertView = getLayoutInflater().inflate(AppResources.LayoutRes.activity_setting_rfcards_list_item, parent, false);
			
			((TextView)convertView.findViewById(AppResources.IdRes.text_label)).setText(getItem(position).getCardName());
			((TextView)convertView.findViewById(AppResources.IdRes.text_register_place)).setText(getItem(position).getWhere()+"에서 등록");
			((TextView)convertView.findViewById(AppResources.IdRes.text_date)).setText(getItem(position).getWhen());
			convertView.findViewById(AppResources.IdRes.btn_rename).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRenameDialog(getItem(position).getCardName(), getItem(position).getId());
				}
			});
			convertView.findViewById(AppResources.IdRes.btn_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteDialog(getItem(position).getCardName(),getItem(position).getId(),getItem(position).getWhere(),getItem(position).getWhen());
				}
			});
			return convertView;
		}
		
	}
	
	public class CardItem {

		//created_at
		
		//shop - name_kor
		//card_name
		private String cardName;
		private String shopName;
		private String createdDate;
		private int id;
		
		/**
		 * i is the card's position in the server array and only feeds the fallback name. A
		 * JSONException stops parsing at the failing key and leaves later fields at their
		 * defaults, and loadCards still adds the item.
		 */
		public CardItem(int i, JSONObject rfCardJsonObject) {
			try {
				this.id = rfCardJsonObject.getInt("id");
				// An empty name becomes a numbered default, so index 0 gives 카드1 and index 2 gives
				// 카드3.
				if(rfCardJsonObject.getString("card_name").equals("")){
					this.cardName = "카드"+String.valueOf(i+1);
				}else{
					this.cardName = rfCardJsonObject.getString("card_name");
				}
				
				this.shopName = rfCardJsonObject.getJSONObject("shop").getString("name_kor");
				// Takes the first ten characters as year, month and day at offsets 0-4, 5-7 and
				// 8-10 and joins them with dots. A shorter value throws
				// StringIndexOutOfBoundsException, which this catch does not cover.
				String fullDate = rfCardJsonObject.getString("created_at").substring(0,10);
				this.createdDate = fullDate.substring(0,4)+"."+fullDate.substring(5,7)+"."+fullDate.substring(8,10);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public int getId(){
			return this.id;
		}
		
		public String getCardName(){
			return this.cardName;
		}
		
		public String getWhere(){
			return this.shopName;
		}
		
		public String getWhen(){
			return this.createdDate;
		}
	}
	
	/**
	 * An empty rfcards array shows the empty-state views and detaches the adapter, while cards
	 * keeps its old content. Otherwise each entry becomes a CardItem in array order. A
	 * JSONException, such as one for a missing rfcards key, is only logged.
	 */
	private void loadCards(JSONObject profileJsonObject) {
		
		try {
			JSONArray rfCardsArray = profileJsonObject.getJSONArray("rfcards");
			
			if(rfCardsArray.length() == 0){
				findViewById(AppResources.IdRes.layout_empty).setVisibility(View.VISIBLE);
				findViewById(AppResources.IdRes.line_divider_empty).setVisibility(View.VISIBLE);
				listView.setAdapter(null);
				return;
			}
			
			cards = new ArrayList();
			CardItem cardItem;
			for(int i=0;i<rfCardsArray.length();i++){
				JSONObject rfCardJsonObject = rfCardsArray.getJSONObject(i);
				cardItem = new CardItem(i,rfCardJsonObject);
				cards.add(cardItem);
			}

			listView.setAdapter(new CardListAdapter());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the positive button shows progress and sends the removal. The request carries no name,
	 * so the task's params2 stays null.
	 */
	private void showDeleteDialog(String cardName,int cardId,String where,String when){
		AlertDialogHelper.showConfirmAlert(this, "카드 삭제 - "+cardName, where+"에서 "+when+"에 등록하신 카드입니다. 삭제하시면 매장에서 터칭시 재등록하셔야 합니다.\n삭제하시겠습니까?", "삭제", "취소", new AlertDialogHelper.DialogCallback() {
			
			@Override
			public void onCallbackForTwoButtonAlertDialog() {
				progressDialog.show();
				new UpdateCardTask().execute(new String[] { "remove_rfcard", String.valueOf(cardId) });
			}
		});
	}
	
	private void showRenameDialog(String cardName,int id){
		RenameCardDialog dialog = RenameCardDialog.newInstance(id, cardName);
		dialog.show(getFragmentManager(), "cardRenameDialog");
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);// 좌에서 우.
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_setting_rfcards);
		findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setDivider(null);
		
		progressDialog = new ProgressDialog(this, AppResources.StyleRes.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		progressDialog.show();
		loadTask = new LoadCardsTask();
		// Runs on the thread pool, whereas reloads after an update use plain execute() on the
		// serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewHierarchy(findViewById(AppResources.IdRes.rootView));
		
		// The null value is what makes a task that finishes after destruction return early.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onRenameConfirm(int id,String name) {
		
		// The class lists the allowed characters: Hangul syllables and jamo, ASCII letters,
		// digits, space and literal parentheses. find() succeeds on the first character outside
		// that set, so "카드 (1)" passes and "Card!" fails at the '!'.
		Pattern p = Pattern.compile("[^(가-힣ㄱ-ㅎㅏ-ㅣa-zA-Z0-9 )]");
		Matcher m = p.matcher(name);
		boolean b = m.find();
		if(b) {
			Toast.makeText(MyApplication.getContext(), "특수문자는 사용하실 수 없습니다.", Toast.LENGTH_LONG).show();
			return;
		}
		
		progressDialog.show();
		new UpdateCardTask().execute(new String[] { "rename_rfcard", String.valueOf(id), name });
		
	}
	
	/**
	 * params hold the action name, the card id and, for a rename only, the new name.
	 */
	private class UpdateCardTask extends AsyncTask<String, Integer, Void> {
		boolean success = false;
		String action = null;
		String params1 = null;
		String params2 = null;
		boolean networkError = false;

		@Override
		protected Void doInBackground(String... params) {
			this.action = params[0];
			this.params1 = params[1];
			if (params.length > 2)
				this.params2 = params[2];

			if (isCancelled())
				return null;
			try {
				this.success = ApiClient.updateUserProfile(this.action, this.params1, this.params2);
				// Reached only when updateUserProfile returned without throwing, so a false value
				// in onPostExecute means the call threw; otherwise success holds the server's
				// answer.
				this.networkError = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (progressDialog == null)
				return;

			if (isCancelled()) {

				if (progressDialog.isShowing())
					progressDialog.dismiss();
				return;
			}

			if (!this.networkError) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialogHelper.showAlert(SettingRFCardsActivity.this, null,
						"인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			// The dialog stays up through the reload, and that LoadCardsTask dismisses it when the
			// new list arrives.
			if (this.success) {
				
				progressDialog.show();
				loadTask = new LoadCardsTask();
				loadTask.execute();
				
			} else {

				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AlertDialogHelper.showAlert(SettingRFCardsActivity.this, "에러", ApiClient.errorMessage);
			}

		}
	}
	
	
	private class LoadCardsTask extends AsyncTask<Void, Integer, Void> {

		JSONObject rfCardsJsonObj = null;
		boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (isCancelled()) {
				SettingRFCardsActivity.this.loadTask = null;
				return null;
			}

			try {
				rfCardsJsonObj = ApiClient.getSettingRFCards();
				// Records only that no exception was thrown; onPostExecute handles a null result
				// separately.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			SettingRFCardsActivity.this.loadTask = null;

			if (progressDialog == null)
				return;

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (isCancelled())
				return;

			if (!success) {
				AlertDialogHelper.showAlertAndFinish(SettingRFCardsActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				return;
			}

			if (rfCardsJsonObj != null) {
				loadCards(rfCardsJsonObj);
			} else {
				// A null result without an exception puts ApiClient's last response code in the
				// title and its error message in the body.
				AlertDialogHelper.showAlertAndFinish(SettingRFCardsActivity.this, "에러 " + ApiClient.responseCode,
						ApiClient.errorMessage);
			}

		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	

}
