package com.alveno.map.layout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity for the soft keyboard: when the visible part of its content shrinks by more
 * than a quarter (the window must resize for the keyboard), the keyboard is open.
 */
public class VoiceRecognizerFactory {
    public static Releasable create(Activity activity, final KeyboardVisibilityListener listener) {
        final View content = getContentView(activity);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                content.getWindowVisibleDisplayFrame(frame);
                int height = content.getRootView().getHeight();
                boolean open = height - frame.height() > height / 4;
                if (open != visible) {
                    visible = open;
                    listener.onVisibilityChanged(open);
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return new GlobalLayoutRemover(activity, layoutListener);
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
