package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelvofen.mailapplib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher's options menu opens each screen that nothing else opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // items and screens are parallel arrays: menu item i must start screens[i], so both need
        // the same order and length.
        int[] items = {AppResources.id.menu_history, AppResources.id.menu_watch, AppResources.id.menu_transfer,
                AppResources.id.menu_tts, AppResources.id.menu_videos, AppResources.id.menu_legal};
        Class<?>[] screens = {HistoryActivity.class, AccessoryConfigActivity.class, TransferActivity.class,
                TtsActivity.class, VideoActivity.class, LegalActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // start made by its own click.
            shadow.clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
