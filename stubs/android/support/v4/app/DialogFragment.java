// Stands in for the Android support library: android.support.v4.app.DialogFragment, the plain
// names of the dialog members (the work is done in h).
package android.support.v4.app;

public class DialogFragment extends h {

    public int show(FragmentTransaction transaction, String tag) {
        return a(transaction, tag);
    }

    public void dismiss() {
        b();
    }
}
