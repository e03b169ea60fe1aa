// Stands in for the Android support library: android.support.v4.app.DialogFragment under its
// obfuscated name h. Its host is a framework DialogFragment, which makes and shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class h extends Fragment {

    // show(FragmentTransaction, tag)
    public int a(t transaction, String tag) {
        return host().show(transaction.transaction, tag);
    }

    // dismiss
    public void b() {
        host().dismiss();
    }

    // The host calls these plain callbacks: the dialog to show (null: the host makes a plain one
    // around the fragment's view), and the dialog cancelled by back or a touch outside.

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    public void onCancel(DialogInterface dialog) {
    }
}
