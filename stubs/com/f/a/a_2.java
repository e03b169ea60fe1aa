// Stand-in for com.f.a.a_2, an obfuscated foreground-app checker (not served): a(Context) names
// the app last brought to the foreground, read from the usage stats of the last minute.
package com.f.a;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class a_2 {

    private static final long WINDOW_MS = 60 * 1000;

    public a_2() {
    }

    /** The package in the foreground, or null when the usage stats don't tell. */
    public String a(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - WINDOW_MS, now);
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }
}
