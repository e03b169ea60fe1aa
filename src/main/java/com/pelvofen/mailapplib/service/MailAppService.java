/*
 * Runs the app's background work. Each start command handles an optional action, then runs the
 * battery and data-usage scans, and account scans when accounts exist. It then releases a
 * process-wide wake lock that callers take through acquireWakeLock before starting it. Scanner
 * callbacks, the player, the SMS and repeat threads, and unbinding all post message 16 to a static
 * ShutdownHandler. That handler stops the service only when no client is bound and none of those
 * components reports activity; it reaches the service through a weak reference set in onCreate and
 * cleared in onDestroy. Start commands also trigger a daily purge of old messages and automatic
 * backups.
 */
package com.pelvofen.mailapplib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppData;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.IconResolver;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.toq.AccessoryManager;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.scan.AccountScanner;
import com.pelvofen.mailapplib.image.SnoozeState;

import java.lang.ref.WeakReference;

public class MailAppService extends Service {

    private static final String TAG = MailAppService.class.getName();

    /**
     * Number of acquires not yet matched by a release, kept next to the reference-counted lock and
     * used only in log lines.
     */
    private static int wakeLockCount;
    /**
     * One lock shared by every caller in the process, created lazily by getWakeLock.
     */
    private static WakeLock wakeLock;

    private SoundVibrateManager player;
    private AccountScanner accountScanner;
    private BatteryScanner batteryScanner;
    private AlertHandler repeatNotifier;
    /**
     * Replaced by a fresh instance on each SMS thread, and canShutdown reads whichever instance is
     * current at that moment.
     */
    private SmsScanner smsScanner = new SmsScanner();

    /**
     * Raised in onBind and lowered in onUnbind; while it is above zero, canShutdown refuses to
     * stop the service.
     */
    private int boundCount;
    private ProfileWatcher profileWatcher;
    private SharedPreferences prefs;

    private final AccountListener accountListener = new AccountListener();
    private final BatteryListener batteryListener = new BatteryListener();
    private final UsageListener usageListener = new UsageListener();
    private final PlayerListener playerListener = new PlayerListener();
    private final LicenseCallback licenseCallback = new LicenseCallback();
    /**
     * Both callbacks are empty, so the watcher started in onCreate triggers nothing in this class.
     */
    private final ProfileWatcher.ProfileChangeListener profileListener =
        new ProfileWatcher.ProfileChangeListener()
    {
        @Override
        public void onActiveProfileChanged()
        {
        }

        @Override
        public void onProfileTableChanged()
        {
        }
    };

    /**
     * Static, so queued messages are independent of any one service instance; it touches the
     * service only through serviceRef.
     */
    private static final ShutdownHandler handler = new ShutdownHandler();

    private static class ShutdownHandler extends Handler
    {
        /**
         * Weak, so the static handler does not keep a destroyed service alive; onDestroy sets it
         * to a reference to null.
         */
        private WeakReference<MailAppService> serviceRef;

        void setService(MailAppService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Message 16 is the only one acted on; every component posts it after finishing a
            // piece of work.
            if (msg.what == 16)
            {
                tryShutdown();
            } else
            {
                Log.i(TAG, "bad message: " + msg);
            }
            super.handleMessage(msg);
        }

        private void tryShutdown()
        {
            if (canShutdown())
            {
                // Stops the service and removes its foreground notification once every check has
                // passed.
                serviceRef.get().stopSelf();
                serviceRef.get().stopForeground(true);
            }
        }

