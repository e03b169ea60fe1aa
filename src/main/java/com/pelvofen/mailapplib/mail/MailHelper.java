package com.pelvofen.mailapplib.mail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * One connection to a mail account: a javax.mail Store for IMAP (server type 1) and POP3 (2),
 * or an EwsDriver for Exchange Web Services (3). The host may carry a port ("host:port");
 * without one the protocol's default port is used.
 */
public class MailHelper {
    private static final String LOG_TAG = "com.pelvofen.mailapplib.mail";

    /**
     * Connection options stored with the account.
     */
    public static class MailHelperProperties {
        /**
         * When false and the password is empty, open signs in with an OAuth2 token instead.
         */
        public boolean mUsePassword;
        public boolean mAcceptAllCertificates;
        public boolean mAcceptAnyHost;
        public boolean mDisableAuthPlain;
        public boolean mDisableAuthNtlm;
    }

    private final String mHost;
    private final String mUserName;
    private final String mPassword;
    private final String mDomain;
    private final String mServiceUrl;

    private Store mStore;
    private EwsDriver mEwsDriver;
    /**
     * These are the folders handed out by getFolder, which close() closes.
     */
    private final List<Folder> mFolders = new ArrayList<>();

    public MailHelper(String host, String userName, String password, String domain, String serviceUrl) {
        mHost = host;
        mUserName = userName;
        mPassword = password;
        mDomain = domain;
        mServiceUrl = serviceUrl;
    }

    public void open(Context context, int serverType, boolean useTls, MailHelperProperties props) throws MessagingException {
        if (serverType == 3) {
            String url = mServiceUrl;
            if (TextUtils.isEmpty(url)) {
                // The default endpoint goes over https to the host, with its port if the host
                // carries one.
                url = "https://" + mHost + "/EWS/Exchange.asmx";
            }
            mEwsDriver = new EwsDriver(url, mUserName, mPassword, mDomain,
                    props.mAcceptAllCertificates, props.mAcceptAnyHost);
            // EWS opens no Store, so getStore stays null and getFolder returns null.
            return;
        }

        // Every type other than 2 uses IMAP. TLS adds "s", e.g. "imaps".
        String protocol = (serverType == 2 ? "pop3" : "imap") + (useTls ? "s" : "");
        String host = mHost;
        // -1 makes javax.mail use the protocol's default port.
        int port = -1;
        int colon = host.lastIndexOf(':');
        // Example: "mail.example.com:993" gives that host and port 993. "host:" and ":993" stay
        // unsplit. A port too large for an int makes parseInt throw NumberFormatException.
        if (colon > 0 && colon < host.length() - 1 && TextUtils.isDigitsOnly(host.substring(colon + 1))) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }

        Properties p = new Properties();
        // Keys are per protocol, e.g. "mail.imaps.timeout"; a key set for "imap" does not apply to
        // "imaps".
        String prefix = "mail." + protocol + ".";
        p.put(prefix + "connectiontimeout", "15000");
        p.put(prefix + "timeout", "30000");
        // Reading a message does not mark it read on the server
        p.put(prefix + "peek", "true");
        if (props.mAcceptAllCertificates) {
            p.put(prefix + "ssl.trust", "*");
        }
        if (props.mAcceptAnyHost) {
            p.put(prefix + "ssl.checkserveridentity", "false");
        }
        if (props.mDisableAuthPlain) {
            p.put(prefix + "auth.plain.disable", "true");
        }
        if (props.mDisableAuthNtlm) {
            p.put(prefix + "auth.ntlm.disable", "true");
        }

        // A Google account added through the account picker has no password: it signs in with
        // an OAuth2 token from the AccountManager.
        String password = mPassword;
        if (TextUtils.isEmpty(password) && !props.mUsePassword) {
            p.put(prefix + "auth.mechanisms", "XOAUTH2");
            // The token is null when no Google account matches or the request fails, and connect
            // then goes ahead with it.
            password = getAuthToken(context);
        }

        mStore = Session.getInstance(p).getStore(protocol);
        AppLog.d(LOG_TAG, "connecting " + protocol + " " + host + ":" + port);
        mStore.connect(host, port, mUserName, password);
    }

    private String getAuthToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        try {
            for (Account account : accountManager.getAccountsByType("com.google")) {
                if (account.name.equalsIgnoreCase(mUserName)) {
                    // false means no notification is posted when the user must grant access. The
                    // call blocks, so it must not run on the main thread.
                    return accountManager.blockingGetAuthToken(account, "oauth2:https://mail.google.com/", false);
                }
            }
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "auth token: " + e.getMessage());
        }
        return null;
    }

    public Store getStore() {
        return mStore;
    }

    public EwsDriver getEwsDriver() {
        return mEwsDriver;
    }

    /**
     * The named folder of the store, or null when there is no store or no such folder.
     */
    public Folder getFolder(String name) throws MessagingException {
        if (mStore == null) {
            return null;
        }
        Folder folder = mStore.getFolder(name);
        // Missing folders are not tracked for closing.
        if (!folder.exists()) {
            return null;
        }
        mFolders.add(folder);
        return folder;
    }

    /**
     * Closes the folders handed out and the store; expunge removes the messages marked deleted.
     */
    public void close(boolean expunge) throws MessagingException {
        // Folders are closed before the store they belong to.
        for (Folder folder : mFolders) {
            if (folder.isOpen()) {
                folder.close(expunge);
            }
        }
        mFolders.clear();
        if (mStore != null) {
            mStore.close();
            // After close, getStore returns null until open is called again.
            mStore = null;
        }
    }
}
