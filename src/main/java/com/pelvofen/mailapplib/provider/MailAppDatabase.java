package com.pelvofen.mailapplib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

/**
 * The app's database: the tables behind ProviderUris, ProviderContract and AlertProfile, and the
 * rows a fresh install starts with (the default profile, its email and SMS alerts, and the
 * vibrations that the alerts and the accessory commands name).
 */
class MailAppDatabase extends SQLiteOpenHelper {
    // The backup header carries the same number (BackupTransfer)
    static final int DATABASE_VERSION = 56;
    /**
     * Schema and seed rows are written only when this file does not exist yet.
     */
    private static final String DATABASE_NAME = "mailapp.db";

    /**
     * Order matters: the two views select from triggers, so they must come after it. Every table
     * and view name must also be in MailAppProvider.TABLES, or URIs naming it are rejected.
     * Columns are reached by name through ContentValues keys and selections, so renaming one means
     * changing every key that names it.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,"
                + " hidden INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0,"
                + " serverType INTEGER NOT NULL DEFAULT 0, host TEXT, userName TEXT, password TEXT,"
                + " emailAddress TEXT, domain TEXT, serviceUrl TEXT, use_tls INTEGER NOT NULL DEFAULT 0,"
                + " accept_all_certs INTEGER NOT NULL DEFAULT 0, accept_all_certs2 INTEGER NOT NULL DEFAULT 0,"
                + " disable_auth_plain INTEGER NOT NULL DEFAULT 0, disable_auth_ntlm INTEGER NOT NULL DEFAULT 0,"
                + " use_password INTEGER NOT NULL DEFAULT 0, smtp_host TEXT, smtp_port TEXT,"
                + " archiveFolderName TEXT, clientPackageName TEXT, icon INTEGER NOT NULL DEFAULT -1,"
                + " lastScanTime INTEGER NOT NULL DEFAULT 0, disconnects INTEGER NOT NULL DEFAULT 0,"
                + " shownDisconnects INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, name TEXT)",
        "CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, name TEXT,"
                + " messageType INTEGER NOT NULL DEFAULT 0, fireOrder INTEGER NOT NULL DEFAULT 0,"
                + " enabled INTEGER NOT NULL DEFAULT 1, trigger_mode INTEGER NOT NULL DEFAULT 0,"
                + " isSpam INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0,"
                + " overrideNotifications INTEGER NOT NULL DEFAULT 0, showSystemTray INTEGER NOT NULL DEFAULT 0,"
                + " showPopup INTEGER NOT NULL DEFAULT 0, showAccessory INTEGER NOT NULL DEFAULT 0,"
                + " soundType INTEGER NOT NULL DEFAULT 0, soundFile TEXT, displayName TEXT,"
                + " volume INTEGER NOT NULL DEFAULT -1, overrideSilent INTEGER NOT NULL DEFAULT 0,"
                + " overrideVolume INTEGER NOT NULL DEFAULT -1, overrideDowntime INTEGER NOT NULL DEFAULT 0,"
                + " vibrateId TEXT, vibrateOnSound INTEGER NOT NULL DEFAULT 0,"
                + " accessoryVibrateId TEXT, accessoryIsVibrate INTEGER NOT NULL DEFAULT 0,"
                + " repeat INTEGER NOT NULL DEFAULT 0, repeatCount INTEGER NOT NULL DEFAULT 0,"
                + " repeatInterval INTEGER NOT NULL DEFAULT -1,"
                + " auto_respond INTEGER NOT NULL DEFAULT 0, auto_response TEXT,"
                + " ttsOn INTEGER NOT NULL DEFAULT 0, ttsSpeed INTEGER NOT NULL DEFAULT 100,"
                + " ttsPauses INTEGER NOT NULL DEFAULT 0, ttsPitch INTEGER NOT NULL DEFAULT 100, ttsBefore TEXT,"
                + " ttsReadSender INTEGER NOT NULL DEFAULT 1, ttsPreSender TEXT,"
                + " ttsReadSubject INTEGER NOT NULL DEFAULT 1, ttsPreSubjecct TEXT,"
                + " ttsReadBody INTEGER NOT NULL DEFAULT 0, ttsPreBody TEXT,"
                + " ttsBodyN INTEGER NOT NULL DEFAULT -1, ttsAfter TEXT)",
        "CREATE TABLE triggers (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER,"
                + " fireOrder INTEGER NOT NULL DEFAULT 0, triggerType INTEGER, triggerValue TEXT)",
        "CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER,"
                + " fireOrder INTEGER NOT NULL DEFAULT 0, startHour INTEGER, startMin INTEGER,"
                + " endHour INTEGER, endMin INTEGER, days INTEGER)",
        // The sender and keyword triggers of an alert
        "CREATE VIEW alert_senders AS SELECT * FROM triggers WHERE triggerType=1",
        "CREATE VIEW alert_keywords AS SELECT * FROM triggers WHERE triggerType IN (8, 10)",
        "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileName TEXT,"
                + " accountId INTEGER NOT NULL DEFAULT -1, date INTEGER, type INTEGER NOT NULL DEFAULT 0,"
                + " senderName TEXT, replyTo TEXT, data2 TEXT, data3 TEXT, data4 TEXT, body TEXT,"
                + " accessoryBody TEXT, folder TEXT, msgId TEXT, changeKey TEXT,"
                + " remoteId INTEGER NOT NULL DEFAULT 0, spam_status INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE recipients (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER,"
                + " address TEXT, cc INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE spam_results (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER,"
                + " status INTEGER, confidence REAL, reason INTEGER, date INTEGER)",
        "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, profile TEXT,"
                + " alert_name TEXT, sender TEXT, subject TEXT, type INTEGER NOT NULL DEFAULT 0,"
                + " overrode_silent INTEGER NOT NULL DEFAULT 0, notification_id INTEGER NOT NULL DEFAULT -1)",
        "CREATE TABLE responses (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER,"
                + " subject TEXT, response_date INTEGER)",
        "CREATE TABLE vibrations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT,"
                + " repeat_index INTEGER NOT NULL DEFAULT -1, user_created INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE network (_id INTEGER PRIMARY KEY AUTOINCREMENT, triggerType INTEGER NOT NULL DEFAULT 0,"
                + " triggerLevel INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1,"
                + " triggered INTEGER NOT NULL DEFAULT 0, overrideNotifications INTEGER NOT NULL DEFAULT 0,"
                + " showSystemTray INTEGER NOT NULL DEFAULT 0, showPopup INTEGER NOT NULL DEFAULT 0,"
                + " showAccessory INTEGER NOT NULL DEFAULT 0, soundType INTEGER NOT NULL DEFAULT 0,"
                + " soundFile TEXT, displayName TEXT, overrideSilent INTEGER NOT NULL DEFAULT 0,"
                + " overrideVolume INTEGER NOT NULL DEFAULT -1, vibrateId TEXT,"
                + " vibrateOnSound INTEGER NOT NULL DEFAULT 0)",
        // Messages the app appended itself, which the scanner passes over
        "CREATE TABLE ignored (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, folder TEXT,"
                + " msgId TEXT, fromAddress TEXT, subject TEXT)",
    };

    /**
     * A schema change here needs a higher DATABASE_VERSION and matching steps in onUpgrade.
     * Installs that already have the file never run onCreate again.
     */
    MailAppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside one transaction, so a statement that throws rolls
        // back the whole create.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }

