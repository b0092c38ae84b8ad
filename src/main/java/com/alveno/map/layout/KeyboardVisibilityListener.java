/*
 * Single callback receiving true or false as visibility changes.
 */
package com.alveno.map.layout;

public interface KeyboardVisibilityListener {

    void onVisibilityChanged(boolean visible);

}
