package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * 푸시 알림 도착 확인 다이얼로그.
 */
public class PushPopupDialogFragment extends DialogFragment {

	/**
	 * The dialog currently shown, if any. It is set in onCreateDialog and cleared by either button
	 * or clearInstance.
	 */
	private static PushPopupDialogFragment instance = null;

	public static
	PushPopupDialogFragment getInstance(){
		return instance;
	}
	public static void
	clearInstance(){
		instance = null;
	}

	/**
	 * 확인 시 시작할 Intent
	 */
	private Intent popupIntent;

	/**
	 * Must be called before the dialog is created, because onCreateDialog reads popupIntent. It is
	 * kept in the saved state for a re-created dialog.
	 */
	public void
	setPopupIntent( Intent intent ){
		this.popupIntent = intent;
	}

	/**
	 * Swaps the target of a dialog already showing and updates its title. Does nothing when no
	 * instance is registered.
	 */
	public void
	changePopupIntent( Intent intent ){
		if( instance == null ) return ;
		this.popupIntent = intent;

		// The shown dialog's own view, whose message is replaced
		View view = instance.getDialog().getWindow().getDecorView();

		// title type prefix
		String extraMessage = null;
		String title = null;
		TextView textMessage = (TextView) view.findViewById(AppResources.IdRes.text_message);
		// push_type 1 uses the coupon title. 2 (also the default) and 3 share the news title. Any
		// other value leaves the title and suffix null.
		switch( this.popupIntent.getIntExtra("push_type", 2) ){
			case 1:
				// 쿠폰도착
				title = "\uc0c8 \ucfe0\ud3f0";
				extraMessage = "\uc774";
				break;
			case 2:
				// 소식도착
			case 3:
				// 소식댓글도착
				title = "\uc0c8 \uc18c\uc2dd";
				extraMessage = "\uc774";
				break;
		}
		textMessage.setText(
				this.popupIntent.getStringExtra("shop_name") + "\uc5d0\uc11c " + title + extraMessage + " \ub3c4\ucc29\ud588\uc2b5\ub2c8\ub2e4. \ud655\uc778\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?" );

		instance.getDialog().setTitle(title);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog
	onCreateDialog(Bundle savedInstanceState) {
		// A dialog re-created by the system (e.g. on rotation) gets its intent back from the saved state.
		if (savedInstanceState != null && savedInstanceState.containsKey("popupIntent")) {
			popupIntent = savedInstanceState.getParcelable("popupIntent");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(AppResources.LayoutRes.fragment_dialog_text_body, null );

		// title type prefix
		String extraMessage = null;
		String title = null;
		TextView textMessage = (TextView) view.findViewById(AppResources.IdRes.text_message);
		// Same title rules as changePopupIntent: 1 is coupon, 2 (the default) and 3 are news.
		switch( this.popupIntent.getIntExtra("push_type", 2) ){
			case 1:
				// 쿠폰도착
				title = "\uc0c8 \ucfe0\ud3f0";
				extraMessage = "\uc774";
				break;
			case 2:
				// 소식도착
			case 3:
				// 소식댓글도착
				title = "\uc0c8 \uc18c\uc2dd";
				extraMessage = "\uc774";
				break;
		}
		textMessage.setText(
				this.popupIntent.getStringExtra("shop_name") + "\uc5d0\uc11c " + title + extraMessage + " \ub3c4\ucc29\ud588\uc2b5\ub2c8\ub2e4. \ud655\uc778\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?" );

		builder.setView( view )
					.setTitle( title )
					.setPositiveButton( "\ud655\uc778", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id ) {
							// Whichever button is pressed, notifications are cleared and the
							// instance is released.
							getDialog().cancel();
							// 컨텐츠 화면 표시를 위해 Intent 시작.
							startActivity( popupIntent );
							MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
							// Notification 을 제거해 놓는다.
							FCMFirebaseMessagingService.clearNotifications();
							instance = null;
						}
					})
					.setNegativeButton( "\ucde8\uc18c", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							getDialog().cancel();
							FCMFirebaseMessagingService.clearNotifications();
							instance = null;
						}
					});

		// Registered here, so getInstance returns null until the dialog has been created.
		instance = this;

		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("popupIntent", popupIntent);
	}

}
