package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Generates notification IDs from a counter persisted in the preferences,
 * so the id values increase monotonically (with roll over).
 */
public class NotificationIdGenerator {
    private static final String TAG = NotificationIdGenerator.class.getName();

    /**
     * recentIds is never read or written in this class.
     */
    private static final ArrayList<String> recentIds = new ArrayList<>();

    private final SharedPreferences prefs;

    public NotificationIdGenerator(final Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the next id in 8192 to 8192 + number_of_notifications - 1. For example, with count 3
     * the ids run 8193, 8194, 8192, 8193, and so on. With count 1 the id is always 8192, so each
     * notification replaces the last one.
     */
    public int nextId() {
        int id = prefs.getInt("message_notification_base_id", 8192);
        id++;
        // This check caps the counter at 16896 no matter what the count preference says.
        if (id > 16896) {
            // rollover to keep inside range
            id = 8192;
        }

        int numNotifications = prefs.getInt("number_of_notifications", 1);
        // With a count of 0 or less, the limit drops below 8192, so every id becomes 8192.
        if (id > (numNotifications -1 + 8192)) {
            // rollover to keep inside range (re-use oldest)
            id = 8192;
        }

        // save it back
        prefs.edit().putInt("message_notification_base_id", id).apply();

        return id;
    }
}
