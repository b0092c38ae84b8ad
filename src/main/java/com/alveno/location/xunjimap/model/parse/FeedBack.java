package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A rating and comments left after a navigation.
 */
@ParseClassName("FeedBack")
public class FeedBack extends ParseObject {
}
