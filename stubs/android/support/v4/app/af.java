// Stands in for the Android support library: android.support.v4.app.NotificationManagerCompat under
// its obfuscated name af, over the framework NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class af {

    final NotificationManager manager;

    af(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // from
    public static af a(Context context) {
        return NotificationManagerCompat.from(context);
    }

    // notify
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
