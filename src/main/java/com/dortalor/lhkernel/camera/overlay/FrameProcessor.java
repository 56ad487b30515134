/*
 * Abstract consumer of camera frames delivered as OpenCV Mat objects and driven by the overlay.
 * The uiHandler calls init and stop, and dispatchStatus calls the on* callbacks with a key and
 * Bundle. frameCounter is atomic, so it can be updated and read from different threads.
 */
package com.dortalor.lhkernel.camera.overlay;

import android.os.Bundle;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.core.Mat;

abstract public class FrameProcessor {
    private static final String TAG = "FrameProcessor";
    protected View view;
    protected CameraOverlayBase overlay;

    public AtomicInteger frameCounter = new AtomicInteger(0);
    abstract public void processFrame(Mat rgbaFrame);
    abstract public void init();
    abstract public void onPage(String key, Bundle data);
    abstract public void stop();
    abstract public void onGetCenter(String key, Bundle data);
    abstract public void release();
    abstract public void onGetLocation(String key, Bundle data);
    abstract public void onSignalValue(String key, Bundle data);
    abstract public void onRgbValue(String key, Bundle data);
    abstract public void onGetValue(String key, Bundle data);

    /**
     * Called before the camera opens; the frame count starts again.
     */
    public void reset() {
        frameCounter.set(0);
    }
}
