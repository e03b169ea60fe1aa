// Stands in for the Android support library: android.support.v7.app.ActionBar (the work is done
// in a).
package android.support.v7.app;

import android.app.Activity;

public class ActionBar extends a {

    ActionBar(Activity activity) {
        super(activity);
    }

    public void setTitle(int resId) {
        c(resId);
    }
}
