package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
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

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.provider.ProviderUris;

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

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    private TransferActivity importFile(File file) {
        Intent intent = new Intent(context, TransferActivity.class).putExtra("import_file", file.getPath());
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void exportWritesTheFileAndImportRestoresAccountsAndAlerts() {
        ContentValues values = new ContentValues();
        values.put("description", "Work");
        resolver.insert(ProviderUris.ACCOUNTS_URI, values);
        values = new ContentValues();
        values.put("ttsSpeed", 150);
        resolver.update(ProviderUris.ALERTS_URI, values, "_id=?", new String[] {"1"});

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        for (int id : new int[] {AppResources.id.account_data, AppResources.id.alert_data}) {
            int position = list.getHeaderViewsCount() + (id == AppResources.id.account_data ? 1 : 2);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        activity.findViewById(AppResources.id.btn_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(Environment.getExternalStorageDirectory(), AppConstants.TRANSFER_FILE_NAME);
        assertTrue(file.exists());
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // a fresh install: no account, the default alerts
        resolver.delete(ProviderUris.ACCOUNTS_URI, null, null);
        values.put("ttsSpeed", 100);
        resolver.update(ProviderUris.ALERTS_URI, values, null, null);

        importFile(file);
        assertEquals(context.getString(AppResources.string.import_success_message), message());
        assertEquals(1, count(ProviderUris.ACCOUNTS_URI, "description=?", "Work"));
        assertEquals(1, count(ProviderUris.ALERTS_URI, "ttsSpeed=150"));
    }

    @Test
    public void fileOfAnOlderDatabaseWarnsAndProceedsWithoutItsPath() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "old.ent");
        Files.write(file.toPath(), "{\"header\":{\"db_version\":55},\"accounts\":[{\"description\":\"Old\"}]}".getBytes());

        importFile(file);
        assertEquals(context.getString(AppResources.string.warning_export_file_old), message());

        // proceeding imports again from the stored path, which an import of a chosen file never set
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(AppResources.string.import_fail_load), message());
        assertEquals(0, count(ProviderUris.ACCOUNTS_URI, null));
    }
}
