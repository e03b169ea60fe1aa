package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.provider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Twenty passes give work that is posted from within a pass its turn before the test reads the
     * views.
     */
    private static void idle() {
        for (int n = 0; n < 20; n++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alertIsListedOpensItsMessageAndDeleteAllEmptiesTheList() {
        // AsyncTasks run at once on the calling thread, so loading the list completes within
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues message = new ContentValues();
        message.put("type", 0);
        message.put("replyTo", "ann@127.0.0.1");
        // This row's id is the message that the history entry links to; the click below must start
        // the viewer with it.
        int messageId = Integer.parseInt(context.getContentResolver()
                .insert(ProviderUris.NOTIFICATIONS_URI, message).getLastPathSegment());
        // Logs one alert under profile "Default" and type "Email"; the row shows them joined as
        // "Default: Email".
        NotificationUtils.logHistory(context, "Default", "Email", "ann@127.0.0.1", "Lunch", 0, 0, messageId);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Header views come first in the adapter, so the first alert sits at the header count.
        int position = list.getHeaderViewsCount();
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Default: Email", ((TextView) row.findViewById(AppResources.id.txt_profile)).getText().toString());
        assertEquals("Lunch", ((TextView) row.findViewById(AppResources.id.txt_subject)).getText().toString());

        list.performItemClick(row, position, position);
        idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(messageId, viewer.getIntExtra("notification_info_id", -1));

        shadowOf(activity).clickMenuItem(AppResources.id.menu_clear);
        // Clearing asks for confirmation first; after the positive button the list is hidden and
        // the empty view is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }
}
