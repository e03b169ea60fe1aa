// Stands in for the Android support library: android.support.v4.app.FragmentTransaction (the work
// is done in t).
package android.support.v4.app;

public class FragmentTransaction extends t {

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        super(transaction);
    }
}
