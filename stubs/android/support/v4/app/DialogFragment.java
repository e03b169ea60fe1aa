// Stands in for the Android support library: android.support.v4.app.DialogFragment. Its host is a
// framework DialogFragment, which makes and shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public int show(FragmentTransaction transaction, String tag) {
        return host().show(transaction.transaction, tag);
    }

    public void dismiss() {
        host().dismiss();
    }

    // The host calls these callbacks: the dialog to show (null: the host makes a plain one around
    // the fragment's view), and the dialog cancelled by back or a touch outside.

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null here, unlike the support library's new Dialog, for super callers.
        return null;
    }

    public void onCancel(DialogInterface dialog) {
    }
}
