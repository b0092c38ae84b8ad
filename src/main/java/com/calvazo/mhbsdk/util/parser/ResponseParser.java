package com.calvazo.mhbsdk.util.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the server's JSON answers: an object as a flat map of strings, where nested arrays and
 * objects stay JSON text to be read again, and an array of objects as a list of such maps.
 */
public class ResponseParser {
    public static AbstractMap<String, String> parse(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static ArrayList<HashMap<String, String>> decode(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException when an element is not an object.
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    private static HashMap<String, String> toMap(JSONObject object) {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes a null value, not "null". Numbers and booleans become their
            // text, and nested arrays and objects become their JSON text.
            map.put(key, object.isNull(key) ? null : String.valueOf(object.opt(key)));
        }
        return map;
    }
}
