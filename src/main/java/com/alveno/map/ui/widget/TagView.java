/*
 * A plain text view with nothing added; it holds the listener interface that TagContainerLayout
 * calls on taps and long presses.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

/** One tag of a TagContainerLayout. */
public class TagView extends AppCompatTextView {
    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagCrossClick(int position);

        void onTagLongClick(int position, String text);
    }

    public TagView(Context context) {
        super(context);
    }
}
