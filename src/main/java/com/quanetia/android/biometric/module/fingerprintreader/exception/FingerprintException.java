/*
 * Every failure is built through a named factory method that supplies the operation and a code.
 * The private constructor turns these into a message such as "Capture failed, error code: -3" for
 * CaptureFail(-3).
 */
package com.quanetia.android.biometric.module.fingerprintreader.exception;

/**
 * A failed sensor operation. The message names the failure and its code.
 */
public class FingerprintException extends Exception {
    /**
     * OpenCloseTest expects a failed open to carry the transport's reason code here, for example
     * NO_DEVICE, which is -101.
     */
    private final int errorCode;

    private FingerprintException(String failure, int errorCode) {
        super(failure + " failed, error code: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static FingerprintException openFingerprintSensorFailed(int errorCode) {
        return new FingerprintException("Open fingerprint sensor", errorCode);
    }

    public static FingerprintException initFpServiceFailed(int errorCode) {
        return new FingerprintException("Init fingerprint service", errorCode);
    }

    public static FingerprintException closeFingerprintSensorFailed(int errorCode) {
        return new FingerprintException("Close fingerprint sensor", errorCode);
    }

    /**
     * Thread start and stop failures have no code of their own and always carry -1.
     */
    public static FingerprintException startCaptureThreadFailed() {
        return new FingerprintException("Start capture thread", -1);
    }

    public static FingerprintException stopCaptureThreadFailed() {
        return new FingerprintException("Stop capture thread", -1);
    }

    public static FingerprintException CaptureFail(int errorCode) {
        return new FingerprintException("Capture", errorCode);
    }
}
