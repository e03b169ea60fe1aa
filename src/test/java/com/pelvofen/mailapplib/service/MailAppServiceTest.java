package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Exercises MailAppService and MailAppEnvService on their own, reaching private steps by
 * reflection so the licence check in onStartCommand is bypassed.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAppServiceTest {
    /**
     * The L makes DAY a long, so its multiples and differences with currentTimeMillis stay in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void freshSingletons() {
        // the player and the alert handler outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
    }

    /** The service's wake lock, made once per process */
    static PowerManager.WakeLock wakeLock() {
        return ReflectionHelpers.getStaticField(MailAppService.class, "wakeLock");
    }

    @Test
    public void theLicenceRefusalStopsTheService() throws Exception {
        // Acquiring first ensures the static lock exists before the loop reads it.
        MailAppService.acquireWakeLock(app, "test");
        // only this start's count: earlier tests' starters held it too
        while (wakeLock().isHeld()) {
            wakeLock().release();
        }
        // A single acquire for this start, so the service's release on refusal must leave the lock
        // unheld.
        MailAppService.acquireWakeLock(app, "test");
        ServiceController<MailAppService> controller = Robolectric.buildService(MailAppService.class,
                new Intent(app, MailAppService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(wakeLock().isHeld());
        // nothing behind the check ran: not even the purge clock was started
        assertFalse(prefs.contains("purge_time"));
        controller.destroy();
    }

    @Test
    public void aFilePlayedThroughTheBoundPlayerPlaysOnTheStreamAskedFor() {
        Uri sound = Settings.System.DEFAULT_ALARM_ALERT_URI;
        // The shadow player only plays sources it has media info for: a duration of 1000 ms, with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps every player's shadow, so the last one created can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent bind = new Intent(app, MailAppService.class);
        // The cast fails if onBind returns anything other than the player callbacks.
        SoundService.Callbacks player = (SoundService.Callbacks) Robolectric.buildService(MailAppService.class, bind)
                .create().get().onBind(bind);

        assertTrue(player.playFile(sound.toString(), 64, false, AudioManager.STREAM_ALARM));
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        // The stream type is read from the shadow's field, since the stream set on the player is
        // the point of this test.
        assertEquals(AudioManager.STREAM_ALARM, (int) ReflectionHelpers.getField(playing, "audioStreamType"));
    }

    @Test
    public void theServiceStopsWhenItsLastClientUnbinds() {
        // Bound with no start command, the service must stay up until its last client unbinds.
        ServiceController<MailAppService> controller = Robolectric.buildService(MailAppService.class).create().bind();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        controller.unbind();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /** Waits for the service's worker thread to end and the service to stop itself */
    private static boolean stopsBySelf(MailAppService service) throws InterruptedException {
        // Polls up to 100 × 20 ms, about 2 s, idling the main looper each round so a stop posted
        // from the worker runs.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void theServiceStopsWhenAnSmsCheckOrARepeatEnds() throws Exception {
        // the user has switched the SMS alert off
        ContentValues off = new ContentValues();
        off.put("enabled", 0);
        app.getContentResolver().update(ProviderUris.ALERTS_URI, off, "_id=?", new String[] { "2" });
        ServiceController<MailAppService> controller = Robolectric.buildService(MailAppService.class).create();
        // handleSms is called by reflection, bypassing onStartCommand and its licence check.
        ReflectionHelpers.callInstanceMethod(controller.get(), "handleSms",
                ReflectionHelpers.ClassParameter.from(String.class, "+18005551234"),
                ReflectionHelpers.ClassParameter.from(String.class, "Call me back"));
        assertTrue(stopsBySelf(controller.get()));
        controller.destroy();

        // a late repeat alarm, whose repeat is gone
        controller = Robolectric.buildService(MailAppService.class).create();
        // An empty bundle carries no notification_id, so there is no repeat to play.
        ReflectionHelpers.callInstanceMethod(controller.get(), "playRepeatingSound",
                ReflectionHelpers.ClassParameter.from(Bundle.class, new Bundle()));
        assertTrue(stopsBySelf(controller.get()));
        controller.destroy();
    }

    @Test
    public void theEventWatcherWakesTheStarter() {
        ServiceController<MailAppEnvService> controller = Robolectric.buildService(MailAppEnvService.class).create();
        ShadowAlarmManager.ScheduledAlarm heartbeat = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 15 × 60 × 1000 = 900,000 ms, a heartbeat every 15 minutes.
        assertEquals(15 * 60 * 1000, heartbeat.getIntervalMs());
        Intent beat = shadowOf(heartbeat.operation).getSavedIntent();
        assertEquals(AppConstants.ACTION_HEARTBEAT, beat.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), beat.getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName(app, MailAppService.class), shadowOf(app).getNextStartedService().getComponent());
        controller.destroy();
        // After destroy, the watcher's screen-on receiver is gone, so this broadcast starts
        // nothing new.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // MailAppEnvService, started by the first wake-up, and nothing more
        assertEquals(new ComponentName(app, MailAppEnvService.class), shadowOf(app).getNextStartedService().getComponent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theEventWatcherKeepsOneHeartbeatWhileItIsOn() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Create, destroy, then create again a minute later: the second start must not leave a
        // second heartbeat alarm.
        Robolectric.buildService(MailAppEnvService.class).create().destroy();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ServiceController<MailAppEnvService> controller = Robolectric.buildService(MailAppEnvService.class).create();
        assertEquals(1, alarms.getScheduledAlarms().size());
        controller.destroy();

        // switched off, a new start stops at once and takes the heartbeat away
        prefs.edit().putBoolean("enable_environment_service", false).commit();
        controller = Robolectric.buildService(MailAppEnvService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, alarms.getScheduledAlarms().size());
        // The switched-off start leaves no receiver registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        controller.destroy();
    }

    /**
     * age is in milliseconds before now.
     */
    private void insertMessage(long age, int spamStatus) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis() - age);
        values.put("spam_status", spamStatus);
        app.getContentResolver().insert(ProviderUris.MESSAGES_URI, values);
    }

    private int countMessages() {
        try (Cursor c = app.getContentResolver().query(ProviderUris.MESSAGES_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** What onStartCommand does once the licence check has let it through */
    @Test
    public void theDailyPurgeAndTheAutoBackup() throws Exception {
        // Ages of 15, 13, 20 and 20 days, with spam statuses 0, 0, 4 and 8. Exactly one of the
        // four rows is purged, leaving 3.
        insertMessage(15 * DAY, 0);
        insertMessage(13 * DAY, 0);
        insertMessage(20 * DAY, 4);
        insertMessage(20 * DAY, 8);
        ServiceController<MailAppService> controller = Robolectric.buildService(MailAppService.class).create();
        MailAppService service = controller.get();
        try {
            // Both methods are private, so they are reached by reflection.
            Method shouldPurge = MailAppService.class.getDeclaredMethod("shouldPurgeOldData");
            Method purge = MailAppService.class.getDeclaredMethod("purgeOldMessages");
            shouldPurge.setAccessible(true);
            purge.setAccessible(true);

            // the first start only starts the clock; a day later the purge is due, once
            assertFalse((Boolean) shouldPurge.invoke(service));
            // purge_time set more than a day in the past, plus 1 s so the check is not on the
            // boundary, makes the purge due.
            prefs.edit().putLong("purge_time", System.currentTimeMillis() - DAY - 1000).commit();
            assertTrue((Boolean) shouldPurge.invoke(service));
            // A due check restarts the clock, so a second call straight afterwards is false.
            assertFalse((Boolean) shouldPurge.invoke(service));
            purge.invoke(service);
            // The purge runs in the background, so this polls up to 100 × 50 ms while all four
            // rows remain.
            for (int i = 0; i < 100 && countMessages() == 4; i++) {
                Thread.sleep(50);
            }
            assertEquals(3, countMessages());
        } finally {
            controller.destroy();
        }

        // Auto backup is on and the last one was 3 days ago, so a backup is due.
        prefs.edit().putBoolean("transfer_auto_backup", true)
                .putLong("transfer_last_auto_backup_time", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(BackupTransfer.isAutoBackupEnabled(app) && BackupTransfer.isAutoBackupDue(app));
        File file = new File(Environment.getExternalStorageDirectory(), AppConstants.BACKUP_FILE_NAME);
        // The external directory must exist before the backup writes its file.
        Environment.getExternalStorageDirectory().mkdirs();
        BackupTransfer.runAutoBackupAsync(app);
        // The backup runs in the background, so this polls until the file has content.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(file.length() > 0);
        // A finished backup records its time, so it is no longer due.
        assertFalse(BackupTransfer.isAutoBackupDue(app));
    }
}
