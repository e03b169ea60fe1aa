package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;

/**
 * The background image of the watch notification: none (0) or a picture from the gallery (2).
 */
public class BackgroundDialog extends ChoiceDialog {

    public interface BackgroundListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    /**
     * Position 0 maps to none (0) and position 1 maps to the gallery (2). Keep this in step with
     * labels().
     */
    private static final int[] VALUES = {0, 2};

    private BackgroundListener listener;

    public static BackgroundDialog newInstance(BackgroundListener listener) {
        BackgroundDialog dialog = new BackgroundDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(BackgroundListener listener) {
        this.listener = listener;
    }

    @Override
    CharSequence title() {
        return getString(AppResources.string.background_image);
    }

    @Override
    CharSequence[] labels() {
        return new CharSequence[]{getString(AppResources.string.none), getString(AppResources.string.pick_from_gallery)};
    }

    @Override
    int valueAt(int position) {
        // The stored value is not the position: picking the second row yields 2.
        return VALUES[position];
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
