/*
 * Shows a dialog that asks for a user id and saves it. The OK button and the keyboard's Done or
 * Enter key all go through onOK, which stores the trimmed, non-empty text in the default
 * SharedPreferences and then dismisses the dialog. Every way of closing the dialog, including
 * cancel, reaches onDismiss, which notifies the parent MainActivity. So setParent must be called
 * before the dialog can close.
 */
package com.seldafen.reallove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class UserIdDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * Used only by onDismiss. It stays null unless setParent was called.
     */
    private MainActivity parent;
    /**
     * Kept from onCreateDialog so that onOK can find the edit text again later.
     */
    private View rootView;

    public void setParent(MainActivity parent) {
        this.parent = parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        rootView = inflater.inflate(R.layout.dialog_userid, null);

        builder.setView(rootView)
                .setTitle(R.string.input_userid)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOK();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog opens, so the user can type
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        EditText userIdEditText = rootView.findViewById(R.id.userid_edittext);
        if (userIdEditText != null) {
            // Sends the keyboard's action key to onEditorAction, which uses the same save path as
            // the OK button.
            userIdEditText.setOnEditorActionListener(this);
        }

        return dialog;
    }

    protected void onOK() {
        EditText userIdEditText = rootView.findViewById(R.id.userid_edittext);
        String userId = userIdEditText.getText().toString().trim();

        // Blank input such as "  " trims to length 0. Nothing is then saved, and dismiss is not
        // called from here.
        if (userId.length() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Constant.KEY_USER_ID, userId);
            // commit writes synchronously, so the value is already stored when dismiss leads to
            // the parent's callback.
            editor.commit();

            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal path: a successful OK, the cancel button, or cancel by other
        // means.
        parent.onUserInputDialogDestroy();
        super.onDismiss(dialog);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE){
            onOK();
        } else if (actionId == EditorInfo.IME_NULL) {
            if (event != null) {
                int action = event.getAction();
                int key = event.getKeyCode();

                if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_ENTER) {
                    onOK();
                }
            }
        }

        // Returns true for every action, so the editor's default handling never runs, even for
        // actions that are not handled here.
        return true;
    }
}
