/*
 * Prepares every test the same way. Before each one, the Robolectric application gets a USB device
 * with the sensor's ids, its serial, and one vendor-specific interface holding a bulk IN and a
 * bulk OUT endpoint, and a FingerprintSensor is made for it. After each one, every capture loop is
 * cancelled, index 0 is closed, and the properties and the only-capture flag are reset. Finger
 * images reach the sensor as PGM files named by the slkidcap.finger system property. Recorder
 * collects continuous-capture reports in synchronized lists that await polls.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;
import com.quanetia.zkfinger.ZKFingerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

/**
 * The host's part, for the tests and the example: the Robolectric app with the sensor plugged
 * into its UsbManager, and finger images for the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorHost {
    /**
     * These must match the ids in parameters() for init to find the plugged device.
     */
    static final int VID = 0x2f10;
    static final int PID = 0x0301;
    /**
     * The device answers with this serial, and the tests compare getStrSerialNumber with it.
     */
    static final String SERIAL = "FP0001";

    protected Context context;
    protected UsbDevice usbDevice;
    protected FingerprintSensor sensor;

    @Before
    public void plugSensor() {
        context = RuntimeEnvironment.getApplication();
        usbDevice = plug(true);
        sensor = newSensor();
    }

    @After
    public void unplugSensor() throws FingerprintException {
        // The pool is static, so loops left running would carry over into later tests.
        FingerprintCaptureThreadPool.destroy();
        sensor.close(0);
        // System properties are global to the JVM, so each test's finger and unplugged settings
        // are cleared here.
        System.clearProperty("slkidcap.finger");
        System.clearProperty("slkidcap.unplugged");
        ZKFingerConfig.setOnlyCapture(false);
    }

    UsbDevice plug(boolean permission) {
        // One vendor-specific interface with bulk IN 0x81 and bulk OUT 0x02, the pair that
        // TransportDevice.open looks for.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, PID, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        // The permission flag is stored with the device; OpenCloseTest passes false to reach
        // NO_PERMISSION.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * The values are boxed Integers because the TransportDevice constructor casts them to Integer.
     */
    static Map<String, Object> parameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(TransportDevice.PARAM_KEY_VID, VID);
        parameters.put(TransportDevice.PARAM_KEY_PID, PID);
        return parameters;
    }

    FingerprintSensor newSensor() {
        return new FingerprintSensor(context, TransportType.USB, parameters());
    }

    /** Puts a binary PGM of the given pixels on the sensor. */
    static void putFinger(int width, int height, IntBinaryOperator pixel) throws IOException {
        // Each call makes a new temp file, deleted when the JVM exits.
        File file = File.createTempFile("finger", ".pgm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Binary PGM header: P5, a comment, the width and height, and a maximum value of 255.
            // One byte per pixel follows, row by row.
            out.write(("P5\n# test finger\n" + width + " " + height + "\n255\n").getBytes());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // write(int) keeps only the low 8 bits of each value.
                    out.write(pixel.applyAsInt(x, y));
                }
            }
        }
        System.setProperty("slkidcap.finger", file.getPath());
    }

    /** Ridges 8 pixels apart, running at the given angle. */
    static IntBinaryOperator ridges(double angle) {
        // A sine across the ridge direction with a period of 8 pixels gives values from 28 to 228.
        // At angle 0 the value depends only on y; for example, y 2 gives 128+100·sin(-π/2) = 28.
        return (x, y) -> (int) (128 + 100 * Math.sin((x * Math.sin(angle) - y * Math.cos(angle)) * Math.PI / 4));
    }

    /** Opens the sensor and starts capture on index 0 with a new Recorder as its listener. */
    static Recorder startCapture(FingerprintSensor sensor) throws FingerprintException {
        // The listener is set first, then the sensor is opened and capture started, because
        // startCapture refuses an index without a listener.
        Recorder recorder = new Recorder(sensor);
        sensor.setFingerprintCaptureListener(0, recorder);
        sensor.open(0);
        sensor.startCapture(0);
        return recorder;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 100 tries, about five seconds, then asserts, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records what continuous capture reports. */
    static class Recorder implements FingerprintCaptureListener {
        final FingerprintSensor sensor;
        /**
         * The lists are synchronized because the capture thread adds to them while the test thread
         * reads them.
         */
        final List<byte[]> images = Collections.synchronizedList(new ArrayList<>());
        final List<FingerprintException> captureErrors = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> templates = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> extractErrors = Collections.synchronizedList(new ArrayList<>());

        Recorder(FingerprintSensor sensor) {
            this.sensor = sensor;
        }

        /**
         * The total of all four kinds of report, used to see whether the loop is still calling.
         */
        int calls() {
            return images.size() + captureErrors.size() + templates.size() + extractErrors.size();
        }

        @Override
        public void captureOK(byte[] fpImage) {
            // A copy is kept so the recorded image stays as it was when it was reported.
            images.add(fpImage.clone());
        }

        @Override
        public void captureError(FingerprintException e) {
            captureErrors.add(e);
        }

        @Override
        public void extractOK(byte[] fpTemplate) {
            // Only the first getLastTempLen bytes are the template, so the copy is cut to that
            // length, read on the capture thread right after the report.
            templates.add(Arrays.copyOf(fpTemplate, sensor.getLastTempLen()));
        }

        @Override
        public void extractError(int errorCode) {
            extractErrors.add(errorCode);
        }
    }
}
