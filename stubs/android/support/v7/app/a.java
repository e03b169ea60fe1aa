// Stands in for the Android support library: android.support.v7.app.ActionBar under its obfuscated
// name a, over the activity's framework action bar (a window without one takes no calls).
package android.support.v7.app;

import android.app.Activity;

public class a {

    private final Activity activity;

    a(Activity activity) {
        this.activity = activity;
    }

    // setDisplayHomeAsUpEnabled
    public void a(boolean showHomeAsUp) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // setSubtitle
    public void a(CharSequence subtitle) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setSubtitle(subtitle);
    }

    // setTitle
    public void c(int resId) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setTitle(resId);
    }
}
