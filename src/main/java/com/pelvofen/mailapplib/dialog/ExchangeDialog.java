package com.pelvofen.mailapplib.dialog;

import com.pelvofen.mailapplib.AppResources;

/**
 * Asks how an Exchange account is reached (array exchange_server_type_values: 3 Exchange Web
 * Services, 1 IMAP). The listener is called for the choice and for a cancel; the caller dismisses
 * the dialog.
 */
public class ExchangeDialog extends AccountTypeDialog {

    /**
     * Adds nothing. It gives callers of this dialog a type of their own.
     */
    public interface Listener extends AccountTypeDialog.Listener {
    }

    public ExchangeDialog() {
        // These arrays are chosen in the no-argument constructor, so a recreated dialog keeps the
        // Exchange choices.
        super(AppResources.array.exchange_server_types, AppResources.array.exchange_server_type_values);
    }

    public static ExchangeDialog newInstance(Listener listener) {
        ExchangeDialog dialog = new ExchangeDialog();
        dialog.setListener(listener);
        return dialog;
    }
}
