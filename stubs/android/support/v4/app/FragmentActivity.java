// Stands in for the Android support library: android.support.v4.app.FragmentActivity, an activity
// whose support fragment and loader managers wrap its framework ones. A <fragment> tag in a layout
// that names a support fragment is added to the view it inflates as, in the fragment's id.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FragmentActivity extends Activity {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * A new wrapper each call, unlike the support library's single manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public LoaderManager getSupportLoaderManager() {
        return new LoaderManager(getLoaderManager());
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        String fname = "fragment".equals(name) ? attrs.getAttributeValue(ANDROID_NS, "name") : null;
        if (fname == null)
            return super.onCreateView(parent, name, context, attrs);
        FrameLayout container = new FrameLayout(context, attrs);
        // after a recreation the fragment manager has brought the fragment back itself
        if (getFragmentManager().findFragmentById(container.getId()) == null) {
            Fragment fragment;
            try {
                fragment = (Fragment) Class.forName(fname).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to instantiate fragment " + fname, e);
            }
            getFragmentManager().beginTransaction()
                    .add(container.getId(), fragment.host(), attrs.getAttributeValue(ANDROID_NS, "tag"))
                    .commit();
        }
        return container;
    }
}
