package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

/**
 * How many times the watch vibration repeats: 1 to 10, or without end (-1). Arguments: "title",
 * and "infinite", the string resource of the endless choice.
 */
public class RepeatCountDialog extends ChoiceDialog {

    public interface RepeatCountListener {
        void onSelected(DialogFragment dialog, int which);

        void onCancel(DialogFragment dialog);
    }

    /**
     * Rows are "1" to "10", followed by one endless row, 11 rows in all.
     */
    private static final int MAX_COUNT = 10;

    private RepeatCountListener listener;

    public static RepeatCountDialog newInstance(RepeatCountListener listener) {
        RepeatCountDialog dialog = new RepeatCountDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(RepeatCountListener listener) {
        this.listener = listener;
    }

    @Override
    CharSequence title() {
        // The arguments must be set before showing. Without them, this throws.
        return getArguments().getString("title");
    }

    @Override
    CharSequence[] labels() {
        CharSequence[] labels = new CharSequence[MAX_COUNT + 1];
        for (int i = 0; i < MAX_COUNT; i++) {
            labels[i] = Integer.toString(i + 1);
        }
        labels[MAX_COUNT] = getString(getArguments().getInt("infinite"));
        return labels;
    }

    @Override
    int valueAt(int position) {
        // Position 3 gives 4. Position 10, the last row, gives -1 for without end.
        return position < MAX_COUNT ? position + 1 : -1;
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
