/*
 * Stand-in for the protection runtime's root check: it looks for an su binary and for a build
 * signed with test keys on the device in hand, and answers okValue when it finds neither.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class RootDetector {
    private static final String[] SU = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    private RootDetector() {
    }

    public static int isDeviceRooted(Context context, int okValue) {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU) {
            rooted |= new File(path).exists();
        }
        return rooted ? okValue + 1 : okValue;
    }
}
