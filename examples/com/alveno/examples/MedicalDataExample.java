/*
 * Drives the medical-data SDK as a host activity would. It starts a local SdkServer, configures
 * MHB for a user with a plain Activity as host, starts a session and then fetches that user's
 * data. Each step reports only through a callback that writes outcome, and the test polls until
 * outcome is non-null. For that reason outcome has to be reset to null between the two steps. At
 * the end it prints the requests the server recorded and stops the server.
 */
package com.alveno.examples;

import android.app.Activity;

import com.calvazo.mhbsdk.MHB;
import com.parse.ParseTesting;

import java.io.FileInputStream;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;
import mhbserver.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The medical-data SDK in a host app, against the SDK server's stand-in, hosted by Robolectric:
 * {@code mvn -B test -Dtest=MedicalDataExample}
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalDataExample {
    /**
     * Null means the pending call has not answered yet; each callback sets it to a message that
     * records success or failure.
     */
    private String outcome;

    @Test
    public void startAndFetch() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider()); // a device has its key store built in
        SdkServer server = new SdkServer();
        server.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        MHB sdk = MHB.configure(host, "host-user");
        sdk.startProc(new MHB.StartProcCallback() {
            public void onStarProcSuccess() {
                outcome = "session started";
            }

            public void onStartProcFailure(String message) {
                outcome = "session refused: " + message;
            }
        });
        ParseTesting.await(() -> outcome != null);
        // getNextStartedActivity removes and returns the next intent the application started, or
        // null if none was started, so the printed value shows whether starting the session opened
        // a screen.
        System.out.println(outcome + ", opened " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Without this reset, the next wait would return at once on the start result instead of
        // waiting for the fetch callback.
        outcome = null;
        sdk.fetchData("host-user", new MHB.FetchDataCallback() {
            public void onFetchDataSuccess(FileInputStream file, String text) {
                outcome = "file: " + text;
            }

            public void onFetchDataFailure(String message) {
                outcome = "no file: " + message;
            }
        });
        ParseTesting.await(() -> outcome != null);
        System.out.println(outcome);
        System.out.println("requests: " + server.requests);
        server.stop();
    }
}
