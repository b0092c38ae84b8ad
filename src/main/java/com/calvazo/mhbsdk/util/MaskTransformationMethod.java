package com.calvazo.mhbsdk.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/** Shows an ID number with all but its first three and last two characters hidden. */
public class MaskTransformationMethod implements TransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        StringBuilder masked = new StringBuilder(source);
        // Positions 3 up to length - 3 become '*', e.g. "A123456789" shows as "A12*****89". A
        // source of five or fewer characters is shown unchanged.
        for (int i = 3; i < masked.length() - 2; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
