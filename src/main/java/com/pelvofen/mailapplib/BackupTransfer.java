/*
 * Serializes the app's content-provider tables into one JSON backup file on external storage and
 * restores them from such a file. Export queries accounts with their folders, and profiles with
 * their alerts and each alert's triggers and schedules. It can also add notifications and history,
 * turns every row into a JSON object of string values, and encrypts the text before writing it
 * unless a preference turns that off. Import reads the file, decrypts it when needed, checks the
 * header version, may clear the default profile data, then inserts rows parent-first so each child
 * is attached to the id the provider gave its new parent. The static prefs field is set by export
 * and importBackup and read by insertProfiles, so one of those entry points must run first.
 */
package com.pelvofen.mailapplib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupTransfer {
    final static private String TAG = BackupTransfer.class.getName();
    /**
     * Every projection is null, which makes the ContentResolver queries below return all columns,
     * so backups carry whatever columns the provider exposes.
     */
    final static private String[] accountColumns = null;
    final static private String[] profileColumns = null;
    final static private String[] alertColumns = null;
    final static private String[] triggerColumns = null;
    final static private String[] scheduleColumns = null;
    final static private String[] folderColumns = null;
    final static private String[] notificationColumns = null;
    final static private String[] historyColumns = null;
    /**
     * Default shared preferences, assigned at the start of export and importBackup; insertProfiles
     * reads it, so it is null until one of those has run.
     */
    private static SharedPreferences prefs;
    /**
     * Stops a second export from starting while one is marked running; the finally block in export
     * resets it even when building the JSON fails.
     */
    private static boolean inProgress = false;

    /**
     * The which argument is a bit mask: 2 adds accounts, 4 adds profiles, and 8 adds notifications
     * and history, while the header is always written. For example which = 6 writes the header,
     * accounts and profiles only. A call made while an export is marked in progress returns at
     * once without writing anything.
     */
    static public synchronized void export(Context context, int which) {
        if (inProgress) {
            return;
        }
        inProgress = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The backup always goes to the same path under the external storage root, so each
            // export replaces the previous file.
            String fname = Environment
                    .getExternalStorageDirectory().getAbsolutePath()
                    + "/" + AppConstants.BACKUP_FILE_NAME;

            JSONObject object = new JSONObject();
            object.put("header", headerJson());
            if ((which & 2) == 2) {
                object.put("accounts", buildAccountsJson(context));
            }
            if ((which & 4) == 4) {
                object.put("profiles", buildProfilesJson(context));
            }
            if ((which & 8) == 8) {
                object.put("notifications", buildNotificationsJson(context));
                object.put("history", buildHistoryJson(context));
            }
            // The text is written only after every selected section is built; a JSONException
            // while building skips the write.
            writeFile(context, fname, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            inProgress = false;
        }
    }

    /**
     * Returns a status code: 0 on success, 1 when a section is not a JSON array, 2 when the header
     * version is below 56, 3 when the file cannot be opened, decrypted or parsed, and 4 when the
     * version is above 56. Only the version headerJson writes passes, e.g. a file with db_version
     * 55 returns 2 before any row is touched.
     */
    static public int importBackup(Context context, Uri uri) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int result = 0;
        JSONObject jobj = readBackup(context, uri);
        if (jobj == null) {
            AppLog.d(TAG, "Transfer:loadJson object null");
            return 3;
        }

        // A backup without a header is imported without a version check. So is one whose header
        // lacks db_version, because the JSONException is only logged.
        if (jobj.has("header")) {
            try {
                JSONObject jo = jobj.getJSONObject("header");
                int v = jo.getInt("db_version");
                if (v < 56) {
                    return 2;
                } else if (v > 56) {
                    return 4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // clearDatabase removes only profiles, alerts, triggers and schedules, so accounts,
        // folders, notifications and history from the backup are added beside existing rows. With
        // any alert count other than two, nothing is cleared and imported profiles are appended.
        if (isDefaultDatabase(context)) {
            // only the two default alerts exist, replace them
            clearDatabase(context);
        }

        // Sections are inserted in this order; a section that is not an array aborts the rest, but
        // rows already inserted stay and the method reports 1.
        try {
            if (jobj.has("accounts")) {
                insertAccounts(context, jobj.getJSONArray("accounts"));
            }

            if (jobj.has("profiles")) {
                insertProfiles(context, jobj.getJSONArray("profiles"));
            }

            if (jobj.has("notifications")) {
                insertNotifications(context,
                        jobj.getJSONArray("notifications"));
            }

            if (jobj.has("history")) {
                insertHistory(context, jobj.getJSONArray("history"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = 1;
        }
        return result;
    }

    /**
     * Exports only accounts whose hidden column is 0, each with a nested folders array looked up
     * by the account's stored _id. Any exception, including one from the query, ends the loop and
     * returns the rows collected so far.
     */
    static private JSONArray buildAccountsJson(Context context) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor c = resolver.query(ProviderContract.URI__ACCOUNTS,
                accountColumns, "hidden=0",
                null, null)) {
            int idx = 0;
            for (; (c != null) && c.moveToNext(); ++idx) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);

                // The id must be read before removeTransientFields, which deletes _id together
                // with the scan and disconnect fields and the hidden flag.
                String id = values.getAsString("_id");
                removeTransientFields(values);
                JSONObject jo = valuesToJson(values);
                // add folders
                jo.put("folders", buildFoldersJson(context, id));
                returnArray.put(idx, jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Works like buildAccountsJson but over all profiles, nesting each profile's alerts instead of
     * folders.
     */
    static private JSONArray buildProfilesJson(Context context) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor c = resolver.query(ProviderContract.URI__PROFILES,
                profileColumns, null, null, null)) {
            int idx = 0;
            for (; (c != null) && c.moveToNext(); ++idx) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
                // Read before removeProfileId drops _id, because the nested alert query needs it.
                String id = values.getAsString("_id");
                removeProfileId(values);
                JSONObject jo = valuesToJson(values);
                // add alerts
                jo.put("alerts", buildAlertsJson(context, id));
                returnArray.put(idx, jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Collects the alerts whose profile_id equals the given id. Each alert gets triggers and
     * schedules looked up by its own _id, which is then left out of the exported object.
     */
    static private JSONArray buildAlertsJson(Context context, String profileId) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor cursor = resolver.query(ProviderContract.URI__ALERTS, alertColumns,
                "profile_id=?",
                new String[]{profileId}, null)) {
            int count = 0;
            while ((cursor != null) && cursor.moveToNext()) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                String id = values.getAsString("_id");
                removeAlertId(values);
                JSONObject jo = valuesToJson(values);
                // add triggers
                jo.put("triggers", buildTriggersJson(context, id));
                // add schedules
                jo.put("schedules", buildSchedulesJson(context, id));
                returnArray.put(count++, jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Trigger rows are exported with their own _id and alert_id; insertTriggers discards the first
     * and overwrites the second on import.
     */
    static private JSONArray buildTriggersJson(Context context, String alertId) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor cursor = resolver.query(ProviderContract.URI__TRIGGERS, triggerColumns,
                "alert_id=?",
                new String[]{alertId}, null)) {
            int count = 0;
            while ((cursor != null) && cursor.moveToNext()) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                returnArray.put(count++, valuesToJson(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Schedule rows are handled like triggers: exported with all columns, then given a new
     * alert_id and no _id on import.
     */
    static private JSONArray buildSchedulesJson(Context context, String alertId) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor cursor = resolver.query(ProviderContract.URI__SCHEDULES, scheduleColumns,
                "alert_id=?",
                new String[]{alertId}, null)) {
            int count = 0;
            while ((cursor != null) && cursor.moveToNext()) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                returnArray.put(count++, valuesToJson(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Notification and history rows have no nested children and are written with all columns,
     * including _id, which the insert methods remove.
     */
    static private JSONArray buildNotificationsJson(Context context) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor c = resolver.query(ProviderContract.URI__NOTIFICATIONS,
                notificationColumns, null, null, null)) {
            int idx = 0;
            for (; (c != null) && c.moveToNext(); ++idx) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
                returnArray.put(idx, valuesToJson(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    static private JSONArray buildHistoryJson(Context context) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor c = resolver.query(ProviderContract.URI__HISTORY, historyColumns,
                null, null, null)) {
            int idx = 0;
            for (; (c != null) && c.moveToNext(); ++idx) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
                returnArray.put(idx, valuesToJson(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Both removers drop only _id, so any id needed for a nested query must be read before calling
     * them.
     */
    static private void removeProfileId(ContentValues values) {
        values.remove("_id");
    }

    static private void removeAlertId(ContentValues values) {
        values.remove("_id");
    }

    /**
     * The nested alerts array is taken out before the object becomes ContentValues, because every
     * remaining key is written as a column. A profile without an alerts key throws, is logged and
     * skipped, and the loop goes on with the next one.
     */
    static private void insertProfiles(Context context, JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                JSONArray jsonAlerts = jobj.getJSONArray("alerts");
                jobj.remove("alerts");
                jobj.remove("_id");
                final ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__PROFILES, values);
                if (u != null) {
                    // The returned URI ends with the new row id, e.g. a URI ending in /7 gives
                    // "7", which becomes the parent id for this profile's alerts.
                    String id = u.getLastPathSegment();
                    // Sets the active profile only when none is stored. After clearDatabase none
                    // is stored, so the first profile inserted becomes active.
                    if (prefs.getInt("active_profile_id", -1) == -1) {
                        prefs.edit()
                                .putInt("active_profile_id",
                                        Integer.parseInt(id)).apply();
                    }
                    insertAlerts(context, id, jsonAlerts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each alert is attached to the newly inserted profile by overwriting profile_id. Its old _id
     * is dropped so the provider assigns a fresh one, and its triggers and schedules are split off
     * before the remaining keys become columns.
     */
    static private void insertAlerts(Context context, String profileId,
                                     JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                jobj.put("profile_id", profileId);
                jobj.remove("_id");
                JSONArray jsonTriggers = jobj.getJSONArray("triggers");
                JSONArray jsonSchedules = jobj.getJSONArray("schedules");
                jobj.remove("triggers");
                jobj.remove("schedules");
                final ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__ALERTS, values);
                // When the insert returns no URI there is no alert id to attach children to, so
                // its triggers and schedules are skipped.
                boolean success = true;
                if (u == null) {
                    success = false;
                    Log.e(TAG, "insert failed: " + values);
                }

                if (success) {
                    String alertId = u.getLastPathSegment();
                    insertTriggers(context, Integer.parseInt(alertId),
                            jsonTriggers);
                    insertSchedules(context, Integer.parseInt(alertId),
                            jsonSchedules);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * put replaces any exported alert_id with the new alert's id; a failed insert is logged and
     * the loop continues with the next trigger.
     */
    static private void insertTriggers(Context context, int alertId,
                                       JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                jobj.remove("_id");
                jobj.put("alert_id", alertId);
                final ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__TRIGGERS, values);
                if (u == null) {
                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as insertTriggers, for the schedules table.
     */
    static private void insertSchedules(Context context, int alertId,
                                        JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                jobj.remove("_id");
                jobj.put("alert_id", alertId);
                final ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__SCHEDULES, values);
                if (u == null) {
                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors insertProfiles for accounts: folders are detached, _id is removed, and the new
     * account id from the returned URI is passed to insertFolders. A failed account insert skips
     * its folders.
     */
    static private void insertAccounts(Context context, JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                JSONArray jsonFolders = jobj.getJSONArray("folders");
                jobj.remove("folders");
                jobj.remove("_id");
                final ContentValues values = jsonToValues(jobj);
                jobj.put("hidden", 0);
                Uri u = resolver.insert(ProviderContract.URI__ACCOUNTS, values);
                if (u != null) {
                    String accountId = u.getLastPathSegment();
                    insertFolders(context, accountId, jsonFolders);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folders are selected by the account's stored id and exported with every column, including
     * _id and account_id.
     */
    static private JSONArray buildFoldersJson(Context context, String accountId) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray returnArray = new JSONArray();

        final ContentValues values = new ContentValues();
        try (Cursor c = resolver.query(ProviderContract.URI__FOLDERS, folderColumns,
                "account_id=?",
                new String[]{accountId}, null)) {
            int idx = 0;
            for (; (c != null) && c.moveToNext(); ++idx) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
                returnArray.put(idx, valuesToJson(values));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    static private void insertFolders(Context context, String accountId,
                                      JSONArray array) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < array.length(); ++j) {
            try {
                JSONObject jobj = array.getJSONObject(j);
                jobj.remove("_id");
                final ContentValues values = jsonToValues(jobj);
                // Applied after jsonToValues, so it replaces the exported account_id with the id
                // of the account just inserted.
                values.put("account_id", accountId);
                Uri u = resolver.insert(ProviderContract.URI__FOLDERS, values);
                if (u == null) {
                    Log.e(TAG, "insert failed: " + values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notifications and history are inserted flat, without remapping any parent id; failures are
     * logged at debug level and skipped.
     */
    static private void insertNotifications(Context context,
                                            JSONArray notifications) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < notifications.length(); ++j) {
            try {
                JSONObject jobj = notifications.getJSONObject(j);
                jobj.remove("_id");
                ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__NOTIFICATIONS,
                        values);
                if (u == null) {
                    Log.d(TAG, "insert failed " + values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static private void insertHistory(Context context, JSONArray history) {
        ContentResolver resolver = context.getContentResolver();
        for (int j = 0; j < history.length(); ++j) {
            try {
                JSONObject jobj = history.getJSONObject(j);
                jobj.remove("_id");
                ContentValues values = jsonToValues(jobj);
                Uri u = resolver.insert(ProviderContract.URI__HISTORY, values);
                if (u == null) {
                    Log.d(TAG, "insert failed " + values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops runtime state columns, the hidden flag and _id, so these never appear in an exported
     * account.
     */
    static private void removeTransientFields(ContentValues values) {
        values.remove("lastScanTime");
        values.remove("disconnects");
        values.remove("shownDisconnects");
        values.remove("hidden");
        values.remove("_id");
    }

    /**
     * Encrypts the text with CredentialCipher unless the transfer_disable_encryption preference is
     * true. readBackup uses the same passphrase string, so the two must match for an encrypted
     * file to be read back. Any exception is only logged and can leave an empty file behind, and
     * the stream is closed in finally.
     */
    static private void writeFile(Context context, String fname, String data) {
        File file = new File(fname);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "error cannot delete existing file");
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            String str = new String(data.getBytes());
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (!prefs.getBoolean("transfer_disable_encryption", false)) {
                str = CredentialCipher.encrypt(context,
                        "BACKUP_PASSPHRASE_PLACEHOLDER", str);
                fos.write(str.getBytes());
            } else {
                fos.write(str.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the parsed backup, or null on any failure, which importBackup reports as 3. The URI
     * is first opened through the content resolver; if that fails, the text after the first
     * encoded colon is tried as a file path.
     */
    static private JSONObject readBackup(Context context, Uri uri) {
        InputStream stream = null;
        try {
            try {
                stream = context.getApplicationContext()
                        .getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException fnf) {
                try {
                    // fall back to the file path after the encoded ':'
                    String[] array = uri.toString().split("%3A");
                    // With no encoded colon the stream stays null, and readStream then throws,
                    // which the generic catch turns into null.
                    if (array.length >= 2) {
                        uri = Uri.parse(ContentResolver.SCHEME_FILE
                                + "://" + array[1]);
                        stream = context.getApplicationContext()
                                .getContentResolver().openInputStream(uri);
                    }
                } catch (FileNotFoundException e) {
                    return null;
                }
            }

            String dataStr = readStream(stream);
            if (!dataStr.contains("db_version")) {
                // plain backups contain the header key, others are encrypted
                dataStr = CredentialCipher.decrypt(context,
                        "BACKUP_PASSPHRASE_PLACEHOLDER", dataStr);
            }
            // A failed decryption, or text that is not a JSON object, falls into one of the
            // catches below, and every one of them returns null.
            return new JSONObject(dataStr);
        } catch (JSONException e) {
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8, one char at a time. The stream is not closed here;
     * readBackup closes it in its finally block.
     */
    static private String readStream(InputStream is) throws IOException {
        if (is == null) {
            throw new IllegalArgumentException("was passed a null stream");
        }

        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        int ch = -1;

        while ((ch = reader.read()) >= 0) {
            sb.append((char) ch);
        }

        return sb.toString();
    }

    /**
     * Every value is stored in its string form whatever its column type, e.g. an integer 5 becomes
     * "5". org.json's put removes the key when the value is null, so null columns are left out of
     * the object.
     */
    static private JSONObject valuesToJson(final ContentValues values) {
        Set<Map.Entry<String, Object>> entrySet = values.valueSet();
        JSONObject returnObj = new JSONObject();

        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            try {
                returnObj.put(key, values.getAsString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnObj;
    }

    /**
     * Reverse of valuesToJson: every JSON value is read with getString and put as a string, so
     * numbers come back as text, e.g. 5 becomes "5". Nested arrays must be removed first or they
     * would be stored as their JSON text.
     */
    static private ContentValues jsonToValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        String key = null;

        while (keys.hasNext()) {
            key = keys.next();
            try {
                String v = jsonObject.getString(key);
                values.put(key, v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * This version must equal the only one importBackup accepts; both use 56.
     */
    static private JSONObject headerJson() {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("db_version", 56);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    static public boolean isAutoBackupEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return prefs.getBoolean(
                "transfer_auto_backup", false);
    }

    /**
     * The backup is due once 48 hours (172,800,000 ms, which fits in an int) have passed since the
     * stored time. With no stored time the default 0 makes it due at once; a last backup at t is
     * due again from t + 172,800,000.
     */
    static public boolean isAutoBackupDue(Context context) {
        long nowInMillis = System.currentTimeMillis();
        long twoDaysInMillis = 48 * 60 * 60 * 1000; // 48 hours
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        long lastBackupTime = prefs.getLong(
                "transfer_last_auto_backup_time", 0);

        if (lastBackupTime + twoDaysInMillis <= nowInMillis) {
            return true;
        }

        return false;
    }

    /**
     * The backup time is stored before exporting, so the next isAutoBackupDue check waits 48 hours
     * even when the export fails or is skipped because another one is running. Mask 6 exports
     * accounts and profiles, leaving out notifications and history.
     */
    static public void runAutoBackupAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);

                long nowInMillis = System.currentTimeMillis();
                prefs.edit()
                        .putLong(
                                "transfer_last_auto_backup_time",
                                nowInMillis).apply();
                export(context, 6);
            }
        });

        thread.start();
    }

    /**
     * True only when the alerts table holds exactly two rows; a null cursor counts as not default.
     */
    static private boolean isDefaultDatabase(Context context) {
        try (Cursor c = context.getContentResolver().query(ProviderContract.URI__ALERTS,
                null, null, null, null)) {
            if ((c != null) && (c.getCount() == 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every profile, alert, trigger and schedule and resets active_profile_id to -1, which
     * lets insertProfiles make the first imported profile active.
     */
    static private void clearDatabase(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ProviderContract.URI__PROFILES, null, null);
        resolver.delete(ProviderContract.URI__ALERTS, null, null);
        resolver.delete(ProviderContract.URI__TRIGGERS, null, null);
        resolver.delete(ProviderContract.URI__SCHEDULES, null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("active_profile_id", -1).apply();
    }
}
