package com.alveno.location.xunjimap;

/**
 * Callback for a followed user's position, apart from the user's own.
 */
public interface UserToTargetLocationListener {
    /** The followed user's location. */
    void onReceiveLocation(XJLocation location);
}
