package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.ewhiz.crypto.CredentialCipher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.provider.MailAppProvider;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.scan.AccountScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        // AsyncTasks run inline, so export and import finish within each idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage permissions are granted up front, so export and import reach external storage
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Export writes into this directory, which must already exist.
        Environment.getExternalStorageDirectory().mkdirs();
    }

    private TransferActivity importFile(File file) {
        // import_file names the file to import as soon as the screen starts.
        Intent intent = new Intent(context, TransferActivity.class).putExtra("import_file", file.getPath());
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String message() {
        // The latest alert dialog reports the outcome of each transfer.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private int count(Uri uri, String selection, String... args) {
        // The cursor is closed after counting; a null selection counts every row.
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** A new install of the app: no database and no preferences */
    private void freshInstall() {
        // Deletes every database, then registers the provider again so that it opens a new, empty
        // database.
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
        Robolectric.setupContentProvider(MailAppProvider.class, "com.pelvofen.mailapplib.provider");
        // listFiles returns null when shared_prefs does not exist yet; in that case nothing is
        // cleared.
        File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : prefs == null ? new File[0] : prefs) {
            // A file name without ".xml" is the preferences name; commit writes the cleared
            // preferences at once.
            context.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    @Test
    public void anEncryptedExportRestoresAccountsAndAlertsOnAnotherInstall() throws Exception {
        // A local IMAP server on a free port, so the imported account can log in and scan.
        GreenMail greenMail = new GreenMail(new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        greenMail.start();
        greenMail.setUser("ann@localhost", "ann", "secret");
        ContentValues values = new ContentValues();
        values.put("description", "Work");
        values.put("serverType", 1);
        // The host carries the port actually bound, because dynamicPort may move it away from
        // 3143.
        values.put("host", "127.0.0.1:" + greenMail.getImap().getPort());
        values.put("userName", CredentialCipher.encrypt(context, "", "ann"));
        values.put("password", CredentialCipher.encrypt(context, "", "secret"));
        values.put("use_password", 1);
        resolver.insert(ProviderUris.ACCOUNTS_URI, values);
        values = new ContentValues();
        values.put("ttsSpeed", 150);
        // Alert row 1 is updated in place; ttsSpeed 150 is the value checked again after the
        // import.
        resolver.update(ProviderUris.ALERTS_URI, values, "_id=?", new String[] {"1"});

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        for (int id : new int[] {AppResources.id.account_data, AppResources.id.alert_data}) {
            // Account data is row 1 and alert data is row 2 after the headers; clicking them
            // selects both for export.
            int position = list.getHeaderViewsCount() + (id == AppResources.id.account_data ? 1 : 2);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        activity.findViewById(AppResources.id.btn_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(Environment.getExternalStorageDirectory(), AppConstants.TRANSFER_FILE_NAME);
        // The export is encrypted, so the header key db_version must not appear in the file's
        // bytes.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("db_version"));
        // Export starts a chooser whose wrapped EXTRA_INTENT shares the file as EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Wipes the databases and preferences, so the import lands on a blank install.
        freshInstall();
        importFile(file);
        assertEquals(context.getString(AppResources.string.import_success_message), message());
        // Exactly one alert row keeps ttsSpeed 150 after the import.
        assertEquals(1, count(ProviderUris.ALERTS_URI, "ttsSpeed=150"));

        // the imported account logs in: its first scan sets its scan time
        CountDownLatch scanned = new CountDownLatch(1);
        // The callback counts down on a scan result, so the first finished scan releases the wait.
        AccountScanner scanner = new AccountScanner(context, result -> scanned.countDown());
        scanner.start();
        try {
            scanner.startScan(true);
            // Waits at most 20 seconds; the finally block stops the scanner and the server even on
            // a timeout.
            assertTrue(scanned.await(20, TimeUnit.SECONDS));
        } finally {
            scanner.stop();
            greenMail.stop();
        }
        // A successful login leaves lastScanTime above 0 and disconnects at 0 for the imported
        // account.
        assertEquals(1, count(ProviderUris.ACCOUNTS_URI, "description=? AND lastScanTime>0 AND disconnects=0", "Work"));
    }

    @Test
    public void fileOfAnOlderDatabaseWarnsAndProceedsWithoutItsPath() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "old.ent");
        // A plain JSON file whose header has db_version 55; the import must warn before going
        // ahead.
        Files.write(file.toPath(), "{\"header\":{\"db_version\":55},\"accounts\":[{\"description\":\"Old\"}]}".getBytes());

        importFile(file);
        assertEquals(context.getString(AppResources.string.warning_export_file_old), message());

        // proceeding imports again from the stored path, which an import of a chosen file never set
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second attempt reports import_fail_load and leaves the accounts table empty.
        assertEquals(context.getString(AppResources.string.import_fail_load), message());
        assertEquals(0, count(ProviderUris.ACCOUNTS_URI, null));
    }
}
