// Stands in for the Android support library: android.support.v4.app.FragmentManager (the work is
// done in n).
package android.support.v4.app;

public class FragmentManager extends n {

    FragmentManager(android.app.FragmentManager manager) {
        super(manager);
    }

    public FragmentTransaction beginTransaction() {
        return (FragmentTransaction) a();
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) a(tag);
    }
}
