/*
 * Stand-in for the renderer's screen density, which the map view sets from the display.
 */
package com.fenrovia.engine.overlay;

public final class ScreenDensity {
    public static float density = 1f;

    private ScreenDensity() {
    }
}
