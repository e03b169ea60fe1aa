package com.pelvofen.mailapplib.service.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.mail.MailUtil;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.AlertManager;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Polls the visible accounts on a thread of its own: each round opens every account through
 * MailHelper, hands the messages received since the account's lastScanTime to AlertManager and
 * keeps the account's lastScanTime and disconnect counters.
 */
public class AccountScanner {
    private static final String TAG = AccountScanner.class.getName();

    // An account is not scanned again within this time unless the scan is forced
    private static final long MIN_SCAN_INTERVAL = 60 * 1000;
    // As in the message actions, only the newest messages of a folder are looked at
    private static final int MAX_MESSAGES = 33;

    public interface ScanListener {
        void onScanComplete(int result);
    }

    private final Context context;
    private final ScanListener listener;
    /**
     * Guarded by its own lock. refresh replaces the whole list and scanAccounts works on a copy.
     */
    private final Vector<ContentValues> accounts = new Vector<>();
    /**
     * The time each account was last scanned in this scanner, in milliseconds. Only kept in
     * memory, unlike lastScanTime.
     */
    private final Hashtable<Integer, Long> scanTimes = new Hashtable<>();

    private HandlerThread thread;
    private Handler handler;
    private AlertManager alertManager;
    /**
     * pending and pendingForce are guarded by the scanner's lock.
     */
    private boolean pending;
    private boolean pendingForce;
    private volatile boolean scanning;
    private volatile boolean cancelled;

    /**
     * A single instance, so that cancelScans can remove it from the queue.
     */
    private final Runnable scanRound = new Runnable() {
        @Override
        public void run() {
            boolean force;
            // Taken and reset under the lock, so a startScan during this round queues a new round
            // instead of being lost. Clearing cancelled here means a cancel ends only the round it
            // hits.
            synchronized (AccountScanner.this) {
                force = pendingForce;
                pending = false;
                pendingForce = false;
                cancelled = false;
                scanning = true;
            }
            int found = 0;
            try {
                found = scanAccounts(force);
            } finally {
                scanning = false;
                // Called on the scanner's thread, even when the round throws; found is then 0.
                listener.onScanComplete(found);
            }
        }
    };

