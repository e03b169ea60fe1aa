package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both flags are static and outlive a test; clearing them before and after each test keeps a
     * covered popup from leaking into the next test.
     */
    @Before
    @After
    public void noWindowCoversThePopup() {
        ReplyActivity.isVisible = false;
        ClientActivity.isActive = false;
    }

    /** A message row as AlertManager stores it: sender, body and subject encrypted. */
    private int storeMessage(String sender, String replyTo, String subject, String body) {
        ContentValues values = new ContentValues();
        values.put("profileName", "Home");
        values.put("accountId", 1);
        values.put("date", System.currentTimeMillis());
        values.put("data2", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", sender));
        values.put("data4", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", subject));
        values.put("data3", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", body));
        values.put("folder", "INBOX");
        values.put("msgId", "<1@localhost>");
        values.put("senderName", sender);
        values.put("replyTo", replyTo);
        values.put("type", 0);
        // The new row's id is what the popup and reply intents carry as notification_info_id.
        return Integer.parseInt(app.getContentResolver().insert(ProviderUris.MESSAGES_URI, values).getLastPathSegment());
    }

    private static String text(PopupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void popupOfStoredMessageShowsSenderAndSubjectAndRepliesThroughReplyActivity() {
        int id = storeMessage("Bob Smith", "bob@localhost", "Lunch", "At noon");
        // No window covers the popup here, so showPopupNotification starts PopupActivity from the
        // application.
        NotificationUtils.showPopupNotification(app, id, "Bob Smith", "bob@localhost", "Lunch", "At noon", 1, "Email Viewer", 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals("Bob Smith", text(popup, AppResources.id.txt_sender));
        assertEquals("Lunch", text(popup, AppResources.id.txt_subject));

        // Reply passes the same message id on to ReplyActivity.
        popup.findViewById(AppResources.id.btn_reply).performClick();
        Intent reply = shadowOf(popup).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(id, reply.getIntExtra("notification_info_id", -1));
    }

    @Test
    public void alertWhileReplyIsOpenReachesTheOpenPopupAndTheReplysRelaunchClosesAtOnce() {
        int first = storeMessage("Bob Smith", "bob@localhost", "Lunch", "At noon");
        // The body is empty and no client name is given; the popup still opens.
        NotificationUtils.showPopupNotification(app, first, "Bob Smith", "bob@localhost", "Lunch", "", 1, null, 0);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();

        // the reply window covers the popup: the next alert is broadcast to it, not started
        ReplyActivity.isVisible = true;
        // A second stored row: with the reply window visible, its alert must reach the open popup
        // by broadcast.
        int second = storeMessage("Carol", "carol@localhost", "Report", "");
        NotificationUtils.showPopupNotification(app, second, "Carol", "carol@localhost", "Report", "", 1, null, 0);
        // The broadcast is delivered on the main looper, so it must be idled before the popup's
        // fields change.
        ShadowLooper.idleMainLooper();
        // Nothing is started: the open popup is updated in place.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Carol", text(popup, AppResources.id.txt_sender));
        assertEquals("Report", text(popup, AppResources.id.txt_subject));

        // ReplyActivity relaunches the popup as it closes; that start carries no alert
        ActivityController<ReplyActivity> reply = Robolectric.buildActivity(ReplyActivity.class,
                new Intent(app, ReplyActivity.class).putExtra("notification_info_id", second)).setup();
        // The full pause, stop and destroy sequence is what makes ReplyActivity start the popup
        // again.
        reply.pause().stop().destroy();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), relaunch.getComponent().getClassName());
        // create() alone is enough: the relaunch carries no alert, so the popup finishes during
        // creation.
        assertTrue(Robolectric.buildActivity(PopupActivity.class, relaunch).create().get().isFinishing());
    }
}
