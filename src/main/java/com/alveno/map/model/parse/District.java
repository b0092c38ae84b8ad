/*
 * Parse object for the District class; getName reads its name column through the NAME key.
 */
package com.alveno.map.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("District")
public class District extends ParseObject {
    public static final String NAME = "name";

    public String getName() {
        return getString(NAME);
    }
}
