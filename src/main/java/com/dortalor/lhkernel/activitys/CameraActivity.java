/*
 * Builds a full-screen camera screen whose overlay and frame processor depend on the integer
 * "mode" extra. onCreate picks a controller from KernelSettings.cameraApiLevel and stores it in
 * the static KernelSettings.cameraController, which other code reads. It then loads native
 * libraries in the background, inflates the overlay for the mode, attaches a processor, starts
 * mode-specific work and finally calls prepare. goBack and onDestroy stop the KernelManager, close
 * the controller and null both references, and hardware keys are swallowed except back, which goes
 * to the controller.
 */
package com.dortalor.lhkernel.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.dortalor.lhkernel.KernelManager;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.camera1.Camera1Controller;
import com.dortalor.lhkernel.camera2.Camera2Preview;
import com.dortalor.lhkernel.pixotool.FingerCheckFlow;
import com.dortalor.lhkernel.pixotool.ScreenAdjustPanel;
import com.dortalor.lhkernel.pixotool.StageStatusView;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

/**
 * Hosts the camera preview and the tool panel selected by the "mode" extra.
 */

public class CameraActivity extends Activity {
    private final static String tag = "CameraActivity";
    /**
     * Set to the most recently created instance in onCreate; nothing in this class clears it.
     */
    public static Activity activeInstance;
    /**
     * Created only for mode -1 and null in every other mode, which is why each teardown path
     * checks it before calling stop.
     */
    KernelManager modeController;
    int mode;

    /**
     * Nulling the static controller here means the delayed light-board runnable finds nothing to
     * use, and onDestroy, which follows finish, finds both references null and skips its own
     * teardown, including removeLightBoard.
     */
    public void goBack(View view) {
        if (null != modeController) {
            modeController.stop();
            modeController = null;
        }

        if (KernelSettings.cameraController != null) {
            KernelSettings.cameraController.closeOverlay();
            KernelSettings.cameraController = null;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeInstance = this;
        // API level 1 selects Camera1Controller and any other value selects Camera2Preview; both
        // get the same layout resource, looked up by name at runtime.
        KernelSettings.cameraController = (KernelSettings.cameraApiLevel == 1) ?
                                          new Camera1Controller(this,
                getResources().getIdentifier("pixo_activity_camera", "layout",getPackageName()),true) :
                new Camera2Preview(this, getResources().getIdentifier("pixo_activity_camera", "layout",getPackageName()),true);

        // onCreate continues without waiting for the libraries to load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LHJni.loadLibraries();
            }
        }, "task-parse-xml").start();

        // Only 0, -1 and 1 have branches below; any other value attaches no overlay and no frame
        // processor.
        mode = getIntent().getExtras().getInt("mode");

        // Called before the overlay and processor for the mode are attached.
        KernelSettings.cameraController.reset();
        // switch top view layout according to @mode

        if (mode == 0) {
            // Only mode 0 attaches KernelHelper.params to this activity.
            KernelHelper.params.attach(this);
            View layout = KernelSettings.cameraController.inflateLayout(
                    getResources().getIdentifier("pixo_camera_view", "layout", getPackageName()));
            KernelSettings.cameraController.overlayLayout.addView(layout);
            KernelSettings.cameraController.overlayLayout.invalidate();
            // KernelThreadManager.deliver passes each decoded frame to frameProcessor.processFrame
            // while the controller's settings are not valid, so this choice decides who consumes
            // frames.
            KernelSettings.cameraController.frameProcessor = new ScreenAdjustPanel(
                    KernelSettings.cameraController, layout);
        } else if (mode == -1) {
            View layout = KernelSettings.cameraController.inflateLayout(getResources().getIdentifier("pixo_camera_view_lh", "layout", getPackageName()));
            KernelSettings.cameraController.overlayLayout.addView(layout);
            KernelSettings.cameraController.overlayLayout.invalidate();
            KernelSettings.cameraController.frameProcessor = new StageStatusView(
                    KernelSettings.cameraController, layout);
        } else if (mode == 1) {
            View layout = KernelSettings.cameraController
                    .inflateLayout(getResources().getIdentifier("pixo_camera_finger", "layout", getPackageName()));
            KernelSettings.cameraController.overlayLayout.addView(layout);
            KernelSettings.cameraController.overlayLayout.invalidate();
            KernelSettings.cameraController.frameProcessor = new FingerCheckFlow(
                    KernelSettings.cameraController, layout, this);
        }

        // A second switch on mode: mode 0 clears the previous adjust result and schedules the
        // light board, and mode -1 starts measuring through KernelManager; mode 1 does neither.
        if (mode == 0) {
            KernelHelper.params.adjustResult = null;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Within the 100 ms delay, goBack or onDestroy may already have nulled the
                    // controller.
                    if (null != KernelSettings.cameraController) {
                        KernelSettings.cameraController.setupLightBoard();
                    }
                }
            };

            KernelHelper.runDelayed(runnable, 100L);
        } else if (mode == -1) {
            modeController = new KernelManager(this, KernelSettings.cameraController);
            if (mode == -1) {
                modeController.start(KernelConstants.ApplicationMode.ApplicationMode_Measure_app);
            }
        }

        // get the camera ready here
         KernelSettings.cameraController.prepare();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(tag , "~~destroy~~");

        if (null != modeController) {
            modeController.stop();
            modeController = null;
        }

        if (KernelSettings.cameraController != null) {
            KernelSettings.cameraController.removeLightBoard();
            KernelSettings.cameraController.closeOverlay();
            KernelSettings.cameraController = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the volume, menu, app-switch and home codes do
        // nothing here, and back is handed to handleBack instead of finishing the activity.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if(KernelSettings.cameraController != null)
                    KernelSettings.cameraController.handleBack();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(tag, "~~pause~~");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(tag, "~~resume~~");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(tag, "~~start~~");
    }
}
