// Stands in for the Android support library: android.support.v4.app.DialogFragment under its
// obfuscated name h. Its host is a framework DialogFragment, which makes and shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class h extends Fragment {

    // onCreateDialog: null lets the host make its plain dialog around the fragment's view
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    // onCancel: the dialog was cancelled (back key, a touch outside)
    public void onCancel(DialogInterface dialog) {
    }

    // show(FragmentTransaction, tag)
    public int a(t transaction, String tag) {
        return host().show(transaction.transaction, tag);
    }

    // dismiss
    public void b() {
        host().dismiss();
    }
}
