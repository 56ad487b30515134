/*
 * Loads two native libraries once, guarded by a static flag, and declares a native method that
 * takes a Context and returns a String.
 */
package com.dortalor.lh.jni;

import android.content.Context;

public class Jni {
    private static boolean libsLoaded = false;
    public static void loadLibraries() {
        if (libsLoaded)
            return;
        try {
            System.loadLibrary("opencv_java");
            System.loadLibrary("GlucoseJni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        libsLoaded = true;
    }

    public static native String getKey(Context context);
}
