package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the id from the last path segment of the new row's URI; if the provider returns no
     * URI, this fails with a NullPointerException.
     */
    private int insert(android.net.Uri uri, ContentValues values) {
        return Integer.parseInt(app.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    @Test
    public void choosingTheViewerStoresItForTheAccountAndShowsTheMessage() {
        ContentValues account = new ContentValues();
        account.put("description", "Ann");
        account.put("serverType", 1);
        int accountId = insert(ProviderUris.ACCOUNTS_URI, account);
        ContentValues message = new ContentValues();
        message.put("accountId", accountId);
        // Sender goes in data2, subject in data4 and body in data3, all encrypted; the viewer
        // assertions at the end expect them decrypted.
        message.put("data2", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", "Bob Smith"));
        message.put("data4", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", "Lunch"));
        message.put("data3", CredentialCipher.encrypt(app, "ALERT_LOG_KEY_PLACEHOLDER", "At noon"));
        message.put("replyTo", "bob@localhost");
        int id = insert(ProviderUris.MESSAGES_URI, message);

        // the chooser as NotificationUtils starts it for an account with no client yet
        Intent chooser = new Intent(app, ClientActivity.class).putExtra("account_id", accountId)
                .putExtra("notification_info_id", id).putExtra("remember_secondary", false);
        ActivityController<ClientActivity> controller = Robolectric.buildActivity(ClientActivity.class, chooser).setup();
        ClientActivity client = controller.get();
        // isActive is a static flag: it is set while the chooser is up and must be clear again
        // once the chooser stops.
        assertTrue(ClientActivity.isActive);
        ListView list = (ListView) client.findViewById(android.R.id.list);
        // Row 1 must be the Email Viewer entry; the click below relies on that order.
        TextView viewerRow = (TextView) list.getAdapter().getView(1, null, list).findViewById(AppResources.id.txt);
        assertEquals("Email Viewer", viewerRow.getText().toString());
        // Choosing the viewer stores its name as the account's clientPackageName and finishes the
        // chooser.
        list.performItemClick(viewerRow, 1, 1);

        try (Cursor cursor = app.getContentResolver().query(ProviderUris.ACCOUNTS_URI, null, "_id=?",
                new String[]{Integer.toString(accountId)}, null)) {
            cursor.moveToFirst();
            assertEquals("Email Viewer", cursor.getString(cursor.getColumnIndex("clientPackageName")));
        }
        assertTrue(client.isFinishing());
        // The flag is checked only after pause and stop have run, which is where the chooser
        // clears it.
        controller.pause().stop();
        assertFalse(ClientActivity.isActive);
        // The viewer intent carries the message id, so building the viewer shows the stored row's
        // fields.
        Intent viewer = shadowOf(client).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), viewer.getComponent().getClassName());
        EmailViewerActivity activity = Robolectric.buildActivity(EmailViewerActivity.class, viewer).setup().get();
        assertEquals("Bob Smith", ((TextView) activity.findViewById(AppResources.id.txt_sender)).getText().toString());
        assertEquals("Lunch", ((TextView) activity.findViewById(AppResources.id.txt_subject)).getText().toString());
        assertEquals("At noon", ((TextView) activity.findViewById(AppResources.id.txt_body)).getText().toString());
    }
}
