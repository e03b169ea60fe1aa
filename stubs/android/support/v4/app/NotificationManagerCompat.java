// Stands in for the Android support library: android.support.v4.app.NotificationManagerCompat, over
// the framework NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {

    final NotificationManager manager;

    NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public boolean areNotificationsEnabled() {
        // A framework call on newer releases only, unlike the support library.
        return manager.areNotificationsEnabled();
    }
}
