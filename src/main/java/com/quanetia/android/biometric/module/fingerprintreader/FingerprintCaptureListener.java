package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * Results of continuous capture, called on the capture thread.
 */
public interface FingerprintCaptureListener {
    void captureOK(byte[] fpImage);

    void captureError(FingerprintException e);

    void extractOK(byte[] fpTemplate);

    void extractError(int errorCode);
}
