// Stands in for the Android support library: android.support.v4.app.Fragment, the plain names of
// the fragment members (the work is done in i).
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class Fragment extends i {

    public FragmentActivity getActivity() {
        return o();
    }

    public Bundle getArguments() {
        return k();
    }

    public Resources getResources() {
        return p();
    }

    public String getString(int resId) {
        return a(resId);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        d(hasMenu);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        a(permissions, requestCode);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host().startActivityForResult(intent, requestCode);
    }
}
