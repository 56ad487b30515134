/*
 * Declares the native entry points into a bundled image-analysis library, which take OpenCV Mats
 * and return strings, flags, int codes or HashMaps; loadLibraries must run before any of them is
 * called.
 */
package com.dortalor.lhkernel.jni;

import android.content.Context;

import java.util.HashMap;

import org.opencv.core.Mat;

public class LHJni {
    private static boolean loaded = false;

    /**
     * Loads both native libraries at most once per process; a failed load is only printed and
     * still sets loaded, so later calls do not retry, and calling a native method after that
     * throws UnsatisfiedLinkError.
     */
    public static void loadLibraries() {
        if (loaded)
            return;

        try {
            System.loadLibrary("opencv_java");
            System.loadLibrary("GlucoseJni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        loaded = true;
    }

    public static native String LHGetVersion(String version, String dirRef);

    public static native HashMap LHGetValue(
            Mat frameMaterial0, Mat frameMaterial1, Mat frameMaterial2, Mat frameMaterial3, Mat frameMaterial4,
            float timeImage0, float timeImage1, float timeImage2, double dataCollectionTime,
            HashMap iniData, String sessionDir);

    public static native int WithFilterIxTempEvaluationV5(Mat frameMaterial, boolean lh);

    public static native String GetImagePoint(Mat frameMaterial, boolean lh, String dircRef, boolean T);

    public static native boolean IsLensClear(Mat frameMaterial, boolean lh);

    public static native boolean IsLensClearBefore(Mat frameMaterial, boolean lh);

    public static native boolean LHCheckFinger(Mat frameMaterial);

    public static native boolean chekcUsedStrip(Mat frameMaterial, boolean lh);

    public static native int ImageCode(Mat frameMaterial, String dircRef, boolean lh);

    public static native HashMap GetLHCenter(Mat frameMaterial, Context context);
}
