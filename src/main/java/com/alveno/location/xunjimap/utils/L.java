/*
 * Forwards debug and error messages to Android's Log under the caller's tag.
 */
package com.alveno.location.xunjimap.utils;

import android.util.Log;

public class L {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
