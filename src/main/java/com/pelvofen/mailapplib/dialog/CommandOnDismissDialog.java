package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.command.Configurator;

/**
 * The command run on a message when its alert is dismissed: none, or one that acts on the message
 * on the server; the listener gets the command id.
 */
public class CommandOnDismissDialog extends CommandListDialog {

    public interface CommandOnDismissListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    private CommandOnDismissListener listener;

    /**
     * Built here rather than in newInstance, so that a recreated dialog gets the same list.
     */
    public CommandOnDismissDialog() {
        // NONE comes first and yields -1. The other choices act on the message without opening any
        // screen.
        super(AppResources.string.command_on_dismiss,
                Configurator.NONE, Configurator.MARK_READ, Configurator.ARCHIVE, Configurator.MOVE_TO_ARCHIVE,
                Configurator.DELETE);
    }

    public static CommandOnDismissDialog newInstance(CommandOnDismissListener listener) {
        CommandOnDismissDialog dialog = new CommandOnDismissDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(CommandOnDismissListener listener) {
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
