package com.alveno.location.uploadlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * A system settings screen that lets the app keep running in the background, for the reason the
 * app gives.
 */
public class IntentWrapper {
    public final Intent intent;
    public final String reason;

    IntentWrapper(Intent intent, String reason) {
        this.intent = intent;
        this.reason = reason;
    }

    /** The settings screens that this device offers and the app still needs. */
    public static List<IntentWrapper> hasWhiteListMatters(Activity activity, String reason) {
        List<IntentWrapper> matters = new ArrayList<>();
        // isIgnoringBatteryOptimizations and this settings action exist only from API 23 (M), so
        // older devices get an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));
            // Offered only when the app is not yet exempt and some activity resolves the intent,
            // so starting it cannot fail for want of a handler.
            if (!power.isIgnoringBatteryOptimizations(activity.getPackageName())
                    && intent.resolveActivity(activity.getPackageManager()) != null) {
                matters.add(new IntentWrapper(intent, reason));
            }
        }
        return matters;
    }
}
