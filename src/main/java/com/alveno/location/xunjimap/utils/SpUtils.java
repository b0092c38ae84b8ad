package com.alveno.location.xunjimap.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored settings. */
public class SpUtils {
    private static final String FILE = "ipsmap";
    private static final String SEARCH_HISTORY = "search_history";
    private static final String CAR_CHECK = "car_check_";
    private static final String GUIDE_WHITE_LIST = "guide_white_list";
    private static final String USER_MOBILE = "user_mobile";

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file to this app. All settings share the one file, ipsmap.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The search history, a JSON array of keywords; "" when there is none. */
    public static String getSearchHistoryJson(Context context) {
        return preferences(context).getString(SEARCH_HISTORY, "");
    }

    public static void setSearchHistory(Context context, String json) {
        // apply writes in the background, and a read right after still sees the new value.
        preferences(context).edit().putString(SEARCH_HISTORY, json).apply();
    }

    public static void clearSearchHistory(Context context) {
        preferences(context).edit().remove(SEARCH_HISTORY).apply();
    }

    /** The parked car of a project, as JSON; "" when none is parked. */
    public static String getCarCheckDatas(Context context, String projectId) {
        // The key carries the project id, so each project keeps its own parked car.
        return preferences(context).getString(CAR_CHECK + projectId, "");
    }

    public static void setCarCheckDatas(Context context, String json, String projectId) {
        preferences(context).edit().putString(CAR_CHECK + projectId, json).apply();
    }

    /** How often the background-whitelist guide was shown. */
    public static int getGuideWhiteList(Context context) {
        // This reads 0 when nothing was stored.
        return preferences(context).getInt(GUIDE_WHITE_LIST, 0);
    }

    public static String getUserMobile(Context context) {
        // This reads "" when no mobile is stored.
        return preferences(context).getString(USER_MOBILE, "");
    }
}
