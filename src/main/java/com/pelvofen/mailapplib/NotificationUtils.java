/*
 * Provides static helpers for a mail-and-SMS alert app. They decide whether an alert may vibrate,
 * pop up, use the system tray or an accessory, and they act on a stored notification event by
 * replying, marking it read, archiving, moving or deleting its message. Event and account rows
 * come from the app's content provider through ProviderUris, and subject, user name, password and
 * sender address are decrypted with CredentialCipher before use. Server work goes through
 * MailHelper: openMailHelper builds and opens one from an account row, and the folder helpers open
 * a folder read-write, scan its newest messages for a matching Message-ID, act on the match, and
 * close folder and helper in finally blocks. Replies leave over SMTP, EWS or SmsManager; client
 * apps, popups and the mail service are reached with intents and explicit broadcasts, and the
 * nested classes build settings rows and resolve storage directories.
 */
package com.pelvofen.mailapplib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ewhiz.crypto.CredentialCipher;
import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.EmailNotificationBuilder;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.fragment.PopupFragment;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.mail.MailUtil;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;
import com.pelvofen.mailapplib.service.scan.IgnoreList;
import com.pelvofen.mailapplib.toq.AccessoryManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;

/**
 * Holds only static members and keeps no instance state; every method takes the Context it needs,
 * and the shared state it reads and writes is the default SharedPreferences and the rows behind
 * ProviderUris.
 */
@SuppressWarnings("unused")
public class NotificationUtils {

    private static String PADDING_SHORT =
            "ÂÂÂÂÂÂÂÂÂÂ012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n";

    private static String PADDING_MEDIUM =
            "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "1400 Chars\n";

    private static String PADDING_LONG =
            "ÂÂÂÂÂÂÂÂÂÂ012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789\n" +
                    "1400 Chars\n";

    private static final String LOG_TAG = NotificationUtils.class.getName();

    /**
     * Maps an alert sound type and path to a playable Uri. Type 8 builds an android.resource Uri
     * into the package's raw folder when bundled sounds are enabled, and otherwise falls back to
     * the system default notification sound. Type 16 wraps _path as a file Uri, type 64 parses
     * _path as a Uri string, and every other type returns null.
     */
    public static Uri getAlertUri(Context _context, int _type, String _path) {
        Uri uri;
        if (_type == 8) {
            if (AppConstants.Sounds.Bundled.ENABLED) {
                // Raw resource names must be lowercase, so the directory and extension are dropped
                // and the rest is lowercased before the raw_ prefix is added; for example
                // "/sdcard/Chime.MP3" becomes the resource raw_chime in this package.
                String name = FilenameUtils.getBaseName(_path).toLowerCase();
                uri = Uri.parse("android.resource://" + _context.getPackageName() + "/raw/raw_" + name);
            } else {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            if (_type == 16) {
                // File rejects a null path with NullPointerException, so callers using type 16
                // must pass a real path.
                return Uri.fromFile(new File(_path));
            } else if (_type == 64) {
                return Uri.parse(_path);
            }
            // Reached only for types other than 8, 16 and 64, which have no Uri form here.
            uri = null;
        }
        return uri;
    }

    /**
     * Asks AppOpsManager whether the notification-posting op is allowed for this app's uid and
     * package, and answers true only for MODE_ALLOWED. Every lookup and the call itself go through
     * reflection, and any failure, whether a missing class, method or field, an access error or an
     * exception thrown inside checkOpNoThrow, is logged and the method answers true, so callers
     * such as shouldShowPopup carry on when the state cannot be read.
     */
    public static boolean areNotificationsAllowed(Context _context) {
        try {
            AppOpsManager appOps = (AppOpsManager) _context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = _context.getApplicationInfo();
            String packageName = _context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            // The op constant is read from a static field, so the object passed to Field.get is
            // ignored; any mode other than MODE_ALLOWED, such as ignored or errored, makes the
            // comparison below false.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // Looked up by reflection because the op is hidden API
            return ((Integer) appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(appOps,
                            ((Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class)).intValue(),
                            uid, packageName)).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "NoSuchMethodException: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e(LOG_TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "InvocationTargetException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "IllegalAccessException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Throwable: " + e.getMessage());
        }
        // Fallback for every caught failure: notifications are treated as allowed.
        return true;
    }

    /**
     * Checks whether the alert should vibrate, using the ringer mode and the vibrate preferences.
     */
    public static boolean shouldVibrate(Context context, int alertVibrateOnSound, boolean hasOverride) {
        // Only vibrate_on_silent is read from these preferences; the alert's own vibrate setting
        // arrives as alertVibrateOnSound.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // isSupportedDevice in this class always returns true, so wearConnected is true and the
        // method returns false at once unless hasOverride is set.
        boolean wearConnected = NotificationUtils.isSupportedDevice(context);
        boolean vibrateOnSilent = false, vibrateOnSound = false;

        if (!hasOverride && wearConnected) {
            AppLog.d(LOG_TAG, "Not vibrating: Android Wear is set");
            return false;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode vibrates only if the user's preference allows it; vibrate and normal modes
        // both mark vibrateOnSound, and any other ringer mode leaves both flags false so the
        // method ends with false.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                vibrateOnSilent = prefs.getBoolean("vibrate_on_silent", false);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                vibrateOnSound = true;
                break;
        }

        // Silent mode with vibrate_on_silent wins regardless of the alert's setting.
        if (vibrateOnSilent) {
            AppLog.i(LOG_TAG, "Mandatory vibrate on silent");
            return true;
        }

        Log.d(LOG_TAG, "vibrate on sound: " + alertVibrateOnSound + ", Vibrate: " + vibrateOnSound);
        // Otherwise both conditions are needed: the alert setting must be exactly 1 and the ringer
        // must not be silent. For example, ringer in vibrate mode with alertVibrateOnSound 1
        // returns true, while the same ringer with alertVibrateOnSound 0 returns false.
        if (alertVibrateOnSound == 1 && vibrateOnSound) {
            return true;
        }

        AppLog.d(LOG_TAG, "Alert set not to vibrate");
        return false;
    }

    /**
     * Returns the five reply names in slot order, each the user's saved name or the string
     * resource default when none is saved; getCannedReplyData matches commands against these same
     * two sources.
     */
    public static String[] getCannedReplyNames(Context _context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        return new String[]{
                prefs.getString("accessory_action1_name", _context.getString(R.string.canned_reply_name1)),
                prefs.getString("accessory_action2_name", _context.getString(R.string.canned_reply_name2)),
                prefs.getString("accessory_action3_name", _context.getString(R.string.canned_reply_name3)),
                prefs.getString("accessory_action4_name", _context.getString(R.string.canned_reply_name4)),
                prefs.getString("accessory_action5_name", _context.getString(R.string.canned_reply_name5))};
    }

    /**
     * Resolves a reply command to its text by testing slots 1 to 5 in order, first against the
     * slot's default name and then its saved name, and returns the slot's saved text or its
     * default text. The first match wins, so if the saved name in slot 3 equals the default name
     * of slot 1, slot 1's text is returned. A command matching nothing logs an error and returns
     * null; a null _command throws NullPointerException at the first equals.
     */
    public static String getCannedReplyData(Context _context, String _command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        String defaultName1 = _context.getString(R.string.canned_reply_name1);
        String defaultName2 = _context.getString(R.string.canned_reply_name2);
        String defaultName3 = _context.getString(R.string.canned_reply_name3);
        String defaultName4 = _context.getString(R.string.canned_reply_name4);
        String defaultName5 = _context.getString(R.string.canned_reply_name5);
        String name1 = prefs.getString("accessory_action1_name", "");
        String name2 = prefs.getString("accessory_action2_name", "");
        String name3 = prefs.getString("accessory_action3_name", "");
        String name4 = prefs.getString("accessory_action4_name", "");
        String name5 = prefs.getString("accessory_action5_name", "");
        String text;
        if (_command.equals(defaultName1)) {
            text = prefs.getString("accessory_action1_data", _context.getString(R.string.canned_reply_default_1));
        } else if (_command.equals(name1)) {
            text = prefs.getString("accessory_action1_data", _context.getString(R.string.canned_reply_default_1));
        } else if (_command.equals(defaultName2)) {
            text = prefs.getString("accessory_action2_data", _context.getString(R.string.canned_reply_default_2));
        } else if (_command.equals(name2)) {
            text = prefs.getString("accessory_action2_data", _context.getString(R.string.canned_reply_default_2));
        } else if (_command.equals(defaultName3)) {
            text = prefs.getString("accessory_action3_data", _context.getString(R.string.canned_reply_default_3));
        } else if (_command.equals(name3)) {
            text = prefs.getString("accessory_action3_data", _context.getString(R.string.canned_reply_default_3));
        } else if (_command.equals(defaultName4)) {
            text = prefs.getString("accessory_action4_data", _context.getString(R.string.canned_reply_default_4));
        } else if (_command.equals(name4)) {
            text = prefs.getString("accessory_action4_data", _context.getString(R.string.canned_reply_default_4));
        } else if (_command.equals(defaultName5)) {
            text = prefs.getString("accessory_action5_data", _context.getString(R.string.canned_reply_default_5));
        } else if (_command.equals(name5)) {
            text = prefs.getString("accessory_action5_data", _context.getString(R.string.canned_reply_default_5));
        } else {
            AppLog.e(LOG_TAG, "Command not supported: " + _command);
            text = null;
        }
        return text;
    }

    /**
     * Checks companion packages in a fixed order and returns the code of the first one installed,
     * starting with 7 for the wearable app package, then 1 for either of two package names, 2 and
     * 5, and -1 when none is found. Order matters: a device with several of these apps reports the
     * earliest one in this list.
     */
    public static int getSmartWatchType(Context _context) {
        if (isPackageInstalled(_context, "com.google.android.wearable.app")) {
            return 7;
        }
        if (isPackageInstalled(_context, "")) {
            return 0;
        }
        if (isPackageInstalled(_context, "com.sonyericsson.extras.smartwatch")) {
            return 1;
        }
        if (isPackageInstalled(_context, "com.sonymobile.smartconnect.smartwatch2")) {
            return 1;
        }
        if (isPackageInstalled(_context, "com.sonymobile.smartconnect.smartwatch2")) {
            return 1;
        }
        if (isPackageInstalled(_context, "com.getpebble.android")) {
            return 2;
        }
        if (isPackageInstalled(_context, "org.metawatch.communityedition")) {
            return 5;
        }
        if (isPackageInstalled(_context, "org.metawatch.communityedition")) {
            return 5;
        }
        return -1;
    }

