/*
 * Drives the status overlay of a staged measurement. Callbacks such as onPage, onGetLocation,
 * onSignalValue and onRgbValue only store text and raise AtomicBoolean flags. init() later applies
 * those flags to the views and clears them, and stop() does the same for a pending center result.
 * Button clicks act on the camera controller and write the next stage name to
 * KernelHelper.ErrorState.state. Finish, error and value notifications are funneled into
 * messageHandler, which prepares a status dialog from the message text and shows it only on
 * message 99.
 */
package com.dortalor.lhkernel.pixotool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera.overlay.FrameProcessor;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class StageStatusView extends FrameProcessor {

    /**
     * Raised by onPage when a new stage string is stored; init() then copies stageText to the
     * label and clears it.
     */
    private AtomicBoolean stageUpdated = new AtomicBoolean(false);
    /**
     * Set by the close button; once true, init() keeps the block background hidden.
     */
    private AtomicBoolean movieClosed = new AtomicBoolean(false);
    private TextView stageStatusLabel;
    private String stageText;

    private String signalText;
    private TextView signalLabel;
    private String rgbText;
    private TextView rgbSettingLabel;
    private View blockBackground;
    private Button nextButton;
    private Button closeButton;

    /**
     * Raised by onGetCenter and consumed by stop(); the next button clears it so a pending center
     * is dropped.
     */
    private AtomicBoolean centerPending = new AtomicBoolean(false);
    /**
     * These three are raised by onGetLocation, onSignalValue and onRgbValue respectively and
     * cleared by init() after it updates the matching view.
     */
    private AtomicBoolean roiPending = new AtomicBoolean(false);
    private AtomicBoolean rgbPending = new AtomicBoolean(false);
    private AtomicBoolean fpsPending = new AtomicBoolean(false);

    /**
     * Counts init() calls while the movie is open, cycling from 0 to 3.
     */
    private int blinkCount = 0;

    private static final String TAG = "StageStatusView";

    public StageStatusView(CameraOverlayBase overlay, View v) {
        this.overlay = overlay;
        this.view = v;
        this.stageText = "Stage : Init";
        this.signalText = "";
        this.rgbText = "";
        // Views are looked up by tag; both buttons must exist in v because their listeners are set
        // without a null check.
        this.stageStatusLabel = (TextView) v.findViewWithTag("_stage_status_label");
        this.signalLabel = (TextView) v.findViewWithTag("_stage_signal_label");
        this.rgbSettingLabel = (TextView) v.findViewWithTag("_rgb_setting_label");
        this.blockBackground = v.findViewWithTag("block_background");
        this.nextButton = (Button) v.findViewWithTag("stage_next");
        this.nextButton.setOnClickListener(nextClickListener);

        this.closeButton = (Button) v.findViewWithTag("close_movie");
        this.closeButton.setOnClickListener(closeClickListener);

        this.stageStatusLabel.setText(stageText);
        this.signalLabel.setText(signalText);
        this.rgbSettingLabel.setText(rgbText);

        this.blockBackground.setVisibility(View.VISIBLE);
        stageUpdated.set(false);
        movieClosed.set(false);
        centerPending.set(false);
        roiPending.set(false);
        rgbPending.set(false);
        fpsPending.set(false);

        // The close button appears 4 s after construction, posted on the constructing thread's
        // looper.
        new Handler().postDelayed(showCloseButtonRunnable, 4000);
    }

    Runnable showCloseButtonRunnable = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dropping centerPending keeps stop() from drawing a center result that arrived before
            // this press.
            centerPending.set(false);
            KernelHelper.ErrorState.state = "LH_Stage_Two_Check_Location";
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // cameraController must be non-null here; after this click the next init() hides
            // blockBackground.
            KernelSettings.cameraController.setupLightBoard();

            movieClosed.set(true);

            KernelHelper.ErrorState.state = "LH_Stage_One_Open_Center";
        }
    };

    @Override
    public void init() {
        // Callbacks write the string before raising the flag, so once the flag reads true the
        // label gets the stored text.
        if (stageUpdated.get()) {
            this.stageStatusLabel.setText(stageText);
            stageUpdated.set(false);
        }

        if (movieClosed.get()) {
            this.blockBackground.setVisibility(View.INVISIBLE);
        } else {
            // VISIBLE is reapplied on every fourth call, after which the count restarts.
            if (blinkCount == 3) {
                this.blockBackground.setVisibility(View.VISIBLE);
                blinkCount = 0;
            } else {
                blinkCount++;
            }
        }

        if (roiPending.get()) {
            // The position comes from KernelHelper.params rather than from the location bundle,
            // and the four views are found by the resource names center_roi_1 to center_roi_4 in
            // the camera view.
            double p = KernelHelper.params.centerX;
            double q = KernelHelper.params.centerY;

            double diff[] = new double[] { p, q };

            View roiViews[] = new View[] {
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_1", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_2", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_3", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_4", "id", overlay.activity.getPackageName()))
            };
            // KernelSettings.cameraController must be set whenever a location has been reported.
            KernelSettings.cameraController.locateRoi(roiViews, diff);

            roiPending.set(false);
        }

        if (rgbPending.get()) {
            signalLabel.setText(signalText);
            rgbPending.set(false);
        }

        if (fpsPending.get()) {
            rgbSettingLabel.setText(rgbText);
            fpsPending.set(false);
        }
    }


    // Builds the status dialog; it is only shown when message 99 arrives.
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android. os. Message msg) {
            super.handleMessage(msg);

            // Message 99 only shows whatever dialog an earlier message built; if none was built
            // yet, it does nothing.
            if (msg.what == 99) {
                if (statusDialog != null) {
                    statusDialog.show();
                }
                return;
            }


            try {
                // Any other message must carry a non-null obj, since its text is parsed; JSON text
                // is read for realStatus, so {"realStatus":"ok"} gives "Real Status : ok".
                if(isJsonString(msg.obj.toString())) {
                    // A JSON array passes isJsonString but fails here, and a missing realStatus
                    // key fails getString; both end in the catch, leaving any earlier dialog in
                    // place.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    statusDialog = new AlertDialog.Builder(StageStatusView.this.overlay.activity)
                            .setMessage("Real Status : " + jsonObject.getString("realStatus"))
                            .setTitle("Status")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    if (StageStatusView.this.overlay != null) {
                                        StageStatusView.this.overlay.closeOverlay();
                                        StageStatusView.this.overlay.activity.finish();
                                        // Clearing overlay after closing it makes later presses do
                                        // nothing.
                                        StageStatusView.this.overlay = null;
                                    }
                                }
                            })
                            .create();
                }else{
                    // Plain text, such as a notification name posted by onPage, is shown verbatim
                    // as the error message.
                    statusDialog = new AlertDialog.Builder(StageStatusView.this.overlay.activity)
                            .setMessage("ERROR : " + msg.obj.toString())
                            .setTitle("Status")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    if (StageStatusView.this.overlay != null) {
                                        StageStatusView.this.overlay.closeOverlay();
                                        StageStatusView.this.overlay.activity.finish();
                                        StageStatusView.this.overlay = null;
                                    }
                                }
                            })
                            .create();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                // Returning skips the window type step below, since no new dialog was built.
                return;
            }




            // Android O and later need TYPE_APPLICATION_OVERLAY for this window; older versions
            // use TYPE_SYSTEM_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }
        }
    };
    /**
     * Holds the last dialog messageHandler built, until message 99 shows it.
     */
    Dialog statusDialog;

    /**
     * Returns true if the text parses as either a JSON object or a JSON array.
     */
    private  boolean isJsonString(String jsonStr){
        try {
            new JSONObject(jsonStr);
        }catch (JSONException e1){
            try {
                new JSONArray(jsonStr);
            }catch (JSONException e2){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPage(String str, Bundle args) {
        // The count is appended with no separator, so str "LH_Stage_Two" with count 3 gives "Stage
        // : LH_Stage_Two3"; a missing count reads as 0.
        String stageStr = "Stage : " + str + args.getInt("count");
        Log.d(TAG, "NotificationCenter_Get_LH_Status_ : " + str + args.getInt("count"));

        // Only names containing LH_Stage_ change the label; every name still goes through the
        // message checks below.
        if (str.contains("LH_Stage_")) {
            stageText = stageStr;
            stageUpdated.set(true);
        }
        if (str.contains("LH_Stage_Three_")||str.contains("LH_Stage_Three_")||str.contains("LH_Stage_Four")||str.contains("Stage_Flow_Done")){
            Log.d("TESTLH","Percent:"+args.getInt("percent"));
        }

        // Flow-done and error names build a dialog from the name, while Stage_Finish, checked only
        // when Stage_Flow_Done is absent, shows it; a name containing both Stage_Flow_Done and
        // Error_Occur_ is posted twice.
        if (str.contains("Stage_Flow_Done")) {

            android.os.Message msg = messageHandler.obtainMessage();
            msg.what = 0;
            msg.obj = str;
            msg.sendToTarget();

        }else if(str.contains("Stage_Finish")){

            messageHandler.sendEmptyMessage(99);
        }

        if(str.contains("Error_Occur_")){
            android.os.Message msg = messageHandler.obtainMessage();
            msg.what = 0;
            msg.obj = str;
            msg.sendToTarget();
        }
    }

    @Override
    public void processFrame(Mat mat) {
    }

    @Override
    public void stop() {
        // The ROI views and check result are drawn only if cameraController is set, but the flag
        // is cleared either way, so a pending center is handled once.
        if (centerPending.get()) {
            double p = KernelHelper.params.centerX;
            double q = KernelHelper.params.centerY;

            double diff[] = new double[] { p, q };

            View roiViews[] = new View[] {
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_1", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_2", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_3", "id", overlay.activity.getPackageName())),
                    overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("center_roi_4", "id", overlay.activity.getPackageName()))
            };
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.locateRoi(roiViews, diff);
                KernelSettings.cameraController.showCheckResult(diff);
            }

            centerPending.set(false);
        }
    }

    @Override
    public void onGetCenter(String str, Bundle args) {
        // These bundle values are only logged; stop() draws from KernelHelper.params instead.
        double x = args.getDouble("X");
        double y = args.getDouble("Y");
        boolean noCenter = args.getBoolean("noCenter");

        centerPending.set(true);

        Log.d(TAG, "NotificationCenter_Get_LH_Center_ : "+ x + "/" + y);
    }

    @Override
    public void release() {
    }

    @Override
    public void onGetLocation(String str, Bundle args) {
        roiPending.set(true);
    }

    @Override
    public void onSignalValue(String str, Bundle args) {
        // Reads indices 1 to 3, so the array needs at least four entries; each is printed to three
        // decimals, so 0.12345 becomes 0.123.
        float rgb [] = args.getFloatArray("value");
        signalText = String.format("反應區設定 R : %1.3f, G : %1.3f B : %1.3f",
                rgb[1],
                rgb[2],
                rgb[3]);

        rgbPending.set(true);
    }

    @Override
    public void onRgbValue(String str, Bundle args) {
        // cameraController itself must be non-null; only settings and its rgbValues are checked.
        if (KernelSettings.cameraController.settings != null &&
                KernelSettings.cameraController.settings.rgbValues != null) {

            // The camera fps is printed with one decimal, so 29.97 becomes 30.0.
            rgbText = String.format(" R : %1.3f, G : %1.3f B : %1.3f (FPS: %1.1f)",
                    KernelSettings.cameraController.settings.red,
                    KernelSettings.cameraController.settings.green,
                    KernelSettings.cameraController.settings.blue,
                    KernelSettings.cameraSettings.fps
            );

            fpsPending.set(true);
        }
    }

    @Override
    public void onGetValue(String str, Bundle args) {
        if(str.contains("Get_Value")){
            // obtainMessage leaves what at 0, so this builds a dialog from the jsonObj value's
            // text, which then waits for message 99.
            Message msg = messageHandler.obtainMessage();
            msg.obj = args.get("jsonObj");
            msg.sendToTarget();
            KernelHelper.ErrorState.state = "LH_Stage_Finish";

        }
    }
}
