package com.pelvofen.mailapplib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A dialog that offers a list of choices, each a label with an optional icon and the value the
 * listener gets. The caller dismisses the dialog in its callbacks.
 */
abstract class ChoiceDialog extends DialogFragment {

    /** The dialog's title. */
    abstract CharSequence title();

    /** The labels of the choices, in the order shown. */
    abstract CharSequence[] labels();

    /** The icon of the choice at a position, or 0 for none. */
    int iconAt(int position) {
        // Icon 0 means no drawable. Setting it also clears an icon left on a recycled row.
        return 0;
    }

    /** The value handed to the listener for the choice at a position. */
    int valueAt(int position) {
        // By default the value is the position. Subclasses override this when the stored values
        // differ.
        return position;
    }

    abstract void selected(int value);

    abstract void cancelled();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 16dp in pixels. For example, density 2.0 gives 32px.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.select_dialog_item, android.R.id.text1, labels()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView may return a recycled row, so the icon is set on every bind.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(iconAt(position), 0, 0, 0);
                row.setCompoundDrawablePadding(padding);
                return row;
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The listener receives the mapped value, never the raw position unless
                        // valueAt keeps it.
                        selected(valueAt(position));
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside the dialog reports a cancel to the subclass.
        cancelled();
    }
}
