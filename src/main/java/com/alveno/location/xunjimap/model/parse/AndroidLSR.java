package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * A recorded signal-data file of a building, for the signal-data player.
 */
@ParseClassName("AndroidLSR")
public class AndroidLSR extends ParseObject {

    public String getName() {
        return getString("name");
    }

    /**
     * Only a handle; the file's bytes are downloaded separately.
     */
    public ParseFile getFileObject() {
        return getParseFile("file");
    }
}
