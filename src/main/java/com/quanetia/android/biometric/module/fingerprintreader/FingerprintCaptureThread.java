/*
 * A Runnable loop that keeps reading images from one sensor index until it is cancelled, pausing
 * 100 ms before each pass. Unless only-capture mode is set, it also extracts a template from each
 * image. Results go to the capture listener registered for that index: image, template or error.
 * The template's length and Base64 text are stored back on the sensor. Repeated capture failures
 * while the device reports an unhealthy status are escalated to the sensor's exception listener.
 * cancel() stops the loop and waits on a latch that run() counts down when it leaves.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.util.Base64;

import com.quanetia.android.biometric.FingerprintExceptionListener;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FingerprintCaptureThread implements Runnable  {
    private FingerprintSensor fingerprintSensor = null;
    /**
     * Selects both the listener key and the sensor index passed to capture and status calls.
     */
    private int index;
    /**
     * Looked up once at construction, so the listener for this index must be registered with the
     * sensor before the thread object is built.
     */
    private FingerprintCaptureListener fingerprintCaptureListener = null;
    /**
     * Written by cancel() on another thread and read at the top of each pass, so the loop ends
     * only after its current capture finishes.
     */
    private volatile boolean isCancel = false;
    /**
     * Created inside run(), so a cancel() before run() starts finds it null and does not wait.
     */
    private volatile CountDownLatch countdownLatch = null;
    /**
     * Allocated once and reused, so captureOK receives the same array each pass and the next
     * capture overwrites it.
     */
    private byte[] mfpImage  = null;
    private byte[] mfpTemplate = null;
    /**
     * Consecutive failures with an unhealthy device status, capped at MAX_TRY_CNT.
     */
    private int mExceptCnt = 0;
    private final int MAX_TRY_CNT = 5;
    public FingerprintCaptureThread(FingerprintSensor fingerprintSensor, int index) {
        this.fingerprintSensor = fingerprintSensor;
        this.index = index;
        fingerprintCaptureListener = fingerprintSensor.getFingerprintCaptureListenerList().get(FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + index);
    }

    @Override
    public void run() {
        countdownLatch = new CountDownLatch(1);
        while (!isCancel) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (null == mfpImage) {
                    // Sized width times height, one byte per pixel; the dimensions come from the
                    // sensor's open, so they are 0 before a successful open.
                    mfpImage = new byte[fingerprintSensor.getImageWidth() * fingerprintSensor.getImageHeight()];
                }
                fingerprintSensor.capture(this.index, mfpImage);
                // Any successful capture clears the failure streak.
                mExceptCnt = 0;
                fingerprintCaptureListener.captureOK(mfpImage);

                if (ZKFingerConfig.isOnlyCapture()) {
                    continue;
                }

                if (null == mfpTemplate) {
                    // extractOK is given this whole 2048-byte buffer; only the first ret bytes
                    // (the length stored via setLastTempLen) are template data.
                    mfpTemplate = new byte[2048];
                }
                int[] fpScore = new int[1];
                int ret = FingerprintService.extract(mfpImage, fingerprintSensor.getImageWidth(), fingerprintSensor.getImageHeight(), mfpTemplate, fpScore);
                // extract returns the template length; zero or a negative code is reported as an
                // extraction error, and the loop tries again.
                if (ret <= 0) {
                    fingerprintCaptureListener.extractError(ret);
                    continue;
                }

                fingerprintSensor.setLastTempLen(ret);
                // Only the first ret bytes are encoded, for example 600 of the 2048.
                String strBase64Template = Base64.encodeToString(mfpTemplate, 0, ret, Base64.NO_WRAP);
                fingerprintSensor.setLastTempBase64(strBase64Template);
                fingerprintCaptureListener.extractOK(mfpTemplate);

            } catch (FingerprintException e) {
                int statusCode = fingerprintSensor.getDeviceStatus(index);
                // getDeviceStatus maps a native 0 to 1, so 1 means healthy and the streak resets.
                if (1 == statusCode) {
                    LogHelper.d("usb is ok!");
                    mExceptCnt = 0;
                } else {
                    // The counter stops at 5, so the fifth straight failure fires
                    // onDeviceException and so does every failure after it until a healthy status
                    // resets it. A status of -99998 fires it at once.
                    if (mExceptCnt < MAX_TRY_CNT) {
                        mExceptCnt++;
                    }
                    if ((mExceptCnt == MAX_TRY_CNT) || (statusCode == -99998)) {
                        FingerprintExceptionListener listener = fingerprintSensor.getFingerprintExceptionListener();
                        if (null != listener) {
                            LogHelper.d("!!!exception occurred!!!");
                            listener.onDeviceException();
                        }
                    }
                }
                // The capture listener hears of every failure, whether or not it was escalated.
                fingerprintCaptureListener.captureError(e);
            }
        }
        countdownLatch.countDown();
    }

    public void cancel() {
        isCancel = true;
        try {
            if (null != countdownLatch) {
                // Waits at most two seconds for run() to leave its loop before the buffers are
                // dropped.
                countdownLatch.await(2, TimeUnit.SECONDS);
            }

            if (null != mfpImage) {
                mfpImage = null;
            }

            if (null != mfpTemplate) {
                mfpTemplate = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isCancel() {
        return isCancel;
    }
}
