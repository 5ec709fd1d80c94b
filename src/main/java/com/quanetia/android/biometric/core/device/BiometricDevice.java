package com.quanetia.android.biometric.core.device;

import android.content.Context;

import java.util.Map;

/**
 * Base of a sensor: its transport and the lock its native calls are made under.
 */
public abstract class BiometricDevice {
    protected TransportDevice transportDevice = null;
    protected Object deviceLock = new Object();

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> parameters) {
        transportDevice = new TransportDevice(context, parameters);
    }

    public BiometricDevice() {
    }
}
