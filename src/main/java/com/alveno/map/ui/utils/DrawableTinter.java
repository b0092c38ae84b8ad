/*
 * Sets the tint of the given drawable to the colour resource ipsmap_tvOrg1, resolved for this
 * context, through DrawableCompat.
 */
package com.alveno.map.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.alveno.map.R;

/** Colours a marker in the map's accent for markers. */
public class DrawableTinter {
    public static void tint(Drawable drawable, Context context) {
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.ipsmap_tvOrg1));
    }
}
