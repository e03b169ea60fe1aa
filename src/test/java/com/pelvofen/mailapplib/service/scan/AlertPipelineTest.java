package com.pelvofen.mailapplib.service.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.AlertHandler;
import com.pelvofen.mailapplib.service.AlertManager;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;
import com.pelvofen.mailapplib.service.SoundVibrateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import exchange.EwsServer;

/**
 * A scanned message run through AlertManager.checkAlerts as the account scanner runs it, against
 * the default email alert of a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertPipelineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the singletons outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        // The spam filter is static as well and is reset with the instances.
        ReflectionHelpers.setStaticField(AlertHandler.class, "spamFilter", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
        // the user wants the body in the notification, so the subject and body are fetched
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("notification_message_body", true).apply();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Robolectric's player only prepares sources it has media info for. The default
        // notification sound is given one that lasts 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the phone has been up for a while: no alert was shown in the last 2 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    @After
    public void tearDown() {
        // Cancels the repeat alarms a test scheduled, so they do not carry into the next test.
        AlertHandler.getInstance(context).clearRepeats();
    }

    private void scan() throws Exception {
        scan("The numbers are in.");
    }

    private void scan(String body) throws Exception {
        scan(message(body), newManager(), null);
    }

    private AlertManager newManager() {
        return new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0);
    }

    private static MimeMessage message(String body) throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress("alice@example.com", "Alice"));
        mime.setRecipients(Message.RecipientType.TO, "me@example.com");
        mime.setSubject("Quarterly report");
        mime.setText(body);
        // saveChanges updates the MIME headers before the message is read.
        mime.saveChanges();
        return mime;
    }

    private void scan(MimeMessage mime, AlertManager manager, EwsDriver ews) throws Exception {
        ContentValues account = new ContentValues();
        // The account row holds only _id and description. The stored message takes its accountId
        // from this _id, asserted as 1 below.
        account.put("_id", 1);
        account.put("description", "Work");
        manager.checkAlerts(new AccountScanner.ScannedMessage(mime, account, "INBOX", ews));
    }

    private int historyCount() {
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.HISTORY_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void emailMatchingTheDefaultAlertIsStoredNotifiedPlayedAndLogged() throws Exception {
        scan();

        try (Cursor cursor = context.getContentResolver().query(ProviderUris.MESSAGES_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Message columns are stored encrypted. Here data2 holds the sender name, data4 the
            // subject and data3 the body.
            assertEquals("Alice", CredentialCipher.decrypt(context, "",
                    cursor.getString(cursor.getColumnIndex("data2"))));
            assertEquals("Quarterly report", CredentialCipher.decrypt(context, "",
                    cursor.getString(cursor.getColumnIndex("data4"))));
            assertEquals("The numbers are in.", CredentialCipher.decrypt(context, "",
                    cursor.getString(cursor.getColumnIndex("data3"))).trim());
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("accountId")));
        }

        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Alice", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Quarterly report", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertTrue(SoundVibrateManager.getInstance(context).isPlaying(true));

        try (Cursor cursor = context.getContentResolver().query(ProviderUris.HISTORY_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Email", cursor.getString(cursor.getColumnIndex("alert_name")));
            assertEquals("Alice", cursor.getString(cursor.getColumnIndex("sender")));
            assertEquals("Quarterly report", cursor.getString(cursor.getColumnIndex("subject")));
        }
    }

    @Test
    public void speaksTheWholeBodyWhenNoLengthIsSet() throws Exception {
        ContentValues speech = new ContentValues();
        speech.put("soundType", 32);
        speech.put("ttsReadBody", 1);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, speech, "_id=?", new String[] { "1" });
        // 308 characters in all. If the spoken text were cut to a length, " the end" would be
        // missing.
        String body = new String(new char[300]).replace('\0', 'x') + " the end";
        scan(body);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call onInit by itself. Reporting success lets the queued text
        // be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().contains(body));
    }

    @Test
    public void alertWithoutASoundFileStillVibratesAndNotifies() throws Exception {
        ContentValues silent = new ContentValues();
        silent.put("soundType", 2);
        // No sound file at all: vibrating and notifying must not depend on a sound being played.
        silent.putNull("soundFile");
        context.getContentResolver().update(ProviderUris.ALERTS_URI, silent, "_id=?", new String[] { "1" });
        scan();

        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void aSilentPhoneDoesNotVibrate() throws Exception {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        scan();

        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void theVolumeRaisedToOverrideSilentIsRestoredOnItsOwnStream() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The music stream starts at 3. The override raises it to 10 and must afterwards restore
        // 3, leaving the notification stream at 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ContentValues override = new ContentValues();
        override.put("overrideSilent", 1);
        override.put("overrideVolume", 10);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, override, "_id=?", new String[] { "1" });
        scan();
        // While the first sound plays, the music stream is at the override volume.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a second message comes while the first sound plays; then the sound ends
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        scan("A second message.");
        // Runs the work queued on the main looper, including what follows the end of the sound.
        ShadowLooper.idleMainLooper();

        // The second message arrived while the stream was at 10. Restoring 3 shows the volume
        // saved before the first raise is the one put back.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void aSoundFileThatCannotBeReadDoesNotCountAsPlayed() throws Exception {
        // Only the path is set. The file does not exist yet, so the first scan cannot read it.
        File sound = new File(context.getFilesDir(), "ding.ogg");
        ContentValues file = new ContentValues();
        file.put("soundType", 0);
        file.put("soundFile", sound.getPath());
        file.put("vibrateOnSound", 0);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, file, "_id=?", new String[] { "1" });
        // Any source gets media info, so the failure comes from the missing file, not from the
        // shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        scan();
        assertFalse(SoundVibrateManager.getInstance(context).isPlaying(true));

        // the file is back within the 10 s in which a played sound is not played again
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(0);
        }
        // 5 s falls inside that 10 s window. The failed first attempt must not have opened it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        scan("A second message.");
        assertTrue(SoundVibrateManager.getInstance(context).isPlaying(true));
    }

    @Test
    public void alertsKeepQueuingBehindAQueuedAlertThatPlays() throws Exception {
        ContentValues queued = new ContentValues();
        queued.put("enabled", 3);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, queued, "_id=?", new String[] { "1" });
        SoundVibrateManager player = SoundVibrateManager.getInstance(context);
        scan();
        // Each later scan is 10 s on, outside the 2 s after an alert that setUp allows for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        scan("A second message.");
        // the first sound ends; the second, queued behind it, plays, and a third queues behind that
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying(true));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        scan("A third message.");
        ShadowLooper.idleMainLooper();
        // The third alert plays too, so queuing does not stop after one queued alert.
        assertTrue(player.isPlaying(true));
    }

    @Test
    public void repeatAlarmReplaysUntilStopped() throws Exception {
        ContentValues repeat = new ContentValues();
        repeat.put("repeat", 1);
        repeat.put("repeatCount", -1);
        repeat.put("repeatInterval", 60000);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, repeat, "_id=?", new String[] { "1" });
        scan();
        assertEquals(1, historyCount());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm starts MailAppServiceStarter with ALARM_ACTION. Its extras are what
        // onRepeatAlarm is handed below.
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AppConstants.ALARM_ACTION, alarm.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), alarm.getComponent().getClassName());
        Bundle extras = alarm.getExtras();

        // the starter hands the alarm's extras to the service, which calls onRepeatAlarm
        AlertHandler handler = AlertHandler.getInstance(context);
        // One minute matches the repeatInterval of 60000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        handler.onRepeatAlarm(extras);
        assertEquals(2, historyCount());
        // After a replay, another repeat alarm is scheduled.
        assertNotNull(alarms.getNextScheduledAlarm());

        // the stop action clears the repeats: no alarm is left and a late one replays nothing
        handler.clearRepeats();
        assertNull(alarms.getNextScheduledAlarm());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The same extras, arriving after clearRepeats, must add no history row.
        handler.onRepeatAlarm(extras);
        assertEquals(2, historyCount());
    }

    /** Sets the email alert to answer each message with the text */
    private void autoRespond(String text) {
        ContentValues auto = new ContentValues();
        auto.put("auto_respond", 1);
        auto.put("auto_response", text);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, auto, "_id=?", new String[] { "1" });
    }

    @Test
    public void autoResponseThroughADownSmtpServerIsNotLoggedAsSent() throws Exception {
        autoRespond("Out of office");
        int port;
        // The socket is closed at once, so nothing listens on this port and the SMTP connection
        // fails.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ContentValues account = new ContentValues();
        account.put("_id", 1);
        account.put("type", 7);
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", Integer.toString(port));
        account.put("userName", CredentialCipher.encrypt(context, "", "me"));
        account.put("password", CredentialCipher.encrypt(context, "", "secret"));
        account.put("emailAddress", CredentialCipher.encrypt(context, "", "me@example.com"));
        context.getContentResolver().insert(ProviderUris.ACCOUNTS_URI, account);
        scan();

        // only the alert is in the history, no auto response (type 128)
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.HISTORY_URI, null, "type=128", null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void theNotificationCanBeSwipedAwayAndThenRunsTheDismissCommand() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("commandOnDismiss", 9).apply();
        scan();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        // Not an ongoing notification, so it can be swiped away. The delete intent carries the
        // commandOnDismiss value.
        assertEquals(0, posted.flags & Notification.FLAG_ONGOING_EVENT);
        // -2 marks a missing cmd_id extra, so it cannot pass as a real command.
        assertEquals(9, shadowOf(posted.deleteIntent).getSavedIntent().getIntExtra("cmd_id", -2));
    }

    /** Scans with the email alert set to repeat once a minute; returns the repeat alarm's extras */
    private Bundle scanWithOneRepeat() throws Exception {
        ContentValues repeat = new ContentValues();
        repeat.put("repeat", 1);
        // A single repeat. Once it has been used, no repeat entry remains.
        repeat.put("repeatCount", 1);
        repeat.put("repeatInterval", 60000);
        context.getContentResolver().update(ProviderUris.ALERTS_URI, repeat, "_id=?", new String[] { "1" });
        scan();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm's extras are kept, so the test can call onRepeatAlarm itself.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getExtras();
    }

    @Test
    public void repeatOfADeletedMessageIsUsedUp() throws Exception {
        Bundle extras = scanWithOneRepeat();

        // the message is deleted before its repeat is due: the repeat is counted, nothing replays
        context.getContentResolver().delete(ProviderUris.MESSAGES_URI, null, null);
        AlertHandler handler = AlertHandler.getInstance(context);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        handler.onRepeatAlarm(extras);
        // The entry is consumed although nothing replays, and the history stays at the one first
        // alert.
        assertFalse(handler.hasRepeatEntries());
        assertEquals(1, historyCount());
    }

    @Test
    public void aRepeatIsNotBlockedForTheAttachmentOfALaterMessage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("spam_block_attachments", true).apply();
        Bundle extras = scanWithOneRepeat();

        // the next message carries an attachment: it is blocked, the first one still repeats
        MimeMessage attached = message("See the file.");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the file.");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("1,2,3");
        file.setFileName("figures.csv");
        file.setDisposition(Part.ATTACHMENT);
        // A text part and a file part marked as an attachment.
        attached.setContent(new MimeMultipart(text, file));
        attached.saveChanges();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        scan(attached, newManager(), null);
        // The attached message is blocked, so no history row is added for it.
        assertEquals(1, historyCount());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        AlertHandler.getInstance(context).onRepeatAlarm(extras);
        // The first message's repeat still replays while attachment blocking is on.
        assertEquals(2, historyCount());
    }

    @Test
    public void anAlertAddedToAProfileWithoutAlertsFires() throws Exception {
        ContentValues alert = new ContentValues();
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.ALERTS_URI, null, "_id=?", new String[] { "1" }, null)) {
            cursor.moveToFirst();
            // Copies the whole row, _id included, so it can be inserted again unchanged.
            DatabaseUtils.cursorRowToContentValues(cursor, alert);
        }
        context.getContentResolver().delete(ProviderUris.ALERTS_URI, "_id=?", new String[] { "1" });
        AlertManager manager = newManager();
        scan(message("The numbers are in."), manager, null);
        // With no alert in the profile, the scan logs nothing.
        assertEquals(0, historyCount());

        // the user makes the email alert again while the scanner's manager keeps running
        context.getContentResolver().insert(ProviderUris.ALERTS_URI, alert);
        // Lets the main-looper handler given to the manager run what the insert queued before the
        // next scan.
        ShadowLooper.idleMainLooper();
        scan(message("The numbers are in."), manager, null);
        assertEquals(1, historyCount());
    }

    /**
     * Records an earlier reply of alert 1, sent age milliseconds before now.
     */
    private void insertResponse(long age) {
        ContentValues response = new ContentValues();
        response.put("alert_id", 1);
        response.put("subject", "Re: Quarterly report");
        response.put("response_date", System.currentTimeMillis() - age);
        context.getContentResolver().insert(ProviderUris.RESPONSES_URI, response);
    }

    @Test
    public void noSecondAutoReplyWithinADay() throws Exception {
        autoRespond("I am away this week.");
        // a reply three days ago, and another an hour ago
        insertResponse(3 * 24 * 60 * 60 * 1000L);
        // The reply an hour ago falls within the day, so no reply is sent, although the older one
        // is outside it.
        insertResponse(60 * 60 * 1000L);
        EwsServer server = new EwsServer("ann", "secret");
        try {
            MailHelper helper = new MailHelper("127.0.0.1", "ann", "secret", "CORP", server.start());
            helper.open(context, 3, false, new MailHelper.MailHelperProperties());
            scan(message("The numbers are in."), newManager(), helper.getEwsDriver());
            // Nothing reached the EWS sent items, while the alert itself was still logged once.
            assertTrue(server.getItems("sentitems").isEmpty());
            assertEquals(1, historyCount());
        } finally {
            server.stop();
        }
    }

    /** The reply action that the watch shows, and the intent that it starts */
    private static Intent watchReply(Notification notification) {
        // Returns the intent of the first watch action that takes remote input, or null when there
        // is none.
        for (Notification.Action action : new Notification.WearableExtender(notification).getActions()) {
            if (action.getRemoteInputs() != null) {
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        return null;
    }

    @Test
    public void eachNotificationButtonKeepsItsCommandAndMessage() throws Exception {
        // Two notifications may be shown, so the second message gets a notification of its own.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_notifications", 2).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        scan();
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        int[] commands = new int[first.actions.length];
        for (int i = 0; i < commands.length; i++) {
            // -2 marks an action intent without cmd_id.
            commands[i] = shadowOf(first.actions[i].actionIntent).getSavedIntent().getIntExtra("cmd_id", -2);
        }
        // the defaults of status_command1..3: open, dismiss, text back
        assertArrayEquals(new int[] { 0, 9, 8 }, commands);
        int firstMessage = watchReply(first).getIntExtra("notification_info_id", -1);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        scan("A second message.");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // Each notification's reply intent carries its own message id.
        assertNotEquals(watchReply(posted.get(0)).getIntExtra("notification_info_id", -1),
                watchReply(posted.get(1)).getIntExtra("notification_info_id", -1));
        // Android shares PendingIntents that differ only in extras, so posting the second could
        // have replaced the first one's id. This checks it did not.
        assertEquals(firstMessage, watchReply(first).getIntExtra("notification_info_id", -1));
    }
}
