package com.alveno.map.base;

import android.Manifest;
import android.content.Context;
import android.os.Vibrator;

import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.map.XJMapSDK;
import com.alveno.map.config.LocaleUtils;
import com.alveno.map.config.TtsSpeaker;

/**
 * The base of the map screen: a presenter screen in the map SDK's language, with the project it
 * shows, its voice, and the permissions it asks for (1: location and storage, 2: storage and
 * audio for voice search).
 */
public abstract class BaseIpsMapActivity<P extends BasePresenter> extends BasePresenterActivity<P> {
    protected Project project;
    /** The voice of the screen; set up by initMapSdk once the map may load. */
    protected TtsSpeaker sdkConfig;

    @Override
    protected void attachBaseContext(Context base) {
        // The wrap happens before super, so every resource this screen loads is in the SDK's
        // language. A null locale keeps the device's language.
        super.attachBaseContext(XJMapSDK.locale == null ? base : LocaleUtils.wrapContextLocale(base, XJMapSDK.locale));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1 counts as granted when fine location is, whatever storage got. If location is
        // refused, nothing is called.
        if (requestCode == 1 && hasPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
            onLocationPermissionGranted();
        } else if (requestCode == 2) {
            // Only request 2 reaches the base class's handling; other codes are ignored.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Called when the location permission is granted: the map may load. */
    public void onLocationPermissionGranted() {
    }

    protected void initMapSdk() {
        sdkConfig = TtsSpeaker.getInstance(this);
    }

    /** Stops what is being said by starting the voice anew. */
    protected void onPermissionsReady() {
        // The old speaker is released before a new one is fetched.
        if (sdkConfig != null) {
            sdkConfig.release();
        }
        initMapSdk();
    }

    /**
     * Vibrates for 300 ms and needs the VIBRATE permission.
     */
    protected void vibrate() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
    }
}
