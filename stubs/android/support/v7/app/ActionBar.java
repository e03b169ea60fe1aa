// Stands in for the Android support library: android.support.v7.app.ActionBar, over the activity's
// framework action bar (a window without one takes no calls).
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setSubtitle(CharSequence subtitle) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setSubtitle(subtitle);
    }

    public void setTitle(int resId) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setTitle(resId);
    }
}
