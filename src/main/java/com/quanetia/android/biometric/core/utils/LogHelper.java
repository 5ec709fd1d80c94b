/*
 * Writes debug and error messages to the Android log, all under the one tag "biometric".
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "biometric";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
