package com.alveno.map;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alveno.location.xunjimap.XJLocationSDK;

import bolts.Task;

/**
 * The program: it sets up the map SDK, sharing through the device's share sheet, and the location
 * SDK, whose set-up ends when the program's App row has been read.
 */
public class MapApplication extends Application {
    static Task<Void> sdkReady;

    @Override
    public void onCreate() {
        super.onCreate();
        // The map SDK is set up first. Its share hook is this class's share method.
        XJMapSDK.init(this, null, this::share);
        // Kept so the launcher can wait for the location SDK before opening the map.
        sdkReady = XJLocationSDK.init(this);
    }

    private void share(String title, String content, String url, Bitmap thumbnail) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, content + "\n" + url);
        // NEW_TASK is required because an Application context has no task to start into.
        startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
