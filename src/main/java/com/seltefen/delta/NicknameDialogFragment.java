/*
 * Builds the nickname dialog: a text field with confirm and cancel buttons. Confirm passes the
 * trimmed text to the SettingFragment instance, and each button path ends by cancelling the
 * dialog. The window asks for the soft keyboard as soon as the dialog appears.
 */
package com.seltefen.delta;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class NicknameDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent, because the builder attaches the view through setView.
        View view = inflater.inflate(AppResources.LayoutRes.fragment_dialog_name, null);

        final EditText nameInput = (EditText) view.findViewById(AppResources.IdRes.name);

        builder
            .setView(view)

            .setTitle("닉네임")

            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The empty check runs before trimming, so input of only spaces reaches
                    // updateName as an empty string.
                    if (nameInput.getText().toString().equals("")) {
                        getDialog().cancel();
                    } else {
                        final String name = nameInput.getText().toString().trim();
                        SettingFragment.getInstance().updateName(name);

                        getDialog().cancel();
                    }
                }
            })

            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                   getDialog().cancel();
                }
            });

        AlertDialog alertDialog = builder.create();
        // Set on the created dialog's window before it is returned, so the keyboard opens together
        // with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return alertDialog;
    }
}
