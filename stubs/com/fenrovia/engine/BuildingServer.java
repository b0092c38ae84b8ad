/*
 * Stand-in for the engine's building server: it reads one plain JSON file per building id from
 * the address that the engine is given (a folder, a local URL, or file:///android_asset/... for
 * the app's own assets) and keeps what it read as the cache. The token is not checked.
 */
package com.fenrovia.engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class BuildingServer {
    private static final String ASSETS = "file:///android_asset/";
    private static final Map<String, String> cache = new HashMap<>();

    private BuildingServer() {
    }

    static synchronized boolean hasCached(String buildingId) {
        return cache.containsKey(buildingId);
    }

    static String fetch(Context context, String serverURL, String buildingId) throws IOException {
        String address = serverURL + buildingId + ".json";
        try (InputStream in = address.startsWith(ASSETS)
                ? context.getAssets().open(address.substring(ASSETS.length()))
                : new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String json = out.toString("UTF-8");
            synchronized (BuildingServer.class) {
                cache.put(buildingId, json);
            }
            return json;
        }
    }
}
