package com.pelvofen.mailapplib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pelvofen.mailapplib.AppResources;

import java.util.Vector;

/**
 * URIs of the app's provider (MailAppProvider) and the small lookups the code makes on it.
 */
public class ProviderUris {
    public static final String AUTHORITY = "com.pelvofen.mailapplib.provider";

    /**
     * Only names listed in MailAppProvider.TABLES resolve. Any other name builds a URI that throws
     * IllegalArgumentException when used.
     */
    static Uri table(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    public static final Uri ACCOUNTS_URI = table("accounts");
    public static final Uri ACCOUNT_CHILDREN_URI = table("folders");
    // The account's details are the account row itself
    public static final Uri ACCOUNT_DETAILS_URI = ACCOUNTS_URI;
    public static final Uri ALERTS_URI = table("alerts");
    public static final Uri ALERT_SENDERS_URI = table("alert_senders");
    public static final Uri ALERT_KEYWORDS_URI = table("alert_keywords");
    public static final Uri HISTORY_URI = table("history");
    public static final Uri NETWORK_TABLE_URI = table("network");
    public static final Uri PROFILE_TABLE_URI = table("profiles");
    public static final Uri RESPONSES_URI = table("responses");
    // One table holds every message an alert fired for, under each of these names
    public static final Uri MESSAGES_URI = table("messages");
    public static final Uri NOTIFICATION_EVENTS_URI = MESSAGES_URI;
    public static final Uri NOTIFICATION_INFO_URI = MESSAGES_URI;
    public static final Uri NOTIFICATION_HISTORY_URI = MESSAGES_URI;
    public static final Uri NOTIFICATIONS_URI = MESSAGES_URI;
    public static final Uri VIBRATION_PATTERNS_URI = table("vibrations");
    /**
     * This is the vibrations table, the same URI as VIBRATION_PATTERNS_URI.
     */
    public static final Uri sounds = VIBRATION_PATTERNS_URI;
    static final Uri SPAM_RESULTS_URI = table("spam_results");

    public static final Alerts alerts = new Alerts();

    public static class Alerts {
        /** The alerts of a message type (0 email, 1 SMS): the provider keeps each call to that type */
        public Uri uriFor(int alertType) {
            // Any other type gives null, which callers must check before querying. The type
            // travels as text and is compared against the INTEGER messageType column.
            return (alertType == 0 || alertType == 1) ? ALERTS_URI.buildUpon()
                    .appendQueryParameter("messageType", Integer.toString(alertType)).build() : null;
        }
    }

    /** The first row that matches, or null */
    static ContentValues queryRow(Context context, Uri uri, String selection, String... args) {
        // Try-with-resources closes the cursor and tolerates a null one. Only the first row is
        // read, so the selection should pick out a single row.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Non-blob columns come back as strings, and getAsInteger and the other getters
            // convert them.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    public static class AccountCounter {
        public static final AccountTypes accountTypes = new AccountTypes();

        public static ContentValues get(Context context, int accountId) {
            return queryRow(context, ACCOUNTS_URI, "_id=?", Integer.toString(accountId));
        }

        /** As get, with an empty row for a missing account */
        public static ContentValues getAccountValues(Context context, int accountId) {
            ContentValues values = get(context, accountId);
            return values != null ? values : new ContentValues();
        }

        /** The accounts shown to the user */
        public static int countAccounts(Context context) {
            // Hidden accounts are not counted, and a null cursor counts as 0.
            try (Cursor cursor = context.getContentResolver().query(ACCOUNTS_URI, new String[]{"_id"},
                    "hidden=0", null, null)) {
                return cursor != null ? cursor.getCount() : 0;
            }
        }

        public static int getCount(Context context) {
            return countAccounts(context);
        }

        public static class AccountType {
            public final int type;
            public final int label;
            public final int icon;

            AccountType(int type, int label, int icon) {
                this.type = type;
                this.label = label;
                this.icon = icon;
            }
        }

        public static class AccountTypes {
            /** The account types the picker offers, in its order */
            public Vector<AccountType> list() {
                Vector<AccountType> v = new Vector<AccountType>();
                v.add(new AccountType(1, AppResources.string.account_type_google, AppResources.drawable.ic_account_google));
                v.add(new AccountType(5, AppResources.string.account_type_hotmail, AppResources.drawable.ic_account_hotmail));
                v.add(new AccountType(0, AppResources.string.account_type_exchange, AppResources.drawable.ic_account_exchange));
                v.add(new AccountType(7, AppResources.string.account_type_other, AppResources.drawable.ic_account_other));
                return v;
            }
        }

        public static class ServerTypes {
            /** Exchange accounts use EWS (3), the others IMAP (1) */
            public static int serverTypeFor(int accountType) {
                // Every type but 0, unknown ones included, gets 1.
                return accountType == 0 ? 3 : 1;
            }
        }

        /** SMTP servers of the account types that have a known one, else null */
        public static class DefaultSmtpServers {
            public static String getHost(int accountType) {
                switch (accountType) {
                    case 1:
                        return "smtp.gmail.com";
                    case 5:
                        return "smtp-mail.outlook.com";
                    default:
                        return null;
                }
            }

            public static String getPort(int accountType) {
                // The port is text because the smtp_port column stores it as TEXT. It is 587 only
                // for the two known hosts.
                return getHost(accountType) != null ? "587" : null;
            }
        }
    }

    public static class ContactResolver {
        /** The entry itself when it is a phone number, else null (the caller looks names up) */
        public static String lookupNumber(Context context, String entry) {
            // Null becomes "", which fails the check and gives null. Separators are stripped only
            // for the check, so the returned number keeps them, trimmed.
            String number = entry != null ? entry.trim() : "";
            return PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number)) ? number : null;
        }
    }

    public static class Icons {
        /** History rows: a reply sent (128), an SMS forwarded (256), else an alert played */
        public static int forType(int historyType, boolean overrodeSilent) {
            // Any history type other than 128 and 256, 0 included, gets an alert icon.
            if (historyType == 128) {
                return AppResources.drawable.ic_history_reply;
            } else if (historyType == 256) {
                return AppResources.drawable.ic_history_forward;
            }
            return overrodeSilent ? AppResources.drawable.ic_history_alert_loud : AppResources.drawable.ic_history_alert;
        }
    }

    public static class NotificationInfo {
        public static ContentValues get(Context context, int id) {
            return queryRow(context, MESSAGES_URI, "_id=?", Integer.toString(id));
        }
    }

    public static class ProfileStore {
        public static String getProfileName(Context context, String profileId) {
            ContentValues values = queryRow(context, PROFILE_TABLE_URI, "_id=?", profileId);
            return values != null ? values.getAsString("name") : null;
        }
    }

    public static class SpamResults {
        /** status 1 spam, 2 not spam; reason says which rule decided */
        public static void record(Context context, String messageId, int status, double confidence, int reason) {
            ContentValues values = new ContentValues();
            values.put("message_id", messageId);
            values.put("status", status);
            values.put("confidence", confidence);
            values.put("reason", reason);
            values.put("date", System.currentTimeMillis());
            context.getContentResolver().insert(SPAM_RESULTS_URI, values);
        }

        /** Sets the message's spam_status (4 spam label, 8 ham label) */
        public static void updateStatus(Context context, String messageId, int status) {
            // These status values (4, 8) are not the ones record takes (1, 2). An unknown id
            // updates nothing and notifies nothing.
            ContentValues values = new ContentValues();
            values.put("spam_status", status);
            context.getContentResolver().update(MESSAGES_URI, values, "_id=?", new String[]{messageId});
        }
    }

    public static class Speech {
        public static class Pauses {
            /** With pauses on, each part of the text (one a line) ends as a sentence */
            public static String insert(int pauses, String text) {
                // A pauses value of 0 means off. With pauses on, "a\nb" becomes "a.\nb". The last
                // line gets no period, and a line already ending in "." gets a second one.
                if (pauses == 0 || text == null) {
                    return text;
                }
                return text.replace("\n", ".\n");
            }
        }

        /** Speed in percent of the normal rate */
        public static class Speed {
            /**
             * For example, 100 (the ttsSpeed default) gives 1.0f and 150 gives 1.5f.
             */
            public static float toRate(int speed) {
                return speed / 100f;
            }
        }

        /** Pitch in percent of the normal pitch */
        public static class Pitch {
            public static float toPitch(int pitch) {
                return pitch / 100f;
            }
        }
    }

    public static class VibrationPattern {
        /** "0,300,200,300": milliseconds off and on, in turn */
        public static long[] parse(String pattern) {
            // "0, 300" gives [0, 300], since spaces around a number are trimmed. Null throws
            // NullPointerException. An empty string splits to one empty part, and that, like any
            // non-number, throws NumberFormatException.
            String[] parts = pattern.split(",");
            long[] result = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Long.parseLong(parts[i].trim());
            }
            return result;
        }
    }

    public static class VibrationStore {
        public static long[] parsePattern(String pattern) {
            return VibrationPattern.parse(pattern);
        }

        /** The stored pattern as vibratePattern takes it */
        public static String patternFor(String pattern) {
            // Only spaces are removed, and null stays null.
            return pattern == null ? null : pattern.replace(" ", "");
        }

        /** The vibration row; an empty one when the id names none */
        public static ContentValues getVibration(Context context, String vibrateId) {
            // An empty or null id skips the query. A missing row also gives an empty
            // ContentValues, so the result is never null.
            ContentValues values = TextUtils.isEmpty(vibrateId) ? null
                    : queryRow(context, VIBRATION_PATTERNS_URI, "_id=?", vibrateId);
            return values != null ? values : new ContentValues();
        }
    }

    public static class Vibrations {
        public static ContentValues find(Context context, String vibrateId) {
            return VibrationStore.getVibration(context, vibrateId);
        }
    }
}
