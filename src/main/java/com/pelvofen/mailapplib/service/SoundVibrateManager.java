package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AlertSettings;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Manages the sounds, speech and vibrations played for alerts. This class is set up as a Singleton.
 * Alerts that arrive while the player is busy may be queued.
 */
public class SoundVibrateManager {
    private static final String TAG = SoundVibrateManager.class.getName();

    @SuppressLint("StaticFieldLeak")
    private static SoundVibrateManager instance;
    /**
     * Shared across all schedule methods; each alert gets a pre-incremented id, so the first alert
     * is 1.
     */
    private static int nextAlertId;

    private final Context context;
    private final SharedPreferences prefs;
    private PhoneCallListener phoneListener;

    private MediaPlayer mediaPlayer;
    private TextToSpeech tts;
    private AudioManager audioManager;
    private int savedVolume;
    private int savedVolumeStream;
    private boolean alertActive;
    private boolean makeAudible;

    /**
     * Keyed by sound file path or URI, holding SystemClock.elapsedRealtime() values, so throttling
     * is unaffected by wall clock changes.
     */
    private final Hashtable<String, Long> lastPlayedTimes = new Hashtable<>();

    /**
     * Guarded by queueLock whenever it is removed from or when handleAlert enqueues; the size checks in
     * onAlertFinished and shouldQueueAlert read it outside that lock.
     */
    private final ArrayList<QueuedAlert> queue;
    private final Object queueLock;

    private boolean ttsReady;
    private int streamType;
    private AlertSettings currentAlert;
    /**
     * True only while playAlertLocked runs, which makes isPlaying(false) report busy for the whole
     * handling of a request.
     */
    private boolean processingRequest;
    private boolean playerEnabled;
    /**
     * Counts extra plays after the first; onAlertFinished restarts the player while it is above
     * zero instead of finishing the alert.
     */
    private int repeatsLeft;

    private PlayListener playListener;

    private final SoundService.Callbacks callbacks = new SoundService.Callbacks() {

        @Override
        public boolean playFile(String filePathOrUri, int soundType, boolean makeAudible, int streamType) {
            return SoundVibrateManager.this.playFile(filePathOrUri, soundType, makeAudible, streamType);
        }

        @Override
        public void speakAlert(String message, int speed, int pauses, int pitch) {
            SoundVibrateManager.this.speakAlert(message, speed, pauses, pitch);
        }

        @Override
        public void stopIfBusy() {
            SoundVibrateManager.this.stopIfBusy();
        }

        @Override
        public boolean isBusy() {
            return isPlaying(false);
        }

        @Override
        public void setPlayerEnabled(boolean enable) {
            SoundVibrateManager.this.setPlayerEnabled(enable);
        }
    };

    // ********************************************************************
    // CONSTRUCTOR
    // ********************************************************************

