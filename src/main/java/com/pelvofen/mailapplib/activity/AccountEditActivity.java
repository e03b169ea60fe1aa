package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ewhiz.crypto.CredentialCipher;
import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.dialog.FolderDialog;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.ArrayList;

/**
 * Adds or edits one account. The extra "account_id" (an accounts _id) edits that row; otherwise a
 * new account of the extras "type" and "server_type" is added, with the optional "email_address".
 * Save writes the row with its credentials encrypted as its readers (AccountScanner,
 * NotificationUtils, AlertHandler) decrypt them, keeps the checked folders as the account's
 * folders (none: the scanner reads the inbox) and tells MailAppServiceStarter to re-read the
 * accounts.
 */
public class AccountEditActivity extends BaseActivity {

    private static final String FOLDER_DLG_TAG = "dialog_folder";
    private static final String STATE_FOLDERS = "folders";

    /**
     * Each column array pairs with its id array by index. The pairs must keep the same length and
     * order.
     */
    private static final String[] TEXT_COLUMNS = {"description", "host", "domain", "serviceUrl",
            "smtp_host", "smtp_port", "archiveFolderName"};
    private static final int[] TEXT_IDS = {AppResources.id.edt_description, AppResources.id.edt_host,
            AppResources.id.edt_domain, AppResources.id.edt_service_url, AppResources.id.edt_smtp_host,
            AppResources.id.edt_smtp_port, AppResources.id.edt_archive_folder};
    /**
     * These columns hold encrypted values: fill decrypts them and save encrypts them.
     */
    private static final String[] SECRET_COLUMNS = {"emailAddress", "userName", "password"};
    private static final int[] SECRET_IDS = {AppResources.id.edt_email, AppResources.id.edt_user,
            AppResources.id.edt_password};
    private static final String[] FLAG_COLUMNS = {"use_tls", "accept_all_certs", "accept_all_certs2",
            "disable_auth_plain", "disable_auth_ntlm"};
    private static final int[] FLAG_IDS = {AppResources.id.chk_tls, AppResources.id.chk_accept_all_certs,
            AppResources.id.chk_accept_all_certs2, AppResources.id.chk_disable_auth_plain,
            AppResources.id.chk_disable_auth_ntlm};

    private int accountId;
    private int type;
    private int serverType;
    private LinearLayout folderRows;

