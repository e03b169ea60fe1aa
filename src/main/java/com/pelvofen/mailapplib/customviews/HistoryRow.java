package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The root of a history row (row_history_layout): a row that can be checked, so that a selector
 * background shows the rows selected for deletion.
 */
public class HistoryRow extends CheckedTextRow {

    /**
     * Inflated from layout XML, so only the constructor with attributes exists.
     */
    public HistoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