        /**
         * The first busy component vetoes the stop and is logged. The checks run in order:
         * binding, player, pending repeats, account scan, battery scan, SMS scan, data usage, then
         * repeat entries. A later message 16 from that component's completion runs the checks
         * again.
         */
        private boolean canShutdown()
        {

            // A cleared reference means the service was destroyed or collected, so the message is
            // ignored.
            if (serviceRef.get() == null)
            {
                Log.i(TAG, "service null -- stray signal");
                return false;
            }
            if (serviceRef.get().boundCount > 0)
            {
                Log.i(TAG, "Cannot shutdown -- service bound");
                return false;
            }
            if (serviceRef.get().player.isActive())
            {
                Log.i(TAG, "Cannot shutdown -- player active");
                return false;
            }
            if (serviceRef.get().repeatNotifier.hasPendingRepeat())
            {
                Log.i(TAG, "Cannot shutdown -- repeat notifications active");
                return false;
            }
            if (serviceRef.get().accountScanner.isScanning())
            {
                Log.i(TAG, "Cannot shutdown -- account scan");
                return false;
            }
            if(serviceRef.get().batteryScanner.isBusy())
            {
                Log.i(TAG, "Cannot shutdown -- battery scan");
                return false;
            }
            if(serviceRef.get().smsScanner.isBusy())
            {
                Log.i(TAG, "Cannot shutdown -- sms scan");
                return false;
            }
            if(DataUsageTracker.isUpdating())
            {
                Log.i(TAG, "Cannot shutdown -- data scan");
                return false;
            }
            if(serviceRef.get().repeatNotifier.hasRepeatEntries()){
                Log.i(TAG, "Cannot shutdown -- data scan");
                return false;
            }
            Log.i(TAG, "Scan complete");
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        try
        {
            // The player is set late in onCreate; before that, or when onCreate stopped early,
            // binding yields null and boundCount stays unchanged.
            if (player != null)
            {
                boundCount++;
                return player.getCallbacks();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        boundCount--;
        // The last client gone, the service stops if nothing else is busy.
        handler.sendEmptyMessage(16);
        return false;
    }

    @Override
    public void onCreate()
    {
        startForegroundIfNeeded();
        Log.i(TAG, "onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(new PrefsListener());
        this.profileWatcher = new ProfileWatcher(getApplicationContext());
        this.profileWatcher.start(this.profileListener);

        // Points the shared handler at this instance; onDestroy clears it again.
        handler.setService(this);

        super.onCreate();
        // When both flags hold and the paid package is installed, the service stops here, leaving
        // the scanners, player and repeatNotifier unset.
        if (AppConstants.IS_LITE && AppConstants.ABORT_LITE_WHEN_PAID_INSTALLED)
        {
            if (NotificationUtils.isPackageInstalled(getApplicationContext(), AppConstants.PAID_PACKAGE))
            {
                stopSelf();
                return;
            }
        }

        accountScanner = new AccountScanner(getApplicationContext(), accountListener);
        accountScanner.start();

        batteryScanner = new BatteryScanner(getApplicationContext(), batteryListener);
        batteryScanner.start(getApplicationContext());
        // DataUsageTracker is used statically, so its callback is set here and cleared in
        // onDestroy.
        DataUsageTracker.setCallback(usageListener);

        // The player and repeat notifier are obtained through getInstance rather than created per
        // service.
        player = SoundVibrateManager.getInstance(getApplicationContext());
        player.setPlayListener(playerListener);
        player.start();

        repeatNotifier = AlertHandler.getInstance(getApplicationContext());


        // Only a stored value of 0 starts the AccessoryManager; a missing key reads as -1 and does
        // not.
        if (prefs.getInt("current_accessory", -1) == 0)
        {
            AccessoryManager.getInstance(getApplicationContext()).start();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");

        handler.removeMessages(16);
        // Clearing every callback and message also drops queued shutdown checks before this
        // instance is torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

        if (profileWatcher != null)
        {
            profileWatcher.stop();
        }

        if (batteryScanner != null)
        {
            batteryScanner.stop(getApplicationContext());
        }

        if(player != null)
        {
            player.stop();
            player.close();
        }

        if(accountScanner != null)
        {
            accountScanner.stop();
        }

        DataUsageTracker.clearCallback();

        stopForeground(true);
        // After this, any stray message 16 hits the null check in canShutdown.
        handler.setService(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Repeated on every start so that on O and later the service is in the foreground whenever
        // a command arrives.
        startForegroundIfNeeded();
        try
        {
            // checks for a license, and stops service as required.
            if (!AppConstants.IS_LITE && AppConstants.LICENSE_CHECK_ENABLED)
            {
                // When a checker exists and its b() returns false, a(licenseCallback) is called
                // and the start ends here without scans. LicenseCallback then either stops the
                // service or sends a broadcast, and the finally block still releases the wake
                // lock.
                com.google.android.vending.licensing.d checker = AppData.getLicenseChecker();
                if (checker != null)
                {
                    if (!checker.b())
                    {
                        // short-circuit; allows the license check to
                        // decide if the service should run.
                        checker.a(licenseCallback);
                        return START_NOT_STICKY;
                    }
                }
            }

            // while we're here, we will opportunistically purge old messages if
            // it has been more
            // than a day.
            if (shouldPurgeOldData())
            {
                AppLog.info(TAG, "Purging old data");
                // The purge runs on its own thread, so this start command does not wait for the
                // deletes.
                purgeOldMessages();
            }

            // perform an automatic backup if necessary
            if (BackupTransfer.isAutoBackupEnabled(getApplicationContext())
                    && BackupTransfer.isAutoBackupDue(getApplicationContext()))
            {
                AppLog.info(TAG, "Doing an automatic back-up of settings");
                BackupTransfer.runAutoBackupAsync(getApplicationContext());
            }


            NotificationUtils.sendSixthServiceBroadcast(getApplicationContext());

            // The system passes null when it recreates the sticky service, so no action or scan
            // runs for that start; the purge, backup and broadcast above have already happened.
            if (intent == null)
            {
                Log.i(TAG, "null intent");
                return START_REDELIVER_INTENT;
            }
            String action = intent.getAction();
            if (action != null)
            {
                AppLog.debug(TAG, "Start with action: " + action);
            }

            // A snoozed state ends the start before any action or scan, but after the purge and
            // backup above.
            if (SnoozeState.isSnoozed(getApplicationContext()))
            {
                AppLog.info(TAG, "The background service has been snoozed");
                return START_NOT_STICKY;
            }

            // abort the lite version if the paid version is installed
            if (AppConstants.IS_LITE && AppConstants.ABORT_LITE_WHEN_PAID_INSTALLED)
            {
                if (NotificationUtils.isPackageInstalled(getApplicationContext(), AppConstants.PAID_PACKAGE))
                {
                    stopSelf();
                    AppLog.warn(TAG, "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **");
                    return START_NOT_STICKY;
                }
            }

            if (!this.checkAppVersion())
            {
                return START_NOT_STICKY;
            }

            // Restarts the account scanner if it is not running, before refresh and the scan below
            // use it.
            if (!accountScanner.isStarted())
            {
                AppLog.warn(TAG, "Trial session extended : Account manager opening");
                accountScanner.start();
            }

            accountScanner.refresh();
            boolean forceScan = false;

            Log.i(TAG, "action = " + action);

            // actions that only do their own work skip the account scans.
            boolean doScans = true;
            if(action != null)
            {
                // A boot resets the account scanner, then falls through to the other action checks
                // and the scans.
                if(action.equals(Intent.ACTION_BOOT_COMPLETED))
                {
                    resetSession();
                }

                if(action.equals(AppConstants.ACTION_BATTERY))
                {
                    // -1 is the fallback when the extra is missing, so only a delivered level
                    // reaches the battery scanner.
                    int level = intent.getIntExtra(AppConstants.EXTRA_BATTERY_LEVEL, -1);
                    if (level != -1)
                    {
                        batteryScanner.handleBatteryLevel(level);
                    }
                    Log.i(TAG, "Battery event handled");
                    doScans = false;
                } else if (action.equals(AppConstants.ACTION_STOP_PLAYER))
                {
                        stopPlayer();
                        doScans = false;
                } else if (action.equals(AppConstants.ACTION_REPEAT_SOUND))
                {
                    playRepeatingSound(intent.getExtras());
                    doScans = false;
                } else if (action.equals(AppConstants.ACTION_SHUTDOWN))
                {
                    shutdownService();
                    doScans = false;
                } else if(action.equals(AppConstants.ACTION_NEW_SMS))
                {
                    handleSms(intent.getStringExtra("number"),
                            intent.getStringExtra("text"));
                    doScans = false;
                } else if (action.equals(AppConstants.ACTION_FORCE_SYNC))
                {
                    Log.i(TAG, "Forcing a sync");
                    Log.i(TAG, "Cancelling existing scans");
                    // Running scans are cancelled and stored scan times cleared before the scan
                    // below runs with forceScan set to true.
                    accountScanner.cancelScans();
                    accountScanner.clearScanTimes();
                    forceScan = true;
                } else if (action.equals(AppConstants.ACTION_REFRESH_DATA))
                {
                    Log.d(TAG, "Refreshing data without scanning");
                    doScans = false;
                }
                else if(action.equals(AppConstants.ACTION_RESCAN)){
                    // A rescan request leaves doScans true, so the normal scan below also runs.
                    this.accountScanner.rescan();
                }
            }

            // only scan if there are accounts
            if (doScans && (ProviderUris.AccountCounter.getCount(getApplicationContext()) > 0))
            {
                Log.i(TAG, "Starting account scans");
                batteryScanner.scan(getApplicationContext());
                DataUsageTracker.updateUsageAsync(getApplicationContext());
                accountScanner.startScan(forceScan);
            }else{
                // Battery and data usage are refreshed on every path, including action-only starts
                // and when no accounts exist; only the account scan depends on the condition.
                batteryScanner.scan(getApplicationContext());
                DataUsageTracker.updateUsageAsync(getApplicationContext());
            }

        } finally
        {
            Log.i(TAG, "releasing wakelock");
            // Runs on every return path, including early ones, so each acquireWakeLock done by a
            // caller before starting this service is balanced.
            releaseWakeLock(getApplicationContext(), "onStartCommand()");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // the null intent above arrives.
        return START_STICKY;
    }

    /**
     * Scans the SMS on a new thread, then posts message 16 so the service can stop once the scan
     * has finished.
     */
    private void handleSms(final String number, final String text){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "New SMS: Starting thread");
                smsScanner = new SmsScanner();
                smsScanner.scan(getApplicationContext(),number, text);
                handler.sendEmptyMessage(16);
                AppLog.debug(TAG, "New SMS: Thread complete");
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    private void resetSession()
    {
        Log.i(TAG, "system boot -- resetting session");
        Log.i(TAG, "system boot -- resetting account manager");
        accountScanner.reset();
    }

    private void stopPlayer()
    {
        Log.i(TAG, "Shutting down player");
        try {
            // Stops the alert only while playing and when isAlertActive() is false. Any exception
            // is logged rather than thrown, so onStartCommand still reaches its scans check and
            // wake-lock release.
            if(player.isPlaying(false) && !player.isAlertActive()){
                player.stopAlert();
            }
            if(repeatNotifier.hasRepeatEntries()){
                repeatNotifier.clearRepeats();
            }
            handler.sendEmptyMessage(16);
        }catch(Exception e){
            AppLog.error(TAG, "Error stopping play: " + e.getMessage());
        }
    }

    private void playRepeatingSound(final Bundle extras)
    {
        Log.i(TAG, "Handling repeating sound");
        Runnable runnable = new Runnable(){

            @Override
            public void run() {
                // onRepeatAlarm runs off the main thread, and message 16 follows so shutdown is
                // checked again once it returns.
                repeatNotifier.onRepeatAlarm(extras);
                handler.sendEmptyMessage(16);
            }

        };
        Thread t = new Thread (runnable);
        t.start();
    }

    /**
     * Clears the repeat entries that canShutdown checks, then requests a stop; other busy
     * components can still veto it.
     */
    private void shutdownService()
    {
        Log.i(TAG, "Shutting down service");
        if(repeatNotifier.hasRepeatEntries()){
            repeatNotifier.clearRepeats();
        }
        handler.sendEmptyMessage(16);
    }

    private class AccountListener implements AccountScanner.ScanListener {

        @Override
        public void onScanComplete(int result) {
            handler.sendEmptyMessage(16);
        }
    }

    private class BatteryListener implements BatteryScanner.BatteryScanListener {

        @Override
        public void onScanComplete() {
            handler.sendEmptyMessage(16);
        }

    }

    private class UsageListener implements DataUsageTracker.UsageCallback {

        @Override
        public void onUsageUpdated() {
            handler.sendEmptyMessage(16);
        }

    }

    private class PlayerListener implements SoundVibrateManager.PlayListener {

        @Override
        public void onPlay(boolean play) {
            // When playback starts below O with tray notifications turned off, the service goes
            // foreground under id 33. On O and later it is already foreground through
            // startForegroundIfNeeded.
            if(play){
                if (!(prefs.getBoolean("show_system_tray_notifications", true))) {
                    // if system tray notifications have been disabled, promote the service
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Notification notification = buildNotification();
                        startForeground(33, notification);
                    }
                }
            }else{
                // When playback ends, a shutdown check is requested.
                handler.sendEmptyMessage(16);
            }

        }
    }

    // listens for preference changes
    private class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // A null key would throw here, and the catch prints it instead of letting it
                // escape the listener.
                if (key.equals("active_profile_id")) {
                    AppLog.info(TAG, "Profile changed: Updating widget");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three-argument a sends a broadcast, b stops the service, and the one-argument a only
     * logs.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.e {

        @Override
        public void a(int reason, int version, String id)
        {
            NotificationUtils.sendFourthServiceBroadcast(getApplicationContext());
        }

        @Override
        public void b(int reason, int version, String id)
        {
            AppLog.warn(TAG, "not allowed: stopping");
            stopSelf();
        }

        @Override
        public void a(int reason)
        {
            AppLog.warn(TAG, "app error");
        }
    }

    /**
     * Each acquire carries a timeout of two fifteen-minute intervals, thirty minutes, so an
     * unmatched acquire cannot hold the CPU indefinitely. Because the lock is reference counted,
     * each acquire still needs its own release.
     */
    public static synchronized void acquireWakeLock(Context context, String id)
    {
        getWakeLock(context).acquire(AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2);
        wakeLockCount++;
        Log.i(TAG, "acquireWakeLock(): id = " + id + ", count = " + wakeLockCount);
    }

    /**
     * When the lock is no longer held, for example after its timeouts expired, nothing is released
     * and the count is left unchanged. Exceptions are logged, not thrown, because this runs inside
     * the finally block of onStartCommand.
     */
    private static synchronized void releaseWakeLock(Context context, String id)
    {
        try
        {
            // only try to release it if it is still held
            if (getWakeLock(context).isHeld())
            {
                getWakeLock(context).release();
                wakeLockCount--;
            }
            Log.i(TAG, "releaseWakeLock(): id = " + id + ", count = " + wakeLockCount);
        } catch (Exception e)
        {
            Log.w(TAG, "Caught exception releasing wakelock: " + wakeLockCount + ", " + e.getMessage());
        }
    }

    private static synchronized WakeLock getWakeLock(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off; the tag includes the
            // elapsed time at creation.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime());
            // With reference counting, overlapping starts keep the CPU awake until the last
            // matching release.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification()
    {
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored icon preference falls back to the launcher icon and is then mapped through
        // IconResolver.
        int iconId = IconResolver.getNotificationIconId(prefs.getInt("not_icon_id", AppResources.drawable.ic_launcher));
        builder.setSmallIcon(iconId);

        builder.setContentTitle(getApplicationContext().getResources().getString(AppResources.string.app_name));
        builder.setContentText(getApplicationContext().getResources().getString(AppResources.string.notification_ongoing));

        builder.setWhen(System.currentTimeMillis());


        // construct a pending intent in case the user taps the status
        // notification
        Intent intent = new Intent(getApplicationContext(), MailAppServiceStarter.class);
        ComponentName cn = new ComponentName(getApplicationContext(), MailAppServiceStarter.class);
        intent.setComponent(cn);
        // Tapping the notification sends ACTION_STOP_PLAYER to the starter, which leads back to
        // stopPlayer through a start command.
        intent.setAction (AppConstants.ACTION_STOP_PLAYER);

        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        builder.setContentIntent(pi);

        return builder.build();
    }

    private void startForegroundIfNeeded(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,NotificationHelper.createForegroundNotification(getApplicationContext()));
        }
        Log.d("","");
    }

    /**
     * Logs a warning when unsupported; onStartCommand then returns START_NOT_STICKY without
     * running the action or scans.
     */
    private boolean checkAppVersion(){
        boolean supported = isAppSupported();
        if(!supported){
            AppLog.warn(TAG, "App too old for android version please upgrade  from GooglePlay");
        }
        return supported;
    }

    private static boolean isAppSupported(){
        return NotificationUtils.LegacyVersion.isLegacyAndroid();
    }

    /**
     * Example: the first call stores the current time and returns false. A call 25 hours later
     * stores the new time and returns true, while one 23 hours later returns false. The time is
     * stored before the purge thread runs, so a failed purge waits until the next day.
     */
    private boolean shouldPurgeOldData(){
        try {
            long last = prefs.getLong("purge_time",0L);
            // If we have never purged, start the clock now.
            if(last == 0){
                prefs.edit().putLong("purge_time",System.currentTimeMillis())
                        .apply();
                return false;
            }else if(System.currentTimeMillis() - last > DateUtils.DAY_IN_MILLIS){
                // Last purge was more than one day ago, purge now.
                prefs.edit().putLong("purge_time",System.currentTimeMillis())
                        .apply();
                return true;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    private void purgeOldMessages() {
        Runnable purgeRunnable = new Runnable(){
            @Override
            public void run(){
                // Rows with spam_status 4 or 8 are kept regardless of age; every other row older
                // than the cutoff is deleted one at a time by _id.
                final String[] projection = new String[] {
                        "_id", "date", "spam_status" };
                final ContentResolver cr = getContentResolver();
                // A null cursor stops the loop at its first check, and try-with-resources skips
                // closing a null resource.
                try (final Cursor cursor = getContentResolver().query(ProviderUris.MESSAGES_URI,
                        projection, null, null, null)) {

                    while ((cursor != null) && cursor.moveToNext()) {
                        final int spamVal = cursor.getInt(cursor
                                .getColumnIndex("spam_status"));
                        if ((spamVal != 4)
                                && (spamVal != 8)) {
                            final String id = cursor.getString(cursor.getColumnIndex("_id"));
                            final long date = cursor.getLong(cursor.getColumnIndex("date"));
                            if ((System.currentTimeMillis() - date) > 1209600000L) {
                                // Any delete count other than one is logged, and the loop moves on
                                // to the next row.
                                if (cr.delete(ProviderUris.MESSAGES_URI,
                                        "_id=?", new String[] { id }) != 1) {
                                    Log.e(TAG, "purge of item failed: " + id);
                                }
                            }
                        }
                    }
                }
            }
        };
        Thread purgeThread = new Thread(purgeRunnable);
        purgeThread.start();
    }
}
