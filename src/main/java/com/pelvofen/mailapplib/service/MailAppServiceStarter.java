package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// CORE SKELETON (issue 10 fills it): turns alarms, taps and system events into service starts.
public class MailAppServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
