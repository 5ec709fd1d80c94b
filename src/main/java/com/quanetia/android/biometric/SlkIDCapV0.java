package com.quanetia.android.biometric;

/**
 * Static bindings to the native sensor library. A handle of 0 from openDevice or
 * openDeviceByLibusb is treated by callers as a failed open.
 */
public class SlkIDCapV0 {
    public static native long openDeviceByLibusb(int vid, int pid, int usbFd, int receviceAddress, int sendAddress);
    
    public static native long openDevice(Object deviceObject);

    public static native int closeDevice(long fd);

    public static native int setParameter(long fd, int nParamCode, byte[] paramValue, int size);

    public static native int getParameter(long fd, int nParamCode, byte[] paramValue, int[] nSize);

    public static native int capture(long fd, byte[] fpImage, int fpImageSize);

    public static native int checkSensor(long fd, int flag);

    public static native int status(long fd);

    public static native int reboot(long fd);

    public static native int rebootEx(Object deviceObject);

    public static native void setLogLevel(int nLevel);

    public static native int upgrade(long fd, byte[] eBuf, int eSize);

    public static native int wdtEnable(long fd, int interval);

    public static native int wdtReset(long fd);

    static {
        // If either library is missing, class initialization fails and no method of this class can
        // be used.
        System.loadLibrary("zksensorcore");
        System.loadLibrary("slkidcap");
    }
}
