/*
 * Stand-in for the renderer's list overlay: a list of items drawn together.
 */
package com.fenrovia.engine.overlay;

import java.util.ArrayList;
import java.util.List;

public class ListOverlay {
    private final List<OverlayItem> overlayItems = new ArrayList<>();

    public List<OverlayItem> getOverlayItems() {
        return overlayItems;
    }
}
