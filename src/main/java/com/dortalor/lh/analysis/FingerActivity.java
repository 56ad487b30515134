/*
 * Hosts the finger-guide camera stage, keeping its camera controller in the shared static
 * KernelSettings.cameraController. onCreate builds that controller, starts native library loading
 * on another thread, overlays the finger layout and installs a FingerGuideStage as frame processor
 * before preparing the camera. The back action, the back button and onDestroy share one teardown
 * guarded by finished. That teardown releases the processor and closes the overlay at most once,
 * then clears the static controller for later screens.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.camera1.Camera1Controller;
import com.dortalor.lhkernel.camera2.Camera2Preview;
import com.dortalor.lhkernel.jni.LHJni;

public class FingerActivity extends Activity {
    final String tag = getClass().getName();
    /**
     * Set by whichever teardown path runs first, so the paths that follow skip the teardown.
     */
    private boolean finished = false;

    /*************************************************************************************************************
     * Events
     *************************************************************************************************************
     */

    public void backOutFinger(View view) {
        // Releases the frame processor before closing the overlay, then clears the shared static
        // field.
        if (!finished) {
            finished = true;
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.frameProcessor.release();
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!finished) {
            finished = true;
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.frameProcessor.release();
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            finish();
        }
    }

    /*************************************************************************************************************
     * Lifecycle
     *************************************************************************************************************
     */

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Camera API level 1 selects Camera1Controller and any other value selects Camera2Preview.
        // Both get the "pixo_activity_camera" layout, looked up by name at run time.
        KernelSettings.cameraController = ((KernelSettings.cameraApiLevel == 1) ? new Camera1Controller(this, getResources().getIdentifier("pixo_activity_camera", "layout", getPackageName()), true) : new Camera2Preview(this, getResources().getIdentifier("pixo_activity_camera", "layout", getPackageName()), true));

        // The loader thread is started and not waited on, so it runs alongside the controller
        // setup below.
        final Thread libraryLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                LHJni.loadLibraries();
            }
        }, "task-parse-xml");
        libraryLoader.start();

        KernelSettings.cameraController.reset();

        View finger = KernelSettings.cameraController.inflateLayout(R.layout.activity_finger);
        KernelSettings.cameraController.overlayLayout.addView(finger);
        KernelSettings.cameraController.overlayLayout.invalidate();
        // The guide stage gets the controller, the inflated finger view and this activity, and it
        // is installed before prepare is called.
        KernelSettings.cameraController.frameProcessor = new FingerGuideStage(KernelSettings.cameraController, finger, FingerActivity.this);
        KernelSettings.cameraController.prepare();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction without a back action; finish is not called here since the activity
        // is already being destroyed.
        if (!finished) {
            finished = true;
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.frameProcessor.release();
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(tag, "~~finger pause~~");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(tag, "~~finger resume~~");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(tag, "~~finger start~~");
    }

}
