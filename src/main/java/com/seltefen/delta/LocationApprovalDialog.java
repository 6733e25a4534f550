/*
 * Shows a two-button location-consent dialog with the message given to setText. "동의" stores
 * approval through MyApplication.setLocationApproved(true) and reports true to the listener. "취소"
 * reports false and leaves the stored flag unchanged. Both setText and
 * setOnUserLocationApprovalListener are needed before use, because onCreateDialog reads the
 * message and both buttons call the listener directly.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class LocationApprovalDialog extends DialogFragment {

    private String message;
    private OnLocationApprovalListener approvalListener;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);
        builder.setTitle("위치정보 사용동의")
                .setMessage(message)
                .setPositiveButton("동의", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed first, and the stored approval is set before the
                        // listener hears of it, so the listener sees the flag already updated.
                        LocationApprovalDialog.this.getDialog().cancel();
                        MyApplication.setLocationApproved(true);
                        approvalListener.onUserLocationApproval(true);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LocationApprovalDialog.this.getDialog().cancel();
                        approvalListener.onUserLocationApproval(false);
                    }
                });

        return builder.create();
    }

    /**
     * Must be set before a button is pressed, because both handlers call the listener with no null
     * check.
     */
    public void setOnUserLocationApprovalListener(OnLocationApprovalListener listener) {
        this.approvalListener = listener;
    }

    public void setText(String text) { message = text; }

    public interface OnLocationApprovalListener {
        public void onUserLocationApproval(boolean approved);
    }
}
