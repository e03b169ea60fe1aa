package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalAndVideoTest {

    private static ListView list(Activity activity) {
        // Runs posted work so that the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    private static void click(ListView list, int row) {
        // Rows are counted after the header views, so row 0 is the first item below them.
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void legalRowOpensItsPageInWebActivity() {
        Activity activity = Robolectric.buildActivity(LegalActivity.class).setup().get();
        // Row 1 opens the terms of service as a bundled asset page.
        click(list(activity), 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///android_asset/terms_of_service.html", started.getStringExtra("url"));
    }

    @Test
    public void videoActivityListsTheVideosAndOpensOne() {
        Activity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        ListView list = list(activity);
        // The adapter count includes header views: 1 + 4 expects one header and four videos.
        assertEquals(1 + 4, list.getAdapter().getCount());

        // Row 3 opens its video through an ACTION_VIEW intent on its URL, outside the app.
        click(list, 3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.youtube.com/watch?v=yP6TkmdkHD0", started.getDataString());
    }
}
