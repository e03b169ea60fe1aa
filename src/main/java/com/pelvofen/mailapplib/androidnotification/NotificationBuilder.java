package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;

// CORE SKELETON (issue 10 fills it): sends alerts to the selected watch.
public class NotificationBuilder {

    public static void resetAccessory(Context context, int id) {
    }

    public static void sendTextAlert(Context context, String sender, String text) {
    }

    public static void sendMessageAlert(Context context, String messageId, String accountId, String sender, String text,
            String folder, String msgId, String senderAddress, String subject) {
    }

    public static void sendCompactAlert(Context context, String sender, String text) {
    }

    public static void sendVibrationAlert(Context context, String sender, String text, int vibrateMs, int pauseMs, int cycles) {
    }

    public static void sendExtendedAlert(Context context, String sender, String text) {
    }

    public static void sendBodyAlert(Context context, String messageId, String sender, String subject, String body) {
    }

    public static void showWearableNotification(Context context, int notificationId, int messageId, String ticker,
            String title, String text, String vibratePattern) {
    }

    public static void finishAlert(Context context, int messageId) {
    }

    public static void sendAccessoryAlert(Context context, String title, String text) {
    }

    public static void sendAccessoryMessage(Context context, String title, String text) {
    }

    public static void sendAccessoryNotice(Context context, String title, String text) {
    }

    public static void sendAccessoryUpdate(Context context, String title, String text) {
    }

    public static void sendAccessoryVibration(Context context, String title, String text, int on, int off, int times) {
    }

    public static void sendAccessoryPopup(Context context, String id, String title, String subtitle, String text) {
    }
}
