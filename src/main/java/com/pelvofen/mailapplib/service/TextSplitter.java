package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a long text into chunks a watch can show, as the watch settings say: chunks of
 * notification_size characters (160), broken after a word where the chunk has a space, at most
 * max_notifications of them (3; -1 is no limit, the rest of the text is dropped). With
 * notification_annotate, chunks of a split text start with "(i/n) "; with notification_reverse
 * the chunks come last first, so the first one ends up on top of the watch's stack.
 */
class TextSplitter {
    private final int size;
    private final int max;
    private final boolean reverse;
    private final boolean annotate;

    TextSplitter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // At least 1, so each pass of the loop advances start.
        size = Math.max(1, prefs.getInt("notification_size", 160));
        max = prefs.getInt("max_notifications", 3);
        reverse = prefs.getBoolean("notification_reverse", true);
        annotate = prefs.getBoolean("notification_annotate", true);
    }

    List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return parts;
        }
        int start = 0;
        // max 0 gives an empty list.
        while (start < text.length() && (max < 0 || parts.size() < max)) {
            int end = Math.min(start + size, text.length());
            if (end < text.length()) {
                // The break comes after a space at or before end. With size 10, "hello big world"
                // gives "hello big" and "world".
                int space = text.lastIndexOf(' ', end);
                // A chunk with no space after its start is cut at exactly size characters.
                if (space > start) {
                    end = space + 1;
                }
            }
            String part = text.substring(start, end).trim();
            // Blank chunks are dropped, so the n in "(i/n)" counts only the chunks kept.
            if (!part.isEmpty()) {
                parts.add(part);
            }
            start = end;
        }
        // The "(i/n) " prefix is added after the split, so an annotated chunk can run longer than
        // size.
        if (annotate && parts.size() > 1) {
            for (int i = 0; i < parts.size(); i++) {
                parts.set(i, "(" + (i + 1) + "/" + parts.size() + ") " + parts.get(i));
            }
        }
        if (reverse) {
            Collections.reverse(parts);
        }
        return parts;
    }
}
