// Stands in for the Android support library: android.support.v4.app.NotificationCompat, building a
// framework Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {

        final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // This framework constructor exists only on newer releases; the support library also
            // builds on older ones.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            this(context, null);
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setGroup(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** A null style takes the style off. */
        public Builder setStyle(Style style) {
            builder.setStyle(style == null ? null : style.style);
            return this;
        }

        public Builder extend(WearableExtender extender) {
            builder.extend(extender.extender);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public abstract static class Style {

        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    public static class BigTextStyle extends Style {

        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            ((Notification.BigTextStyle) style).setBigContentTitle(title);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }
    }

    public static class InboxStyle extends Style {

        public InboxStyle() {
            super(new Notification.InboxStyle());
        }

        public InboxStyle addLine(CharSequence line) {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }
    }

    @SuppressWarnings("deprecation")
    public static class WearableExtender {

        final Notification.WearableExtender extender = new Notification.WearableExtender();

        public WearableExtender clearActions() {
            extender.clearActions();
            return this;
        }

        public WearableExtender addAction(Action action) {
            extender.addAction(action.action);
            return this;
        }

        public WearableExtender setBackground(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }

    public static class Action {

        final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static class Builder {

            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Builder addRemoteInput(RemoteInput remoteInput) {
                builder.addRemoteInput(remoteInput.remoteInput);
                return this;
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }
}
