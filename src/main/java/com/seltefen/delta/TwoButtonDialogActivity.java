package com.seltefen.delta;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.LayoutRes;
import app.res.ViewIds;

/**
 * A dialog-styled screen with an optional image, a message and two buttons. Callers set it up
 * through the static setters and then start it. The left button runs the listener's onCallback(),
 * and either button closes the screen.
 */
public class TwoButtonDialogActivity extends Activity {

	public interface OnCallbackListener {
		void onCallback();
	}

	/**
	 * The same listener under the name PopupMileActivity implements.
	 */
	public interface DialogCallback extends OnCallbackListener {
	}

	private static int imageResId;
	private static String text;
	private static int textGravity;
	private static String positiveName;
	private static String negativeName;
	/**
	 * Static, so it is cleared when the dialog finishes to let go of the activity or fragment
	 * behind it.
	 */
	private static OnCallbackListener callbackListener;

	/**
	 * The listener this dialog was started with.
	 */
	private OnCallbackListener listener;

	/**
	 * An imageResId of 0 shows no image. The gravity applies to the message text.
	 */
	public static void setImageAndText(int imageResId, String text, int gravity) {
		TwoButtonDialogActivity.imageResId = imageResId;
		TwoButtonDialogActivity.text = text;
		TwoButtonDialogActivity.textGravity = gravity;
	}

	/**
	 * The positive name goes on the left button, the negative one on the right.
	 */
	public static void setButtonName(String positive, String negative) {
		positiveName = positive;
		negativeName = negative;
	}

	public static void setOnCallbackListener(OnCallbackListener listener) {
		callbackListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_two_button_dialog);
		listener = callbackListener;

		ImageView imageView = (ImageView) findViewById(ViewIds.dialog_image);
		if (imageResId != 0) {
			imageView.setImageResource(imageResId);
		} else {
			imageView.setVisibility(View.GONE);
		}

		TextView textView = (TextView) findViewById(ViewIds.dialog_text);
		textView.setText(text);
		textView.setGravity(textGravity);

		TextView positiveButton = (TextView) findViewById(ViewIds.dialog_btn_left);
		positiveButton.setText(positiveName);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCallback();
				}
				finish();
			}
		});

		TextView negativeButton = (TextView) findViewById(ViewIds.dialog_btn_right);
		negativeButton.setText(negativeName);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog that is only being recreated keeps the listener, and so does a newer dialog
		// that a caller has already set up.
		if (isFinishing() && callbackListener == listener) {
			callbackListener = null;
		}
	}
}
