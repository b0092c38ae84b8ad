package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

/**
 * A host app of the SDK: its URL scheme and the mapping projects it may show.
 */
@ParseClassName("App")
public class App extends ParseObject {

    /**
     * A relation, not a list, so its projects have to be read through its getQuery().
     */
    public ParseRelation<Project> getProjects() {
        return getRelation("projects");
    }

    public String getScheme() {
        return getString("scheme");
    }
}
