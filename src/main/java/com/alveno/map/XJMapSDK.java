package com.alveno.map;

import android.content.Context;

import java.util.Locale;

/**
 * The map SDK's set-up and the hooks that the host app hands in.
 */
public class XJMapSDK {
    /** The language of the map's voice prompts; null speaks Taiwanese Mandarin. */
    public static Locale locale;
    public static Context appContext;
}
