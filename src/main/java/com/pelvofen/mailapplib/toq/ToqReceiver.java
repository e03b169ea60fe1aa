/*
 * Receives the watch's connected and disconnected broadcasts and only writes a warning-level log
 * line for each, when accessory logging is on; it changes no other state. Logging turns on when
 * show_accessory is true and current_accessory is 0.
 */
package com.pelvofen.mailapplib.toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.log.AppLog;

class ToqReceiver extends BroadcastReceiver {
    private static final String TAG = ToqReceiver.class.getName();
    /**
     * Only ever set to true here, so once an instance has seen the logging preferences enabled it
     * keeps logging on later broadcasts.
     */
    private boolean accessoryLogging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("show_accessory", false)) {
            if (prefs.getInt("current_accessory", -1) == 0) {
                accessoryLogging = true;
            }
        }
        // A broadcast without an action is ignored after the optional log line, since the equals
        // checks below need a non-null action.
        if (action == null) {
            if (accessoryLogging)
                AppLog.warn(TAG, "Toq: onReceive: action null");
            return;
        }
        if (action.equals("com.qualcomm.toq.smartwatch.connected")) {
            if (accessoryLogging)
                AppLog.warn(TAG, "Toq: onReceive: Connected");
        } else if (action.equals("com.qualcomm.toq.smartwatch.disconnected")) {
            if (accessoryLogging)
                AppLog.warn(TAG, "Toq: onReceive: Disconnected");
        }
    }
}
