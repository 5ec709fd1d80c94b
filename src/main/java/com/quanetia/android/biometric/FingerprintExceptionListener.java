package com.quanetia.android.biometric;

/**
 * Told when the sensor stops answering during continuous capture.
 */
public interface FingerprintExceptionListener {
    void onDeviceException();
}
