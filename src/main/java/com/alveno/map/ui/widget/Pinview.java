/*
 * A number-only text field capped at four characters. getValue returns the entry as a string, and
 * clear empties it.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

/** The entry of a four-digit group PIN. */
public class Pinview extends AppCompatEditText {
    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any filters set in XML, so this length filter is the only one.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
    }

    public String getValue() {
        return getText().toString();
    }

    public void clear() {
        setText("");
    }
}
