package com.pelvofen.mailapplib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppResources;

/**
 * A slider from 0 to "totalProgress", starting at "Slider", under "title"; OK hands the position
 * to the listener. The caller dismisses the dialog in its callbacks.
 */
public class SliderDialog extends DialogFragment {

    public interface SliderListener {
        void onValueSet(DialogFragment dialog, int progress);

        void onCancel(DialogFragment dialog);
    }

    private SliderListener listener;

    public static SliderDialog newInstance(SliderListener listener) {
        SliderDialog dialog = new SliderDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Inflated without a parent, because the dialog supplies the container later.
        View view = getActivity().getLayoutInflater().inflate(AppResources.layout.dialog_slider, null);
        final TextView value = (TextView) view.findViewById(AppResources.id.txt_preview);
        final SeekBar slider = (SeekBar) view.findViewById(AppResources.id.slider);
        // Set before setProgress, so the preview follows every later change.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The maximum must be set before the progress, because progress is clamped to the current
        // maximum. With totalProgress 200 and Slider 150, setting the progress first would leave
        // it at the default maximum of 100. Missing keys read as 0.
        slider.setMax(args.getInt("totalProgress"));
        slider.setProgress(args.getInt("Slider"));
        // Set directly, because setProgress to the value already held fires no change and would
        // leave the preview blank.
        value.setText(Integer.toString(slider.getProgress()));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onValueSet(SliderDialog.this, slider.getProgress());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports the same callback as back, through this direct call.
                        if (listener != null) listener.onCancel(SliderDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) listener.onCancel(this);
    }
}
