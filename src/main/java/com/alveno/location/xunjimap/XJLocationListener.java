package com.alveno.location.xunjimap;

/**
 * Callback for the user's own location; implementations must accept null.
 */
public interface XJLocationListener {
    /** The user's location, or null when none was found in time. */
    void onReceiveLocation(XJLocation location);
}
