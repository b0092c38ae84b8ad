package com.fenrovia.engine;

/**
 * One floor of a building as the engine's algorithms see it.
 */
class Floor2 {
    /** Vertical order of the floor; a move between two levels is a floor change. */
    int level;
}
