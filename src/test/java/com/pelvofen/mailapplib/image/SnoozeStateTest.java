package com.pelvofen.mailapplib.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnoozeStateTest {

    @Test
    public void snoozeLastsFifteenMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored under "snooze" yet.
        assertFalse(SnoozeState.isSnoozed(context));

        long now = System.currentTimeMillis();
        // The stored value is when the snooze began. 14 minutes ago falls inside the 15-minute
        // window; 16 minutes ago falls outside it. commit() writes the value before it is read.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("snooze", now - 14 * 60 * 1000).commit();
        assertTrue(SnoozeState.isSnoozed(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("snooze", now - 16 * 60 * 1000).commit();
        assertFalse(SnoozeState.isSnoozed(context));
    }
}
