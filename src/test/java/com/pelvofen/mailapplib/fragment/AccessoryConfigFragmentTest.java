package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.activity.AccessoryConfigActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The smartwatch settings screen, as AccessoryConfigActivity opens it, through its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryConfigFragmentTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<AccessoryConfigActivity> controller;
    private AccessoryConfigActivity activity;
    private ListView list;

    private void open() {
        // setup() runs the screen through resume; the idle lets the fragment's posted work fill
        // the list first.
        controller = Robolectric.buildActivity(AccessoryConfigActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        list = ((AccessoryConfigFragment) activity.getSupportFragmentManager().findFragmentByTag("accessoryConfigFragment")).getListView();
    }

    /** The row with this id as the list hands it out, or null. */
    private View row(int id) {
        // getView with no view to reuse builds a fresh row each time. The row's id tells which
        // setting it is.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && row.getId() == id) {
                return row;
            }
        }
        return null;
    }

    private int count(int id) {
        // A count above 1 would mean a row is listed twice.
        int n = 0;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && row.getId() == id) {
                n++;
            }
        }
        return n;
    }

    private void click(int id) {
        // The position is passed as both position and id. The idle lets the dialog or started
        // activity appear. The test fails if the row is not shown.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && row.getId() == id) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + id);
    }

    private String preview(int id) {
        return ((TextView) row(id).findViewById(AppResources.id.txt_preview)).getText().toString();
    }

    /** Types into the open text dialog and presses OK. */
    private void enterText(String text) {
        // The latest dialog is the one the last click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(AppResources.id.edt)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingAnAccessoryStoresItAndShowsTheRowsOfItsFeatures() {
        open();
        // the default watch, the Sony SmartWatch, clears alerts and has vibration rows
        assertNotNull(row(AppResources.id.clear_alerts));
        assertNotNull(row(AppResources.id.vibrate_on));
        assertNull(row(AppResources.id.background_image));

        click(AppResources.id.accessory);
        // Item 7 of the chooser, stored as accessory 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7); // Android Wear
        ShadowLooper.idleMainLooper();

        assertEquals(7, prefs.getInt("current_accessory", -1));
        // Choosing a watch leaves the master switch stored as off.
        assertFalse(prefs.getBoolean("master_switch", true));
        assertNull(row(AppResources.id.clear_alerts));
        assertNull(row(AppResources.id.vibrate_on));
        assertNotNull(row(AppResources.id.background_image));
        assertNotNull(row(AppResources.id.command_3)); // Wear shows three commands
    }

    @Test
    public void clearingAlertsThatEndsAfterTheScreenIsGoneShowsNothing() {
        // The task's background part runs at once on the click, but its result is posted to the
        // main looper and waits there.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        int position = 0;
        // The row is found by hand because click() would idle the looper and deliver the result
        // before the screen is destroyed.
        while (list.getAdapter().getView(position, null, list).getId() != AppResources.id.clear_alerts) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Destroyed before the result arrives; the late result must show no toast.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(); // the task's result arrives now
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aCannedReplyEditedInTheEditorIsStoredAndShown() {
        // Command 1 set to 2 makes the canned reply rows appear.
        prefs.edit().putInt("command1", 2).apply(); // the first command sends a canned reply
        open();

        // Both the row and its text field must open the editor.
        click(AppResources.id.canned_reply1); // a tap on the row beside its text field
        assertEquals(EditorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(AppResources.id.canned_reply1).findViewById(AppResources.id.edt).performClick();
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(AppResources.id.edt)).setText("Back in five");
        editor.findViewById(AppResources.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is handed back to the settings screen by hand.
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The reply is stored as HTML, so only the typed text is looked for.
        String html = prefs.getString("accessory_action1_data", "");
        assertTrue(html, html.contains("Back in five"));
        EditText shown = row(AppResources.id.canned_reply1).findViewById(AppResources.id.edt);
        assertEquals("Back in five", shown.getText().toString().trim());
        // the reply's rows are redrawn in their place, once each
        assertEquals(1, count(AppResources.id.canned_reply_name1));
        // Redrawing replaces the reply's rows instead of adding a second set.
        assertEquals(1, count(AppResources.id.canned_reply1));
    }

    @Test
    public void theDelaySliderStoresItsValue() {
        open();
        click(AppResources.id.delay);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(AppResources.id.slider)).setProgress(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(3000, prefs.getInt("delay", 0));
        assertEquals("3 secs", preview(AppResources.id.delay));
    }

    @Test
    public void aVibrateLengthSliderOpenAcrossARotationStoresTheVibrateLength() {
        open();
        // The slider dialog is opened before the rotation; after it, the restored dialog must
        // still write the vibrate length.
        click(AppResources.id.vibrate_on);
        controller.recreate();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(AppResources.id.slider)).setProgress(15);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The default of 500 differs from 1500, so a missed write fails. No other slider's key may
        // be written in its place.
        assertEquals(1500, prefs.getInt("vibrate", 500));
        assertFalse(prefs.contains("delay"));
    }

    @Test
    public void anEmptyReplyNameAndANonNumericMaximumAreRefused() {
        // Long emails split, so the maximum-notifications row is shown.
        prefs.edit().putInt("command1", 2).putBoolean("split_long_emails", true).apply();
        open();

        click(AppResources.id.canned_reply_name1);
        // An empty name is refused: nothing is stored, a bad_input toast shows, and the preview
        // keeps the default name.
        enterText("");
        assertFalse(prefs.contains("accessory_action1_name"));
        assertEquals(activity.getString(AppResources.string.bad_input), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(AppResources.string.canned_reply_name1), preview(AppResources.id.canned_reply_name1));

        click(AppResources.id.max_notifications);
        // A non-number is refused and the preview keeps 3; a number is then stored and shown.
        enterText("four");
        assertFalse(prefs.contains("max_notifications"));
        assertEquals("3", preview(AppResources.id.max_notifications));
        click(AppResources.id.max_notifications);
        enterText("4");
        assertEquals(4, prefs.getInt("max_notifications", 3));
        assertEquals("4", preview(AppResources.id.max_notifications));
    }
}
