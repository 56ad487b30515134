/*
 * Watches camera frames for a finger and moves on to the position step once a finger has been seen
 * long enough, or shows an error dialog after a stretch with no finger. Each processFrame call
 * hands the frame to an LhTaskRunner. The runner's answer arrives as message 9 on a handler
 * running on KernelHelper's background looper and is kept in the volatile fingerDetected flag, so
 * processFrame reads the latest stored answer, which need not be the one for the same frame. A run
 * of finger frames is counted toward the handoff, while frames without a finger drive a one-second
 * timer whose seconds value decides the timeout.
 */
package com.dortalor.lhkernel.pixotool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.activitys.PositionActivity;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera.overlay.FrameProcessor;
import com.dortalor.lhkernel.jni.LhTaskRunner;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

public class FingerCheckFlow extends FrameProcessor {
    /**
     * Reassigned in the constructor and not otherwise read or changed within this class.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    private long startTime;
    private volatile boolean fingerDetected = false;
    int frameCount = 0;
    /**
     * Bound to KernelHelper.backgroundThread's looper, so detector replies are handled on that
     * thread, and the volatile fingerDetected field carries the value to whichever thread calls
     * processFrame.
     */
    public Handler handler = new Handler(KernelHelper.backgroundThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 9) {
                fingerDetected = msg.getData().getBoolean("finger");
                Log.d("fingerCheckFlow",fingerDetected+"");
            }
            // resetFlags is called for every message, not only message 9.
            detector.resetFlags();
        }
    };

    /**
     * Field initializers run in order, so the handler above already exists when it is passed here
     * to receive the runner's replies.
     */
    private LhTaskRunner detector = new LhTaskRunner(handler);

    Activity activity;
    private long elapsedSeconds = 0;
    private boolean timerStarted = false;
    /**
     * No looper is given, so this handler posts to the looper of the thread that constructs the
     * object.
     */
    private Handler timerHandler = new Handler();
    private Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // Seconds are measured from startTime, which isTimeout sets, and wrapped at 60; for
            // example 15,400 ms gives 15.
            Long spentTime = System.currentTimeMillis() - startTime;

            elapsedSeconds = (spentTime / 1000) % 60;

            // Rescheduling stops at 59, so elapsedSeconds then stays at 59 until a finger frame
            // resets it in isTimeout.
            if (elapsedSeconds == 59)
                timerHandler.removeCallbacks(timerTask);
            else
                timerHandler.postDelayed(this, 1000);

            Log.d("CountTime", elapsedSeconds+"");
        }
    };

    // Starts a seconds counter while no finger is seen; reports a timeout once it reaches 15.
    private boolean isTimeout(boolean finger) {

        if (!finger) {
            // Only the first frame of a finger-less run records startTime and posts the task at
            // once; later finger-less frames leave it running.
            if (!timerStarted) {
                timerStarted = true;
                startTime = System.currentTimeMillis();
                timerHandler.postDelayed(timerTask, 0);
            }

            // True only on a frame processed while the counter reads exactly 15, that is between
            // 15 and 16 seconds after the run began.
            return elapsedSeconds == 15;
        } else {
            // Any finger frame cancels the pending tick and clears the counter, so the next
            // finger-less run starts again from zero.
            timerHandler.removeCallbacks(timerTask);
            timerStarted = false;
            elapsedSeconds = 0;
            return false;

        }


    }
    public FingerCheckFlow(CameraOverlayBase overlay, View v, Activity activity2) {

        this.overlay = overlay;
        this.view = v;
        this.activity = activity2;
        running = new AtomicBoolean(false);
    }

    @Override
    public void init() {

    }

    @Override
    public void onPage(String str, Bundle args) {

    }

    @Override
    public void processFrame(Mat rgba) {
        detectFinger(rgba);

        if (fingerDetected) {
            frameCount++;
            // Equality fires once per run: after 30 consecutive finger frames the switch happens,
            // frames 31 and on only keep counting, and any frame without a finger sets the count
            // back to 0.
            if (frameCount == 30) {
                if (KernelSettings.cameraController != null) {
                    KernelSettings.cameraController.closeOverlay();
                    KernelSettings.cameraController = null;
                }

                Intent myIntent = new Intent(activity, PositionActivity.class);
                activity.startActivity(myIntent);
                activity.finish();

            }

            Log.d("COUNT_LOG", ":" + frameCount);
        } else {
            frameCount = 0;
        }

        // Called on every frame, finger or not, because finger frames are what reset the timer.
        if (isTimeout(fingerDetected)) {
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }

            timerHandler.removeCallbacks(timerTask);
            activity.finish();

            final Dialog statusDialog = new AlertDialog.Builder(overlay.activity)
                    .setMessage("ERROR : " + activity.getString(R.string.connect_us_hint))
                    .setTitle("Status")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            if (FingerCheckFlow.this.overlay != null) {
                                FingerCheckFlow.this.overlay.closeOverlay();
                                FingerCheckFlow.this.overlay.activity.finish();
                                FingerCheckFlow.this.overlay = null;
                            }
                        }
                    })
                    .create();


            // Android O and later require TYPE_APPLICATION_OVERLAY for such windows; older
            // versions use TYPE_SYSTEM_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }

            statusDialog.show();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void onGetCenter(String str, Bundle args) {

    }

    @Override
    public void release() {

    }

    @Override
    public void onGetLocation(String str, Bundle args) {

    }

    @Override
    public void onSignalValue(String str, Bundle args) {

    }

    @Override
    public void onRgbValue(String str, Bundle args) {

    }

    /**
     * Only submits the frame; the answer comes back later through handler message 9.
     */
    private void detectFinger(Mat mat) {
        detector.requestFinger(mat);
    }

    @Override
    public void onGetValue(String str, Bundle args) {

    }
}
