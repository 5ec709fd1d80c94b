/*
 * Carries two codes beside the message, both fixed at construction: errorCode for the operation
 * that failed and internalErrorCode for why it failed.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * A failed transport operation: errorCode names the operation, internalErrorCode the reason.
 */
public class BiometricTransportException extends Exception {
    private final int errorCode;
    private final int internalErrorCode;

    public BiometricTransportException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }
}
