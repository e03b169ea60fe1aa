package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.data.AppConstants;

/**
 * Lets the user choose the watch: one row per accessory type of the catalogue, with its name and
 * icon; the listener gets the type.
 */
public class AccessoryPickerDialog extends ChoiceDialog {

    public interface AccessoryPickListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    private AccessoryPickListener listener;

    public static AccessoryPickerDialog newInstance(AccessoryPickListener listener) {
        AccessoryPickerDialog dialog = new AccessoryPickerDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(AccessoryPickListener listener) {
        this.listener = listener;
    }

    @Override
    CharSequence title() {
        return getString(AppResources.string.accessory);
    }

    @Override
    CharSequence[] labels() {
        // One row per catalogue entry. NAMES and ICONS must have at least as many rows.
        CharSequence[] labels = new CharSequence[AppConstants.AccessoryCatalog.entries.length];
        for (int type = 0; type < labels.length; type++) {
            labels[type] = getString(AppConstants.AccessoryCatalog.AccessoryLabels.nameRes(type));
        }
        return labels;
    }

    @Override
    int iconAt(int position) {
        // The position is the accessory type, because valueAt keeps its default identity mapping.
        return AppConstants.AccessoryCatalog.AccessoryLabels.iconRes(position);
    }

    @Override
    void selected(int value) {
        // Here the value equals the position, which is the accessory type handed to the listener.
        if (listener != null) listener.onSelected(this, value);
    }

    @Override
    void cancelled() {
        if (listener != null) listener.onCancel(this);
    }
}
