/*
 * Shows a dialog asking the user to turn on location in the device settings. The positive button
 * closes the dialog and opens the system location settings screen. The negative button closes it
 * and, if a listener was set, calls onUserLocationSettingDenied. When a listener is set the dialog
 * shows a longer two-line message, so it has to be set before the dialog is created.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.res.TextResourceIds;

public class LocationSettingDialog extends DialogFragment
{
    public interface LocationSettingListener
    {
        void onUserLocationSettingDenied();
    }

    /**
     * Optional; when null the dialog shows the shorter message and declining notifies no one.
     */
    private LocationSettingListener listener;

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), TextResourceIds.TouchingAlertDialogStyle);
        // The message is picked when the dialog is created, so a listener set later does not
        // change the text.
        if (listener == null)
            builder.setMessage("내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.");
        else
            builder.setMessage("내 위치 정보를 사용하시려면 휴대폰 설정에서 '내 위치 정보 사용'을 허용해주세요.\n" +
                    "허용하지 않으시면 서울 강남구 청담동 기준으로 검색됩니다.");
        builder.setTitle("위치서비스 사용")
                .setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User chose to open the location settings
                        getDialog().cancel();
                        // Opens the system screen where location sources are switched on.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        getDialog().cancel();
                        // Called only on the negative button, not when the user opens the
                        // settings.
                        if (listener != null)
                            listener.onUserLocationSettingDenied();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Should be called before the dialog is shown, because onCreateDialog reads the listener to
     * pick the message.
     */
    public void setOnUserLocationSettingListener(LocationSettingListener listener)
    {
        this.listener = listener;
    }
}
