package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.command.Configurator;

/**
 * The command a watch command slot runs, from the command table (Configurator), with its label
 * and icon; the listener gets the command id.
 */
public class CommandDialog extends CommandListDialog {

    public interface CommandDialogListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    private CommandDialogListener listener;

    /**
     * The command list is fixed here, so it survives fragment recreation. The listener does not.
     */
    public CommandDialog() {
        // Every command in the table, in id order. NONE and REPLY_TEXT are not offered.
        super(AppResources.string.watch_commands,
                Configurator.OPEN, Configurator.REPLY, Configurator.CANNED_REPLY, Configurator.MARK_READ,
                Configurator.ARCHIVE, Configurator.MOVE_TO_ARCHIVE, Configurator.DELETE, Configurator.VIEW,
                Configurator.TEXT_BACK, Configurator.DISMISS);
    }

    public static CommandDialog newInstance(CommandDialogListener listener) {
        CommandDialog dialog = new CommandDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(CommandDialogListener listener) {
        this.listener = listener;
    }

    @Override
    void selected(int value) {
        if (listener != null) listener.onSelected(this, value);
    }

    @Override
    void cancelled() {
        if (listener != null) listener.onCancel(this);
    }
}
