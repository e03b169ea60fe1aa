// Stands in for the Android support library: android.support.v7.app.AppCompatActivity (the work
// is done in c and the framework activity).
package android.support.v7.app;

public class AppCompatActivity extends c {

    public ActionBar getSupportActionBar() {
        return (ActionBar) i();
    }

    // supportRequestWindowFeature
    public boolean c(int featureId) {
        return requestWindowFeature(featureId);
    }
}
