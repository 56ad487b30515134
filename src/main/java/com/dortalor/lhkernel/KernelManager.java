/*
 * Wires an activity and a camera overlay into the shared static KernelSettings, and starts or
 * stops one scan. start installs a fresh FrameProcessor as the preview renderer and moves the
 * camera to its first stage. stop ends a running session and drops the renderer. start needs the
 * controller passed to the constructor to be non-null.
 */
package com.dortalor.lhkernel;

import android.app.Activity;
import android.util.Log;

import com.dortalor.lhkernel.frame.FrameProcessor;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.utils.KernelConstants;

public class KernelManager
{
    String tag = "GlucoseKernel";

    public Activity activity;

    public KernelManager(Activity activity, CameraOverlayBase cameraController)
    {
        this.activity = activity;
        KernelSettings.cameraController = cameraController;
    }

    public void stop() {
        if ((KernelSettings.cameraController != null) && KernelSettings.cameraController.sessionStarted) {
            KernelSettings.cameraController.stopSession(false);
        }
        // The renderer is cleared even when no session was running, so the next start always
        // builds a new FrameProcessor.
        KernelSettings.previewRenderer = null;
    }

    public void start(KernelConstants.ApplicationMode appmode)
    {
        KernelSettings.previewRenderer = new FrameProcessor(this.activity,appmode);
        KernelSettings.cameraController.setStage(KernelConstants.CameraStage.CameraStage_1_Start);
        Log.d(this.tag, "kernel start");

    }
}
