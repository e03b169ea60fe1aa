/*
 * Builds the app's notification channels: a silent, minimum-importance channel for the foreground
 * service notification, and a high-importance alert channel whose ID carries a version number kept
 * in default shared preferences. An existing channel keeps the light settings it was created with.
 * So removeChannel deletes the current channel and increments the version, and the next
 * createChannel registers a fresh ID with the current LED preferences. channelId reads the same
 * version, so callers posting to it target the newest channel.
 */
package com.pelvofen.mailapplib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.R;

public class NotificationHelper {
    /**
     * Registers the foreground channel on each call and returns a notification for it. Tapping the
     * notification sends a broadcast with the foreground action to MailAppServiceStarter rather
     * than opening an activity. NotificationChannel needs API 26 or later.
     */
    public static Notification createForegroundNotification(Context context) {
        NotificationChannel channel = new NotificationChannel(AppConstants.FOREGROUND_CHANNEL_ID,
                AppConstants.FOREGROUND_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        Intent notificationIntent = new Intent(context, MailAppServiceStarter.class);
        notificationIntent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        notificationIntent.setAction(AppConstants.FOREGROUND_NOTIFICATION_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return new NotificationCompat.Builder(context, AppConstants.FOREGROUND_CHANNEL_ID)
                .setContentTitle("Running...")
                .setContentText("Checking for mail")
                .setColor(0)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_small_icon).build();
    }

    /**
     * Registering an ID that already exists does not change its lights, so call removeChannel
     * first to apply new LED preferences.
     */
    public static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = buildChannel(context);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Order matters: the ID is computed before the version is bumped, so the old channel is
     * deleted and later calls use the next version.
     */
    public static void removeChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(channelId(context));
        bumpChannelVersion(context);
    }

    private static NotificationChannel buildChannel(Context context) {
        String channelId = channelId(context);
        NotificationChannel channel = new NotificationChannel(
                channelId, AppConstants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        // Sound is always off on this channel; lights follow the led preference.
        applyLedSettings(context, channel);
        return channel;
    }

    private static void applyLedSettings(Context context, NotificationChannel channel) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean led = sp.getBoolean("led", false);

        Log.i("", "Setting channel LED ON to : " + led);
        channel.enableLights(led);
        if (led) {
            // The color is read and applied only when lights are on; otherwise the channel keeps
            // its default light color.
            int globalLedColor = sp.getInt("led_color", -16777012);

            Log.i("", "Setting channel LED color: " + globalLedColor);
            channel.setLightColor(globalLedColor);
        }
    }

    /**
     * Example: with no stored version the ID is the prefix followed by _1; after one removeChannel
     * it becomes the prefix followed by _2.
     */
    public static String channelId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int channelVersion = sp.getInt("notification_channel_version", 1);
        String channelId = AppConstants.NOTIFICATION_CHANNEL_ID_PREFIX + "_" + channelVersion;

        Log.d(NotificationUtils.StorageDirs.TAG, "Channel Id: " + channelId);
        return channelId;
    }

    /**
     * apply writes in the background, but the in-memory value changes at once, so a following
     * channelId call sees the new version.
     */
    private static void bumpChannelVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int channelVersion = sp.getInt("notification_channel_version", 1);
        sp.edit().putInt("notification_channel_version", channelVersion + 1).apply();
    }
}
