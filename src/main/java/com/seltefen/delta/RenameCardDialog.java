/*
 * Lets the user rename a card, either by typing a name or by picking one of four fixed names shown
 * as custom radio rows. selectedOption tracks the choice: tapping a row selects 1 to 4, clears the
 * text and hides the keyboard, while touching the text field switches back to 0. On confirm, the
 * name comes from the text field or from the chosen row's label and is passed with the card id to
 * the hosting activity. That activity must implement OnRenameListener, which onAttach checks. The
 * card id and current name arrive through the argument bundle built by newInstance.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class RenameCardDialog extends DialogFragment {

    private int cardId;
    private String cardName;
    private String newCardName;
    /**
     * 0 means the typed name and 1 to 4 mean the fixed rows. The field starts at 0, so confirming
     * without touching anything uses the text field.
     */
    private int selectedOption;

    private EditText nameEditText;
    private ImageView radioButton1;
    private ImageView radioButton2;
    private ImageView radioButton3;
    private ImageView radioButton4;

    private OnRenameListener renameListener;

    /**
     * Switches exactly one row image on for options 1 to 4, or all four off for 0; any other value
     * changes nothing. Options 1 to 4 also empty the text field and hide the soft keyboard through
     * the field's window token. Option 0 keeps the typed text because the user is about to type.
     */
    private void selectDefaultOption(int option) {

        switch (option) {
            case 0: // default option 미지정

                radioButton1.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton2.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton3.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton4.setImageResource(AppResources.DrawableRes.radiobtn_off);
                selectedOption = 0;
                break;

            case 1: // default option 1
                radioButton1.setImageResource(AppResources.DrawableRes.radiobtn_on);
                radioButton2.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton3.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton4.setImageResource(AppResources.DrawableRes.radiobtn_off);
                selectedOption = 1;

                // clear nameEditText
                nameEditText.setText("");
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                break;

            case 2: // default option 2
                radioButton1.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton2.setImageResource(AppResources.DrawableRes.radiobtn_on);
                radioButton3.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton4.setImageResource(AppResources.DrawableRes.radiobtn_off);
                selectedOption = 2;

                // clear nameEditText
                nameEditText.setText("");
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                break;

            case 3: // default option 3
                radioButton1.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton2.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton3.setImageResource(AppResources.DrawableRes.radiobtn_on);
                radioButton4.setImageResource(AppResources.DrawableRes.radiobtn_off);
                selectedOption = 3;

                // clear nameEditText
                nameEditText.setText("");
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                break;

            case 4: // default option 4
                radioButton1.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton2.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton3.setImageResource(AppResources.DrawableRes.radiobtn_off);
                radioButton4.setImageResource(AppResources.DrawableRes.radiobtn_on);
                selectedOption = 4;

                // clear nameEditText
                nameEditText.setText("");
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                break;
        }
    }

    /**
     * The id and name go into the argument bundle, which the framework restores when it recreates
     * the fragment, so onCreateDialog can read them back.
     */
    public static RenameCardDialog newInstance(int cardId, String cardNameKor) {
        RenameCardDialog f = new RenameCardDialog();
        Bundle args = new Bundle();
        args.putInt("cardId", cardId);
        args.putString("cardName", cardNameKor);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast makes a host that does not implement OnRenameListener fail when the dialog
            // is attached rather than later on confirm.
            renameListener = (OnRenameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without arguments, cardId keeps 0 and cardName keeps null.
        if (getArguments() != null) {
            cardId = getArguments().getInt("cardId");
            cardName = getArguments().getString("cardName");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleRes.TouchingAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog. Pass null as the parent view because its going in the dialog layout.
        View view = inflater.inflate(AppResources.LayoutRes.fragment_dialog_card_rename, null);

        // initialize views
        nameEditText = (EditText) view.findViewById(AppResources.IdRes.name);
        RelativeLayout layout1 = (RelativeLayout) view.findViewById(AppResources.IdRes.card_rename_default_1);
        RelativeLayout layout2 = (RelativeLayout) view.findViewById(AppResources.IdRes.card_rename_default_2);
        RelativeLayout layout3 = (RelativeLayout) view.findViewById(AppResources.IdRes.card_rename_default_3);
        RelativeLayout layout4 = (RelativeLayout) view.findViewById(AppResources.IdRes.card_rename_default_4);
        // The label views are final so the confirm handler can read back the text shown to the
        // user.
        final TextView textView1 = (TextView) view.findViewById(AppResources.IdRes.card_rename_default_1_text);
        final TextView textView2 = (TextView) view.findViewById(AppResources.IdRes.card_rename_default_2_text);
        final TextView textView3 = (TextView) view.findViewById(AppResources.IdRes.card_rename_default_3_text);
        final TextView textView4 = (TextView) view.findViewById(AppResources.IdRes.card_rename_default_4_text);
        radioButton1 = (ImageView) view.findViewById(AppResources.IdRes.card_rename_default_1_btn);
        radioButton2 = (ImageView) view.findViewById(AppResources.IdRes.card_rename_default_2_btn);
        radioButton3 = (ImageView) view.findViewById(AppResources.IdRes.card_rename_default_3_btn);
        radioButton4 = (ImageView) view.findViewById(AppResources.IdRes.card_rename_default_4_btn);

        // set layout listeners
        layout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDefaultOption(1);
            }
        });

        layout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDefaultOption(2);
            }
        });

        layout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDefaultOption(3);
            }
        });

        layout4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDefaultOption(4);
            }
        });

        // set edit text touches listener
        nameEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectDefaultOption(0);
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // can show the keyboard.
                return false; // does not consume the touch event
            }
        });

        // set default value
        textView1.setText("핸드폰");
        textView2.setText("교통카드");
        textView3.setText("사원증");
        textView4.setText("학생증");

        // Set the layout for the dialog
        builder.setView(view)
                .setTitle("이름 변경 - " + cardName)
                        // Add action buttons
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Picks the source by selectedOption. The typed text is sent as entered,
                        // even when it is empty.
                        switch (selectedOption) {
                            case 0: newCardName = nameEditText.getText().toString(); break;
                            case 1: newCardName = textView1.getText().toString(); break;
                            case 2: newCardName = textView2.getText().toString(); break;
                            case 3: newCardName = textView3.getText().toString(); break;
                            case 4: newCardName = textView4.getText().toString(); break;
                        }
                        // The dialog is closed before the listener gets the card id and new name.
                        RenameCardDialog.this.getDialog().cancel();
                        renameListener.onRenameConfirm(cardId, newCardName);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling the listener, so the name stays
                        // as it was.
                        RenameCardDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Implemented by the hosting activity and called only from the confirm button, with the card
     * id and the chosen name.
     */
    public interface OnRenameListener {
        public void onRenameConfirm(int id, String newName);
    }
}
