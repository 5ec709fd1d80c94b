/*
 * Static JNI entry points into the sensor's native library. An open call returns a long handle,
 * and every other call except rebootEx and setLogLevel takes that handle. Callers here treat a
 * handle of 0 as a failed open. Parameter and capture calls fill caller-supplied byte arrays.
 */
package com.quanetia.android.biometric;

public class SlkIDCapV0 {
    public static native long openDeviceByLibusb(int vid, int pid, int usbFd, int receiveAddress, int sendAddress);
    
    public static native long openDevice(Object deviceObject);

    public static native int closeDevice(long handle);

    public static native int setParameter(long handle, int nParamCode, byte[] paramValue, int size);

    public static native int getParameter(long handle, int nParamCode, byte[] paramValue, int[] nSize);

    public static native int capture(long handle, byte[] fpImage, int fpImageSize);

    public static native int checkSensor(long handle, int flag);

    public static native int status(long handle);

    public static native int reboot(long handle);

    public static native int rebootEx(Object deviceObject);

    public static native void setLogLevel(int nLevel);

    public static native int upgrade(long handle, byte[] eBuf, int eSize);

    public static native int wdtEnable(long handle, int interval);

    public static native int wdtReset(long handle);

    static {
        // Both libraries load when the class is first used, zksensorcore before slkidcap; if
        // either is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("zksensorcore");
        System.loadLibrary("slkidcap");
    }
}
