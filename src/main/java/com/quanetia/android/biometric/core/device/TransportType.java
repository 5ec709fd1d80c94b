package com.quanetia.android.biometric.core.device;

/**
 * How a biometric device is reached. The fingerprint sensor has only USB.
 */
public enum TransportType {
    USB
}
