package com.alveno.location.xunjimap.utils;

import android.content.Context;

public class Constants {
    /** The host app's label, as the launcher shows it. */
    public static String getAppName(Context context) {
        // loadLabel resolves a label resource, so the name follows the device language.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
