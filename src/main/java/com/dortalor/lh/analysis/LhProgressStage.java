/*
 * Shows the progress of the kernel's analysis flow on top of the camera view. Kernel callbacks
 * such as onPage, onGetValue, onSignalValue and onRgbValue only store new text or state and raise
 * an atomic flag. init applies each raised flag to its view and clears it, blinks the block
 * background and places the ROI views. Stage names drive the progress bar, and a finish page, an
 * error page or a result value becomes a message on messageHandler, which either closes the
 * overlay or opens ResultActivity. stop reports the located center once a center has been found.
 */
package com.dortalor.lh.analysis;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera.overlay.FrameProcessor;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class LhProgressStage extends FrameProcessor {
    private static final String TAG = "LhProgressStage";
    private TextView stageLabel;
    private TextView signalLabel;
    private TextView rgbLabel;
    private RelativeLayout blockBackground;
    private RelativeLayout fittingView;
    private RelativeLayout analysisView;
    private RelativeLayout processCancelLayout;
    private Button closeHintButton;
    private ProgressBar progressBar;
    private RelativeLayout blockClipLayout;
    private TextView blockTextView;

    private String stageText;
    private String signalText;
    private String rgbText;
    private int progress = 0;
    private int holdCount = 0;
    private String currentStage = "";

    /**
     * Each flag is set by a callback and cleared by init after the matching view is updated, so
     * each change is applied once.
     */
    private AtomicBoolean stageChanged = new AtomicBoolean(false);
    private AtomicBoolean closeRequested = new AtomicBoolean(false);
    private AtomicBoolean centerFound = new AtomicBoolean(false);
    private AtomicBoolean roiRequested = new AtomicBoolean(false);
    private AtomicBoolean rgbUpdated = new AtomicBoolean(false);
    private AtomicBoolean fpsUpdated = new AtomicBoolean(false);
    private AtomicBoolean progressUpdated = new AtomicBoolean(false);
    private ImageView blockClipView;

    /**
     * The root view must hold every tagged view looked up here. The close-hint button is shown 4 s
     * after construction.
     */
    public LhProgressStage(CameraOverlayBase base, View rootView) {
        overlay = base;
        view = rootView;

        stageText = "Stage : Init";
        signalText = "";
        rgbText = "";

        stageLabel = (TextView)view.findViewWithTag("_stage_status_label");
        signalLabel = (TextView)view.findViewWithTag("_stage_signal_label");
        rgbLabel = (TextView)view.findViewWithTag("_rgb_setting_label");
        blockBackground = (RelativeLayout)view.findViewWithTag("block_background_view");
        processCancelLayout = (RelativeLayout)view.findViewWithTag("process_lay_btn_cancel");
        nextButton = (Button)view.findViewWithTag("stage_next");
        nextButton.setOnClickListener(nextClickListener);
        closeHintButton = (Button)view.findViewWithTag("close_hint_movie");
        closeHintButton.setOnClickListener(closeClickListener);

        stageLabel.setText(stageText);
        signalLabel.setText(signalText);
        rgbLabel.setText(rgbText);

        stageChanged.set(false);
        closeRequested.set(false);
        centerFound.set(false);
        roiRequested.set(false);
        rgbUpdated.set(false);
        fpsUpdated.set(false);
        progressUpdated.set(false);

        fittingView = (RelativeLayout)view.findViewWithTag("process_fitting_view");
        analysisView = (RelativeLayout)view.findViewWithTag("process_analysis_view");
        progressBar = (ProgressBar)view.findViewWithTag("process_progress_bar");

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(showCloseRunnable, 4000);
        /**
         ** block animation
         **/
        blockClipView = (ImageView)view.findViewWithTag("block_clip_view");
        blockClipLayout = (RelativeLayout) view.findViewWithTag("process_block_clip");
        blockTextView = (TextView) view.findViewWithTag("process_block_text_view");
        // density converts dp to pixels. width is the screen width in pixels and serves as the
        // right-hand clamp for the text view.
        float scale = overlay.activity.getResources().getDisplayMetrics().density;
        int width = overlay.activity.getResources().getDisplayMetrics().widthPixels;

        try {
            // The stored board JSON gives the board's x position in dp under "x". A JSONException
            // is only printed, leaving the views where the layout put them.
            JSONObject jsonObject = new JSONObject(com.dortalor.util.AppPrefs.getDeviceSupportBoardJson(overlay.activity, ""));
            int boardPos = Integer.valueOf(jsonObject.getString("x"));
            float boardPosX = boardPos * scale;
            blockClipView.setX(boardPosX-76*scale);
            blockClipLayout.setX(boardPosX);
            // The text sits 24 dp left of the board, clamped into [0, width - 210 dp]. With scale
            // 2, x 100 and width 1080: boardPosX is 200, the clip view goes to 200 - 152 = 48, and
            // the text to 200 - 48 = 152, which lies between 0 and 660.
            if(boardPosX-24*scale <= 0) {
                blockTextView.setX(0);
            }
            else if(boardPosX-24*scale >= width-210*scale) {
                blockTextView.setX(width-210*scale);
            }
            else {
                blockTextView.setX(boardPosX - 24 * scale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted once from the constructor with a 4 s delay.
     */
    Runnable showCloseRunnable = new Runnable() {
        @Override
        public void run() {
            closeHintButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Counts init calls before close is requested. It cycles 0 to 3, and the background is set
     * visible on every fourth call.
     */
    private int blinkCounter=0;
    @Override
    public void init() {
        if(stageChanged.get()) {
            stageLabel.setText(stageText);
            stageChanged.set(false);
        }

        // Once close is requested, the background stays hidden and the blink counter stops
        // advancing.
        if(closeRequested.get())
            blockBackground.setVisibility(View.INVISIBLE);
        else if(blinkCounter==3) {
            blockBackground.setVisibility(View.VISIBLE);
            blinkCounter=0;
        }
        else {
            blinkCounter++;
        }
        // Set by onGetLocation. Places the four center_roi views, found by resource name, at the
        // error state's position; cameraController must be non-null here, as it is used without a
        // check.
        if(roiRequested.get()){
            final double[] tempLocation = {KernelHelper.ErrorState.posX,KernelHelper.ErrorState.posY};
            View[] views = new View[4];
            views[0] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_1", "id", overlay.activity.getPackageName()));
            views[1] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_2", "id", overlay.activity.getPackageName()));
            views[2] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_3", "id", overlay.activity.getPackageName()));
            views[3] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_4", "id", overlay.activity.getPackageName()));

            KernelSettings.cameraController.locateRoi(views, tempLocation);
            roiRequested.set(false);
        }
        if(rgbUpdated.get()) {
            signalLabel.setText(signalText);
            rgbUpdated.set(false);
        }
        if(fpsUpdated.get()) {
            rgbLabel.setText(rgbText);
            fpsUpdated.set(false);
        }
        // progress counts applied updates. It rises by one after each one, so the bar moves about
        // one step per stage message.
        if(progressUpdated.get()) {
            if(!currentStage.equals("")) {
                // In stage three the bar advances only every second update from 40 on: holdCount
                // alternates, and on every other update the decrement cancels the trailing
                // increment. From 40 with holdCount 0, the bar shows 40, 40, 41, 41, 42.
                if(currentStage.contains("LH_Stage_Three_")) {
                    if (progress >= 40) {
                        if (holdCount != 1) {
                            holdCount++;
                        } else {
                            holdCount = 0;
                            progress--;
                        }
                    }
                    progressBar.setProgress(progress);
                }
                else if(currentStage.contains("LH_Stage_Four")) {
                    // Stage four raises the bar to at least 60 and holds it at 100. A value of 101
                    // is stepped back to 100 before display, and the trailing increment makes it
                    // 101 again.
                    if(progress <= 60){
                        progress = 60;
                    }
                    else if(progress == 101) {
                        progress--;
                    }
                    progressBar.setProgress(progress);
                }
                else if(currentStage.contains("Stage_Flow_Done")) {
                    progress = 100;
                    progressBar.setProgress(progress);
                }
                else {
                    progressBar.setProgress(0);
                }
            }
            progress++;
            progressUpdated.set(false);
        }
    }

    /**
     * Builds the label as "Stage : " + name + count with no separator, e.g. LH_Stage_Two and count
     * 3 give "Stage : LH_Stage_Two3". A finish page sends message 99 to close the overlay. An
     * error page sends message 0 whose obj is the page name, and messageHandler passes that name
     * to ResultActivity as "jsonObj".
     */
    @Override
    public void onPage(String name, Bundle info) {
        String stageString = "Stage : " + name + info.getInt("count");
        Log.d(TAG, "NotificationCenter_Get_LH_Status_ : " + name + info.getInt("count"));
        if(name.contains("LH_Stage_")) {
            stageText = stageString;
            stageChanged.set(true);
        }
        if(name.contains("LH_Stage_Three_") || name.contains("LH_Stage_Four") || name.contains("Stage_Flow_Done")) {
            currentStage = name;
            Log.d("TESTLH","Count:"+info.getInt("percent")+"/"+currentStage);
            progressUpdated.set(true);
        }
        // A name containing Stage_Flow_Done never reaches the Stage_Finish branch because of the
        // else-if.
        if(name.contains("Stage_Flow_Done")){
            currentStage = name;
            progressUpdated.set(true);
        }
        else if(name.contains("Stage_Finish")) {
            messageHandler.sendEmptyMessage(99);
        }
        if(name.contains("Error_Occur_")){
            Message messageAlert = messageHandler.obtainMessage();
            messageAlert.what = 0;
            messageAlert.obj = name;
            messageAlert.sendToTarget();
        }
    }

    @Override
    public void processFrame(Mat frame) {

    }

    /**
     * Acts only after onGetCenter has reported a center. If overlay and controller exist, it
     * places the ROI views and shows the check result at the error state's position. It clears the
     * flag so this happens once per center, and records the end time for the logged elapsed
     * milliseconds.
     */
    @Override
    public void stop() {
        if(centerFound.get()) {
            if(overlay != null) {
                final double[] tempLocation = {KernelHelper.ErrorState.posX,KernelHelper.ErrorState.posY};
                View[] views = new View[4];
                views[0] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_1", "id", overlay.activity.getPackageName()));
                views[1] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_2", "id", overlay.activity.getPackageName()));
                views[2] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_3", "id", overlay.activity.getPackageName()));
                views[3] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_4", "id", overlay.activity.getPackageName()));
                if(KernelSettings.cameraController !=null){
                    KernelSettings.cameraController.locateRoi(views, tempLocation);
                    KernelSettings.cameraController.showCheckResult(tempLocation);
                }
            }
            centerFound.set(false);
            AppHelper.setEndTime(System.currentTimeMillis());
            Log.d("LHFORTEST 定位總花費毫秒數",AppHelper.getElapsedTime()+"");
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void onGetValue(String name, Bundle info) {
        // The message keeps what 0, so messageHandler opens ResultActivity with the JSON's string
        // form. The stage is then forced to flow-done, so the next init sets the bar to 100.
        if(name.contains("Get_Value")){
            Message myMessage = messageHandler.obtainMessage();
            myMessage.obj = info.get("jsonObj");
            myMessage.sendToTarget();
            KernelHelper.ErrorState.state = "LH_Stage_Flow_Done";
            currentStage = "LH_Stage_Flow_Done";
            progressUpdated.set(true);
        }
    }

    /**
     * Bound to the looper of the thread that builds this object. Code 99 closes the overlay and
     * finishes its activity, then nulls overlay so a repeat does nothing. Any other code opens
     * ResultActivity from the error state's activity with obj.toString() as "jsonObj", so obj must
     * not be null.
     */
    Handler messageHandler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            if(msg.what == 99) {
                if (overlay != null) {
                    overlay.closeOverlay();
                    overlay.activity.finish();
                    overlay = null;
                }
            }
            else {
                Intent it = new Intent();
                it.putExtra("jsonObj",msg.obj.toString());
                it.setClass(KernelHelper.ErrorState.activity, ResultActivity.class);
                KernelHelper.ErrorState.activity.startActivity(it);
            }
        }
    };

    /**
     * Clears the found center and moves the kernel's state to the location-check stage.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            centerFound.set(false);
            KernelHelper.ErrorState.state = "LH_Stage_Two_Check_Location";
        }
    };

    /**
     * Sets up the light board, makes init hide the block background and moves the kernel's state
     * to the open-center stage; cameraController must be non-null.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KernelSettings.cameraController.setupLightBoard();
            closeRequested.set(true);
            KernelHelper.ErrorState.state = "LH_Stage_One_Open_Center";
        }
    };


    private Button nextButton;
    @Override
    public void onGetCenter(String name, Bundle info) {
        double x = info.getDouble("X");
        double y = info.getDouble("Y");
        if(!info.getBoolean("noCenter")) {
            centerFound.set(true);
            Log.d(TAG, "NotificationCenter_Get_LH_Center_ : " + info.getDouble("X") + "/" + info.getDouble("Y"));
        }
    }

    /**
     * Switches from the fitting view to the analysis view and hides the cancel button; the ROI
     * views are placed on the next init, not here.
     */
    @Override
    public void onGetLocation(String name, Bundle info) {
        analysisView.setVisibility(View.VISIBLE);
        fittingView.setVisibility(View.INVISIBLE);
        processCancelLayout.setVisibility(View.INVISIBLE);
        roiRequested.set(true);
    }

    @Override
    public void onSignalValue(String name, Bundle info) {
        // The array needs at least four entries. Entries 1 to 3 are shown with three decimals, and
        // entry 0 is skipped.
        float[] rgb = info.getFloatArray("value");
        signalText = String.format("反應區設定 R : %1.3f, G : %1.3f B : %1.3f",
                rgb[1], rgb[2], rgb[3]);
        rgbUpdated.set(true);
        Log.d("TESTKERNEL",signalText);
    }

    @Override // show LH's rgb value
    public void onRgbValue(String name, Bundle info) {
        // Skipped until the controller's settings and their rgbValues exist. The text itself uses
        // the red, green and blue fields and the camera settings' fps.
        if(KernelSettings.cameraController.settings != null && KernelSettings.cameraController.settings.rgbValues != null) {
            rgbText = String.format(" R : %1.3f, G : %1.3f B : %1.3f (FPS: %1.1f)",
                    KernelSettings.cameraController.settings.red,
                    KernelSettings.cameraController.settings.green,
                    KernelSettings.cameraController.settings.blue,
                    KernelSettings.cameraSettings.fps);
            fpsUpdated.set(true);
            Log.d("TESTKERNEL",rgbText);
        }
    }
}