        ContentValues values = new ContentValues();
        // Both seeded alerts set profile_id 1, so this row must keep _id 1.
        values.put("_id", 1);
        values.put("name", "Default");
        db.insert("profiles", null, values);

        // 1 is the alerts' own pattern (the generic one the notifier falls back on); 2 and 4 are
        // the defaults of the command success and failure prefs
        insertVibration(db, 1, "Default", "0,300");
        insertVibration(db, 2, "Success", "0,100,100,100");
        insertVibration(db, 4, "Failure", "0,600");

        // _id 1, the email alert, is also the accessory row (data.AppConstants.ACCESSORIES_URI)
        insertAlert(db, 1, "Email", 0);
        insertAlert(db, 2, "SMS", 1);
    }

    private static void insertVibration(SQLiteDatabase db, int id, String name, String pattern) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("pattern", pattern);
        db.insert("vibrations", null, values);
    }

    /**
     * Only the columns that differ from the schema defaults are set. Volume (-1), ttsSpeed (100)
     * and the rest come from the CREATE TABLE. vibrateId is stored as text, and the "_id=?" lookup
     * compares it against the INTEGER key.
     */
    private static void insertAlert(SQLiteDatabase db, int id, String name, int messageType) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("profile_id", 1);
        values.put("name", name);
        values.put("messageType", messageType);
        values.put("showSystemTray", 1);
        values.put("showAccessory", 1);
        values.put("soundType", 64);
        values.put("soundFile", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        values.put("displayName", "Default");
        values.put("vibrateId", "1");
        values.put("vibrateOnSound", 1);
        values.put("accessoryVibrateId", "1");
        values.put("accessoryIsVibrate", 1);
        db.insert("alerts", null, values);
    }

    /**
     * Left empty, a higher DATABASE_VERSION would keep the old tables on upgraded devices while
     * fresh installs get the new schema. A lower version makes SQLiteOpenHelper's default
     * onDowngrade throw.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 56 is the first version this build writes; there is nothing older to carry over
    }
}
