/*
 * Guides the user to place a finger on the camera and hold it there, driven by camera frames.
 * After the next button is pressed, each frame passed to processFrame goes to the finger detector.
 * Its result arrives on a background-thread handler and is stored in an atomic flag that the next
 * frame reads. A detected finger starts a seconds counter and a five-second progress bar; reaching
 * five seconds beeps, opens LHPositionActivity and finishes the activity, while losing the finger
 * resets both. Fifteen continuous seconds without a finger instead closes the camera controller
 * and shows a hint dialog.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera.overlay.FrameProcessor;
import com.dortalor.lhkernel.jni.LhTaskRunner;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

public class FingerGuideStage extends FrameProcessor {
    private Activity activity;
    private ImageView boardImage;
    private ImageView fingerImage;

    private RelativeLayout layoutOne;
    private RelativeLayout layoutTwo;
    private RelativeLayout layoutThree;

    private RelativeLayout cancelLayout;
    private ProgressBar progressBar;

    /**
     * Written by fingerHandler on the kernel background thread and read by processFrame on another
     * thread, hence atomic; it stays false until the first detection result arrives.
     */
    private AtomicBoolean fingerDetected;
    private int counter=0;
    private long holdStartTime;
    private long fingerStartTime;
    private Dialog dialog;
    private RelativeLayout backgroundLayout;

    /**
     * Runs on the looper of KernelHelper.backgroundThread, not the thread that calls processFrame.
     * Any other message code only reaches the resetFlags call, which runs for every message
     * whatever its code.
     */
    private Handler fingerHandler = new Handler(KernelHelper.backgroundThread.getLooper()){
        @Override
        public void handleMessage(Message msg) {
            // 9: finger detection result is ready
            if(msg.what == 9) {
                    Bundle bundle = msg.getData();
                    boolean isFingerDetected = bundle.getBoolean("finger");
                    fingerDetected.set(isFingerDetected);
            }
            fingerDetector.resetFlags();
        }
    };
    private LhTaskRunner fingerDetector = new LhTaskRunner(fingerHandler);
    private long elapsedSeconds = 0;
    private boolean isHolding = false;
    private Handler timerHandler = new Handler();
    /**
     * Recomputes whole seconds since holdStartTime and reposts itself every second until removed;
     * e.g. 5300 ms gives 5. The % 60 wraps the value, so after a minute it reads 0 again.
     */
    private Runnable secondTicker = new Runnable() {
        @Override
        public void run() {
            Long spentTime = System.currentTimeMillis() - holdStartTime;
            elapsedSeconds = spentTime/1000 % 60;
            timerHandler.postDelayed(this, 1000);
        }
    };
    private long fingerSeconds = 0;
    private boolean fingerTiming = false;
    private Handler countHandler = new Handler();
    private boolean progressStarted = false;
    /**
     * Fills the bar over 5 s in 50 ms ticks on a 0-500 scale, the elapsed milliseconds divided by
     * 10: with 2000 ms remaining, (5000-2000)/10 = 300. onFinish forces 500 because the last tick
     * usually fires before the full 5000 ms.
     */
    private CountDownTimer progressTimer = new CountDownTimer(5000,50) {
        @Override
        public void onTick(long millisUntilFinished) {
            int count = 5000-(int)(millisUntilFinished);
            count = count/10;
            progressBar.setProgress(count);
        }

        @Override
        public void onFinish() {
            progressBar.setProgress(500);
        }
    };
    /**
     * Counts whole seconds since fingerStartTime, the start of the current finger-absent period.
     * It stops rescheduling itself at 20 s or once the camera controller has been cleared, so the
     * 15 s test in checkFingerHold is reached first.
     */
    private Runnable fingerTicker = new Runnable() {
        @Override
        public void run() {
            Long spentTime = System.currentTimeMillis() - fingerStartTime;
            fingerSeconds = spentTime/1000 % 60;
            if(fingerSeconds == 20 || KernelSettings.cameraController == null) {
                countHandler.removeCallbacks(fingerTicker);
            }
            else {
                countHandler.postDelayed(this, 1000);
            }
            Log.d("CountTime", "" + fingerSeconds);
        }
    };

    /**
     * The root view must contain every finger_* id looked up here. The next button gates
     * detection: feedFrame and the absence check both test nextClicked, so nothing is detected
     * before it is tapped.
     */
    FingerGuideStage(CameraOverlayBase base, View rootView, Activity context) {
        overlay = base;
        view = rootView;
        activity = context;
        fingerDetected = new AtomicBoolean(false);
        nextClicked = new AtomicBoolean(false);

        Button nextButton = (Button) view.findViewById(R.id.finger_btn_next);
        fingerImage = (ImageView) view.findViewById(R.id.finger_img_finger_one);
        boardImage = (ImageView) view.findViewById(R.id.finger_img_board);

        layoutOne = (RelativeLayout) view.findViewById(R.id.finger_lay_view_one);
        layoutTwo = (RelativeLayout) view.findViewById(R.id.finger_lay_view_two);
        layoutThree = (RelativeLayout) view.findViewById(R.id.finger_lay_view_three);

        cancelLayout = (RelativeLayout) view.findViewById(R.id.finger_lay_btn_cancel);
        progressBar = (ProgressBar) view.findViewById(R.id.finger_progressBar);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked.set(true);
                nextButton.setVisibility(View.INVISIBLE);
                layoutOne.setVisibility(View.INVISIBLE);
                layoutTwo.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.finger_fade_in);
                fingerImage.startAnimation(animation);
                boardImage.setVisibility(View.VISIBLE);
            }
        });

        backgroundLayout = (RelativeLayout) view.findViewById(R.id.finger_background);
    }

    /**
     * Plays the raw resource named "bee", found by name at run time; the player releases itself on
     * completion, so no reference is kept.
     */
    private static void playBeep(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, context.getResources().getIdentifier("bee", "raw", context.getPackageName()));
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * Tracks how long the finger has been absent. The first absent call starts fingerTicker, and
     * the result is true only while fingerSeconds equals 15, which is the one-second window from
     * 15 to 16 s. A covered call stops the ticker and zeroes the count, so the absence must be
     * continuous.
     */
    private boolean checkFingerHold(boolean isFingerCovered) {
        if(!isFingerCovered) {
            if(!fingerTiming) {
                fingerTiming = true;
                fingerStartTime = System.currentTimeMillis();
                countHandler.postDelayed(fingerTicker, 0);
            }
            if(fingerSeconds==15)
                return true;
            else
                return false;
        }
        else {
            countHandler.removeCallbacks(fingerTicker);
            fingerTiming = false;
            fingerSeconds = 0;
            return false;
        }
    }
    private AtomicBoolean nextClicked;
    @Override
    public void init() {

    }

    @Override
    public void onSignalValue(String name, Bundle info) {

    }

    @Override
    public void onRgbValue(String name, Bundle info) {

    }

    @Override
    public void onGetCenter(String name, Bundle info) {

    }

    @Override
    public void onPage(String name, Bundle info) {

    }

    @Override
    public void processFrame(Mat frame) {
        feedFrame(frame);
        // Reads a result produced for an earlier frame, since detection completes later on the
        // background handler.
        if(fingerDetected.get()) {
            // Start the hold clock only on the first detected frame of a hold.
            if(!isHolding) {
                isHolding = true;
                holdStartTime = System.currentTimeMillis();
                timerHandler.postDelayed(secondTicker, 0);
            }
            // The first detected frame switches to the holding layout and starts the bar;
            // elapsedSeconds is checked only on later frames.
            if(!progressStarted) {
                layoutThree.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.INVISIBLE);
                layoutTwo.setVisibility(View.INVISIBLE);
                progressTimer.start();
                progressStarted = true;
            }
            else if(elapsedSeconds == 5) {
                // Reached after five whole seconds of continuous detection, e.g. detected at 0 ms
                // and still detected at 5000 ms.
                timerHandler.removeCallbacks(secondTicker);
                elapsedSeconds = 0;
                Intent it = new Intent(activity,LHPositionActivity.class);
                FingerGuideStage.playBeep(activity);
                activity.startActivity(it);
                // The controller is closed once and then cleared. Every other use checks it for
                // null first.
                if (KernelSettings.cameraController != null) {
                    KernelSettings.cameraController.closeOverlay();
                    KernelSettings.cameraController = null;
                }
                activity.finish();
            }
            Log.d("COUNT_LOG", ":"+elapsedSeconds);
        }
        else if(isHolding){
            // Finger lost mid-hold: restore the waiting layout and reset the clock and the bar so
            // the next detection starts from zero.
            layoutThree.setVisibility(View.INVISIBLE);
            cancelLayout.setVisibility(View.VISIBLE);
            layoutTwo.setVisibility(View.VISIBLE);
            timerHandler.removeCallbacks(secondTicker);
            isHolding = false;
            progressStarted = false;
            elapsedSeconds = 0;
            progressTimer.cancel();
            progressBar.setProgress(0);
        }

        // Checked on every frame after next is pressed, independent of the hold branch above;
        // while a finger is detected, the absence count keeps resetting.
        if(nextClicked.get() && checkFingerHold(fingerDetected.get())) {
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            countHandler.removeCallbacks(fingerTicker);
            fingerSeconds = 0;
            // The dialog uses the overlay's activity as its context.
            showHintDialog(overlay.activity);
        }
    }

    @Override
    public void release() {
        // Stops both repeating runnables so neither keeps reposting after the stage ends.
        countHandler.removeCallbacks(fingerTicker);
        timerHandler.removeCallbacks(secondTicker);
    }

    @Override
    public void onGetValue(String name, Bundle info) {

    }

    @Override
    public void onGetLocation(String name, Bundle info) {

    }

    @Override
    public void stop() {

    }

    /**
     * Not cancelable, so only the confirm button closes it. Confirm closes the overlay, finishes
     * its activity and nulls the reference so a second tap cannot repeat this.
     */
    private void showHintDialog (Context context){
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_finger_hint_dialog);
        dialog.setCancelable(false);

        TextView confirmButton = (TextView)dialog.findViewById(R.id.custom_hint_finger_btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.custom_hint_finger_btn_confirm:
                        if(overlay != null){
                            overlay.closeOverlay();
                            overlay.activity.finish();
                            overlay = null;
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Requests are sent only after the next button; until then fingerDetected stays false.
     */
    private void feedFrame(Mat frame) {
        if(nextClicked.get())
            fingerDetector.requestFinger(frame);
    }
}
