package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Names that are searched as one: the array "synonym".
 */
@ParseClassName("Synonym")
public class Synonym extends ParseObject {
}
