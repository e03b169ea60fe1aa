package com.pelvofen.mailapplib.command.broadcast;

import android.content.Context;

/**
 * The actions of the broadcasts that notifications and watches send to CommandReceiver: the content
 * tap, the five command slots, the dismiss and a command sent with its id.
 */
public class BroadcastActions {

    /**
     * Every action is prefixed with the package name, so two apps built on this library never
     * match each other's broadcasts. A receiver filtering on these actions must build them the
     * same way, for example "<package>.action.COMMAND_2".
     */
    public static String getContentAction(Context context) {
        return context.getPackageName() + ".action.CONTENT";
    }

    public static String getCommand1Action(Context context) {
        return context.getPackageName() + ".action.COMMAND_1";
    }

    public static String getCommand2Action(Context context) {
        return context.getPackageName() + ".action.COMMAND_2";
    }

    public static String getCommand3Action(Context context) {
        return context.getPackageName() + ".action.COMMAND_3";
    }

    public static String getCommand4Action(Context context) {
        return context.getPackageName() + ".action.COMMAND_4";
    }

    public static String getCommand5Action(Context context) {
        return context.getPackageName() + ".action.COMMAND_5";
    }

    public static String getDismissAction(Context context) {
        return context.getPackageName() + ".action.DISMISS";
    }

    /**
     * Unlike the slot actions, this action carries the command itself as the cmd_id extra.
     */
    public static String getCommandAction(Context context) {
        return context.getPackageName() + ".action.COMMAND";
    }
}
