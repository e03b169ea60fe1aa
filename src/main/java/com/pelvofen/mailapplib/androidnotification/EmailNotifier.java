/*
 * Posts an email or message notification from options gathered by EmailNotifierBuilder, choosing
 * between an individual notification and one inbox-style summary. show() makes that choice from
 * number_of_notifications, notification_summary and the last stored message_notification_info_id.
 * The summary path lists the notification-info rows from that stored id onward and decrypts
 * sender, subject and body. Both paths end in postNotification. It drives an
 * EmailNotificationBuilder through fixed and preference-driven settings, actions, sound, collapse
 * and vibration, then posts the result.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

/**
 * Sends notifications which relate to email / messages.
 */

public class EmailNotifier {
    private static final String TAG = EmailNotifier.class.getName();

    /**
     * appContext is static and set through EmailNotifierBuilder.context, so context must be
     * called before build(), or the preferences lookup receives a null context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private NotificationOptions options;
    private final SharedPreferences prefs;
    /**
     * Set when an individual notification reuses the summary id 2048. postNotification then treats
     * id 2048 as an individual post and adds both action sets. The flag stays set for later show()
     * calls on this instance.
     */
    private boolean summaryShown = false;

    private EmailNotifier(final NotificationOptions options) {
        this.options = options;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Returns the posted id, or -1 when the summary path is taken. Example: with a count of 1,
     * summaries on and stored id 40, a new message 41 takes the summary path; message 40 again
     * posts individually on id 2048. A missing stored id defaults to the current infoId, so the
     * first message always posts individually.
     */
    public int show() {
        int id = -1;
        int notificationCount = prefs.getInt("number_of_notifications", 1);
        boolean summary = prefs.getBoolean("notification_summary", false);
        int lastInfoId = prefs.getInt("message_notification_info_id", options.infoId);

        boolean noSummaryUpdate = notificationCount > 1 || !summary || lastInfoId == options.infoId;
        if (noSummaryUpdate) {
            // post an individual notification using the next available id
            id = new NotificationIdGenerator(appContext).nextId();

            // same message as the last one with summaries enabled: reuse the summary id
            if (summary && lastInfoId == options.infoId) {
                summaryShown = true;
                id = 2048;
            }

            AppLog.debug(TAG, "Creating individual system status notification");
            postIndividualNotification(id);
            // Only the individual path stores the id. The summary therefore keeps listing from the
            // message that started it, newest first.
            prefs.edit().putInt("message_notification_info_id", options.infoId).apply();
        } else {
            AppLog.debug(TAG, "Creating summary system status notification");
            postSummaryNotification();
        }

        return id;
    }

    private void postIndividualNotification(int note_id) {
        String tickerText = String.format(appContext.getString(AppResources.string.email_notification_ticker_text), options.sender);

        NotificationCompat.BigTextStyle style = null;
        // The big text is the subject, a blank line, then the body. Either part is left out when
        // empty, and the blank line appears only when both exist. With the preference off, style
        // stays null and no style is applied.
        if (prefs.getBoolean("notification_message_body", false)==true) {
            style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(options.sender);
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(options.subject)) {
                sb.append(options.subject);
                if (!TextUtils.isEmpty(options.body)) {
                    sb.append("\n\n");
                }
            }
            if (!TextUtils.isEmpty(options.body)) {
                sb.append(options.body);
            }

            style.bigText(sb.toString());
        }
        // The content title is the sender and the content text is the subject. The ticker text
        // becomes the group key in postNotification.
        postNotification(note_id, tickerText, options.sender, options.subject, style);
    }

