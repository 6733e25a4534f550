/*
 * Builds and shows a themed dialog holding a default ProgressBar; each static show overload fills
 * in defaults and delegates to the six-argument form, which configures the dialog, shows it and
 * returns it so the caller can dismiss it later.
 */
package app.res;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context, TextResourceIds.Theme_Touching_ProgressDialog);
	}

	/**
	 * The defaults here are no title, indeterminate, and cancelable with no cancel listener, so a
	 * back press cancels it.
	 */
	public static LoadingDialog show(Context context) {
		return show(context, null, null, true, true, null);
	}

	/**
	 * Unlike the one-argument form, this path and the four-argument one make the dialog not
	 * cancelable.
	 */
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// The bar is added at wrap-content size before show(), so it is already in place on first
		// display.
		dialog.addContentView(new ProgressBar(context), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();

		return dialog;
	}

}
