package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A canned reply chosen for an SMS message goes into the box and is sent through
     * NotificationUtils.sendEventReply. Its query of the message row has the code's hidden
     * selection "" with an id argument, so the row is never read: the reply takes the email
     * default with no account, fails there, and no SMS goes out.
     */
    @Test
    public void cannedReplyToSmsMessageMeetsTheHiddenSelectionAndSendsNoSms() {
        ContentValues values = new ContentValues();
        values.put("profileName", "Home");
        values.put("date", System.currentTimeMillis());
        // A type 1 row with a phone-style replyTo and no accountId.
        values.put("data2", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", "+15550100"));
        values.put("data3", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", "Call me"));
        values.put("senderName", "Dan");
        values.put("replyTo", "+15550100");
        values.put("type", 1);
        int id = Integer.parseInt(app.getContentResolver().insert(ProviderUris.MESSAGES_URI, values).getLastPathSegment());

        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class,
                new Intent(app, ReplyActivity.class).putExtra("notification_info_id", id)).setup().get();
        // The title is the row's replyTo, so ReplyActivity reads the row by its id.
        assertEquals("+15550100", reply.getTitle().toString());

        reply.findViewById(AppResources.id.btn_canned).performClick();
        // The canned-reply dialog appears through the main looper, so the looper is idled before
        // the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        assertEquals("Reply 2", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("I will call you back.", ((EditText) reply.findViewById(AppResources.id.edt)).getText().toString());

        // Set only now so that the send's background task runs at once, before the assertions
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        reply.findViewById(AppResources.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reply.isFinishing());
        // Nothing was sent through the default SmsManager.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // the email branch ran: its account query, with no account id, failed
        boolean emailFailed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NotificationUtils.class.getName())) {
            // Matches ERROR entries under the NotificationUtils class-name tag whose message
            // starts with the exception's name.
            emailFailed |= item.type == Log.ERROR && item.msg.startsWith("IllegalArgumentException");
        }
        assertTrue(emailFailed);
        // the failure is told to the user although the screen has closed
        assertEquals("Send failed", ShadowToast.getTextOfLatestToast());
    }
}
