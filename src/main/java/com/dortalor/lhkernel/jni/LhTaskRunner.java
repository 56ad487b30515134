/*
 * Runs the native image checks on the thread of a supplied Android Handler and reports each result
 * back to that Handler as a Message whose what code identifies the check. Each request method
 * deep-copies the caller's frame, sets its own busy flag and posts a Runnable; any new request of
 * the same kind is dropped while that flag is set. The Runnable calls into LHJni, releases its
 * copy, packs the result into a Bundle and clears the flag around sending. requestLhValue differs:
 * it gathers five frames over successive calls before it makes a single native call.
 */
package com.dortalor.lhkernel.jni;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class LhTaskRunner {
    /**
     * This handler is both the thread that runs the posted work and the receiver of every result
     * Message.
     */
    public Handler handler;

    String tag = "GlucoseCalValue";

    // 防止呼叫瓶頸
    private AtomicBoolean centerBusy = new AtomicBoolean(false); // GetImage
    /**
     * Each flag guards one kind of request; while a flag is true, new requests of that kind return
     * without posting anything.
     */
    private AtomicBoolean tempBusy = new AtomicBoolean(false); // WithFilter
    private AtomicBoolean lensBeforeBusy = new AtomicBoolean(false); // IsLensClearBefore
    private AtomicBoolean lensBusy = new AtomicBoolean(false); // IsLensClear
    private AtomicBoolean stripBusy = new AtomicBoolean(false);// chekcUsedStrip
    private AtomicBoolean barCodeBusy = new AtomicBoolean(false); // ImageCode
    private AtomicBoolean calcBusy = new AtomicBoolean(false);
    private AtomicBoolean positionBusy = new AtomicBoolean(false); // GetLHCenter
    private AtomicBoolean lhValueBusy = new AtomicBoolean(false); // LHGetValue
    private AtomicBoolean fingerBusy = new AtomicBoolean(false); // LHCheckFinger

    /**
     * The native libraries are loaded first so that the first posted job can call LHJni.
     */
    public LhTaskRunner(Handler handler) {
        LHJni.loadLibraries();

        resetFlags();
        setHandler(handler);
    }

    /**
     * Replaces all ten flags with new false ones, so every kind of request can be issued again
     * even if a job never cleared its flag.
     */
    public void resetFlags() {
        centerBusy = new AtomicBoolean(false);
        tempBusy = new AtomicBoolean(false);
        lensBeforeBusy = new AtomicBoolean(false);
        lensBusy = new AtomicBoolean(false);
        stripBusy = new AtomicBoolean(false);
        barCodeBusy = new AtomicBoolean(false);
        calcBusy = new AtomicBoolean(false);
        positionBusy = new AtomicBoolean(false);
        lhValueBusy = new AtomicBoolean(false);
        fingerBusy = new AtomicBoolean(false);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Reports the native temperature estimate as an int under key WithFilterIxTempEvaluationV5 in
     * message 1.
     */
    public void requestTemperature(Mat matFrame) {
        if (tempBusy.get()) {
            return;
        }

        tempBusy.set(true);

        // Deep copy, so the caller may release or reuse its Mat while the job waits; the job
        // releases the copy.
        final Mat imageFrame = matFrame.clone();

        Runnable r = new Runnable() {
            public void run() {
                int temperature = LHJni.WithFilterIxTempEvaluationV5(imageFrame, false);

                imageFrame.release();
                Log.d(tag, String.format("temp = %d", temperature));

                Bundle b = new Bundle();
                b.putInt("WithFilterIxTempEvaluationV5", temperature);

                Message m = handler.obtainMessage(1);
                m.setData(b);
                m.sendToTarget();

                tempBusy.set(false);
                // Removes any queued posts of this Runnable from the handler; the run already in
                // progress is not affected.
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * These are static, so the stored frames and the count are shared by every instance;
     * frameCount is the number of filled slots, from 0 to 5.
     */
    private static Mat frame0, frame1, frame2, frame3, frame4;
    private static int frameCount = 0;
    /**
     * The first five calls only store a copy in frame0 to frame4 and send message -99 with no
     * data; the sixth call discards its own frame, passes the five stored frames to LHGetValue and
     * resets the count, so calls 1 to 5 fill a batch, call 6 computes it, and call 12 computes the
     * next.
     */
    public void requestLhValue(Mat matFrame, HashMap iniData) {
        if(lhValueBusy.get())
        {
            return;
        }
        lhValueBusy.set(true);
        final Mat imageFrame = matFrame.clone();

        Runnable r = new Runnable()
        {
            public void run() {
                if(frameCount < 5) {
                    Message m = handler.obtainMessage(-99);
                    switch (frameCount) {
                        case 0:
                            // A second clone is kept because imageFrame is released just below.
                            frame0 = imageFrame.clone();
                            break;
                        case 1:
                            frame1 = imageFrame.clone();
                            break;
                        case 2:
                            frame2 = imageFrame.clone();
                            break;
                        case 3:
                            frame3 = imageFrame.clone();
                            break;
                        case 4:
                            frame4 = imageFrame.clone();
                            break;
                    }
                    imageFrame.release();
                    // The flag is cleared as soon as the frame is stored, so the next frame can be
                    // queued before this message is sent.
                    lhValueBusy.set(false);
                    m.sendToTarget();
                    frameCount++;
                    Log.d("TESTLH", "LH image Count:"+frameCount);
                }else {
                    imageFrame.release();
                    // The time argument is whole seconds since the epoch: the long division
                    // truncates before the value is widened to double, e.g. 12345 ms gives 12.0.
                    HashMap resultData = LHJni.LHGetValue(
                            frame0, frame1, frame2, frame3, frame4,
                            2.4f, 0.7f, 0.9f,
                            System.currentTimeMillis() / 1000, iniData,
                            KernelHelper.ErrorState.sessionDir);

                    Log.d("TestGetValue",resultData.toString());
                    frameCount = 0;
                    frame0.release();
                    frame1.release();
                    frame2.release();
                    frame3.release();
                    frame4.release();
                    JSONObject mainObj;

                    mainObj = new JSONObject();
                    try {
                        // Each value goes through toString and Double.valueOf, so the native map
                        // may hold any numeric or numeric-string form; status and check fields are
                        // floored, e.g. 2.7 becomes 2.0, while the times and G_RATIO_V keep their
                        // fractions.
                        mainObj.put("testCount", Math.floor(Double.valueOf(resultData.get("testCount").toString())));
                        mainObj.put("realStatus", Math.floor(Double.valueOf(resultData.get("realStatus").toString())));
                        mainObj.put("modifyStatus", Math.floor(Double.valueOf(resultData.get("modifyStatus").toString())));
                        mainObj.put("firstHighCheck", Math.floor(Double.valueOf(resultData.get("firstHighCheck").toString())));
                        mainObj.put("firstHighTime", Double.valueOf(resultData.get("firstHighTime").toString()));
                        mainObj.put("firstPeakCheck", Math.floor(Double.valueOf(resultData.get("firstPeakCheck").toString())));
                        mainObj.put("firstPeakTime", Double.valueOf(resultData.get("firstPeakTime").toString()));
                        mainObj.put("G_RATIO_V", Double.valueOf(resultData.get("G_RATIO_V").toString()));

                    } catch (
                            JSONException e) {
                        e.printStackTrace();
                    }
                    Bundle b = new Bundle();
                    // The JSON text is sent under key LHValue in message 8.
                    b.putString("LHValue", mainObj.toString());
                    Log.d("LHValue", mainObj.toString());
                    Message m = handler.obtainMessage(8);
                    m.setData(b);
                    m.sendToTarget();

                    // In the computing branch the flag is cleared only after the result has been
                    // sent.
                    lhValueBusy.set(false);
                    handler.removeCallbacks(this);
                }
            }
        };

        handler.post(r);
    }

    /**
     * Locates the image point for the given lh mode, using the device name from settings, and
     * sends the parsed pair as a double array under key GetImage in message 0.
     */
    public void requestImagePoint(Mat frameMaterial, boolean lh){
        if(centerBusy.get())
        {
            return;
        }
        centerBusy.set(true);
        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable()
        {
            public void run()
            {
                String deviceName = KernelSettings.getRawString("/PixoSetting/DeviceName");
                String positionValue = LHJni.GetImagePoint(imageFrame, lh, deviceName, false);
                imageFrame.release();
                // parseDoublePair turns the native string into the array whose first two entries
                // are logged and sent.
                double[] positionData = GlucoseCalibrator.parseDoublePair(positionValue, false, lh);
                Log.d(tag, String.format("getCircleCenter x = %f", positionData[0]));
                Log.d(tag, String.format("getCircleCenter y = %f", positionData[1]));
                Log.d(tag, "PositionString: " + positionValue);

                Bundle b = new Bundle();
                b.putDoubleArray("GetImage", positionData);

                Message m = handler.obtainMessage(0);
                m.setData(b);
                m.sendToTarget();
                centerBusy.set(false);
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * Sends the native lens-clear flag, checked with lh = false, under key IsLensClear in message
     * 3.
     */
    public void requestLensClear(Mat frameMaterial) {
        if (lensBusy.get())
            return;

        lensBusy.set(true);

        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable() {
            public void run() {
                boolean isClear = LHJni.IsLensClear(imageFrame, false);
                imageFrame.release();

                Log.d(tag, String.format("IsLensClear = %b", isClear));

                Bundle b = new Bundle();
                b.putBoolean("IsLensClear", isClear);

                Message m = handler.obtainMessage(3);
                m.setData(b);
                m.sendToTarget();

                lensBusy.set(false);
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * Same as requestLensClear but uses the native before-check, with its own flag, key
     * IsLensClearBefore and message 2.
     */
    public void requestLensClearBefore(Mat frameMaterial) {
        if (lensBeforeBusy.get())
            return;

        lensBeforeBusy.set(true);

        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable() {
            public void run() {
                boolean isClear = LHJni.IsLensClearBefore(imageFrame, false);
                imageFrame.release();

                Log.d(tag, String.format("IsLensClearBefore = %b", isClear));

                Bundle b = new Bundle();
                b.putBoolean("IsLensClearBefore", isClear);

                Message m = handler.obtainMessage(2);
                m.setData(b);
                m.sendToTarget();

                lensBeforeBusy.set(false);
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * Looks for a centre point first; only when the parsed pair is exactly (0, 0) does it ask
     * whether the strip was already used and send that flag in message 4, otherwise it sends an
     * empty message 6.
     */
    public void requestStripCheck(Mat frameMaterial) {
        if (stripBusy.get())
            return;

        stripBusy.set(true);

        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable() {
            public void run() {
                String deviceName = KernelSettings.getRawString("/PixoSetting/DeviceName");
                String positionValue = LHJni.GetImagePoint(imageFrame, false,
                        deviceName, false);
                double[] positionData = GlucoseCalibrator.parseDoublePair(positionValue, false, false);

                Message m;

                // 找不到中心點時才檢查試片是否已使用
                if (positionData[0] == 0 && positionData[1] == 0) {
                    boolean isUsed = LHJni.chekcUsedStrip(imageFrame, false);
                    // In both branches the copy is released only after the last native call that
                    // reads it.
                    imageFrame.release();

                    Log.d(tag, String.format("chekcUsedStrip = %b", isUsed));

                    Bundle b = new Bundle();
                    b.putBoolean("chekcUsedStrip", isUsed);

                    m = handler.obtainMessage(4);
                    m.setData(b);
                } else {
                    imageFrame.release();
                    m = handler.obtainMessage(6);
                }

                m.sendToTarget();
                stripBusy.set(false);
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * Reads the code in the frame as an int and sends it with a validity flag in message 5; a copy
     * of each frame with a valid code is saved to the session directory.
     */
    public void requestBarCode(Mat frameMaterial) {
        if(barCodeBusy.get())
        {
            return;
        }
        barCodeBusy.set(true);

        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable()
        {
            public void run()
            {
                String deviceName = KernelSettings.getRawString("/PixoSetting/DeviceName");

                int barCode = LHJni.ImageCode(imageFrame, deviceName, false);

                Log.d(tag, String.format("barCode = %d", barCode));

                Bundle b = new Bundle();
                b.putInt("ImageCode", barCode);

                // Zero-padded to two digits before the lookup: 7 becomes "07" and 12 stays "12".
                String codeStr = String.format("%02d", barCode);
                boolean isValid = false;

                // Validity stays false when no camera controller or activity is set, because
                // hasCodeNo needs the activity.
                if (KernelSettings.cameraController != null &&
                    KernelSettings.cameraController.activity != null) {
                    // 找不到條碼的設定時，就是非法條碼
                    isValid = GlucoseCalibrator.hasCodeNo(
                            KernelSettings.cameraController.activity,
                            codeStr);
                    // The asynchronous save gets its own clone, because imageFrame is released
                    // right after the message is sent.
                    if (isValid)
                        FileStorage.saveImageAsync(imageFrame.clone(), KernelHelper.ErrorState.sessionDir, "_CheckBarCode");
                }

                b.putBoolean("isValid", isValid);

                Message m = handler.obtainMessage(5);
                m.setData(b);
                m.sendToTarget();
                imageFrame.release();
                handler.removeCallbacks(this);
                // For this request the flag is cleared last, after the frame is released.
                barCodeBusy.set(false);
            }
        };
        handler.post(r);
    }

    /**
     * Reads the Middle_X, Middle_Y, Degree and Show_AR_Square entries that GetLHCenter returns,
     * times the native call, and sends them as JSON under key PositionWithLH in message 7.
     */
    public void requestLhCenter(Mat frameMaterial){
        if(positionBusy.get())
        {
            return;
        }
        positionBusy.set(true);

        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable()
        {
            public void run()
            {
                // lastFrameTime and lastUpdateTime bracket the native call, so the difference
                // logged below is its run time in milliseconds; lastFrameTime is then set to the
                // current time.
                KernelHelper.lastFrameTime = System.currentTimeMillis();
                HashMap newLHPositionData = LHJni.GetLHCenter(imageFrame, KernelHelper.ErrorState.appContext);
                Log.d("newLHAlgGetCenter",newLHPositionData.toString());

                KernelHelper.lastUpdateTime = System.currentTimeMillis();
                Log.d("演算法執行時間(毫秒)","："+ (KernelHelper.lastUpdateTime - KernelHelper.lastFrameTime));
                KernelHelper.lastFrameTime = System.currentTimeMillis();

                imageFrame.release();

                JSONObject mainObj;

                mainObj = new JSONObject();
                try {
                    // The native keys are renamed: Middle_X to X, Middle_Y to Y, Degree stays
                    // Degree, Show_AR_Square becomes Focus; a key missing from the map gives null,
                    // which leaves that field out of the JSON.
                    mainObj.put("X", newLHPositionData.get("Middle_X"));
                    mainObj.put("Y", newLHPositionData.get("Middle_Y"));
                    mainObj.put("Degree", newLHPositionData.get("Degree"));
                    mainObj.put("Focus", newLHPositionData.get("Show_AR_Square"));

                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
                Bundle b = new Bundle();
                b.putString("PositionWithLH", mainObj.toString());

                Message m = handler.obtainMessage(7);
                m.setData(b);
                m.sendToTarget();
                positionBusy.set(false);
                handler.removeCallbacks(this);
            }
        };

        handler.post(r);
    }

    /**
     * Sends the native finger check result under key finger in message 9.
     */
    public void requestFinger(Mat frameMaterial){
        if(fingerBusy.get()){
            return;
        }
        fingerBusy.set(true);
        final Mat imageFrame = frameMaterial.clone();

        Runnable r = new Runnable(){
            public void run(){
                Boolean result = LHJni.LHCheckFinger(imageFrame);
                imageFrame.release();
                Bundle b = new Bundle();
                b.putBoolean("finger",result);
                Message m = handler.obtainMessage(9);
                m.setData(b);
                m.sendToTarget();
                fingerBusy.set(false);
                handler.removeCallbacks(this);
            }
        };
        handler.post(r);
    }
}
