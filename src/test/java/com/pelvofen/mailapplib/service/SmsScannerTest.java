package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.provider.AlertProfile;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() {
        // the player and the alert handler outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
    }

    /**
     * Sorted by _id and moved to the last row, so the reads below see the newest row. The caller
     * closes the cursor.
     */
    private Cursor query(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, "_id");
        c.moveToLast();
        return c;
    }

    @Test
    public void anSmsAlertsThroughTheSmsAlerts() {
        // the default SMS alert, only for senders whose number holds 555 1234
        ContentValues trigger = new ContentValues();
        trigger.put("alert_id", 2);
        trigger.put("triggerType", 1);
        trigger.put("triggerValue", "555-1234");
        context.getContentResolver().insert(AlertProfile.TRIGGERS_CONTENT_URI, trigger);

        // This number does not hold 555 1234, so no message row may be stored for it.
        new SmsScanner().scan(context, "+1 (800) 555-0000", "Win a prize");
        try (Cursor c = query(ProviderUris.MESSAGES_URI)) {
            assertEquals(0, c.getCount());
        }

        // The trigger has a dash and this number has none. A match here shows the comparison
        // ignores the punctuation.
        new SmsScanner().scan(context, "+18005551234", "Call me back");
        try (Cursor c = query(ProviderUris.MESSAGES_URI)) {
            assertEquals(1, c.getCount());
            assertEquals(1, c.getInt(c.getColumnIndex("type")));
            assertEquals("+18005551234", c.getString(c.getColumnIndex("replyTo")));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The title is the sender number exactly as received, not reformatted.
        assertEquals("+18005551234", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        try (Cursor c = query(ProviderUris.HISTORY_URI)) {
            assertEquals(1, c.getCount());
            assertEquals("SMS", c.getString(c.getColumnIndex("alert_name")));
            assertEquals("+18005551234", c.getString(c.getColumnIndex("sender")));
        }
    }

    @Test
    public void aSenderNameDoesNotMatchEveryNumber() {
        // the default SMS alert, only for the sender named Bob
        ContentValues trigger = new ContentValues();
        trigger.put("alert_id", 2);
        trigger.put("triggerType", 1);
        trigger.put("triggerValue", "Bob");
        context.getContentResolver().insert(AlertProfile.TRIGGERS_CONTENT_URI, trigger);

        // Bob holds no digits. Comparing only its digits must not make it match every number.
        new SmsScanner().scan(context, "+18005551234", "Call me back");
        try (Cursor c = query(ProviderUris.MESSAGES_URI)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anSmsAlertsWhileAttachmentsAreBlocked() {
        // an SMS has no mail message, so it has no attachments to block
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("spam_block_attachments", true).commit();
        // No trigger is inserted here, so the default SMS alert fires for any sender.
        new SmsScanner().scan(context, "+18005551234", "Call me back");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
