/*
 * Checks that settings made on a FingerprintSensor show in what it reports and captures: fake
 * checking, capture mode, image DPI and a raw parameter. It also checks that maintenance calls
 * fail until the sensor is open, and that close and destroy release the algorithm service and the
 * capture loop.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerService;

import org.junit.Test;

public class SettingsTest extends SensorHost {

    @Test
    public void settingsReachTheSensor() throws Exception {
        sensor.setFakeFunOn(1);
        sensor.setCaptureMode(1);
        sensor.open(0);
        putFinger(200, 300, ridges(0));
        // The test expects DPI 0 to keep the full 300-pixel width, and DPI 250 to halve both
        // sides, from 300 by 400 to 150 by 200.
        sensor.setImageDPI(0, 0);
        assertEquals(300, sensor.getImageWidth());
        sensor.setImageDPI(0, 250);
        assertEquals(150, sensor.getImageWidth());
        assertEquals(200, sensor.getImageHeight());
        // Index 150 is the first pixel of the second row in a 150-wide frame; the test expects the
        // finger's value at x 0, y 1 there.
        byte[] frame = new byte[150 * 200];
        sensor.capture(0, frame);
        assertEquals(ridges(0).applyAsInt(0, 1), frame[150] & 0xff);
        assertEquals(1, sensor.getFakeStatus());

        sensor.setFakeFunOn(0);
        sensor.capture(0, frame);
        assertEquals(0, sensor.getFakeStatus());
        assertEquals(0, sensor.getFakeFunOn());
        // With fake checking off, the test expects parameter 2002 set to 1 to bring fake status
        // back to 1.
        sensor.setParameter(0, 2002, 1);
        sensor.capture(0, frame);
        assertEquals(1, sensor.getFakeStatus());
        sensor.close(0);
        // A DPI change made after close leaves the reported width at 150.
        sensor.setImageDPI(0, 500);
        assertEquals(150, sensor.getImageWidth());
    }

    @Test
    public void maintenanceWorksOnlyOnAnOpenSensor() throws Exception {
        byte[] firmware = {1, 2, 3, 4};
        // -1 marks a sensor that is not open. wdtReset and upgrade fail, and openAndReboot leaves
        // the status at -1.
        assertEquals(-1, sensor.getDeviceStatus(0));
        assertFalse(sensor.wdtReset(0));
        assertFalse(sensor.upgrade(0, firmware, firmware.length));
        sensor.openAndReboot(0);
        assertEquals(-1, sensor.getDeviceStatus(0));

        sensor.open(0);
        assertEquals(1, sensor.getDeviceStatus(0));
        // wdtReset fails until wdtEnable has run.
        assertFalse(sensor.wdtReset(0));
        sensor.wdtEnable(0, 5);
        assertTrue(sensor.wdtReset(0));
        assertTrue(sensor.upgrade(0, firmware, firmware.length));
        // A zero length makes upgrade fail.
        assertFalse(sensor.upgrade(0, firmware, 0));

        putFinger(300, 400, ridges(0));
        sensor.setFakeFunOn(1);
        sensor.setImageDPI(0, 250);
        // After the reboot, the test expects the 150 by 200 buffer to be refused and a full 300 by
        // 400 capture to work with fake status 0.
        sensor.rebootDevice(0);
        assertThrows(FingerprintException.class, () -> sensor.capture(0, new byte[150 * 200]));
        sensor.capture(0, new byte[300 * 400]);
        assertEquals(0, sensor.getFakeStatus());

        // With the unplugged property set, the status is expected to go below -1.
        System.setProperty("slkidcap.unplugged", "true");
        assertTrue(sensor.getDeviceStatus(0) < -1);
    }

    @Test
    public void closeAndDestroyReleaseWhatTheSensorHeld() throws Exception {
        byte[] image = new byte[300 * 400];
        putFinger(300, 400, ridges(0));
        sensor.open(0);
        sensor.capture(0, image);
        sensor.close(0);
        // After close the algorithm service answers as not initialised.
        assertEquals(FingerprintService.ERROR_NOT_INITIALISED, FingerprintService.extract(image, 300, 400, new byte[2048], new int[1]));

        // With manual release, close leaves the service usable until ZKFingerService.free is
        // called.
        sensor.setManualReleaseZKFinger(true);
        sensor.open(0);
        sensor.close(0);
        assertTrue(FingerprintService.extract(image, 300, 400, new byte[2048], new int[1]) > 0);
        ZKFingerService.free();

        FingerprintSensor destroyed = newSensor();
        Recorder recorder = startCapture(destroyed);
        await(() -> recorder.calls() > 1);
        long start = System.nanoTime();
        destroyed.destroy();
        // destroy must return within one second while a loop runs, and it must empty the listener
        // list.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertTrue(destroyed.getFingerprintCaptureListenerList().isEmpty());
        // The first wait lets a report already under way finish. Equal counts across the second
        // wait show that no loop is left.
        Thread.sleep(300);
        int calls = recorder.calls();
        Thread.sleep(300);
        assertEquals(calls, recorder.calls());
    }
}
