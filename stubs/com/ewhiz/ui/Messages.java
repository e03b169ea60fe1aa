// Stand-in for com.ewhiz.ui.Messages (ewhiz helper library, not served): shows a short message,
// as a dialog with OK over a running activity, else as a toast.
package com.ewhiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public final class Messages {

    private Messages() {
    }

    /** flag: 0 for a plain message (the only value its callers pass). */
    public static void show(Context context, String message, int flag) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showInvalidFile(Context context) {
        show(context, "Invalid file", 0);
    }
}
