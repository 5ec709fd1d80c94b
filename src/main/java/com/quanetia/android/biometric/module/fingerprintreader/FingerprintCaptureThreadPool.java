/*
 * Keeps at most one capture loop per sensor and index in a static map and runs each loop on a new
 * thread named after its index. start, and the map changes made by cancel and destroy, hold the
 * class lock. The loops themselves are cancelled after that lock is released.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One running capture loop per sensor and index, each on its own thread.
 */
public class FingerprintCaptureThreadPool {
    /**
     * Keys are Arrays.asList(sensor, index), so equality follows the sensor's equals and the
     * Integer value. Two sensors at index 0 therefore get separate loops.
     */
    private static final Map<List<Object>, FingerprintCaptureThread> threads = new HashMap<>();

    /**
     * Does nothing while a loop for the same sensor and index runs.
     */
    public static synchronized void start(FingerprintSensor fingerprintSensor, int index) {
        List<Object> key = Arrays.asList(fingerprintSensor, index);
        if (threads.containsKey(key)) {
            return;
        }
        FingerprintCaptureThread captureThread = new FingerprintCaptureThread(fingerprintSensor, index);
        threads.put(key, captureThread);
        new Thread(captureThread, "FingerprintCapture-" + index).start();
    }

    /**
     * The entry is removed before the loop is cancelled, so a later start for the same pair
     * creates a new loop even while the old one is still ending.
     */
    public static void cancel(FingerprintSensor fingerprintSensor, int index) {
        FingerprintCaptureThread captureThread;
        synchronized (FingerprintCaptureThreadPool.class) {
            captureThread = threads.remove(Arrays.asList(fingerprintSensor, index));
        }
        if (null != captureThread) {
            captureThread.cancel();
        }
    }

    public static void destroy() {
        List<FingerprintCaptureThread> all;
        synchronized (FingerprintCaptureThreadPool.class) {
            all = new ArrayList<>(threads.values());
            threads.clear();
        }
        for (FingerprintCaptureThread captureThread : all) {
            captureThread.cancel();
        }
    }
}
