package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.log.AppLog;

/**
 * The receiver every alarm, notification tap, system event and control action is sent to. It
 * takes a wake lock (released by MailAppService.onStartCommand) and starts MailAppService with
 * the service's own action for the event, and MailAppEnvService unless the user turned it off.
 */
public class MailAppServiceStarter extends BroadcastReceiver {
    private static final String TAG = MailAppServiceStarter.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug(TAG, "onReceive: " + action);
        // No action: nothing is started and no wake lock is taken.
        if (action == null) {
            return;
        }
        Intent service = new Intent(context, MailAppService.class);
        switch (action) {
            case AppConstants.ACTION_STOP_SERVICE:
                // The shutdown goes through the service so that it releases its wake lock. The
                // return skips the environment service start below.
                startMailService(context, service.setAction(AppConstants.ACTION_SHUTDOWN));
                context.stopService(new Intent(context, MailAppEnvService.class));
                return;
            case AppConstants.ACTION_RESTART_SERVICE:
                // The service is stopped, then started again below with no action, as a plain
                // start.
                context.stopService(new Intent(context, MailAppService.class));
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", 100);
                // An unreadable level starts nothing.
                if (level < 0 || scale <= 0) {
                    return;
                }
                service.setAction(AppConstants.ACTION_BATTERY);
                // Same percentage as BatteryScanner: level 45 of scale 50 gives 90.
                service.putExtra(AppConstants.EXTRA_BATTERY_LEVEL, level * 100 / scale);
                break;
            case AppConstants.ALARM_ACTION:
                service.setAction(AppConstants.ACTION_REPEAT_SOUND);
                // The alarm's extras go on to the repeat.
                service.putExtras(intent);
                break;
            case AppConstants.ACTION_STOP_PLAYER:
            case AppConstants.FOREGROUND_NOTIFICATION_ACTION:
            case AppConstants.ACTION_CLEAR_ALERTS:
                service.setAction(AppConstants.ACTION_STOP_PLAYER);
                break;
            case AppConstants.ACTION_CHECK_MAIL:
                service.setAction(AppConstants.ACTION_FORCE_SYNC);
                break;
            case AppConstants.ACTION_REFRESH_SETTINGS:
                service.setAction(AppConstants.ACTION_REFRESH_DATA);
                break;
            case AppConstants.ACTION_REFRESH_ACCOUNTS:
                service.setAction(AppConstants.ACTION_RESCAN);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                service.setAction(Intent.ACTION_BOOT_COMPLETED);
                break;
            case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
                // An SMS that cannot be read starts nothing.
                if (!putSms(intent, service)) {
                    return;
                }
                break;
            case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Entering doze is no reason to check mail; leaving it is
                if (pm != null && pm.isDeviceIdleMode()) {
                    return;
                }
                break;
            default:
                // heartbeat, start, connectivity and screen on: a plain start, which scans
                break;
        }
        startMailService(context, service);
        // The environment service runs unless enable_environment_service is false; it is true by
        // default.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_environment_service", true)) {
            startService(context, new Intent(context, MailAppEnvService.class));
        }
    }

    /**
     * The sender and the text of a received SMS (its parts joined) as ACTION_NEW_SMS extras.
     */
    private static boolean putSms(Intent intent, Intent service) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null) {
            AppLog.warn(TAG, "SMS without messages");
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : parts) {
            // A long SMS arrives as several parts in one broadcast; they are joined in order.
            text.append(part.getMessageBody());
        }
        service.setAction(AppConstants.ACTION_NEW_SMS);
        // All parts of one SMS share the sender, so the first part gives it.
        service.putExtra("number", parts[0].getOriginatingAddress());
        service.putExtra("text", text.toString());
        return true;
    }

    private static void startMailService(Context context, Intent service) {
        // The lock is taken before the start so the device stays awake until onStartCommand
        // releases it.
        MailAppService.acquireWakeLock(context, service.getAction());
        startService(context, service);
    }

    private static void startService(Context context, Intent service) {
        try {
            // Both services go to the foreground on their own start (startForegroundIfNeeded)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (Exception e) {
            // A failed start is only logged.
            AppLog.error(TAG, "Cannot start " + service.getComponent() + ": " + e.getMessage());
        }
    }
}
