/*
 * Checks opening and closing through the plugged USB device. It covers the reported image size,
 * firmware and serial; opening by UsbDevice and with the libusb flag; the transport codes carried
 * by a failed open; the closed status after a failed service init; and the little-endian byte
 * helpers.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;

import org.junit.Test;

public class OpenCloseTest extends SensorHost {

    @Test
    public void opensAndClosesThePluggedSensor() throws Exception {
        putFinger(300, 400, ridges(0));
        sensor.open(0);
        assertEquals(300, sensor.getImageWidth());
        assertEquals(400, sensor.getImageHeight());
        assertEquals("1.3", sensor.getFirmwareVersion());
        assertEquals(SERIAL, sensor.getStrSerialNumber());
        // the algorithm service answers only once it has been initialised through the sensor
        byte[] image = new byte[300 * 400];
        sensor.capture(0, image);
        assertTrue(FingerprintService.extract(image, 300, 400, new byte[2048], new int[1]) > 0);
        sensor.close(0);
        // The same sensor object must open again after close.
        sensor.open(0);
    }

    @Test
    public void opensByUsbDeviceAndByLibusb() throws Exception {
        // A device opened by UsbDevice is filed under index 0, so close(0) releases it.
        sensor.open(usbDevice);
        assertEquals(SERIAL, sensor.getStrSerialNumber());
        sensor.close(0);

        // The same index is expected to open again with the libusb flag set.
        sensor.setLibusbFlag(true);
        sensor.open(0);
        assertEquals(300, sensor.getImageWidth());
    }

    @Test
    public void failedOpenCarriesTheTransportCode() {
        // With the device gone from UsbManager, the device list is empty and open(0) fails with
        // NO_DEVICE.
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
        FingerprintException e = assertThrows(FingerprintException.class, () -> newSensor().open(0));
        assertEquals(TransportDevice.NO_DEVICE, e.getErrorCode());

        // plug(false) adds the device again without permission, so the open fails with
        // NO_PERMISSION.
        plug(false);
        e = assertThrows(FingerprintException.class, () -> newSensor().open(0));
        assertEquals(TransportDevice.NO_PERMISSION, e.getErrorCode());
    }

    @Test
    public void failedServiceInitClosesTheNativeHandle() throws Exception {
        sensor.open(0);
        // Clearing the service callback makes the service init fail on reopen. The device status
        // is then expected to read -1, the same as for a sensor that was never opened.
        FingerprintService.SetCallBack(null);
        assertThrows(FingerprintException.class, () -> sensor.open(0));
        assertEquals(-1, sensor.getDeviceStatus(0));
    }

    @Test
    public void byteHelpersGiveTheStatedValues() {
        byte[] bytes = FingerprintSensor.int2ByteArray(500);
        // 500 is 0x01F4, stored low byte first as F4 01 00 00.
        assertArrayEquals(new byte[] {(byte) 0xF4, 0x01, 0, 0}, bytes);
        assertEquals(500, FingerprintSensor.byteArray2Int(bytes, 0));
        // -2 survives the round trip, so the int helper keeps the sign.
        assertEquals(-2, FingerprintSensor.byteArray2Int(FingerprintSensor.int2ByteArray(-2), 0));
        // The bytes 0x34 0x12, read low byte first, give 0x1234, which is 4660.
        assertEquals(4660, FingerprintSensor.byteArray2Short(new byte[] {0x34, 0x12}, 0));
        // An array too short for the value, or a null array, gives 0 instead of throwing.
        assertEquals(0, FingerprintSensor.byteArray2Int(new byte[3], 0));
        assertEquals(0, FingerprintSensor.byteArray2Short(null, 0));
    }
}
