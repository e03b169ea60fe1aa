package com.pelvofen.mailapplib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;

/**
 * Asks for the server type of a Hotmail or other account (array server_type_values: 1 IMAP,
 * 2 POP3). The listener is called for the choice and for a cancel; the caller dismisses the dialog.
 */
public class AccountTypeDialog extends DialogFragment {

    public interface Listener {
        void onSelected(DialogFragment dialog, int serverType);

        void onCancelled(DialogFragment dialog);
    }

    private Listener listener;
    private final int itemsArray;
    private final int valuesArray;

    /**
     * Fragment recreation uses this public no-argument constructor, so it must fix the arrays
     * itself.
     */
    public AccountTypeDialog() {
        this(AppResources.array.server_types, AppResources.array.server_type_values);
    }

    /**
     * Package-private so that ExchangeDialog can supply its own item and value arrays.
     */
    AccountTypeDialog(int itemsArray, int valuesArray) {
        this.itemsArray = itemsArray;
        this.valuesArray = valuesArray;
    }

    public static AccountTypeDialog newInstance(Listener listener) {
        AccountTypeDialog dialog = new AccountTypeDialog();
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
        // The items and values arrays must have the same length and order. The label at row 1 maps
        // to serverTypes[1].
        final int[] serverTypes = getResources().getIntArray(valuesArray);
        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.string.account_server_type)
                .setItems(itemsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a recreation, taps are dropped until setListener is called again.
                        if (listener != null) {
                            listener.onSelected(AccountTypeDialog.this, serverTypes[which]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button dismiss is not a cancel, so the cancel path is routed here
                        // explicitly. This way Cancel and back both reach onCancelled.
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
