package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.provider.Settings;

import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The shadow class below replaces TrafficStats for every test here, so the counters are whatever
 * the tests set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataUsageTrackerTest.Counters.class)
public class DataUsageTrackerTest {
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() {
        // the player and the alert handler outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
    }

    /** The device's traffic counters, which Robolectric's own shadow reports as unsupported */
    @Implements(TrafficStats.class)
    public static class Counters {
        /**
         * The counters are static and shared by every test in the class. update() adds to them.
         */
        static long total;
        static long mobile;
        /** Holds an update at its first counter read until the test opens it */
        static CountDownLatch gate;

        @Implementation
        protected static long getTotalRxBytes() throws InterruptedException {
            // Blocking here keeps an update in flight until the test counts the latch down.
            if (gate != null) {
                gate.await();
            }
            return total;
        }
        @Implementation
        protected static long getTotalTxBytes() { return 0; }
        @Implementation
        protected static long getMobileRxBytes() { return mobile; }
        @Implementation
        protected static long getMobileTxBytes() { return 0; }
    }

    /**
     * Adds the same amount to both counters, so all new traffic is mobile. It then polls until the
     * background update has finished.
     */
    private void update(long used) throws InterruptedException {
        Counters.total += used;
        Counters.mobile += used;
        DataUsageTracker.updateUsageAsync(app);
        while (DataUsageTracker.isUpdating()) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theLimitAlertsOnce() throws Exception {
        ContentValues row = new ContentValues();
        row.put("triggerType", 1);
        row.put("triggerLevel", 3);
        row.put("showSystemTray", 1);
        row.put("soundType", 64);
        row.put("soundFile", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        row.put("displayName", "Default");
        row.put("vibrateId", "1");
        app.getContentResolver().insert(ProviderUris.NETWORK_TABLE_URI, row);
        // Both counters start non-zero, so the first update has earlier totals to take as its
        // baseline.
        Counters.total = 50 * MB;
        Counters.mobile = 10 * MB;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the first update opens the plan period: only later traffic counts
        update(0);
        // 2 MB since the period opened is below the 3 MB trigger, so nothing is posted.
        update(2 * MB);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // 2 + 1 = 3 MB reaches the trigger, so exactly one notification is posted.
        update(1 * MB);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Cellular data use passed 3 MB", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // After cancelling, any notification seen next must be a new post.
        nm.cancelAll();
        // The total is now 8 MB, yet the triggered flag, still 1 below, keeps the alert from
        // repeating.
        update(5 * MB);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        try (Cursor c = app.getContentResolver().query(ProviderUris.NETWORK_TABLE_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("triggered")));
        }
    }

    @Test
    public void theServiceStopsWhenTheLastUpdateEnds() throws Exception {
        ServiceController<MailAppService> controller = Robolectric.buildService(MailAppService.class).create();
        MailAppService service = controller.get();
        // The latch holds the usage update while the battery scan ends, so the scan alone must not
        // stop the service.
        Counters.gate = new CountDownLatch(1);
        try {
            // what onStartCommand runs behind the licence check: the usage update, then the battery check
            DataUsageTracker.updateUsageAsync(service);
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "batteryScanner"), "scan",
                    ReflectionHelpers.ClassParameter.from(Context.class, service));
            ShadowLooper.idleMainLooper();
            assertFalse(shadowOf(service).isStoppedBySelf());
        } finally {
            // Opening the latch in finally lets the blocked worker end even when the assertion
            // fails. Setting it to null keeps later counter reads from blocking.
            Counters.gate.countDown();
            Counters.gate = null;
        }
        // Polls up to 100 × 20 ms, about 2 s, running the main looper each round so the stop
        // posted by the worker gets to run.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
