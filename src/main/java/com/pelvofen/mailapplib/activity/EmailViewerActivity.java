package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

/**
 * The built-in message viewer: shows the stored message "notification_info_id" (sender, subject
 * and body, decrypted) and offers a reply. "display_home_as_up_enabled" shows the Up arrow.
 */
public class EmailViewerActivity extends BaseActivity {

    /**
     * The id from the start intent, kept so the reply button passes the same message on.
     */
    private int notificationInfoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_email_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("display_home_as_up_enabled", false));

        // A missing extra gives -1.
        notificationInfoId = getIntent().getIntExtra("notification_info_id", -1);
        ContentValues message = ProviderUris.NotificationInfo.get(this, notificationInfoId);
        // When no row is found, the screen shows only a notice and hides the reply button, so
        // there is nothing to reply to.
        if (message == null) {
            AppLog.warn(logTag, "Message no longer exists: " + notificationInfoId);
            ((TextView) findViewById(AppResources.id.txt_subject)).setText(AppResources.string.message_missing);
            findViewById(AppResources.id.btn_reply).setVisibility(View.GONE);
            return;
        }

        String sender = decrypt(message.getAsString("data2"));
        // An empty or absent data2 falls back to senderName, which is shown as stored, not
        // decrypted.
        if (TextUtils.isEmpty(sender)) {
            sender = message.getAsString("senderName");
        }
        ((TextView) findViewById(AppResources.id.txt_sender)).setText(sender);
        ((TextView) findViewById(AppResources.id.txt_subject)).setText(decrypt(message.getAsString("data4")));
        ((TextView) findViewById(AppResources.id.txt_body)).setText(decrypt(message.getAsString("data3")));

        findViewById(AppResources.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmailViewerActivity.this, ReplyActivity.class);
                // The reply screen gets the message id, not the decrypted text.
                intent.putExtra("notification_info_id", notificationInfoId);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, so it returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The stored text decrypted, or as stored when it is not encrypted. */
    private String decrypt(String stored) {
        // Empty or null gives "", so the text views never receive null.
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        try {
            return CredentialCipher.decrypt(this, "ALERT_LOG_KEY_PLACEHOLDER", stored);
        } catch (Exception e) {
            return stored;
        }
    }
}
