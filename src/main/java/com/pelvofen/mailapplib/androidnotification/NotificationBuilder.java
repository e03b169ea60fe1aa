package com.pelvofen.mailapplib.androidnotification;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.toq.AccessoryManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sends alerts to the watch chosen in the settings, pref current_accessory (0 Toq, 1 Sony
 * SmartWatch, 2 Pebble, 3 Pebble app, 5 MetaWatch, 6 MotoACTV, 7 Android Wear). The callers hand
 * every alert to each send method in turn; each method serves one watch, and sends only when that
 * watch is the chosen one, through that watch's own app:
 * - text alert / accessory alert: Toq, a notification and a card of the app's deck (toq.AccessoryManager);
 * - message alert / accessory message: Sony SmartWatch, an event of Smart Connect's notification
 *   provider, its friend key the message row, which the watch's commands act on;
 * - compact alert / accessory notice: Pebble, the Pebble app's notification broadcast;
 * - vibration alert / accessory vibration: MetaWatch, the MetaWatch manager's notification
 *   broadcast with the vibration;
 * - extended alert / accessory update: MotoACTV, whose app takes nothing from other apps: logged;
 * - body alert / accessory popup: the Pebble app, a PebbleKit message to the app's watch app.
 * Android Wear shows the phone's notifications; showWearableNotification posts one for it.
 */
public class NotificationBuilder {
    private static final String TAG = NotificationBuilder.class.getName();

    /**
     * Values of pref current_accessory. 4 has no send method here. 7 has none either, and
     * showWearableNotification posts whatever the pref holds.
     */
    private static final int TOQ = 0;
    private static final int SONY = 1;
    private static final int PEBBLE = 2;
    private static final int PEBBLE_APP = 3;
    private static final int METAWATCH = 5;
    private static final int MOTOACTV = 6;

    /**
     * The source table is queried for this app's source id. Events are inserted under that id.
     */
    private static final Uri SONY_EVENT_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");
    private static final Uri SONY_SOURCE_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/source");

