/*
 * Listener of the signal-data player stand-in: progress as a fraction, and the elapsed and
 * remaining time in seconds.
 */
package com.fenrovia.engine;

public interface LocationSignalPlayerListener {
    void onProgressChanged(float progress, float elapsed, float remaining);
}
