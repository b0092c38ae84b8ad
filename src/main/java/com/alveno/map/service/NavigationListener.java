/*
 * Callbacks for navigation start, int status changes, pause and stop.
 */
package com.alveno.map.service;

public interface NavigationListener {

    void onStart();
    void onStatusChanged(int status);
    public void onPause();
    public void onStop();

}
