/*
 * Asks the user to confirm an action for a phone number shown in dashed form, with the message and
 * button texts chosen by type: send wording for TYPE_SEND and delay wording for any other value.
 * The caller must call setPhoneNumber and usually setType and setOnConfirmListener before showing
 * it. The number and type survive recreation through the saved bundle, but the listener does not.
 * Each listener callback fires at most once, because the field is cleared after use.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class VerifyPhoneDialog extends DialogFragment {
	/**
	 * Required before onCreateDialog runs; a null value or fewer than 7 characters makes the
	 * substring calls throw.
	 */
	private String phoneNumber;
	private int type;
	private VerifyConfirmListener confirmListener;
	
	public static final int TYPE_SEND = 0;
	public static final int TYPE_DELAY = 1;
	
	@Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// State is restored only when the saved bundle holds a number; the type then falls back to
		// its current value.
		if (savedInstanceState != null && savedInstanceState.containsKey("phoneNumber")) {
			phoneNumber = savedInstanceState.getString("phoneNumber");
			type = savedInstanceState.getInt("type", type);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(
				AppResources.LayoutRes.fragment_dialog_verify_phone_number, null);
		
		String positiveButton;
		String negativeButton;
		
		TextView contentText = (TextView) dialogView.findViewById(AppResources.IdRes.text_content);
		
		if (type == TYPE_SEND) {
			contentText.setText("위 번호로 인증문자가 전송됩니다.\n진행하시겠습니까?");
			
			positiveButton = "전송";
			negativeButton = "취소";
		}
		else { // == TYPE_DELAY
			contentText.setText("인증문자를 아직 받지 못하셨나요?\n"
					+ "입력한 전화번호와 스팸설정을 확인해보시거나\n"
					+ "잠시 후 다시 시도해주세요.");
			
			positiveButton = "문의하기";
			negativeButton = "닫기";
		}
		
		// Show the number split into prefix, middle part and last four digits
		String part1 = phoneNumber.substring(0, 3);
		// For "0212345678", the parts are "021", "234" and "5678", shown as "021-234-5678"; the
		// middle part takes everything between the first three and last four characters.
		String part2 = phoneNumber.substring(3, phoneNumber.length() - 4);
		String part3 = phoneNumber.substring(phoneNumber.length() - 4);
		
		TextView phoneNumberText = (TextView) dialogView.findViewById(AppResources.IdRes.text_phone_number);
		phoneNumberText.setText(part1 + "-" + part2 + "-" + part3);
		
		dialogBuilder.setView(dialogView)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels the dialog before calling the listener; the negative button
						// leaves closing to the AlertDialog's default behaviour.
						getDialog().cancel();
						
						if (confirmListener != null) {
							confirmListener.onConfirmPositive();
							// Cleared so a repeated click cannot notify the listener twice.
							confirmListener = null;
						}
					}
				})
				.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (confirmListener != null) {
							confirmListener.onConfirmNegative();
							confirmListener = null;
						}
					}
				});
		return dialogBuilder.create();
	}
	
	/**
	 * Saves the number and type so onCreateDialog can rebuild the same text after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("phoneNumber", phoneNumber);
		outState.putInt("type", type);
	}
	
	/**
	 * Not saved in the bundle, so after recreation the buttons only close the dialog unless this
	 * is called again.
	 */
	public void setOnConfirmListener(VerifyConfirmListener listener) {
		confirmListener = listener;
	}
	
	public void setPhoneNumber(String number) {
		phoneNumber = number;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public static interface VerifyConfirmListener {
		public void onConfirmPositive();
		public void onConfirmNegative();
	}
}
