/*
 * An EditText that takes its typeface from a new SettHelper; it has only the layout-inflation
 * constructor.
 */
package lk.bhasha.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import lk.bhasha.puvath.language.SettHelper;

/**
 * EditText drawn in the SETT typeface.
 */
public class EditTextPlus extends EditText {

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(new SettHelper(context).getTypeface());
    }
}
