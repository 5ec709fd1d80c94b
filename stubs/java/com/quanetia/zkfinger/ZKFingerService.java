/*
 * Stand-in for the fingerprint algorithm library's service: the real library can't be had.
 * It is initialised only while a sensor answers through the callback set on FingerprintService.
 */
package com.quanetia.zkfinger;

import java.util.HashMap;
import java.util.Map;

public class ZKFingerService {
    public static final int ERROR_NO_SENSOR = -1;

    private static final Map<Integer, Integer> parameters = new HashMap<>();

    public static synchronized int init() {
        FingerprintService.CBInterface callBack = FingerprintService.callBack;
        FingerprintService.initialised = null != callBack && 0 != callBack.CheckSensor(0);
        return FingerprintService.initialised ? 0 : ERROR_NO_SENSOR;
    }

    public static synchronized void free() {
        FingerprintService.initialised = false;
    }

    public static synchronized void setParameter(int code, int value) {
        parameters.put(code, value);
    }
}
