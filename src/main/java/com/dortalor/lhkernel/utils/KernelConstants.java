/*
 * Process-wide mutable settings (status, log tag, scale factor) and the stage and mode enums;
 * KernelParams.initialize rewrites logTag and scaleFactor.
 */
package com.dortalor.lhkernel.utils;

public class KernelConstants {
    public static int kernelStatus;

    public static String logTag = "LH_Kernel";

    public static float scaleFactor = 1.6f;

    public enum CameraStage {
        CameraStage_1_Start,
        CameraStage_2_Start,

    }

    public enum LightLeakStage {
        LightLeakStage_1,
        LightLeakStage_2,
        LightLeakStage_3
    }

    public enum ApplicationMode {
        ApplicationMode_Offical_app,
        ApplicationMode_Measure_app,
    }
}
