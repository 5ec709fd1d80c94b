/*
 * Shows one continuous-capture session in the order the tests also use: open the index, set its
 * listener, start capture, wait, stop, close, then destroy. Each callback runs on the capture
 * thread and reads the sensor's last quality or last template right after the result it reports.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

import org.junit.Test;

/**
 * The README's example, not part of the test run: SensorHost plugs the sensor into the app's
 * UsbManager, then the library is used as an app uses it.
 */
public class CaptureExample extends SensorHost {

    /**
     * This runs under the Robolectric runner that SensorHost declares. It writes no finger image,
     * so captureError may be all it prints.
     */
    @Test
    public void captureForASecond() throws Exception {
        FingerprintSensor fingerprintSensor = new FingerprintSensor(context, TransportType.USB, parameters());
        fingerprintSensor.open(0);
        fingerprintSensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            @Override
            public void captureOK(byte[] fpImage) {
                System.out.println("image: " + fpImage.length + " bytes, quality " + fingerprintSensor.getLastQuality());
            }

            @Override
            public void captureError(FingerprintException e) {
                System.out.println(e.getMessage());
            }

            @Override
            public void extractOK(byte[] fpTemplate) {
                System.out.println("template: " + fingerprintSensor.getLastTempLen() + " bytes, " + fingerprintSensor.getLastTempBase64());
            }

            @Override
            public void extractError(int errorCode) {
                System.out.println("extract failed, error code: " + errorCode);
            }
        });
        // The listener must already be set, because startCapture refuses an index that has none.
        fingerprintSensor.startCapture(0);
        // Capture runs on its own thread during the second this thread sleeps.
        Thread.sleep(1000);
        // stopCapture comes before close, the same order the tests follow.
        fingerprintSensor.stopCapture(0);
        fingerprintSensor.close(0);
        fingerprintSensor.destroy();
    }
}
