/*
 * Drives a camera1-style preview inside a full-screen system overlay window, plus a separately
 * added, tinted light-board image. The constructor saves the system brightness settings, switches
 * to manual brightness and attaches the inflated layout through WindowManager. reset then loads
 * KernelSettings and builds a CameraPreview on the layout's TextureView, and prepare starts its
 * background thread and sizes the preview, so reset has to run before prepare. The surface
 * listener forwards texture sizes to that CameraPreview and requests a UI refresh per frame.
 * closeOverlay undoes the brightness change, tears down the session and light board, and removes
 * the overlay view at most once.
 */
package com.dortalor.lhkernel.camera.camera1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera2.Camera2Util;
import com.dortalor.lhkernel.objs.AutoFitTextureView;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("all")
public class Camera1Controller extends CameraOverlayBase {

    // overlay layout
    public AutoFitTextureView textureView;

    /**
     * If reading the settings fails, closeOverlay writes back brightness 0 and mode 0, which
     * equals Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.
     */
    int originalBrightness = 0;
    int originalBrightnessMode = 0;

    /**
     * Saves the current system brightness and mode, so closeOverlay can put them back, then switches
     * to manual brightness. If reading fails, both stored values stay 0.
     */
    public Camera1Controller(Activity activity, int layoutId, boolean useOverlay) {
        // attach, called below, sets fullScreen to true, so this value does not outlast the
        // constructor.
        fullScreen = useOverlay;
        this.inflater = activity.getLayoutInflater();
        try {
            // Writing system settings needs the app to hold write-settings permission; without it
            // Android throws SecurityException, which this catch does not cover.
            originalBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            originalBrightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
        // prepare layout and parameters
        attach(activity, inflateLayout(layoutId));
        // Views and layouts are looked up by name in the activity's package, so these resource
        // names must exist in the host app.
        int detailId = activity.getResources().getIdentifier("camera_detail", "id", activity.getPackageName());
        rootLayout = cameraView.findViewById(detailId);
        // Clears the camera_detail container so it holds only the pixo_fragment_camera1 layout
        // after this.
        rootLayout.removeAllViews();
        int fragmentLayoutId = activity.getResources().getIdentifier("pixo_fragment_camera1", "layout", activity.getPackageName());
        View detailLayout = inflateLayout(fragmentLayoutId);
        rootLayout.addView(detailLayout);
        int overlayId = activity.getResources().getIdentifier("kernel_settings", "id", activity.getPackageName());
        overlayLayout = cameraView.findViewById(overlayId);
        // The kernel_settings container is shown but emptied, leaving nothing inside it after
        // construction.
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.removeAllViews();
    }

    /**
     * Returns 0 for every tag.
     */
    @Override
    public int getStageId(String tag) {
        return 0;
    }

    /**
     * Reloads settings, which skips parsing if the DOM is already loaded, and reinitializes the
     * shared params. It then binds a new CameraPreview to the layout's TextureView; prepare
     * depends on both textureView and cameraController being set here.
     */
    @Override
    public void reset() {
        KernelSettings.loadSettings(activity);
        KernelHelper.params.initialize(activity);
        // setup Surface View
        int textureId = activity.getResources().getIdentifier("texture", "id", activity.getPackageName());
        textureView = cameraView.findViewById(textureId);
        textureView.setSurfaceTextureListener(surfaceListener);

        // selected camera controller
        String colorFormat = "YUV420";
        // fullScreen is true here after attach, and "YUV420" is passed to CameraPreview unchanged.
        cameraController = new CameraPreview(activity, textureView, colorFormat, fullScreen);
        sessionRunning = true;
    }

    /**
     * Adds the inflated view as a separate window the size of the display in pixels. That window
     * type needs overlay permission: TYPE_APPLICATION_OVERLAY on Android O and later,
     * TYPE_SYSTEM_ALERT before. FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL leaves key input to
     * other windows and lets touches outside the view pass through, and FLAG_KEEP_SCREEN_ON keeps
     * the display awake while the overlay is attached.
     */
    @Override
    public void attach(Activity activity, View view) {
        /*
        overlay use the whole screen
         */
        cameraView = view;
        this.activity = activity;

        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        windowManager = (WindowManager) this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // parameters for overlay view
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;

        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;

        // use the whole screen
        fullScreen = true;

        if (!fullScreen) {
            int density = (int) this.activity.getResources().getDisplayMetrics().density;
            if (KernelSettings.getScreenLightInt("X") >= 0) {
                layoutParams.x = KernelSettings.getScreenLightInt("X") * density;
            } else {
                layoutParams.x = this.activity.getResources().getDisplayMetrics().widthPixels + KernelSettings.getScreenLightInt("X") * density;
            }

            if (KernelSettings.getScreenLightInt("Y") >= 0) {
                layoutParams.y = KernelSettings.getScreenLightInt("Y") * density;
            } else {
                layoutParams.y = this.activity.getResources().getDisplayMetrics().heightPixels + KernelSettings.getScreenLightInt("Y") * density;
            }

            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = density;
            layoutParams.height = density;
        }

        // Must run before any removeView in closeOverlay, which guards on the tag set next.
        windowManager.addView(cameraView, layoutParams);
        // Tag 0 marks the view as added to the window manager; closeOverlay reads it.
        cameraView.setTag(0);
    }

    /**
     * Returns false regardless of the argument.
     */
    @Override
    public boolean isReady(Boolean check) {
        return false;
    }

    @Override
    public int getIntSetting(String tag) {
        return 0;
    }

    /**
     * Call after reset: it uses textureView and cameraController, and initLut builds the gamma
     * table from the values loadConfig read.
     */
    @Override
    public void prepare() {
        // initialize
        if (frameProcessor != null) {
            // A frame processor is optional; only an existing one is reset.
            frameProcessor.reset();
        }
        KernelHelper.params.initialize(activity);
        KernelSettings.initLut();
        sessionRunning = true;
        cameraController.startBackgroundThread();
        // When the texture is not available yet, sizing waits for onSurfaceTextureAvailable;
        // otherwise the preview is sized at once from the shared preview dimensions.
        if (fullScreen && !textureView.isAvailable()) {
            textureView.setSurfaceTextureListener(surfaceListener);
        } else {
            cameraController.onSizeChanged((int) KernelHelper.params.previewWidth, (int) KernelHelper.params.previewHeight);
        }
        // Runs in both branches and goes through the static KernelSettings.cameraController, so
        // that field must be assigned before prepare.
        KernelSettings.cameraController.cameraController.onSizeChanged(
                (int) KernelHelper.params.previewWidth,
                (int) KernelHelper.params.previewHeight);
    }

    @Override
    public int getLimitSetting(String key) {
        return 0;
    }

    /**
     * Returns false regardless of camera state.
     */
    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public int getPreviewWidth() {
        return 0;
    }

    /**
     * Returns null for every key; the label, status and title getters below do the same.
     */
    @Override
    public String getStringSetting(String key) {
        return null;
    }

    @Override
    public int getPreviewHeight() {
        return 0;
    }

    @Override
    public String getLabelSetting(String key) {
        return null;
    }

    @Override
    public int getMaxStage() {
        return 0;
    }

    @Override
    public String getStatusText() {
        return null;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    /**
     * Posts an empty message 0 to uiHandler.
     */
    @Override
    public void requestUiRefresh() {
        uiHandler.sendEmptyMessage(0);
    }


    /**
     * Restores system brightness only when an activity is attached, then releases the session and
     * light board. The overlay view is removed only while its tag is 0; the tag then flips to 1,
     * so a second close skips removeView, which WindowManager rejects for a view that is no longer
     * attached.
     */
    @Override
    public void closeOverlay() {
        if (activity != null) {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            // Passes the window's current attributes back to it unchanged.
            WindowManager.LayoutParams bLP = activity.getWindow().getAttributes();
            activity.getWindow().setAttributes(bLP);
        }
        releaseSession();
        removeLightBoard();
        // The cast unboxes the tag that attach set to 0, so this relies on attach having run.
        int value = (int) cameraView.getTag();
        switch (value) {
            case 0:
                windowManager.removeView(cameraView);
                cameraView.setTag(1);
                break;
            case 1:
                break;
        }
        // Records the close time in the shared KernelHelper.elapsedTime.
        KernelHelper.elapsedTime = System.currentTimeMillis();
    }

    /**
     * Starts with new flags, lightBoardDirty false and brightnessDirty true. It re-reads
     * Brightness from the XML so that a value changed since loadConfig is picked up. The board
     * itself is built only when none exists yet.
     */
    @Override
    public void setupLightBoard() {
        lightBoardDirty = new AtomicBoolean(false);
        brightnessDirty = new AtomicBoolean(true);
        KernelSettings.brightness = KernelSettings.getScreenLightFloat("Brightness");
        if (lightBoard == null) {
            createLightBoard();
        }
        Log.d("Camera1CrtUtil", "打光板設定完畢");
    }

    /**
     * Builds the board window only once, but repositions the four ROI views on every call. X, Y, W
     * and H are dp values scaled by display density; for example, W=100 at density 2.75 gives a
     * 275 px wide window. Gravity START|TOP measures x and y from the top-left corner.
     */
    @Override
    public void createLightBoard() {
        if (lightBoard == null) {
            lightBoard = new ImageView(activity);
            //create parameters for overlay layout
            int overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            int overlayFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // need permission SYSTEM_ALERT_WINDOW
                overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = overlayType;
            layoutParams.flags = overlayFlag;
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            float density = activity.getResources().getDisplayMetrics().density;
            layoutParams.x = (int) (KernelSettings.getScreenLightInt("X") * density);
            layoutParams.y = (int) (KernelSettings.getScreenLightInt("Y") * density);
            layoutParams.width = (int) (KernelSettings.getScreenLightInt("W") * density);
            layoutParams.height = (int) (KernelSettings.getScreenLightInt("H") * density);

            // creating light board
            KernelSettings.lightColor = Color.argb(255,
                    (int) (KernelSettings.getScreenLightFloat("SR") * 255),
                    (int) (KernelSettings.getScreenLightFloat("SG") * 255),
                    (int) (KernelSettings.getScreenLightFloat("SB") * 255));
            Bitmap mask = BitmapFactory.decodeResource(
                    activity.getResources(),
                    activity.getResources().getIdentifier( "lh_light_board", "drawable", activity.getPackageName() ));
            // The decoded resource is copied as a mutable ARGB_8888 bitmap so a Canvas can draw
            // into it, then scaled to the exact window size.
            Bitmap vLight = mask.copy(Bitmap.Config.ARGB_8888, true);
            vLight = Bitmap.createScaledBitmap(vLight, layoutParams.width, layoutParams.height, false);
            Paint paint = new Paint();
            // MULTIPLY tints each pixel by the light color: a white pixel becomes the light color,
            // for example (255,128,0), while black stays black.
            paint.setColorFilter(new PorterDuffColorFilter(KernelSettings.lightColor, PorterDuff.Mode.MULTIPLY));
            Canvas canvas = new Canvas(vLight);
            canvas.drawBitmap(vLight, 0, 0, paint);
            // end creating
            lightBoard.setImageBitmap(vLight);
            windowManager.addView(lightBoard, layoutParams);
        }

        // Looks up the four center ROI views by name; the same two-value position from
        // KernelHelper.ErrorState goes to both locateRoi and showCheckResult.
        View[] roiViews = new View[]{
                cameraView.findViewById(activity.getResources().getIdentifier("center_roi_1", "id", activity.getPackageName())),
                cameraView.findViewById(activity.getResources().getIdentifier("center_roi_2", "id", activity.getPackageName())),
                cameraView.findViewById(activity.getResources().getIdentifier("center_roi_3", "id", activity.getPackageName())),
                cameraView.findViewById(activity.getResources().getIdentifier("center_roi_4", "id", activity.getPackageName()))
        };
        double[] value = {
                KernelHelper.ErrorState.posX,
                KernelHelper.ErrorState.posY};
        locateRoi(roiViews, value);
        showCheckResult(value);
        Log.d("Camera1CrtUtil", "root view set up");
    }

    /**
     * Returns an exact width and height match if one exists. Otherwise it keeps the options whose
     * width is nearest the target's, and the smallest area among them wins. For example, a target
     * of 1280x720 with [640x480, 1280x960, 1920x1080] keeps 1280x960 and returns it.
     */
    static Size pickPreviewSize(Size[] mapList, Size aspectRatio) {
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        List<Size> candidates = new ArrayList<>();
        for (Size option : mapList) {
            // The break stops at the first exact match, so this list holds at most one size.
            if (option.getHeight() == h && option.getWidth() == w) {
                candidates.add(option);
                break;
            }
        }
        if (candidates.size() > 0) {
            return Collections.min(candidates, new Camera2Util.AreaComparator());
        } else {
            Log.e("Camera1CrtUtil", "Couldn't find any suitable preview size");
            candidates = new ArrayList<>();
            // The first option seeds lastDiff; started keeps this seeding branch from running
            // again when that first width difference is itself 0.
            int lastDiff = 0;
            boolean started = false;
            for (Size option : mapList) {
                if (lastDiff == 0 && !started) {
                    lastDiff = Math.abs(option.getWidth() - w);
                    candidates.add(option);
                    started = true;
                } else if (Math.abs(option.getWidth() - w) <= lastDiff) {
                    // A strictly closer width discards the earlier candidates, and an equal one is
                    // added. For example, target width 1280 with 1280x960 and 1280x800 keeps both,
                    // and the smaller-area 1280x800 wins.
                    if (Math.abs(option.getWidth() - w) < lastDiff) candidates.clear();
                    lastDiff = Math.abs(option.getWidth() - w);
                    candidates.add(option);
                }
            }
            if (candidates.size() > 0) {
                return Collections.min(candidates, new Camera2Util.AreaComparator());
            }
            KernelHelper.params.previewHeight = mapList[0].getHeight();
            KernelHelper.params.previewWidth = mapList[0].getWidth();
            return mapList[0];
        }
    }

    private int widthHint = 0;
    private int xOffset = 0;
    private int yOffset = 0;


    /**
     * Forwards texture sizes to the CameraPreview built in reset: a first-available size goes to
     * onSizeChanged and later resizes go to onSizeSelected.
     */
    protected TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            cameraController.onSizeChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            cameraController.onSizeSelected(width, height);
        }

        // Every new preview frame posts message 0 through requestUiRefresh.
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            requestUiRefresh();
        }

    };
}
