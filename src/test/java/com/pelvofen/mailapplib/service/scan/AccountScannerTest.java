package com.pelvofen.mailapplib.service.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ewhiz.crypto.CredentialCipher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.AlertHandler;
import com.pelvofen.mailapplib.service.SoundVibrateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import exchange.EwsServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private EwsServer ews;
    private final List<Integer> rounds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the player and the alert handler outlive a test; each test starts them on its own application
        ReflectionHelpers.setStaticField(AlertHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundVibrateManager.class, "instance", null);
        // A dynamic port avoids a clash with anything already on 3143. The real port is read back
        // through getImap().getPort().
        greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        greenMail.start();
        ews = new EwsServer("ann", "secret");
        String url = ews.start();
        // Both accounts were last scanned an hour ago, so mail delivered below is newer than their
        // last scan.
        long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
        insertAccount("Home", 1, "127.0.0.1:" + greenMail.getImap().getPort(), "", hourAgo);
        insertAccount("Work", 3, "127.0.0.1", url, hourAgo);

        // One message for the Home account over IMAP. The Work account gets its message from the
        // EWS server below.
        greenMail.setUser("ann@localhost", "ann", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob Smith <bob@localhost>\r\nSubject: Lunch\r\n\r\nAt noon\r\n"));
        ews.addItem("inbox", ("From: Carol <carol@localhost>\r\nTo: ann@localhost\r\n"
                + "Message-ID: <budget@localhost>\r\nSubject: Budget\r\n\r\nSee the figures\r\n").getBytes());
    }

    @After
    public void tearDown() {
        // Both servers are stopped after each test, which frees their ports for the next one.
        greenMail.stop();
        ews.stop();
    }

    private void insertAccount(String description, int serverType, String host, String serviceUrl, long lastScanTime) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("serverType", serverType);
        values.put("host", host);
        values.put("serviceUrl", serviceUrl);
        values.put("domain", "CORP");
        // The credentials are stored in the form CredentialCipher.encrypt gives, the form the
        // account rows hold.
        values.put("userName", CredentialCipher.encrypt(context, "", "ann"));
        values.put("password", CredentialCipher.encrypt(context, "", "secret"));
        values.put("use_password", 1);
        values.put("lastScanTime", lastScanTime);
        context.getContentResolver().insert(ProviderUris.ACCOUNTS_URI, values);
    }

    /**
     * Waits for one more onScanComplete result than existed before startScan. Being synchronized
     * on the test closes the gap between the size check and wait(), so a notifyAll cannot be
     * missed. The 20 s wait only bounds each sleep, and the loop keeps waiting until a result
     * arrives.
     */
    private synchronized int round(AccountScanner scanner, boolean force) throws InterruptedException {
        // The index the result of this round will take. Results from earlier rounds stay in the
        // list.
        int done = rounds.size();
        scanner.startScan(force);
        while (rounds.size() == done) {
            wait(20000);
        }
        return rounds.get(done);
    }

    private int count(android.net.Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aRoundAlertsTheNewMessagesOfEachAccountOnce() throws Exception {
        AccountScanner scanner = new AccountScanner(context, new AccountScanner.ScanListener() {
            @Override
            public void onScanComplete(int result) {
                // Locks and notifies the test instance, the monitor round() waits on.
                synchronized (AccountScannerTest.this) {
                    rounds.add(result);
                    AccountScannerTest.this.notifyAll();
                }
            }
        });
        scanner.start();
        try {
            // One new message in each of the two accounts gives a result of 2.
            assertEquals(2, round(scanner, false));
            assertEquals(2, count(ProviderUris.MESSAGES_URI));
            // the default email alert fired for both: one history row each
            try (Cursor c = context.getContentResolver().query(ProviderUris.HISTORY_URI, null,
                    "alert_name=?", new String[] { "Email" }, null)) {
                assertEquals(2, c.getCount());
            }
            assertTrue(((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getActiveNotifications().length > 0);

            // the next round finds nothing new
            assertEquals(0, round(scanner, true));
            // Still 2: the second round stores no message again.
            assertEquals(2, count(ProviderUris.MESSAGES_URI));
        } finally {
            // Stopped even when an assertion fails, so the scanner does not keep running into the
            // next test.
            scanner.stop();
        }
    }
}
