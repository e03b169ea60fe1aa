package com.pelvofen.mailapplib.broadcast.action;

import android.content.Context;

import com.pelvofen.mailapplib.command.broadcast.BroadcastActions;

/**
 * The action of a command broadcast that carries its command id.
 */
public class CommandActions {

    public static String getAction(Context context) {
        // Senders and receivers of a command must use this same action for the same context.
        return BroadcastActions.getCommandAction(context);
    }
}
