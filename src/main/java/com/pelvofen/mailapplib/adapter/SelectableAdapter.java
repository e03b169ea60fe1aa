package com.pelvofen.mailapplib.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A block of rows under a list row that opens and closes: collapsed it holds no rows, expanded it
 * holds rowCount rows, which the subclass builds in getView by position.
 */
public abstract class SelectableAdapter<T> extends ArrayAdapter<T> {

    private final int rowCount;

    public SelectableAdapter(Context context, List<T> items, int rowCount) {
        super(context, 0, items);
        this.rowCount = rowCount;
    }

    /**
     * Opens or closes the block. The rows are built by the subclass, so they are shown at once
     * either way; animate asks for no more than that here.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        // Notifying is off, so the clear and the adds raise a single change at the end instead of
        // one per row.
        setNotifyOnChange(false);
        clear();
        if (expanded) {
            for (int i = 0; i < rowCount; i++) {
                // The items are null placeholders: only the count matters, and the subclass builds
                // each row from its position.
                add(null);
            }
        }
        notifyDataSetChanged();
    }
}
