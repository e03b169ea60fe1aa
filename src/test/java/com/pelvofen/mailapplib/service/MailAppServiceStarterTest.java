package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.List;

/**
 * Checks which action MailAppServiceStarter gives each event, and which services it starts or
 * stops.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAppServiceStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next start off the shadow's queue. If nothing was started, the intent is null and
     * getComponent throws.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, service), intent.getComponent());
        return intent;
    }

    /** Delivers the broadcast as Android would and returns the start of MailAppService it made */
    private Intent receive(Intent broadcast) {
        // Each event handled here starts MailAppService, then MailAppEnvService. Both starts are
        // taken off the queue, so the next call begins with it empty.
        new MailAppServiceStarter().onReceive(app, broadcast);
        Intent started = nextStarted(MailAppService.class);
        nextStarted(MailAppEnvService.class);
        return started;
    }

    /** The explicit broadcast the app just sent to the starter, delivered */
    private Intent receiveSent() {
        // The last broadcast is the one just sent; earlier ones stay in the shadow's list.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MailAppServiceStarter.class.getName(), last.getComponent().getClassName());
        return receive(last);
    }

    @Test
    public void eventsStartTheServiceWithItsOwnActionUnderAWakeLock() throws Exception {
        assertEquals(Intent.ACTION_BOOT_COMPLETED, receive(new Intent(Intent.ACTION_BOOT_COMPLETED)).getAction());
        // The wake lock is the service's static one and outlives a test, so only isHeld is
        // checked.
        assertTrue(MailAppServiceTest.wakeLock().isHeld());

        // a received SMS from +31641600986: "How are you?"
        byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
        // The starter passes the sender's number and the text on as extras.
        Intent sms = receive(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
        assertEquals(AppConstants.ACTION_NEW_SMS, sms.getAction());
        assertEquals("+31641600986", sms.getStringExtra("number"));
        assertEquals("How are you?", sms.getStringExtra("text"));

        // Level 30 of scale 200 gives 15, the percentage passed to the service.
        Intent battery = receive(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 200));
        assertEquals(AppConstants.ACTION_BATTERY, battery.getAction());
        assertEquals(15, battery.getIntExtra(AppConstants.EXTRA_BATTERY_LEVEL, -1));

        Intent alarm = receive(new Intent(AppConstants.ALARM_ACTION).putExtra("notification_id", 7));
        assertEquals(AppConstants.ACTION_REPEAT_SOUND, alarm.getAction());
        assertEquals(7, alarm.getIntExtra("notification_id", -1));

        assertEquals(AppConstants.ACTION_STOP_PLAYER, receive(new Intent(AppConstants.FOREGROUND_NOTIFICATION_ACTION)).getAction());
        assertEquals(AppConstants.ACTION_RESCAN, receive(new Intent(AppConstants.ACTION_REFRESH_ACCOUNTS)).getAction());
        // a plain start: the service scans
        assertNull(receive(new Intent(AppConstants.ACTION_HEARTBEAT)).getAction());

        // the control calls of the other screens
        NotificationUtils.requestMailCheck(app);
        assertEquals(AppConstants.ACTION_FORCE_SYNC, receiveSent().getAction());
        NotificationUtils.refreshSettings(app);
        assertEquals(AppConstants.ACTION_REFRESH_DATA, receiveSent().getAction());
        NotificationUtils.clearAlerts(app);
        assertEquals(AppConstants.ACTION_STOP_PLAYER, receiveSent().getAction());

        // stopping shuts the service down and stops the event watcher
        NotificationUtils.stopMailService(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The stop broadcast bypasses receive(). It starts only MailAppService, with the shutdown
        // action, and stops MailAppEnvService instead of starting it.
        new MailAppServiceStarter().onReceive(app, sent.get(sent.size() - 1));
        assertEquals(AppConstants.ACTION_SHUTDOWN, nextStarted(MailAppService.class).getAction());
        assertEquals(new ComponentName(app, MailAppEnvService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf(app).getNextStartedService());

        // entering doze starts nothing; with the event watcher turned off only the service starts
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        new MailAppServiceStarter().onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_environment_service", false).commit();
        new MailAppServiceStarter().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        nextStarted(MailAppService.class);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
