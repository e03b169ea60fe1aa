package com.pelvofen.mailapplib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.app.RemoteInput;
import android.telephony.SmsManager;

import com.ewhiz.crypto.CredentialCipher;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.androidnotification.EmailNotifier;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

/**
 * Runs CommandReceiver's commands on rows written straight into the provider, and checks what they
 * did through the receiver's log, the notification manager and a local GreenMail server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the server commands run at once on the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A message row as AlertManager stores it. */
    private int storeMessage(int type, int accountId, String sender, String replyTo, String subject, String msgId) {
        ContentValues values = new ContentValues();
        values.put("profileName", "Home");
        values.put("accountId", accountId);
        values.put("date", System.currentTimeMillis());
        values.put("data2", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", sender));
        values.put("data4", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", subject));
        values.put("folder", "INBOX");
        values.put("msgId", msgId);
        values.put("senderName", sender);
        values.put("replyTo", replyTo);
        values.put("type", type);
        // The new row's id is the last path segment of the returned URI. If the insert returned
        // null, this line would throw.
        return Integer.parseInt(app.getContentResolver().insert(ProviderUris.MESSAGES_URI, values).getLastPathSegment());
    }

    /** True when the receiver has logged the outcome of the command. */
    private static boolean logged(String outcome) {
        // The tag is the receiver's fully qualified class name, and the whole message must match,
        // so changing the log wording breaks the tests that use this.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CommandReceiver.class.getName())) {
            if (item.msg.equals(outcome)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a broadcast meant for CommandReceiver (Robolectric does not register it here). */
    private void deliver(Intent intent) {
        // Calling onReceive directly would accept any intent, so this first checks that the intent
        // is really addressed to CommandReceiver.
        assertEquals(CommandReceiver.class.getName(), intent.getComponent().getClassName());
        new CommandReceiver().onReceive(app, intent);
        // Runs what onReceive posted to the main looper. Because of setUp, background commands
        // have already finished by this point.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dismissCommandOfTheNotificationClearsIt() throws Exception {
        int id = storeMessage(0, 1, "Bob Smith", "bob@localhost", "Lunch", "<1@localhost>");
        new EmailNotifier.EmailNotifierBuilder().context(app).messageId(id).senderName("Bob Smith")
                .subject("Lunch").build().show();
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Each test gets a fresh application, so the notification just shown is the only one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // the second status-bar command is Dismiss by default
        Notification.Action dismiss = notification.actions[1];
        assertEquals("Dismiss", dismiss.title.toString());
        // The saved intent is what the system would broadcast when the action is tapped.
        deliver(shadowOf(dismiss.actionIntent).getSavedIntent());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * Mark read on a message of an IMAP account: NotificationUtils.markEventAsRead reads the
     * message row with the code's hidden selection "" and an id argument, so the row is never
     * found and the command fails before it reaches the server. The message stays as it was.
     */
    @Test
    public void markReadOnImapMessageMeetsTheHiddenSelectionAndLeavesTheServerAlone() throws Exception {
        // dynamicPort lets the server take a free port. The account's host below reads the actual
        // port back, so 3143 is never relied on.
        GreenMail greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        greenMail.start();
        try {
            GreenMailUser user = greenMail.setUser("ann@localhost", "ann", "secret");
            user.deliver(GreenMailUtil.newMimeMessage(
                    "Message-ID: <lunch@localhost>\r\nFrom: bob@localhost\r\nSubject: Lunch\r\n\r\nAt noon\r\n"));
            ContentValues account = new ContentValues();
            account.put("description", "Ann");
            account.put("type", 7);
            account.put("serverType", 1);
            // The host column holds the port after a colon.
            account.put("host", "127.0.0.1:" + greenMail.getImap().getPort());
            account.put("userName", CredentialCipher.encrypt(app, "YOUR_CIPHER_KEY", "ann"));
            account.put("password", CredentialCipher.encrypt(app, "YOUR_CIPHER_KEY", "secret"));
            account.put("use_password", 1);
            int accountId = Integer.parseInt(app.getContentResolver().insert(ProviderUris.ACCOUNTS_URI, account)
                    .getLastPathSegment());
            int id = storeMessage(0, accountId, "Bob Smith", "bob@localhost", "Lunch", "<lunch@localhost>");

            // The receiver finds the message only through notification_info_id, and cmd_id picks
            // the command.
            deliver(new Intent("com.pelvofen.mailapplib.action.COMMAND_1")
                    .setComponent(new ComponentName(app, CommandReceiver.class))
                    .putExtra("notification_id", 8192).putExtra("notification_info_id", id).putExtra("cmd_id", 3));
            assertTrue(logged("Command 3 for message " + id + " failed"));

            // The server's copy shows nothing changed: there is still one message, it has no
            // X-Priority header, and the SEEN flag is absent from the inbox.
            MimeMessage[] messages = greenMail.getReceivedMessages();
            assertEquals(1, messages.length);
            assertNull(messages[0].getHeader("X-Priority"));
            assertFalse(greenMail.getManagers().getImapHostManager().getInbox(user)
                    .getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            greenMail.stop();
        }
    }

    /**
     * A canned reply chosen on the watch reaches CommandReceiver as command 100 with the reply's
     * text; for an SMS message sendEventReply then meets the same hidden selection, so no SMS goes
     * out.
     */
    @Test
    public void wearCannedReplyReachesTheReceiverAsReplyText() {
        // This is an SMS row: type 1, account -1, a phone number as reply address, and no msgId.
        int id = storeMessage(1, -1, "Dan", "+15550100", "", null);
        Intent intent = new Intent(app, WearReplyActivity.class)
                .putExtra("notification_id", 8193).putExtra("notification_info_id", id).putExtra("extra_type", 1);
        Bundle results = new Bundle();
        results.putCharSequence("extra_reply", "Reply 3");
        // The choice travels as RemoteInput results under extra_reply, the way the watch delivers
        // it.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_reply").build()}, intent, results);

        WearReplyActivity wear = Robolectric.buildActivity(WearReplyActivity.class, intent).create().get();
        // The activity's first broadcast is the command.
        Intent command = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(100, command.getIntExtra("cmd_id", -1));
        // The choice "Reply 3" arrives as its canned text, not as the label picked.
        assertEquals("I am busy right now.", command.getStringExtra("string_data"));
        assertTrue(wear.isFinishing());

        deliver(command);
        assertTrue(logged("Command 100 for message " + id + " failed"));
        // The SmsManager shadow recorded no sent text.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