    /**
     * -1 when unset, which matches no watch, so every send method then does nothing.
     */
    private static int selected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("current_accessory", -1);
    }

    /**
     * Readies the chosen watch for an alert: the Toq deck needs its connection. The callers pass
     * -1, no particular message.
     */
    public static void resetAccessory(Context context, int id) {
        // Starting only when not running avoids a second start of the deck connection.
        if (selected(context) == TOQ) {
            AccessoryManager toq = AccessoryManager.getInstance(context);
            if (!toq.isRunning()) {
                toq.start();
            }
        }
    }

    public static void sendTextAlert(Context context, String sender, String text) {
        if (selected(context) == TOQ) {
            // This only queues the card. The deck goes to the watch through updateDeck, in
            // finishAlert.
            AccessoryManager.getInstance(context).addAlert(sender, text);
        }
    }

    public static void sendMessageAlert(Context context, String messageId, String accountId, String sender, String text,
            String folder, String msgId, String senderAddress, String subject) {
        if (selected(context) == SONY) {
            // the message row holds the account, folder and Message-ID the commands need
            Uri photo = TextUtils.isEmpty(senderAddress) ? null
                    : NotificationUtils.getContactPhotoUri(context, senderAddress);
            // messageId becomes the friend key, which the watch's commands use to find the
            // message.
            insertSonyEvent(context, sender, subject, text, messageId, photo);
        }
    }

    public static void sendCompactAlert(Context context, String sender, String text) {
        if (selected(context) == PEBBLE) {
            sendPebbleNotification(context, sender, text);
        }
    }

    public static void sendVibrationAlert(Context context, String sender, String text, int vibrateMs, int pauseMs,
            int cycles) {
        if (selected(context) == METAWATCH) {
            sendMetaWatchNotification(context, sender, text, vibrateMs, pauseMs, cycles);
        }
    }

    public static void sendExtendedAlert(Context context, String sender, String text) {
        if (selected(context) == MOTOACTV) {
            // Only logged: nothing is sent.
            AppLog.warn(TAG, "MotoACTV: its app takes no alerts from other apps: not sent");
        }
    }

    /**
     * The body goes only if pref body (on by default) says so, cut to pref body_n characters
     * (-1 all).
     */
    public static void sendBodyAlert(Context context, String messageId, String sender, String subject, String body) {
        if (selected(context) == PEBBLE_APP) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With pref body off or a null body, an empty text is sent, never null.
            String text = prefs.getBoolean("body", true) && body != null ? body : "";
            int bodyN = prefs.getInt("body_n", -1);
            // Example: body_n 10 with a 25-character body sends the first 10 characters. 0 sends
            // an empty text, and any negative value sends the whole body.
            if (bodyN > -1 && text.length() > bodyN) {
                text = text.substring(0, bodyN);
            }
            sendPebbleAppMessage(context, messageId, sender, subject, text);
        }
    }

    /**
     * Posts the notification Android Wear shows: the message's text with the watch commands,
     * its background and the watch's own vibration.
     */
    public static void showWearableNotification(Context context, int notificationId, int messageId, String ticker,
            String title, String text, String vibratePattern) {
        // Expanded, the style shows the full text. Collapsed, the notification shows the content
        // text.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        EmailNotificationBuilder builder = new EmailNotificationBuilder(context, notificationId, messageId);
        builder.setContentTitle(title)
                .setGroup(ticker)
                .setContentText(text)
                .applyIcon()
                .applyPriorityFromPreferences()
                .applyVisibilityFromPreferences()
                .applyContentIntent()
                .setStyle(style)
                .setAutoCancel(true)
                .addAccessoryActions(context);
        // An empty or null pattern sets no vibration here.
        if (!TextUtils.isEmpty(vibratePattern)) {
            builder.setVibrate(ProviderUris.VibrationStore.parsePattern(vibratePattern));
        }
        builder.show(context);
    }

    /**
     * Ends one alert: the Toq watch gets the deck with the alert's cards.
     */
    public static void finishAlert(Context context, int messageId) {
        if (selected(context) == TOQ) {
            AccessoryManager.getInstance(context).updateDeck();
        }
    }

    public static void sendAccessoryAlert(Context context, String title, String text) {
        if (selected(context) == TOQ) {
            AccessoryManager toq = AccessoryManager.getInstance(context);
            toq.addAlert(title, text);
            toq.updateDeck();
        }
    }

    public static void sendAccessoryMessage(Context context, String title, String text) {
        if (selected(context) == SONY) {
            // The title serves as both display name and title. The friend key is null because no
            // message row stands behind the event.
            insertSonyEvent(context, title, title, text, null, null);
        }
    }

    public static void sendAccessoryNotice(Context context, String title, String text) {
        // Takes the same path as the compact alert.
        sendCompactAlert(context, title, text);
    }

    public static void sendAccessoryUpdate(Context context, String title, String text) {
        sendExtendedAlert(context, title, text);
    }

    public static void sendAccessoryVibration(Context context, String title, String text, int on, int off, int times) {
        sendVibrationAlert(context, title, text, on, off, times);
    }

    public static void sendAccessoryPopup(Context context, String id, String title, String subtitle, String text) {
        if (selected(context) == PEBBLE_APP) {
            sendPebbleAppMessage(context, id, title, subtitle, text);
        }
    }

    /**
     * An event of the app's source in Smart Connect's notification provider. Without Smart Connect
     * (no provider, or the app's source not registered there) nothing is sent.
     */
    private static void insertSonyEvent(Context context, String displayName, String title, String message,
            String friendKey, Uri photo) {
        // try-with-resources closes the cursor, also on the early return. A null cursor means the
        // provider is absent.
        try (Cursor cursor = context.getContentResolver().query(SONY_SOURCE_URI, new String[] { "_id" },
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                AppLog.warn(TAG, "Sony: no notification source: not sent");
                return;
            }
            ContentValues event = new ContentValues();
            // The first source row is taken as this app's source.
            event.put("sourceId", cursor.getLong(0));
            event.put("display_name", displayName);
            event.put("title", title);
            event.put("message", message);
            event.put("personal", 1);
            // Published time is in ms since the epoch.
            event.put("publishedTime", System.currentTimeMillis());
            event.put("friend_key", friendKey);
            if (photo != null) {
                event.put("profile_image_uri", photo.toString());
            }
            context.getContentResolver().insert(SONY_EVENT_URI, event);
        } catch (RuntimeException e) {
            AppLog.warn(TAG, "Sony: " + e.getMessage());
        }
    }

    private static void sendPebbleNotification(Context context, String title, String body) {
        try {
            JSONObject notification = new JSONObject();
            notification.put("title", title);
            notification.put("body", body);
            Intent intent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
            intent.putExtra("messageType", "PEBBLE_ALERT");
            intent.putExtra("sender", context.getPackageName());
            // The notification data is a JSON array holding one object with title and body.
            intent.putExtra("notificationData", new JSONArray().put(notification).toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            AppLog.error(TAG, "Pebble: " + e.getMessage());
        }
    }

    private static void sendMetaWatchNotification(Context context, String title, String text, int on, int off,
            int cycles) {
        Intent intent = new Intent("org.metawatch.manager.NOTIFICATION");
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("vibrate_on", on);
        intent.putExtra("vibrate_off", off);
        intent.putExtra("vibrate_cycles", cycles);
        context.sendBroadcast(intent);
    }

    /**
     * A PebbleKit app message to the app's watch app, which is known by a UUID named from the app's
     * package: the message id, title, subtitle, text and the vibration pattern of pref
     * accessory_pebble_vibration_pattern (0 short, 1 long, 2 double pulse).
     */
    private static void sendPebbleAppMessage(Context context, String id, String title, String subtitle, String text) {
        try {
            int pattern = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("accessory_pebble_vibration_pattern", 0);
            JSONArray data = new JSONArray();
            data.put(tuple(0, id));
            data.put(tuple(1, title));
            data.put(tuple(2, subtitle));
            data.put(tuple(3, text));
            // Key 4 is a one-byte unsigned value, the pattern 0 to 2.
            data.put(new JSONObject().put("key", 4).put("type", "uint").put("length", 1).put("value", pattern));
            Intent intent = new Intent("com.getpebble.action.app.SEND");
            // A name-based (version 3) UUID: the same package always gives the same UUID.
            intent.putExtra("uuid", UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)));
            intent.putExtra("transaction_id", -1);
            intent.putExtra("msg_data", data.toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            AppLog.error(TAG, "Pebble app: " + e.getMessage());
        }
    }

    private static JSONObject tuple(int key, String value) throws JSONException {
        // A null value is sent as "".
        String text = value != null ? value : "";
        return new JSONObject().put("key", key).put("type", "string")
                .put("length", text.getBytes(StandardCharsets.UTF_8).length + 1).put("value", text);
    }
}
