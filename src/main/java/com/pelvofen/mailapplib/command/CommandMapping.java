package com.pelvofen.mailapplib.command;

/**
 * The command table as the notification builder reads it: icons and the labels of the status-bar
 * and the wearable actions. The table itself is {@link Configurator}.
 */
public class CommandMapping {

    public static int getIcon(int cmd) {
        return Configurator.iconRes(cmd);
    }

    public static int getStatusLabel(int cmd) {
        return Configurator.labelRes(cmd);
    }

    public static int getWearLabel(int cmd) {
        // Wearable actions use the same label resources as the status-bar actions.
        return Configurator.labelRes(cmd);
    }
}
