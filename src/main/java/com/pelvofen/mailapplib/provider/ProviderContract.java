package com.pelvofen.mailapplib.provider;

import android.net.Uri;

/**
 * The tables a settings backup carries (BackupTransfer).
 */
public class ProviderContract {
    /**
     * These are aliases of ProviderUris constants. URI__NOTIFICATIONS is the messages table and
     * URI__FOLDERS is the folders table.
     */
    public static final Uri URI__ACCOUNTS = ProviderUris.ACCOUNTS_URI;
    public static final Uri URI__FOLDERS = ProviderUris.ACCOUNT_CHILDREN_URI;
    public static final Uri URI__PROFILES = ProviderUris.PROFILE_TABLE_URI;
    public static final Uri URI__ALERTS = ProviderUris.ALERTS_URI;
    public static final Uri URI__TRIGGERS = AlertProfile.TRIGGERS_CONTENT_URI;
    public static final Uri URI__SCHEDULES = AlertProfile.SCHEDULES_CONTENT_URI;
    public static final Uri URI__NOTIFICATIONS = ProviderUris.MESSAGES_URI;
    public static final Uri URI__HISTORY = ProviderUris.HISTORY_URI;
}
