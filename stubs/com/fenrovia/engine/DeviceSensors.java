/*
 * Stand-in for the device's motion, heading and magnetic sensors: plain holders that the engine
 * reads and a run or test sets. No sensor is read.
 */
package com.fenrovia.engine;

public final class DeviceSensors {
    private static SAILS.NeedMagneticCalibrationCallback calibrationCallback;

    private DeviceSensors() {
    }

    static class MotionTracker {
        long lastMotionTime;
    }

    static class HeadingTracker {
        double heading;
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
}