    private void postSummaryNotification() {
        String tickerText = String.format(appContext.getString(AppResources.string.email_notification_ticker_text), options.sender);
        int nid = 2048;

        // given the infoId stored in pref, list the messages from that id on
        int start = prefs.getInt("message_notification_info_id", 0);
        ContentResolver cr = appContext.getContentResolver();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // Selects rows with _id >= start, newest first. Try-with-resources closes the cursor, and
        // a null cursor leaves the inbox style with no lines.
        try (Cursor cursor = cr.query(ProviderUris.NOTIFICATION_INFO_URI, null, "_id>=?", new String[]{Integer.toString(start)}, "_id DESC")) {
            if (cursor != null) {
                cursor.getCount();
            }

            while (cursor != null && cursor.moveToNext()) {
                String sender = cursor.getString(cursor.getColumnIndex("data2"));
                String subject = cursor.getString(cursor.getColumnIndex("data4"));

                // decrypt if needed
                try {
                    // Both decrypts share one try, so a failure on the sender leaves the subject
                    // as read. Failures are only printed, and the raw values are still shown.
                    sender = CredentialCipher.decrypt(appContext,
                            "SUMMARY_KEY_PLACEHOLDER", sender);
                    subject = CredentialCipher.decrypt(appContext,
                            "SUMMARY_KEY_PLACEHOLDER", subject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Each row becomes one line, with the sender in bold and the subject in italics,
                // rendered through fromHtmlText.
                String text = "<b>" + sender + "</b> <i>"
                        + subject + "</i>";
                style.addLine(NotificationUtils.fromHtmlText(text));

                boolean showBody = prefs.getBoolean("notification_message_body", false);
                if (showBody) {
                    String body = cursor.getString(cursor.getColumnIndex("data3"));
                    try {
                        body = CredentialCipher.decrypt(appContext,
                                "SUMMARY_KEY_PLACEHOLDER", body);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(body)) {
                        // The body is cut to at most 100 characters: a 250-character body shows
                        // its first 100, and a 40-character one shows in full.
                        int maxlen = 100;
                        int len = body.length();
                        len = Math.min(len, maxlen);
                        style.addLine(NotificationUtils.fromHtmlText(body.substring(0,len)));
                    }
                }
            }
        }

        // The title is the fixed text "Recent Messages", and the content text is the sender of the
        // message being posted.
        postNotification(nid, tickerText, "Recent Messages", options.sender, style);
    }

    private void postNotification(int note_id, final String tickerText, final String senderDisplayName,
                                  final String subject, final NotificationCompat.Style notificationStyle) {
        // Each post builds a fresh EmailNotificationBuilder for note_id. setDismissIntent runs in
        // this chain, but addAccessoryActions, when reached below, replaces that delete intent
        // with its commandOnDismiss one. The formatted ticker text doubles as the group key, so
        // posts with the same sender share a group.
        EmailNotificationBuilder builder = new EmailNotificationBuilder(appContext, note_id, options.infoId);
        builder.setColor(Notification.COLOR_DEFAULT)
                .setContentTitle(senderDisplayName)
                .setGroup(tickerText)
                .setContentText(subject)
                .applyIcon()
                .applyPriorityFromPreferences()
                .applyVisibilityFromPreferences()
                .setOngoing(false)
                .applyContentIntent()
                .setStyle(notificationStyle)
                .setDismissIntent();
        builder.applyLedSettings();
        // silent only turns on auto-cancel. Sound and vibration below are decided separately.
        if (options.silent) {
            builder.setAutoCancel(true);
        }

        if (!TextUtils.isEmpty(options.category)) {
            builder.setCategory(options.category);
        }
        if (options.onlyAlertOnce) {
            builder.setOnlyAlertOnce();
        }

        // For watch notifications, if we are showing the summary, allow the
        // commands and stacks per user preference
        if (note_id == 2048 && !summaryShown) {
            // A true summary gets shade or watch actions only when the user opts in, and those
            // actions carry options.infoId, the message being posted.
            if (prefs.getBoolean("summary_commands", false)==true) {
                AppLog.info(TAG, "User has requested commands on summary notifications: Commands apply to the most recent message in the summary");
                builder.addCommandActions(appContext);
            }
            if (prefs.getBoolean("stack_commands", false)==true) {
                AppLog.info(TAG, "User has requested commands on the watch stack notifications: Commands apply to the most recent message in the stack");
                builder.addAccessoryActions(appContext);
            }
        } else {
            // otherwise show both sets of controls
            builder.addCommandActions(appContext);
            builder.addAccessoryActions(appContext);
        }

        // A null ringtone skips sound here, as does getAlertUri returning null.
        if (options.ringtone != null) {
            Uri soundUri = NotificationUtils.getAlertUri(appContext, options.ringtoneType, options.ringtone);
            if (soundUri != null) {
                builder.setSound(soundUri);
            }
        }

        // collapsed: minimum priority and no group
        if (options.collapsed == true) {
            // A collapsed post drops to minimum priority and leaves its group. Visibility is
            // applied again from preferences.
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.applyVisibilityFromPreferences();
            builder.setGroup(null);
        }

        // Vibration is set only on devices isSupportedDevice accepts and only when VIBRATE_ENABLED
        // is on.
        if (!NotificationUtils.isSupportedDevice(appContext)) {
            Log.i(TAG, "not adding wear properties");
        } else {

            if (AppConstants.VIBRATE_ENABLED) {
                boolean vibrate = NotificationUtils.shouldVibrate(appContext,
                        options.vibrateOnSound, true);
                String vibratePattern = options.vibratePattern;
                // The pattern is consumed by being cleared on the shared options, so a later
                // vibrating post from this notifier falls back to "0,300".
                options.vibratePattern = null;

                // vibrate
                if (vibrate == true) {
                    if (TextUtils.isEmpty(vibratePattern)) {
                        // use generic pattern
                        vibratePattern = "0,300";
                    }
                    long[] pattern = ProviderUris.VibrationStore.parsePattern(vibratePattern);
                    builder.setVibrate(pattern);
                }
            }


        }

        // Posted last, so every setting above is part of the notification.
        builder.show(appContext);
    }

    /**
     * Each setter fills one field of a single NotificationOptions, and build() hands that same
     * object to the notifier. Setters called after build() still change what the notifier posts.
     */
    public static class EmailNotifierBuilder {
        final NotificationOptions options = new NotificationOptions();

        public EmailNotifier build() {
            return new EmailNotifier(options);
        }

        public EmailNotifierBuilder context(final Context context) {
            // Writes the static field shared by all notifiers, so the most recently set context is
            // used by every instance.
            appContext = context;
            return this;
        }

        public EmailNotifierBuilder messageId(final int infoId) {
            options.infoId = infoId;
            return this;
        }

        public EmailNotifierBuilder setSmallIconId(final int iconId) {
            options.smallIconId = iconId;
            return this;
        }

        public EmailNotifierBuilder senderName(final String sender) {
            options.sender = sender;
            return this;
        }

        public EmailNotifierBuilder subject(final String subject) {
            options.subject = subject;
            return this;
        }

        public EmailNotifierBuilder text(final String body) {
            options.body = body;
            return this;
        }

        public EmailNotifierBuilder vibrateOnSound(final int vibrateOnSound) {
            options.vibrateOnSound = vibrateOnSound;
            return this;
        }

        public EmailNotifierBuilder vibratePattern(final String vibratePattern) {
            options.vibratePattern = vibratePattern;
            return this;
        }

        public EmailNotifierBuilder soundType(final int ringtoneType) {
            options.ringtoneType = ringtoneType;
            return this;
        }

        public EmailNotifierBuilder soundFile(final String ringtone) {
            options.ringtone = ringtone;
            return this;
        }

        public EmailNotifierBuilder setSilent(final boolean silent) {
            options.silent = silent;
            return this;
        }

        /**
         * An SMS is posted in the message category, an email in the email category.
         */
        public EmailNotifierBuilder messageType(final int messageType) {
            // Any messageType other than 1 falls to the email category.
            options.category = messageType == 1 ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EMAIL;
            return this;
        }

        /**
         * With the wearable app the phone's own notification is collapsed.
         */
        public EmailNotifierBuilder wearable(final boolean wearable) {
            options.collapsed = wearable;
            return this;
        }
    }


    /**
     * Per-notification inputs. Null strings pass the TextUtils emptiness checks as empty, and a
     * null ringtone means no sound.
     */
    private static class NotificationOptions {
        private int infoId;
        private int smallIconId;
        private String sender;
        private String subject;
        private String body;
        private int vibrateOnSound;
        private String category;
        private boolean onlyAlertOnce;
        private boolean silent;      // used to set auto cancel
        private boolean collapsed;
        private String ringtone;
        private String vibratePattern;
        private int ringtoneType;
    }
}
