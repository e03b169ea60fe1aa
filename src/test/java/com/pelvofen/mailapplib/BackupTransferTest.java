package com.pelvofen.mailapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.provider.ProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTransferTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Arguments are column, value pairs. An odd count throws on the last key.
     */
    private String insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        // The last path segment is the new row id. A failed insert returns null and fails the test
        // here.
        return resolver.insert(uri, values).getLastPathSegment();
    }

    /**
     * The cursor is moved to the first row so callers can read columns at once. An empty result
     * makes those reads fail.
     */
    private Cursor query(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void settingsExportedAreImportedIntoAFreshDatabase() throws Exception {
        // lastScanTime is set to 99 so the import can be shown to reset it.
        String account = insert(ProviderContract.URI__ACCOUNTS, "description", "Work", "host", "127.0.0.1",
                "lastScanTime", "99");
        insert(ProviderContract.URI__FOLDERS, "account_id", account, "name", "INBOX");
        insert(ProviderContract.URI__TRIGGERS, "alert_id", "1", "triggerType", "0", "triggerValue", "urgent");
        insert(ProviderContract.URI__SCHEDULES, "alert_id", "1", "startHour", "8", "startMin", "0",
                "endHour", "18", "endMin", "0", "days", "127");
        insert(ProviderContract.URI__NOTIFICATIONS, "replyTo", "a@127.0.0.1", "type", "0");
        insert(ProviderContract.URI__HISTORY, "sender", "a@127.0.0.1", "type", "128");

        // export writes the file to the root of external storage, which may not exist yet in the
        // test environment.
        Environment.getExternalStorageDirectory().mkdirs();
        // The flags combine to 14. Flag 2 alone, as in reimportAccounts, already brings back
        // accounts with their folders.
        BackupTransfer.export(context, 2 | 4 | 8);
        File file = new File(Environment.getExternalStorageDirectory(), AppConstants.BACKUP_FILE_NAME);
        // encrypted unless the user turned that off
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("db_version"));

        // a fresh install: only the defaults are left
        resolver.delete(ProviderContract.URI__ACCOUNTS, null, null);
        resolver.delete(ProviderContract.URI__FOLDERS, null, null);
        resolver.delete(ProviderContract.URI__TRIGGERS, null, null);
        resolver.delete(ProviderContract.URI__SCHEDULES, null, null);
        resolver.delete(ProviderContract.URI__NOTIFICATIONS, null, null);
        resolver.delete(ProviderContract.URI__HISTORY, null, null);

        // importBackup returns 0 on success.
        assertEquals(0, BackupTransfer.importBackup(context, Uri.fromFile(file)));

        // the defaults were replaced by the backup's profile and its two alerts
        int profile = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", -1);
        // The active profile preference must name the single profile row.
        try (Cursor c = query(ProviderContract.URI__PROFILES, null)) {
            assertEquals(1, c.getCount());
            assertEquals(profile, c.getInt(c.getColumnIndex("_id")));
        }
        try (Cursor c = query(ProviderContract.URI__ALERTS, "profile_id=? AND messageType=0",
                Integer.toString(profile))) {
            // Trigger and schedule must be linked to this alert's id after import, not to the "1"
            // they were inserted with.
            String alert = c.getString(c.getColumnIndex("_id"));
            try (Cursor t = query(ProviderContract.URI__TRIGGERS, "alert_id=?", alert)) {
                assertEquals("urgent", t.getString(t.getColumnIndex("triggerValue")));
            }
            try (Cursor s = query(ProviderContract.URI__SCHEDULES, "alert_id=?", alert)) {
                assertEquals(127, s.getInt(s.getColumnIndex("days")));
            }
        }
        // The profile's alerts number exactly two.
        assertEquals(2, query(ProviderContract.URI__ALERTS, null).getCount());
        // the account comes back visible, without its scan state, with its folder
        try (Cursor c = query(ProviderContract.URI__ACCOUNTS, "hidden=0")) {
            assertEquals("127.0.0.1", c.getString(c.getColumnIndex("host")));
            // lastScanTime comes back as 0, not the 99 that was exported.
            assertEquals(0, c.getLong(c.getColumnIndex("lastScanTime")));
            try (Cursor f = query(ProviderContract.URI__FOLDERS, "account_id=?", c.getString(c.getColumnIndex("_id")))) {
                assertEquals("INBOX", f.getString(f.getColumnIndex("name")));
            }
        }
        // Exactly one row each, so the import adds no duplicates.
        assertEquals(1, query(ProviderContract.URI__NOTIFICATIONS, "replyTo=?", "a@127.0.0.1").getCount());
        assertEquals(1, query(ProviderContract.URI__HISTORY, "type=128").getCount());
    }

    /** Exports the accounts, deletes them and imports the backup */
    private void reimportAccounts() throws Exception {
        Environment.getExternalStorageDirectory().mkdirs();
        BackupTransfer.export(context, 2);
        resolver.delete(ProviderContract.URI__ACCOUNTS, null, null);
        File file = new File(Environment.getExternalStorageDirectory(), AppConstants.BACKUP_FILE_NAME);
        assertEquals(0, BackupTransfer.importBackup(context, Uri.fromFile(file)));
    }

    @Test
    public void aPlainBackupKeepsAccentedText() throws Exception {
        // apply writes to disk later, but the in-memory value is set at once, so export sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("transfer_disable_encryption", true).apply();
        // The non-ASCII character checks that the unencrypted file keeps its text encoding through
        // the round trip.
        insert(ProviderContract.URI__ACCOUNTS, "description", "Büro", "host", "127.0.0.1");
        reimportAccounts();
        try (Cursor c = query(ProviderContract.URI__ACCOUNTS, null)) {
            assertEquals("Büro", c.getString(c.getColumnIndex("description")));
        }
    }

    @Test
    public void accountsImportWithTheirFoldersBesideFoldersAlreadyThere() throws Exception {
        String account = insert(ProviderContract.URI__ACCOUNTS, "description", "Home", "host", "127.0.0.1");
        insert(ProviderContract.URI__FOLDERS, "account_id", account, "name", "INBOX");
        reimportAccounts();
        try (Cursor c = query(ProviderContract.URI__ACCOUNTS, null)) {
            // Exactly one INBOX must belong to the re-imported account: neither lost nor
            // duplicated.
            assertEquals(1, query(ProviderContract.URI__FOLDERS, "account_id=? AND name='INBOX'",
                    c.getString(c.getColumnIndex("_id"))).getCount());
        }
    }
}
