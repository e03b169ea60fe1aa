package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.IconResolver;

/**
 * The Pebble's vibration pattern; the listener gets the pattern number (IconResolver names it).
 */
public class PebbleVibrationDialog extends ChoiceDialog {

    public interface PebbleVibrationListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    // the patterns IconResolver.patternNameRes names
    private static final int PATTERNS = 3;

    private PebbleVibrationListener listener;

    public static PebbleVibrationDialog newInstance(PebbleVibrationListener listener) {
        PebbleVibrationDialog dialog = new PebbleVibrationDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(PebbleVibrationListener listener) {
        this.listener = listener;
    }

    @Override
    CharSequence title() {
        return getString(AppResources.string.vibration_pattern);
    }

    @Override
    CharSequence[] labels() {
        CharSequence[] labels = new CharSequence[PATTERNS];
        for (int i = 0; i < PATTERNS; i++) {
            // The value of each row is its position, through the default valueAt.
            labels[i] = getString(IconResolver.patternNameRes(i));
        }
        return labels;
    }

    @Override
    void selected(int value) {
        if (listener != null) listener.onSelected(this, value);
    }

    @Override
    void cancelled() {
        if (listener != null) listener.onCancel(this);
    }
}
