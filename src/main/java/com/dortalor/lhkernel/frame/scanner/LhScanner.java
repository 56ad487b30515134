/*
 * Runs the strip-reading flow as a state machine keyed by strings held in the shared
 * ErrorState.state. Each decoded frame arrives in onFrame, which advances the tick and percent
 * counters, reports the channel averages and calls dispatchStage to run the handler for the
 * current stage. Stage handlers send frames to the native LhTaskRunner, whose results come back on
 * resultHandler on a background looper and update the shared ErrorState fields. Any state
 * containing LH_Error_Occur_ is reported through onStatus, which forces LH_Stage_Finish, and the
 * finish stage saves info, stops the camera session and stops the worker thread.
 */
package com.dortalor.lhkernel.frame.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dortalor.lhkernel.frame.listener.FrameListener;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.GlucoseCalibrator;
import com.dortalor.lhkernel.jni.LhTaskRunner;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.photodecode.FrameFeatures;
import com.dortalor.lhkernel.utils.CheckRegionOverlay;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.lhkernel.utils.KernelHelper.ErrorState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class LhScanner implements FrameListener {

    private final static String TAG = "LhScanner";

    protected LhTaskRunner engine;  // Native code library

    public LhScanner(Activity this_activity,KernelConstants.ApplicationMode appMode) {

        // The shared static ErrorState is initialised with the activity and mode before this
        // listener can receive any frame.
        ErrorState.init(this_activity,appMode);

        // The engine posts its results to resultHandler.
        this.engine = new LhTaskRunner(resultHandler);

        this.startWorkerThread();
    }

    /**
     * Builds the six calibration bounds in the order Rmin, Rmax, Gmin, Gmax, Bmin, Bmax, which is
     * the order calibrateLightSource receives them in.
     */
    protected int[] getThresholds() {
        int[] rgbThresholds = {
                KernelSettings.getCalibrationInt("Rmin"),
                KernelSettings.getCalibrationInt("Rmax"),
                KernelSettings.getCalibrationInt("Gmin"),
                KernelSettings.getCalibrationInt("Gmax"),
                KernelSettings.getCalibrationInt("Bmin"),
                KernelSettings.getCalibrationInt("Bmax")
        };

        return rgbThresholds;
    }

    /**
     * Only the strip-abnormal error stores a frame, named temp_ followed by the current time down
     * to the second. The image is cloned so the asynchronous save holds its own copy, independent
     * of the caller's Mat.
     */
    private void saveAbnormalImage(String state, Mat image)
    {
        if(state.equals("LH_Error_Occur_Strip_Abnormal"))
        {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String fileName = dateFormat.format(date);
            fileName = "temp_" + fileName;

            FileStorage.saveImageAsync(
                    image.clone(),
                    ErrorState.storageDir,
                    fileName
            );
        }
    }

    /**
     * onStatus sets the state to LH_Stage_Finish, so this error is reported once and the next
     * frame runs the finish stage instead of the error branch.
     */
    private void handleErrorState(Mat frameData)
    {
        saveAbnormalImage(ErrorState.state,frameData);
        onStatus(ErrorState.state);
    }

    /**
     * Stage three feeds the current region averages and the previous screen colour to
     * calibrateLightSource and gets back a new colour and a done flag. It paints the light board
     * with that colour and reports it. The page status below is dispatched even when settings or
     * stats are missing, so progress keeps updating while no adjustment is made.
     */
    private void applyScreenLight(double[] rectStats) {
        ArrayList<Float> baseSignalValue = new ArrayList<>(Arrays.asList(
                ErrorState.screenR, ErrorState.screenG, ErrorState.screenB));

        boolean doneScreen = false;

        if ((KernelSettings.cameraController.settings != null) && (rectStats != null)) {
            // Pass in the RGB thresholds and the averages on the current frame
            int [] rgbThresholds = this.getThresholds();
            ArrayList<String> results =
                    GlucoseCalibrator.calibrateLightSource(rectStats, baseSignalValue,rgbThresholds);

            // The result list is read by position: three float strings, then a boolean string.
            // parseBoolean yields false for anything but "true" (any case).
            ErrorState.screenR = Float.parseFloat(results.get(0));
            ErrorState.screenG = Float.parseFloat(results.get(1));
            ErrorState.screenB = Float.parseFloat(results.get(2));
            doneScreen = Boolean.parseBoolean(results.get(3));

            Log.d(TAG, String.format("screenlight r = %f", ErrorState.screenR));
            Log.d(TAG, String.format("screenlight g = %f", ErrorState.screenG));
            Log.d(TAG, String.format("screenlight b = %f", ErrorState.screenB));

            KernelSettings.cameraController.setLightBoardColor(
                    ErrorState.screenR, ErrorState.screenG, ErrorState.screenB, 1f);

            float[] final_values = {
                    1,
                    ErrorState.screenR,
                    ErrorState.screenG,
                    ErrorState.screenB
            };

            Bundle data = new Bundle();
            data.putFloatArray("value", final_values);
            KernelSettings.cameraController.dispatchStatus("lh_status_signal_value", "LH_Stage_Three_Screen_Adjust", data);

            // A channel at either end of 0..255 marks an error; for example R 255 with G 120 and B
            // 80 sets LH_Error_Occur_Screen_Adjust.
            if (ErrorState.screenR == 0 || ErrorState.screenG == 0 || ErrorState.screenB == 0 ||
                    ErrorState.screenR == 255 || ErrorState.screenG == 255 || ErrorState.screenB == 255) {
                ErrorState.state = "LH_Error_Occur_Screen_Adjust";
            }


            // This runs after the range test, so a done flag overwrites a screen-adjust error set
            // on the same call and moves on to reading the value.
            if (doneScreen) {
                KernelHelper.saveSignals(ErrorState.screenR, ErrorState.screenG, ErrorState.screenB);
                ErrorState.state = "LH_Stage_Four_Get_Value";
            }
        }

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        data.putInt("percent", ErrorState.percent);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Three_Screen_Adjust", data);
    }

    /**
     * Field initialisers run before the constructor body, so KernelHelper.backgroundThread must
     * already be running when an LhScanner is built; otherwise getLooper has no looper to give
     * this Handler.
     */
    public Handler resultHandler = new Handler(KernelHelper.backgroundThread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the controller is cleared are dropped, and resetFlags
            // below is skipped as well.
            if(KernelSettings.cameraController == null) return;

            Bundle data = new Bundle();

            switch (msg.what) {
                // Strip position result
                case 7: {
                    String jsonObj = msg.getData().getString("PositionWithLH");

                    try {
                        // A missing key or a malformed string throws JSONException, which is only
                        // printed; the state is left unchanged and resetFlags still runs.
                        JSONObject jObject = new JSONObject(jsonObj);
                        double x = jObject.getDouble("X");
                        double y = jObject.getDouble("Y");
                        double degree = jObject.getDouble("Degree");
                        int focusMode = jObject.getInt("Focus");

                        boolean isFocus = false;
                        if (focusMode == 1)
                        {
                            isFocus = true;
                        }

                        Log.d("TESTSTRIP","x:"+x+"Y:"+y+"/time:"+elapsedSeconds+"isFocus:"+isFocus);

                        // Positions are applied only in the open-center stage. In every other
                        // stage they serve only to detect a strip that has moved out of range.
                        if (ErrorState.state.equals("LH_Stage_One_Open_Center"))
                        {
                            // These exact values are zeroed without setting isCenterPoint. For
                            // example, x = -4 and y = 12 become 0,0 with isCenterPoint false,
                            // while x = -3 becomes 0,0 with isCenterPoint true.
                            if (x == -8.00 || y == -8.00 || x == -4.00 || y == -4.00) {
                                x = 0;
                                y = 0;
                            }
                            boolean isCenterPoint = false;
                            if(x<0 || y<0) {
                                x = 0;
                                y = 0;
                                isCenterPoint = true;
                            }
                            // Without focus the position is zeroed but isCenterPoint keeps its
                            // value, so an unfocused frame not flagged as no-center counts toward
                            // the stuck check.
                            if(!isFocus)
                            {
                                x=0;
                                y=0;
                            }

                            // The rectangles are built from the smoothed position, while the raw,
                            // possibly zeroed x and y go into the bundle and to checkCenterStuck.
                            double[] tmpPos = CheckRegionOverlay.smoothPosition(x,y,degree);
                            Log.d("TESTLH","X:"+tmpPos[0]+" / Y:"+tmpPos[1]+" / Degree:"+tmpPos[2]+"/ Center:"+isCenterPoint);

                            ErrorState.posX = tmpPos[0];
                            ErrorState.posY = tmpPos[1];

                            // The (int) cast truncates toward zero; for example, a smoothed 12.9
                            // becomes 12.
                            ErrorState.checkRect = new Rect((int)ErrorState.posX, (int)ErrorState.posY, 20,20);
                            ErrorState.stripRect = new Rect (
                                    (int)ErrorState.posX,
                                    (int)ErrorState.posY,
                                    ErrorState.stripWidth,
                                    ErrorState.stripHeight
                            );
                            ErrorState.degree = tmpPos[2];

                            data.putDouble("X",x);
                            data.putDouble("Y",y);

                            data.putBoolean("noCenter",isCenterPoint);

                            // On a stuck strip only the state is set; the early return also skips
                            // the center dispatch and engine.resetFlags().
                            if(checkCenterStuck(x,y,isCenterPoint))
                            {
                                ErrorState.state = "LH_Error_Occur_Strip_Abnormal";
                                return;
                            }
                            else {
                                KernelSettings.cameraController.dispatchStatus("lh_status_get_center", "LH_Stage_One_Open_Center", data);
                                KernelSettings.cameraController.uiHandler.sendEmptyMessage(1);
                            }
                        }
                        else
                        {
                            Log.d("TESTLH","Error Code Opening"+CheckRegionOverlay.isOutOfRange(x,y,degree));
                            if(CheckRegionOverlay.isOutOfRange(x,y,degree))
                            {
                                ErrorState.state = "LH_Error_Occur_Strip_Move";
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                // LH value result
                case 8: {
                    // The value JSON is passed on unparsed, both into ErrorState.lhValue and to
                    // the UI.
                    String jsonObj = msg.getData().getString("LHValue");

                    Log.d("TESTLH","LH Value"+jsonObj);
                    data.putString("jsonObj", jsonObj);
                    ErrorState.lhValue = jsonObj;
                    KernelSettings.cameraController.dispatchStatus("lh_status_get_value", "LH_Stage_Four_Get_Value", data);
                }
                break;
            }

            // Reached after either case and after any unrecognised what code, including when JSON
            // parsing failed.
            engine.resetFlags();
        }

    };


    protected HandlerThread workerThread;

    protected Handler workerHandler;

    /**
     * The no-argument Handler binds to the looper of the thread constructing this scanner, so that
     * thread must have a Looper.
     */
    private Handler timerHandler = new Handler();

    private int stableFrames = 0;
    private long startTime;
    private long elapsedSeconds = 0;
    private boolean timerRunning = false;

    /**
     * Reschedules itself every second. elapsedSeconds holds the whole seconds since startTime
     * modulo 60; for example, 8.7 s gives 8.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            Long spentTime = System.currentTimeMillis() - startTime;
            elapsedSeconds = (spentTime / 1000) % 60;

            timerHandler.postDelayed(this,1000);
        }
    };

    /**
     * Returns true when the raw position has stayed at 0,0. After more than 50 consecutive such
     * frames the one-second timer starts, and a frame that sees elapsedSeconds equal to 8 reports
     * stuck. Any non-zero position resets the count and stops the timer. Frames flagged
     * isCenterPoint change nothing.
     */
    private boolean checkCenterStuck(double x,double y,boolean isCenterPoint)
    {
        boolean stuckState = false;

        if(!isCenterPoint) {
            if (x == 0.00 && y == 0.00) {
                stableFrames += 1;

                if(!timerRunning && stableFrames > 50)
                {
                    timerRunning = true;
                    startTime = System.currentTimeMillis();
                    timerHandler.postDelayed(timerTask,0);
                }

                if(elapsedSeconds == 8)
                {
                    stuckState = true;
                }
            } else {
                stableFrames = 0;
                timerHandler.removeCallbacks(timerTask);
                timerRunning = false;
                elapsedSeconds = 0;
            }
        }

        return  stuckState;
    }

    /**
     * A frame counter shared by checkLocation and readLhValue. checkLocation leaves it at 0 when
     * it hands over to stage four, so readLhValue starts counting from zero.
     */
    int stepCount = 0;

    /**
     * Stage two pins the check rectangle at a fixed position and reports location for five frames,
     * while stepCount runs 0 to 4. The sixth frame resets the counter and switches to
     * LH_Stage_Four_Get_Value. The page status goes out on every frame.
     */
    private void checkLocation() {
        if (stepCount == 5) {
            stepCount = 0;
            ErrorState.state = "LH_Stage_Four_Get_Value";
        } else if (stepCount < 5) {
            ErrorState.posX = 950;
            ErrorState.posY = 360;
            ErrorState.checkRect = new Rect((int) ErrorState.posX, (int) ErrorState.posY, 20, 20);

            Bundle data = new Bundle();
            data.putInt("count", ErrorState.tickCount);
            KernelSettings.cameraController.dispatchStatus("lh_status_get_location", "LH_Stage_Two_Check_Location", data);
            stepCount++;
        }

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Two_Check_Location", data);
    }

    /**
     * Once finishKernel has cleared the worker thread, every frame is ignored here. A state
     * matching none of the names runs no stage handler but still goes through the error check.
     */
    private void dispatchStage (FrameFeatures frameFeatures, Mat frameData) {
        if (this.workerThread == null)  return;

        if (ErrorState.state.equals("LH_Stage_Start"))
        {
            this.startStage();
        } else if (ErrorState.state.equals("LH_Stage_One_Open_Center"))
        {
            this.openCenterStage(frameData);
        }
        else if (ErrorState.state.equals("LH_Stage_Two_Check_Location"))
        {
            this.checkLocation();
        } else if (ErrorState.state.equals("LH_Stage_Three_Screen_Adjust"))
        {
            this.applyScreenLight(frameFeatures.rectStats);
        }
        else if (ErrorState.state.equals("LH_Stage_Four_Get_Value"))
        {
            this.readLhValue(frameData);
        }
        else if (ErrorState.state.equals("LH_Stage_Flow_Done"))
        {
            this.finishFlow();
        } else if (ErrorState.state.equals("LH_Stage_Finish"))
        {
           this.finishKernel();
        }

        // Checked after the stage handler, so an error raised during this frame is reported in the
        // same frame. Errors set by resultHandler are picked up on the next frame.
        if (ErrorState.state.contains("LH_Error_Occur_")) {
            this.handleErrorState(frameData);
        }

    }

    /**
     * Stage four requests a center position on every frame and also requests the LH value on every
     * fourth frame. Starting from stepCount 0, value requests go out on the 4th, 8th, 12th frames
     * and so on. Center results in this stage feed only the out-of-range check in resultHandler.
     */
    private void readLhValue(Mat frameData) {
        if (this.stepCount == 3) {
            this.stepCount = 0;
            this.engine.requestLhValue(frameData, GlucoseCalibrator.getStatusMap());

        } else {
            this.stepCount += 1;
        }

        this.engine.requestLhCenter(frameData);

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        data.putInt("percent", ErrorState.percent);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Four_Get_Value", data);
    }

    /**
     * startDate is reset on each frame spent in this stage. tickCount has already been incremented
     * in onFrame, so the switch to camera stage two happens on the frame that brings the count to
     * 20.
     */
    private void startStage() {
        ErrorState.startDate = new Date();

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Start", data);

        if (ErrorState.tickCount == 20) {
            KernelSettings.cameraController.setStage(KernelConstants.CameraStage.CameraStage_2_Start);
        }
    }

    /**
     * Stage one only asks the engine for the strip center; the results come back through
     * resultHandler and are handled there.
     */
    private void openCenterStage(Mat frameData){
        this.engine.requestLhCenter(frameData);
        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_One_Open_Center", data);
    }

    /**
     * Reports completion once and moves to LH_Stage_Finish, so the next frame runs finishKernel.
     */
    private void finishFlow() {
        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        data.putInt("percent", ErrorState.percent);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Flow_Done", data);

        ErrorState.state = "LH_Stage_Finish";
    }

    /**
     * run() is called directly on the Runnable, so saveInfoFile executes synchronously on the
     * current thread. After the worker thread is cleared, dispatchStage ignores later frames,
     * while onFrame still raises percent and reports channel averages.
     */
    private void finishKernel() {


        new Runnable() {
            @Override
            public void run() {
                GlucoseCalibrator.saveInfoFile(ErrorState.appContext);
            }
        }.run();

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", "LH_Stage_Finish", data);

        if (KernelSettings.cameraController != null) {
            KernelSettings.cameraController.stopSession(false);
        }

        timerHandler.removeCallbacks(timerTask);
        this.stopWorkerThread();
    }

    /**
     * The flag that lets dispatchStage run stages is a non-null workerThread, and stopWorkerThread
     * clears it.
     */
    private void startWorkerThread() {
        this.workerThread = new HandlerThread("KernelBranchThread");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
    }

    /**
     * quitSafely lets messages already queued run first, and join then waits for the thread to
     * exit. If the join is interrupted the fields stay set, and dispatchStage keeps running
     * stages.
     */
    private void stopWorkerThread() {
        if (this.workerThread == null) return;

        // Stop thread
        this.workerThread.quitSafely();

        try {
            // Block calling thread until worker thread is done.
            this.workerThread.join();
            this.workerThread = null;
            this.workerHandler = null;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFrame(FrameFeatures frameFeatures, Mat frameData) {
        // With no controller the frame Mat is released here, because no stage handler will receive
        // it.
        if(KernelSettings.cameraController == null) {
            frameData.release();
            System.gc();
            return;
        }

        // This check comes before the increment, so LH_Stage_Start is set on the frame that
        // arrives with tickCount 10; the ten frames before it are counted under the prior state.
        if (ErrorState.tickCount == 10) {
            ErrorState.state = "LH_Stage_Start";
        }

        // Ticks stop on error or finish. Percent, below, skips error, start and open-center frames
        // but keeps rising after finish.
        if(!ErrorState.state.contains("LH_Error_Occur_") &&
                !ErrorState.state.equals("LH_Stage_Finish")) {
            ErrorState.tickCount+=1;
        }

        if (!ErrorState.state.contains("LH_Error_Occur_") &&
                !ErrorState.state.contains("LH_Stage_Start") &&
                !ErrorState.state.contains("LH_Stage_One_Open_Center")){
            ErrorState.percent +=1;
        }

        Bundle data = new Bundle();
        data.putDoubleArray("value", frameFeatures.rectStats);
        // The channel averages go to the UI on every frame, before any stage handler runs.
        KernelSettings.cameraController.dispatchStatus("lh_status_rgb_value", data);

        this.dispatchStage(frameFeatures, frameData);

        System.gc();
    }

    /**
     * Reports a status page and then always forces LH_Stage_Finish. Any status sent here, whether
     * an error from handleErrorState or a string from FrameProcessor.sendStatus, ends the flow on
     * the next frame.
     */
    @Override
    public void onStatus(String state) {
        if(KernelSettings.cameraController == null) return;

        Bundle data = new Bundle();
        data.putInt("count", ErrorState.tickCount);
        KernelSettings.cameraController.dispatchStatus("lh_status_page", state, data);

        ErrorState.state = "LH_Stage_Finish";
    }

}
