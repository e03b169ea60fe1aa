package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppService;
import com.pelvofen.mailapplib.service.SoundService;

/**
 * The text-to-speech settings of one alert (on, speed, pitch, pauses), each stored in the alert
 * row as it is changed, and a spoken test through the player of the bound MailAppService.
 * Arguments: "id", the alert row (else the first alert of the type in the active profile), and
 * "alert_type" (0 email, 1 SMS).
 */
public class TtsFragment extends Fragment {

    private static final String TAG = TtsFragment.class.getName();

    // Speed and pitch are stored in percent; the bars start at this value.
    private static final int MIN_PERCENT = 25;

    private String recordId;
    private Uri uri;
    private SoundService.Callbacks player;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            player = (SoundService.Callbacks) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int alertType = args != null ? args.getInt("alert_type", 0) : 0;
        recordId = args != null ? args.getString("id") : null;
        uri = ProviderUris.alerts.uriFor(alertType);
        if (recordId == null) {
            // Without a stored active profile, profile 1 is used.
            String profileId = Integer.toString(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("active_profile_id", 1));
            try (Cursor c = getActivity().getContentResolver().query(uri, null, "profile_id=? AND messageType=?",
                    new String[] {profileId, Integer.toString(alertType)}, "fireOrder DESC")) {
                if (c != null && c.moveToFirst())
                    recordId = c.getString(c.getColumnIndex("_id"));
            }
        }
        // Bound here and unbound in onDestroy. player stays null until the connection arrives,
        // which the test button checks.
        getActivity().bindService(new Intent(getActivity(), MailAppService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_tts, container, false);
        final CheckBox ttsOn = (CheckBox) view.findViewById(AppResources.id.chk_tts_on);
        final SeekBar speed = (SeekBar) view.findViewById(AppResources.id.seek_tts_speed);
        final SeekBar pitch = (SeekBar) view.findViewById(AppResources.id.seek_tts_pitch);
        final CheckBox pauses = (CheckBox) view.findViewById(AppResources.id.chk_tts_pauses);

        // A null resource is allowed in try-with-resources, so a null recordId falls into the
        // disabled branch.
        try (Cursor c = recordId == null ? null
                : getActivity().getContentResolver().query(uri, null, "_id=?", new String[] {recordId}, null)) {
            if (c == null || !c.moveToFirst()) {
                AppLog.w(TAG, "no alert to edit: " + recordId);
                // No listeners are attached on this path, so nothing is ever saved for a missing
                // row.
                for (View control : new View[] {ttsOn, speed, pitch, pauses, view.findViewById(AppResources.id.btn_tts_test)})
                    control.setEnabled(false);
                return view;
            }
            ttsOn.setChecked(c.getInt(c.getColumnIndex("ttsOn")) == 1);
            // SeekBar keeps progress between 0 and its max, so a stored value below 25 shows as
            // 25.
            speed.setProgress(c.getInt(c.getColumnIndex("ttsSpeed")) - MIN_PERCENT);
            pitch.setProgress(c.getInt(c.getColumnIndex("ttsPitch")) - MIN_PERCENT);
            pauses.setChecked(c.getInt(c.getColumnIndex("ttsPauses")) == 1);
        }

        // Listeners are attached only after the stored values are set, so loading does not write
        // them back.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                save(button == ttsOn ? "ttsOn" : "ttsPauses", checked ? 1 : 0);
            }
        };
        ttsOn.setOnCheckedChangeListener(checkListener);
        pauses.setOnCheckedChangeListener(checkListener);

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser is ignored, so every step of a drag writes the row.
                save(bar == speed ? "ttsSpeed" : "ttsPitch", progress + MIN_PERCENT);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        speed.setOnSeekBarChangeListener(seekListener);
        pitch.setOnSeekBarChangeListener(seekListener);

        view.findViewById(AppResources.id.btn_tts_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    AppLog.w(TAG, "test: player not bound");
                    return;
                }
                // The argument order is text, speed, pauses, pitch.
                player.speakAlert(getString(AppResources.string.tts_test_text), speed.getProgress() + MIN_PERCENT,
                        pauses.isChecked() ? 1 : 0, pitch.getProgress() + MIN_PERCENT);
            }
        });
        return view;
    }

    private void save(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Anything but exactly one updated row is only logged.
        if (getActivity().getContentResolver().update(uri, values, "_id=?", new String[] {recordId}) != 1)
            AppLog.w(TAG, "update failed: " + recordId + " " + values);
    }

    /**
     * Leaving the screen ends a test that is still being spoken.
     */
    public void onBackPressed() {
        // Fragments get no back callback of their own; the host activity must call this.
        if (player != null)
            player.stopIfBusy();
    }

    @Override
    public void onDestroy() {
        // This pairs with the bindService in onCreate.
        getActivity().unbindService(connection);
        super.onDestroy();
    }
}
