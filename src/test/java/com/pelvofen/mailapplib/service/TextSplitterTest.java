package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextSplitterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsGiveThreeChunksOf160BrokenAfterAWordMarkedAndLastFirst() {
        StringBuilder text = new StringBuilder();
        // 80 words, each "wordNN " of 7 characters, make 560 characters. That is more than three
        // chunks of 160 can hold.
        for (int i = 0; i < 80; i++) {
            text.append(String.format("word%02d ", i));
        }
        List<String> parts = new TextSplitter(context).split(text.toString());

        // 23 words of 7 characters fill a chunk; words 69 to 79 do not fit in three chunks
        assertEquals(3, parts.size());
        // With the default settings the list runs last chunk first, so the start of the text,
        // marked (1/3), is the last element.
        assertTrue(parts.get(2), parts.get(2).startsWith("(1/3) word00 ") && parts.get(2).endsWith(" word22"));
        assertTrue(parts.get(1), parts.get(1).startsWith("(2/3) word23 ") && parts.get(1).endsWith(" word45"));
        assertTrue(parts.get(0), parts.get(0).startsWith("(3/3) word46 ") && parts.get(0).endsWith(" word68"));
    }

    @Test
    public void settingsSetSizeCountOrderAndMarkers() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("notification_size", 4)
                .putInt("max_notifications", -1)
                .putBoolean("notification_reverse", false)
                .putBoolean("notification_annotate", false)
                .apply();

        // With size 4, no count limit (-1), original order and no markers, the text has no space
        // to break at. It is cut every 4 characters, and the remainder "ij" stays short.
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), new TextSplitter(context).split("abcdefghij"));
    }
}
