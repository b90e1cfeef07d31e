package com.voipswitch.util;

/**
 * Small working replacement of the maker's core library logger: static calls written to
 * android.util.Log under one tag.
 */
public class Log {

    private static final String TAG = "SamplePhone";

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        android.util.Log.d(TAG, msg, t);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }

    public static void e(Throwable t) {
        android.util.Log.e(TAG, String.valueOf(t), t);
    }
}
