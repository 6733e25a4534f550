/*
 * Shows a shop's money policy and offers two flows against the card in the "cardId" extra. The
 * cancel-charge flow runs RefundInfoTask, shows a confirm dialog with the payment, then runs
 * CancelTask with the payment id. The refund flow runs RefundableCheckTask, shows a confirm
 * dialog, then runs RefundRequestTask. Every task shares the single progressDialog: the caller
 * shows it and the task's handleResult dismisses it before alerting or continuing. A failed policy
 * load finishes the activity, while later failures only alert. A successful cancel or refund sets
 * refundRequested, so back reopens the card detail screen.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchingmoneyPolicyDetailActivity extends Activity {

	private ProgressDialog progressDialog;
	private PolicyLoadTask policyTask;
	private RefundInfoTask refundInfoTask;
	private CancelTask cancelTask;
	private RefundableCheckTask refundableTask;
	private RefundRequestTask refundRequestTask;
	/**
	 * Set by onCancelSuccess and onRefundSuccess and read only in onBackPressed; it stays set for
	 * the rest of the activity's life.
	 */
	private boolean refundRequested;
	
	private class PolicyLoadTask extends AsyncTask<Void, Void, Void> {
		
        JSONObject result = null;
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Void... params) {
			return fetchPolicy(params);
		}
		
        protected Void fetchPolicy(Void... params) {
            if (isCancelled()) {
                policyTask = null;
            	return null;
            }

            try
            {
            	// A missing "shopId" extra is sent as 0.
            	result = ApiClient.getTouchingmoneyPolicy(getIntent().getIntExtra("shopId", 0));
            	succeeded = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			policyTask = null;
			
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		if (!succeeded)
    		{
    			// Without the policy this screen has nothing to show, so a failed initial load
    			// closes it. The later tasks use showAlert and keep the screen open.
    			AlertDialogHelper.showAlertAndFinish(TouchingmoneyPolicyDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				showPolicyDetail(result);
			} else {
				AlertDialogHelper.showAlertAndFinish(TouchingmoneyPolicyDetailActivity.this, "에러 " + ApiClient.responseCode, ApiClient.errorMessage);
			}
		}
	}

	private void showPolicyDetail(JSONObject result) {
		try {
			JSONObject shop = result.getJSONObject("shop");
			// These reads are discarded and only matter by throwing when the id or name is missing;
			// a missing branch name reads as empty. A throw here also leaves both action buttons
			// without click listeners.
			shop.getInt("id");
			shop.getString("name_kor");
			if (shop.optString("branch_name_kor").length() > 0)
			{
				shop.optString("branch_name_kor");
			}
			
			(findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each click creates a new task and overwrites the field, so onDestroy can
					// cancel only the most recent one.
					progressDialog.show();
		            refundInfoTask = new RefundInfoTask();
		            refundInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});

			(findViewById(R.id.btn_refund)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					progressDialog.show();
		            refundableTask = new RefundableCheckTask();
		            refundableTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			
			((TextView)findViewById(R.id.text_shop_detail)).setText(shop.getString("tmoney_detail"));
			
			// Exactly entries 0, 1 and 2 are read. With fewer than three, getJSONObject throws and
			// the remaining labels stay unset. Any extra entries are ignored.
			JSONArray policy = result.getJSONArray("policy");
			
			((TextView)findViewById(R.id.text_label_policy_1)).setText(policy.getJSONObject(0).getString("name"));
			((TextView)findViewById(R.id.text_policy_1)).setText(policy.getJSONObject(0).getString("content"));
			
			((TextView)findViewById(R.id.text_label_policy_2)).setText(policy.getJSONObject(1).getString("name"));
			((TextView)findViewById(R.id.text_policy_2)).setText(policy.getJSONObject(1).getString("content"));
			
			((TextView)findViewById(R.id.text_label_policy_3)).setText(policy.getJSONObject(2).getString("name"));
			((TextView)findViewById(R.id.text_policy_3)).setText(policy.getJSONObject(2).getString("content"));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class RefundInfoTask extends AsyncTask<Void, Void, Void> {
		
        JSONObject result = null;
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Void... params) {
			return fetchRefundCheck(params);
		}
		
        protected Void fetchRefundCheck(Void... params) {
            if (isCancelled()) {
                refundInfoTask = null;
            	return null;
            }

            try
            {
            	// Passes "refund" as the second argument; RefundableCheckTask sends an empty
            	// string for the same card. This response supplies the payment_history that
            	// showCancelConfirm displays.
            	result = ApiClient.getTouchingmoneyRefundable(getIntent().getIntExtra("cardId", 0), "refund");
            	succeeded = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			refundInfoTask = null;
			
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		if (!succeeded)
    		{
    			AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				showCancelConfirm(result);
			} else {
				AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "안내", ApiClient.errorMessage);
			}
		}
	}

	
	private void showCancelConfirm(JSONObject result) {
		try {
			JSONObject paymentHistory = result.getJSONObject("payment_history");
			// Declared final so the confirm callback can capture it and hand it to CancelTask.
			final int paymentId = paymentHistory.getInt("id");
			int amount = paymentHistory.getInt("amount");
			// The first 16 characters are cut, then reformatted; "YYYY-MM-DD HH:MM" becomes
			// "YYYY.MM.DD HH:MM", with substring(11, 16) keeping the colon. A shorter value throws
			// StringIndexOutOfBoundsException, which is not a JSONException.
			String timestamp = paymentHistory.getString("created_at").substring(0, 16);
			timestamp = timestamp.substring(0, 4) + "." + timestamp.substring(5, 7) + "." + timestamp.substring(8, 10) + " " + timestamp.substring(11, 16);
			DecimalFormat formatter = new DecimalFormat("#,##0");

			AlertDialogHelper.showConfirmAlert(
					this, 
					"충전취소", 
					new StringBuilder(timestamp + "에 " + formatter.format(amount) + "원을 충전하셨습니다.\n\n충전을 취소하시겠습니까?").toString(),
					"충전취소", 
					"뒤로",
					new AlertDialogHelper.DialogCallback(){
						@Override
						public void onCallbackForTwoButtonAlertDialog() {
							// The dialog is shown again because RefundInfoTask's handleResult
							// dismissed it before this confirmation appeared.
							progressDialog.show();
							cancelTask = new CancelTask();
				            // The payment id travels as the execute argument and is read back as
				            // params[0] in putCancel.
				            cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paymentId);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class CancelTask extends AsyncTask<Integer, Void, Void> {
		
        JSONObject result = null;
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Integer... params) {
			return putCancel(params);
		}
		
        protected Void putCancel(Integer... params) {
            if (isCancelled()) {
                cancelTask = null;
            	return null;
            }

            try
            {
            	result = ApiClient.putTouchingmoneyCancel(params[0]);
            	succeeded = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			cancelTask = null;
			
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		if (!succeeded)
    		{
    			AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				// Any non-null response counts as success; its contents are not inspected.
				onCancelSuccess();
			} else {
				AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "안내", ApiClient.errorMessage);
			}
		}
	}

	/**
	 * The screen stays open; the card list refresh flag and the card detail reopening both wait
	 * for the back press.
	 */
	private void onCancelSuccess() {
		refundRequested = true;
		TouchingmoneyFragment.cardsReloaded = true;
		AlertDialogHelper.showAlert(this, "취소 완료", "충전취소가 완료되었습니다.");
	}

	private class RefundableCheckTask extends AsyncTask<Void, Void, Void> {
		
        JSONObject result = null;
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Void... params) {
			return fetchRefundable(params);
		}
		
        protected Void fetchRefundable(Void... params) {
            if (isCancelled()) {
                refundableTask = null;
            	return null;
            }

            try
            {
            	// Only whether the result is null matters here; showRefundConfirm receives none of
            	// the response.
            	result = ApiClient.getTouchingmoneyRefundable(getIntent().getIntExtra("cardId", 0), "");
            	succeeded = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			refundableTask = null;
			
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		if (!succeeded)
    		{
    			AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				showRefundConfirm();
			} else {
				AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "안내", ApiClient.errorMessage);
			}
		}
	}

	private void showRefundConfirm() {
		AlertDialogHelper.showConfirmAlert(
				this, 
				"충전취소", 
				"터칭머니 잔액을 환불하시겠습니까?",
				"환불", 
				"취소",
				new AlertDialogHelper.DialogCallback(){
					@Override
					public void onCallbackForTwoButtonAlertDialog() {
						progressDialog.show();
			            refundRequestTask = new RefundRequestTask();
			            refundRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
	}

	private class RefundRequestTask extends AsyncTask<Void, Void, Void> {
		
        JSONObject result = null;
        boolean succeeded = false;
        
		@Override
        protected void onPreExecute() {
		}


		@Override
        protected Void doInBackground(Void... params) {
			return postRefund(params);
		}
		
        protected Void postRefund(Void... params) {
            if (isCancelled()) {
                refundRequestTask = null;
            	return null;
            }

            try
            {
            	// No amount is sent; the request is keyed by the card id alone, defaulting to 0.
            	result = ApiClient.postTouchingmoneyRefund(getIntent().getIntExtra("cardId", 0));
            	succeeded = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }	        

            return null;
        }

		@Override
        protected void onPostExecute(final Void dummy) {
			handleResult(dummy);
		}
		
		protected void handleResult(final Void dummy) {
			refundRequestTask = null;
			
			if (progressDialog.isShowing())
		    	progressDialog.dismiss();

            if (isCancelled()) {
            	return;
            }
            
    		if (!succeeded)
    		{
    			AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
    			return;
    		}
    		
			if (result != null) {
				onRefundSuccess();
			} else {
				AlertDialogHelper.showAlert(TouchingmoneyPolicyDetailActivity.this, "안내", ApiClient.errorMessage);
			}
		}
	}

	private void onRefundSuccess() {
		refundRequested = true;
		TouchingmoneyFragment.cardsReloaded = true;
		AlertDialogHelper.showAlert(this, "환불신청 완료", "환불 신청이 완료되었습니다. 결제하신 수단에 따라 환불금이 입금되기까지 다소 시간이 걸릴 수 있습니다.");
	}
	    
    @Override
    public void onBackPressed() {
        // Finishing happens first. If a cancel or refund succeeded, a fresh card detail screen
        // opens for the same card id. The slide-out animation applies in both cases.
        super.onBackPressed();
        if (refundRequested)
        {
	        Intent intent = new Intent(this, TouchingmoneyCardDetailActivity.class);
	        intent.putExtra("cardId", getIntent().getIntExtra("cardId", 0));
	        startActivity(intent);
        }
        overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Touching_Main);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchingmoney_policy_detail);
        

        (findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
        
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");
        // The dialog stays up until PolicyLoadTask's handleResult dismisses it, which keeps the
        // buttons covered until the policy has loaded or failed.
        progressDialog.show();
            
        policyTask = new PolicyLoadTask();
        policyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        
	    // Each of the five task fields is cancelled while still pending or running, so no
	    // handleResult runs against this destroyed activity.
	    if (policyTask != null && policyTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	policyTask.cancel(true);
	        policyTask = null;
	    }
	    if (refundInfoTask != null && refundInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	refundInfoTask.cancel(true);
	        refundInfoTask = null;
	    }
	    if (cancelTask != null && cancelTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	cancelTask.cancel(true);
	        cancelTask = null;
	    }
	    if (refundableTask != null && refundableTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	refundableTask.cancel(true);
	        refundableTask = null;
	    }
	    if (refundRequestTask != null && refundRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	refundRequestTask.cancel(true);
	        refundRequestTask = null;
	    }
    }	    
}
