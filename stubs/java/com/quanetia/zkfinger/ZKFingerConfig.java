/*
 * Stand-in for the fingerprint algorithm library's configuration: the real library can't be had.
 */
package com.quanetia.zkfinger;

public class ZKFingerConfig {
    private static volatile boolean onlyCapture = false;

    /** True: the sensor only captures images and no template is extracted. */
    public static boolean isOnlyCapture() {
        return onlyCapture;
    }

    public static void setOnlyCapture(boolean bOnlyCapture) {
        onlyCapture = bOnlyCapture;
    }
}
