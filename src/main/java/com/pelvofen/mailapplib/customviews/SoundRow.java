package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The row of a vibration in the picker; checked while it is selected for deletion, which its
 * background shows through state_checked.
 */
public class SoundRow extends CheckedTextRow {

    /**
     * Inflated from layout XML, so only the constructor with attributes exists.
     */
    public SoundRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
