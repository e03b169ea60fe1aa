package com.pelvofen.mailapplib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.pelvofen.mailapplib.AppResources;

/**
 * Asks for the path of a mail folder, such as "INBOX/Work". OK hands the trimmed path to the
 * listener, Cancel or back call onCancelled; the caller dismisses the dialog.
 */
public class FolderDialog extends DialogFragment {

    public interface Listener {
        void onSelected(DialogFragment dialog, String path);

        void onCancelled(DialogFragment dialog);
    }

    private Listener listener;

    public static FolderDialog newInstance(Listener listener) {
        FolderDialog dialog = new FolderDialog();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Set again by the caller after a recreation, which loses the listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getActivity());
        // The id lets the framework save and restore the typed text when the dialog is recreated.
        edit.setId(AppResources.id.edt_folder);
        edit.setSingleLine(true);
        edit.setHint(AppResources.string.account_folder_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.string.account_folder)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Surrounding spaces are dropped: "  INBOX/Work " becomes
                            // "INBOX/Work". Blank input arrives as an empty string.
                            listener.onSelected(FolderDialog.this, edit.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button dismiss is not a cancel, so the cancel path is called
                        // explicitly. This way Cancel and back behave the same.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelled(this);
        }
    }
}