    /**
     * Finds the contact row that owns one of the given addresses. For each address it walks every
     * contact in the cursor, runs a separate query of that contact's email rows and tests each
     * address value in column data1 with MailUtil.matchAddress. It returns the cursor position of
     * the first match, leaving the cursor there, or -1 for null, empty or unmatched input. Each
     * Address must be an InternetAddress or the cast throws ClassCastException, and the cost is
     * one email query per contact per address.
     */
    private static int findMatchingRow(Context _context, Address[] _addr, Cursor _cursor) {
        if (_addr == null || _addr.length == 0) {
            return -1;
        }

        for (Address address : _addr) {
            InternetAddress addr = (InternetAddress) address;

            // Rewinds to before the first row, since the previous address's pass left the cursor
            // at its end and moveToNext would otherwise find nothing.
            _cursor.moveToPosition(-1);
            while (_cursor.moveToNext()) {
                String contactId = _cursor.getString(_cursor.getColumnIndex(""));
                // try-with-resources closes each per-contact email cursor, including when the
                // match returns early from inside it.
                try (Cursor emails = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null, "contact_id =?", new String[]{contactId}, null)
                ) {
                    while (emails != null && emails.moveToNext()) {
                        String emailId = emails.getString(emails.getColumnIndex("data1"));

                        if (MailUtil.matchAddress(addr, emailId)) {
                            return _cursor.getPosition();
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A device whose computed id is in the whitelist passes; otherwise the lite build always fails
     * and the full build follows the licence flag.
     */
    public static boolean isWhitelistedDevice(Context _context) {
        String id = getDeviceId(_context);
        // Check white list
        if (Arrays.asList(AppConstants.WHITELISTED_DEVICE_IDS).contains(id)) {
            return true;
        }

        // Finally check license
        return AppConstants.IS_LITE ? false : AppConstants.IS_LICENSED;
    }

    /**
     * Concatenates ANDROID_ID with the build user, fingerprint and model with no separator, so the
     * id changes whenever any one of them changes and the whitelist entries must be built the same
     * way.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context _context) {
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                Build.USER + Build.FINGERPRINT + Build.MODEL;
    }

    /**
     * Installs through AccessoryManager only when it reports the accessory as not installed.
     */
    public static void ensureToqInstalled(Context _context) {
        AccessoryManager m = AccessoryManager.getInstance(_context);
        if (!m.isInstalled()) {
            AppLog.i(LOG_TAG, "Toq: not installed, installing");
            m.install(_context);
        }
    }

    /**
     * Looks the number up through PhoneLookup's filter Uri, takes the first matching row and hands
     * its id to getContactPhotoById; no match, a null cursor or any exception yields null. The
     * number is Uri-encoded so characters such as '+' or '#' stay part of the path segment.
     */
    public static Uri getContactPhotoUriForNumber(Context _context, String _number) {
        Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(_number));
        ContentResolver cr = _context.getContentResolver();

        try (Cursor cursor = cr.query(phoneLookupUri, null, null, null, null)) {
            if (cursor!=null) {
                boolean validResults = (cursor.getCount() > 0);
                if (validResults) {
                    // moveToNext from the initial position lands on the first row, which the count
                    // check guarantees exists.
                    cursor.moveToNext();
                    long id = cursor.getLong(cursor.getColumnIndex(""));
                    return getContactPhotoById(_context, id);
                }
            }
        } catch (Exception e)
        {
            AppLog.w(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Resolves an email address to a contact photo Uri. Without READ_CONTACTS it returns null at
     * once; otherwise it scans contacts in a visible group with findMatchingRow and asks
     * getContactPhotoById for the match's photo. An unparsable address throws from the
     * InternetAddress constructor and is caught, so the result is null.
     */
    public static Uri getContactPhotoUri(Context _context, String _address) {
        if (ContextCompat.checkSelfPermission(_context, "android.permission.READ_CONTACTS"
        ) == PackageManager.PERMISSION_DENIED) {
            AppLog.w(LOG_TAG, "Cannot access contact photo: permission denied");
            return null;
        }

        try (Cursor cursor = _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, ContactsContract.Contacts.IN_VISIBLE_GROUP+"=?",
                new String[] { "1" }, null)
            ) {
            int pos = findMatchingRow(_context, new InternetAddress[] { new InternetAddress(_address) }, cursor);
            if (cursor!=null && pos >= 0) {
                cursor.moveToPosition(pos);
                long id = cursor.getLong(cursor.getColumnIndex(""));
                return getContactPhotoById(_context, id);
            }
        } catch (Exception e)
        {
            AppLog.w(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the standard photo Uri of a contact, only when the Data table holds a photo row for
     * that contact. The cursor is closed right after moveToFirst because only the existence of a
     * row matters. A failing or null query, or no photo row, gives null; for id 42 the result is
     * the contacts Uri with /42/photo appended.
     */
    private static Uri getContactPhotoById(Context _context, long _id) {
        ContentResolver contentReslover = _context.getContentResolver();
        Cursor cursor;
        try {
            // The id is a long, so concatenating it cannot break the selection; the MIME type
            // constant is quoted as an SQL string literal.
            cursor = contentReslover.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=" + _id + " AND " +
                            ContactsContract.Data.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            boolean hasPhoto;
            try {
                hasPhoto = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            if (!hasPhoto) {
                return null; // no photo
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Converts the int id to the string form the notification-event query takes.
     */
    public static boolean replyToNotificationId(Context _context, int _notificationId) {
        return replyToNotification(_context, Integer.toString(_notificationId));
    }

    /**
     * Opens a reply screen for a stored notification event rather than sending anything. It reads
     * the event's type, reply address and encrypted subject; type 0 opens the SMS composer
     * prefilled with the decrypted subject, and any other type opens the SMS conversation with
     * replyTo, showing a toast when no SMS app handles it. It returns false only when the event
     * row is missing; if reading the row throws, whatever fields were read before the failure, or
     * their initial values, are used and it still returns true.
     */
    public static boolean replyToNotification(Context _context, String _notificationInfoId) {
        ContentResolver resolver = _context.getContentResolver();
        String replyTo = "";
        String subject = "";
        int type = 0;

        try (Cursor cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "",
                new String[] { _notificationInfoId }, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            type = cursor.getInt(cursor.getColumnIndex("type"));
            replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));

            String encSubject = cursor.getString(cursor.getColumnIndex("data4"));
            // If decryption fails the stored text is used as the subject, so the reply still
            // opens.
            try {
                subject = CredentialCipher.decrypt(_context, "", encSubject);
            } catch (Exception e) {
                e.printStackTrace();
                subject = encSubject;
            }
            subject = "" + subject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            AppUtils.composeSms(_context, replyTo, "" + subject);
        } else {
            try {
                AppUtils.openSmsConversation(_context, replyTo);
            } catch (AndroidRuntimeException e) {
                AppUtils.showToast(_context, "Cannot open SMS app; Please set one", Toast.LENGTH_LONG);
            }
        }
        return true;
    }

    /**
     * Sends reply text for a stored notification event. It loads the event's type, account id,
     * reply address and decrypted subject; type 0 goes to sendReplyEmail with the event id as
     * notification id, and any other type goes to replyBySms. A missing event returns false.
     * eventId must be a decimal integer string on the email path, since Integer.parseInt throws
     * NumberFormatException otherwise, and if the row read throws early the email path runs with a
     * null account id.
     */
    public static boolean sendEventReply(
            Context context, String alertName, String eventId, String reply) {
        ContentResolver resolver = context.getContentResolver();
        String replyTo = "";
        String subject = "";
        int type = 0;
        String accId = null;

        try (Cursor cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "",
                new String[] {eventId}, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            type = cursor.getInt(cursor.getColumnIndex("type"));
            accId = cursor.getString(cursor.getColumnIndex("accountId"));
            replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));

            String encSubject = cursor.getString(cursor.getColumnIndex("data4"));
            try {
                subject = CredentialCipher.decrypt(context, "", encSubject);
            } catch (Exception e) {
                e.printStackTrace();
                subject = encSubject;
            }
            subject = "" + subject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            return sendReplyEmail(context, alertName, accId, replyTo, subject, reply, Integer.parseInt(eventId));
        } else {
            return replyBySms(context, replyTo, reply);
        }
    }

    /**
     * Strips markup with Jsoup so the SMS carries plain text, for example "<p>On my way</p>" is
     * sent as "On my way". An empty reply sends nothing and returns false, and any send exception
     * is logged and also returns false.
     */
    private static boolean replyBySms(Context _context, String _replyTo, String _reply) {
        boolean sent = false;
        try {
            if (!TextUtils.isEmpty(_reply)) {
                sendSms(_context, _replyTo, Jsoup.parse(_reply).text());
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(LOG_TAG, "Sony watch cannot reply to sms");
        }
        return sent;
    }

    /**
     * Wraps the single recipient in a list and passes an empty Cc list to the list-based overload.
     */
    private static boolean sendReplyEmail(Context _context, String _alertName, String _accountId, String _to,
            String _subject, String _body, int _notificationId) {
        ArrayList<String> to = new ArrayList<>();
        to.add(_to);
        return sendReplyEmail(_context, _alertName, _accountId, to, new ArrayList<String>(), _subject, _body, _notificationId);
    }

    /**
     * Sends a reply through the account named by _accountId and, on success, records a history row
     * of type 128. An account with serverType 3 is sent through the EwsDriver of a MailHelper,
     * using only the first recipient and a plain-text body; any other account row is sent over
     * SMTP by sendEmailMessage with decrypted credentials, sender address and the HTML body. Every
     * failure is logged and yields false, and the cursor and any MailHelper are closed in finally.
     */
    public static boolean sendReplyEmail(
        Context _context, String _alertName, String _accountId, List<String> _to, List<String> _cc,
        String _subject, String _body, int _notificationId) {
        AppLog.d(LOG_TAG, "Replying");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        boolean sent = false;
        Cursor cursor = null;
        MailHelper mailHelper = null;

        try {
            // Only the first returned row is read. A null cursor leaves serverType at -1 so
            // neither branch runs and false is returned; an empty cursor makes getInt throw, which
            // the catch also turns into false.
            cursor = _context.getContentResolver().query(ProviderUris.ACCOUNTS_URI,
                    null, "", new String[] { _accountId }, null);
            int serverType = -1;
            if (cursor != null) {
                cursor.moveToFirst();
                serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
            }

            if (serverType == 3) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                String userName = cursor.getString(cursor.getColumnIndex("userName"));
                userName = CredentialCipher.decrypt(_context, "", userName);
                String password = cursor.getString(cursor.getColumnIndex("password"));
                // An empty password is passed on as stored, without decryption; the same rule
                // applies on the SMTP path below.
                if (!TextUtils.isEmpty(password)) {
                    password = CredentialCipher.decrypt(_context, "", password);
                }
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
                mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);
                MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
                // The helper is opened with type 3, no TLS flag and default MailHelperProperties,
                // unlike openMailHelper, which copies the account's certificate and auth flags.
                mailHelper.open(_context, 3, false, props);
                EwsDriver ewsDriver = mailHelper.getEwsDriver();
                // EWS receives the body as plain text extracted by Jsoup, while the SMTP path
                // sends _body as HTML.
                String body = Jsoup.parse(_body).text();
                // A failed checkAccount only logs and leaves sent false; a failed send throws so
                // the catch logs it, and in neither case is history written.
                if (ewsDriver.checkAccount()) {
                    if (!sendEwsMessage(ewsDriver, _to.get(0), _subject, body)) {
                        throw new Exception("EWS: reply not sent");
                    }
                    // History is tagged with the active profile's name, looked up from the
                    // active_profile_id preference, which defaults to 1.
                    String profile = ProviderUris.ProfileStore.getProfileName(_context, Integer.toString(prefs.getInt("active_profile_id", 1)));
                    logHistory(_context, profile, _alertName, _to.get(0), _subject, 128, 0, _notificationId);
                    sent = true;
                } else {
                    AppLog.e(LOG_TAG, "EWS: checkAccount failed");
                }
            } else if (cursor != null) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String outServer = cursor.getString(cursor.getColumnIndex(""));
                String port = cursor.getString(cursor.getColumnIndex(""));
                String userName = cursor.getString(cursor.getColumnIndex("userName"));
                userName = CredentialCipher.decrypt(_context, "", userName);
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!TextUtils.isEmpty(password)) {
                    password = CredentialCipher.decrypt(_context, "", password);
                }
                String emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
                // A sender address is required for SMTP; without one the method throws into its
                // own catch and returns false before any connection.
                if (TextUtils.isEmpty(emailAddress)) {
                    AppLog.i(LOG_TAG, "Email reply will fail: No 'email address' specified on account edit screen");
                    throw new Exception("No email address");
                } else {
                    emailAddress = CredentialCipher.decrypt(_context, "", emailAddress);
                }
                boolean useTls = cursor.getInt(cursor.getColumnIndex("use_tls")) == 1;
                // sendEmailMessage throws on failure, so the history row and sent = true are
                // reached only after a successful send.
                sendEmailMessage(_context, type, outServer, port, useTls, userName, password, emailAddress, _to, _cc, _subject, _body);
                String profile = ProviderUris.ProfileStore.getProfileName(_context, Integer.toString(prefs.getInt("active_profile_id", 1)));
                logHistory(_context, profile, _alertName, _to.get(0), _subject, 128, 0, _notificationId);
                sent = true;
            }
        } catch (SQLException e) {
            AppLog.e(LOG_TAG, "SQLException: " + e.getMessage());
        } catch (SecurityException e) {
            AppLog.e(LOG_TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            AppLog.e(LOG_TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (JSONException e) {
            AppLog.e(LOG_TAG, "JSONException: " + e.getMessage());
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mailHelper != null) {
                try {
                    mailHelper.close(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sent;
    }

    /**
     * Marks the event's message as seen on the server through setMessageFlags. Only type 0 events
     * are acted on; any other type, or a missing event, returns false.
     */
    public static boolean markEventAsRead(Context _context, String _notificationInfoId) {
        ContentResolver resolver = _context.getContentResolver();
        String accountId = null;
        String msgId = "";
        String folder = "";
        int type = 0;

        try (Cursor cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "",
                new String[] {_notificationInfoId}, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            type = cursor.getInt(cursor.getColumnIndex("type"));
            accountId = cursor.getString(cursor.getColumnIndex("accountId"));
            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
            folder = cursor.getString(cursor.getColumnIndex("folder"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean action = false;
        if (type == 0) {
            AppLog.i(LOG_TAG, "Sony: Attempting to mark message as read");
            // Flags(SEEN) carries only the seen flag, and setMessageFlags sets it without clearing
            // the message's other flags.
            action = setMessageFlags(_context, accountId, folder, msgId, new Flags(Flags.Flag.SEEN));
        }
        return action;
    }

    /**
     * Chooses how to archive by the event's changeKey. With no changeKey the message is only
     * flagged as seen in its recorded folder through setMessageFlags and stays there; with one,
     * the item is deleted through EWS by id and change key. A missing event returns false.
     */
    public static boolean archiveEventMessage(Context _context, String _notificationInfoId) {
        ContentResolver resolver = _context.getContentResolver();
        String accountId = null;
        String msgId = "";
        String changeKey = "";
        String sourceFolder = "";
        try (Cursor cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI,
                    null, "", new String[] { _notificationInfoId }, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            accountId = cursor.getString(cursor.getColumnIndex("accountId"));
            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
            changeKey = cursor.getString(cursor.getColumnIndex("changeKey"));
            sourceFolder = cursor.getString(cursor.getColumnIndex("folder"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Flags flags = new Flags();
        flags.add(Flags.Flag.SEEN);

        // TextUtils.isEmpty is true for null as well as empty, so an event with no changeKey
        // column value takes the flag path.
        if (TextUtils.isEmpty(changeKey)) {
            return setMessageFlags(_context, accountId, sourceFolder, msgId, flags);
        } else {
            return deleteEwsMessage(_context, accountId, msgId, changeKey);
        }
    }

    /**
     * Deletes one EWS item by id and change key. openMailHelper already opens the helper with the
     * account's settings, and it is then opened again with type 3 and default properties before
     * the driver is used. A missing account, a failed checkAccount or any exception returns false,
     * and the helper is closed in finally.
     */
    private static boolean deleteEwsMessage(Context _context, String _accountId, String _msgId, String _changeKey) {
        boolean rc = false;
        MailHelper mailHelper = null;
        try {
            mailHelper = openMailHelper(_context, _accountId);
            if (mailHelper == null) {
                return rc;
            }

            mailHelper.open(_context, 3, false, new MailHelper.MailHelperProperties());

            EwsDriver ewsDriver = mailHelper.getEwsDriver();
            if (ewsDriver.checkAccount()) {
                rc = ewsDriver.deleteMessage(_msgId, _changeKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rc;
    }

    /**
     * Moves an event's message from its recorded folder to the folder named by the account's
     * archiveFolderName column. Both cursors are read inside one try and closed in finally. A
     * missing event or account returns false; if either read throws, the destination is reset to
     * its initial value and moveMessageToFolder is still called with whatever was read.
     */
    public static boolean moveToArchive(Context _context, String _notificationInfoId) {
        ContentResolver resolver = _context.getContentResolver();
        Cursor cursor = null;
        Cursor accountCursor = null;

        String accountId = null;
        String msgId = "";
        String sourceFolder = "";
        String destinationFolder = "";

        try {
            cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "",
                    new String[] {_notificationInfoId}, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            accountId = cursor.getString(cursor.getColumnIndex("accountId"));
            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
            sourceFolder = cursor.getString(cursor.getColumnIndex("folder"));

            accountCursor = resolver.query(ProviderUris.ACCOUNTS_URI, null, "", new String []{ accountId }, null);
            if (accountCursor == null || accountCursor.getCount() == 0) {
                AppLog.w(LOG_TAG, "Account no longer exists");
                return false;
            }
            accountCursor.moveToFirst();
            destinationFolder = accountCursor.getString(accountCursor.getColumnIndex("archiveFolderName"));
        } catch (Exception e) {
            e.printStackTrace();
            destinationFolder = "";
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            if (accountCursor!=null) {
                accountCursor.close();
            }
        }

        new Flags().add(Flags.Flag.SEEN);

        return moveMessageToFolder(_context, accountId, sourceFolder, destinationFolder, msgId);
    }

    /**
     * Moves a message between IMAP folders by appending a copy and removing the original. It opens
     * source and destination read-write, scans the source's newest messages for the given
     * Message-ID, appends a copy to the destination, then deletes the original through the trash
     * folder or in place. It returns false if the account or either folder is missing, the message
     * is not found or the copy fails; once the copy is stored, failures while removing the
     * original are only logged and the result is true.
     */
    public static boolean moveMessageToFolder(Context _context, String _accountId, String _sourceFolderName, String _destinationFolderName, String _msgId) {
        MailHelper mailHelper = null;
        boolean rc = true;
        Folder sourceFolder = null;
        Folder destinationFolder = null;
        Folder trashFolder = null;

        try {
            mailHelper = openMailHelper(_context, _accountId);
            if (mailHelper == null) {
                return false;
            }

            sourceFolder = mailHelper.getFolder(_sourceFolderName);
            if (sourceFolder == null) {
                return false;
            }

            Message movedMessage = null;
            try {
                sourceFolder.open(Folder.READ_WRITE);

                destinationFolder = mailHelper.getFolder(_destinationFolderName);
                if (destinationFolder == null) {
                    return false;
                }

                destinationFolder.open(Folder.READ_WRITE);

                // Message numbers are 1-based and the range is inclusive: with 100 messages start
                // is 68 and getMessages(68, 100) fetches 33 messages, and with 32 or fewer the
                // whole folder is read. A message older than this window is not found and the move
                // returns false.
                int messageCount = sourceFolder.getMessageCount();
                int start = 1;
                if (messageCount>32) {
                    start = messageCount-32;
                }
                Message[] messages = sourceFolder.getMessages(start, messageCount);
                // Walking from the end tests the newest messages first, so when a Message-ID
                // repeats, the most recent copy is the one moved.
                for (int i = messages.length-1; i >= 0; --i) {
                    Message message=messages[i];
                    if (message instanceof MimeMessage) {
                        MimeMessage cm = (MimeMessage) message;
                        String msgId = cm.getMessageID();
                        if (!TextUtils.isEmpty(msgId) && msgId.equals(_msgId)) {
                            // The MimeMessage copy constructor gives a detached message that can
                            // be appended elsewhere; saveChanges rewrites its headers, which in
                            // JavaMail's default implementation includes assigning a new
                            // Message-ID, so the appended copy no longer carries _msgId.
                            MimeMessage newCM = new MimeMessage(cm);
                            newCM.saveChanges();
                            Flags markReadFlags = new Flags();
                            // move_mark_read defaults to true, so copies are stored as seen unless
                            // the user turned it off; the flag is set on the copy before it is
                            // appended.
                            boolean markRead = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("move_mark_read", true);
                            if (markRead) {
                                markReadFlags.add(Flags.Flag.SEEN);
                                newCM.setFlags(markReadFlags, true);
                            }
                            destinationFolder.appendMessages(new Message[]{newCM});
                            movedMessage = message;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // No match within the scanned window leaves movedMessage null and ends without
            // touching the source.
            if (movedMessage == null) {
                return false;
            }

            // The trash folder is found by its \Trash attribute across all folders; a failure only
            // logs and leaves trashFolder null, which selects the in-place delete below.
            try {
                trashFolder = findTrashFolder(mailHelper.getStore().getDefaultFolder().list("*"));
            } catch (Exception e) {
                AppLog.e(LOG_TAG, "Opening folder list in move: " + e.getMessage());
            }

            // The original is removed either through the trash folder or directly from the source folder
            try {
                // The trash route is taken only when the account row has type 1 and serverType 1
                // and a trash folder exists; every other account flags the original deleted and
                // expunges the source. A non-numeric _accountId throws NumberFormatException here,
                // which is caught and logged while the method still returns true.
                if (isSimpleImapAccount(_context, Integer.parseInt(_accountId)) && trashFolder != null) {
                    trashFolder.open(Folder.READ_WRITE);
                    sourceFolder.copyMessages(new Message[]{movedMessage}, trashFolder);
                    // Only the trash folder's newest messages are searched: start is count - 10
                    // and the range is inclusive, so 25 messages gives 15 to 25, and with 10 or
                    // fewer the whole folder is read.
                    int messageCount = trashFolder.getMessageCount();
                    int start = messageCount-10;
                    Message[] trashMessages;
                    if (start>0) {
                        trashMessages = trashFolder.getMessages(start, messageCount);
                    } else {
                        trashMessages = trashFolder.getMessages();
                    }
                    for (int j = trashMessages.length-1; j >= 0; --j) {
                        Message trashMessage = trashMessages[j];
                        String trashMsgId = ((MimeMessage) trashMessage).getMessageID();
                        if (!TextUtils.isEmpty(trashMsgId) && trashMsgId.equals(_msgId)) {
                            trashMessage.setFlag(Flags.Flag.DELETED, true);
                            trashFolder.expunge();
                            break;
                        }
                    }
                    trashFolder.close(true);
                } else {
                    movedMessage.setFlag(Flags.Flag.DELETED, true);
                    sourceFolder.expunge();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rc;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Folders are closed without expunge in the order source, destination, trash; one
            // exception stops the remaining closes in this block, but the MailHelper is still
            // closed separately below.
            try {
                if (sourceFolder != null) {
                    sourceFolder.close(false);
                }
                if (destinationFolder != null) {
                    destinationFolder.close(false);
                }
                if (trashFolder != null) {
                    trashFolder.close(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when the account row's type and serverType are both 1. ContentValues.getAsInteger
     * returns null for a missing key, so a row lacking either value throws NullPointerException on
     * unboxing.
     */
    private static boolean isSimpleImapAccount(Context _context, int _accountId) {
        ContentValues row = ProviderUris.AccountCounter.getAccountValues(_context, _accountId);
        int type = row.getAsInteger("type");
        int serverType = row.getAsInteger("serverType");
        if (type == 1 && serverType == 1) {
            return true;
        } else {
            row.clear();
            return false;
        }
    }

    /**
     * Deletes the server copy of an event's message through deleteImapMessage for type 0 events;
     * other types only log and return false, as does a missing event.
     */
    public static boolean deleteNotificationMessage(Context _context, String _notificationInfoId) {
        int type = 0;
        String accountId = null;
        String msgId = "";
        String folderName = "";
        boolean rc = false;
        try (Cursor cursor = _context.getContentResolver().query(ProviderUris.NOTIFICATION_EVENTS_URI,
                null, "", new String[] { _notificationInfoId }, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return false;
            }
            cursor.moveToFirst();

            type = cursor.getInt(cursor.getColumnIndex("type"));
            accountId = cursor.getString(cursor.getColumnIndex("accountId"));
            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
            folderName = cursor.getString(cursor.getColumnIndex("folder"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            AppLog.i(LOG_TAG, "Attempting to delete the message");
            rc = deleteImapMessage(_context, accountId, folderName, msgId);
        } else if (type == 1) {
            AppLog.i(LOG_TAG, "Delete message not supported for SMS");
        } else {
            AppLog.i(LOG_TAG, "Delete message not supported");
        }
        return rc;
    }

    /**
     * Plays a feedback vibration after a send when accessory_vibrate_on_send is on, which is the
     * default. The accessory_send_success or accessory_send_failure preference names the pattern
     * row to use, "2" and "4" by default, and the first matching row's pattern and repeat index go
     * to vibratePattern; no row means no vibration. The cursor is closed in finally, but query
     * exceptions are not caught here.
     */
    public static void vibrateOnSend(Context context, boolean success) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enable = prefs.getBoolean("accessory_vibrate_on_send", true);
        if (enable) {
            Cursor cursor = null;
            try {
                String name = success ? prefs.getString("accessory_send_success", "2")
                        : prefs.getString("accessory_send_failure", "4");
                cursor = context.getContentResolver().query(ProviderUris.VIBRATION_PATTERNS_URI, null, "", new String[]{name}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String pattern = cursor.getString(cursor.getColumnIndex("pattern"));
                    int repeatIndex = cursor.getInt(cursor.getColumnIndex("repeat_index"));
                    vibratePattern(context, pattern, repeatIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Chooses what tapping a notice does from notice_action, default 2: 1 always opens the app's
     * launcher activity; 2 opens the event's client for types 0 and 1 and the app for any other
     * type; any other value does nothing.
     */
    public static void performNoticeAction(Context _context, int _notificationId, int _type) {
        switch (PreferenceManager.getDefaultSharedPreferences(_context).getInt("notice_action", 2)) {
            case 1:
                launchMainApp(_context);
                break;
            case 2:
                if (_type != 0 && _type != 1) {
                    launchMainApp(_context);
                    break;
                }
                openNotificationClient(_context, _notificationId);
                break;
            default:
                break;
        }
    }

    /**
     * Starts this app's own launcher activity; getLaunchIntentForPackage returns null for a
     * package with no launcher activity, and setFlags would then throw NullPointerException.
     */
    private static void launchMainApp(Context _context) {
        Intent intent = _context.getPackageManager().getLaunchIntentForPackage(AppConstants.APP_PACKAGE_NAME);
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a service or receiver context, which has
        // no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    private static void openNotificationClient(Context _context, int _notificationId) {
        openNotificationClient(_context, Integer.toString(_notificationId));
    }

    /**
     * Opens the app that should show a notification event. For type 0 it looks up the event's
     * account and launches that account's configured client package through launchEmailClient; for
     * other types it opens the SMS app named in sms_package_name, or the system SMS viewer when
     * none is set. A missing event or account only logs. If reading the event throws, type 0 and
     * account "1" are used, and _notificationInfoId must be a decimal integer for the email path.
     */
    public static void openNotificationClient(Context _context, String _notificationInfoId) {
        ContentResolver resolver = _context.getContentResolver();
        int type = 0;
        String accountId = "1";
        try (Cursor cursor = resolver.query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "",
                new String[] { _notificationInfoId }, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(LOG_TAG, "Notification event no longer exists");
                return;
            }
            cursor.moveToFirst();

            type = cursor.getInt(cursor.getColumnIndex("type"));
            accountId = cursor.getString(cursor.getColumnIndex("accountId"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer.parseInt on the account and event ids throws NumberFormatException for
        // non-numeric values, and that exception is not caught in this branch.
        if (type == 0) {
            try (Cursor cursor = resolver.query(ProviderUris.ACCOUNTS_URI, null, "",
                    new String[] { accountId }, null)) {
                if (cursor == null || cursor.getCount() == 0) {
                    Log.w(LOG_TAG, "Account does not exist");
                    return;
                }
                cursor.moveToFirst();
                String clientPackageName = cursor.getString(cursor.getColumnIndex("clientPackageName"));
                launchEmailClient(_context, Integer.parseInt(accountId), clientPackageName, Integer.parseInt(_notificationInfoId));
            }
            return;
        }

        // Failures to start either SMS target are caught and logged, so this method does not throw
        // for a missing SMS app.
        String smsPackageName = PreferenceManager.getDefaultSharedPreferences(_context).getString("sms_package_name", "");
        try {
            if (!TextUtils.isEmpty(smsPackageName)) {
                launchApp(_context, smsPackageName);
            } else {
                openSmsApp(_context);
            }
        } catch (Exception e) {
            AppLog.i(LOG_TAG, "cannot launch email client: " + smsPackageName);
        }
    }

    /**
     * ACTION_VIEW on a bare sms: Uri lets the system pick its SMS handler; with no handler
     * startActivity throws ActivityNotFoundException to the caller.
     */
    private static void openSmsApp(Context _context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    /**
     * Copies each sender row of the alert into its own ContentValues in cursor order. A null
     * cursor or any exception returns whatever was collected so far, possibly an empty list; the
     * result is never null.
     */
    public static List<ContentValues> getAlertSenders(Context _context, String _alertId) {
        ContentResolver resolver = _context.getContentResolver();
        ArrayList<ContentValues> list = new ArrayList<>();
        try (Cursor cursor = resolver.query(ProviderUris.ALERT_SENDERS_URI, null, "alert_id=?",
                new String[] { _alertId }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    list.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same pattern as getAlertSenders, over the alert's keyword rows.
     */
    public static List<ContentValues> getAlertKeywords(Context _context, String _alertId) {
        ContentResolver resolver = _context.getContentResolver();
        ArrayList<ContentValues> list = new ArrayList<>();
        try (Cursor cursor = resolver.query(ProviderUris.ALERT_KEYWORDS_URI, null, "alert_id=?",
                new String[] { _alertId }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    list.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sends _text to _number without sent or delivery callbacks. Texts longer than 160 bytes go
     * through SmsManager.divideMessage and are trimmed to at most ets_max_message_parts parts,
     * default 6, dropping the tail; shorter texts go as one message, and an empty text sends
     * nothing.
     */
    public static void sendSms(Context _context, String _number, String _text) {
        if (TextUtils.isEmpty(_text)) {
            return;
        }
        SmsManager manager = SmsManager.getDefault();
        // The test counts bytes in the platform default charset, so text with multibyte characters
        // can take the multipart path at fewer than 160 characters.
        if (_text.getBytes().length > 160) {
            int maxParts = PreferenceManager.getDefaultSharedPreferences(_context).getInt("ets_max_message_parts", 6);
            ArrayList<String> parts = manager.divideMessage(_text);
            if (parts.size() > maxParts) {
                // Clearing the subList view removes those parts from the list itself; for example
                // 10 parts with the default limit keep the first 6.
                parts.subList(maxParts, parts.size()).clear();
            }
            manager.sendMultipartTextMessage(_number, null, parts, null, null);
        } else {
            manager.sendTextMessage(_number, null, _text, null, null);
        }
    }

    /**
     * When wakeup_screen is on, acquires a screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP,
     * which turns the screen on, and releases it at once; ON_AFTER_RELEASE keeps the screen on for
     * a short while after the release. The acquire timeout of 1800000 ms is 30 minutes.
     */
    public static void wakeUpScreen(Context _context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        if (prefs.getBoolean("wakeup_screen", false)) {
            AppLog.i(LOG_TAG, "Wakeup screen on");
            PowerManager.WakeLock lock = ((PowerManager) _context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MailApp::wakeupScreen");
            lock.acquire(1800000L);
            lock.release();
            // Only when remove_screen_lock is also set, the keyguard is disabled through the
            // deprecated KeyguardLock API.
            if (prefs.getBoolean("remove_screen_lock", false)) {
                AppLog.i(LOG_TAG, "removing screen lock");
                ((KeyguardManager) _context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard").disableKeyguard();
            }
        }
    }

    /**
     * Inserts one history row stamped with the current wall-clock time in milliseconds, unless the
     * icognito preference is set, in which case nothing is recorded. A null insert result is
     * logged, not thrown.
     */
    public static void logHistory(Context _context, String _profile, String _alertName, String _sender, String _subject,
            int _type, int _overrodeSilent, int _notificationId) {
        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("icognito", false)) {
            AppLog.i(LOG_TAG, "incognito -- history not logged");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("profile", _profile);
        values.put("alert_name", _alertName);
        values.put("sender", _sender);
        values.put("subject", _subject);
        values.put("type", _type);
        values.put("overrode_silent", _overrodeSilent);
        values.put("notification_id", _notificationId);
        if (_context.getContentResolver().insert(ProviderUris.HISTORY_URI, values) == null) {
            AppLog.i(LOG_TAG, "insert failed: " + values.toString());
        }
    }

    /**
     * Includes the app's own entries, so the result starts with the "None" and "Email Viewer"
     * rows.
     */
    public static List<ResolveInfo> getEmailClients(Context _context) {
        return getEmailClients(_context, true);
    }

    /**
     * Builds the client-picker list: first activities that handle message/rfc822, one per package,
     * then each launcher activity of a package not yet listed. With _includeSelf the app's own
     * package is pre-marked as seen so it is left out of both scans, and two entries are put at
     * the front instead: "None" at index 0 and "Email Viewer" at index 1. These package-name
     * markers are the values getEmailClientIntent and getAppLabel test for.
     */
    public static List<ResolveInfo> getEmailClients(Context _context, boolean _includeSelf) {
        ArrayList<ResolveInfo> list = new ArrayList<>();
        Intent intent = new Intent();
        intent.setType("message/rfc822");
        Hashtable<String, Integer> seen = new Hashtable<>();
        if (_includeSelf) {
            seen.put(AppConstants.APP_PACKAGE_NAME, 1);
        }
        PackageManager packageManager = _context.getPackageManager();
        List<ResolveInfo> mailApps = packageManager.queryIntentActivities(intent, 0);
        if (mailApps != null) {
            for (ResolveInfo info : mailApps) {
                if (!seen.containsKey(info.activityInfo.packageName)) {
                    seen.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }
        ResolveInfo selfInfo = null;
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherApps = packageManager.queryIntentActivities(launcherIntent, 0);
        if (launcherApps != null) {
            for (ResolveInfo info : launcherApps) {
                // Packages already listed are skipped; when a skipped launcher entry belongs to
                // this app, it is kept as selfInfo so the "Email Viewer" row carries the app's
                // real icon and label data.
                if (!seen.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    seen.put(info.activityInfo.packageName, 1);
                    list.add(info);
                    continue;
                }
                if (info.activityInfo.packageName.contains(AppConstants.APP_PACKAGE_NAME)) {
                    selfInfo = info;
                }
            }
        }
        if (_includeSelf) {
            // With no launcher entry for this app, an empty ResolveInfo is created; either way its
            // package name is overwritten with the "Email Viewer" marker.
            if (selfInfo == null) {
                selfInfo = new ResolveInfo();
                selfInfo.activityInfo = new ActivityInfo();
            }
            selfInfo.activityInfo.packageName = "Email Viewer";
            list.add(0, selfInfo);
            ResolveInfo noneInfo = new ResolveInfo();
            noneInfo.activityInfo = new ActivityInfo();
            noneInfo.activityInfo.packageName = "None";
            list.add(0, noneInfo);
        }
        return list;
    }

    /**
     * Lists launcher activities with those whose package name contains "mms" or "sms" first, then
     * all remaining ones, one entry per package and never this app. A failure from the package
     * manager returns an empty list.
     */
    public static List<ResolveInfo> getSmsApps(Context _context) {
        ArrayList<ResolveInfo> list = new ArrayList<>();
        PackageManager packageManager = _context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ResolveInfo> emptyList = new ArrayList<>();
        List<ResolveInfo> launcherApps;
        try {
            launcherApps = packageManager.queryIntentActivities(intent, 0);
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Android framework died retrieving SMS apps");
            return emptyList;
        }
        Hashtable<String, Integer> seen = new Hashtable<>();
        seen.put(AppConstants.APP_PACKAGE_NAME, 1);
        // Messaging apps first, then every other launcher app
        if (launcherApps != null) {
            for (ResolveInfo info : launcherApps) {
                String packageName = info.activityInfo.packageName;
                // A lowercase substring test on the package name, so any package containing sms or
                // mms is moved up; for example com.android.mms comes before every other app.
                if (!TextUtils.isEmpty(packageName) && (packageName.toLowerCase(Locale.getDefault()).contains("mms")
                        || packageName.toLowerCase(Locale.getDefault()).contains("sms"))
                        && !seen.containsKey(info.activityInfo.packageName)) {
                    seen.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }
        if (launcherApps != null) {
            for (ResolveInfo info : launcherApps) {
                // The second pass adds the remaining launcher apps; entries from the first pass
                // and this app are already marked as seen and are skipped.
                if (!seen.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    seen.put(info.activityInfo.packageName, 1);
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Compares two phone numbers loosely by their digits: both are reduced to digits, one leading
     * 0 or 1 is dropped from _contact2, and what remains must occur inside _contact1. For example
     * "+1 (555) 123-4567" and "555-123-4567" match, and so do "15551234567" and "1-555-123-4567"
     * because the second loses its leading 1. Empty input returns false.
     */
    public static boolean isContactMatch(String _contact1, String _contact2) {
        if (TextUtils.isEmpty(_contact1) || TextUtils.isEmpty(_contact2)) {
            return false;
        }

        // Strip all non-digit characters (including '-')
        _contact1 = _contact1.replaceAll("[^0-9]", "");
        _contact2 = _contact2.replaceAll("[^0-9]", "");

        // Drop a leading 0 or 1 prefix
        if (_contact2.startsWith("0") || _contact2.startsWith("1")) {
            _contact2 = _contact2.substring(1);
        }

        // The check is one-way: _contact1 must hold the longer form. A second number with no
        // digits left after trimming never matches.
        return !_contact2.isEmpty() && _contact1.contains(_contact2);
    }

    /**
     * Treats the package as installed unless getPackageInfo throws NameNotFoundException; the
     * returned info is discarded, so GET_ACTIVITIES only affects how much is fetched.
     */
    public static boolean isPackageInstalled(Context _context, String _packageName) {
        PackageManager packageManager = _context.getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(_packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Shows the dialog before returning it; the OK listener is empty because AlertDialog buttons
     * already dismiss the dialog when tapped.
     */
    public static AlertDialog createMessageDialog(Activity _activity, String _title, String _message) {
        AlertDialog dialog = new AlertDialog.Builder(_activity).create();
        dialog.setTitle(_title);
        dialog.setMessage(_message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, _activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {}
        });
        dialog.show();
        return dialog;
    }

    /**
     * Returns a package's label, the email_viewer string for the "Email Viewer" marker, or null
     * for a null context or an unknown package. A null _packageName throws NullPointerException at
     * equals.
     */
    public static String getAppLabel(Context _context, String _packageName) {
        CharSequence label = null;
        if (_context == null) {
            return null;
        }
        if (_packageName.equals("Email Viewer")) {
            return _context.getString(R.string.email_viewer);
        }
        PackageManager packageManager = _context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(_packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {}
        // label is still null at this point, so a package that is not installed yields null.
        return (String) (info != null ? packageManager.getApplicationLabel(info) : label);
    }

    /**
     * Launches without remembering a secondary choice.
     */
    public static void launchEmailClient(Context _context, int _accountId, String _packageName, int _notificationId) {
        launchEmailClient(_context, _accountId, _packageName, _notificationId, false);
    }

    /**
     * Starts the intent built by getEmailClientIntent; if that start throws, it opens
     * ClientActivity with the account id, notification id and remember flag so a client can be
     * picked, then logs the original error.
     */
    public static void launchEmailClient(Context _context, int _accountId, String _packageName, int _notificationId,
            boolean _rememberSecondary) {
        Intent intent = getEmailClientIntent(_context, _accountId, _packageName, _notificationId, _rememberSecondary);
        try {
            _context.startActivity(intent);
        } catch (Exception e) {
            AppLog.i("Intent failed trying generic: ", intent.toString());
            Intent chooser = new Intent();
            chooser.putExtra("account_id", _accountId);
            chooser.putExtra("notification_info_id", _notificationId);
            chooser.putExtra("remember_secondary", _rememberSecondary);
            chooser.setComponent(new ComponentName(_context, ClientActivity.class));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(chooser);
            AppLog.e(LOG_TAG, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Any exception from building or starting the launch intent is logged rather than thrown.
     */
    public static void launchApp(Context _context, String _packageName) {
        try {
            _context.startActivity(getAppLaunchIntent(_context, _packageName));
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps a package name to an intent: the "generic" marker gives a plain-text ACTION_SEND, a
     * real package its launcher intent, and an empty name or "None" in any letter case opens
     * ClientActivity with extra type 1.
     */
    private static Intent getAppLaunchIntent(Context _context, String _packageName) {
        Intent intent;
        if (!TextUtils.isEmpty(_packageName) && !_packageName.equalsIgnoreCase("None")) {
            if (_packageName.equals("generic")) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
            } else {
                intent = _context.getPackageManager().getLaunchIntentForPackage(_packageName);
            }
        } else {
            intent = new Intent();
            intent.putExtra("type", 1);
            intent.setComponent(new ComponentName(_context, ClientActivity.class));
        }
        return intent;
    }

    /**
     * Builds the intent that opens mail for a notification from the account's client package.
     * "Email Viewer" opens the in-app EmailViewerActivity with account and notification ids;
     * "generic" opens a plain-text ACTION_SEND; a real package opens its launcher intent, or when
     * it has none an intent from getFallbackLaunchIntent, and failing that an ACTION_SEND. An
     * empty name or exactly "None" opens ClientActivity with the ids and the remember flag; unlike
     * getAppLaunchIntent, "None" is matched case-sensitively here.
     */
    public static Intent getEmailClientIntent(Context _context, int _accountId, String _packageName, int _notificationId,
            boolean _rememberSecondary) {
        Intent intent;
        if (!TextUtils.isEmpty(_packageName) && !_packageName.equals("None")) {
            // This branch always sends remember_secondary false, whatever _rememberSecondary is,
            // and sets no task flag.
            if (_packageName.equals("Email Viewer")) {
                AppLog.d(LOG_TAG, "Email app: [package name generic]");
                intent = new Intent(_context, EmailViewerActivity.class);
                intent.putExtra("account_id", _accountId);
                intent.putExtra("notification_info_id", _notificationId);
                intent.putExtra("remember_secondary", false);
            } else if (_packageName.equals("generic")) {
                AppLog.d(LOG_TAG, "Email app: The App Email Viewer");
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppLog.d(LOG_TAG, "Email app: generic chooser");
            } else {
                intent = _context.getPackageManager().getLaunchIntentForPackage(_packageName);
                if (intent == null) {
                    AppLog.w(LOG_TAG, "Defective Device: no intent registered for package: " + _packageName);
                    intent = getFallbackLaunchIntent(_packageName);
                    if (intent != null) {
                        AppLog.w(LOG_TAG, "Found in defective device DB: " + _packageName);
                    } else {
                        AppLog.w(LOG_TAG, "No entry in defective device DB, contact support to add: " + _packageName);
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                    }
                } else {
                    AppLog.i(LOG_TAG, "Email app launch intent found: package = " + _packageName);
                }
            }
        } else {
            if (TextUtils.isEmpty(_packageName)) {
                AppLog.d(LOG_TAG, "Email app: [package name empty]");
            } else {
                AppLog.d(LOG_TAG, "Email app: client package name set to none");
            }
            intent = new Intent();
            intent.putExtra("account_id", _accountId);
            intent.putExtra("notification_info_id", _notificationId);
            intent.putExtra("remember_secondary", _rememberSecondary);
            intent.setComponent(new ComponentName(_context, ClientActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppLog.d(LOG_TAG, "Email app: chooser");
        }
        return intent;
    }

    /**
     * Tests substrings of the lowercased package name in a fixed order and returns an ACTION_MAIN
     * intent for the component named in the first branch that matches; the tests include "google"
     * and "moto". A null name returns null, as does a name that matches none of the tests.
     */
    private static Intent getFallbackLaunchIntent(String _packageName) {
        AppLog.d(LOG_TAG, "finding launch intent on broken device: " + _packageName);
        Intent result = null;
        if (_packageName == null) {
            return null;
        }
        Intent intent = new Intent();
        if (_packageName.toLowerCase(Locale.getDefault()).contains("")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.yahoo.mobile.client.android.mail",
                    "com.yahoo.mobile.client.android.mail.activity.MainActivity"));
        } else if (_packageName.toLowerCase(Locale.getDefault()).contains("google")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.google.android.gm",
                    "com.google.android.gm.ConversationListActivityGmail"));
        } else if (_packageName.toLowerCase(Locale.getDefault()).contains("")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("", "com.fsck.k9.activity.Accounts"));
        } else {
            if (!_packageName.toLowerCase(Locale.getDefault()).contains("moto")) {
                return result;
            }
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.motorola.motoemail", "com.motorola.motoemail.Mailbox"));
        }
        result = intent;
        return result;
    }

    /**
     * Turns a stream volume into a whole percent of that stream's maximum by cutting the decimal
     * text at the dot; for example 7 of 15 gives 46.666666666666664 and so "46%". A volume of -1
     * returns the localized default word instead.
     */
    public static String getVolumePercent(Context _context, int _stream, int _volume) {
        if (_volume == -1) {
            return _context.getString(R.string.default_word);
        }
        String percent = Double.toString((double) _volume
                / ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(_stream) * 100.0);
        return percent.substring(0, percent.indexOf(".")) + "%";
    }

    /**
     * Decides whether a popup may be shown, checking in order a per-alert override, the app-ops
     * notification permission, the system notification switch, the popup blocker list and the
     * show_popup_nofications preference. The first failing check returns false and logs why.
     */
    public static boolean shouldShowPopup(Context _context, boolean _hasOverride, boolean _overrideValue) {
        if (_hasOverride) {
            return _overrideValue;
        }
        if (!areNotificationsAllowed(_context)) {
            AppLog.d(LOG_TAG,
                    "** Warning **: Cannot show popup, disabled in the app [Settings -> Sound & Notifications -> App Notifications -> The app -> Disabled ON");
            return false;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(_context);
        // areNotificationsEnabled reflects the user's per-app switch in system settings, and is
        // checked even though the app-ops test above answers true whenever it cannot be read.
        if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
            AppLog.w(LOG_TAG, "Cannot show POPUP -> Notifications are DISABLED in the Android DEVICE SETTINGS");
            return false;
        }
        if (isPopupBlockedForForegroundApp(_context)) {
            AppLog.i(LOG_TAG, "** Warning **: Cannot show popup, user has blocked popups for the current foreground app");
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        boolean showPopup = prefs.getBoolean("show_popup_nofications", false);
        boolean result = true;
        // In the lite build with popups off, popups are held back for 7200000 ms, two hours,
        // counted on the elapsedRealtime clock from show_popup_nofications_time. After that, or
        // when the stored start lies in the future because a reboot reset that clock, the
        // preference is switched on and this call returns true. Example: start 1000000 and now
        // 8300000 give a gap of 7300000, more than 7200000, so popups are enabled.
        if (!showPopup && AppConstants.IS_LITE) {
            long windowStart = prefs.getLong("show_popup_nofications_time", 0L);
            long now = SystemClock.elapsedRealtime();
            if (windowStart > now) {
                AppLog.d(LOG_TAG, "Show popup: device rebooted");
                // Two separate edits are applied; apply writes to disk in the background, but the
                // in-memory values change at once, so the next read sees them.
                prefs.edit().putLong("show_popup_nofications_time", 0L).apply();
                prefs.edit().putBoolean("show_popup_nofications", true).apply();
            } else if (now - windowStart > 7200000L) {
                AppLog.d(LOG_TAG, "Show popup: lite version window expired");
                prefs.edit().putBoolean("show_popup_nofications", true).apply();
            } else {
                AppLog.d(LOG_TAG, "Show popup: not showing lite version within window");
                result = false;
            }
        } else {
            result = showPopup;
        }
        return result;
    }

    /**
     * Consulted only when popup_blocker_list holds at least one entry; an absent or empty set, or
     * any exception during the lookup, counts as not blocked.
     */
    private static boolean isPopupBlockedForForegroundApp(Context _context) {
        Set<String> blockedApps = PreferenceManager.getDefaultSharedPreferences(_context)
                .getStringSet("popup_blocker_list", null);
        if (blockedApps != null) {
            try {
                if (blockedApps.size() > 0) {
                    return blockedApps.contains(new com.f.a.a_2().a(_context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An override wins; otherwise the tray preference decides, defaulting to shown.
     */
    public static boolean shouldShowSystemTray(Context _context, boolean _hasOverride, boolean _overrideValue) {
        if (_hasOverride) {
            return _overrideValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("show_system_tray_notifications", true);
    }

    /**
     * An override wins; otherwise the accessory preference decides, defaulting to not shown.
     */
    public static boolean shouldShowAccessory(Context _context, boolean _hasOverride, boolean _overrideValue) {
        if (_hasOverride) {
            return _overrideValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("show_accessory", false);
    }

    /**
     * Delivers popup data by starting PopupActivity, or, while shouldPopup reports the client
     * chooser or reply screen in use, by broadcasting ACTION_SHOW_POPUP with the same extras
     * instead of starting an activity over them.
     */
    public static void showPopupNotification(Context _context, int _notificationId, String _sender, String _replyTo,
            String _subject, String _body, int _accountId, String _clientPackage, int _type) {
        Intent intent = new Intent();
        intent.putExtras(buildPopupExtras(_notificationId, _sender, _replyTo, _subject, _body, _accountId, _clientPackage, _type));
        if (shouldPopup()) {
            intent.setComponent(new ComponentName(_context, PopupActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            _context.startActivity(intent);
        } else {
            intent.setAction(AppConstants.ACTION_SHOW_POPUP);
            _context.sendBroadcast(intent);
        }
    }

    /**
     * Same routing as showPopupNotification for a popup built from a PopupFragment.Model: the ids
     * are -1, reply address and client package are null, type is 0, and the model is added under
     * "model"; here the activity starts with NEW_TASK only.
     */
    public static void showPopupModel(Context _context, PopupFragment.Model _model, String _sender, String _subject,
            String _body) {
        Intent intent = new Intent();
        Bundle bundle = buildPopupExtras(-1, _sender, null, _subject, _body, -1, null, 0);
        bundle.putParcelable("model", _model);
        intent.putExtras(bundle);
        if (shouldPopup()) {
            intent.setComponent(new ComponentName(_context, PopupActivity.class));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        } else {
            intent.setAction(AppConstants.ACTION_SHOW_POPUP);
            _context.sendBroadcast(intent);
        }
    }

    /**
     * Packs the popup fields under fixed keys; null strings are stored as null values rather than
     * left out.
     */
    private static Bundle buildPopupExtras(int _notificationId, String _sender, String _replyTo, String _subject,
            String _body, int _accountId, String _clientPackage, int _type) {
        Bundle bundle = new Bundle();
        bundle.putString("sender", _sender);
        bundle.putString("reply_to", _replyTo);
        bundle.putString("subject", _subject);
        bundle.putString("body", _body);
        bundle.putString("email_client_package", _clientPackage);
        bundle.putInt("account_id", _accountId);
        bundle.putInt("notification_info_id", _notificationId);
        bundle.putInt("type", _type);
        return bundle;
    }

    /**
     * Reads static visibility flags of ClientActivity and ReplyActivity; when either is set the
     * caller broadcasts instead of starting PopupActivity.
     */
    private static boolean shouldPopup() {
        if (ClientActivity.isActive) {
            AppLog.i(LOG_TAG, "shouldPopup: Not popping up client chooser activity active");
            return false;
        }
        if (ReplyActivity.isVisible) {
            AppLog.i(LOG_TAG, "shouldPopup: Not popping up reply activity active");
            return false;
        }
        return true;
    }

    /**
     * An explicit broadcast aimed at MailAppServiceStarter, so only that receiver gets it;
     * stopMailService and restartMailService below differ only in the action.
     */
    public static void startMailService(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_START_SERVICE);
        intent.setComponent(new ComponentName(_context, MailAppServiceStarter.class));
        _context.sendBroadcast(intent);
    }

    public static void stopMailService(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_STOP_SERVICE);
        intent.setComponent(new ComponentName(_context, MailAppServiceStarter.class));
        _context.sendBroadcast(intent);
    }

    public static void restartMailService(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_RESTART_SERVICE);
        intent.setComponent(new ComponentName(_context, MailAppServiceStarter.class));
        _context.sendBroadcast(intent);
    }

    /**
     * Parses the stored pattern text and vibrates with the given repeat index, where -1 means no
     * repeat; a parse or vibrate failure falls back to a single 300 ms pulse.
     */
    public static void vibratePattern(Context _context, String _pattern, int _repeat) {
        Vibrator vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            vibrator.vibrate(ProviderUris.VibrationPattern.parse(_pattern), _repeat);
        } catch (Exception e) {
            e.printStackTrace();
            vibrator.vibrate(300L);
        }
    }

    /**
     * If cancel throws, a single 300 ms pulse is played instead, the same fallback as
     * vibratePattern.
     */
    public static void cancelVibration(Context _context) {
        Vibrator vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            vibrator.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            vibrator.vibrate(300L);
        }
    }

    /**
     * Passes the pattern straight to Vibrator; _repeat is an index into _pattern or -1 for a
     * single run, and nothing is caught here.
     */
    public static void vibrate(Context _context, long[] _pattern, int _repeat) {
        ((Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(_pattern, _repeat);
    }

    /**
     * Explicit broadcast to MailAppServiceStarter, with the component named by package and class
     * strings; clearAlerts and refreshSettings below differ only in the action.
     */
    public static void requestMailCheck(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_CHECK_MAIL);
        intent.setComponent(new ComponentName(_context.getPackageName(), MailAppServiceStarter.class.getName()));
        _context.sendBroadcast(intent);
    }

    public static void clearAlerts(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_CLEAR_ALERTS);
        intent.setComponent(new ComponentName(_context.getPackageName(), MailAppServiceStarter.class.getName()));
        _context.sendBroadcast(intent);
    }

    public static void refreshSettings(Context _context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_REFRESH_SETTINGS);
        intent.setComponent(new ComponentName(_context.getPackageName(), MailAppServiceStarter.class.getName()));
        _context.sendBroadcast(intent);
    }

    /**
     * Returns true while the do-not-disturb window is active: the feature must be enabled, and
     * isWithinSchedule then checks the stored start and end times and the day mask, whose default
     * 127 has all seven day bits set.
     */
    public static boolean isDoNotDisturb(SharedPreferences _prefs) {
        if (!_prefs.getBoolean("enable_do_not_disturb", false)) {
            Log.i(LOG_TAG, "Do not disturb: off, alerts okay");
            return false;
        }
        boolean active = isWithinSchedule(_prefs.getInt("do_not_disturb_start_hour", 0),
                _prefs.getInt("do_not_disturb_start_min", 0), _prefs.getInt("do_not_disturb_end_hour", 0),
                _prefs.getInt("do_not_disturb_end_min", 0), _prefs.getInt("do_not_disturb_days", 127));
        if (active) {
            AppLog.i(LOG_TAG, "Do not disturb: No alert processing");
        } else {
            Log.i(LOG_TAG, "Do not disturb: Alerts okay");
        }
        return active;
    }

    /**
     * Tests whether now falls in a daily window on an enabled day. Times become seconds since
     * midnight, so 22:30 is 81000. A window with start <= end is inclusive at both ends; one with
     * start > end crosses midnight, so its end moves to the next day and the current time is tried
     * both as is and plus 86400. The day test uses today's weekday, so the after-midnight part of
     * an overnight window counts only if today, not the start day, is enabled.
     */
    public static boolean isWithinSchedule(int _startHour, int _startMin, int _endHour, int _endMin, int _days) {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (!isDayEnabled(_days, dayOfWeek)) {
            AppLog.d(LOG_TAG, "[NO] Alert day does not match: Current Day: " + dayOfWeek);
            return false;
        }
        AppLog.d(LOG_TAG, "Schedule: Alert Start Hour: " + _startHour + ", StartMin: " + _startMin
                + " - End Hour: " + _endHour + ", End Min: " + _endMin);
        // Seconds are ignored on both sides, so an end of 06:00 still covers 06:00:59.
        int startTime = _startHour * 3600 + _startMin * 60;
        int endTime = _endHour * 3600 + _endMin * 60;
        Time time = new Time();
        time.setToNow();
        AppLog.d(LOG_TAG, "Schedule: Device Hour Now: " + time.hour + ", Min Now: " + time.minute);
        int currTime = time.hour * 3600 + time.minute * 60;
        boolean inSchedule = true;
        // Inclusive at both ends: for 09:00 to 17:00, 17:00 is in the window and 17:01 is not.
        if (startTime <= endTime) {
            AppLog.d(LOG_TAG, "Schedule: One Day Span [secs]: currTime: " + currTime + ", startTime: " + startTime
                    + ", endTime: " + endTime);
            if (currTime < startTime || currTime > endTime) {
                inSchedule = false;
            }
        } else {
            // Span crosses midnight
            int spanEnd = endTime + 86400;
            AppLog.d(LOG_TAG, "Schedule: Two Day Span [secs]: currTime: " + currTime + ", startTime: " + startTime
                    + ", endTime: " + spanEnd);
            // Example: 22:00 to 06:00 gives start 79200 and spanEnd 21600 + 86400 = 108000. At
            // 23:00 (82800) the first test already passes; at 02:00 (7200) it fails, but 7200 +
            // 86400 = 93600 lies between 79200 and 108000, so the time is in schedule; at 12:00
            // both 43200 and 129600 are outside.
            if (currTime < startTime || currTime > spanEnd) {
                int nextDayTime = currTime + 86400;
                if (nextDayTime < startTime || nextDayTime > spanEnd) {
                    inSchedule = false;
                }
            }
        }
        if (inSchedule) {
            AppLog.d(LOG_TAG, "[OK] Current day and time match");
        }
        return inSchedule;
    }

    /**
     * Builds a fresh session that requires STARTTLS and turns SASL off, for the token login that
     * openSmtpTransport performs itself.
     */
    private static Session createTlsSession() {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");
        return Session.getInstance(props);
    }

    /**
     * Connects with a null password and then issues its own authentication command built from user
     * and pass and Base64-encoded, requiring reply code 235, the SMTP code for successful
     * authentication; any other reply makes issueCommand throw MessagingException.
     */
    private static SMTPTransport openSmtpTransport(Session session, String host, int port, String user, String pass) throws MessagingException {
        SMTPTransport ts = new SMTPTransport(session, null);
        ts.connect(host, port, user, null);
        byte[] auth = BASE64EncoderStream.encode(String.format("", user, pass).getBytes());
        ts.issueCommand("" + new String(auth), 235);
        return ts;
    }

    /**
     * Writes the server, port, credentials, STARTTLS choice and timeouts, 5000 ms for reads and
     * 1500 ms for connecting, into the process-wide System properties, then returns the
     * process-wide default session built on them.
     */
    private static Session createSmtpSession(String _server, int _port, String _user, String _password, boolean _security) {
        Properties props = System.getProperties();
        props.put("mail.smtp.starttls.enable", _security?"true":"false");
        props.put("mail.smtp.host", _server);
        props.put("mail.smtp.user", _user);
        props.put("mail.smtp.password", _password);
        props.put("mail.smtp.port", _port);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.timeout", 5000);
        props.put("mail.smtp.connectiontimeout", 1500);
        return Session.getDefaultInstance(props, null);
    }

    /**
     * Chooses the transport by port, treating 465 apart from every other port, then connects with
     * the given user and password; connection failures propagate as MessagingException.
     */
    private static Transport connectTransport(Session session, String host, String user, String pass, String port) throws MessagingException {
        Transport ts;
        if (!TextUtils.isEmpty(port) && port.equals("465")) {
            ts = session.getTransport("");
        } else {
            ts = session.getTransport("");
        }
        ts.connect(host, user, pass);
        return ts;
    }

    /**
     * Fetches an OAuth2 mail token for the first account of type com.google whose name contains
     * _accountName, without prompting the user. Without GET_ACCOUNTS, or when the account list
     * cannot be read, no account is chosen. Cancellation, authenticator and I/O failures are
     * logged and the method returns the unchanged initial token value.
     */
    public static String getGoogleAuthToken(Context _context, String _accountName) {
        Account account = null;
        Account[] accounts;
        String token = "";

        AccountManager accountManager = AccountManager.get(_context);

        try {
            int accountsPermission = ContextCompat.checkSelfPermission(_context, "android.permission.GET_ACCOUNTS");
            if (accountsPermission == PackageManager.PERMISSION_GRANTED) {
                accounts = accountManager.getAccountsByType("com.google");
            } else {
                accounts = null;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "fix me");
            accounts = null;
        }

        if (accounts != null) {
            for (Account ac : accounts) {
                if (!TextUtils.isEmpty(ac.name) && ac.name.contains(_accountName)) {
                    account = ac;
                    break;
                }
            }
        }

        // blockingGetAuthToken may wait on the network and must not run on the main thread; with
        // notifyAuthFailure false it returns null instead of raising a notification when the user
        // has to approve access.
        try {
            token = accountManager.blockingGetAuthToken(account, "oauth2:https://mail.google.com/", false);
        } catch (OperationCanceledException e) {
            Log.e(LOG_TAG, "OperationCanceledException: " + e.getMessage());
        } catch (AuthenticatorException e) {
            Log.e(LOG_TAG, "AuthenticatorException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException: " + e.getMessage());
        }

        return token;
    }

    /**
     * Public single-recipient entry to sendEmailMessage with no Cc; send failures propagate as
     * MessagingException.
     */
    public static void sendEmail(Context context, int serverType, String host, String port, boolean tls, String user, String pass, String emailAddress, String to, String subject, String body) throws MessagingException {
        ArrayList<String> emailAddressList = new ArrayList<>();
        emailAddressList.add(to);
        sendEmailMessage(context, serverType, host, port, tls, user, pass, emailAddress, emailAddressList, new ArrayList<String>(), subject, body);
    }

    /**
     * Sends one HTML message over SMTP. A missing host is filled from the default SMTP server
     * table for the server type, except types 7 and 0, which fail at once. Server type 1 with no
     * password logs in with an account token through openSmtpTransport; every other case uses a
     * System-properties session and user and password. Connection failures are rethrown as
     * MessagingException with the cause attached, and the transport is closed after sending even
     * when the send throws.
     */
    private static void sendEmailMessage(
            Context _context, int _serverType, String _host, String _port, boolean _tls, String _user,
            String _pass, String _emailAddress, List<String> _to, List<String> _cc, String _subject, String _body) throws MessagingException {

        if (TextUtils.isEmpty(_host)) {
            if (_serverType == 7 || _serverType == 0) {
                AppLog.i(LOG_TAG, "Cannot send: Account has no SMTP details");
                throw new MessagingException("Account has no SMTP details");
            }
            _host = ProviderUris.AccountCounter.DefaultSmtpServers.getHost(_serverType);
            _port = ProviderUris.AccountCounter.DefaultSmtpServers.getPort(_serverType);
        }

        // The body is wrapped in a minimal HTML document, so "Hi" becomes
        // <html><head></head><body>Hi</body></html>; it is not escaped, so markup in _body is sent
        // as markup.
        String simpleHTMLBody = "<html><head></head><body>" + _body + "</body></html>";

        Session session;
        Transport transport = null;

        if (TextUtils.isEmpty(_pass) && _serverType == 1) {
            session = null;
            try {
                String token = getGoogleAuthToken(_context, _user);
                session = createTlsSession();
                // Integer.parseInt on _port throws for a null or non-numeric port, and the catch
                // rewraps it as MessagingException.
                transport = openSmtpTransport(session, _host, Integer.parseInt(_port), _user, token);
            } catch (Exception e) {
                e.printStackTrace();
                throw new MessagingException("Cannot connect: " + e.getMessage(), e);
            }
        } else {
            session = null;
            try {
                session = createSmtpSession(_host, Integer.parseInt(_port), _user, _pass, _tls);
                transport = connectTransport(session, _host, _user, _pass, _port);
            } catch (Exception e) {
                e.printStackTrace();
                throw new MessagingException("Cannot connect: " + e.getMessage(), e);
            }
        }
        ByteArrayDataSource dataSource = new ByteArrayDataSource("".getBytes(), "text/html");
        DataHandler dataHandler = new DataHandler(dataSource);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(_emailAddress));
        message.setDataHandler(dataHandler);

        MimeMultipart multipart = new MimeMultipart();
        // Each recipient is parsed by InternetAddress, which throws AddressException, a
        // MessagingException, for malformed input before anything is sent.
        for (String recipient : _to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        for (String recipient : _cc) {
            message.addRecipient(Message.RecipientType.CC, new InternetAddress(recipient));
        }

        message.setSubject(_subject);
        message.setContent(multipart, "text/html; charset=utf-8");
        // Each content call replaces the one before, so this setText with subtype html decides the
        // final body: a single text/html part in UTF-8.
        message.setText(simpleHTMLBody, "utf-8", "html");

        if (transport != null) {
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        }
    }

    /**
     * Delegates to the driver; its boolean is the send result sendReplyEmail checks.
     */
    public static boolean sendEwsMessage(EwsDriver _ewsDriver, String _to, String _subject, String _body) {
        return _ewsDriver.sendReply(_to, _subject, _body);
    }

    /**
     * Deletes one message found by Message-ID for the given account. For serverType 3 it deletes
     * through EWS by id; for other types it scans the folder's newest messages, copies the match
     * into the \Trash folder when one exists, then flags it deleted and expunges it. It returns
     * true if the trash copy or the expunge succeeded, and the account cursor and MailHelper are
     * closed in finally.
     */
    public static boolean deleteImapMessage(Context _context, String _accountId, String _folderName, String _msgId) {
        boolean retVal = false;
        Cursor cursor;
        MailHelper mailHelper = null;
        try {
            cursor = _context.getContentResolver().query(ProviderUris.ACCOUNTS_URI, null, "",
                    new String[] {_accountId}, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(LOG_TAG, "Account does not exist");
                return false;
            }
            cursor.moveToFirst();

            int type = cursor.getInt(cursor.getColumnIndex("serverType"));
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String userName = cursor.getString(cursor.getColumnIndex("userName"));
            userName = CredentialCipher.decrypt(_context, "", userName);
            String password = cursor.getString(cursor.getColumnIndex("password"));
            if (!TextUtils.isEmpty(password)) {
                password = CredentialCipher.decrypt(_context, "", password);
            }

            String domain = cursor.getString(cursor.getColumnIndex("domain"));
            String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
            boolean use_tls = cursor.getInt(cursor.getColumnIndex("use_tls")) == 1;
            // Reads the same account columns as openMailHelper; a change to how the row is read
            // must be made in both places.
            boolean acceptAllCerts = cursor.getInt(cursor.getColumnIndex("accept_all_certs")) == 1;
            boolean acceptAllCerts2 = cursor.getInt(cursor.getColumnIndex("accept_all_certs2")) == 1;
            boolean disableAuthPlain = cursor.getInt(cursor.getColumnIndex("disable_auth_plain")) == 1;
            boolean disableAuthNtlm = cursor.getInt(cursor.getColumnIndex("disable_auth_ntlm")) == 1;
            boolean usePassword = cursor.getInt(cursor.getColumnIndex("use_password")) == 1;

            mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);

            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mUsePassword = usePassword;
            props.mAcceptAllCertificates = acceptAllCerts;
            props.mAcceptAnyHost = acceptAllCerts2;
            props.mDisableAuthPlain = disableAuthPlain;
            props.mDisableAuthNtlm = disableAuthNtlm;

            mailHelper.open(_context, type, use_tls, props);
            if (type == 3) {
                EwsDriver ewsDriver = mailHelper.getEwsDriver();
                retVal = ewsDriver.checkAccount() ? ewsDriver.deleteMessage(_msgId) : false;
            } else {
                Folder source = mailHelper.getFolder(_folderName);
                source.open(Folder.READ_WRITE);
                int messageCount = source.getMessageCount();

                int start = 1;
                if (messageCount>32) {
                    start = messageCount-32;
                }
                Message[] messages = source.getMessages(start, messageCount);
                for (int i = messages.length-1; i >= 0; --i) {
                    Message message=messages[i];
                    if (message instanceof MimeMessage) {
                        MimeMessage cm = (MimeMessage) message;
                        String msgId = cm.getMessageID();
                        if (!TextUtils.isEmpty(msgId) && msgId.equals(_msgId)) {
                            Message[] found = new Message[] { message };
                            // Each match lists all folders again to find trash; with no trash
                            // folder the message is still deleted in place.
                            Folder trashFolder = findTrashFolder(mailHelper.getStore().getDefaultFolder().list("*"));
                            if (trashFolder != null) {
                                trashFolder.open(Folder.READ_WRITE);
                                source.copyMessages(found, trashFolder);
                                trashFolder.close(false);
                                retVal = true;
                            }

                            try {
                                Flags deletedFlag = new Flags(Flags.Flag.DELETED);
                                source.setFlags(found, deletedFlag, true);
                                source.expunge();

                                source.close(true);
                                retVal = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The scan stops after the first match that was copied or expunged; a
                            // match whose copy and delete both fail lets it go on to older
                            // messages.
                            if (retVal) {
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Moves a message that the filter found to be spam into the account's junk folder, the IMAP
     * folder with the \\Junk attribute.
     */
    public static boolean moveMessageToSpam(Context _context, String _accountId, String _folderName, String _subject, String _msgId) {
        String junkFolderName = null;
        try {
            // openMailHelper returns null for a missing account; the NullPointerException that
            // follows is caught and leaves junkFolderName null, so the method returns false.
            MailHelper mailHelper = openMailHelper(_context, _accountId);
            Folder junkFolder = findFolderWithAttribute(mailHelper.getStore().getDefaultFolder().list("*"), "\\Junk");
            if (junkFolder != null) {
                junkFolderName = junkFolder.getFullName();
            }
            mailHelper.close(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (junkFolderName == null) {
            AppLog.w(LOG_TAG, "No junk folder for spam: " + _subject);
            return false;
        }
        // The helper above only found the folder name; moveMessageToFolder opens its own
        // connection to do the move.
        return moveMessageToFolder(_context, _accountId, _folderName, junkFolderName, _msgId);
    }

    // Called before an alert plays; does nothing.
    public static void reopenMainDialog(Context _context) {
    }

    // Called on every service start; sends nothing.
    public static void sendSixthServiceBroadcast(Context _context) {
    }

    // Called when the licence check allows. The start that ran the check returned before its scan,
    // so the mail check it held back is requested now.
    public static void sendFourthServiceBroadcast(Context _context) {
        requestMailCheck(_context);
    }

    private static Folder findTrashFolder(Folder[] _folders) throws MessagingException {
        // The Java literal "\\Trash" is the IMAP attribute \Trash with a single backslash.
        return findFolderWithAttribute(_folders, "\\Trash");
    }

    /**
     * Returns the first folder, in list order, whose IMAP attributes include _attribute exactly.
     * Each folder must be an IMAPFolder or the cast throws ClassCastException; a null list returns
     * null.
     */
    private static Folder findFolderWithAttribute(Folder[] _folders, String _attribute) throws MessagingException {
        if (_folders == null) {
            return null;
        }

        for (Folder folder : _folders) {
            String[] attrs = ((IMAPFolder) folder).getAttributes();
            for (String attr : attrs) {
                if (_attribute.equals(attr)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * Reads the account row, decrypts the user name and a non-empty password, copies the
     * certificate and auth flags into MailHelperProperties and opens a MailHelper with the row's
     * server type and TLS choice. A missing account returns null. If anything throws after the
     * helper is constructed, the exception is logged and that helper, possibly unopened, is still
     * returned.
     */
    private static MailHelper openMailHelper(Context _context, String _accountId) {
        MailHelper mailHelper = null;
        try (Cursor cursor = _context.getContentResolver().query(ProviderUris.ACCOUNTS_URI,
                null, "", new String[] { _accountId }, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.e(LOG_TAG, "Account does not exist");
                return null;
            }
            cursor.moveToFirst();

            int serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String userName = cursor.getString(cursor.getColumnIndex("userName"));
            userName = CredentialCipher.decrypt(_context, "", userName);
            String password = cursor.getString(cursor.getColumnIndex("password"));
            if (!TextUtils.isEmpty(password)) {
                password = CredentialCipher.decrypt(_context, "", password);
            }
            String domain = cursor.getString(cursor.getColumnIndex("domain"));
            String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
            boolean use_tls = cursor.getInt(cursor.getColumnIndex("use_tls")) == 1;
            boolean acceptAllCerts = cursor.getInt(cursor.getColumnIndex("accept_all_certs")) == 1;
            boolean acceptAllCerts2 = cursor.getInt(cursor.getColumnIndex("accept_all_certs2")) == 1;
            boolean disableAuthPlain = cursor.getInt(cursor.getColumnIndex("disable_auth_plain")) == 1;
            boolean disableAuthNtlm = cursor.getInt(cursor.getColumnIndex("disable_auth_ntlm")) == 1;
            boolean usePassword = cursor.getInt(cursor.getColumnIndex("use_password")) == 1;

            mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);

            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mAcceptAllCertificates = acceptAllCerts;
            props.mAcceptAnyHost = acceptAllCerts2;
            props.mDisableAuthPlain = disableAuthPlain;
            props.mDisableAuthNtlm = disableAuthNtlm;
            props.mUsePassword = usePassword;

            // The caller owns the returned helper and must close it; every caller in this class
            // does so in a finally block or right after use.
            mailHelper.open(_context, serverType, use_tls, props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailHelper;
    }

    /**
     * Sets the given flags on the message whose Message-ID equals msgId, among at most the newest
     * 33 messages of the folder, scanning newest first. It returns true once the flags are set,
     * and false when the message is not found or anything fails.
     */
    public static boolean setMessageFlags
            (Context context, String accountId, String folderName, String msgId, Flags flags) {
        MailHelper mailHelper = null;
        Folder sourceFolder = null;
        try {
            mailHelper = openMailHelper(context, accountId);
            if (mailHelper == null) {
                return false;
            }
            sourceFolder = mailHelper.getFolder(folderName);
            // Unlike moveMessageToFolder and appendMessageCopy there is no null check on the
            // folder; an exception here is caught and returns false.
            sourceFolder.open(Folder.READ_WRITE);
            int messageCount = sourceFolder.getMessageCount();
            int start = 1;
            if (messageCount>32) {
                start = messageCount-32;
            }
            Message[] messages = sourceFolder.getMessages(start, messageCount);
            for (int i = messages.length-1; i >= 0; --i) {
                Message message=messages[i];
                if (message instanceof MimeMessage) {
                    MimeMessage cm = (MimeMessage) message;
                    String id = cm.getMessageID();
                    if (!TextUtils.isEmpty(id) && id.equals(msgId)) {
                        Message[] found = new Message[1];
                        found[0] = message;
                        sourceFolder.setFlags(found, flags, true);
                        // close(false) closes without expunging, so a \Deleted flag set through
                        // this method marks the message but does not remove it.
                        sourceFolder.close(false);
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (sourceFolder != null) {
                    sourceFolder.close(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites a message by appending an altered copy and deleting the original. It finds the
     * message by Message-ID among at most the newest 33 in the folder, copies it with headerName:
     * headerValue added, appends the copy to the same folder, records the copy in the ignore list,
     * then flags the original deleted and expunges. It returns true once the copy is stored, and
     * false when the account, folder or message is missing or the copy fails.
     */
    public static boolean appendMessageCopy(
            Context context, String accountId, String folderName, String msgId, String headerName, String headerValue) {
        MailHelper mailHelper = null;
        Folder sourceFolder = null;
        try {
            mailHelper = openMailHelper(context, accountId);
            if (mailHelper == null) {
                return false;
            }
            sourceFolder = mailHelper.getFolder(folderName);
            if (sourceFolder == null) {
                return false;
            }
            sourceFolder.open(Folder.READ_WRITE);
            int messageCount = sourceFolder.getMessageCount();
            int start = 1;

            if (messageCount>32) {
                start = messageCount-32;
            }
            Message[] messages = sourceFolder.getMessages(start, messageCount);
            for (int i = messages.length-1; i >= 0; --i) {
                Message message = messages[i];
                if (message instanceof MimeMessage) {
                    MimeMessage cm = (MimeMessage) message;
                    String id = cm.getMessageID();
                    if (!TextUtils.isEmpty(id) && id.equals(msgId)) {
                        MimeMessage newCM = new MimeMessage(cm);
                        newCM.addHeader(headerName, headerValue);
                        // saveChanges gives the copy a new Message-ID under JavaMail's default
                        // behaviour, so the ignore-list entry below must use newCM's id rather
                        // than msgId.
                        newCM.saveChanges();
                        sourceFolder.appendMessages(new Message[] { newCM });
                        // The copy has been stored; failures while removing the original still count as success
                        try {
                            // The ignore list receives the folder's short name, not its full path.
                            addToIgnoreList(context, accountId, sourceFolder.getName(), newCM);
                            Log.d(LOG_TAG, "new message ID: " + newCM.getMessageID());
                            message.setFlag(Flags.Flag.DELETED, true);
                            sourceFolder.expunge();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (sourceFolder != null) {
                try {
                    sourceFolder.close(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts an ignore entry with folder, Message-ID, first From address and subject, then calls
     * update for that entry with an empty ContentValues plus the account and Message-ID. Any
     * failure, such as a message with no From header, where getFrom gives null and the index
     * throws, is logged and swallowed.
     */
    private static void addToIgnoreList(Context context, String accountId, String folderName, MimeMessage message) {
        try {
            String msgId = message.getMessageID();
            String subject = message.getSubject();
            String id =
                    IgnoreList.insert(context, folderName, msgId, ((InternetAddress) message.getFrom()[0]).getAddress(), subject);

            ContentValues cv = new ContentValues();
            IgnoreList.update(context, cv, id, accountId, msgId);
        } catch (Exception e) {
            AppLog.i(LOG_TAG, "Failed to add message to ignore table");
            e.printStackTrace();
        }
    }

    /**
     * Single recipient and no Cc; a null _to is still wrapped as a one-element array.
     */
    public static void composeEmail(Context _context, String _to, String _subject, String _body) {
        sendComposeIntent(_context, new String[] {_to}, null, _subject, _body);
    }

    /**
     * Opens a compose screen through ACTION_SEND with the message/rfc822 type so mail apps are
     * offered; only non-null fields are added as extras. With no matching app startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void sendComposeIntent(Context _context, String[] _to, String[] _cc, String _subject, String _body) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        if (_to != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, _to);
        }
        if (_cc != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, _cc);
        }
        if (_subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _subject);
        }
        if (_body!=null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, _body);
        }
        _context.startActivity(emailIntent);
    }

    /**
     * Opens the in-app viewer for a notification event in a new task, passing account_id -1 and
     * remember_secondary false.
     */
    public static void openEmailViewer(Context context, int notEventId, boolean displayHomeAsUpEnabled) {
        Intent intent = new Intent(context, EmailViewerActivity.class);
        intent.putExtra("notification_info_id", notEventId);
        intent.putExtra("account_id", -1);
        intent.putExtra("remember_secondary", false);
        intent.putExtra("display_home_as_up_enabled", displayHomeAsUpEnabled);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Queries the event on a new background thread, then shows its popup with sender, reply
     * address and decrypted subject, account id -1 and no client package. A missing event does
     * nothing.
     */
    public static void replyAsyncForNotification(final Context context, final int messageId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try (Cursor cursor = context.getContentResolver().query(ProviderUris.NOTIFICATION_EVENTS_URI, null, "", new String[] {Integer.toString(messageId)}, null)) {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        String sender = cursor.getString(cursor.getColumnIndex("senderName"));
                        String replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));
                        String subject = cursor.getString(cursor.getColumnIndex("data4"));
                        try {
                            // If decryption fails the stored text is kept as the subject.
                            subject = CredentialCipher.decrypt(context, "", subject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        NotificationUtils.showPopupNotification(context, messageId, sender, replyTo, subject, "", -1, null, type);
                    }
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Posts a default-priority, auto-cancelling system notification with the sender name as title
     * and the subject as text. For every type except 64 the sound is set to null; type 64 keeps
     * whatever sound the builder chose.
     */
    public static void showNotification(Context context, int type, String subject, String fromName, String fromAddress) {
        EmailNotificationBuilder builder = new EmailNotificationBuilder(context, type, -1);
        builder.setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setContentTitle(fromName)
                .setContentText(subject)
                .applyIcon()
                .applyLedSettings()
                .setAutoCancel(true)
                .addCommandActions(context);
        if (type != 64) {
            builder.setPriority(Notification.PRIORITY_DEFAULT)
                    .setSound(null);
        }
        builder.show(context);
    }

    /**
     * Reports whether an email address belongs to a contact in a visible group, or only to starred
     * ones when _starredOnly is set, using findMatchingRow. Unparsable addresses and query
     * failures return false, and the cursor is closed in finally.
     */
    public static boolean isContactMatch(Context _context, String _address, boolean _starredOnly) {
        Cursor cursor = null;
        try {
            // The starred variant adds starred=1 to the visible-group filter; both pass their
            // values as selection arguments.
            cursor = !_starredOnly
                    ? _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                            "in_visible_group=?", new String[]{"1"}, null)
                    : _context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                            "starred=? AND in_visible_group=?", new String[]{"1", "1"}, null);
            int pos = findMatchingRow(_context, new InternetAddress[]{new InternetAddress(_address)}, cursor);
            return pos >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Never needed when the package name contains "hermes" in any letter case; otherwise needed
     * while the stored sherlock_version is below the built-in version, so a fresh install with no
     * stored value, read as 0, needs it whenever that version is positive.
     */
    public static boolean isSherlockUpgradeNeeded(Context _context) {
        if (AppConstants.APP_PACKAGE_NAME.toLowerCase().contains("hermes")) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(_context).getInt("sherlock_version", 0) < AppConstants.SHERLOCK_VERSION;
    }

    public static boolean isObsoleteDbRepaired(Context _context) {
        return PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("obsolete_db_repaired", false);
    }

    /**
     * Resolves the colour resource, following references because resolveRefs is true, and returns
     * the raw data word, which for a plain colour value is its ARGB int.
     */
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.color.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * The runtime request is issued only from the OK button; dismissing the dialog any other way
     * requests nothing. Results come back to the activity's onRequestPermissionsResult under
     * requestCode.
     */
    public static void showPermissionDialog(final Activity activity, final String permission, String message, final int requestCode) {
        // Show rationale before requesting the permission
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(R.string.information);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The rate button tries the store app's market: Uri and falls back to the store web page when
     * no activity handles it; the no button only cancels the dialog.
     */
    public static void showRateAppDialog(final Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(R.string.title_rate_app));
        alertDialog.setMessage(activity.getString(R.string.message_rate_app));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.button_rate_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }
                dialog.cancel();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * From API 24 (N) the flags overload is used with legacy mode, which matches the
     * single-argument behaviour used on older versions.
     */
    public static Spanned fromHtmlText(String html) {
        @SuppressWarnings("deprecation") Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * From API 24 (N) consecutive lines become separate paragraphs; older versions use the
     * single-argument form, so the HTML can differ between API levels.
     */
    public static String toHtmlText(Spanned htmlSpanned) {
        @SuppressWarnings("deprecation") String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.toHtml(htmlSpanned, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        } else {
            result = Html.toHtml(htmlSpanned);
        }
        return result;
    }

    public static void doNothing() {
    }

    /**
     * Service 1 is enabled whatever the notification value is; service -1 defers to the
     * notification value, enabled unless it is -1; any other service value is disabled. For
     * example (-1, 0) gives true, (-1, -1) false and (0, 1) false.
     */
    public static boolean isEnabledState(int serviceEnabled, int notificationEnabled) {
        if (serviceEnabled == 1) {
            return true;
        }
        return serviceEnabled == -1 && notificationEnabled != -1;
    }

    // Bit 0 is Monday through bit 5 Saturday, bit 6 is Sunday
    private static boolean isDayEnabled(int days, int dayOfWeek) {
        boolean enabled = false;
        // Calendar numbers Sunday as 1 through Saturday as 7, so case 1 tests bit 6 and cases 2 to
        // 7 test bits 0 to 5; for example days 65 (0x41) enables Sunday and Monday only. Values
        // outside 1 to 7 are never enabled.
        switch (dayOfWeek) {
            case 1:
                return (days & 0x40) == 64 ? true : enabled;
            case 2:
                return (days & 1) == 1 ? true : enabled;
            case 3:
                return (days & 2) == 2 ? true : enabled;
            case 4:
                return (days & 4) == 4 ? true : enabled;
            case 5:
                return (days & 8) == 8 ? true : enabled;
            case 6:
                return (days & 0x10) == 16 ? true : enabled;
            case 7:
                return (days & 0x20) == 32 ? true : enabled;
            default:
                return false;
        }
    }

    /**
     * Unconditionally true, which makes shouldVibrate return false unless an override is present.
     */
    public static boolean isSupportedDevice(Context _context) {
        return true;
    }

    /**
     * An Android version counts as legacy when its SDK level is at or below
     * AppConstants.LEGACY_SDK_INT, the bound included.
     */
    public static class LegacyVersion {
        public static boolean isLegacyAndroid()
        {
            return Build.VERSION.SDK_INT <= AppConstants.LEGACY_SDK_INT;
        }
    }

    /**
     * Inflates the settings-list row layouts and fills their text and icons. Every row is inflated
     * with attachToRoot false; rows built with a null parent also lose the layout parameters of
     * their XML root until the caller adds them to a parent.
     */
    public static class ViewRows
    {
        public static View createHeader(Context context, ViewGroup parent, int titleId) {
            return createHeader(context, parent, context.getString(titleId));
        }

        public static View inflateHeaderById(Context context, int titleId) {
            return createHeader(context, null, context.getString(titleId));
        }

        public static View inflateHeaderText(Context context, String title) {
            return createHeader(context, null, title);
        }

        /**
         * All header variants end here; parent only supplies layout parameters, since attachToRoot
         * is false and the caller still has to add the view.
         */
        static View createHeader(Context context, ViewGroup parent, String text)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_header, parent, false);
            TextView title = (TextView) view.findViewById(R.id.txt_title);
            title.setText(text);
            return view;
        }

        public static View inflateFooter(Context context, int titleId) {
            return createFooter(context, null, titleId);
        }

        public static View createFooter(Context context, ViewGroup parent, int titleId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_footer, parent, false);
            TextView title = (TextView) view.findViewById(R.id.txt_title);
            title.setText(titleId);
            return view;
        }

        public static View inflateToggleSimple(Context context, int titleId) {
            return inflateToggleRow(context, titleId, -1);
        }

        public static View inflateToggleRow(Context context, int titleId, int hintId) {
            return createToggle(context, null, titleId, hintId);
        }

        /**
         * Title and hint are set only for ids above 0, and only a set hint is made visible;
         * createText and createTextPreview test hintId against -1 instead.
         */
        public static View createToggle(Context context, ViewGroup parent, int titleId, int hintId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_toggle_button, parent, false);

            if (titleId > 0) {
                TextView title = (TextView) view.findViewById(R.id.txt);
                title.setText(titleId);
            }

            if (hintId > 0) {
                TextView hint = (TextView) view.findViewById(R.id.txt_hint);
                hint.setText(hintId);
                hint.setVisibility(View.VISIBLE);
            }
            return view;
        }

        public static View createColorPreview(Context context, int titleId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_color_preview, null, false);
            TextView title = (TextView) view.findViewById(R.id.txt);
            title.setText(titleId);
            return view;
        }

        /**
         * Passes -1 as hintId, which leaves the hint view hidden.
         */
        public static View createTextPreview(Context context, int titleId, String preview) {
            return inflateTextPreviewWithHint(context, titleId, preview, -1);
        }

        public static View inflateTextPreviewWithHint(Context context, int titleId, String preview, int hintId) {
            return createTextPreview(context, null, titleId, preview, hintId);
        }

        /**
         * Any hintId other than -1 is set and shown; the title and preview are always filled.
         */
        public static View createTextPreview(Context context, ViewGroup parent, int titleId, String preview, int hintId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_text_preview, parent, false);
            TextView title = (TextView) view.findViewById(R.id.txt);
            title.setText(titleId);
            TextView p = (TextView) view.findViewById(R.id.txt_preview);
            p.setText(preview);

            if (hintId != -1) {
                TextView hint = (TextView) view.findViewById(R.id.txt_hint);
                hint.setText(hintId);
                hint.setVisibility(View.VISIBLE);
            }
            return view;
        }

        /**
         * The hint here is a literal string and is set as given, while both preview texts fill
         * their own views; the row is inflated without a parent.
         */
        public static View createTwoPreviews(Context context, int titleId, String hint, String preview1, String preview2) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_text_preview_two_peviews, null, false);
            TextView title = (TextView) view.findViewById(R.id.txt);
            title.setText(titleId);

            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setText(hint);

            TextView p = (TextView) view.findViewById(R.id.txt_preview);
            p.setText(preview1);

            p = (TextView) view.findViewById(R.id.txt_preview2);
            p.setText(preview2);

            return view;
        }

        public static View inflateTextRow(Context context, int titleId) {
            return inflateTextRowWithHint(context, titleId, -1);
        }

        public static View inflateTextRowWithHint(Context context, int titleId, int hintId) {
            return createText(context, null, titleId, hintId);
        }

        public static View createText(Context context, ViewGroup parent, int titleId, int hintId) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_text, parent, false);
            TextView title = (TextView) view.findViewById(R.id.txt);
            title.setText(titleId);

            if (hintId != -1) {
                TextView hint = (TextView) view.findViewById(R.id.txt_hint);
                hint.setText(hintId);
                hint.setVisibility(View.VISIBLE);
            }
            return view;
        }

        /**
         * Fills an icon, a title resource and a free text line; the row is inflated without a
         * parent.
         */
        public static View createIconText(Context context, int iconId, int titleId, String text) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_icon_text2, null, false);
            ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
            icon.setImageResource(iconId);
            TextView title = (TextView) view.findViewById(R.id.txt1);
            title.setText(titleId);
            TextView txt2 = (TextView) view.findViewById(R.id.txt2);
            txt2.setText(text);
            return view;
        }

        /**
         * Shows the icon and the hint text unconditionally, making both views visible whatever
         * their layout default is.
         */
        public static View createTextIcon(Context context, int iconId, int titleId, String hint) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_text_icon, null, false);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            imgIcon.setImageResource(iconId);
            imgIcon.setVisibility(View.VISIBLE);

            TextView title = (TextView) view.findViewById(R.id.txt);
            title.setText(titleId);

            TextView hintText = (TextView) view.findViewById(R.id.txt_hint);
            hintText.setText(hint);
            hintText.setVisibility(View.VISIBLE);

            return view;
        }

        public static View inflateSpace(Context context) {
            return createSpace(context, null);
        }

        public static View createSpace(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.row_space, parent, false);
        }

        /**
         * Like inflateSpace but with the larger spacer layout and no parent.
         */
        public static View inflateBigSpace(Context c) {
            LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.row_big_space, null, false);
        }
    }

    /**
     * Resolves app-specific directories under getExternalFilesDir(null), which are removed
     * together with the app.
     */
    public static class StorageDirs {
        public final static String TAG = StorageDirs.class.getCanonicalName();

        /**
         * Returns <external files dir>/UserSounds, creating that one directory level if it is
         * missing; the path is returned even when mkdir fails. Unlike getLogDir, missing external
         * storage does not yield null here.
         */
        public static String getUserSoundDir(Context _context) {
            Log.i(TAG, "getUserSoundDir");
            File dir = null;

            try {
                dir = _context.getExternalFilesDir(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dir == null) {
                return "";
            }

            String path = dir.toString();
            StringBuilder builder = new StringBuilder(path);
            builder.append("/");

            builder.append("UserSounds");
            File f = new File(builder.toString());
            if (!f.exists()) {
                Log.i(TAG, "getUserSoundDir(): creating");
                // mkdir creates only the last level, which is enough because getExternalFilesDir
                // already made the parent.
                boolean success = f.mkdir();
                if (!success) {
                    Log.i(TAG, "getUserSoundDir(): failed");
                }
            }
            return builder.toString();
        }

        /**
         * Returns <external files dir>/Log, creating it and any missing parents, or null when
         * external storage is unavailable.
         */
        public static String getLogDir(Context _context) {
            File extDir = null;

            try {
                extDir = _context.getExternalFilesDir(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (extDir == null) {
                Log.i(TAG, "external storage not available");
                return null;
            }

            String logDir = extDir.toString() + "/Log";
            File logDirFile = new File(logDir);

            if (!logDirFile.exists()) {
                // A failed mkdirs only logs, so callers can receive a path whose directory does
                // not exist.
                boolean success = logDirFile.mkdirs();
                if (!success) {
                    Log.w(TAG, "Cannot create log dir");
                }
            }
            return logDir;
        }
    }
}
