// Stands in for the Android support library: android.support.v4.app.ListFragment. The list is the
// ListView with id android.R.id.list in the fragment's view.
package android.support.v4.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * No default view, unlike the support library's built-in list; subclasses supply one.
 */
public class ListFragment extends Fragment {

    private ListView list;
    private ListAdapter adapter;

    @Override
    void viewCreated() {
        getListView();
    }

    @Override
    void viewDestroyed() {
        list = null;
    }

    public ListView getListView() {
        if (list == null) {
            View root = host().getView();
            if (root == null)
                throw new IllegalStateException("Content view not yet created");
            list = (ListView) (root instanceof ListView ? root : root.findViewById(android.R.id.list));
            if (list == null)
                throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
            View empty = root.findViewById(android.R.id.empty);
            if (empty != null)
                list.setEmptyView(empty);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
            if (adapter != null)
                list.setAdapter(adapter);
        }
        return list;
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (host().getView() != null)
            getListView().setAdapter(adapter);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
