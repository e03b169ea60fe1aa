package com.pelvofen.mailapplib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.mail.Address;

/**
 * The alert rules of a profile (alerts, their triggers and schedules) and the messages they fire
 * for, as AlertManager reads and writes them.
 */
public class AlertProfile {
    public static final Uri ALERTS_CONTENT_URI = ProviderUris.ALERTS_URI;
    public static final Uri TRIGGERS_CONTENT_URI = ProviderUris.table("triggers");
    public static final Uri SCHEDULES_CONTENT_URI = ProviderUris.table("schedules");
    // The mail clients the accounts open their messages in
    public static final Uri REGISTERED_CLIENT_CONTENT_URI = ProviderUris.ACCOUNTS_URI;
    public static final Uri MESSAGES_CONTENT_URI = ProviderUris.MESSAGES_URI;
    /**
     * The cc column is 0 for a To address and 1 for a Cc address, as insertRecords passes it.
     */
    static final Uri RECIPIENTS_URI = ProviderUris.table("recipients");

    public static class ProfileStore {
        public static String getProfileName(Context context, String profileId) {
            return ProviderUris.ProfileStore.getProfileName(context, profileId);
        }
    }

    public static class RecipientStore {
        /** Stores the To and Cc addresses (either may be null) of a message row */
        public static void insertRecords(Context context, int messageRowId, Address[] to, Address[] cc) {
            insert(context, messageRowId, to, 0);
            insert(context, messageRowId, cc, 1);
        }

        private static void insert(Context context, int messageRowId, Address[] addresses, int cc) {
            if (addresses == null) {
                return;
            }
            // Each address is a separate provider insert, so each one fires its own change
            // notification.
            for (Address address : addresses) {
                ContentValues values = new ContentValues();
                values.put("message_id", messageRowId);
                values.put("address", address.toString());
                values.put("cc", cc);
                context.getContentResolver().insert(RECIPIENTS_URI, values);
            }
        }
    }

    public static class Triggers {
        public static class TriggerFormatter {
            /** A log line for one trigger row */
            public static String format(Context context, int triggerType, String value) {
                String name;
                // These numbers are the triggers.triggerType values. 8 and 10 both print as
                // keyword, matching the alert_keywords view, and 5 has no name here, so it prints
                // as "type 5".
                switch (triggerType) {
                    case 0: name = "subject"; break;
                    case 1: name = "sender"; break;
                    case 2: name = "recipient"; break;
                    case 3: name = "folder"; break;
                    case 4: name = "body"; break;
                    case 6: name = "flagged"; break;
                    case 7: name = "attachment"; break;
                    case 8:
                    case 10: name = "keyword"; break;
                    case 9: name = "read"; break;
                    case 11: name = "important"; break;
                    default: name = "type " + triggerType;
                }
                return "Trigger: " + name + ": " + value;
            }
        }
    }

    public static class Schedules {
        public static class ScheduleFormatter {
            /** The days of a schedule: bit 0 Monday through bit 5 Saturday, bit 6 Sunday */
            public static String formatDays(Context context, int daysMask) {
                // getShortWeekdays is indexed by the Calendar day constants, where Sunday is 1 and
                // Saturday is 7, so Calendar.MONDAY + bit maps bits 0 to 5 onto Monday to
                // Saturday. Names come from the default locale. In English, mask 0x41 gives "Days:
                // Mon Sun". Bits above 6 are ignored, and a mask of 0 gives "Days:" alone.
                String[] names = new DateFormatSymbols().getShortWeekdays();
                StringBuilder sb = new StringBuilder("Days:");
                for (int bit = 0; bit < 7; bit++) {
                    if ((daysMask & (1 << bit)) != 0) {
                        sb.append(' ').append(names[bit < 6 ? Calendar.MONDAY + bit : Calendar.SUNDAY]);
                    }
                }
                return sb.toString();
            }
        }
    }
}
