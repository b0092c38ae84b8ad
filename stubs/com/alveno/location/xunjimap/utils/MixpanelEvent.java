/*
 * Stand-in for the SDK's analytics: each event is recorded in memory, with its properties, and
 * nothing is sent anywhere.
 */
package com.alveno.location.xunjimap.utils;

import com.alveno.location.xunjimap.model.parse.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MixpanelEvent {
    /** The events recorded since the process started, each as its name and properties. */
    public static final List<String> events = new ArrayList<>();
    private static final MixpanelEvent instance = new MixpanelEvent();

    private static void track(String event, Object... properties) {
        synchronized (events) {
            events.add(event + Arrays.toString(properties));
        }
    }

    public static MixpanelEvent Mixpanel() {
        return instance;
    }

    /** Recorded events are kept; there is nowhere to send them. */
    public void flush() {
    }

    public static void setProject(Project project) {
        track("Project", project.getName());
    }

    public static void enterSDKMode(String page, String poiName, String link) {
        track("Enter SDK", page, poiName, link);
    }

    public static void clickRegion(String regionName, Object state) {
        track("Click Region", regionName, state);
    }

    public static void isInThisMap(boolean inMap) {
        track("In This Map", inMap);
    }

    public static void search(String keyword, int count, String way) {
        track("Search", keyword, count, way);
    }

    public static void navigation(Object... properties) {
        track("Navigation", properties);
    }

    public static void updateFeedBack(Object... properties) {
        track("Feedback", properties);
    }

    public static void locShare(String shareType, String target) {
        track("Location Share", shareType, target);
    }

    public static void locShareCreate(String groupId, String name) {
        track("Location Share Create", groupId, name);
    }

    public static void locShareLocRegion(String regionName) {
        track("Share Region", regionName);
    }

    public static void locShareMyLocation() {
        track("Share My Location");
    }

    public static void timeKeepSDK() {
        track("Time SDK Start");
    }

    public static void timeKeepSDKTrack() {
        track("Time SDK End");
    }

    public static void timeLoadMap() {
        track("Time Load Map Start");
    }

    public static void timeLoadMapTrack(boolean success) {
        track("Time Load Map End", success);
    }

    public static void timeLocationFix() {
        track("Time Location Fix Start");
    }

    public static void timeLocationFixTrack() {
        track("Time Location Fix End");
    }
}
