package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account type screen: the Exchange choice through its dialog, and a Google account picked
 * whose name is no e-mail address.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTypeFragmentTest {

    // The rows after the leading spacer: Google, Hotmail, Exchange, Other
    private static final int GOOGLE = 1;
    /**
     * Positions count the leading spacer, so Google is 1 and Exchange is 3.
     */
    private static final int EXCHANGE = 3;

    private static AccountTypeActivity clickType(int position) {
        AccountTypeActivity activity = Robolectric.buildActivity(AccountTypeActivity.class).setup().get();
        // Idles after setup so the list is filled, and after the click so the dialog or started
        // screen is in place.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent editorStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void exchangeOpensItsDialogThenTheEditorWithTheChosenServerType() {
        AccountTypeActivity activity = clickType(EXCHANGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Exchange asks in a dialog first and starts nothing until a choice is made.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Item 0 opens the editor with type 0 and server type 3, then closes the dialog.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = editorStarted(activity);
        assertEquals(0, editor.getIntExtra("type", -1));
        assertEquals(3, editor.getIntExtra("server_type", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickedAccountWithoutAtOpensTheEditorWithoutAnEmailAddress() {
        // Needed for the Google choice to start the account picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountTypeActivity activity = clickType(GOOGLE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        // The picked account is named "ann", with no "@".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("accountType", "com.google").putExtra("authAccount", "ann"));

        Intent intent = editorStarted(activity);
        assertEquals(1, intent.getIntExtra("type", -1));
        assertEquals(1, intent.getIntExtra("server_type", -1));
        // A name without "@" sends no email_address extra, so the editor's e-mail field stays
        // empty.
        assertFalse(intent.hasExtra("email_address"));
        AccountEditActivity editor = Robolectric.buildActivity(AccountEditActivity.class, intent).setup().get();
        assertEquals("", ((EditText) editor.findViewById(AppResources.id.edt_email)).getText().toString());
    }
}
