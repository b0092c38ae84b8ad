package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A check-in of a user at a region.
 */
@ParseClassName("Punch")
public class Punch extends ParseObject {
}
