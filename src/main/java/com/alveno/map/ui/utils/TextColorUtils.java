/*
 * Wraps a string in a SpannableString that carries one foreground-colour span.
 */
package com.alveno.map.ui.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class TextColorUtils {
    /** The text with the characters from start to end in that colour. */
    public static CharSequence getColoredText(Context context, String text, int start, int end, int colorRes) {
        SpannableString colored = new SpannableString(text);
        // start is inclusive and end exclusive: for "Floor 3", start 6 and end 7 colour only "3".
        // A range outside the text makes setSpan throw.
        colored.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return colored;
    }
}
