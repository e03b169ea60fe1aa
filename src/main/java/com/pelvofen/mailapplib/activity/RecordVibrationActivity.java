package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a vibration of the user's own: each press on the pad vibrates for as long as it is held,
 * and the press and pause lengths become the pattern ("0,on,off,on,..." in ms) of a new vibration
 * row with user_created=1 and the name typed in.
 */
public class RecordVibrationActivity extends BaseActivity {

    // the longest a single press vibrates
    private static final long MAX_PRESS_MS = 10000;

    /**
     * Alternate wait and press lengths, starting with a 0 wait before the first press. An even
     * size means every press has been released. Example: press 300 ms, pause 200, press 500 gives
     * "0,300,200,500".
     */
    private final List<Long> timings = new ArrayList<Long>();
    /**
     * Event time of the last press or release. Only differences are used, so they come out in ms.
     */
    private long lastChange;
    private Vibrator vibrator;
    private TextView patternView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_record_vibration);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        patternView = (TextView) findViewById(AppResources.id.txt_preview);
        findViewById(AppResources.id.btn_tap).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPadTouch(v, event);
            }
        });
        findViewById(AppResources.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a clear, the list is empty, so the next press again starts with 0 and
                // lastChange needs no reset.
                timings.clear();
                patternView.setText("");
            }
        });
        findViewById(AppResources.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // a press held while the screen goes away would vibrate on
        vibrator.cancel();
    }

    private boolean onPadTouch(View pad, MotionEvent event) {
        long now = event.getEventTime();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the pattern starts with the first press: no wait before it
                timings.add(timings.isEmpty() ? 0 : now - lastChange);
                lastChange = now;
                pad.setPressed(true);
                // The vibration runs until the release cancels it, at most MAX_PRESS_MS (10 s).
                vibrator.vibrate(MAX_PRESS_MS);
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is taken as a release, so the list still alternates.
            case MotionEvent.ACTION_CANCEL:
                timings.add(now - lastChange);
                lastChange = now;
                pad.setPressed(false);
                vibrator.cancel();
                patternView.setText(pattern());
                return true;
            // Every event is consumed; consuming ACTION_DOWN is what makes the pad receive the
            // rest of the gesture up to its release.
            default:
                return true;
        }
    }

    private String pattern() {
        return TextUtils.join(",", timings);
    }

    private void save() {
        // a press still held has no length yet
        if (timings.size() < 2 || timings.size() % 2 != 0) {
            AppUtils.showToast(this, getString(AppResources.string.record_vibration_empty), Toast.LENGTH_SHORT);
            return;
        }
        String name = ((EditText) findViewById(AppResources.id.edt)).getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            name = getString(AppResources.string.my_vibration);
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pattern", pattern());
        // -1 is the value the platform's vibrate call takes to play a pattern once.
        values.put("repeat_index", -1);
        values.put("user_created", 1);
        getContentResolver().insert(ProviderUris.sounds, values);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
