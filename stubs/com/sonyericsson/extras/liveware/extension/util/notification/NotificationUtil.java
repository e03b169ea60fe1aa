// Stand-in for com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil of
// Sony's Smart Extension utils (not served): deleteAllEvents empties the event table of Sony's
// notification provider on the phone.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.SQLException;
import android.net.Uri;

public final class NotificationUtil {

    private static final Uri EVENT_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");

    private NotificationUtil() {
    }

    /** Deletes every event; returns the number deleted, or -1 when the provider can't be used. */
    public static int deleteAllEvents(Context context) {
        try {
            return context.getContentResolver().delete(EVENT_URI, null, null);
        } catch (SQLException e) {
            return -1;
        } catch (SecurityException e) {
            return -1;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
