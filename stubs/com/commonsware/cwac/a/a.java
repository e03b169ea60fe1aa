// Stand-in for com.commonsware.cwac.a.a, the obfuscated name of cwac-merge's MergeAdapter (not
// served): the same adapter under the short names its callers use, and a(int id), which finds a
// row by its view id among the added views and the rows the child adapters handed out.
package com.commonsware.cwac.a;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

public class a extends MergeAdapter {

    // The last row shown at each position, so rows built inside child adapters can be found.
    private final SparseArray<View> shownRows = new SparseArray<View>();

    public a() {
    }

    public void a(View view) {
        addView(view);
    }

    public void a(View view, boolean enabled) {
        addView(view, enabled);
    }

    public void a(ListAdapter adapter) {
        addAdapter(adapter);
    }

    /** The row with this view id, or null when there is none. */
    public View a(int id) {
        for (int i = 0, count = getCount(); i < count; i++) {
            Object item = getItem(i);
            if (item instanceof View && ((View) item).getId() == id) {
                return (View) item;
            }
        }
        for (int i = 0; i < shownRows.size(); i++) {
            View row = shownRows.valueAt(i);
            if (row != null && row.getId() == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        shownRows.put(position, row);
        return row;
    }
}
