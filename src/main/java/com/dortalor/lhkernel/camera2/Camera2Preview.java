package com.dortalor.lhkernel.camera2;

import android.app.Activity;

import com.dortalor.lhkernel.camera.camera1.Camera1Controller;

/**
 * Camera2 path: the same overlay windows, light board and texture view as Camera1Controller, with
 * a Camera2Controller that feeds YUV_420_888 frames from the camera chosen in
 * KernelSettings.cameraSettings.
 */
public class Camera2Preview extends Camera1Controller {

    public Camera2Preview(Activity activity, int layoutId, boolean useOverlay) {
        super(activity, layoutId, useOverlay);
    }

    /**
     * Reloads settings and binds the texture view as Camera1Controller does, then swaps in the
     * camera2 device controller.
     */
    @Override
    public void reset() {
        super.reset();
        cameraController = new Camera2Controller(activity, textureView, "YUV420", fullScreen);
    }
}
