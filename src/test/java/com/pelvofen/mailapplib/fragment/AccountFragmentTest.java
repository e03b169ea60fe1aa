package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The accounts list in the launcher: an account saved in the editor, deleting one, and the
 * one-account limit of the unpaid app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantAccounts() {
        // GET_ACCOUNTS is held before any screen is built in these tests.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** The launcher, keeping the action mode the list starts */
    public static class Launcher extends MainActivity {
        /**
         * Kept so the test can press the action mode's menu items. The class is public and static
         * so Robolectric can build it.
         */
        ActionMode mode;

        @Override
        public void onActionModeStarted(ActionMode mode) {
            super.onActionModeStarted(mode);
            this.mode = mode;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(MainActivity activity) {
        // Idles first so the list has its rows before it is returned.
        idle();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private int addAccount(String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        // Inserted straight into the provider; the new row's id is the last segment of the
        // returned URI.
        Uri uri = app.getContentResolver().insert(ProviderUris.ACCOUNTS_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private int count(Uri uri, String selection, String arg) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            return c.getCount();
        }
    }

    private void setText(AccountEditActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    @Test
    public void accountSavedInEditorIsListedWithEncryptedCredentialsAndOpensForEditing() {
        Intent intent = new Intent(app, AccountEditActivity.class).putExtra("type", 7).putExtra("server_type", 1);
        AccountEditActivity editor = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        setText(editor, AppResources.id.edt_email, "ann@example.com");
        setText(editor, AppResources.id.edt_password, "secret");
        setText(editor, AppResources.id.edt_host, "127.0.0.1:3143");
        // The folder added in this dialog is saved with the account as a child row.
        editor.findViewById(AppResources.id.btn_add_folder).performClick();
        idle();
        AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) folderDialog.findViewById(AppResources.id.edt_folder)).setText("INBOX/Work");
        folderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(editor).clickMenuItem(AppResources.id.menu_save);
        assertTrue(editor.isFinishing());

        // The first account in a fresh database gets id 1.
        ContentValues row = ProviderUris.AccountCounter.get(app, 1);
        assertEquals("ann@example.com", row.getAsString("description"));
        // The password and user name are stored encrypted and only decrypt back to the typed
        // values.
        assertNotEquals("secret", row.getAsString("password"));
        assertEquals("secret", CredentialCipher.decrypt(app, "", row.getAsString("password")));
        assertEquals("ann@example.com", CredentialCipher.decrypt(app, "", row.getAsString("userName")));
        assertEquals(1, count(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=1 AND name=?", "INBOX/Work"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Saving ends with a refresh broadcast addressed to MailAppServiceStarter.
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppConstants.ACTION_REFRESH_ACCOUNTS, refresh.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), refresh.getComponent().getClassName());

        // The list shows it (after its header row); a tap opens the editor on the row, decrypted
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(main);
        // Position 1, because row 0 is the header.
        TextView label = (TextView) list.getAdapter().getView(1, null, list).findViewById(AppResources.id.txt);
        assertEquals("ann@example.com", label.getText().toString());
        // No view is passed, so opening the editor may depend only on the position.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("account_id", -1));
        editor = Robolectric.buildActivity(AccountEditActivity.class, edit).setup().get();
        assertEquals("ann@example.com", ((EditText) editor.findViewById(AppResources.id.edt_email)).getText().toString());
        setText(editor, AppResources.id.edt_description, "Work");
        shadowOf(editor).clickMenuItem(AppResources.id.menu_save);
        // Saving an edited account updates it in place. There is still one account and one folder,
        // with no copy of either.
        assertEquals(1, ProviderUris.AccountCounter.countAccounts(app));
        assertEquals("Work", ProviderUris.AccountCounter.get(app, 1).getAsString("description"));
        assertEquals(1, count(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?", "1"));
    }

    @Test
    public void deletingAnAccountRemovesItsRowAndFolders() {
        int keep = addAccount("Home");
        int gone = addAccount("Work");
        for (int id : new int[]{keep, gone}) {
            ContentValues folder = new ContentValues();
            folder.put("account_id", id);
            folder.put("name", "INBOX");
            app.getContentResolver().insert(ProviderUris.ACCOUNT_CHILDREN_URI, folder);
        }
        Launcher main = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = list(main);

        // Position 2 is Work, after the header and Home. The long click starts the action mode
        // that Launcher keeps.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, gone);
        main.mode.getMenu().performIdentifierAction(AppResources.id.menu_delete, 0);
        // Lets the delete and its refresh broadcast finish.
        idle();

        assertNull(ProviderUris.AccountCounter.get(app, gone));
        // Only the deleted account's folders go with it.
        assertEquals(0, count(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?", Integer.toString(gone)));
        assertEquals(1, count(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?", Integer.toString(keep)));
        assertEquals("Home", ProviderUris.AccountCounter.get(app, keep).getAsString("description"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(AppConstants.ACTION_REFRESH_ACCOUNTS, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void unpaidAppAddsTheFirstAccountButPromptsForTheSecond() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account yet, adding opens the type chooser.
        shadowOf(main).clickMenuItem(AppResources.id.menu_add);
        assertEquals(AccountTypeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        addAccount("Home");
        shadowOf(main).clickMenuItem(AppResources.id.menu_add);
        // With one account already, nothing is started and the upgrade dialog shows.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(AppResources.string.upgrade_accounts),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
