package com.pelvofen.mailapplib.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

/**
 * Battery-level alerts: when the battery falls to the level set in pref battery_alert_level (a
 * percentage; 0, the default, turns the alert off) it plays the battery alert once, and again
 * only after the level has risen above it. The last level seen is kept in pref
 * battery_last_level, since the service (and this scanner) lives only while it has work.
 */
class BatteryScanner {
    private static final String TAG = BatteryScanner.class.getName();

    public interface BatteryScanListener {
        void onScanComplete();
    }

    private final Context context;
    private final BatteryScanListener listener;
    private final SharedPreferences prefs;
    private HandlerThread thread;
    private Handler handler;
    private int pending;

    BatteryScanner(Context context, BatteryScanListener listener) {
        this.context = context;
        this.listener = listener;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A second start keeps the running thread; the context argument is not used.
     */
    synchronized void start(Context context) {
        if (thread == null) {
            thread = new HandlerThread("BatteryScanner");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    synchronized void stop(Context context) {
        if (thread != null) {
            // quitSafely still runs the checks already posted, so each of them still tells the
            // listener.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    /**
     * Counts checks posted but not yet finished.
     */
    synchronized boolean isBusy() {
        return pending > 0;
    }

    /**
     * Checks the level of the last battery broadcast (sticky, so no receiver is needed).
     */
    void scan(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // There may be no sticky broadcast; level -1 then ends the scan below.
        int level = battery == null ? -1 : battery.getIntExtra("level", -1);
        int scale = battery == null ? 100 : battery.getIntExtra("scale", 100);
        if (level < 0 || scale <= 0) {
            AppLog.debug(TAG, "No battery level");
            listener.onScanComplete();
            return;
        }
        // A percentage, rounded down: level 45 of scale 50 gives 90; level 1 of scale 3 gives 33.
        handleBatteryLevel(level * 100 / scale);
    }

    /**
     * Plays the battery alert on the scanner's thread when the level has crossed the alert level
     * since the last check; tells the listener when done either way.
     */
    void handleBatteryLevel(final int level) {
        synchronized (this) {
            if (handler != null) {
                // Counted under the same lock as the handler check, so isBusy never reads idle
                // between the post and the run.
                pending++;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkLevel(level);
                        } catch (Exception e) {
                            AppLog.error(TAG, "Battery alert: " + e.getMessage());
                        } finally {
                            synchronized (BatteryScanner.this) {
                                pending--;
                            }
                            // Called after pending drops, so the listener sees isBusy false once
                            // the last check is done.
                            listener.onScanComplete();
                        }
                    }
                });
                return;
            }
        }
        AppLog.warn(TAG, "Battery scanner not started");
        // The listener is told once per scan on this path too.
        listener.onScanComplete();
    }

    private void checkLevel(int level) {
        int alertLevel = prefs.getInt("battery_alert_level", 0);
        int lastLevel = prefs.getInt("battery_last_level", 100);
        // Saved before the test, so each level is compared with the one checked just before it.
        prefs.edit().putInt("battery_last_level", level).apply();
        AppLog.debug(TAG, "Battery level " + level + " (was " + lastLevel + "), alert at " + alertLevel);
        // Plays only on the crossing. With alert level 15: last 16, now 15 plays; last 15, now 14
        // does not; last 20, now 30 does not.
        if (level > alertLevel || lastLevel <= alertLevel) {
            return;
        }
        // The alert plays like the default alerts: the default notification sound and vibration
        ContentValues alertSettings = new ContentValues();
        alertSettings.put("soundType", 64);
        alertSettings.put("soundFile", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        alertSettings.put("displayName", context.getString(AppResources.string.battery_alert_name));
        alertSettings.put("vibrateOnSound", 1);
        alertSettings.put("enabled", 1);
        ContentValues vibration = ProviderUris.VibrationStore.getVibration(context, "1");
        SoundVibrateManager.getInstance(context).scheduleBatteryAlert(alertSettings, vibration,
                context.getString(AppResources.string.battery_alert_message, level));
    }
}
