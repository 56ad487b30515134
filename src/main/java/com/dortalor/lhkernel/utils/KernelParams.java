/*
 * Mutable measurement state: frame geometry, per-channel values, counters, calibration values read
 * from KernelSettings, and the label text used for readouts. start sets the app mode, lets
 * GlucoseCalibrator set up storage, then runs initialize, which reads the stored screen light and
 * averages, maps the screen size onto a 720x1280 reference frame, centers the drop and mark boxes,
 * and resets every counter. The constructor gives only placeholder rectangles until initialize
 * runs.
 */
package com.dortalor.lhkernel.utils;

import android.content.Context;
import android.util.Log;

import com.dortalor.lhkernel.jni.GlucoseCalibrator;
import com.dortalor.lhkernel.imaging.NinePointLayout;
import com.dortalor.lhkernel.camera.KernelSettings;

import java.util.ArrayList;
import java.util.Date;

import org.opencv.core.Rect;

public class KernelParams {

    public int over250Count;
    public int maxLine, minLine;
    public int modifyCount;
    public int doneCount;
    public Rect roiRect, circleRect;
    public double centerX, centerY;
    public int boxHeight, boxWidth;

    public int roiWidth, roiHeight;
    public float shortSide, longSide;
    /**
     * The constructor values are replaced by initialize with 720 and 1280.
     */
    public float refShortSide = 1280.0F, refLongSide = 720.0F;
    public Rect dropRect;
    public Rect markRect;
    public int startFrame = 0;
    public int endFrame = 0;
    public float scaleX, scaleY;
    public final int baseline;
    public int measureIndex;
    public KernelConstants.ApplicationMode appMode;
    public ArrayList<Float> signalHistory;
    public String processModeLabel;
    public com.dortalor.lhkernel.values.ValueLog channelB;
    public com.dortalor.lhkernel.values.ValueLog channelG;
    public com.dortalor.lhkernel.values.ValueLog channelR;
    public float baseB;
    public float baseG;
    public float baseR;
    public float dropB;
    public float dropG;
    public float dropR;

    public NinePointLayout layout;
    public String fpsLabel;
    public String whiteBalanceLabel;
    public String isoLabel;
    public String startRLabel, startGLabel, startBLabel;
    public String dropRLabel, dropGLabel, dropBLabel;
    public String glucoseLabel;
    public String mainLineLabel;
    public String stripCodeLabel;
    public String circlePositionLabel;
    public String temperatureLabel;
    public String errorLabel;
    public String statusText;
    public String glucose;

    public String temperature;
    public String tempCompLabel;
    public String initAvgLabel;

    public String initAvgAfterLabel;
    public String finalSignalLabel;
    public String finalGlucoseLabel;
    public String outputText;
    public String recordFramesLabel;
    public String measureFramesLabel;
    public String dropSignalLabel;
    public String lineSeparator;
    public String linearTransformLabel;
    public String stripCode;
    public String over250Label;
    public String modifyLabel;
    public String doneLabel;
    public KernelConstants.LightLeakStage lightLeakStage;
    public int sampleCount;
    public float storedSignalG, storedSignalR, storedSignalB;
    public float prevBaseG, prevBaseR, prevBaseB;
    public float signalOffset;
    public int frameIndex;
    public int stageCount;
    public int initCounter;
    public int avgCounter;
    public int lineCounter;
    public int fpsCounter;
    public int parsedValue;
    public int frameCount;
    public int dropCount;
    public int measureCount;
    public float avgRed, avgGreen, avgBlue;
    public int isoLockValue;
    public Context appContext;
    public String kernelMode = "LH";
    public KernelConstants.CameraStage cameraStage;
    public boolean isPaused;
    public double lastOffset = 0;
    public int recordIndex;
    public Date measureTime;
    // Camera frame size; PhotoTask scales other sizes to 1280x720
    public float previewWidth = 1280, previewHeight = 720;
    // Whole decoded frame, for FrameFeatures.fullStats
    public Rect fullRect = new Rect(0, 0, 1280, 720);
    // Folders set by GlucoseCalibrator.initStorageSettings: documents/Test, session, documents/Oops
    public String testPath, rootPath, oopsPath;
    public String reportText;
    public Object adjustResult;

    /**
     * Placeholder geometry until initialize runs: a 260x260 region at the origin, a 290x290 circle
     * box at (640, 480), and small drop and mark boxes at the origin.
     */
    public KernelParams() {
        baseline = 0;
        dropRect = new Rect(0, 0, 40, 40);
        markRect = new Rect(0, 0, 10, 10);
        roiHeight = 260;
        roiWidth = 260;
        sampleCount = 113;
        roiRect = new Rect(0, 0, roiWidth, roiHeight);
        circleRect = new Rect(640, 480, 290, 290);
        lastOffset = 0;
        layout = new NinePointLayout();
    }

