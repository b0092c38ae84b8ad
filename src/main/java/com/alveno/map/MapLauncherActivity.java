package com.alveno.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alveno.map.ui.activity.XJMapActivity;

import bolts.Task;

/** The launcher: once the SDKs are set up, it opens the map of the setting ips_sample_map_id. */
public class MapLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // continueWith runs whether set-up succeeded or failed. It runs on the UI thread because
        // it starts an activity.
        MapApplication.sdkReady.continueWith(task -> {
            startActivity(new Intent(this, XJMapActivity.class).putExtra("map_id", getString(R.string.ips_sample_map_id)));
            finish();
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }
}
