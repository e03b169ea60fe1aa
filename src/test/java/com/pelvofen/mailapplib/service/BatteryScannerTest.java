package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives BatteryScanner directly and counts the battery alerts that SoundVibrateManager logs.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int completed;

    /**
     * The scan may finish on another thread, so the count changes under the test's lock and wakes
     * alertsAfter.
     */
    private final BatteryScanner scanner = new BatteryScanner(app, new BatteryScanner.BatteryScanListener() {
        @Override
        public void onScanComplete() {
            synchronized (BatteryScannerTest.this) {
                completed++;
                BatteryScannerTest.this.notifyAll();
            }
        }
    });

    @Before
    public void freshSingletons() {
        // the player and the alert handler outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
    }

    /** The battery alerts the player has been handed so far */
    private synchronized int alertsAfter(int level) throws InterruptedException {
        // A negative level runs a full scan, which reads the sticky battery broadcast; any other
        // value is handled as the given level. wait releases the lock so the listener can count.
        // The loop ends only on one more completion, so a scan that never reports would hang here.
        int expected = completed + 1;
        if (level < 0) {
            scanner.scan(app);
        } else {
            scanner.handleBatteryLevel(level);
        }
        while (completed < expected) {
            wait(5000);
        }
        int alerts = 0;
        // The count is cumulative across the whole test, because the log is never cleared between
        // calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SoundVibrateManager.class.getName())) {
            if (item.msg.contains("Battery alert")) {
                alerts++;
            }
        }
        return alerts;
    }

    @Test
    public void theAlertPlaysWhenTheLevelFallsToTheSetLevel() throws Exception {
        scanner.start(app);
        try {
            // no level set: no battery alert
            assertEquals(0, alertsAfter(5));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("battery_alert_level", 20).commit();
            assertEquals(0, alertsAfter(50));
            // the level of the last battery broadcast, as each service start checks it
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 36).putExtra("scale", 200));
            assertEquals(1, alertsAfter(-1));
            // After an alert, falling further to 15 adds nothing. Only a rise to 60 and a new fall
            // to 20 alerts again.
            assertEquals(1, alertsAfter(15));
            assertEquals(1, alertsAfter(60));
            assertEquals(2, alertsAfter(20));
        } finally {
            // The scanner is stopped even if an assertion fails.
            scanner.stop(app);
        }
    }
}
