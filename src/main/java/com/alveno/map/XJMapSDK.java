package com.alveno.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.alveno.map.model.bean.IpsUserInfo;

import java.util.Locale;

/**
 * The map SDK's set-up and the hooks that the host app hands in.
 */
public class XJMapSDK {
    /** The language of the map's voice prompts; null speaks Taiwanese Mandarin. */
    public static Locale locale;
    public static Context appContext;
    /** The signed-in user of the host app, if any. */
    public static IpsUserInfo userInfo;
    /** The host's set-up; null until {@link #init} ran. */
    public static Config mapConfig;

    /** How the host app shares a place: to a chat app, with a title, text, link and picture. */
    public interface ShareCallback {
        void shareToWechat(String title, String content, String url, Bitmap thumbnail);
    }

    public static class Config {
        final ShareCallback shareCallback;

        Config(ShareCallback shareCallback) {
            this.shareCallback = shareCallback;
        }
    }

    /** Sets the map SDK up; without a share callback the map offers no sharing or sending. */
    public static void init(Context context, Locale locale, ShareCallback shareCallback) {
        // Only the application context is held statically, so no screen is kept alive by it.
        appContext = context.getApplicationContext();
        XJMapSDK.locale = locale;
        // A null callback is stored as is, and the getters then return null.
        mapConfig = new Config(shareCallback);
    }

    public static ShareCallback getShareCallback() {
        // This is null before init and when the host gave no callback.
        return mapConfig == null ? null : mapConfig.shareCallback;
    }

    /** The host's hook for sending the user's location; the share callback. */
    public static ShareCallback getListener() {
        // This and the next two getters return the one callback. The host handles sending, group
        // sharing and places in one method.
        return getShareCallback();
    }

    /** The host's hook for sharing a location group; the share callback. */
    public static ShareCallback getShareListener() {
        return getShareCallback();
    }

    /** The host's hook for sending a place; the share callback. */
    public static ShareCallback getCallback() {
        return getShareCallback();
    }

    public static IpsUserInfo getUserInfo() {
        return userInfo;
    }
}
