package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// CORE SKELETON (issue 9 fills it): runs the notification's and the watch's commands.
public class CommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
