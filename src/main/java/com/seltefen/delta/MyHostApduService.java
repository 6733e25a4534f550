/*
 * Answers NFC card-emulation commands from a reader. A SELECT command gets the stored login token
 * followed by 0x90 0x00, or two error bytes if no token is stored; any other command gets the
 * fixed "Touching" bytes plus two status bytes. A SELECT that finds a token also starts an
 * automatic login in the background. A missing token or a failed login opens TouchingGuideActivity
 * on its last page with the HCE guide. Non-release builds also show toasts and write logs.
 */
package com.seltefen.delta;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.seltefen.delta.AppResources.BuildFlags;

public class MyHostApduService extends HostApduService {
	private static final String TAG = "HCEDEMO";
	private static final String SAMPLE_RESPONSE_TOUCHING = "Touching";


	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		// This one-byte array is always replaced by one of the two branches.
		byte[] returnValue = new byte[1];
		if (isSelectAid(commandApdu)) {
			if(!BuildFlags.RELEASE) {
				Toast.makeText(getApplicationContext(), "AID selected", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Application selected");
			}
			returnValue = getLoginResponse();
		} else {
			if(!BuildFlags.RELEASE) {
				Toast.makeText(getApplicationContext(), "apdu received:" + new String(commandApdu), Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Received: " + new String(commandApdu));
			}
			returnValue = getTouchingResponse();
		}
		return returnValue;
	}

	@Override
	public void onDeactivated(int reason) {
		if(!BuildFlags.RELEASE) {
			Log.i(TAG, "Deactivated: " + reason);
		}
	}

	private boolean isSelectAid(byte[] apdu) {
		// Only CLA 0x00 and INS 0xA4, the ISO 7816-4 SELECT header, are checked; the AID bytes are
		// not. Arrays shorter than two bytes count as other commands.
		if (apdu.length >= 2 && apdu[0] == (byte)0x00 && apdu[1] == (byte)0xA4) {
			return true;
		} else {
			return false;
		}
	}

	private byte[] getLoginResponse() {
		byte[] returnValue;
		if(MyApplication.getToken().length() > 0) {
			byte[] successToken = {(byte)0x90, (byte)0x00};
			// The reply is the token's bytes in the platform default charset, followed by 0x90
			// 0x00. A five-character ASCII token gives a seven-byte reply.
			byte[] token = MyApplication.getToken().getBytes();
			returnValue = new byte[token.length + successToken.length];
			System.arraycopy(token, 0, returnValue, 0, token.length);
			System.arraycopy(successToken, 0, returnValue, token.length, successToken.length);

			// The thread-pool executor runs the login in parallel instead of queueing it behind
			// other AsyncTasks on the default serial executor.
			new AutoLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			byte[] failToken = {(byte)0x6A, (byte)0x82};
			// The activity start is handed to AsyncTask's executor, so processCommandApdu returns
			// the error bytes without waiting for it.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(MyHostApduService.this, TouchingGuideActivity.class);
					intent.putExtra("showLastPage", true);
					intent.putExtra("showHCEGuide", true);
					// CLEAR_TASK is added only when no guide instance exists, so a fresh task is
					// started. Otherwise SINGLE_TOP reuses the existing top instance.
					if(TouchingGuideActivity.getInstance() == null)
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					else
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			returnValue = failToken;
		}

		return returnValue;
	}

	private byte[] getTouchingResponse() {
		byte[] returnValue;

		// "Touching" is eight bytes, so the reply is ten bytes ending in 0x6A 0x81.
		byte[] successToken = {(byte)0x6A, (byte)0x81};
		byte[] sampleResponseTouching = SAMPLE_RESPONSE_TOUCHING.getBytes();
		returnValue = new byte[sampleResponseTouching.length + successToken.length];
		System.arraycopy(sampleResponseTouching, 0, returnValue, 0, sampleResponseTouching.length);
		System.arraycopy(successToken, 0, returnValue, sampleResponseTouching.length, successToken.length);

		return returnValue;
	}

	/**
	 * Background task to attempt login.
	 */
	private class AutoLoginTask extends AsyncTask<Void, Void, Void> {
		boolean loggedIn = false;
		boolean completed = false;

		@Override
		protected Void doInBackground(Void... params) {
	    	if(isCancelled()) return null;

			try {
				loggedIn = ApiClient.logInAuto();
				// If logInAuto throws, execution skips this line and loggedIn stays false, so
				// onPostExecute still opens the guide.
				completed = true;		// now completed, whether it was a success or failure
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
	    	if(isCancelled()) return;

			if(!loggedIn) {
				// show the guide page for re-login
				Intent intent = new Intent(MyHostApduService.this, TouchingGuideActivity.class);
				intent.putExtra("showLastPage", true);
				intent.putExtra("showHCEGuide", true);
				if(TouchingGuideActivity.getInstance() == null)
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				else
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

}
