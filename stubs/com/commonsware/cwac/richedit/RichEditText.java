// Stand-in for com.commonsware.cwac.richedit.RichEditText (cwac-richedit, not served): an EditText
// that layouts can inflate; its callers use only what EditText has.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Adds nothing to EditText; the library's RichEditText also has effect methods such as
 * applyEffect, which this stub lacks.
 */
public class RichEditText extends EditText {

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
