/*
 * Process-wide state and helpers for an LH measurement: static flags, battery readings, a shared
 * KernelParams, and the ErrorState holder that init resets from those params. Other helpers read
 * streams as UTF-8 text, keep at most one background HandlerThread, persist the screen-light
 * signals and calibration averages, and post delayed tasks. All fields are static and have no
 * locking; only ErrorState.state is volatile.
 */
package com.dortalor.lhkernel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.dortalor.lhkernel.camera.KernelSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.opencv.core.Rect;

public class KernelHelper {

    public static boolean isPaused;
    public static long lastSampleTime;
    public static boolean isCharging;
    public static int batteryPercent;
    public static long lastFrameTime, elapsedTime, lastUpdateTime;
    public static HandlerThread backgroundThread;
    public static JSONObject resultJson = new JSONObject();
    public static ArrayList<String> warnings = new ArrayList<>();
    public static ArrayList<String> logLines = new ArrayList<>();
    /**
     * The one KernelParams instance shared by ErrorState.init and saveSignals.
     */
    public static KernelParams params = new KernelParams();

    /**
     * State of one LH measurement, shared by LhScanner, the stage views and the task runner. state
     * is "Ready" until LhScanner starts the flow, then an LH_Stage_* or LH_Error_Occur_* name.
     */
    public static class ErrorState {
        public static Activity activity;
        public static Context appContext;
        public static volatile String state = "Ready";
        public static int tickCount, percent;
        public static float screenR, screenG, screenB;
        // Strip position in 1280x720 frame space, and its tilt in degrees
        public static double posX, posY, degree;
        public static Rect checkRect = new Rect(0, 0, 20, 20), stripRect;
        public static int stripWidth, stripHeight;
        // LH value JSON of the last measurement, "" until one arrives
        public static String lhValue = "";
        public static Date startDate;
        // Error images go to storageDir; the session folder takes the native files and time.txt
        public static String storageDir, sessionDir, errorCode, timeFileDir;

        /**
         * params.appMode is set only by KernelParams.start, so until some earlier init with a mode
         * has run, this overload passes null.
         */
        public static void init(Activity activity) {
            init(activity, params.appMode);
        }

        /**
         * Starts params for the mode (storage folders, settings) and resets the flow with the
         * stored screen light.
         */
        public static void init(Activity activity, KernelConstants.ApplicationMode mode) {
            ErrorState.activity = activity;
            appContext = activity.getApplicationContext();
            // Must come first: params.start loads the stored screen light and the folder paths
            // that the lines below copy.
            params.start(activity, mode);
            state = "Ready";
            tickCount = percent = 0;
            posX = posY = degree = 0;
            checkRect = new Rect(0, 0, 20, 20);
            lhValue = "";
            screenR = params.storedSignalR;
            screenG = params.storedSignalG;
            screenB = params.storedSignalB;
            storageDir = params.oopsPath;
            // The session folder and the time-file folder both begin as params.rootPath.
            sessionDir = timeFileDir = params.rootPath;
        }
    }

    /**
     * Returns "" for a null stream; otherwise decodes UTF-8 in 1024-char chunks, keeping line
     * breaks as they are. The stream is closed in finally even when reading throws.
     */
    public static String readStreamToString(InputStream stream) throws IOException {
        if (stream == null) return "";

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            stream.close();
        }
        return writer.toString();
    }

    /**
     * Stops and joins any earlier thread first, so only one KernelBackground thread is held at a
     * time.
     */
    public static void startBackgroundThread() {
        stopBackgroundThread();

        backgroundThread = new HandlerThread("KernelBackground");
        backgroundThread.start();
    }

    /**
     * Stores x, y and z as SR, SG and SB, the current params averages, a millisecond timestamp
     * under ScreenValue, and the center as "y,x". With centerX 640 and centerY 360 that gives
     * "360.0,640.0". Nothing is written until saveSettings runs.
     */
    public static void saveSignals(float x, float y, float z) {
        KernelSettings.setScreenLightString("SR", String.valueOf(x));
        KernelSettings.setScreenLightString("SG", String.valueOf(y));
        KernelSettings.setScreenLightString("SB", String.valueOf(z));
        KernelSettings.setCalibrationString("AvgR", String.valueOf(params.avgRed));
        KernelSettings.setCalibrationString("AvgG", String.valueOf(params.avgGreen));
        KernelSettings.setCalibrationString("AvgB", String.valueOf(params.avgBlue));
        KernelSettings.setCalibrationString("ScreenValue", String.valueOf(System.currentTimeMillis()));
        KernelSettings.setCalibrationString("Center", params.centerY + "," + params.centerX);
        KernelSettings.saveSettings();
    }

    public static void readBattery(Activity context) {
        // A null receiver returns the last sticky battery intent without registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Every status other than DISCHARGING counts as charging, including full, not charging,
        // unknown and the -1 default.
        isCharging = chargingStatus != BatteryManager.BATTERY_STATUS_DISCHARGING;

        if (level == -1 || scale == -1) {
            return;
        }

        // E.g. level 45 and scale 50 give 90. When either extra is missing, batteryPercent keeps
        // its old value while isCharging is still updated.
        batteryPercent = Math.round(((float) level / (float) scale) * 100f);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must run on a thread that has one;
     * the task then runs on that same thread.
     */
    public static void runDelayed(Runnable function, long milliseconds) {
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(function, milliseconds);
    }

    /**
     * quitSafely lets already-due messages finish and join waits for the thread to end; if the
     * join is interrupted, the reference stays set.
     */
    private static void stopBackgroundThread() {
        if (backgroundThread == null) return;
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
