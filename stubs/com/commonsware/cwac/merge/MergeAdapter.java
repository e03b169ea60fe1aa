// Stand-in for com.commonsware.cwac.merge.MergeAdapter (cwac-merge, not served): one list adapter
// over a sequence of pieces, each a single view or a child adapter, in the order they were added.
// findRowById finds a row by its view id among the added views and the rows the child adapters
// handed out.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    // The last row shown at each position, so rows built inside child adapters can be found.
    private final SparseArray<View> shownRows = new SparseArray<View>();

    private final DataSetObserver cascade = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    /** Adds a row that is shown as given and cannot be clicked. */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        pieces.add(new ViewPiece(view, enabled));
    }

    public void addAdapter(ListAdapter adapter) {
        adapter.registerDataSetObserver(cascade);
        pieces.add(adapter);
    }

    /** The row with this view id, or null when there is none. */
    public View findRowById(int id) {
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
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = pieceView(position, convertView, parent);
        shownRows.put(position, row);
        return row;
    }

    private View pieceView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    /** The child adapters' view types, one after the other; single views are never recycled. */
    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            if (!(piece instanceof ViewPiece)) {
                total += piece.getViewTypeCount();
            }
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= size;
            if (!(piece instanceof ViewPiece)) {
                offset += piece.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    /** A single added view; its item is the view itself. */
    private static final class ViewPiece extends BaseAdapter {
        private final View view;
        private final boolean enabled;

        ViewPiece(View view, boolean enabled) {
            this.view = view;
            this.enabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return view;
        }

        @Override
        public long getItemId(int position) {
            return view.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
    }
}
