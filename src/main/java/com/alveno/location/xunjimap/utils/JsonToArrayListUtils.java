/*
 * Parses a JSON array of signal readings and appends one SensorElement per entry to a list that
 * the caller passes in and keeps. Construction only stores the input; the parsing happens when
 * invoke is called.
 */
package com.alveno.location.xunjimap.utils;

import com.fenrovia.engine.SensorElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads recorded signal data, a JSON array of {"time": ms, "beacon": id, "rssi": dBm}, into a
 * list of sensor elements.
 */
public class JsonToArrayListUtils {
    private final String json;
    private final ArrayList<SensorElement> elements;

    public JsonToArrayListUtils(String json, ArrayList<SensorElement> elements) {
        this.json = json;
        this.elements = elements;
    }

    /**
     * Appends to the given list without clearing it. On malformed JSON, or an entry lacking a key,
     * it logs and stops: elements read before the failing entry stay in the list and the rest are
     * skipped.
     */
    public void invoke() {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                SensorElement element = new SensorElement();
                element.time = o.getLong("time");
                element.beaconId = o.getLong("beacon");
                element.rssi = o.getInt("rssi");
                elements.add(element);
            }
        } catch (JSONException e) {
            L.e("JsonToArrayListUtils", e.toString());
        }
    }
}
