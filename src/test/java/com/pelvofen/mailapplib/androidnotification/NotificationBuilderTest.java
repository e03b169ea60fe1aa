package com.pelvofen.mailapplib.androidnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.toq.AccessoryManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** One alert handed to the watch as AlertHandler hands it. */
    private List<Intent> alert(int accessory) {
        // apply() updates the in-memory preferences at once, so the sends below already see the
        // new watch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("current_accessory", accessory).apply();
        // Cleared so that each call returns only the broadcasts of its own alert.
        shadowOf(context).clearBroadcastIntents();
        NotificationBuilder.resetAccessory(context, -1);
        // Every kind of alert is sent each time. Each watch must act on its own kind only, so
        // exactly one broadcast is expected per watch.
        NotificationBuilder.sendTextAlert(context, "Alice", "Lunch?\n\nAt noon");
        NotificationBuilder.sendMessageAlert(context, "7", "1", "Alice", "Lunch?\n\nAt noon", "INBOX", "<m@x>",
                "alice@example.com", "Lunch?");
        NotificationBuilder.sendCompactAlert(context, "Alice", "Lunch?\n\nAt noon");
        NotificationBuilder.sendVibrationAlert(context, "Alice", "Lunch?\n\nAt noon", 400, 200, 2);
        NotificationBuilder.sendExtendedAlert(context, "Alice", "Lunch?\n\nAt noon");
        NotificationBuilder.sendBodyAlert(context, "7", "Alice", "Lunch?", "At noon");
        NotificationBuilder.finishAlert(context, 7);
        return shadowOf(context).getBroadcastIntents();
    }

    @Test
    public void onlyTheChosenWatchGetsTheAlertThroughItsApp() throws Exception {
        // Watch 2 takes the text alert as a notification broadcast, with the blank line of the
        // body kept.
        List<Intent> sent = alert(2);
        assertEquals(1, sent.size());
        assertEquals("com.getpebble.action.SEND_NOTIFICATION", sent.get(0).getAction());
        JSONObject pebble = new JSONArray(sent.get(0).getStringExtra("notificationData")).getJSONObject(0);
        assertEquals("Alice", pebble.getString("title"));
        assertEquals("Lunch?\n\nAt noon", pebble.getString("body"));

        // Watch 5 takes the vibration alert: 400 on and 2 cycles, as passed to sendVibrationAlert.
        sent = alert(5);
        assertEquals(1, sent.size());
        assertEquals("org.metawatch.manager.NOTIFICATION", sent.get(0).getAction());
        assertEquals(400, sent.get(0).getIntExtra("vibrate_on", 0));
        assertEquals(2, sent.get(0).getIntExtra("vibrate_cycles", 0));

        // Watch 3 takes the body alert as an app message. Entry 0 holds the id "7" and entry 3
        // holds the body alone.
        sent = alert(3);
        assertEquals(1, sent.size());
        assertEquals("com.getpebble.action.app.SEND", sent.get(0).getAction());
        JSONArray message = new JSONArray(sent.get(0).getStringExtra("msg_data"));
        assertEquals("7", message.getJSONObject(0).getString("value"));
        assertEquals("At noon", message.getJSONObject(3).getString("value"));

        // the Toq watch is reached through its SDK: connected, the deck installed, no broadcast
        assertEquals(0, alert(0).size());
        assertTrue(AccessoryManager.getInstance(context).isRunning());
        assertTrue(AccessoryManager.getInstance(context).isInstalled());
    }
}
