package com.pelvofen.mailapplib;

/**
 * Build switches, package names and the action strings of the service's intents.
 */
public final class AppConstants {

    public static final String APP_PACKAGE_NAME = "com.pelvofen.mailapplib";
    /**
     * PACKAGE_NAME is an alias, so changing APP_PACKAGE_NAME changes both and every derived id
     * below.
     */
    public static final String PACKAGE_NAME = APP_PACKAGE_NAME;
    public static final String APP_NAME = "Mail Alerts";
    /**
     * The paid package is derived, for example com.pelvofen.mailapplib plus ".paid" gives
     * com.pelvofen.mailapplib.paid.
     */
    public static final String PAID_PACKAGE = APP_PACKAGE_NAME + ".paid";

    // Licence and edition gates: this build is the paid edition, and its licence is checked.
    public static final boolean IS_LITE = false;
    public static final boolean IS_LICENSED = false;
    public static final boolean LICENSE_CHECK_ENABLED = true;
    public static final boolean ABORT_LITE_WHEN_PAID_INSTALLED = true;
    public static final String[] WHITELISTED_DEVICE_IDS = {};

    public static final int SHERLOCK_VERSION = 1;
    // The highest SDK level this build supports: the level it is built and run against.
    public static final int LEGACY_SDK_INT = 35;

    // Export file under the external storage root; the share and the import name the same file.
    public static final String BACKUP_FILE_NAME = "mailapp_settings";
    public static final String TRANSFER_FILE_NAME = BACKUP_FILE_NAME;

    /**
     * Channel ids and action strings all start with the package name, so ACTION_HEARTBEAT is
     * com.pelvofen.mailapplib.action.HEARTBEAT.
     */
    public static final String FOREGROUND_CHANNEL_ID = APP_PACKAGE_NAME + ".foreground";
    public static final String FOREGROUND_CHANNEL_NAME = "Mail watcher";
    public static final String NOTIFICATION_CHANNEL_NAME = "Email alerts";
    /**
     * This is a prefix, not a whole channel id. Email channel ids start with this string.
     */
    public static final String NOTIFICATION_CHANNEL_ID_PREFIX = APP_PACKAGE_NAME + ".email";

    // Broadcasts to the service starter
    public static final String FOREGROUND_NOTIFICATION_ACTION = APP_PACKAGE_NAME + ".action.FOREGROUND_NOTIFICATION";
    public static final String ACTION_HEARTBEAT = APP_PACKAGE_NAME + ".action.HEARTBEAT";
    public static final String ACTION_REFRESH_ACCOUNTS = APP_PACKAGE_NAME + ".action.REFRESH_ACCOUNTS";
    public static final String ACTION_START_SERVICE = APP_PACKAGE_NAME + ".action.START_SERVICE";
    public static final String ACTION_STOP_SERVICE = APP_PACKAGE_NAME + ".action.STOP_SERVICE";
    public static final String ACTION_RESTART_SERVICE = APP_PACKAGE_NAME + ".action.RESTART_SERVICE";
    public static final String ACTION_CHECK_MAIL = APP_PACKAGE_NAME + ".action.CHECK_MAIL";
    public static final String ACTION_CLEAR_ALERTS = APP_PACKAGE_NAME + ".action.CLEAR_ALERTS";
    public static final String ACTION_REFRESH_SETTINGS = APP_PACKAGE_NAME + ".action.REFRESH_SETTINGS";
    public static final String ACTION_SHOW_POPUP = APP_PACKAGE_NAME + ".action.SHOW_POPUP";
    public static final String ALARM_ACTION = APP_PACKAGE_NAME + ".action.ALARM";

    // Actions of the service itself
    public static final String ACTION_BATTERY = APP_PACKAGE_NAME + ".action.BATTERY";
    public static final String EXTRA_BATTERY_LEVEL = APP_PACKAGE_NAME + ".extra.BATTERY_LEVEL";
    public static final String ACTION_STOP_PLAYER = APP_PACKAGE_NAME + ".action.STOP_PLAYER";
    public static final String ACTION_REPEAT_SOUND = APP_PACKAGE_NAME + ".action.REPEAT_SOUND";
    public static final String ACTION_SHUTDOWN = APP_PACKAGE_NAME + ".action.SHUTDOWN";
    public static final String ACTION_NEW_SMS = APP_PACKAGE_NAME + ".action.NEW_SMS";
    public static final String ACTION_FORCE_SYNC = APP_PACKAGE_NAME + ".action.FORCE_SYNC";
    public static final String ACTION_REFRESH_DATA = APP_PACKAGE_NAME + ".action.REFRESH_DATA";
    public static final String ACTION_RESCAN = APP_PACKAGE_NAME + ".action.RESCAN";

    // Feature switches
    public static final boolean saveDraftEnabled = true;
    public static final boolean vibrateSyncEnabled = true;
    public static final boolean VIBRATE_ENABLED = true;
    public static final boolean SPAM_ENABLED = true;
    public static final boolean SMS_FORWARD_ENABLED = true;
    public static final boolean FEATURE_FLAG = false;

    public static final class Sounds {
        public static final class Bundled {
            public static final boolean ENABLED = false;
        }
    }

    public static final class AccessoryType {
        public static final class Config {
            public static final boolean customVibrations = true;
        }
    }

    /**
     * There are no instances, since the class holds only constants.
     */
    private AppConstants() {
    }
}
