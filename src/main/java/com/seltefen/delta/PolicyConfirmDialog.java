/*
 * Shows a dialog that cannot be cancelled, with the terms page from ApiClient.termsUrl loaded in a
 * WebView, a checkbox and a confirm button. The button acts only while the box is checked and no
 * request is in flight; it then runs PolicyConfirmTask on the thread pool to post the
 * confirmation. A non-null response closes the dialog and clears ApiClient.termsPending. A failure
 * or a null response shows an alert and leaves the dialog open. Pressing back finishes the hosting
 * activity and the activities below it with the same affinity.
 */
package com.seltefen.delta;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

/**
 * 개인정보 취급방침 변경 동의 받기 다이얼로그.
 */
public class PolicyConfirmDialog extends DialogFragment {

	/**
	 * agreed mirrors the checkbox; confirming is true from the click that starts a request until
	 * its result is handled, which blocks a second submit.
	 */
	private boolean agreed = false;
	private boolean confirming = false;
	private PolicyConfirmTask confirmTask;

	private View contentView;
	private View confirmButton;

	private ImageView checkBox;


	/**
	 * Kept so the task can close the dialog once the server accepts.
	 */
	private Dialog dialog;

	private class PolicyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside the same WebView instead of being handed to another app.
			view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the loading spinner when any page finishes, including pages reached through
			// links.
			contentView.findViewById( AppResources.IdRes.spinner ).setVisibility( View.GONE );
		}
	}

	private class PolicyConfirmTask extends AsyncTask<Void, Void, Void> {

		boolean success = false;
		JSONObject response = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// If cancellation arrives before the request starts, the call is skipped and the field
			// is cleared here.
			if( isCancelled() ) {
				confirmTask = null;
				return null;
			}

			try {
				// A null response without an exception still counts as success;
				// handleConfirmResult then shows ApiClient.responseCode and errorMessage.
				this.response = ApiClient.postPolicyConfirm();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void
		handleConfirmResult(Void v) {

			// The spinner and confirming are reset before the cancellation check, so the button
			// works again after any outcome.
			confirmTask = null;
			contentView.findViewById(AppResources.IdRes.spinner).setVisibility( View.GONE );
			confirming = false;

			if( isCancelled() ) {
				return;
			}

			if( !success ){
				AlertDialogHelper.showAlert( getActivity(), null,
						"\uc778\ud130\ub137 \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4.\r\n\uc7a0\uc2dc \ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694." );
				return ;
			}

			if( this.response != null ){
				dialog.cancel();
				ApiClient.termsPending = false;
				return ;
			}

			AlertDialogHelper.showAlert( getActivity(),
					"\uc5d0\ub7ec " + ApiClient.responseCode,
					ApiClient.errorMessage );
		}

		@Override
		protected void onPostExecute(Void v) {
			handleConfirmResult(v);
		}
	}

	private void
	toggleCheck(){
		// Also switches the confirm button between blue and gray to show whether it will act.
		if( !this.agreed ) {
			this.checkBox.setImageResource( AppResources.DrawableRes.checkbox_on );
			this.agreed = true;
			this.confirmButton.setBackgroundResource( AppResources.DrawableRes.btn_rectangle_blue );
		}
		else{
			this.checkBox.setImageResource( AppResources.DrawableRes.checkbox_off );
			this.agreed = false;
			this.confirmButton.setBackgroundResource( AppResources.DrawableRes.btn_rectangle_gray_unpressed );
		}
	}

	@Override
	public Dialog
	onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		this.contentView = inflater.inflate(AppResources.LayoutRes.fragment_dialog_policy_confirm, null);

		WebView webView = (WebView) this.contentView.findViewById(AppResources.IdRes.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new PolicyWebViewClient());
		webView.loadUrl( ApiClient.termsUrl );

		this.confirmButton = this.contentView.findViewById( AppResources.IdRes.btn_confirm );
		// 체크박스 토글 처리.
		this.checkBox = (ImageView) this.contentView.findViewById(AppResources.IdRes.checkbox);
		this.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCheck();
			}
		});

		// 동의하기 버튼
		contentView.findViewById(AppResources.IdRes.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the box unchecked, a short toast is shown instead of a request.
				if( !agreed ) {
                    Toast toast = Toast.makeText( getActivity(),
						"\ub3d9\uc758\ud558\uc2dc\uba74, \uccb4\ud06c\ubc15\uc2a4\uc5d0 \uccb4\ud06c\ud574\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT );
                    toast.show();
					return ;
				}

				if( confirming ){
					// 전송 중복 방지.
					return ;
				}

				confirming = true;
				contentView.findViewById(AppResources.IdRes.spinner).setVisibility(View.VISIBLE );
				confirmTask = new PolicyConfirmTask();
				// The thread pool executor keeps this request from queuing behind other AsyncTasks
				// on the default serial executor.
				confirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		builder.setView( contentView )
				.setTitle( "\uc774\uc6a9\uc57d\uad00 \ubc0f \uac1c\uc778\uc815\ubcf4 \ucde8\uae09\ubc29\uce68 \ubcc0\uacbd")
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						// Back is handled on key release, and only if the event was not cancelled;
						// other keys go on to normal handling.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							ActivityCompat.finishAffinity( getActivity() );
							arg0.cancel();
							return true; // pretend we've processed it
						}
						else
							return false; // pass on to be processed as normal
					}
				} );

		this.dialog = builder.create();
		// Together with setCancelable(false) below, this keeps outside taps and the default back
		// action from dismissing the dialog.
		dialog.setCanceledOnTouchOutside(false);

		setCancelable( false );

		// Create the AlertDialog object and return it
		return dialog;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Cancels a request that is still pending or running when the fragment is destroyed.
		if( this.confirmTask != null && this.confirmTask.getStatus() != PolicyConfirmTask.Status.FINISHED ) {
			this.confirmTask.cancel(true);
			this.confirmTask = null;
		}
	}
}
