/*
 * Base overlay that shows a camera screen and a tinted light board as system overlay windows above
 * an activity, and steps the camera session through stages. attach must run first, because it
 * stores the activity and view and obtains the WindowManager that the light-board and check-marker
 * methods use. Color and brightness changes are only recorded and flagged. A default uiHandler
 * message applies them and then initialises the frame processor, and message 1 can stop it.
 * Engineer-panel steps and status messages write shared KernelSettings values and forward to the
 * camera controller or frame processor.
 */
package com.dortalor.lhkernel.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.frame.RgbFrame;
import com.dortalor.lhkernel.utils.CheckRegionOverlay;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class CameraOverlayBase {
    public Activity activity;
    public View cameraView;
    public FrameProcessor frameProcessor;
    public WindowManager windowManager;
    public CameraController cameraController;
    protected LayoutInflater inflater;
    protected boolean fullScreen;
    protected boolean sessionRunning;
    public RelativeLayout overlayLayout;
    protected RelativeLayout rootLayout;
    public ImageView lightBoard;

    String logTag = "CameraCrtImpl";

    abstract public int getIntSetting(String key);

    abstract public String getStringSetting(String key);

    abstract public int getLimitSetting(String key);

    abstract public String getLabelSetting(String key);

    abstract public boolean isReady(Boolean preview);

    abstract public String getTitleText();

    abstract public String getStatusText();

    abstract public int getPreviewWidth();

    abstract public int getPreviewHeight();

    public void setupLightBoard() {
        // Brightness starts dirty, so the next default uiHandler message pushes the stored
        // brightness to the screen. The color flag starts clear.
        lightBoardDirty = new AtomicBoolean(false);
        brightnessDirty = new AtomicBoolean(true);
        // Each 0..1 channel is scaled by 255 and truncated, so storedSignalR 0.5 gives 127. Alpha is
        // always opaque.
        KernelSettings.lightColor = Color.argb(255, (int) (255 * KernelHelper.params.storedSignalR), (int) (255 * KernelHelper.params.storedSignalG), (int) (255 * KernelHelper.params.storedSignalB));
        KernelSettings.brightness = KernelSettings.getScreenLightFloat("Brightness");

        // When the board is first created here, createLightBoard replaces the color just computed
        // with the SR/SG/SB screen-light settings.
        if (lightBoard == null) {
            createLightBoard();
        }

        Log.d(logTag, "打光板設定完畢");
    }

    public boolean hasFrameProcessor() {
        return (this.frameProcessor != null);
    }

    /**
     * The window is created only while lightBoard is null, but the four ROI views are repositioned
     * on every call.
     */
    public void createLightBoard() {
        if (lightBoard == null) {
            lightBoard = new ImageView(activity);

            WindowManager.LayoutParams wm_lightboard = new WindowManager.LayoutParams();
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows, so older
            // releases use the system overlay type.
            if (Build.VERSION.SDK_INT >= 26) {
                wm_lightboard.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                wm_lightboard.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
            wm_lightboard.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            wm_lightboard.gravity = Gravity.START | Gravity.TOP;
            // Stored position and size are in dp and scaled by density. With density 2.0 and X 10,
            // the window sits 20 px from the left.
            float scale = activity.getResources().getDisplayMetrics().density;
            wm_lightboard.x = (int) (scale * KernelSettings.getScreenLightInt("X"));
            wm_lightboard.y = (int) (scale * KernelSettings.getScreenLightInt("Y"));
            wm_lightboard.width = (int) (scale * KernelSettings.getScreenLightInt("W"));
            wm_lightboard.height = (int) (scale * KernelSettings.getScreenLightInt("H"));

            KernelSettings.lightColor = Color.argb(255, (int) (255 * KernelSettings.getScreenLightFloat("SR")), (int) (255 * KernelSettings.getScreenLightFloat("SG")), (int) (255 * KernelSettings.getScreenLightFloat("SB")));
            // The drawable is looked up by name at run time. copy yields an ARGB_8888 bitmap
            // before it is scaled to the window's pixel size.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("lh_light_board", "drawable", activity.getPackageName()));
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap = Bitmap.createScaledBitmap(bitmap, wm_lightboard.width, wm_lightboard.height, false);

            Paint paint = new Paint();
            // Drawing the bitmap onto itself through a MULTIPLY filter tints it. Each channel is
            // multiplied by the light color, so white areas take that color and black stays black.
            paint.setColorFilter(new PorterDuffColorFilter(KernelSettings.lightColor, PorterDuff.Mode.MULTIPLY));
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            lightBoard.setImageBitmap(bitmap);

            windowManager.addView(lightBoard, wm_lightboard);
        }

        // The center_roi views are placed from params.roiRect by locateRoi.
        View view[] = new View[4];
        view[0] = cameraView.findViewById(activity.getResources().getIdentifier("center_roi_1", "id", activity.getPackageName()));
        view[1] = cameraView.findViewById(activity.getResources().getIdentifier("center_roi_2", "id", activity.getPackageName()));
        view[2] = cameraView.findViewById(activity.getResources().getIdentifier("center_roi_3", "id", activity.getPackageName()));
        view[3] = cameraView.findViewById(activity.getResources().getIdentifier("center_roi_4", "id", activity.getPackageName()));
        double[] center = new double[2];
        center[0] = KernelHelper.params.centerX;
        center[1] = KernelHelper.params.centerY;
        locateRoi(view, center);
    }

    public void removeLightBoard() {
        // Returns quietly when there is no board or no activity, so repeated calls are harmless.
        if (lightBoard == null || activity == null) {
            return;
        }

        // Clearing the reference lets a later createLightBoard add a fresh window.
        windowManager.removeView(lightBoard);
        lightBoard = null;
    }

    public void startSession() {
        sessionStarted = true;
        Log.d(logTag, "Session Start");
    }

    public void stopSession(boolean isClear) {
        if (!sessionRunning){
            return;
        }

        // Only the started flag drops. When this overlay is the global controller,
        // CameraController.onFrame then stops passing frames to the renderer.
        sessionStarted = false;
        Log.d(logTag, "Session Stop");
    }

    public void releaseSession() {
        if (!sessionRunning){
            return;
        }

        // The camera is closed before its background thread is stopped. sessionRunning is then
        // cleared so a repeat call returns at once.
        cameraController.closeCamera();
        cameraController.stopBackgroundThread();
        sessionRunning = false;
        this.removeLightBoard();
    }

    public AtomicBoolean lightBoardDirty = new AtomicBoolean(false);
    public AtomicBoolean brightnessDirty = new AtomicBoolean(false);

    /**
     * Only records the color and raises the flag; a later default uiHandler message applies it.
     * Each 0..1 value is scaled by 255 and truncated, so A 1.0 and R 0.5 give alpha 255 and red
     * 127.
     */
    public void setLightBoardColor(float R, float G, float B, float A) {
        KernelSettings.lightColor = Color.argb((int) (255 * A), (int) (255 * R), (int) (255 * G), (int) (255 * B));
        Log.d(logTag, "打光板光源更動");
        lightBoardDirty.set(true);
    }

    /**
     * Expected in 0..1. The uiHandler writes 255 times this to the system brightness, so 0.5
     * becomes 127, and passes the raw value to the window.
     */
    public void setBrightness(float brightness) {
        KernelSettings.brightness = brightness;
        Log.d(logTag, "打光板光源強度更動");
        brightnessDirty.set(true);
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates this
     * overlay, so messages are handled there.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // Message 1 compares frame timestamps. If the frame time has not changed since
                    // the last check, nothing happens; otherwise the new time is recorded and the
                    // frame processor is stopped.
                    if (KernelHelper.lastSampleTime == KernelHelper.lastFrameTime) {
                        return;
                    }

                    KernelHelper.lastSampleTime = KernelHelper.lastFrameTime;

                    if (frameProcessor != null) {
                        frameProcessor.stop();
                    }
                    break;

                default:
                    // Any other message applies a pending light-board color, then a pending
                    // brightness, and then initialises the frame processor.
                    if (lightBoardDirty.get() && lightBoard != null) {
                        // A fresh drawable is loaded and tinted with MULTIPLY, and FIT_XY
                        // stretches it over the whole board.
                        Drawable drawable = activity.getDrawable(activity.getResources().getIdentifier("lh_light_board", "drawable", activity.getPackageName()));
                        drawable.setColorFilter(new PorterDuffColorFilter(KernelSettings.lightColor, PorterDuff.Mode.MULTIPLY));
                        lightBoard.setScaleType(ImageView.ScaleType.FIT_XY);
                        lightBoard.setImageDrawable(drawable);
                        lightBoardDirty.set(false);
                    }

                    if (brightnessDirty.get()) {
                        // Both the system-wide setting on a 0..255 scale and the window's own
                        // screenBrightness on a 0..1 scale are updated.
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (255 * KernelSettings.brightness));
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.screenBrightness = KernelSettings.brightness;
                        activity.getWindow().setAttributes(lp);
                        brightnessDirty.set(false);
                    }

                    if (frameProcessor != null) {
                        frameProcessor.init();
                    }
                    return;
            }
        }
    };

    /**
     * Read by CameraController.onFrame through KernelSettings.cameraController to decide whether
     * the preview renderer gets frames.
     */
    public boolean sessionStarted =false;
    /**
     * Shows the check image and its border, then places them from ErrorState.checkRect and the
     * given center together with the other marker views.
     */
    public void showCheckResult(double[] center) {
        ImageView imageView = cameraView.findViewById(activity.getResources().getIdentifier("lh_check", "id", activity.getPackageName()));
        imageView.setVisibility(View.VISIBLE);

        View views[] = new View[4];
        views[0] = cameraView.findViewById(activity.getResources().getIdentifier("stage_next", "id", activity.getPackageName()));
        views[1] = cameraView.findViewById(activity.getResources().getIdentifier("lh_check_border", "id", activity.getPackageName()));
        views[2] = cameraView.findViewById(activity.getResources().getIdentifier("text_adjust", "id", activity.getPackageName()));
        views[3] = cameraView.findViewById(activity.getResources().getIdentifier("text_next", "id", activity.getPackageName()));

        views[1].setVisibility(View.VISIBLE);

        locateImageChecker(imageView, center, views);
    }

    public void locateRoi(View[] views, double[] center) {
        // Positions the views from params.roiRect, scaled by screen density.
        float scale = activity.getResources().getDisplayMetrics().density;
        CheckRegionOverlay.layoutViewsFromRect(views, KernelHelper.params.roiRect, scale);
        Log.d(logTag, "ROI 定位");
    }

    public void locateImageChecker(ImageView view, double[] roi, View[] borders) {
        CheckRegionOverlay.updateCheck(view, KernelHelper.ErrorState.checkRect, roi, borders);
        Log.d(logTag, "image checker 定位");
    }

    /**
     * Adds cameraView as an overlay window sized to the display's pixel metrics. It must run
     * before the light-board and check-result methods, which read activity, cameraView and
     * windowManager.
     */
    public void attach(Activity activity, View cameraView) {
        this.cameraView = cameraView;
        this.activity = activity;

        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        windowManager = (WindowManager) this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wm_cameraView = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= 26) {
            wm_cameraView.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wm_cameraView.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and touches outside the view reach other
        // windows, and KEEP_SCREEN_ON keeps the display on while the view is shown.
        wm_cameraView.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wm_cameraView.width = width;
        wm_cameraView.height = height;

        fullScreen = true;

        if (!fullScreen) {
            //--制定 X Y 於螢幕上的顯示位置
            float scale = (int) (this.activity.getResources().getDisplayMetrics().density);
            wm_cameraView.x = KernelSettings.getScreenLightInt("X") >= 0 ? (KernelSettings.getScreenLightInt("X") * (int) scale) : (this.activity.getResources().getDisplayMetrics().widthPixels + KernelSettings.getScreenLightInt("X") * (int) scale);
            wm_cameraView.y = KernelSettings.getScreenLightInt("Y") >= 0 ? (KernelSettings.getScreenLightInt("Y") * (int) scale) : (this.activity.getResources().getDisplayMetrics().heightPixels + KernelSettings.getScreenLightInt("Y") * (int) scale);
            wm_cameraView.x = 0;
            wm_cameraView.y = 0;

            wm_cameraView.width = (int) scale;
            wm_cameraView.height = (int) scale;
        }

        windowManager.addView(this.cameraView, wm_cameraView);
        cameraView.setTag(0);
    }

    public View inflateLayout(int layoutResId) {
        View inflatedLayout = null;
        // Returns null while no inflater is set.
        if (inflater == null) {
            return null;
        }
        inflatedLayout = inflater.inflate(layoutResId, null);
        return inflatedLayout;
    }

    abstract public boolean isCameraReady();

    public RgbFrame settings = new RgbFrame();
    abstract public void reset();
    abstract public void requestUiRefresh();
    abstract public void closeOverlay();
    abstract public void prepare();

    abstract public int getStageId(String stageId);

    /**
     * Runs after setStage's delay. It starts the session every time, but opens the camera only
     * when the stored stage is CameraStage_2_Start.
     */
    Runnable stageUpdater = new Runnable() {
        @Override
        public void run() {
            startSession();

            if (KernelHelper.params.cameraStage.equals(KernelConstants.CameraStage.CameraStage_2_Start)) {
                cameraController.openCamera();
            }
        }
    };

    abstract public int getMaxStage();

    /**
     * Stage 2 stops the session, stores the stage and schedules stageUpdater with no delay. Stage
     * 1 stores the stage with a 1000 ms delay, and any other stage leaves cameraStage unchanged
     * and waits 1000 ms. Nothing is scheduled when hackEnabled is set.
     */
    public void setStage(KernelConstants.CameraStage stage) {
        int delayedMillis = 1000;

        switch (stage) {
            case CameraStage_2_Start:
                this.stopSession(true);
                delayedMillis = 0;
                KernelHelper.params.cameraStage = stage;
                break;

            case CameraStage_1_Start:
                KernelHelper.params.cameraStage = stage;
                break;

            default:
                delayedMillis = 1000;
                break;
        }

        if (!KernelSettings.hackEnabled) {
            KernelHelper.runDelayed(stageUpdater, delayedMillis);
        }
    }

    /**
     * Back key on the camera screen: closes the host activity, whose onDestroy releases the camera.
     */
    public void handleBack() {
        if (activity != null) {
            activity.finish();
        }
    }

    // Engineer panel steps: "+" or ">" raises a setting, anything else lowers it. The value is
    // stored in the settings DOM and queued on the camera by its Camera2Controller action code
    // (1 ISO, 6 exposure compensation, 7 zoom, 8 exposure time); camera1 ignores the action.
    private static int step(String sign) {
        return "+".equals(sign) || ">".equals(sign) ? 1 : -1;
    }

    /**
     * Stores the value as text under the key, then passes the action code with a null session to
     * onSessionConfigured.
     */
    private void applyCamera(String key, Object value, int action) {
        KernelSettings.setCameraString(key, String.valueOf(value));
        cameraController.onSessionConfigured(null, action);
    }

    /**
     * No bounds are applied, so zoomStep 3 with "+" becomes 4 and is stored as "4".
     */
    public int changeZoom(String sign) {
        KernelSettings.cameraSettings.zoomStep += step(sign);
        applyCamera("ZOOM", KernelSettings.cameraSettings.zoomStep, 7);
        return KernelSettings.cameraSettings.zoomStep;
    }

    public int changeEcv(String sign) {
        KernelSettings.cameraSettings.exposureCompensation += step(sign);
        applyCamera("ECV", KernelSettings.cameraSettings.exposureCompensation, 6);
        return KernelSettings.cameraSettings.exposureCompensation;
    }

    public int changeSaturation(String sign) {
        KernelSettings.cameraSettings.saturation += step(sign);
        // Uses action -1, which is not among the action codes listed above.
        applyCamera("SAT", KernelSettings.cameraSettings.saturation, -1);
        return KernelSettings.cameraSettings.saturation;
    }

    /**
     * ISO moves in steps of 50, kept inside the camera's range once it is known.
     */
    public CharSequence changeIso(String sign) {
        // From 400, "-" gives 350. With a known range of 100..3200, a result of 3250 is clamped to
        // 3200.
        int iso = KernelSettings.cameraSettings.isoValue + 50 * step(sign);
        if (KernelSettings.cameraSettings.isoRange != null) {
            iso = KernelSettings.cameraSettings.isoRange.clamp(iso);
        }
        KernelSettings.cameraSettings.isoValue = iso;
        applyCamera("ISO", iso, 1);
        return String.valueOf(iso);
    }

    /**
     * Exposure time in ms, in steps of 1 ms.
     */
    public CharSequence changeExposure(String sign) {
        // No range check is applied, so from 1 ms, "-" gives 0.
        KernelSettings.cameraSettings.exposureTimeMs += step(sign);
        applyCamera("EXP", KernelSettings.cameraSettings.exposureTimeMs, 8);
        return String.valueOf(KernelSettings.cameraSettings.exposureTimeMs);
    }

    public void dispatchStatus(String key, Bundle data) {
        // Forwards with an empty key.
        dispatchStatus(key, "", data);
    }

    /**
     * Ignored before params are initialised (no appContext) or when there is no frame processor.
     * An unrecognised type is dropped silently.
     */
    public void dispatchStatus(String type, String key, Bundle data) {
        if (KernelHelper.params.appContext == null) {
            return;
        }

        // Routes through the global KernelSettings.cameraController's frame processor rather than
        // this overlay's own field. The type string picks the callback, and the key and data pass
        // through unchanged.
        if (KernelSettings.cameraController.frameProcessor != null) {

            if (type.equals("lh_status_page")) {
                KernelSettings.cameraController.frameProcessor.onPage(key, data);
            } else if (type.equals("lh_status_get_center")) {
                KernelSettings.cameraController.frameProcessor.onGetCenter(key, data);
            } else if (type.equals("lh_status_get_location")) {
                KernelSettings.cameraController.frameProcessor.onGetLocation(key, data);
            } else if (type.equals("lh_status_signal_value")) {
                KernelSettings.cameraController.frameProcessor.onSignalValue(key, data);
            } else if (type.equals("lh_status_rgb_value")) {
                KernelSettings.cameraController.frameProcessor.onRgbValue(key, data);
            } else if (type.equals("lh_status_get_value")) {
                KernelSettings.cameraController.frameProcessor.onGetValue(key, data);
            }
        }
    }
}