    /**
     * A single listener instance, so the same one can be handed to a dialog restored after
     * recreation.
     */
    private final FolderDialog.Listener folderListener = new FolderDialog.Listener() {
        @Override
        public void onSelected(DialogFragment dialog, String path) {
            // An empty or null path adds no row, and the dialog is dismissed either way.
            if (!TextUtils.isEmpty(path)) {
                addFolderRow(path, true);
            }
            dialog.dismiss();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_account_edit);
        folderRows = (LinearLayout) findViewById(AppResources.id.lay_folders);
        findViewById(AppResources.id.btn_add_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderDialog.newInstance(folderListener).show(
                        getSupportFragmentManager().beginTransaction(), FOLDER_DLG_TAG);
            }
        });

        Intent intent = getIntent();
        // -1 means a new account. An id with no stored row is also treated as new and reset to -1.
        accountId = intent.getIntExtra("account_id", -1);
        ContentValues account = accountId >= 0 ? ProviderUris.AccountCounter.get(this, accountId) : null;
        if (account != null) {
            type = account.getAsInteger("type");
            serverType = account.getAsInteger("serverType");
        } else {
            accountId = -1;
            // Without extras the type defaults to 7, and the server type is derived from the type.
            type = intent.getIntExtra("type", 7);
            serverType = intent.getIntExtra("server_type", ProviderUris.AccountCounter.ServerTypes.serverTypeFor(type));
        }

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(accountId < 0 ? AppResources.string.account_add : AppResources.string.account_edit);

        // Exchange Web Services take a domain and a service URL and send through EWS, the others
        // send through an SMTP server
        boolean ews = serverType == 3;
        findViewById(AppResources.id.lay_ews).setVisibility(ews ? View.VISIBLE : View.GONE);
        findViewById(AppResources.id.lay_smtp).setVisibility(ews ? View.GONE : View.VISIBLE);

        if (savedInstanceState != null) {
            // The fields keep their own state; the folder rows and the dialog's listener do not
            for (String name : savedInstanceState.getStringArrayList(STATE_FOLDERS)) {
                addFolderRow(name, true);
            }
            FolderDialog dialog = (FolderDialog) getSupportFragmentManager().findFragmentByTag(FOLDER_DLG_TAG);
            if (dialog != null) {
                dialog.setListener(folderListener);
            }
        } else if (account != null) {
            // Fields are filled only on first creation. After recreation the views restore what
            // was typed.
            fill(account);
        } else {
            setText(AppResources.id.edt_email, intent.getStringExtra("email_address"));
        }
    }

    private void fill(ContentValues account) {
        for (int i = 0; i < TEXT_IDS.length; i++) {
            setText(TEXT_IDS[i], account.getAsString(TEXT_COLUMNS[i]));
        }
        for (int i = 0; i < SECRET_IDS.length; i++) {
            try {
                setText(SECRET_IDS[i], CredentialCipher.decrypt(this, "", account.getAsString(SECRET_COLUMNS[i])));
            } catch (IllegalArgumentException e) {
                // Not encrypted by this install: the field is left empty to be entered again
                AppLog.w(logTag, "Cannot read " + SECRET_COLUMNS[i] + ": " + e.getMessage());
            }
        }
        for (int i = 0; i < FLAG_IDS.length; i++) {
            ((CheckBox) findViewById(FLAG_IDS[i])).setChecked(account.getAsInteger(FLAG_COLUMNS[i]) == 1);
        }
        // Folders come back in _id order, which is the order save inserted them.
        try (Cursor cursor = getContentResolver().query(ProviderUris.ACCOUNT_CHILDREN_URI, new String[]{"name"},
                "account_id=?", new String[]{Integer.toString(accountId)}, "_id")) {
            // A null cursor leaves the folder list empty.
            while (cursor != null && cursor.moveToNext()) {
                addFolderRow(cursor.getString(0), true);
            }
        }
    }

    /**
     * A folder row: checked folders are kept on save, a tap checks or unchecks it.
     */
    private void addFolderRow(String name, boolean checked) {
        // The row is not attached here. addView below adds it after its text and state are set.
        final CheckedTextRow row = (CheckedTextRow) LayoutInflater.from(this)
                .inflate(AppResources.layout.row_text_checked, folderRows, false);
        ((TextView) row.findViewById(AppResources.id.txt)).setText(name);
        row.setChecked(checked);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.toggle();
            }
        });
        folderRows.addView(row);
    }

    /**
     * Row order is kept, so saved folders keep their on-screen order.
     */
    private ArrayList<String> checkedFolders() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < folderRows.getChildCount(); i++) {
            CheckedTextRow row = (CheckedTextRow) folderRows.getChildAt(i);
            if (row.isChecked()) {
                names.add(((TextView) row.findViewById(AppResources.id.txt)).getText().toString());
            }
        }
        return names;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only checked folders are saved, so unchecked rows are gone after recreation.
        outState.putStringArrayList(STATE_FOLDERS, checkedFolders());
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private String fieldText(int id) {
        // Text read this way loses leading and trailing spaces.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void save() {
        ContentValues values = new ContentValues();
        // Text columns are stored trimmed, and empty strings are stored as empty.
        for (int i = 0; i < TEXT_IDS.length; i++) {
            values.put(TEXT_COLUMNS[i], fieldText(TEXT_IDS[i]));
        }
        for (int i = 0; i < FLAG_IDS.length; i++) {
            values.put(FLAG_COLUMNS[i], ((CheckBox) findViewById(FLAG_IDS[i])).isChecked() ? 1 : 0);
        }
        String host = values.getAsString("host");
        // EWS reaches the server through its service URL, or through the host when it has none
        if (TextUtils.isEmpty(host) && (serverType != 3 || TextUtils.isEmpty(values.getAsString("serviceUrl")))) {
            AppUtils.showToast(this, getString(AppResources.string.account_host_missing), Toast.LENGTH_SHORT);
            return;
        }
        String email = fieldText(AppResources.id.edt_email);
        String userName = fieldText(AppResources.id.edt_user);
        // Passwords are kept as typed, spaces included
        String password = ((TextView) findViewById(AppResources.id.edt_password)).getText().toString();
        // An empty user name falls back to the trimmed email address.
        if (TextUtils.isEmpty(userName)) {
            userName = email;
        }
        // The description falls back to the email, then the host. With neither it is stored empty.
        if (TextUtils.isEmpty(values.getAsString("description"))) {
            values.put("description", TextUtils.isEmpty(email) ? host : email);
        }
        // These use the same cipher call that fill decrypts with. Changing one side alone leaves
        // stored credentials unreadable.
        values.put("emailAddress", CredentialCipher.encrypt(this, "", email));
        values.put("userName", CredentialCipher.encrypt(this, "", userName));
        values.put("password", CredentialCipher.encrypt(this, "", password));
        // A Google account without a password signs in with the device account's token (MailHelper)
        values.put("use_password", type == 1 && TextUtils.isEmpty(password) ? 0 : 1);
        values.put("type", type);
        values.put("serverType", serverType);

        ContentResolver resolver = getContentResolver();
        // A new row's id comes from the last segment of the returned URI, and the folder rows and
        // refresh below use it.
        if (accountId < 0) {
            Uri uri = resolver.insert(ProviderUris.ACCOUNTS_URI, values);
            if (uri == null) {
                AppLog.e(logTag, "Account not added");
                return;
            }
            accountId = Integer.parseInt(uri.getLastPathSegment());
        } else {
            resolver.update(ProviderUris.ACCOUNTS_URI, values, "_id=?", new String[]{Integer.toString(accountId)});
        }
        String[] args = {Integer.toString(accountId)};
        // Folders are replaced, not merged: all of the account's rows are deleted, then the
        // checked ones are inserted. With none checked the account has no folder rows.
        resolver.delete(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?", args);
        for (String name : checkedFolders()) {
            ContentValues folder = new ContentValues();
            folder.put("account_id", accountId);
            folder.put("name", name);
            resolver.insert(ProviderUris.ACCOUNT_CHILDREN_URI, folder);
        }

        // The explicit component means only MailAppServiceStarter receives the refresh.
        Intent i = new Intent(AppConstants.ACTION_REFRESH_ACCOUNTS);
        i.setComponent(new ComponentName(this, MailAppServiceStarter.class));
        sendBroadcast(i);
        // This is reached only after a write. A missing host or a failed insert returns early and
        // keeps the screen open.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.menu.activity_account_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == AppResources.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