    public void initialize(Context context) {
        this.appContext = context;
        // Looks up the kernel_mode string resource by name at runtime, so the app must define it.
        kernelMode = context.getString(context.getResources().getIdentifier("kernel_mode", "string", context.getPackageName()));
        // E.g. kernel_mode "LH" gives the tag "LH_Kernel[LH]".
        KernelConstants.logTag = "LH_Kernel[" + kernelMode + "]";
        channelR = new com.dortalor.lhkernel.values.ValueLog("R");
        channelG = new com.dortalor.lhkernel.values.ValueLog("G");
        channelB = new com.dortalor.lhkernel.values.ValueLog("B");
        // These read back the SR, SG, SB and AvgR, AvgG, AvgB values that KernelHelper.saveSignals
        // stores.
        storedSignalR = KernelSettings.getScreenLightFloat("SR");
        storedSignalG = KernelSettings.getScreenLightFloat("SG");
        storedSignalB = KernelSettings.getScreenLightFloat("SB");
        avgRed = KernelSettings.getCalibrationFloat("AvgR");
        avgGreen = KernelSettings.getCalibrationFloat("AvgG");
        avgBlue = KernelSettings.getCalibrationFloat("AvgB");

        android.util.Log.d("KernelParams", String.format("init r = %f", storedSignalR));
        android.util.Log.d("KernelParams", String.format("init g = %f", storedSignalG));
        android.util.Log.d("KernelParams", String.format("init b = %f", storedSignalB));

        // Replaces the global scale factor with the stored DropLight value on every initialize.
        KernelConstants.scaleFactor = KernelSettings.getScreenLightFloat("DropLight");

        baseG = baseR = baseB = 0;
        dropG = dropR = dropB = 0;
        frameCount = 0;
        dropCount = 0;
        measureCount = 0;

        stageCount = 0;
        lightLeakStage = KernelConstants.LightLeakStage.LightLeakStage_1;
        frameIndex = 0;
        isoLockValue = KernelSettings.getScreenLightInt("IsoLock");

        signalOffset = 0;
        over250Count = 0;
        modifyCount = 0;
        doneCount = 0;

        // Display metrics follow the current orientation, so the swap below keeps shortSide as the
        // narrow side either way.
        shortSide = context.getResources().getDisplayMetrics().widthPixels;
        longSide = context.getResources().getDisplayMetrics().heightPixels;

        // Keep the shorter screen side in shortSide
        if (shortSide > longSide) {
            float tmp = longSide;
            longSide = shortSide;
            shortSide = tmp;
        }

        refShortSide = 720;
        refLongSide = 1280;

        if (refShortSide > refLongSide) {
            float tmp = refLongSide;
            refLongSide = refShortSide;
            refShortSide = tmp;
        }

        // On the 720x1280 reference frame this gives centerY 360 and centerX 640.
        centerY = refShortSide / 2;
        centerX = refLongSide / 2;

        boxHeight = 40;
        boxWidth = 40;

        // Maps the reference frame to the screen, e.g. a 1080x2340 display gives scaleX 1.5 and
        // scaleY 1.828125.
        scaleX = shortSide / refShortSide;
        scaleY = longSide / refLongSide;

        layout = new NinePointLayout();
        layout.setPosition(centerX, centerY);

        // With center (640, 360) and a 40x40 box this is Rect(620, 340, 40, 40); the mark box
        // below sits 50 pixels to its right at (670, 340), size 10x10.
        dropRect = new Rect((int) centerX - boxWidth / 2, (int) centerY - boxHeight / 2, boxWidth, boxHeight);
        markRect = new Rect((int) centerX - boxWidth / 2 + 50, (int) centerY - boxHeight / 2, 10, 10);

        // Band of 50 either side of the configured main line, e.g. 300 gives 250 to 350.
        maxLine = KernelSettings.cameraSettings.mainLinePosition + 50;
        minLine = KernelSettings.cameraSettings.mainLinePosition - 50;

        statusText = "Ready";
        initCounter = 0;
        avgCounter = 0;
        lineCounter = 0;
        signalHistory = new ArrayList<>();
        fpsCounter = 0;
        isPaused = false;

        // Both sides are the same literal, so parsedValue is always set to 0 here.
        if ("--".equals("--")) {
            parsedValue = 0;
        } else {
            parsedValue = Integer.parseInt("--");
        }

        android.util.Log.d("KernelParams", String.format("手機長寬：height:%d\nwidth:%d", (int) longSide, (int) shortSide));

        outputText = "";

        // Label prefixes are reset to fixed English text on every initialize.
        fpsLabel = "FPS:\n";
        isoLabel = "ISO value:";
        whiteBalanceLabel = "WhiteBalance:";
        startRLabel = "Start Screen Light R:";
        startGLabel = "Start Screen Light G:";
        startBLabel = "Start Screen Light B:";
        dropRLabel = "Screen Light After Drop Blood R:";
        dropGLabel = "Screen Light After Drop Blood G:";
        dropBLabel = "Screen Light After Drop Blood B:";
        processModeLabel = "Process Mode:";
        finalSignalLabel = "Final signal: ";
        finalGlucoseLabel = "Final Glucose:";
        glucoseLabel = "Glucose = ";
        mainLineLabel = "Main Line:";
        stripCodeLabel = "Strip CODE:";
        circlePositionLabel = "Circle Position:";
        temperatureLabel = "Temperature:";
        tempCompLabel = "Temperature Compensation:";
        errorLabel = "Error:";
        initAvgLabel = "Init 10 signal avg:";
        initAvgAfterLabel = "Init 10 signal avg after:";
        dropSignalLabel = "Drop blood signal:";
        measureFramesLabel = "Measurement frames:";
        recordFramesLabel = "Record frames:";
        linearTransformLabel = "Linear Transform :";
        over250Label = "Over250 Cnt:";
        modifyLabel = "Modify Cnt:";
        doneLabel = "Done Signal:";
        recordIndex = 0;
        measureIndex = 0;
        lineSeparator = "\n";
    }

    /**
     * Binds a screen that only reads params, without starting a measurement.
     */
    public void attach(Context context) {
        this.appContext = context;
    }

    /**
     * The storage setup runs before initialize, and the folder paths that ErrorState.init copies
     * come from it.
     */
    public void start(Context context, KernelConstants.ApplicationMode appMode) {
        this.appMode = appMode;
        GlucoseCalibrator.initStorageSettings(context);
        this.initialize(context);
    }
}
