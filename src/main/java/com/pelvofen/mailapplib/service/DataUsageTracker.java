/*
 * Tracks cellular and Wi-Fi bytes per billing period by storing the device traffic counters as
 * bases in default shared preferences and adding each run's difference to running totals.
 * updateUsageAsync runs recordUsage on a new thread. recordUsage first calls resetIfNewPeriod,
 * which may zero the totals and re-stamp the bases through resetUsage, then adds the new usage and
 * passes the cellular total to checkAlerts. checkAlerts walks the untriggered rows of the network
 * table, compares each threshold (megabytes or percent of a configured limit) to that total, sends
 * notifications, and flags the row so it fires once until the next reset. recordUsage and
 * resetUsage are static synchronized on the class, so they never run at the same time.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.androidnotification.NotificationBuilder;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.Calendar;

public class DataUsageTracker {
    private static final String TAG = DataUsageTracker.class.getName();

    /**
     * Keeps resetUsageAsync from starting a second reset thread while one is running; the worker
     * clears it in its finally block.
     */
    private static boolean resetting;
    /**
     * Set by updateUsageAsync before the worker starts and cleared when it ends, so isUpdating
     * reports an update in progress and calls made meanwhile return without doing work.
     */
    private static volatile boolean updating;

    public interface UsageCallback {
        void onUsageUpdated();
    }

    /**
     * A single static listener shared by every caller; it is invoked from the worker thread, not
     * from the caller's thread.
     */
    private static UsageCallback callback;

    public static void setCallback(UsageCallback usageCallback) {
        callback = usageCallback;
    }

    public static void clearCallback() {
        callback = null;
    }

    /**
     * Returns at once. Calls that arrive while a recording is under way are dropped rather than
     * queued.
     */
    public static void updateUsageAsync(final Context context) {
        if (updating) {
            return;
        }
        updating = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    recordUsage(context);
                } finally {
                    // Cleared before notifying, so a callback that calls isUpdating sees false.
                    // Because this is in finally, a failed run does not block later updates.
                    updating = false;
                    // Fires even when recordUsage returned early or threw, so it signals that the
                    // run finished, not that new data exists.
                    if (callback != null) {
                        callback.onUsageUpdated();
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Example: mobile bases rx 3000 and tx 1000 with counters now at 5000 and 2000 give 3000
     * cellular bytes. Total bases 10000 and 4000 with counters at 20000 and 8000 give 14000 bytes
     * in all, so 11000 go to Wi-Fi. The current counter values then become the bases for the next
     * run.
     */
    private static synchronized void recordUsage(Context context) {
        // Runs before the bases are read, so a period reset re-stamps them first and this run
        // counts only traffic after the reset.
        resetIfNewPeriod(context);

        long totalBytesAtStartup = TrafficStats.getTotalRxBytes();
        long totalTransmitBytesAtStartup = TrafficStats.getTotalTxBytes();
        long mobileBytesAtStartup = TrafficStats.getMobileRxBytes();
        long mobileTransmitBytesAtStartup = TrafficStats.getMobileTxBytes();

        // Without total counters nothing can be split, so the run ends with the totals and bases
        // unchanged.
        if (totalBytesAtStartup == TrafficStats.UNSUPPORTED || totalTransmitBytesAtStartup == TrafficStats.UNSUPPORTED) {
            AppLog.warn(TAG, "Device does not support traffic statistics");
            return;
        }

        if (mobileBytesAtStartup == TrafficStats.UNSUPPORTED || mobileTransmitBytesAtStartup == TrafficStats.UNSUPPORTED) {
            AppLog.warn(TAG, "Device does not support cellular traffic statistics");
            // With cellular treated as zero, all traffic goes to the Wi-Fi total.
            mobileBytesAtStartup = mobileTransmitBytesAtStartup = 0;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        long totalBytesBase = sp.getLong("traffic_stats_total_base", 0);
        long totalTransmitBytesBase = sp.getLong("traffic_stats_total_transmit_base", 0);
        long mobileBytesBase = sp.getLong("traffic_stats_mobile_base", 0);
        long mobileTransmitBytesBase = sp.getLong("traffic_stats_mobile_transmit_base", 0);

        // Each base is checked on its own, because a base above its current counter would make
        // that difference negative.
        totalBytesBase = clampBase(context, totalBytesBase, totalBytesAtStartup,
                "traffic_stats_total_base");
        mobileBytesBase = clampBase(context, mobileBytesBase,
                mobileBytesAtStartup, "traffic_stats_mobile_base");
        totalTransmitBytesBase = clampBase(context, totalTransmitBytesBase,
                totalTransmitBytesAtStartup, "traffic_stats_total_transmit_base");
        mobileTransmitBytesBase = clampBase(context, mobileTransmitBytesBase,
                mobileTransmitBytesAtStartup, "traffic_stats_mobile_transmit_base");

        // Received plus transmitted cellular bytes since the bases were stored.
        long cellularBytesSinceLastRun = mobileBytesAtStartup -
                mobileBytesBase +
                (mobileTransmitBytesAtStartup - mobileTransmitBytesBase);

        long networkCountedBytes = sp.getLong("cellular_usage", 0);
        networkCountedBytes += cellularBytesSinceLastRun;

        // Wi-Fi is not read from any counter; it is the part of total traffic that is not
        // cellular.
        long wifiBytesSinceLastRun = ((totalBytesAtStartup - totalBytesBase) +
                (totalTransmitBytesAtStartup - totalTransmitBytesBase)) - cellularBytesSinceLastRun;

        long wifiCountedBytes = sp.getLong("wifi_usage", 0);
        wifiCountedBytes += wifiBytesSinceLastRun;

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("cellular_usage", networkCountedBytes);
        editor.putLong("wifi_usage", wifiCountedBytes);
        editor.putLong("traffic_stats_total_base", totalBytesAtStartup);
        editor.putLong("traffic_stats_mobile_base", mobileBytesAtStartup);
        editor.putLong("traffic_stats_total_transmit_base", totalTransmitBytesAtStartup);
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTransmitBytesAtStartup);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values for the next read.
        editor.apply();

        // Passes the updated cumulative cellular total, which includes this run's bytes.
        checkAlerts(context, networkCountedBytes);
    }

    /**
     * A stored base above the current counter means the counter restarted below it, so the base
     * becomes zero and is saved as zero. The whole current counter is then counted. Example: base
     * 9000 with counter 400 returns 0, and 400 bytes are counted.
     */
    private static long clampBase(Context context, long base, long bytesAtStartup, String key) {
        if (base > bytesAtStartup) {
            base = 0;
            AppLog.warn(TAG, "Warning network base statistics not correct");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, 0);
            editor.apply();
        }
        return base;
    }

    public static boolean isUpdating() {
        return updating;
    }

    /**
     * Only cellular usage drives alerts; the Wi-Fi total is never compared here.
     */
    private static void checkAlerts(final Context context, long cumulativeCellularUsage) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final ContentResolver cr = context.getContentResolver();
        final SoundVibrateManager player = SoundVibrateManager.getInstance(context);
        // Reads only rows that have not fired yet.
        try (final Cursor c = cr.query(ProviderUris.NETWORK_TABLE_URI, null, "triggered=0", null, null)) {
            while (c != null && c.moveToNext()) {
                final String key = c.getString(c.getColumnIndex("_id"));
                final int triggerType = c.getInt(c.getColumnIndex("triggerType"));
                final int triggerLevel = c.getInt(c.getColumnIndex("triggerLevel"));
                final boolean enabled = c.getInt(c.getColumnIndex("enabled")) == 1;

                // Disabled rows are skipped without being flagged, so a row enabled later can
                // still fire in the same period.
                if (!enabled) {
                    continue;
                }
                if (!shouldAlert(context, triggerType, triggerLevel, cumulativeCellularUsage)) {
                    continue;
                }

                // With alerts turned off globally, the row stays untriggered and is checked again
                // on the next update.
                final boolean alerts_enabled = sp.getBoolean("alerts_enabled", true);
                if (!alerts_enabled) {
                    AppLog.warn(TAG, "network data alert: ALERTS_ENABLED: " + alerts_enabled);
                    continue;
                }

                NotificationUtils.wakeUpScreen(context);

                // master_switch suppresses the tray notification, the popup and the scheduled
                // sound or vibration below. It does not suppress the accessory messages, and the
                // row is still flagged as triggered.
                final boolean master = sp.getBoolean("master_switch", false);

                // overrideNotifications tells the NotificationUtils helpers whether to weigh this
                // row's own show flags.
                final boolean appSpecific = c.getInt(c.getColumnIndex("overrideNotifications")) == 1;
                final boolean showSystemTray = NotificationUtils.shouldShowSystemTray(context,
                        appSpecific, c.getInt(c.getColumnIndex("showSystemTray")) == 1);
                if (showSystemTray && !master) {
                    sendCellularNotification(context, triggerType, triggerLevel);
                }
                String warningText = buildAlertMessage(context, triggerType, triggerLevel);
                final boolean showPopup = NotificationUtils.shouldShowPopup(context, appSpecific,
                        c.getInt(c.getColumnIndex("showPopup")) == 1);
                if (showPopup && !master) {
                    NotificationUtils.showPopupNotification(
                            context,
                            -1,
                            context.getString(R.string.data_notification_title),
                            "",
                            warningText,
                            "",
                            0,
                            "",
                            3);
                }

                final boolean showAccessory = NotificationUtils.shouldShowAccessory(
                        context, appSpecific, c.getInt(c.getColumnIndex("showAccessory")) == 1);
                if (showAccessory) {
                    NotificationBuilder.sendAccessoryAlert(context, context.getString(R.string.data_notification_title), warningText);
                    NotificationBuilder.sendAccessoryMessage(context, context.getString(R.string.data_notification_title), warningText);
                    NotificationBuilder.sendAccessoryNotice(context, context.getString(R.string.data_notification_title), warningText);
                    final int on = sp.getInt("vibrate", 500);
                    final int off = sp.getInt("pause", 500);
                    final int times = sp.getInt("cycles", 3);
                    NotificationBuilder.sendAccessoryVibration(context, context.getString(R.string.data_notification_title), warningText, on, off, times);
                    NotificationBuilder.sendAccessoryUpdate(context, context.getString(R.string.data_notification_title), warningText);
                    NotificationBuilder.sendAccessoryPopup(context, "-1", context.getString(R.string.data_notification_title), "", warningText);
                }

                ContentValues network = new ContentValues();
                // Copies the whole row for the scheduled alert before the same values object is
                // cleared and reused for the update.
                DatabaseUtils.cursorRowToContentValues(c, network);
                if (!master) {
                    player.scheduleOverrideAlert(network,
                            ProviderUris.Vibrations.find(context, c.getString(c.getColumnIndex("vibrateId"))),
                            warningText);
                }
                // Clearing leaves only triggered=1, so the update changes no other column.
                network.clear();
                network.put("triggered", 1);
                // Flagging the row stops it from firing again until resetUsage clears triggered on
                // every row.
                if (cr.update(ProviderUris.NETWORK_TABLE_URI, network, "_id=?", new String[]{key}) != 1) {
                    AppLog.error(TAG, "update error: " + network);
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole scan, so rows after the failing one wait for the next
            // update.
            AppLog.error(TAG, "Exception during data scan: " + e.getMessage());
            // Ignore
        }
    }

    /**
     * triggerType 1 compares megabytes. Every other value, including unknown ones, is treated as a
     * percentage of the cellular limit.
     */
    private static boolean shouldAlert(Context context, int triggerType, int triggerLevel, long cumulativeCellularUsage) {
        boolean shouldAlert = false;
        switch (triggerType) {
            case 1:
                shouldAlert = exceedsMegabytes(triggerLevel, cumulativeCellularUsage);
                break;
            default:
                shouldAlert = exceedsCellularLimit(context, triggerLevel, cumulativeCellularUsage);
                break;
        }
        return shouldAlert;
    }

    /**
     * Example: a limit of 2048 MB is 2147483648 bytes, and usage of 1610612736 bytes gives 75
     * percent, so a trigger level of 75 or lower alerts. The limit is held in a long before
     * multiplying, so large limits do not overflow int.
     */
    private static boolean exceedsCellularLimit(Context context, int triggerLevel, long cumulativeCellularUsage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long cellularDataLimitMb = sp.getInt("cellular_data_limit", 0);
        final long oneMegabyte = 1024 * 1024;
        long cellularDataLimitBytes = cellularDataLimitMb * oneMegabyte;
        // Also avoids dividing by zero below.
        if (cellularDataLimitBytes == 0) {
            if (cumulativeCellularUsage > 0) {
                //-- No limit set: never alert
                return false;
            }
            return false;
        }
        // The percentage is truncated, so 74.9 percent counts as 74.
        int percentUsage = (int) (((double) cumulativeCellularUsage / (double) cellularDataLimitBytes) * 100);
        return percentUsage >= triggerLevel;
    }

    /**
     * Example with reset day 15: on March 20 the last reset must fall in March, or usage is reset
     * and stamped now. On March 10 it must fall in February, or usage is reset and stamped one
     * month back. With the default day 0, every day takes the first branch, so periods follow
     * calendar months. A missing stamp reads as 0, which falls in 1970, so the first run always
     * resets.
     */
    private static void resetIfNewPeriod(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int dayToReset = sp.getInt("plan_rests_on_day", 0);

        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= dayToReset) {
            boolean timeToReset = !isSamePeriod(context, true);
            if (timeToReset) {
                resetUsage(context, true);
                AppLog.info(TAG, "Network statistics reset");
            }
        } else {
            boolean timeToReset = !isSamePeriod(context, false);
            if (timeToReset) {
                resetUsage(context, false);
                AppLog.info(TAG, "Network statistics reset");
            }
        }
    }

    /**
     * Compares only the month and year of the stored stamp, in the default time zone; the day is
     * ignored.
     */
    private static boolean isSamePeriod(Context context, boolean currentMonth) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastResetTime = sp.getLong("plan_rests_on_day_time", 0);
        Calendar lastReset = Calendar.getInstance();
        lastReset.setTimeInMillis(lastResetTime);
        int lastResetDayMonth = lastReset.get(Calendar.MONTH);
        int lastResetDayYear = lastReset.get(Calendar.YEAR);
        if (currentMonth) {
            Calendar currentCalendar = Calendar.getInstance();
            int currentDayMonth = currentCalendar.get(Calendar.MONTH);
            int currentDayYear = currentCalendar.get(Calendar.YEAR);
            if (currentDayMonth == lastResetDayMonth && currentDayYear == lastResetDayYear) {
                return true;
            }
        } else {
            Calendar middleCurrentCalendar = Calendar.getInstance();
            // In January this yields December of the previous year.
            middleCurrentCalendar.add(Calendar.MONTH, -1);
            int middleDayYear = middleCurrentCalendar.get(Calendar.YEAR);
            int middleCurrentDayMonth = middleCurrentCalendar.get(Calendar.MONTH);
            if (middleCurrentDayMonth == lastResetDayMonth && middleDayYear == lastResetDayYear) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always takes the previous-month branch of resetUsage, so the reset is stamped one month
     * back.
     */
    public static void resetUsageAsync(final Context context) {
        if (resetting) {
            return;
        }
        // This run method locks only the Runnable itself. The class-level lock on resetUsage is
        // what keeps a reset from running alongside recordUsage.
        Runnable r = new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    resetUsage(context, false);
                } finally {
                    resetting = false;
                }
            }
        };
        // Set before the thread starts, so a second call made right after this one returns early.
        resetting = true;
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Zeroes both totals, records the reset stamp, takes the current counters as new bases and
     * clears triggered on every network row so each alert can fire again.
     */
    private static synchronized void resetUsage(final Context context, boolean currentMonth) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar myCal = Calendar.getInstance();
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong("wifi_usage", 0);
        editor.putLong("cellular_usage", 0);
        if (currentMonth) {
            // true stamps now, for a reset on or after the reset day. false stamps one month back,
            // so the previous-month check in isSamePeriod matches until the reset day arrives.
            editor.putLong("plan_rests_on_day_time", myCal.getTimeInMillis());
        } else {
            myCal.add(Calendar.MONTH, -1);
            editor.putLong("plan_rests_on_day_time", myCal.getTimeInMillis());
        }

        long totalRxBytes = TrafficStats.getTotalRxBytes();
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long totalTxBytes = TrafficStats.getTotalTxBytes();
        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        // Negative counters, such as the unsupported value, are stored as zero so later
        // differences are measured from zero.
        mobileRxBytes = mobileRxBytes < 0 ? 0 : mobileRxBytes;
        totalTxBytes = totalTxBytes < 0 ? 0 : totalTxBytes;
        mobileTxBytes = mobileTxBytes < 0 ? 0 : mobileTxBytes;
        editor.putLong("traffic_stats_total_base", (totalRxBytes < 0 ? 0 : totalRxBytes));
        editor.putLong("traffic_stats_mobile_base", mobileRxBytes);
        editor.putLong("traffic_stats_total_transmit_base", totalTxBytes);
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTxBytes);
        editor.apply();

        final ContentResolver cr = context.getContentResolver();
        ContentValues network = new ContentValues();
        network.put("triggered", 0);
        // With no selection the update touches every row, so zero changed rows means no plans are
        // stored.
        if (cr.update(ProviderUris.NETWORK_TABLE_URI, network, null, null) == 0) {
            //-- No data plans means we have nothing to do
            Log.i(TAG, "No data plan");
        } else {
            AppLog.info(TAG, "data plan reset");
        }
    }

    private static void sendCellularNotification(Context context, int triggerType, int triggerLevel) {
        String warningText = buildAlertMessage(context, triggerType, triggerLevel);
        NotificationUtils.showNotification(context, 128, warningText, context.getString(R.string.data_notification_title), warningText); // Cellular Notifications 128
    }

    /**
     * Uses the same type split as shouldAlert, so the text matches the test that fired.
     */
    private static String buildAlertMessage(Context context, int triggerType, int triggerLevel) {
        String warningText = null;
        switch (triggerType) {
            case 1:
                warningText = megabyteMessage(context, triggerLevel);
                break;
            default:
                warningText = percentMessage(context, triggerLevel);
                break;
        }
        return warningText;
    }

    private static String percentMessage(Context context, int triggerLevel) {
        // The percent sign is passed as a format argument rather than written into the resource
        // string.
        return String.format(context.getString(R.string.cellular_notification_percent_ticker_text), triggerLevel, "%");
    }

    private static String megabyteMessage(Context context, int triggerLevel) {
        return String.format(context.getString(R.string.cellular_notification_mb_ticker_text), triggerLevel);
    }

    private static boolean exceedsMegabytes(int triggerLevel, long cumulativeCellularUsage) {
        final long oneMegabyte = 1024 * 1024;
        // An int times a long widens to long, so a level of 500 gives 524288000 bytes without
        // overflow.
        long bytes = triggerLevel * oneMegabyte;
        return cumulativeCellularUsage >= bytes;
    }
}
