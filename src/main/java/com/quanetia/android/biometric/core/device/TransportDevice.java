/*
 * Finds the attached USB sensors whose vendor and product id match, opens one, claims an interface
 * that has a bulk IN and a bulk OUT endpoint, and keeps each open device by index. init fills the
 * device list that open(int) indexes into, so every index fails with NO_DEVICE until init has run.
 * open(UsbDevice) skips the list and files the device under index 0. close releases an index's
 * interface and connection but keeps its record until free removes it, and destroy does both for
 * every index. Failures throw BiometricTransportException with ERROR_OPEN or ERROR_CLOSE as the
 * operation and one of the negative reason codes.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB transport: finds the sensors attached to UsbManager by vendor and product id, opens one
 * by index, claims its interface and finds its bulk endpoints.
 */
public class TransportDevice {
    /** Keys of the parameters map: the sensor's vendor and product id, as Integer. */
    public static final String PARAM_KEY_VID = "vid";
    public static final String PARAM_KEY_PID = "pid";

    /** errorCode of a BiometricTransportException: the operation that failed. */
    public static final int ERROR_OPEN = -1;
    public static final int ERROR_CLOSE = -2;
    /** internalErrorCode of a BiometricTransportException: why it failed. */
    public static final int NO_DEVICE = -101;
    public static final int NO_PERMISSION = -102;
    public static final int CONNECTION_REFUSED = -103;
    public static final int RELEASE_FAILED = -104;

    private final UsbManager usbManager;
    private final int vendorId;
    private final int productId;
    /**
     * Filled by init; open(int) takes its device from here by position.
     */
    private final List<UsbDevice> devices = new ArrayList<>();
    /**
     * Open devices by index. A closed entry stays here with a null connection until free removes
     * it.
     */
    private final Map<Integer, OpenDevice> openDevices = new HashMap<>();
    /**
     * Connection from the latest successful open. close clears it only when it closes that same
     * connection.
     */
    private UsbDeviceConnection connection = null;

    /**
     * What one open index holds. usbInterface and both endpoints are set together, and connection
     * becomes null once closed.
     */
    private static class OpenDevice {
        UsbDevice device;
        UsbDeviceConnection connection;
        UsbInterface usbInterface;
        UsbEndpoint inEndpoint;
        UsbEndpoint outEndpoint;
    }

    /**
     * The map values are unboxed to int, so a missing key throws NullPointerException and a
     * non-Integer value throws ClassCastException.
     */
    public TransportDevice(Context context, Map<String, Object> parameters) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        vendorId = (Integer) parameters.get(PARAM_KEY_VID);
        productId = (Integer) parameters.get(PARAM_KEY_PID);
    }

    /**
     * Lists the attached devices with the sensor's vendor and product id.
     */
    public void init() {
        devices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                devices.add(device);
            }
        }
    }

    public void open(int index) throws BiometricTransportException {
        // A negative index, or one past the end of the list, is NO_DEVICE. That includes any index
        // when the list is empty because init was not called.
        if (index < 0 || index >= devices.size()) {
            throw new BiometricTransportException("No sensor at index " + index, ERROR_OPEN, NO_DEVICE);
        }
        open(index, devices.get(index));
    }

    public void open(UsbDevice usbDevice) throws BiometricTransportException {
        // Filed under index 0, so close(0), getSerialNumber(0) and getUsbConnectionConfig(0) reach
        // this device.
        open(0, usbDevice);
    }

    private void open(int index, UsbDevice device) throws BiometricTransportException {
        // Permission is checked before any interface is searched, so a device without permission
        // gives NO_PERMISSION even if it has no bulk pair.
        if (!usbManager.hasPermission(device)) {
            throw new BiometricTransportException("No permission for " + device.getDeviceName(), ERROR_OPEN, NO_PERMISSION);
        }
        OpenDevice open = new OpenDevice();
        open.device = device;
        // Takes the first interface that has both a bulk IN and a bulk OUT endpoint; the loop
        // condition stops as soon as usbInterface is set.
        for (int i = 0; i < device.getInterfaceCount() && null == open.usbInterface; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // Within one interface the last bulk endpoint of each direction wins. For SensorHost's
            // device this gives IN 0x81 and OUT 0x02.
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (null != in && null != out) {
                open.usbInterface = usbInterface;
                open.inEndpoint = in;
                open.outEndpoint = out;
            }
        }
        // An interface without a bulk pair leaves the connection null, so it ends in the same
        // CONNECTION_REFUSED as a refused openDevice or a failed claim.
        open.connection = null == open.usbInterface ? null : usbManager.openDevice(device);
        // A force value of true lets claimInterface detach a kernel driver that holds the
        // interface.
        if (null == open.connection || !open.connection.claimInterface(open.usbInterface, true)) {
            // A connection that opened but could not claim the interface is closed before the
            // throw.
            if (null != open.connection) {
                open.connection.close();
            }
            throw new BiometricTransportException("Connection refused by " + device.getDeviceName(), ERROR_OPEN, CONNECTION_REFUSED);
        }
        // Only a fully claimed device is recorded, and it becomes the connection that
        // getConnectionService returns.
        openDevices.put(index, open);
        connection = open.connection;
    }

    /**
     * Releases the interface and the connection; an index that is not open is skipped.
     */
    public void close(int index) throws BiometricTransportException {
        OpenDevice open = openDevices.get(index);
        if (null == open || null == open.connection) {
            return;
        }
        // Release is tried first, and the connection is closed even when release fails, so the
        // exception is thrown only after everything is closed.
        boolean released = open.connection.releaseInterface(open.usbInterface);
        open.connection.close();
        if (connection == open.connection) {
            connection = null;
        }
        // With the connection null, a second close of this index returns at the null check.
        open.connection = null;
        if (!released) {
            throw new BiometricTransportException("Interface of sensor " + index + " not released", ERROR_CLOSE, RELEASE_FAILED);
        }
    }

    public void free(int index) {
        // Only removes the record; close is what releases the interface and the connection.
        openDevices.remove(index);
    }

    public void destroy() {
        // Iterates over a copy of the keys because free removes entries while the loop runs.
        for (Integer index : new ArrayList<>(openDevices.keySet())) {
            try {
                close(index);
            } catch (BiometricTransportException e) {
                // the connection is closed all the same
            }
            free(index);
        }
        // After destroy, open(int) finds nothing until init runs again.
        devices.clear();
    }

    public String getSerialNumber(int index) {
        OpenDevice open = openDevices.get(index);
        // Null for an index that was never opened or has been freed. An index that is closed but
        // not freed still gives its serial.
        return null == open ? null : open.device.getSerialNumber();
    }

    /**
     * The connection of the device opened last, handed to the native driver.
     */
    public UsbDeviceConnection getConnectionService() {
        return connection;
    }

    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd, int[] inEndpoint, int[] outEndpoint) {
        OpenDevice open = openDevices.get(index);
        // The index must be open. An unknown index throws NullPointerException, and a closed one
        // throws on its null connection. Each result goes into element 0 of its array.
        vid[0] = open.device.getVendorId();
        pid[0] = open.device.getProductId();
        fd[0] = open.connection.getFileDescriptor();
        // Endpoint addresses carry the direction bit, so SensorHost's device reports 0x81 in and
        // 0x02 out.
        inEndpoint[0] = open.inEndpoint.getAddress();
        outEndpoint[0] = open.outEndpoint.getAddress();
    }
}
