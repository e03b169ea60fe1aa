package com.pelvofen.mailapplib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.pelvofen.mailapplib.data.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MailAppProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Takes name and value pairs in turn, and every value is put as a string. An odd count throws
     * on the missing value.
     */
    private int insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        Uri result = resolver.insert(uri, values);
        // The new row's URI is the table URI plus the new id; stripping the last segment must give
        // back the table URI.
        assertEquals(uri, Uri.parse(result.toString().substring(0, result.toString().lastIndexOf('/'))));
        return Integer.parseInt(result.getLastPathSegment());
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void freshInstallHoldsTheDefaultRows() {
        // A fresh database is seeded with profile 1, named "Default".
        assertEquals("Default", AlertProfile.ProfileStore.getProfileName(context, "1"));
        // the email and the SMS alert of profile 1, as AlertManager selects them
        for (int type = 0; type <= 1; type++) {
            try (Cursor c = resolver.query(AlertProfile.ALERTS_CONTENT_URI, null,
                    "profile_id=? AND messageType=" + type, new String[]{"1"}, "fireOrder DESC")) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals(1, c.getInt(c.getColumnIndex("enabled")));
            }
        }
        // A fresh install holds exactly these two alerts.
        assertEquals(2, count(ProviderContract.URI__ALERTS, null));
        // the accessory row and the vibration it names
        try (Cursor c = resolver.query(AppConstants.ACCESSORIES_URI, null, "_id=?", new String[]{"1"}, null)) {
            c.moveToFirst();
            String vibrateId = c.getString(c.getColumnIndex("accessoryVibrateId"));
            assertEquals(1, count(AppConstants.VIBRATIONS_URI, "_id=?", vibrateId));
        }
        // the command success and failure vibrations; an unknown id gives an empty row
        assertNotNull(ProviderUris.VibrationStore.getVibration(context, "2").getAsString("pattern"));
        // A repeat_index of -1 means the vibration does not repeat.
        assertEquals(-1, (int) ProviderUris.Vibrations.find(context, "4").getAsInteger("repeat_index"));
        assertEquals(0, ProviderUris.VibrationStore.getVibration(context, "99").size());
        // Both an unknown id and a null id give empty values, not null.
        assertEquals(0, ProviderUris.VibrationStore.getVibration(context, null).size());
    }

    @Test
    public void rowsAreWrittenReadBackAndDeleted() {
        int account = insert(ProviderUris.ACCOUNTS_URI, "description", "Work", "type", 7, "serverType", 1);
        // A hidden account is not counted, so two inserts give a count of 1.
        insert(ProviderUris.ACCOUNTS_URI, "description", "Hidden", "hidden", 1);
        insert(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id", account, "name", "INBOX");
        assertEquals(1, ProviderUris.AccountCounter.getCount(context));
        // An account stored without an icon reads back as -1.
        assertEquals(-1, (int) ProviderUris.AccountCounter.get(context, account).getAsInteger("icon"));
        // An unknown account gives empty values, not null.
        assertEquals(0, ProviderUris.AccountCounter.getAccountValues(context, 999).size());

        // With fireOrder 5 this alert comes first under "fireOrder DESC", ahead of the seeded
        // email alert.
        int alert = insert(AlertProfile.ALERTS_CONTENT_URI, "profile_id", 1, "name", "Boss", "messageType", 0,
                "fireOrder", 5);
        // A type 1 trigger is listed as a sender of the alert and not as a keyword.
        insert(AlertProfile.TRIGGERS_CONTENT_URI, "alert_id", alert, "triggerType", 1, "triggerValue", "boss@x");
        insert(AlertProfile.SCHEDULES_CONTENT_URI, "alert_id", alert, "startHour", 8, "startMin", 0,
                "endHour", 17, "endMin", 30, "days", 31);
        try (Cursor c = resolver.query(AlertProfile.ALERTS_CONTENT_URI, null, "profile_id=? AND messageType=0",
                new String[]{"1"}, "fireOrder DESC")) {
            c.moveToFirst();
            assertEquals(alert, c.getInt(c.getColumnIndex("_id")));
        }
        assertEquals(1, count(AlertProfile.TRIGGERS_CONTENT_URI, "alert_id=?", Integer.toString(alert)));
        assertEquals(1, count(ProviderUris.ALERT_SENDERS_URI, "alert_id=?", Integer.toString(alert)));
        assertEquals(0, count(ProviderUris.ALERT_KEYWORDS_URI, "alert_id=?", Integer.toString(alert)));
        try (Cursor c = resolver.query(AlertProfile.SCHEDULES_CONTENT_URI, null, "alert_id=?",
                new String[]{Integer.toString(alert)}, "fireOrder DESC")) {
            c.moveToFirst();
            assertEquals(31, c.getInt(c.getColumnIndex("days")));
        }

        int message = insert(AlertProfile.MESSAGES_CONTENT_URI, "accountId", account, "replyTo", "boss@x",
                "type", 0, "date", System.currentTimeMillis());
        // The history row names the message through notification_id.
        int history = insert(ProviderUris.HISTORY_URI, "date", 1, "profile", "Default", "type", 128,
                "notification_id", message);
        assertEquals("boss@x", ProviderUris.NotificationInfo.get(context, message).getAsString("replyTo"));
        // Only one message exists, so one row is listed.
        try (Cursor c = resolver.query(ProviderUris.NOTIFICATION_INFO_URI, null, "_id>=?",
                new String[]{"0"}, "_id DESC")) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver.query(ProviderUris.HISTORY_URI, null, null, null, "date DESC")) {
            c.moveToFirst();
            assertEquals(message, c.getInt(c.getColumnIndex("notification_id")));
        }

        // Each delete returns the number of rows removed.
        assertEquals(1, resolver.delete(ProviderUris.HISTORY_URI, "_id=?", new String[]{Integer.toString(history)}));
        assertEquals(1, resolver.delete(ProviderUris.MESSAGES_URI, "_id=?", new String[]{Integer.toString(message)}));
        assertEquals(1, resolver.delete(ProviderUris.ACCOUNTS_URI, "_id=?", new String[]{Integer.toString(account)}));
        assertEquals(1, resolver.delete(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?",
                new String[]{Integer.toString(account)}));
        // A deleted message gives null, unlike the empty values of an unknown vibration.
        assertNull(ProviderUris.NotificationInfo.get(context, message));
        // The only visible account is gone.
        assertEquals(0, ProviderUris.AccountCounter.countAccounts(context));
    }

    @Test
    public void blankSelectionWithAnIdIsNotReadAsAnId() {
        // the blank selection is passed on as written, so the id argument has nothing to bind to
        // and the query throws
        try {
            resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "", new String[]{"1"}, null).close();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void changesReachTheObserversOfAQuery() {
        // An array, so the anonymous observer can set the flag.
        final boolean[] changed = new boolean[1];
        try (Cursor c = resolver.query(ProviderUris.HISTORY_URI, null, null, null, "date DESC")) {
            c.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            insert(ProviderUris.HISTORY_URI, "date", 1);
            // Runs any change notification that was posted, before the flag is checked.
            ShadowLooper.idleMainLooper();
            assertTrue(changed[0]);
        }
    }

    @Test
    public void spamVerdictsKeepTheSpamLabel() {
        int message = insert(ProviderUris.MESSAGES_URI, "type", 0);
        String id = Integer.toString(message);
        // a blacklisted sender: AlertHandler labels the message, then records the verdict
        ProviderUris.SpamResults.updateStatus(context, id, 4);
        // The verdict goes to the spam results and leaves the message's spam_status at 4.
        ProviderUris.SpamResults.record(context, id, 1, 1.0, 3);
        assertEquals(4, (int) ProviderUris.NotificationInfo.get(context, message).getAsInteger("spam_status"));
        ContentValues verdict = ProviderUris.queryRow(context, ProviderUris.SPAM_RESULTS_URI, "message_id=?", id);
        assertEquals(1, (int) verdict.getAsInteger("status"));
        assertEquals(3, (int) verdict.getAsInteger("reason"));
    }
}
