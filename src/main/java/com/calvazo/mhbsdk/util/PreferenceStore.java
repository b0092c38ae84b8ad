package com.calvazo.mhbsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** The SDK's stored values. */
public class PreferenceStore {
    private static final String FILE = "mhbsdk";
    private static final String DEVICE_UUID = "";
    private static final String FIRST_ENTER_PAGE = "first_enter_page";
    private static final String KEY_BYTES = "key_bytes";
    /**
     * Null until init runs, and getInstance returns it as is, so init must be called first. Each
     * further init replaces the instance.
     */
    private static PreferenceStore instance;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        // The application context is used so that the singleton holds no activity.
        preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PreferenceStore(context);
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /** The encrypted device id, stored by MHB.configure under the key it uses. */
    public String getDeviceUuid() {
        return getString(DEVICE_UUID);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the new value can be read at once.
        preferences.edit().putString(key, value).apply();
    }

    /** The stored value, or "" when there is none. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getFirstEnterPage() {
        return getString(FIRST_ENTER_PAGE);
    }

    public void setFirstEnterPage(String value) {
        putString(FIRST_ENTER_PAGE, value);
    }

    /** The initialisation vector of the stored card number. */
    public void setKeyBytes(byte[] iv) {
        putString(KEY_BYTES, bytesToHex(iv));
    }

    public byte[] getKeyBytes() {
        // With nothing stored, this gives an empty array.
        return hexToBytes(getString(KEY_BYTES));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so {0x0a, -1} gives "0aff". Negative bytes appear
            // as their unsigned value.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Each pair of digits gives one byte, e.g. "ff" parses to 255 and is cast to -1. An odd
        // last digit is ignored, and "" gives an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
