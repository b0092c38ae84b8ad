/*
 * Stand-in for the engine's signal-data player: it replays recorded BLE readings into the
 * BeaconScanner stand-in at their recorded times, as scans: the readings of one time replace
 * those of the time before, so the locating loop runs on them.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class SignalPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<SensorElement> elements = new ArrayList<>();
    private LocationSignalPlayerListener listener;
    private int next;
    private long position;
    private boolean playing;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            position = elements.get(next).time;
            BeaconScanner.clear();
            for (; next < elements.size() && elements.get(next).time == position; next++) {
                BeaconScanner.setReading(elements.get(next).beaconId, elements.get(next).rssi);
            }
            report();
            schedule();
        }
    };

    void load(List<SensorElement> recording) {
        stop();
        elements = new ArrayList<>(recording);
    }

    void setListener(LocationSignalPlayerListener listener) {
        this.listener = listener;
    }

    void play() {
        playing = true;
        schedule();
    }

    void pause() {
        playing = false;
        handler.removeCallbacks(step);
    }

    void stop() {
        pause();
        next = 0;
        position = 0;
        report();
    }

    void setPercentage(int percent) {
        handler.removeCallbacks(step);
        position = total() * percent / 100;
        for (next = 0; next < elements.size() && elements.get(next).time < position; next++) {
        }
        report();
        if (playing) {
            schedule();
        }
    }

    private long total() {
        return elements.isEmpty() ? 0 : elements.get(elements.size() - 1).time;
    }

    private void schedule() {
        if (!playing || next >= elements.size()) {
            playing = false;
            return;
        }
        handler.postDelayed(step, Math.max(0, elements.get(next).time - position));
    }

    private void report() {
        if (listener != null) {
            long total = total();
            listener.onProgressChanged(total == 0 ? 0 : (float) position / total, position / 1000f, (total - position) / 1000f);
        }
    }
}
