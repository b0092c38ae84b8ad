package com.alveno.map.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.map.R;

/** Five stars; tapping the n-th selects the first n and reports n. */
public class XJRatingBar extends LinearLayout {
    private static final int STARS = 5;
    private OnRatingChangeListener listener;

    public interface OnRatingChangeListener {
        void onRatingChange(int rating);
    }

    public XJRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = DensityUtils.dp2px(context, 32);
        for (int i = 0; i < STARS; i++) {
            // Ratings run from 1 to 5. A star's click selects it and every star before it, then
            // reports that rating.
            final int rating = i + 1;
            View star = new View(context);
            LayoutParams params = new LayoutParams(size, size);
            // A quarter of the star size on each side, so neighbouring stars are half a star
            // apart.
            params.setMargins(size / 4, 0, size / 4, 0);
            star.setLayoutParams(params);
            star.setBackgroundResource(R.drawable.ipsmap_rating_star);
            star.setContentDescription(String.valueOf(rating));
            star.setOnClickListener(v -> {
                setCountSelected(rating);
                if (listener != null) {
                    listener.onRatingChange(rating);
                }
            });
            addView(star);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A count of 0 or less clears every star, and 5 or more selects all of them. This expects the
     * first STARS children to be the stars.
     */
    public void setCountSelected(int count) {
        for (int i = 0; i < STARS; i++) {
            getChildAt(i).setSelected(i < count);
        }
    }
}
