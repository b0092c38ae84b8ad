/*
 * Lays out text tags from left to right and wraps to a new row when the next tag would pass the
 * width. Tags are separated by an 8dp gap, and so are rows. setTags replaces all children and
 * gives each tag its list position for the tap and long-press callbacks. onMeasure and onLayout
 * run the same wrapping walk, so the measured height matches the rows that layout places.
 */
package com.alveno.map.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;

import java.util.List;

/** Tags laid out in rows that wrap, each a TagView that reports taps to the listener. */
public class TagContainerLayout extends ViewGroup {
    private final int gap;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same gap also sets each tag's padding: gap on the sides and half of it above and
        // below.
        gap = DensityUtils.dp2px(context, 8);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    public void setTags(List<String> tags) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            // Captured per tag, so each callback reports its own index in the list.
            final int position = i;
            final TagView tag = new TagView(getContext());
            tag.setText(tags.get(i));
            tag.setBackgroundResource(R.drawable.ipsmap_tag_background);
            tag.setPadding(gap, gap / 2, gap, gap / 2);
            tag.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener is read at tap time, so it can be set before or after setTags.
                    listener.onTagClick(position, tag.getText().toString());
                }
            });
            tag.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onTagLongClick(position, tag.getText().toString());
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A tag is measured no wider than the container; its height is left unbounded.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The x > 0 test keeps a tag wider than the row on a row of its own instead of leaving
            // an empty row above it.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            // The gap follows every tag and counts in the next check: with width 300 and tags of
            // 140 and 150, x becomes 148, and 148 + 150 = 298 still fits.
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is the top of the last row plus its height; with no tags this is 0, resolved
        // against the parent's spec.
        setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Reuses the sizes stored by onMeasure, so the rows break at the same tags.
        int width = r - l;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
