/*
 * Fetches the result of a completed payment on a background thread and shows its time, amount,
 * shop name and reward coupons. onCreate shows a progress dialog and starts PayCompleteLoadTask.
 * The task's handleResult runs on the UI thread: it dismisses the dialog, then either fills the
 * views through showPaymentResult or shows an alert that finishes the activity. Leaving through
 * back or the confirm button sets TouchingmoneyFragment.cardsReloaded, then routes on the
 * "actionFinishing" extra. onDestroy cancels a task that has not finished.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyPayCompleteActivity extends Activity {

	private ProgressDialog progressDialog;
	private PayCompleteLoadTask loadTask;
	
	private class PayCompleteLoadTask extends AsyncTask<Void, Void, Void> {
		
        /**
         * Null until the call returns; a null result together with succeeded set means the API
         * answered with an error, and ApiClient.responseCode and errorMessage are shown instead.
         */
        JSONObject result = null;
        /**
         * Stays false only when getTouchingmoneyPayComplete throws, which handleResult turns into
         * the fixed connection alert rather than the API error alert.
         */
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Void... params) {
			return fetchPayComplete(params);
		}
		
        protected Void fetchPayComplete(Void... params) {
            if (isCancelled()) {
                loadTask = null;
            	return null;
            }

            try
            {
            	result = ApiClient.getTouchingmoneyPayComplete();
            	succeeded = true;
            }
            catch (Exception e) {
                // The exception is only printed; the false succeeded flag is the sole signal
                // passed on to handleResult.
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			loadTask = null;
			
			// The dialog is dismissed before any outcome check so that neither alert path leaves
			// it on screen.
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		// Three outcomes: a thrown exception, a null result (API error with code and message),
    		// or a JSON object to render.
    		if (!succeeded)
    		{
    			AlertDialogHelper.showAlertAndFinish(TouchingmoneyPayCompleteActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				showPaymentResult(result);
			} else {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyPayCompleteActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	private void showPaymentResult(JSONObject result) {
		try {
			JSONObject payment = result.getJSONObject("payment_result");
			String timestamp = payment.getString("updated_at");
			// Fixed offsets expect a "YYYY-MM-DD?HH:MM..." layout: characters 0-3, 5-6, 8-9, 11-12
			// and 14-15 become "YYYY.MM.DD HH:MM". A value shorter than 16 characters throws
			// StringIndexOutOfBoundsException, which the JSONException handler below does not
			// catch.
			String year = timestamp.substring(0, 4); 
			String month = timestamp.substring(5, 7);
			String day = timestamp.substring(8, 10);
			String hour = timestamp.substring(11, 13);
			String minute = timestamp.substring(14, 16);
			
			((TextView)findViewById(R.id.text_timestamp)).setText(year + "." + month + "." + day + " " + hour + ":" + minute);
			
			// Groups thousands with the default locale's separator and no decimals, e.g. 12500
			// shows as 12,500.
			DecimalFormat formatter = new DecimalFormat("#,##0");
			int amount = payment.getInt("amount");
			((TextView)findViewById(R.id.text_amount)).setText(formatter.format(amount));
			
			JSONObject shop = result.getJSONObject("shop");
			// The value is discarded; the read only throws when "id" is missing, which skips the
			// rest of the rendering.
			shop.getInt("id");
			StringBuilder shopName = new StringBuilder();
			shopName.append(shop.getString("name_kor"));
			// optString yields an empty string for an absent key, so the branch name is appended
			// after a space only when present and non-empty.
			if (shop.optString("branch_name_kor").length() > 0)
			{
				shopName.append(" ");
				shopName.append(shop.optString("branch_name_kor"));
			}
			((TextView)findViewById(R.id.text_shop_name)).setText(shopName.toString());
			
			JSONArray reward_coupon_options = result.optJSONArray("reward_coupon_options");
			// With options present, only the first option's "dtl" is shown, followed by a count of
			// the others: three options give the first dtl plus " 외 2개".
			if (reward_coupon_options != null && reward_coupon_options.length() > 0)
			{
				(findViewById(R.id.layout_reward)).setVisibility(View.VISIBLE);
				StringBuilder reward = new StringBuilder();
				reward.append(reward_coupon_options.getJSONObject(0).getString("dtl"));
				if (reward_coupon_options.length() > 1)
				{
					reward.append(" 외 ");
					reward.append(String.valueOf(reward_coupon_options.length() - 1));
					reward.append("개");
				}
				((TextView)findViewById(R.id.text_reward)).setText(reward.toString());
			}
			else
			{
				(findViewById(R.id.layout_reward)).setVisibility(View.GONE);
			}
			
			
			(findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The confirm button runs the same exit path as the back key, including the
					// reload flag and the routing.
					onBackPressed();
				}
			});

		}
		catch (JSONException e) {
			// A JSON failure leaves the remaining views unset and the confirm button without a
			// listener; the back key still leaves the screen.
			e.printStackTrace();
		}
	}
	
    @Override
    public void onBackPressed() {
        // Finishing comes first; the screens started below open after this one closes.
        super.onBackPressed();
        TouchingmoneyFragment.cardsReloaded = true;
        // The extra is read with a default of 0. Value 1 opens the card detail screen with a
        // done-paying URI. Value 2 starts SplashService in start mode 1 and brings MainActivity to
        // page 4. Any other value only finishes.
        if (getIntent().getIntExtra("actionFinishing", 0) == 1)
        {
        	Intent intent = new Intent(this, TouchingmoneyCardDetailActivity.class);
        	intent.setData(Uri.parse("touchingapp://donePaying"));
        	startActivity(intent);
        }
        else if (getIntent().getIntExtra("actionFinishing", 0) == 2)
        {
            Intent noti = new Intent(getApplicationContext(), SplashService.class);
            noti.putExtra("startMode", 1);
            this.startService(noti);
        	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the activities
            // above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("launchFrom", "fromSplash");
			intent.putExtra("startPage", 4);
        	startActivity(intent);
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate so that the inflated layout uses it.
    	setTheme(R.style.Theme_Touching_Main);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchingmoney_pay_complete);
        
        ((TextView)findViewById(R.id.text_amount)).setTypeface(MyApplication.getTypefaceMedium());
        
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");
        progressDialog.show();
            
        loadTask = new PayCompleteLoadTask();
        // The thread-pool executor runs the task in parallel instead of queueing it behind other
        // tasks on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainActivity.releaseViewHierarchy(findViewById(R.id.rootView));
        
        if ((progressDialog != null)
            	&& (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
	    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so handleResult does
	    // not touch the destroyed activity.
	    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	loadTask.cancel(true);
	        loadTask = null;
	    }
    }	    
}
