// Stands in for the Android support library: android.support.v4.app.NotificationManagerCompat
// (the work is done in af).
package android.support.v4.app;

import android.content.Context;

public class NotificationManagerCompat extends af {

    NotificationManagerCompat(Context context) {
        super(context);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}
