package com.pelvofen.mailapplib.dialog;

import com.pelvofen.mailapplib.AppResources;

/**
 * The background image of the watch notification: none (0) or a picture from the gallery (2).
 */
public class BackgroundDialog extends ChoiceDialog {

    public interface BackgroundListener {
        void onSelected(android.support.v4.app.h dialog, int which);

        void onCancel(android.support.v4.app.h dialog);
    }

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
        return a(AppResources.string.background_image);
    }

    @Override
    CharSequence[] labels() {
        return new CharSequence[]{a(AppResources.string.none), a(AppResources.string.pick_from_gallery)};
    }

    @Override
    int valueAt(int position) {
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
