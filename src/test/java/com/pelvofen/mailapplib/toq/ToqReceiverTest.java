package com.pelvofen.mailapplib.toq;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToqReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Messages logged under the receiver's class name, in the order they were logged.
     */
    private List<String> toqLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ToqReceiver.class.getName())) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void logsConnectionsOnlyWhenTheToqIsTheShownAccessory() {
        // the Toq manager registers the receiver when the service starts it
        AccessoryManager.getInstance(context).start();
        context.sendBroadcast(new Intent("com.qualcomm.toq.smartwatch.connected"));
        // Robolectric delivers sent broadcasts only when the main looper runs, so nothing is
        // asserted before idling.
        ShadowLooper.idleMainLooper();
        assertEquals(0, toqLines().size());

        // The test relies on these two preferences making the Toq the shown accessory.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_accessory", true).putInt("current_accessory", 0).commit();
        context.sendBroadcast(new Intent("com.qualcomm.toq.smartwatch.connected"));
        context.sendBroadcast(new Intent("com.qualcomm.toq.smartwatch.disconnected"));
        // Idling first keeps both broadcast lines ahead of the line from the direct call.
        ShadowLooper.idleMainLooper();
        // An intent with no action logs "action null".
        new ToqReceiver().onReceive(context, new Intent());
        List<String> expected = new ArrayList<>();
        expected.add("Toq: onReceive: Connected");
        expected.add("Toq: onReceive: Disconnected");
        expected.add("Toq: onReceive: action null");
        assertEquals(expected, toqLines());
    }
}
