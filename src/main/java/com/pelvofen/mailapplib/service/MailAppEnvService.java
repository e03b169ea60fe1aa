/*
 * Keeps a background presence that sends work back to MailAppServiceStarter. On creation it
 * schedules a repeating wake-up alarm whose broadcast is addressed to MailAppServiceStarter. It
 * also registers one starter instance as a runtime receiver for battery, connectivity, idle-mode
 * and screen-on broadcasts. A user preference turns this off, in which case onCreate cancels any
 * alarm left by an earlier instance and stops before registering anything. On Android O and later,
 * both onCreate and onStartCommand promote the service to the foreground, and onDestroy
 * unregisters the receiver only when onCreate recorded a registration.
 */
package com.pelvofen.mailapplib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.log.AppLog;

public class MailAppEnvService extends Service {

    private static final String TAG = MailAppEnvService.class.getName();

    /**
     * One receiver instance is registered in onCreate and unregistered in onDestroy; unregistering
     * needs the same object that was registered.
     */
    private final MailAppServiceStarter serviceStarter = new MailAppServiceStarter();
    /**
     * Set only after registerReceiver has run, so onDestroy skips unregistering after the
     * preference-disabled early return, where no receiver was registered.
     */
    private boolean receiverRegistered;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service only runs through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        // Runs first so the foreground notification is posted on O and later even when the service
        // stops itself on the disabled path below.
        startForegroundIfNeeded();

        AppLog.info(TAG, "Environmental service created");

        // Check if we are disabled by user preference.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         // When the preference is off, the heartbeat of an earlier start is cancelled and nothing
         // is set up.
         if(!prefs.getBoolean("enable_environment_service", true)){
             AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
             if (alarmManager != null) {
                 alarmManager.cancel(createHeartbeatIntent());
             }
             stopSelf();
             return;
         }

        AppLog.info(TAG,"setting heartbeat: 15 mins");
        scheduleHeartbeat();

        IntentFilter filter = new IntentFilter();
        AppLog.info(TAG, "monitoring battery events");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        AppLog.info(TAG, "monitoring network changes");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        AppLog.info(TAG, "monitoring doze updates");
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        AppLog.info(TAG, "monitoring screen on and off updates");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the application context rather than the service, and onDestroy unregisters
        // on that same context, which has to match.
        getApplicationContext().registerReceiver(serviceStarter, filter);
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundIfNeeded();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(serviceStarter);
        }
        // Passing false drops foreground status but leaves the notification posted.
        stopForeground(false);
        AppLog.warn(TAG, "Environmental service destroyed");
    }

    private void scheduleHeartbeat(){

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager, no heartbeat is scheduled and nothing is logged.
        if (alarmManager != null) {

            PendingIntent heartbeatIntent = createHeartbeatIntent();
            try {
                // The first beat fires 15 minutes from now and repeats every 15 minutes.
                // ELAPSED_REALTIME_WAKEUP counts through sleep and wakes the device.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        heartbeatIntent);
            } catch (SecurityException e) {
                AppLog.error(TAG, "Environment Service: OS/device defect: cannot set alarm: Security");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                AppLog.error(TAG, "Environment Service: OS/device defect: cannot set alarm: IllegalState");
                e.printStackTrace();
            }
        }
    }

    private PendingIntent createHeartbeatIntent(){
        // One request code for every call, so the alarm set by an earlier service instance is
        // replaced or cancelled through the same PendingIntent.
        return PendingIntent.getBroadcast(getApplicationContext(), 0,
                createStarterIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent createStarterIntent(){
        Intent alarmIntent = new Intent(AppConstants.ACTION_HEARTBEAT);
        // Explicit component, so the heartbeat broadcast reaches MailAppServiceStarter directly,
        // the same class registered dynamically in onCreate.
        alarmIntent.setComponent(new ComponentName(getApplicationContext(), MailAppServiceStarter.class));
        return alarmIntent;
    }

    private void startForegroundIfNeeded(){
        // Below O the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,NotificationHelper.createForegroundNotification(getApplicationContext()));
        }
    }
}
