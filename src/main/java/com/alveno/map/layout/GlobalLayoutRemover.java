/*
 * Detaches a global-layout listener from an Activity's content view on release, holding both only
 * through weak references so the remover keeps neither alive. If either has already been
 * collected, nothing is removed. Both references are cleared afterwards, so a second release does
 * nothing.
 */
package com.alveno.map.layout;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * 内存泄露回收工具
 */
public class GlobalLayoutRemover implements Releasable {

    private WeakReference<Activity> activityRef;
    private WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef;

    public GlobalLayoutRemover(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void release() {
        Activity activity = activityRef.get();
        ViewTreeObserver.OnGlobalLayoutListener listener = listenerRef.get();
        if (null != activity && null != listener) {
            View contentView = VoiceRecognizerFactory.getContentView(activity);
            // API 16 renamed the removal method; older devices only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            } else {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }
        }
        activityRef.clear();
        listenerRef.clear();
    }
}
