// Stands in for the Android support library: android.support.v7.app.AppCompatActivity (the work is
// done by the framework activity).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        // Never null, unlike the support library, which gives null without an action bar.
        return new ActionBar(this);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
