// Stands in for the Android support library: android.support.v4.app.FragmentTransaction under its
// obfuscated name t, over the framework transaction of the activity's fragment manager.
package android.support.v4.app;

public class t {

    final android.app.FragmentTransaction transaction;

    t(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // add(containerViewId, fragment, tag)
    public t a(int containerViewId, i fragment, String tag) {
        transaction.add(containerViewId, fragment.host(), tag);
        return this;
    }

    // add(containerViewId, fragment)
    public t a(int containerViewId, i fragment) {
        transaction.add(containerViewId, fragment.host());
        return this;
    }

    // commit
    public int c() {
        return transaction.commit();
    }
}
