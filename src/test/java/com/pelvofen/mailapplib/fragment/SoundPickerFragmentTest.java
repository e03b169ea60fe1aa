package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The vibration picker as ChooseVibrationActivity hosts it, and the recorder that adds to it. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The picker, remembering the action mode the fragment starts. */
    public static class Picker extends ChooseVibrationActivity {
        ActionMode mode;

        @Override
        public void onActionModeStarted(ActionMode mode) {
            super.onActionModeStarted(mode);
            this.mode = mode;
        }
    }

    private Picker open(String alertId, int alertType) {
        // Vibration type 0 writes the phone's vibration columns, while type 1 writes the accessory
        // ones.
        return open(alertId, alertType, 0);
    }

    private Picker open(String alertId, int alertType, int vibrationType) {
        // The alert's current vibration is "1"; the picker returns the chosen one in place of it.
        Intent intent = new Intent(context, Picker.class)
                .putExtra("id", alertId).putExtra("vibrate_id", "1")
                .putExtra("alert_type", alertType).putExtra("vibrate_on_sound", 1)
                .putExtra("vibration_type", vibrationType);
        return Robolectric.buildActivity(Picker.class, intent).setup().get();
    }

    /** The list position of the row named so, waiting for the loaders; -1 if none comes. */
    private int position(ListView list, String name) throws InterruptedException {
        // Loaders fill the list asynchronously. This makes up to 100 tries 20 ms apart, about two
        // seconds, before giving -1.
        for (int attempt = 0; attempt < 100; attempt++) {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A fresh view is built for each position, so rows that are off screen are checked
                // too; rows without a txt view are skipped.
                TextView txt = list.getAdapter().getView(i, null, list).findViewById(AppResources.id.txt);
                if (txt != null && name.contentEquals(txt.getText())) {
                    return i;
                }
            }
            Thread.sleep(20);
        }
        return -1;
    }

    private String column(Uri uri, String id, String column) {
        try (Cursor c = resolver.query(uri, null, "_id=?", new String[]{id}, null)) {
            // Null when no row has that id, which is how a deletion is checked.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** A second email alert, with the first vibration */
    private String insertBossAlert() {
        ContentValues boss = new ContentValues();
        // Same profile and message type as alert "1", so a vibration chosen for "1" must reach
        // this row too.
        boss.put("profile_id", 1);
        boss.put("name", "Boss");
        boss.put("messageType", 0);
        boss.put("vibrateId", "1");
        return resolver.insert(ProviderUris.ALERTS_URI, boss).getLastPathSegment();
    }

    /** Taps the "Success" vibration */
    private void chooseSuccess(Picker picker) throws InterruptedException {
        ListView list = picker.findViewById(android.R.id.list);
        int success = position(list, "Success");
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(success, null, list), success, success);
    }

    @Test
    public void choosingAVibrationSavesItOnTheAlertsOfItsTypeAndReturnsIt() throws Exception {
        String bossId = insertBossAlert();

        Picker picker = open("1", 0); // the email alert
        chooseSuccess(picker);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The chosen vibration is played, and the vibrator shadow records its pattern.
        assertArrayEquals(new long[]{0, 100, 100, 100}, shadowOf(vibrator).getPattern());
        // "Success" is vibration 2.
        assertEquals("2", column(ProviderUris.ALERTS_URI, "1", "vibrateId"));
        assertEquals("1", column(ProviderUris.ALERTS_URI, "1", "vibrateOnSound"));
        assertEquals("2", column(ProviderUris.ALERTS_URI, bossId, "vibrateId"));
        // Alert "2" has another message type, so it is left alone.
        assertEquals("1", column(ProviderUris.ALERTS_URI, "2", "vibrateId")); // the SMS alert keeps its own

        // Home finishes the picker with the chosen id as its result.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("2", shadowOf(picker).getResultIntent().getStringExtra("vibrate_id"));
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("vibrate_on_sound", false));
    }

    @Test
    public void aWatchVibrationIsSavedInTheAccessoryColumnsOfTheAlertsOfItsType() throws Exception {
        String bossId = insertBossAlert();

        Picker picker = open("1", 0, 1); // as the watch settings open it
        chooseSuccess(picker);

        assertEquals("2", column(ProviderUris.ALERTS_URI, "1", "accessoryVibrateId"));
        assertEquals("2", column(ProviderUris.ALERTS_URI, bossId, "accessoryVibrateId"));
        // Choosing for the watch also turns its vibration on.
        assertEquals("1", column(ProviderUris.ALERTS_URI, bossId, "accessoryIsVibrate"));
        assertEquals("1", column(ProviderUris.ALERTS_URI, bossId, "vibrateId")); // the phone's own stays
    }

    @Test
    public void aRecordedVibrationIsListedAmongTheUsersOwnAndCanBeDeleted() throws Exception {
        RecordVibrationActivity recorder = Robolectric.buildActivity(RecordVibrationActivity.class).setup().get();
        View pad = recorder.findViewById(AppResources.id.btn_tap);
        // Down at 0, up at 200, down at 500, up at 900 gives the stored "0,200,300,400": no wait,
        // 200 on, 300 off (500 − 200), 400 on (900 − 500).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 0, 0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 900, MotionEvent.ACTION_UP, 0, 0, 0));
        ((EditText) recorder.findViewById(AppResources.id.edt)).setText("Knock");
        recorder.findViewById(AppResources.id.btn_save).performClick();
        assertTrue(recorder.isFinishing());

        // No alert and no alert type, so nothing is saved on an alert.
        Picker picker = open("-1", -1); // as the command result pickers open it
        ListView list = picker.findViewById(android.R.id.list);
        int knock = position(list, "Knock");
        // after "Record my own", before the patterns ("Default" is the first)
        assertTrue(knock > position(list, picker.getString(AppResources.string.record_my_own)));
        assertTrue(knock < position(list, "Default"));
        String id;
        // The recorded vibration is the only row with user_created=1.
        try (Cursor c = resolver.query(ProviderUris.sounds, null, "user_created=1", null, null)) {
            c.moveToFirst();
            assertEquals("0,200,300,400", c.getString(c.getColumnIndex("pattern")));
            id = c.getString(c.getColumnIndex("_id"));
        }

        View row = list.getAdapter().getView(knock, null, list);
        // A long click starts the selection action mode instead of choosing the row.
        list.getOnItemLongClickListener().onItemLongClick(list, row, knock, knock);
        assertEquals("1 selected", picker.mode.getTitle().toString());
        picker.mode.getMenu().performIdentifierAction(AppResources.id.menu_delete, 0);

        assertEquals(null, column(ProviderUris.sounds, id, "name"));
        // position() waits the full two seconds for the reloaded list before this can pass.
        if (position(list, "Knock") != -1) {
            fail("the deleted vibration is still listed");
        }
    }
}
