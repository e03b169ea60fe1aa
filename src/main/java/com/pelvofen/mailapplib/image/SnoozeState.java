/*
 * True while less than 15 minutes (900000 ms) have passed since the time stored under "snooze";
 * with nothing stored, the default 0 gives false.
 */
package com.pelvofen.mailapplib.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SnoozeState {

    public static boolean isSnoozed(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long currentTime = System.currentTimeMillis();
        long snooze = prefs.getLong("snooze", 0L);
        return ((currentTime - snooze) < 15 * 60 * 1000);
    }
}
