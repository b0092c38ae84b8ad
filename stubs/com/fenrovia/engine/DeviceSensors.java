/*
 * Stand-in for the device's motion, heading and magnetic sensors: plain holders that the engine
 * reads and a run or test sets. No sensor is read.
 */
package com.fenrovia.engine;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class DeviceSensors {
    private static SAILS.NeedMagneticCalibrationCallback calibrationCallback;
    private static final Set<HeadingTracker> compasses = Collections.newSetFromMap(new WeakHashMap<HeadingTracker, Boolean>());

    private DeviceSensors() {
    }

    static class MotionTracker {
        long lastMotionTime;
    }

    /** The heading of an engine, which the compass sets. */
    static class HeadingTracker {
        double heading;

        HeadingTracker() {
            compasses.add(this);
        }
    }

    static class Booster {
        float boost;
    }

    static void setCalibrationCallback(SAILS.NeedMagneticCalibrationCallback callback) {
        calibrationCallback = callback;
    }

    /** Reports that the compass needs calibrating, as the magnetometer would. */
    public static void needCalibration(int type) {
        if (calibrationCallback != null) {
            calibrationCallback.onNeedCalibration(type);
        }
    }

    /** Sets the phone's heading, in degrees from north towards east, as the compass would. */
    public static void setHeading(double degrees) {
        for (HeadingTracker compass : compasses) {
            compass.heading = degrees;
        }
    }

    /** Reports the phone's tilt during the calibration, as the magnetometer would. */
    public static void calibrationTilt(float xAngle, float yAngle, List<Integer> list, int direction) {
        if (calibrationCallback != null) {
            calibrationCallback.onCalibrationTiltAngleUpdated(xAngle, yAngle, list, direction);
        }
    }

    /** Reports that the calibration is done, as the magnetometer would. */
    public static void finishCalibration() {
        if (calibrationCallback != null) {
            calibrationCallback.onFinishCalibration();
        }
    }
}
