package com.pelvofen.mailapplib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelvofen.mailapplib.AppResources;

/**
 * One line of text under "title", starting as "text" with "hint"; "type" is the input type (0 for
 * plain text). With "check_string_id" a check box labelled by that string goes with it, and the
 * listener, then a CheckedTextInputListener, gets its state too. The caller dismisses the dialog
 * in its callbacks.
 */
public class TextInputDialog extends DialogFragment {

    public interface TextInputListener {
        void onCancel(DialogFragment dialog);

        void onTextEntered(DialogFragment dialog, String text);
    }

    public interface CheckedTextInputListener extends TextInputListener {
        void onValueEntered(DialogFragment dialog, String text, boolean checked);
    }

    /**
     * The listener is a plain field and is not kept in the arguments. A fragment recreated by the
     * system has none, and the null checks below then skip every callback.
     */
    private TextInputListener listener;

    /**
     * The listener is set here, but the caller must still set the arguments: onCreateDialog reads
     * them with no null check.
     */
    public static TextInputDialog newInstance(TextInputListener listener) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getActivity().getLayoutInflater().inflate(AppResources.layout.dialog_text_input, null);
        final EditText edit = (EditText) view.findViewById(AppResources.id.edt);
        final CheckBox check = (CheckBox) view.findViewById(AppResources.id.chk);
        int type = args.getInt("type");
        // A missing "type" also reads as 0, so it falls back to plain text.
        edit.setInputType(type == 0 ? InputType.TYPE_CLASS_TEXT : type);
        edit.setText(args.getString("text"));
        edit.setHint(args.getString("hint"));
        if (args.containsKey("check_string_id")) {
            // The value is a string resource id. Without the key, the box keeps the visibility the
            // layout gives it.
            check.setText(args.getInt("check_string_id"));
            check.setVisibility(View.VISIBLE);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString();
                        // A CheckedTextInputListener gets only onValueEntered, never
                        // onTextEntered.
                        if (listener instanceof CheckedTextInputListener) {
                            ((CheckedTextInputListener) listener).onValueEntered(TextInputDialog.this, text, check.isChecked());
                        } else if (listener != null) {
                            listener.onTextEntered(TextInputDialog.this, text);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel(TextInputDialog.this);
                    }
                })
                .create();
    }

    /**
     * This runs for back or a tap outside the dialog. The Cancel button calls the listener itself
     * and only dismisses, so each way the listener hears onCancel once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) listener.onCancel(this);
    }
}
