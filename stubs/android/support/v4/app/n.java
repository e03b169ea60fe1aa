// Stands in for the Android support library: android.support.v4.app.FragmentManager under its
// obfuscated name n, over the activity's framework fragment manager.
package android.support.v4.app;

public class n {

    final android.app.FragmentManager manager;

    n(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    // beginTransaction
    public t a() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    // findFragmentByTag
    public i a(String tag) {
        android.app.Fragment fragment = manager.findFragmentByTag(tag);
        return fragment instanceof HostFragment ? ((HostFragment) fragment).owner : null;
    }
}
