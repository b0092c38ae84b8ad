package com.alveno.map;

import com.parse.ParseTesting;

/** The program as each test starts it: Robolectric keeps Parse's set-up between tests, so it is forgotten first. */
public class TestMapApplication extends MapApplication {
    @Override
    public void onCreate() {
        ParseTesting.reset();
        super.onCreate();
    }

    /** Waits until the location SDK knows the program's App row. */
    public static void awaitSdk() {
        // Polls until sdkReady completes; a test that reads the SDK earlier would find no App row
        // yet.
        ParseTesting.await(sdkReady::isCompleted);
    }
}
