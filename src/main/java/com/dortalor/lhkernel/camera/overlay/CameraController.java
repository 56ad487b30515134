/*
 * Abstract camera backend driven by the overlays. Subclasses open and close the device and report
 * session setup and size choices, while this base keeps a background HandlerThread and routes raw
 * frame bytes. backgroundHandler is null until startBackgroundThread runs and again after
 * stopBackgroundThread, so it must be started before anything is posted to it. onFrame hands each
 * frame to the preview renderer or, when no renderer exists, to asynchronous decoding.
 */
package com.dortalor.lhkernel.camera.overlay;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.HandlerThread;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.photodecode.KernelThreadManager;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraController {
    public int cameraId;
    protected Activity activity;
    public boolean enabled = true;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    protected boolean previewing;

    /**
     * One permit, so at most one holder at a time.
     */
    protected Semaphore cameraLock = new Semaphore(1);
    /**
     * Width and height, both 0 until a size is recorded.
     */
    public int[] frameSize = new int[] {0, 0};
    public float zoom = 0.0f;

    final public int stateNone = -1;
    final public int stateOne = 1;
    final public int stateTwo = 2;
    final public int stateThree = 3;
    final public int stateFour = 4;
    final public int stateSix = 6;
    final public int stateSeven = 7;
    final public int stateEight = 8;

    final public int stateFlag = 1 << 19;

    public int currentStage = stateNone;
    public AtomicBoolean busy = new AtomicBoolean(false);

    abstract public void openCamera();

    abstract public void closeCamera();

    abstract public void onSessionConfigured(CameraCaptureSession cameraCaptureSession, int cameraState);

    abstract public void onSizeSelected(int width, int height);

    abstract public void onSizeChanged(int width, int height);

    /**
     * A frame reaches the renderer only while the global controller's session is started, so with
     * a renderer present but no session the frame is dropped. Nothing happens when the global
     * controller is null.
     */
    public void onFrame(byte[] b, int size) {
        if (KernelSettings.cameraController != null) {
            if (KernelSettings.cameraController.sessionStarted && KernelSettings.previewRenderer != null) {
                KernelSettings.previewRenderer.processFrame(b);
            }

            if (KernelSettings.previewRenderer == null) {
                KernelThreadManager.decodeAsync(b, size, null);
            }
        }
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }

        // quitSafely lets already queued messages run before the looper ends, and join waits for
        // the thread to exit. If the join is interrupted, the fields keep their values and a later
        // call tries again.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
