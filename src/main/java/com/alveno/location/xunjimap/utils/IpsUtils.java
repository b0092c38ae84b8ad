package com.alveno.location.xunjimap.utils;

import android.provider.Settings;

import com.alveno.location.R;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.fenrovia.engine.SAILS;

import java.util.Random;

public class IpsUtils {
    /** This device's id, which its records in the backend carry. */
    public static String getDeviceID() {
        // Every method here needs XJLocationSDK.context set beforehand.
        return Settings.Secure.getString(XJLocationSDK.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The walking time of that many metres, at a metre a second, in whole minutes (at least 1). */
    public static String getDistanceTime(int meters) {
        // (meters + 59) / 60 rounds up: 61 m gives 2. The max keeps 0 m at 1.
        return XJLocationSDK.context.getString(R.string.ips_minutes, Math.max(1, (meters + 59) / 60));
    }

    /** Seconds as minutes and seconds. */
    public static String getTimeStr(int seconds) {
        // 125 seconds gives 2 and 5.
        return XJLocationSDK.context.getString(R.string.ips_minutes_seconds, seconds / 60, seconds % 60);
    }

    /** The floor's description, or its name when the building gives none. */
    public static String getFloorDescription(SAILS sails, String floorName) {
        String description = sails.getFloorDescription(floorName);
        return description == null ? floorName : description;
    }

    /** A four-digit PIN for a new location-sharing group. */
    public static String getRadomGroupId() {
        // nextInt(9000) gives 0..8999, so the PIN runs 1000..9999 and never starts with 0.
        return String.valueOf(1000 + new Random().nextInt(9000));
    }
}
