// Stands in for the Android support library: android.support.v7.app.AppCompatActivity under its
// obfuscated name c.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class c extends FragmentActivity {

    // getSupportActionBar
    public a i() {
        return new ActionBar(this);
    }
}
