// Stands in for the Android support library: android.support.v4.app.NotificationCompat (the work
// is done in ac).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends ac.c {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        public Builder(Context context) {
            super(context, null);
        }

        public Builder setSmallIcon(int icon) {
            a(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            a(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b(text);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            a(intent);
            return this;
        }

        public Notification build() {
            return b();
        }
    }
}
