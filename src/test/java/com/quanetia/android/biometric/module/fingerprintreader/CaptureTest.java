/*
 * Checks single and continuous capture against finger images that SensorHost writes to the file
 * named by the slkidcap.finger property. The tests expect pixels to arrive as written and each
 * continuous image to be followed by a template or an extract error. A missing finger or an
 * unplugged sensor should give capture errors, and stopping should end the loop. Every test relies
 * on SensorHost to plug the sensor before it runs, and afterwards to cancel all loops, close index
 * 0 and clear the properties.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerConfig;

import org.junit.Test;

import java.util.Arrays;

public class CaptureTest extends SensorHost {

    @Test
    public void capturesTheFingerLaidIntoTheFrame() throws Exception {
        // Fake checking is switched on before open; the test then expects fake status 1 for a
        // captured finger.
        sensor.setFakeFunOn(1);
        sensor.open(0);
        putFinger(200, 300, ridges(0));
        // The buffer is 300 by 400 while the finger is 200 by 300, so the frame keeps a row stride
        // of 300.
        byte[] frame = new byte[300 * 400];
        sensor.capture(0, frame);
        // The pixel at x 10, y 7 sits at 7*300+10 = 2110. The pixel at x 250 lies past the
        // finger's 200 columns and is expected to read white, 255.
        assertEquals(ridges(0).applyAsInt(10, 7), frame[7 * 300 + 10] & 0xff);
        assertEquals(255, frame[7 * 300 + 250] & 0xff);
        assertTrue(sensor.getLastQuality() > 0);
        assertEquals(1, sensor.getFakeStatus());

        // With no finger file, capture throws, and quality and fake status drop back to 0.
        System.clearProperty("slkidcap.finger");
        assertThrows(FingerprintException.class, () -> sensor.capture(0, frame));
        assertEquals(0, sensor.getLastQuality());
        assertEquals(0, sensor.getFakeStatus());
    }

    @Test
    public void continuousCaptureExtractsATemplateFromEachImage() throws Exception {
        putFinger(300, 400, ridges(0));
        Recorder recorder = startCapture(sensor);
        await(() -> !recorder.templates.isEmpty());
        assertEquals(ridges(0).applyAsInt(3, 5), recorder.images.get(0)[5 * 300 + 3] & 0xff);
        byte[] template = recorder.templates.get(0);
        assertTrue(sensor.getLastTempLen() > 0);
        assertEquals(Base64.encodeToString(template, Base64.NO_WRAP), sensor.getLastTempBase64());

        // Rotating the ridges by 45 degrees changes the finger. Waiting for two more templates
        // skips one that may come from an image captured before the change.
        putFinger(300, 400, ridges(Math.PI / 4));
        int seen = recorder.templates.size();
        await(() -> recorder.templates.size() > seen + 1);
        assertFalse(Arrays.equals(template, recorder.templates.get(seen + 1)));
    }

    @Test
    public void reportsBlankImagesMissingFingersAndOnlyCaptures() throws Exception {
        // An all-white image still captures, but extraction is expected to report ERROR_NO_RIDGES.
        putFinger(300, 400, (x, y) -> 255);
        Recorder recorder = startCapture(sensor);
        await(() -> !recorder.extractErrors.isEmpty());
        assertEquals(FingerprintService.ERROR_NO_RIDGES, (int) recorder.extractErrors.get(0));
        System.clearProperty("slkidcap.finger");
        await(() -> !recorder.captureErrors.isEmpty());
        sensor.stopCapture(0);
        sensor.close(0);

        // With only-capture set, images arrive but neither a template nor an extract error is
        // reported.
        ZKFingerConfig.setOnlyCapture(true);
        putFinger(300, 400, ridges(0));
        Recorder onlyImages = startCapture(sensor);
        await(() -> onlyImages.images.size() > 2);
        sensor.stopCapture(0);
        assertTrue(onlyImages.templates.isEmpty() && onlyImages.extractErrors.isEmpty());
    }

    @Test
    public void unpluggedSensorIsReportedAfterFiveFailedPasses() throws Exception {
        putFinger(300, 400, ridges(0));
        System.setProperty("slkidcap.unplugged", "true");
        Recorder recorder = startCapture(sensor);
        // -1 means the exception listener has not fired yet. When it fires, it records how many
        // capture errors came before it.
        int[] errorsBeforeException = {-1};
        sensor.SetFingerprintExceptionListener(() -> {
            if (errorsBeforeException[0] < 0) {
                errorsBeforeException[0] = recorder.captureErrors.size();
            }
        });
        await(() -> recorder.captureErrors.size() > 5);
        // the fifth failed pass tells the exception listener before its own captureError
        assertEquals(4, errorsBeforeException[0]);
        assertTrue(recorder.images.isEmpty());
    }

    @Test
    public void stopEndsTheOneLoopAndAnIndexWithoutListenerIsRefused() throws Exception {
        // With no listener for index 0, both start and stop throw.
        assertThrows(FingerprintException.class, () -> sensor.startCapture(0));
        assertThrows(FingerprintException.class, () -> sensor.stopCapture(0));

        putFinger(300, 400, ridges(0));
        Recorder recorder = startCapture(sensor);
        // A second startCapture on the same index adds no second loop, so a single stopCapture
        // must silence every report.
        sensor.startCapture(0);
        await(() -> recorder.calls() > 2);
        sensor.stopCapture(0);
        int calls = recorder.calls();
        // No new reports during 400 ms shows that the loop has ended.
        Thread.sleep(400);
        assertEquals(calls, recorder.calls());
    }
}
