// Stands in for the Android support library: android.support.v4.app.ListFragment under its
// obfuscated name y. The list is the ListView with id android.R.id.list in the fragment's view.
package android.support.v4.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class y extends Fragment {

    private ListView list;
    private ListAdapter adapter;

    @Override
    void viewCreated() {
        b();
    }

    @Override
    void viewDestroyed() {
        list = null;
    }

    // getListView
    public ListView b() {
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

    // setListAdapter
    public void a(ListAdapter adapter) {
        this.adapter = adapter;
        if (host().getView() != null)
            b().setAdapter(adapter);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        a(l, v, position, id);
    }

    // onListItemClick
    public void a(ListView l, View v, int position, long id) {
    }
}
