/*
 * Delivers a text message to recipients listed in a raw string, either by opening the SMS composer
 * addressed to all of them or by sending to each directly. forward trims the message unless
 * entitlement 7 is held, strips the "prefix:" marker, splits the rest on commas and resolves each
 * entry through ProviderUris.ContactResolver, then ContactLookup.findMobileNumber, then the entry
 * text itself. Both paths record what was sent as a notification-history row, with the text
 * encrypted, and pass that row's id to NotificationUtils.logHistory.
 */
package com.pelvofen.mailapplib.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.Entitlements;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.ArrayList;
import java.util.List;

public class SmsForwarder {

    private static final String TAG = SmsForwarder.class.getName();

    /**
     * entry keeps the text as typed and address the resolved number; sendSmsToEach compares them
     * to tell whether resolution changed anything.
     */
    private class Recipient {
        String entry;
        String address;
    }

    private final Context context;
    private final SharedPreferences preferences;

    public SmsForwarder(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void forward(String raw, String message) {

        Entitlements entitlements = new Entitlements(context);
        boolean longMessages = entitlements.hasUpgrade(7);

        if (!longMessages) {

            AppLog.info(TAG, "Forward(): User has not upgraded to long messages");

            // Without the upgrade a 100-character message keeps only characters 0 through 79.
            if (message.length() > 80) {
                message = message.substring(0, 80);
                AppLog.info(TAG, "Forward(): ** Warning ** Message too long to send without upgrade");
            }
        }
        else {
            AppLog.info(TAG, "Forward(): User has upgraded to long messages");
        }

        String prefix = preferences.getString("prefix", "ets");
        // replace removes every "prefix:" occurrence, not just a leading one; with the default
        // prefix "ets:Ann,Bob" becomes "Ann,Bob".
        raw = raw.replace(prefix + ":","");
        List<Recipient> recipients = parseRecipients(raw);

        boolean saveAsDraft = preferences.getBoolean("save_as_draft", true);

        // Draft mode needs both the AppConstants flag and the save_as_draft preference, which
        // defaults to true; otherwise each recipient is sent individually.
        if (AppConstants.saveDraftEnabled && saveAsDraft) {
            saveDraft(recipients, message);
        }
        else {
            sendSmsToEach(recipients, message);
        }
        AppLog.info(TAG, "Sent SMS message(s)");
    }

    private void saveDraft(List<Recipient> recipients, String message) {

        StringBuilder sb = new StringBuilder();

        for (Recipient recipient : recipients) {

            sb.append(recipient.address);
            sb.append(";");
        }

        // Drops the trailing ';', so addresses 555 and 777 give "555;777"; one composer and one
        // history record cover the whole group.
        String body = sb.toString().substring(0, sb.length() - 1);

        openSmsComposer(body, message);
        int notifId = insertMessageRecord(context, body, body, message);
        NotificationUtils.logHistory(
                context,
                null,
                null,
                body,
                body,
                256,
                0,
                notifId);
    }

    private void openSmsComposer(String to, String body) {

        Uri recipient = Uri.parse("smsto:" + to);
        Intent intent = new Intent(Intent.ACTION_SENDTO, recipient);
        intent.putExtra("sms_body", body);
        // NEW_TASK lets the composer activity start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void sendSmsToEach(List<Recipient> recipients, String message) {

        for (Recipient recipient : recipients) {

            String displayName = recipient.entry;
            String address = recipient.address;

            // Failures stay per recipient: an exception from sending or recording is logged and
            // the loop moves on to the next one.
            try {
                sendSms(address, message);
                // When resolution left the entry unchanged, history shows "Phone number" as the
                // name instead of repeating the number.
                if (displayName.equals(address)) {
                    displayName = "Phone number";
                }
                int notifId = insertMessageRecord(context, address, address, message);
                NotificationUtils.logHistory(
                        context,
                        null,
                        null,
                        displayName,
                        address,
                        256,
                        0,
                        notifId);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.warn(TAG, "Exception during failed SMS send: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the new row id parsed from the last segment of the returned URI, or -1 when insert
     * returns null; if encryption throws, the row is still inserted without data4.
     */
    private int insertMessageRecord(Context context, String senderName, String replyTo, String text) {

        int id;
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("profileName", "Default");
        values.put("date", System.currentTimeMillis());
        if (!TextUtils.isEmpty(text)) {
            try {
                values.put("data4",
                        CredentialCipher.encrypt(this.context, "YOUR_CIPHER_KEY", text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        values.put("remoteId", 0);
        values.put("senderName", senderName);
        values.put("replyTo", replyTo);

        values.put("type", 1);

        Uri uri = cr.insert(ProviderUris.NOTIFICATION_HISTORY_URI, values);
        if (uri != null) {
            id = Integer.parseInt(uri.getLastPathSegment());
        }
        else {
            id = -1;
            Log.e(TAG, "failed: " + values.toString());
        }
        return id;
    }

    private List<Recipient> parseRecipients(String raw) {

        List<Recipient> recipients = new ArrayList<Recipient>();
        // Only the whole string is trimmed, so "Ann, Bob" gives entries "Ann" and " Bob", and the
        // space is kept in the lookup.
        String[] contacts = raw.trim().split(",");
        for (String contact : contacts) {

            String address = resolveAddress(contact);
            Recipient recipient = new Recipient();
            recipient.entry = contact;
            recipient.address = address;
            recipients.add(recipient);
        }
        return recipients;
    }

    private String resolveAddress(String raw) {

        String address = ProviderUris.ContactResolver.lookupNumber(this.context, raw);
        if (address == null) {
            address = ContactLookup.findMobileNumber(context, raw);
        }
        if (address == null) {
            address = raw;
        }
        return address;
    }

    private boolean sendSms(String to, String message) {

        NotificationUtils.sendSms(this.context, to, message);
        return true;
    }
}
