// Stands in for the Android support library: android.support.v4.app.NotificationCompat under its
// obfuscated name ac, building a framework Notification: c = Builder, f = Style, b = BigTextStyle,
// e = InboxStyle, g = WearableExtender, a = Action and a.a_2 = Action.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class ac {

    // Builder
    public static class c {

        final Notification.Builder builder;

        public c(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        // setCategory
        public c a(String category) {
            builder.setCategory(category);
            return this;
        }

        // setCategory
        public c b(String category) {
            builder.setCategory(category);
            return this;
        }

        // setGroup
        public c c(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        // setContentTitle
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // setContentText
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // setSmallIcon
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // setColor
        public c b(int argb) {
            builder.setColor(argb);
            return this;
        }

        // setPriority
        @SuppressWarnings("deprecation")
        public c c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        // setVisibility
        public c d(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        // setOngoing
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // setAutoCancel
        public c b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // setOnlyAlertOnce
        public c c(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        // setSound
        @SuppressWarnings("deprecation")
        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        // setVibrate
        @SuppressWarnings("deprecation")
        public c a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        // setLights
        @SuppressWarnings("deprecation")
        public c a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        // setContentIntent
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // setDeleteIntent
        public c b(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        // setStyle; null takes the style off
        public c a(f style) {
            builder.setStyle(style == null ? null : style.style);
            return this;
        }

        // extend
        public c a(g extender) {
            builder.extend(extender.extender);
            return this;
        }

        // addAction
        @SuppressWarnings("deprecation")
        public c a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        // build
        public Notification b() {
            return builder.build();
        }
    }

    // Style
    public abstract static class f {

        final Notification.Style style;

        f(Notification.Style style) {
            this.style = style;
        }
    }

    // BigTextStyle
    public static class b extends f {

        public b() {
            super(new Notification.BigTextStyle());
        }

        // setBigContentTitle
        public b a(CharSequence title) {
            ((Notification.BigTextStyle) style).setBigContentTitle(title);
            return this;
        }

        // bigText
        public b b(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }
    }

    // InboxStyle
    public static class e extends f {

        public e() {
            super(new Notification.InboxStyle());
        }

        // addLine
        public e a(CharSequence line) {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }
    }

    // WearableExtender
    @SuppressWarnings("deprecation")
    public static class g {

        final Notification.WearableExtender extender = new Notification.WearableExtender();

        // clearActions
        public g b() {
            extender.clearActions();
            return this;
        }

        // addAction
        public g a(a action) {
            extender.addAction(action.action);
            return this;
        }

        // setBackground
        public g a(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }

    // Action
    public static class a {

        final Notification.Action action;

        a(Notification.Action action) {
            this.action = action;
        }

        // Action.Builder
        public static class a_2 {

            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public a_2(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            // addRemoteInput
            public a_2 a(ah remoteInput) {
                builder.addRemoteInput(remoteInput.remoteInput);
                return this;
            }

            // build
            public a a() {
                return new a(builder.build());
            }
        }
    }
}
