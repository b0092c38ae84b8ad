/*
 * Stand-in for the engine's GPS fix: this host has no GPS receiver, so it only holds the range
 * that the location matcher tunes.
 */
package com.fenrovia.engine;

class GPSLocation {
    float range = 35;
}