    public void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    /**
     * Lazily creates the single instance under the class lock; the first caller's context is kept
     * for the life of the process.
     */
    public static synchronized SoundVibrateManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundVibrateManager(context);
        }
        return instance;
    }

    private SoundVibrateManager(final Context context) {

        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        queue = new ArrayList<>();
        queueLock = new Object();

        alertActive = false;
        // -1 means no volume change is pending restore; restoreVolume only acts on values of 0 or
        // more.
        savedVolume = -1;
        playerEnabled = true;
        repeatsLeft = 0;

        mediaPlayer = new MediaPlayer();

        ttsReady = false;

        // TTS readiness is set on any init status, success or failure, so isSpeaking may query an
        // engine that never initialised.
        this.tts = new TextToSpeech(this.context, status -> ttsReady = true);
        streamType = AudioManager.STREAM_NOTIFICATION;
        processingRequest = false;

        // Stays null if the system service lookup throws; every volume method below dereferences
        // it without a check.
        audioManager = null;
        try {
            // grab it once and hold onto it
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLog.error(TAG, "Device error: Faulty media player framework");
        }
    }

    /**
     * Starts call-state listening so playback can pause during a call and resume after it.
     */
    void start() {
        Log.i(TAG, "MusicService::onCreate()");

        phoneListener = new PhoneCallListener();
        phoneListener.startListening();
    }

    void stop() {
        Log.i(TAG, "MusicService::onCreate()");

        if(phoneListener != null) {
            phoneListener.stopListening();
        }
    }

    /**
     * Closes the service
     */
    public void close() {
        // Clearing lastPlayedTimes drops throttling, so the next alert for any sound plays at
        // once.
        AppLog.debug(TAG, "SoundVibrateManager: close");

        try {
            lastPlayedTimes.clear();
            playListener = null;
            closePlayer();
            // The engine is shut down here and only replaced by a later speak call, which builds a
            // new one.
            tts.stop();
            tts.shutdown();
            ttsReady = false;
        }
        catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets mediaPlayer to null after release so later code can test for a released player by null.
     */
    private void closePlayer() {
        if (mediaPlayer != null) {
            AppLog.debug(TAG, "Closing Player");
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    public boolean isActive() {
        boolean active = false;
        try {
            active = isPlaying(false) || isSpeaking();
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return active;
    }

    /**
     * @param enabled - if false, incoming alerts are not played
     */
    private void setPlayerEnabled(boolean enabled) {
        playerEnabled = enabled;
    }

    /**
     * Integer fields are unboxed from ContentValues, so a missing key other than those in the try
     * block throws NullPointerException.
     */
    synchronized void scheduleAlert(ContentValues alertSettings, ContentValues vibrationValues, String message) {
        AlertSettings alert = new AlertSettings();
        alert.id = ++nextAlertId;
        alert.overrideDowntime = alertSettings.getAsInteger("overrideDowntime");
        alert.overrideSilent = alertSettings.getAsInteger("overrideSilent") == 1;
        alert.overrideVolume = alertSettings.getAsInteger("overrideVolume");
        alert.volume = alertSettings.getAsInteger("volume");
        alert.repeat = alertSettings.getAsInteger("repeat") == 1;
        alert.repeatCount = alertSettings.getAsInteger("repeatCount");
        // A repeat count of -1 is stored as Integer.MAX_VALUE, so startPlayback's check for -1
        // never matches for these alerts.
        if(alert.repeatCount == -1) {
            // make it infinite
            alert.repeatCount = Integer.MAX_VALUE;
        }
        alert.repeatInterval = alertSettings.getAsInteger("repeatInterval");
        alert.soundFile = alertSettings.getAsString("soundFile");
        alert.soundType = alertSettings.getAsInteger("soundType");
        alert.displayName = alertSettings.getAsString("displayName");
        alert.message = message;

        // Missing vibration or pattern keys, or a null vibrationValues, are only logged; the alert
        // still plays with default field values.
        try {
            alert.vibrateOnSound = alertSettings.getAsInteger("vibrateOnSound");

            alert.pattern = vibrationValues.getAsString("pattern");
            alert.repeatIndex = vibrationValues.getAsInteger("repeat_index");
            // enabled is a static field, so the last scheduled alert sets it for every alert and
            // for shouldQueueAlert.
            AlertSettings.enabled = alertSettings.getAsInteger("enabled");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TTS data
        alert.ttsOn = alertSettings.getAsInteger("ttsOn");
        alert.ttsSpeed = alertSettings.getAsInteger("ttsSpeed");
        alert.ttsPauses = alertSettings.getAsInteger("ttsPauses");
        alert.ttsPitch = alertSettings.getAsInteger("ttsPitch");

        // play this alert with all of its data
        playAlertLocked(alert);
    }

    /**
     * Battery alerts never repeat and only take the override fields when present; volume stays at
     * its default.
     */
    synchronized void scheduleBatteryAlert(ContentValues alertSettings, ContentValues vibrationValues, String message) {

        if(alertSettings == null) {
            Log.e(TAG, "SoundVibrateManager: RequestBatteryAlert: ContentValues null");
            return;
        }

        AlertSettings alert = new AlertSettings();
        alert.id = ++nextAlertId;

        if(alertSettings.containsKey("overrideSilent")) {
            alert.overrideSilent = alertSettings.getAsInteger("overrideSilent") == 1;
        }
        if(alertSettings.containsKey("overrideVolume")) {
            alert.overrideVolume = alertSettings.getAsInteger("overrideVolume");
        }
        // Zero repeat interval keeps repeatsLeft at 0 in startPlayback, so the sound plays once.
        alert.repeat = false;
        alert.repeatCount = 0;
        alert.repeatInterval = 0;
        alert.soundFile = alertSettings.getAsString("soundFile");
        alert.soundType = alertSettings.getAsInteger("soundType");
        alert.displayName = alertSettings.getAsString("displayName");
        alert.message = message;

        try {
            alert.vibrateOnSound = alertSettings.getAsInteger("vibrateOnSound");

            alert.pattern = vibrationValues.getAsString("pattern");
            alert.repeatIndex = vibrationValues.getAsInteger("repeat_index");
            AlertSettings.enabled = alertSettings.getAsInteger("enabled");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // play this alert with the limited data it needs
        playAlertLocked(alert);
    }

    /**
     * Override alerts set no repeat fields and no volume, so those keep AlertSettings defaults.
     */
    synchronized void scheduleOverrideAlert(ContentValues alertSettings, ContentValues vibrationValues, String message) {
        AlertSettings alert = new AlertSettings();
        alert.id = ++nextAlertId;
        alert.overrideSilent = alertSettings.getAsInteger("overrideSilent") == 1;
        alert.overrideVolume = alertSettings.getAsInteger("overrideVolume");
        alert.soundFile = alertSettings.getAsString("soundFile");
        alert.soundType = alertSettings.getAsInteger("soundType");
        alert.displayName = alertSettings.getAsString("displayName");
        alert.message = message;

        try {
            alert.vibrateOnSound = alertSettings.getAsInteger("vibrateOnSound");

            alert.pattern = vibrationValues.getAsString("pattern");
            alert.repeatIndex = vibrationValues.getAsInteger("repeat_index");
            AlertSettings.enabled = alertSettings.getAsInteger("enabled");
        } catch (Exception e) {
            e.printStackTrace();
        }

        playAlertLocked(alert);
    }

    /**
     * processingRequest is reset in finally, so an exception in handleAlert cannot leave the
     * manager reporting busy.
     */
    private synchronized void playAlertLocked(AlertSettings referenceToAlert) {
        try {
            processingRequest = true;
            handleAlert(referenceToAlert);
        }
        finally {
            processingRequest = false;
        }
    }

    /**
     * Empty input returns before the listener fires and leaves the old player in place.
     * @return false if the sound could not be read; the alert is then already finished
     */
    private boolean prepareSound(String filePathOrUri, int soundType) {
        try {
            if (TextUtils.isEmpty(filePathOrUri)) return true;

            if(this.playListener != null) {
                this.playListener.onPlay(true);
            }

            // Close first
            if (this.mediaPlayer != null) {
                // The previous player is released without reset or stop, and replaced right after.
                this.mediaPlayer.release();
            }

            this.mediaPlayer = new MediaPlayer();

            mediaPlayer.reset();

            mediaPlayer.setAudioStreamType(streamType);

            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            // call the method to get the data source
            if(soundType == 8) {
                Uri soundUri = NotificationUtils.getAlertUri(this.context, soundType, filePathOrUri);
                mediaPlayer.setDataSource(this.context, soundUri);
            }
            else if(soundType == 64) {
                Uri soundUri = Uri.parse(filePathOrUri);
                mediaPlayer.setDataSource(this.context, soundUri);
            }
            else {
                File file = new File(filePathOrUri);
                // The descriptor only needs to stay open during setDataSource, so closing the
                // stream right after is fine.
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    mediaPlayer.setDataSource(inputStream.getFD());
                }
            }

            // Synchronous prepare, so the prepared listener set below never fires for this call.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    Log.i(TAG, "onCompletion");
                    onAlertFinished();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {
                    Log.i("", "");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.w(TAG, "onError: " + what);

                    onAlertFinished();

                    // let the MediaPlayer know that we are handling this
                    return true;
                }
            });
        }
        catch(IOException e) {

            onAlertFinished();
            return false;
        }
        return true;
    }

    /**
     * Shared end point for sound completion, errors, TTS completion and stops; it either repeats,
     * or closes the player and starts the next queued item.
     */
    private synchronized void onAlertFinished() {

        // check volume before resuming queued items
        int vol = audioManager.getStreamVolume(streamType);
        if(vol <= 0) {
            AppLog.warn(TAG, "Warning: Attempted to play alert, but volume was 0. Notifications silenced?");
        }

        // Repeats restart the same player from the beginning and return early, so the queue and
        // volume stay untouched until repeats run out.
        if(repeatsLeft > 0) {
            try {
                repeatsLeft--;
                mediaPlayer.seekTo(0);

                // the repeatsLeft field controls the looping
                mediaPlayer.start();
            }
            catch (Exception e) {
                // the alert was stopped
                AppLog.error(TAG, "Problem with continuous repeating alert: " + e.getMessage());
                // A stopped or released player throws here; clearing repeatsLeft makes the next
                // finish end the alert normally.
                repeatsLeft = 0;
            }

            return;
        }

        if (alertActive)
            alertActive = false;

        closePlayer();

        if(this.playListener != null) {
            this.playListener.onPlay(false);
        }

        // The volume is restored before the next queued item starts, but only if the queue is
        // empty at this moment.
        if (queue.size() == 0) {
            // restore volume only when nothing is left in the queue
            restoreVolume();
        }

        // reset the current alert object; a queued alert played below sets its own
        currentAlert = null;

        // check queue and play the next item
        QueuedAlert next;
        synchronized(queueLock) {
            if (queue.size() > 0) {
                next = queue.remove(0);
                // BUSY items go back through handleAlert, so all silence, call and throttle checks
                // run again.
                if (next.state == QueuedAlert.PlaybackState.BUSY) {
                    AppLog.info(TAG, "Playing: Tried to play before but player was busy");
                    handleAlert(next.alert);
                }
                else if (next.state == QueuedAlert.PlaybackState.SPLIT) {
                    // the spoken part that follows the sound of an alert
                    AppLog.info(TAG, "Playing TTS: ");
                    speak(next.alert.message, next.alert.ttsSpeed, next.alert.ttsPauses, next.alert.ttsPitch);
                } else {
                    Log.w(TAG, "Cannot determine why alert is in the TTS queue");
                }
            }
        }
    }

    private void enqueue(AlertSettings alert, QueuedAlert.PlaybackState state){

        QueuedAlert queuedAlert = new QueuedAlert();
        queuedAlert.alert = alert;
        queuedAlert.state = state;
        queue.add(queuedAlert);
    }

    /**
     * Decides whether a non-TTS alert arriving while the player is busy is queued
     * @return true if the alert should be queued
     */
    private boolean shouldQueueAlert() {

        boolean queryCurrent;
        if(queue.isEmpty()) {
            if(currentAlert != null) {

                // current exists, & must be evaluated
                queryCurrent = AlertSettings.enabled == 3;
            }
            else {

                // no current alert
                queryCurrent = false;
            }
        }
        else {
            // get the last object
            QueuedAlert lastQueued = queue.get(queue.size() - 1);

            if(lastQueued == null) {
                queryCurrent = false;
            }
            else {
                queryCurrent = AlertSettings.enabled == 3;
            }
        }

        // are we queuing?
        if(!queryCurrent)
            return false;
        return true;
    }

    private void handleAlert(AlertSettings alert) {

        // preference loaded
        streamType = prefs.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);

        // The null check for alert comes after this line, so a null alert throws here.
        if(areNotificationsEnabled(context) == false && alert.overrideSilent != true) {

            // finish here if the alert CANNOT USE SILENT
            AppLog.warn(TAG, "Alert does NOT set to override SILENT, notifications are OFF");

            AppLog.warn(TAG, "Warning: Settings -> Apps & Notifications -> Notifications -> " + AppConstants.APP_NAME + " -> Enabled OFF");
            return;
        }

        if(alert == null) return;

        if(mediaPlayer == null) {
            AppLog.info(TAG, "Creating media player");
            mediaPlayer = new MediaPlayer();
        }

        // Reset on each request; only playFile and speakAlert set it to true.
        alertActive = false;
        boolean allowPhoneCalls = prefs.getBoolean("alert_during_phone_call", false);

        if (!playerEnabled) {
            AppLog.info(TAG, "Not playing: " + alert.displayName + "-- MediaPlayer disabled");
        }
        // Checks for an active phone call, blocks all audio playback while in call if option not set
        else if (!allowPhoneCalls && isInCall(context)) {
            AppLog.info(TAG, "Not playing: " + alert.displayName + "-- Phone Call Active");
        }
        else if (isPlaying(true)) {
            AppLog.info(TAG, "Not playing: " + alert.displayName + "-- MediaPlayer active");

            // Speech alerts are always queued when busy; other sounds only when shouldQueueAlert
            // allows it, and otherwise they are dropped.
            if(alert.soundType == 32 || alert.ttsOn == 1) {
                synchronized (queueLock) {
                    // queue if it is a TTS alert
                    AppLog.info(TAG, "Queuing: TTS alert: Busy");
                    enqueue(alert , QueuedAlert.PlaybackState.BUSY);
                }
            }
            else {
                // queue only if we should
                if(shouldQueueAlert()) {
                    synchronized (queueLock) {
                        AppLog.info(TAG, "Queuing: Non Final Alert: Busy");
                        enqueue(alert, QueuedAlert.PlaybackState.BUSY);
                    }
                }
            }
        }
        else if (!isNotRecentlyPlayed(alert.soundFile, alert.soundType)) {
            AppLog.info(TAG, "Not playing: " + alert.displayName + "-- Played recently");
        }
        else {
            playAlertSound(alert);
        }
    }

    private boolean areNotificationsEnabled(Context context) {

        if(!NotificationUtils.areNotificationsAllowed(context)) {
            return false;
        }
        else{
            NotificationManagerCompat notifications = NotificationManagerCompat.from(this.context);
            if(notifications == null) {
                return true;
            }
            else if(!notifications.areNotificationsEnabled()) {
                AppLog.warn(TAG, "Cannot play SOUND -> Notifications are DISABLED in the Android DEVICE SETTINGS");
                return false;
            }
        }

        return true;
    }

    private void playAlertSound(AlertSettings alert) {
        AppLog.info(TAG, "Playing sound: " + alert.displayName);
        boolean vibrateAllowed = (alert.vibrateOnSound == 1);
        boolean didAlert = false;
        boolean didVibrate = false;

        // Silenced means ringer silent or vibrate, Do Not Disturb, or zero volume on the current
        // stream.
        if (!isSilenced()) {

            // regular alert

            // set volume to the one in the object
            adjustVolume(alert.volume);

            if(isNotPriorityOnly(alert.soundType)) {
                didAlert = startPlayback(alert);
            } else {
                if (alert.ttsOn == 1) {
                    enqueue(alert, QueuedAlert.PlaybackState.SPLIT);
                    onAlertFinished();
                }
            }
            
            if(canVibrate(vibrateAllowed)) {
                didVibrate = vibrate(alert);
            }
        }
        else {

            // we have a problem - do we need to override
            if (alert.overrideSilent) {

                // Overriding silent switches to the music stream, which the ringer mode and
                // notification filter do not mute in the same way.
                streamType = AudioManager.STREAM_MUSIC;

                // set volume to the one in the object
                adjustOverrideVolume(alert.overrideVolume);

                // TTS or RINGTONE
                if(isNotPriorityOnly(alert.soundType)) {
                    didAlert = startPlayback(alert);
                }
                else {
                    if(alert.ttsOn == 1) {
                        enqueue(alert, QueuedAlert.PlaybackState.SPLIT);
                        onAlertFinished();
                    }
                }

                if(canVibrate(vibrateAllowed)) {
                    didVibrate = vibrate(alert);
                }
            }
            // override not set -- we must try to vibrate
            else {
                if(canVibrate(vibrateAllowed) && canVibrateDuringSilent()) {
                    AppLog.info(TAG, "Alert is permitted to vibrate during silent: vibrating");

                    didVibrate = vibrate(alert);
                }
                else {
                    AppLog.info(TAG, "Alert is not permitted to vibrate");
                }

                AppLog.info(TAG, "Alert sound is not permitted: Device is in silent profile OR Do Not Disturb is active OR volume is 0: This alert DOES NOT override silent therefore the alert sound cannot be played");            }
        }

        // record throttle and last played data
        if(didAlert || didVibrate) {
            long current = SystemClock.elapsedRealtime();
            if(alert.soundFile != null)
                lastPlayedTimes.put(alert.soundFile, current);
            alert.lastPlayed = current;
        }
    }

    private boolean vibrate(AlertSettings alert) {
        // finally, we can vibrate by the pattern
        NotificationUtils.vibratePattern(context, alert.pattern, alert.repeatIndex);

        return true;
    }

    private void adjustVolume(int newVolume) {
        // user is allowed to control the volume
        int curVolume = audioManager.getStreamVolume(streamType);

        // A negative volume means keep the current volume; savedVolume is only set when the change
        // took effect.
        if (newVolume > -1) {

            if(newVolume != curVolume) {

                AppLog.info(TAG, "Current volume not equal to requested alert volume: adjusting volume to:  " + newVolume);
                // The read-back check catches devices that ignore the request, such as when Do Not
                // Disturb blocks volume changes.
                audioManager.setStreamVolume(streamType, newVolume, 0);

                if(newVolume == audioManager.getStreamVolume(streamType)) {

                    AppLog.info(TAG, "Volume adjusted:  " + newVolume);

                    // we will restore to the volume it was BEFORE the end of the alert
                    savedVolume = curVolume;
                    savedVolumeStream = streamType;
                }
                else {
                    AppLog.debug(TAG, "Attempt to set volume for alert failed");
                }
            }
        }
        else {
            AppLog.info(TAG, "User requested the current default volume of:  " + curVolume);
        }

        AppLog.info(TAG, "volume set to: " + curVolume + ", alert volume requested: " + newVolume);
    }

    private void restoreVolume() {
        if (savedVolume >= 0) {
            try {
                // the stream whose volume was changed, whatever stream a later alert has set since
                audioManager.setStreamVolume(savedVolumeStream, savedVolume, 0);
            }
            catch (SecurityException exc) {
                AppLog.error(TAG, "Device is preventing eNotify from restoring the volume after an override: " + exc.getMessage());
            }
            savedVolume = -1;
        }
    }

    private void adjustOverrideVolume(int newVolume) {
        // user is allowed to control the volume
        int curVolume = audioManager.getStreamVolume(streamType);

        if (newVolume > -1) {

            if(newVolume != curVolume) {

                AppLog.info(TAG, "Current volume not equal to requested override silent alert volume: adjusting volume to:  " + newVolume);
                audioManager.setStreamVolume(streamType, newVolume, 0);

                if(newVolume == audioManager.getStreamVolume(streamType)) {

                    AppLog.info(TAG, "Volume adjusted:  " + newVolume);

                    // we will restore to the volume it was BEFORE the end of the alert
                    savedVolume = curVolume;
                    savedVolumeStream = streamType;
                }
                else {
                    AppLog.debug(TAG, "Attempt to set volume for alert failed");
                }
            }
        }
        else {
            AppLog.info(TAG, "No override silent volume set:  " + curVolume);
        }

        AppLog.info(TAG, "volume set to: " + curVolume + ", override silent alert volume requested: " + newVolume);
    }

    /**
     * Speaks the alert or plays its sound
     * @param alert the alert to play
     * @return false if the sound could not be read
     */
    private boolean startPlayback(AlertSettings alert) {
        if (alert.soundType == 32) {
            speak(alert.message, alert.ttsSpeed, alert.ttsPauses, alert.ttsPitch);
        } else {
            // Levels of 2 or less are only logged and never raised here.
            if(audioManager.getStreamVolume(streamType) <= 2) {
                AppLog.info(TAG, "Alert volume level low: " + audioManager.getStreamVolume(streamType));
            }

            if (!prepareSound(alert.soundFile, alert.soundType)) {
                return false;
            }
            try {
                if (mediaPlayer == null) {
                    recreatePlayer(alert);
                }

                // are we looping?
                if(alert.repeatInterval == -1) {
                    // -1 means loop infinite
                    repeatsLeft = Integer.MAX_VALUE;

                    // but we are taking the repeat count parameter as the intended loop amount
                    if(alert.repeatCount != -1) {
                        repeatsLeft = alert.repeatCount;
                    }
                }
                else {
                    repeatsLeft = 0;
                }

                int volume = audioManager.getStreamVolume(streamType);
                Log.i(TAG, "Calling start/play, stream volume is: " + volume);

                // set this now
                currentAlert = alert;

                if(alert.ttsOn == 1) {

                    // queue for the TTS portion
                    enqueue(alert, QueuedAlert.PlaybackState.SPLIT);
                }

                mediaPlayer.start();
            } catch (Exception exc) {
                AppLog.error(TAG, "error occurred while playing sound: " + exc.getMessage());
            }
        }
        return true;
    }

    /**
     * Creates a new media player and prepares the alert's sound when the previous player is gone
     * @param alert the alert to prepare
     */
    private void recreatePlayer(AlertSettings alert) {
        AppLog.error(TAG, "Media player has been destroyed -- recreating");

        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            prepareSound(alert.soundFile, alert.soundType);
        }
    }

    /**
     * Rebuilds the engine on every call; the utterance runs only once the new engine reports init,
     * and completion goes to onAlertFinished.
     */
    private void speak(String text, int speed, int pauses, final int pitch) {
        final String message = ProviderUris.Speech.Pauses.insert(pauses, text);

        final HashMap<String, String> speechParams = new HashMap<>();

        speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
        // A fixed utterance id; the listeners ignore it, since only one utterance runs at a time.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

        // stop before we set up again
        tts.stop();
        tts.shutdown();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onInit(int status) {
                ttsReady = true;
                applySpeechSettings(speed, pauses, pitch);

                // Speech starts before the listener is set, so a very short utterance could finish
                // before it is registered.
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, speechParams);

                // API 15 added UtteranceProgressListener, which also reports errors; older
                // versions only report completion.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                    // when the speech is done or fails, the alert is finished
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {
                            onAlertFinished();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            onAlertFinished();
                        }

                        @Override
                        public void onStart(String utteranceId) {
                        }
                    });
                } else {
                    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            onAlertFinished();
                        }
                    });
                }
            }
        });
    }

    private void applySpeechSettings(int speed, int pauses, int pitch) {
        // set speed number
        tts.setSpeechRate(ProviderUris.Speech.Speed.toRate(speed));

        // set pitch
        tts.setPitch(ProviderUris.Speech.Pitch.toPitch(pitch));
    }

    /**
     * Example: with a maximum of 7 and a current level of 3, 3/7 is about 0.43, below 0.5, so the
     * volume becomes (int)(7 * 0.75) = 5 and 3 is saved for restore.
     */
    private void makeAudibleVolume() {
        int current = audioManager.getStreamVolume(streamType);
        double max = audioManager.getStreamMaxVolume(streamType) * 1.0;

        // make this the audible point eq of .5
        if(current / max < 0.5) {
            int newVolume = (int)(max * .75);
            AppLog.info(TAG, "Make audible: Curr Volume, New Volume: " + current + ", " + newVolume);
            audioManager.setStreamVolume(streamType, newVolume, 0);

            // provide this value to be restored later
            savedVolume = current;
            savedVolumeStream = streamType;
        }
    }

    // **************************************************************************************
    // VARIOUS PLAY FILE METHODS
    // **************************************************************************************

    private boolean playFile(String filePathOrUri, int soundType, boolean makeAudible, int UserStreamType) {
        alertActive = true;
        this.makeAudible = makeAudible;

        // stop any current TTS activity
        if(isSpeaking()) {
            stopSpeech();
        }

        // saving current stream, which the sound is prepared on
        this.streamType = UserStreamType;

        if (!prepareSound(filePathOrUri, soundType)) {
            return false;
        }

        if (this.makeAudible) {
            makeAudibleVolume();
            this.makeAudible = false;
        }

        // check if we have volume first
        int volume = audioManager.getStreamVolume(this.streamType);
        Log.i(TAG, "Calling start/play, stream volume is: " + volume);
        // getStreamVolume does not return negative values, so this branch cannot stop a zero
        // volume from playing.
        if(volume < 0) {
            return false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

        return true;
    }

    private void speakAlert(String message, int speed, int pauses, int pitch) {
        alertActive = true;
        makeAudible = true;

        // stop any current TTS activity
        if(isSpeaking()) {
            stopSpeech();
        }

        // stop the ringtone if active
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (makeAudible) {
            makeAudibleVolume();
            makeAudible = false;
        }

        // this calls TTS manager
        speak(message, speed, pauses, pitch);
    }

    /**
     * Clearing repeatsLeft first makes onAlertFinished end the alert rather than restart it.
     */
    public void stopAlert() {
        repeatsLeft = 0;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            onAlertFinished();
        }
        else if(isSpeaking()) {
            stopSpeech();
            onAlertFinished();
        }

        NotificationUtils.cancelVibration(context);
    }

    /**
     * Acts only for alerts started through the callbacks, which set alertActive.
     */
    private void stopIfBusy() {
        if (alertActive) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                onAlertFinished();
            }
            else if(isSpeaking())
            {
                stopSpeech();
                onAlertFinished();
            }

            NotificationUtils.cancelVibration(context);
        }
    }

    private boolean isSpeaking() {
        boolean isSpeaking = false;
        try {
            if(ttsReady) {
                isSpeaking = tts.isSpeaking();
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }

        return isSpeaking;
    }

    private void stopSpeech() {
        try {
            tts.stop();
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * @param includeTTS if false, an alert request being processed also counts as playing
     * @return true if an alert is playing or being spoken
     */
    public boolean isPlaying(boolean includeTTS) {
        boolean isPlaying = false;

        try {
            // an alert request in progress counts as playing
            if(!includeTTS && processingRequest) {
                return true;
            }

            // is TTS speaking?
            if(isSpeaking()) {
                return true;
            }

            // lastly, return this player's playing state
            if(mediaPlayer == null) {
                return false;
            }

            isPlaying = mediaPlayer.isPlaying();
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }

        return isPlaying;
    }

	boolean isAlertActive() {
		return alertActive;
	}

    /**
     * Checks last played only for non-TTS alerts
     * @param filePathOrUri
     * @param soundType
     * @return false if the sound was played within the last 10 seconds
     */
    private boolean isNotRecentlyPlayed(String filePathOrUri, int soundType) {
        if(soundType == 32) return true;

        boolean value = true;
        Long last = filePathOrUri == null ? null : lastPlayedTimes.get(filePathOrUri);
        if(last == null) {
            return true;
        }
        else {
            // Example: a sound played 9500 ms ago is still recent; at 10000 ms it may play again.
            value = (SystemClock.elapsedRealtime() - last) >= 10 * 1000;
        }
        return value;
    }

    public SoundService.Callbacks getCallbacks() {
        return this.callbacks;
    }

    interface PlayListener {
        void onPlay(boolean playing);
    }

    /**
     * BUSY marks an alert deferred in full; SPLIT marks only the speech that follows a sound.
     */
    private static class QueuedAlert {

        private enum PlaybackState {
            BUSY,
            SPLIT
        }

        private AlertSettings alert;
        private QueuedAlert.PlaybackState state;
    }

    /**
     * Detects whether device is in a call
     * @param context
     * @return
     */
    private static boolean isInCall(Context context) {
        try
        {
            // Checks only for a regular phone call, not VoIP modes.
            return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
        }
        catch(Exception exc) {
            return false;
        }
    }

    /**
     * Detects whether the device wide sound settings prevent an alert sound: ringer mode, Do Not Disturb or no volume.
     * @return
     */
    private boolean isSilenced() {
        return isRingerSilenced() || isDoNotDisturbOn() || hasNoVolume();
    }

    /* Based on the interruption filter, a device might not alert by tone even if the audio stream
       is set to RINGER.
     */
    private boolean isDoNotDisturbOn() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // can't cache this -- because we will miss changes
            int filter = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();

            // Any filter other than all or unknown, such as priority, alarms or none, counts as Do
            // Not Disturb.
            if(filter == NotificationManager.INTERRUPTION_FILTER_ALL ||
                    filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                return false;
            }
            else {
                AppLog.info(TAG,"Device is in Do Not Disturb mode "
                        + interruptionFilterName(filter) +": Must override silent");
                return true;
            }
        }
        return false;
    }

    private boolean hasNoVolume() {
        int volume = audioManager.getStreamVolume(streamType);
        if(volume <= 0) {
            AppLog.info(TAG,"Device has NO VOLUME: Must override silent");
            return true;
        }

        return false;
    }

    /**
     * Used to check if we should even try playing a sound. Vibrations are not checked here.
     * @return
     */
    private boolean isRingerSilenced() {
        int ringerMode = audioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                return false;
            case AudioManager.RINGER_MODE_SILENT:
                AppLog.info(TAG,"Device profile is SILENT: Must override silent");
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                AppLog.info(TAG,"Device profile is VIBRATE ONLY: Must override silent");
                return true;
        }
        // An unknown ringer mode is treated as not silenced.
        return false;
    }

    /**
     * checks vibrate on SILENT and the device wide settings for Do Not Disturb
     * @return
     */
    private boolean canVibrateDuringSilent() {

        // use the app setting first
        boolean vibOnSilent = prefs.getBoolean("vibrate_on_silent", false);
        if(vibOnSilent) {
            AppLog.info(TAG, "Vibrate is permitted during silent: The global app setting VIBRATE ON SILENT is ON");
            return true;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // can't cache this -- because we will miss changes; before API 23 there is no Do Not Disturb
        int filter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? nm.getCurrentInterruptionFilter()
                : NotificationManager.INTERRUPTION_FILTER_ALL;

        // Vibration needs the vibrate ringer mode, with the filter ALL or UNKNOWN.
        if ((filter == NotificationManager.INTERRUPTION_FILTER_ALL ||
                filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) &&
                        audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            AppLog.info(TAG, "Vibrate is permitted during silent: The device wide DO NOT DISTURB is OFF and the current device wide profile is VIBRATE ONLY for ring and notifications");
            return true;
        }

        AppLog.info(TAG, "Alert is not permitted to vibrate during silent: For vibrations, Turn 'Vibrate on Silent' ON or set the individual alert to 'Override Silent'");

        return false;
    }

    /**
     * When the sound is attached to the notification, vibration is always skipped here whatever
     * the alert says.
     */
    private boolean canVibrate(boolean individualAlertSetting) {
        // global app setting: vibration is attached to the notification instead
        boolean vibrateAllowed = !prefs.getBoolean("attach_sound", false);
        if(vibrateAllowed) {

            // the individual alert setting decides
            vibrateAllowed = individualAlertSetting;

            if(!vibrateAllowed) {
                AppLog.info(TAG, "Vibrate is not permitted because vibrations have been turned OFF for this alert");
            }
        }
        else {
            // Attach sound, no vibration
            AppLog.info(TAG, "Not vibrating now because the vibration has been attached to the Android notification");
        }
        return vibrateAllowed;
    }

    /**
     * The values match the NotificationManager interruption filter constants and are used only for
     * logging.
     */
    private String interruptionFilterName(int interruptionFilter) {
        switch (interruptionFilter) {
            case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                return "INTERRUPTION_FILTER_UNKNOWN";
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                return "INTERRUPTION_FILTER_ALL";
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return "INTERRUPTION_FILTER_PRIORITY";
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return "INTERRUPTION_FILTER_NONE";
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                return "INTERRUPTION_FILTER_ALARMS";
            default:
                return "NOT_FOUND";
        }
    }

    /**
     * Type 2 marks a priority-only alert that plays no sound of its own.
     */
    private boolean isNotPriorityOnly(int soundType) {
        return soundType != 2;
    }

	private class PhoneCallListener extends PhoneStateListener {

        boolean resumeAfterCall = false;
        private final TelephonyManager telephony = (TelephonyManager) SoundVibrateManager.this.context.getSystemService(Context.TELEPHONY_SERVICE);

        private PhoneCallListener()
        {
            if(telephony == null) {
                Log.e(TAG, "No telephony manager");
            }
        }

        private void startListening() {
            if(telephony != null) {
                telephony.listen(this, LISTEN_CALL_STATE);
            }
        }

        private void stopListening() {
            if(telephony != null) {
                telephony.listen(this, LISTEN_NONE);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // nothing to pause or resume
            if (mediaPlayer == null) return;

            // should another alert be able to play WHILE the phone is in a call
            if(!prefs.getBoolean("alert_during_phone_call", false)) {

                // Pausing only happens when the player is playing, so only alerts paused by a call
                // are resumed when the phone goes idle.
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    if (mediaPlayer.isPlaying()) {
                        resumeAfterCall = true;
                        mediaPlayer.pause();
                    }
                }
                else if (resumeAfterCall) {
                    // Phone idle. Start playing.
                    resumeAfterCall = false;
                    mediaPlayer.start();
                }
            }
        }
    }
}
