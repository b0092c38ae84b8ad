package com.alveno.location.xunjimap.utils;

/** The prompts spoken on arrival, when really walking and in a simulation. */
public class IpsConstants {
    /**
     * These are fixed Traditional Chinese text, not resources, so they ignore the locale.
     */
    public static final String NAV_REACH_REAL = "您已到達目的地附近，本次導航結束";
    public static final String NAV_REACH_SIMU = "模擬導航結束";
}
