/*
 * Builds and shows AlertDialogs in one shared style for an Activity. The kinds are plain
 * one-button alerts, an alert that finishes the activity when confirmed, and confirmations that
 * run a DialogCallback from a button. A two-callback variant exists, and a non-cancelable variant
 * finishes the activity after either choice. Most methods build and show the dialog at once on the
 * calling thread. showError and showNotice instead go through showOnUiThread, which posts the work
 * to the activity's UI thread.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHelper
{
	/**
	 * Carries no argument saying which dialog or button fired, so a caller that uses one
	 * implementation for several dialogs must keep its own state, as CouponListFragment does with
	 * pendingDeleteId.
	 */
	public interface DialogCallback
	{
		void onCallbackForTwoButtonAlertDialog();
	}

	static void showAlert(final Activity activity, CharSequence titleKor, CharSequence contentKor)
	{
		// A null listener makes the button only dismiss the dialog; because the dialog is shown
		// directly, this must be called on the UI thread.
		new AlertDialog.Builder( activity, R.style.TouchingAlertDialogStyle ).setTitle(titleKor).setMessage(contentKor).setPositiveButton("확인", null).show();
	}

	static void showAlertAndFinish(final Activity activity, CharSequence titleKor, CharSequence contentKor)
	{
		new AlertDialog.Builder( activity, R.style.TouchingAlertDialogStyle ).setTitle(titleKor).setMessage(contentKor).setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is cancelled first, then the activity finishes; the only button does
				// both.
				dialog.cancel();

				if (activity != null) {
					activity.finish();
				}
			}
		}).show();
	}

	/**
	 * One-button alert for a failure. It may be called from any thread: the alert is shown on the
	 * activity's UI thread, and not at all when there is no activity or it is finishing.
	 */
	static void showError(final Activity activity, final CharSequence titleKor, final CharSequence contentKor)
	{
		showOnUiThread(activity, titleKor, contentKor);
	}

	/**
	 * One-button alert for information, shown the same way as showError.
	 */
	static void showNotice(final Activity activity, final CharSequence titleKor, final CharSequence contentKor)
	{
		showOnUiThread(activity, titleKor, contentKor);
	}

	/**
	 * Returns silently for a null activity; isFinishing is checked inside the Runnable, when it
	 * actually runs, because the activity can start finishing between posting and running.
	 */
	private static void showOnUiThread(final Activity activity, final CharSequence titleKor, final CharSequence contentKor)
	{
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!activity.isFinishing()) {
					showAlert(activity, titleKor, contentKor);
				}
			}
		});
	}

	static void showConfirmAlert(final Activity activity, CharSequence titleKor, CharSequence contentKor, CharSequence okText, CharSequence cancelText, final DialogCallback callback)
	{
		// Only the positive button runs the callback, after cancelling the dialog; the negative
		// button just dismisses, and a null callback is allowed.
		new AlertDialog.Builder(activity, R.style.TouchingAlertDialogStyle)
				.setTitle(titleKor)
				.setMessage(contentKor)
				.setNegativeButton(cancelText, null)
				.setPositiveButton(okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						if (callback != null)
						{
							callback.onCallbackForTwoButtonAlertDialog();
						}
					}
				}).show();
	}
	
	/**
	 * The first label goes on the positive button and the second on the negative; each button
	 * cancels the dialog and then runs its own callback, and either callback may be null.
	 */
	static void showDualCallbackAlert(final Activity activity, CharSequence titleKor, CharSequence contentKor, CharSequence first, CharSequence second, final DialogCallback callbackFirst, final DialogCallback callbackSecond)
	{
		new AlertDialog.Builder(activity, R.style.TouchingAlertDialogStyle)
				.setTitle(titleKor)
				.setMessage(contentKor)
				.setNegativeButton(second, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						if (callbackSecond != null)
						{
							callbackSecond.onCallbackForTwoButtonAlertDialog();
						}
					}
				})
				.setPositiveButton(first, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						if (callbackFirst != null) {
							callbackFirst.onCallbackForTwoButtonAlertDialog();
						}
					}
				}).show();
	}
	
	static void showFinishingConfirmAlert(final Activity activity, CharSequence titleKor, CharSequence contentKor, CharSequence yesText, CharSequence noText, final DialogCallback callback)
	{
		new AlertDialog.Builder(activity, R.style.TouchingAlertDialogStyle)
				.setTitle(titleKor)
				.setMessage(contentKor)
				.setCancelable(false)
				.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (activity != null) {
							activity.finish();
						}
					}
				})
				.setPositiveButton(yesText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The yes path runs the callback before finishing, so the callback still
						// sees a live activity.
						dialog.cancel();
						
						if (callback != null)
						{
							callback.onCallbackForTwoButtonAlertDialog();
						}
						
						if (activity != null)
						{
							activity.finish();
						}
					}
				}).show();
	}
}
