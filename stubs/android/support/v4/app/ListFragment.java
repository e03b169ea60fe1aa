// Stands in for the Android support library: android.support.v4.app.ListFragment, the plain names
// of the list members (the work is done in y).
package android.support.v4.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends y {

    public ListView getListView() {
        return b();
    }

    public void setListAdapter(ListAdapter adapter) {
        a(adapter);
    }
}
