package com.pelvofen.mailapplib.androidnotification;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationIdGeneratorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void idsCycleThroughTheNotificationCount() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("number_of_notifications", 3).commit();
        NotificationIdGenerator generator = new NotificationIdGenerator(context);
        // With a count of 3, the ids are 8192 + n mod 3 for n = 1, 2, 3, 4, giving 8193, 8194,
        // 8192, 8193.
        int[] expected = {8193, 8194, 8192, 8193};
        for (int id : expected) {
            assertEquals(id, generator.nextId());
        }
        // a fresh generator goes on from the stored counter
        assertEquals(8194, new NotificationIdGenerator(context).nextId());
    }

    @Test
    public void singleNotificationAlwaysReusesTheBaseId() {
        // No count is stored in this test, and every id comes out as the base 8192.
        NotificationIdGenerator generator = new NotificationIdGenerator(context);
        assertEquals(8192, generator.nextId());
        assertEquals(8192, generator.nextId());
    }
}
