/*
 * Declares what a fingerprint sensor offers callers: opening and closing by index, continuous
 * capture driven by a capture listener set per index, image size and device details, an exception
 * listener, and destroy. The tests set an index's listener before startCapture, because
 * startCapture refuses an index that has none.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.FingerprintExceptionListener;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

public interface FingerprintInterface {
    void SetFingerprintExceptionListener(FingerprintExceptionListener listener);

    int getImageWidth();

    int getImageHeight();

    int getLastTempLen();

    String getStrSerialNumber();

    String getFirmwareVersion();

    void open(int index) throws FingerprintException;

    void close(int index) throws FingerprintException;

    void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener);

    void startCapture(int index) throws FingerprintException;

    void stopCapture(int index) throws FingerprintException;

    void destroy();
}
