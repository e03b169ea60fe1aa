package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {

    /** Lets the screen bind to the service's player, as on a device; returns the application */
    private static Context bindPlayer() {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(context, MailAppService.class);
        // Hands the activity's bindService the binder of a really created service, so the screen's
        // calls reach that service's player and not a stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, MailAppService.class),
                Robolectric.buildService(MailAppService.class, bind).create().get().onBind(bind));
        return context;
    }

    @Test
    public void speedOfTheAlertIsStoredAndATestIsSpokenThroughTheBoundService() {
        Context context = bindPlayer();

        Intent intent = new Intent(context, TtsActivity.class).putExtra("id", "1");
        TtsActivity activity = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();
        // Lets the posted service connection arrive before the slider is read.
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar speed = activity.findViewById(AppResources.id.seek_tts_speed);
        // The slider shows speed minus 25, so a stored speed of 100 reads as progress 75.
        assertEquals(100, speed.getProgress() + 25);
        // Progress 125 means speed 150. It is written to the alert row straight away, with no save
        // step.
        speed.setProgress(150 - 25);
        try (Cursor c = context.getContentResolver().query(ProviderUris.ALERTS_URI, null, "_id=1", null, null)) {
            c.moveToFirst();
            assertEquals(150, c.getInt(c.getColumnIndex("ttsSpeed")));
        }

        activity.findViewById(AppResources.id.btn_tts_test).performClick();
        // the engine the player made for the test reports that it is ready
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine starts asynchronously, and nothing is spoken until it reports success.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(context.getString(AppResources.string.tts_test_text), engine.getLastSpokenText());
    }

    @Test
    public void backAfterTheScreenIsRecreatedStillEndsTheTest() {
        Context context = bindPlayer();
        ActivityController<TtsActivity> controller = Robolectric.buildActivity(TtsActivity.class,
                new Intent(context, TtsActivity.class).putExtra("id", "1")).setup();

        // a rotation recreates the screen, then a test is spoken and the user goes back
        controller.recreate();
        // Lets the recreated screen bind again before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(AppResources.id.btn_tts_test).performClick();
        // Back is sent to the new instance, which must still reach the player that the old
        // instance's binding started.
        controller.get().onBackPressed();
        // the player ended the test alert, and with it any vibration
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
    }
}
