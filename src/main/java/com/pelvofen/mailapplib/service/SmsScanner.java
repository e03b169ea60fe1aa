package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.image.ContactLookup;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.mail.MailUtil;
import com.pelvofen.mailapplib.provider.ProviderUris;

import javax.mail.Message;

/**
 * Runs a received SMS through the active profile's SMS alerts (messageType 1), as the account
 * scanner does for mail: the text is the message's subject and body, the number its sender.
 */
class SmsScanner {
    private static final String TAG = SmsScanner.class.getName();

    private volatile boolean busy;

    boolean isBusy() {
        return busy;
    }

    void scan(Context context, String number, String text) {
        // An SMS with no sender is dropped without touching busy.
        if (TextUtils.isEmpty(number)) {
            AppLog.warn(TAG, "SMS without a sender");
            return;
        }
        // The scan runs on the caller's thread, so busy is true only for the time of this call.
        busy = true;
        AlertManager alertManager = null;
        try {
            int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
            // The last argument is 1 here, like getMessageType of SmsMessage. The account scanner
            // passes 0 with its messages of type 0.
            alertManager = new AlertManager(context, new Handler(Looper.getMainLooper()),
                    ProviderUris.ProfileStore.getProfileName(context, Integer.toString(profileId)), 1);
            String name = ContactLookup.getContactName(context, number);
            // With no contact name the number serves as the name. A null text becomes "".
            alertManager.checkAlerts(new SmsMessage(number, TextUtils.isEmpty(name) ? number : name,
                    text == null ? "" : text));
        } catch (Exception e) {
            AppLog.error(TAG, "SMS scan: " + e.getMessage());
        } finally {
            if (alertManager != null) {
                // The cursor is closed even when the scan fails.
                alertManager.closeCursor();
            }
            busy = false;
        }
    }

    /**
     * An SMS as AlertManager reads it. It has no mail message, account, folder or recipients.
     */
    static class SmsMessage implements AlertManager.AlertMessage {
        private String senderAddress;
        private String senderName;
        private String replyTo;
        private String folderName = "";
        private final String text;

        SmsMessage(String number, String senderName, String text) {
            this.senderAddress = number;
            // Replies go to the sending number.
            this.replyTo = number;
            this.senderName = senderName;
            this.text = text;
        }

        public String getFolderName() { return folderName; }
        public void setFolderName(String name) { folderName = name; }
        public String getSenderName() { return senderName; }
        public String getSenderAddress() { return senderAddress; }
        public void setSenderName(String name) { senderName = name; }
        public void setSenderAddress(String address) { senderAddress = address; }
        public int getMessageType() { return 1; }
        // None: AlertManager then takes the sender's number as the message's id
        public String getMessageId() { return null; }
        public String getReplyTo() { return replyTo; }
        public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
        /**
         * An SMS keeps no state.
         */
        public void setState(int state) { }
        // Stored as the message's accountId: an SMS belongs to no account
        public int getAccountId() { return -1; }
        public String getAccountName() { return ""; }
        public String getChangeKey() { return ""; }
        public EwsDriver getAccount() { return null; }
        public String getBody(boolean plainText) { return text; }
        public String getSubject() { return text; }
        public Message getMessage() { return null; }
        public void clear() { }
        public void setRecipients(Message recipients) { }

        /** The pattern is part of the number (as the phone-number matcher reads it) or the name */
        public boolean matchesSender(String pattern) {
            return NotificationUtils.isContactMatch(senderAddress, pattern)
                    || MailUtil.containsText(senderName, pattern);
        }

        public boolean matchesSubject(String pattern) { return MailUtil.containsText(text, pattern); }
        /**
         * An SMS has no recipients, folder or attachments, so those conditions never match.
         */
        public boolean matchesRecipient(String pattern) { return false; }
        public boolean matchesFolder(String pattern) { return false; }
        public boolean matchesBody(String pattern) { return MailUtil.containsText(text, pattern); }
        public boolean isFlagged() { return false; }
        public boolean matchesAttachment(String pattern) { return false; }
        /**
         * The subject and body are the same text, so one search covers both.
         */
        public boolean matchesKeyword(String keyword) { return MailUtil.containsText(text, keyword); }
        /**
         * An SMS always counts as unread, not flagged and not important.
         */
        public boolean isRead() { return false; }
        public boolean isImportant() { return false; }
    }
}
