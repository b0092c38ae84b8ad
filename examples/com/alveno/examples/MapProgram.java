/*
 * Runs the map program end to end under Robolectric. It grants permissions, sets up the launcher
 * activity and waits until that activity starts another one. It then builds the map activity from
 * the captured intent and gives its window focus. After a fixed three-second wait, it walks the
 * map screen's visible view tree and prints one line per view: its class, its resource entry name
 * if it has one, and any text, indented two spaces per level.
 */
package com.alveno.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alveno.map.MapLauncherActivity;
import com.alveno.map.ui.activity.XJMapActivity;
import com.parse.ParseTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program in its host, Robolectric, as its launcher does, against the Parse server
 * and the sample building, and prints the views that the map screen then shows:
 * {@code bash server/start.sh && mvn -B test -Dtest=MapProgram}
 */
@RunWith(RobolectricTestRunner.class)
public class MapProgram {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made while the launcher and
        // the map screen start already see both permissions as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MapLauncherActivity.class).setup();
        // peekNextStartedActivity only looks at the queued intent; the next line's
        // getNextStartedActivity takes it off the queue.
        ParseTesting.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        XJMapActivity map = Robolectric.buildActivity(XJMapActivity.class, intent).setup().windowFocusChanged(true).get();
        // Computed once outside the lambda, so the polling condition compares against a fixed
        // deadline rather than a moving one.
        long until = System.currentTimeMillis() + 3000;
        ParseTesting.await(() -> System.currentTimeMillis() > until);
        print(map.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here skips a view that is INVISIBLE or GONE, and skips its whole subtree with
        // it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, so views without an id (View.NO_ID is -1) print no
        // "#name" part.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of recursion adds two spaces, so a child of the root's child prints
                // with four spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
