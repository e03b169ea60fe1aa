package com.pelvofen.mailapplib.dialog;

import com.pelvofen.mailapplib.command.Configurator;

/**
 * A choice of commands from the command table (Configurator), each with its label and icon; the
 * value handed on is the command id.
 */
abstract class CommandListDialog extends ChoiceDialog {

    private final int titleRes;
    private final int[] commands;

    /**
     * The order given here is the display order. The value handed on is the command id, not the
     * position.
     */
    CommandListDialog(int titleRes, int... commands) {
        this.titleRes = titleRes;
        this.commands = commands;
    }

    @Override
    CharSequence title() {
        return getString(titleRes);
    }

    @Override
    CharSequence[] labels() {
        CharSequence[] labels = new CharSequence[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // NONE or an unknown id is shown with the none label and the none icon.
            labels[i] = getString(Configurator.labelRes(commands[i]));
        }
        return labels;
    }

    @Override
    int iconAt(int position) {
        return Configurator.iconRes(commands[position]);
    }

    @Override
    int valueAt(int position) {
        // This maps the row back to its command id, for example -1 for NONE.
        return commands[position];
    }
}