    public AccountScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("AccountScanner");
        thread.start();
        handler = new Handler(thread.getLooper());
        int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
        // The last argument is 0, like getMessageType of ScannedMessage; alerts are handled on the
        // scanner's thread.
        alertManager = new AlertManager(context, handler,
                ProviderUris.ProfileStore.getProfileName(context, Integer.toString(profileId)), 0);
        refresh();
    }

    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        cancelScans();
        // Kept because handler is cleared below. The close runs on the scanner's thread after the
        // running round, before quitSafely ends the loop.
        final AlertManager manager = alertManager;
        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.closeCursor();
            }
        });
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    public synchronized boolean isStarted() {
        return thread != null;
    }

    public synchronized boolean isScanning() {
        // A round that is queued but not yet running also counts.
        return scanning || pending;
    }

    /**
     * Re-reads the visible accounts.
     */
    public void refresh() {
        Vector<ContentValues> list = new Vector<>();
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.ACCOUNTS_URI, null,
                "hidden=?", new String[] { "0" }, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                list.add(values);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Reading accounts: " + e.getMessage());
        }
        synchronized (accounts) {
            accounts.clear();
            accounts.addAll(list);
        }
        AppLog.d(TAG, "Accounts: " + list.size());
    }

    /**
     * Drops the rounds waiting to run and ends the running one after its current message.
     */
    public synchronized void cancelScans() {
        // Checked between accounts and between messages.
        cancelled = true;
        pending = false;
        pendingForce = false;
        if (handler != null) {
            handler.removeCallbacks(scanRound);
        }
    }

    public void clearScanTimes() {
        scanTimes.clear();
    }

    /**
     * The next round scans every account again, whenever it was last scanned.
     */
    public void rescan() {
        clearScanTimes();
        refresh();
    }

    /**
     * A new session (after boot): no round pending, no scan times, no disconnects counted.
     */
    public void reset() {
        cancelScans();
        clearScanTimes();
        ContentValues values = new ContentValues();
        values.put("disconnects", 0);
        values.put("shownDisconnects", 0);
        try {
            // No selection, so every account is reset, hidden ones too.
            context.getContentResolver().update(ProviderUris.ACCOUNTS_URI, values, null, null);
        } catch (Exception e) {
            AppLog.e(TAG, "Resetting accounts: " + e.getMessage());
        }
        refresh();
    }

    /**
     * Queues a scan round on the scanner's thread; a round already waiting takes this request.
     */
    public synchronized void startScan(boolean force) {
        if (handler == null) {
            AppLog.w(TAG, "Scanner not started");
            return;
        }
        // Merged into a waiting round: startScan(false) followed by startScan(true) gives a single
        // forced round.
        pendingForce |= force;
        if (!pending) {
            pending = true;
            handler.post(scanRound);
        }
    }

    private int scanAccounts(boolean force) {
        List<ContentValues> list;
        synchronized (accounts) {
            list = new ArrayList<>(accounts);
        }
        int found = 0;
        for (ContentValues account : list) {
            if (cancelled) {
                break;
            }
            int id = account.getAsInteger("_id");
            long now = System.currentTimeMillis();
            Long last = scanTimes.get(id);
            // Times are in ms: last scanned at 100000 and now 145000 is skipped (45000 < 60000);
            // at 160000 the account is scanned.
            if (!force && last != null && now - last < MIN_SCAN_INTERVAL) {
                AppLog.d(TAG, "Account " + id + " scanned recently");
                continue;
            }
            // Set before the scan, so a failing account is also tried at most once a minute.
            scanTimes.put(id, now);
            found += scanAccount(account);
        }
        return found;
    }

    /**
     * Hands the account's new messages to AlertManager and returns how many it handed on. The
     * first scan of an account only sets its lastScanTime; a failed scan counts a disconnect
     * and keeps the lastScanTime, so that the next round looks at the same messages again.
     */
    private int scanAccount(ContentValues account) {
        int id = account.getAsInteger("_id");
        long lastScanTime = account.getAsLong("lastScanTime");
        long newest = lastScanTime;
        int found = 0;
        MailHelper mailHelper = null;
        ContentValues values = new ContentValues();
        try {
            String userName = CredentialCipher.decrypt(context, "", account.getAsString("userName"));
            String password = account.getAsString("password");
            if (!TextUtils.isEmpty(password)) {
                password = CredentialCipher.decrypt(context, "", password);
            }
            mailHelper = new MailHelper(account.getAsString("host"), userName, password,
                    account.getAsString("domain"), account.getAsString("serviceUrl"));
            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mUsePassword = account.getAsInteger("use_password") == 1;
            props.mAcceptAllCertificates = account.getAsInteger("accept_all_certs") == 1;
            props.mAcceptAnyHost = account.getAsInteger("accept_all_certs2") == 1;
            props.mDisableAuthPlain = account.getAsInteger("disable_auth_plain") == 1;
            props.mDisableAuthNtlm = account.getAsInteger("disable_auth_ntlm") == 1;
            mailHelper.open(context, account.getAsInteger("serverType"), account.getAsInteger("use_tls") == 1, props);
            EwsDriver ewsDriver = mailHelper.getEwsDriver();
            if (ewsDriver != null && !ewsDriver.checkAccount()) {
                throw new IOException("EWS account check failed");
            }

            if (lastScanTime == 0) {
                // First scan: now, rounded down to a whole second, e.g. 1234567 becomes 1234000.
                // Only messages dated after that are alerted later.
                newest = System.currentTimeMillis() / 1000 * 1000;
            } else {
                for (String folderName : getFolderNames(id)) {
                    List<Message> messages = getMessages(mailHelper, folderName, lastScanTime);
                    for (Message message : messages) {
                        // A cancelled round stops handing on messages. lastScanTime then covers
                        // only the messages looked at.
                        if (cancelled) {
                            break;
                        }
                        // Taken before the ignore test, so ignored messages still move
                        // lastScanTime and are not looked at again.
                        newest = Math.max(newest, received(message));
                        String msgId = ((MimeMessage) message).getMessageID();
                        if (IgnoreList.isIgnored(context, Integer.toString(id), msgId)) {
                            AppLog.d(TAG, "Ignoring " + msgId);
                            continue;
                        }
                        alertManager.checkAlerts(new ScannedMessage((MimeMessage) message, account, folderName, ewsDriver));
                        found++;
                    }
                }
            }
            // Success: the newest date seen becomes the start of the next scan, and the disconnect
            // counters are cleared.
            values.put("lastScanTime", newest);
            values.put("disconnects", 0);
            values.put("shownDisconnects", 0);
        } catch (Exception e) {
            AppLog.e(TAG, "Scanning account " + id + ": " + e.getMessage());
            // Failure: lastScanTime is left out of the update, so it stays unchanged.
            values.put("disconnects", account.getAsInteger("disconnects") + 1);
        } finally {
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    // A failing close does not turn the scan into a failure.
                    AppLog.w(TAG, "Closing account " + id + ": " + e.getMessage());
                }
            }
        }
        // The round's copy shares these ContentValues with accounts, so the new lastScanTime is
        // seen before the next refresh.
        account.putAll(values);
        context.getContentResolver().update(ProviderUris.ACCOUNTS_URI, values, "_id=?",
                new String[] { Integer.toString(id) });
        return found;
    }

    private List<String> getFolderNames(int accountId) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.ACCOUNT_CHILDREN_URI,
                new String[] { "name" }, "account_id=?", new String[] { Integer.toString(accountId) }, null)) {
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        if (names.isEmpty()) {
            // An account with no folder rows is scanned in its INBOX.
            names.add("INBOX");
        }
        return names;
    }

    /**
     * The folder's messages received after the given time, oldest first.
     */
    private static List<Message> getMessages(MailHelper mailHelper, String folderName, long since) throws Exception {
        List<Message> messages = new ArrayList<>();
        if (mailHelper.getEwsDriver() != null) {
            messages.addAll(mailHelper.getEwsDriver().getNewMessages(folderName, since));
            return messages;
        }
        Folder folder = mailHelper.getFolder(folderName);
        if (folder == null) {
            AppLog.w(TAG, "No folder " + folderName);
            return messages;
        }
        folder.open(Folder.READ_ONLY);
        int count = folder.getMessageCount();
        if (count == 0) {
            return messages;
        }
        // JavaMail message numbers start at 1: 100 messages give numbers 68 to 100; 10 give all of
        // them.
        Message[] newest = folder.getMessages(Math.max(1, count - MAX_MESSAGES + 1), count);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        // One fetch brings the dates and flags of all these messages, which received and isSet
        // then read.
        folder.fetch(newest, profile);
        for (Message message : newest) {
            // Strictly after, so a message dated exactly at lastScanTime is not seen again.
            if (received(message) > since) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * The time the server received the message; POP3 keeps none, so the sent date stands in.
     */
    private static long received(Message message) throws Exception {
        Date date = message.getReceivedDate();
        if (date == null) {
            date = message.getSentDate();
        }
        // A message with no date gives 0, which is never after a set lastScanTime.
        return date == null ? 0 : date.getTime();
    }

    /**
     * A scanned mail message as AlertManager reads it.
     */
    static class ScannedMessage implements AlertManager.AlertMessage {
        private MimeMessage message;
        private Message recipients;
        private final int accountId;
        private final String accountName;
        private final EwsDriver ewsDriver;
        private String folderName;
        private String senderName;
        private String senderAddress;
        private String replyTo;
        private String body;
        private int state;

        ScannedMessage(MimeMessage message, ContentValues account, String folderName, EwsDriver ewsDriver) throws Exception {
            this.message = message;
            // Recipients are read from the message itself until setRecipients gives another one.
            this.recipients = message;
            this.accountId = account.getAsInteger("_id");
            this.accountName = account.getAsString("description");
            this.folderName = folderName;
            this.ewsDriver = ewsDriver;
            Address[] from = message.getFrom();
            if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
                InternetAddress sender = (InternetAddress) from[0];
                senderAddress = sender.getAddress();
                // An empty personal name falls back to the address. A From that is not an
                // InternetAddress leaves both null.
                senderName = TextUtils.isEmpty(sender.getPersonal()) ? senderAddress : sender.getPersonal();
            }
            // getReplyTo gives the From address when there is no Reply-To header
            Address[] reply = message.getReplyTo();
            replyTo = (reply != null && reply.length > 0 && reply[0] instanceof InternetAddress)
                    ? ((InternetAddress) reply[0]).getAddress() : senderAddress;
        }

        public String getFolderName() { return folderName; }
        public void setFolderName(String name) { folderName = name; }
        public String getSenderName() { return senderName; }
        public String getSenderAddress() { return senderAddress; }
        public void setSenderName(String name) { senderName = name; }
        public void setSenderAddress(String address) { senderAddress = address; }
        public int getMessageType() { return 0; }
        public String getReplyTo() { return replyTo; }
        public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
        public void setState(int state) { this.state = state; }
        public String getAccountName() { return accountName; }
        public EwsDriver getAccount() { return ewsDriver; }
        public Message getMessage() { return message; }
        public void setRecipients(Message recipients) { this.recipients = recipients; }

        /**
         * AlertManager stores this value in the message row's accountId column and hands it to
         * AlertHandler as the account id, which the reply and message actions look the account
         * up by: it is the account's id.
         */
        public int getAccountId() {
            return accountId;
        }

        public String getMessageId() {
            try {
                return message.getMessageID();
            } catch (Exception e) {
                return null;
            }
        }

        public String getChangeKey() {
            try {
                String[] keys = message.getHeader("ChangeKey");
                // Only the first ChangeKey header counts.
                return keys == null ? "" : keys[0];
            } catch (Exception e) {
                return "";
            }
        }

        public String getSubject() {
            try {
                return message.getSubject();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * The message text; with plainText an HTML-only message gives its text without markup.
         */
        public String getBody(boolean plainText) {
            if (body == null) {
                try {
                    body = getText(message, plainText);
                } catch (Exception e) {
                    AppLog.e(TAG, "Reading body: " + e.getMessage());
                }
            }
            return body == null ? "" : body;
        }

        private static String getText(Part part, boolean plainText) throws Exception {
            if (part.isMimeType("text/plain")) {
                return part.getContent().toString();
            }
            if (part.isMimeType("text/html")) {
                String html = part.getContent().toString();
                return plainText ? Jsoup.parse(html).text() : html;
            }
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    Part child = multipart.getBodyPart(i);
                    // Attachments are skipped; the first other part that yields text gives the
                    // body.
                    if (!Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) {
                        String text = getText(child, plainText);
                        if (text != null) {
                            return text;
                        }
                    }
                }
            }
            return null;
        }

        public void clear() {
            // After clear, the accessors that catch exceptions return empty values: null, "" or
            // false.
            body = null;
            message = null;
            recipients = null;
        }

        public boolean matchesSender(String pattern) {
            try {
                return matchesAny(message.getFrom(), pattern);
            } catch (Exception e) {
                return false;
            }
        }

        public boolean matchesRecipient(String pattern) {
            try {
                return matchesAny(recipients.getAllRecipients(), pattern);
            } catch (Exception e) {
                return false;
            }
        }

        private static boolean matchesAny(Address[] addresses, String pattern) {
            if (addresses != null) {
                for (Address address : addresses) {
                    if (address instanceof InternetAddress && MailUtil.matchAddress((InternetAddress) address, pattern)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean matchesSubject(String pattern) {
            return MailUtil.containsText(getSubject(), pattern);
        }

        public boolean matchesFolder(String pattern) {
            // Matches the whole folder name, ignoring case, unlike the text matches.
            return folderName != null && folderName.equalsIgnoreCase(pattern);
        }

        public boolean matchesBody(String pattern) {
            return MailUtil.containsText(getBody(true), pattern);
        }

        public boolean matchesKeyword(String keyword) {
            return matchesSubject(keyword) || matchesBody(keyword);
        }

        /**
         * True when an attachment's file name contains the pattern; an empty pattern matches any
         * attachment.
         */
        public boolean matchesAttachment(String pattern) {
            try {
                return hasAttachment(message, pattern == null ? "" : pattern);
            } catch (Exception e) {
                return false;
            }
        }

        private static boolean hasAttachment(Part part, String pattern) throws Exception {
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    if (hasAttachment(multipart.getBodyPart(i), pattern)) {
                        return true;
                    }
                }
                return false;
            }
            String fileName = part.getFileName();
            // Only parts with a file name count as attachments.
            return fileName != null && (pattern.isEmpty() || MailUtil.containsText(fileName, pattern));
        }

        public boolean isFlagged() {
            return isSet(Flags.Flag.FLAGGED);
        }

        public boolean isRead() {
            return isSet(Flags.Flag.SEEN);
        }

        private boolean isSet(Flags.Flag flag) {
            try {
                return message.isSet(flag);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * X-Priority 1 or 2, or Importance: high.
         */
        public boolean isImportant() {
            try {
                String[] priority = message.getHeader("X-Priority");
                String[] importance = message.getHeader("Importance");
                // "2 (High)" counts as important; "3" does not.
                return (priority != null && (priority[0].trim().startsWith("1") || priority[0].trim().startsWith("2")))
                        || (importance != null && importance[0].trim().equalsIgnoreCase("high"));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
