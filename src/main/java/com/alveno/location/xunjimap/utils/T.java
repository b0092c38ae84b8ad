/*
 * Shows short or long toasts from a string resource id or a text, each through
 * XJLocationSDK.context.
 */
package com.alveno.location.xunjimap.utils;

import android.widget.Toast;

import com.alveno.location.xunjimap.XJLocationSDK;

/** Toasts, shown through the context that the SDK was set up with. */
public class T {
    /**
     * That static context must be set before any call, and calls must come from a thread with a
     * Looper, such as the UI thread.
     */
    public static void showShort(int resId) {
        Toast.makeText(XJLocationSDK.context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(String text) {
        Toast.makeText(XJLocationSDK.context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(int resId) {
        Toast.makeText(XJLocationSDK.context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showLong(String text) {
        Toast.makeText(XJLocationSDK.context, text, Toast.LENGTH_LONG).show();
    }
}
