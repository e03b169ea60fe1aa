// Stands in for the Android support library: android.support.v4.app.DialogFragment under its
// obfuscated name h. Its host is a framework DialogFragment, which makes and shows the dialog.
package android.support.v4.app;

public class h extends Fragment {

    // show(FragmentTransaction, tag)
    public int a(t transaction, String tag) {
        return host().show(transaction.transaction, tag);
    }

    // dismiss
    public void b() {
        host().dismiss();
    }
}
