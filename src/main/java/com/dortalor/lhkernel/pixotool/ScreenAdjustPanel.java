/*
 * Runs a set of camera calibration and check tasks on live frames, started from a popup menu and
 * on-screen buttons. Menu items and buttons only set AtomicBoolean request flags; processFrame
 * polls every flag in a fixed order on each frame and runs the matching step. A step either
 * calibrates the light board through GlucoseCalibrator or submits the frame to LhTaskRunner.
 * LhTaskRunner replies arrive in resultHandler on KernelHelper.backgroundThread, which writes
 * statusLines and the shared KernelHelper.params and then calls taskRunner.resetFlags().
 * processFrame also measures the mean colour of dropRect and both ROIs, builds the info text and
 * raises uiUpdateRequested, and init() then copies those strings into the views. Recording,
 * started by the Tap button or the LH value item, logs per-frame channel means and writes a result
 * text file when it stops.
 */
package com.dortalor.lhkernel.pixotool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraOverlayBase;
import com.dortalor.lhkernel.camera.overlay.FrameProcessor;
import com.dortalor.lhkernel.imaging.ColorMeter;
import com.dortalor.lhkernel.imaging.Marker;
import com.dortalor.lhkernel.jni.GlucoseCalibrator;
import com.dortalor.lhkernel.jni.LhTaskRunner;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.utils.CheckRegionOverlay;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.lhkernel.values.ValueLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * The overlay and view fields that the constructor assigns are not declared in this class, so they
 * come from FrameProcessor.
 */
public class ScreenAdjustPanel extends FrameProcessor {
    private static final String LOG_TAG = "ScreenAdjustPanel";

    String powerStatus;
    /**
     * infoText and rgbText are rebuilt on every processFrame and are emptied by init() once it has
     * copied them into their views.
     */
    String infoText;
    String rgbText;
    /**
     * Set only by refreshInfo. It is concatenated into the infoText pattern, so the AWB/AE states
     * shown are those from the last refresh, not from the current frame.
     */
    String awbAeText;
    /**
     * Holds brightness as a percentage. processFrame overwrites it with the window's brightness on
     * every frame. When the window sets no override, the platform reports -1, which shows as -100.
     */
    int screenBrightness;
    /**
     * The light-board colour last applied, with channels from 0 to 1, shown as the 反應區設定 values in
     * infoText. Calibration, grey stepping, the light change button and initViews all write it.
     */
    float lightR;
    float lightG;
    float lightB;
    /**
     * Set only by updateColorRange and read by dynamicScreenAdjust. It holds min/max pairs for R,
     * G and B. screenAdjust declares a local of the same name and does not touch this field.
     */
    protected int[] colorRange;
    private ToggleButton lockCameraToggle;
    private Button stageNextButton;
    private LinearLayout controlPanel;
    private TextView ecvText;
    private TextView satText;
    private TextView expText;
    private TextView isoText;
    private TextView infoTextView;
    private TextView lightVText;
    private TextView lightGreyText;
    private TextView zoomText;
    private TextView roiCenterText;
    private RelativeLayout touchArea;
    private PopupMenu popupMenu;
    private Button tappingButton;
    private Button lightChangeButton;

    /**
     * Becomes true the first time isExposureOk passes inside dynamicScreenAdjust. Nothing in this
     * class sets it back, so later dynamic runs skip the exposure phase.
     */
    protected boolean calibrated;

    /**
     * UI handlers set these request flags and processFrame polls them, so the AtomicBoolean keeps
     * each write visible across those threads. Each flag is cleared by its own step, by
     * resultHandler or by a button.
     */
    public AtomicBoolean screenAdjustRequested = new AtomicBoolean(false);
    public AtomicBoolean dynamicAdjustRequested = new AtomicBoolean(false);
    public AtomicBoolean checkCenterRequested = new AtomicBoolean(false);
    /**
     * Raised by resultHandler cases 0 and 7 and by newPhoneCenter. init() consumes it by
     * rebuilding the light board and clearing it.
     */
    public AtomicBoolean centerLocated = new AtomicBoolean(false);
    public AtomicBoolean temperatureRequested = new AtomicBoolean(false);
    public AtomicBoolean dirtyBeforeRequested = new AtomicBoolean(false);
    public AtomicBoolean dirtyAfterRequested = new AtomicBoolean(false);
    public AtomicBoolean usedStripRequested = new AtomicBoolean(false);
    public AtomicBoolean barCodeRequested = new AtomicBoolean(false);
    /**
     * Set at the end of each processFrame. It tells init() that infoText, rgbText and roiRgbValues
     * are ready to show, and init() clears it after copying them.
     */
    public AtomicBoolean uiUpdateRequested = new AtomicBoolean(false);
    public AtomicBoolean testImageRequested = new AtomicBoolean(false);
    public AtomicBoolean lhCircleRequested = new AtomicBoolean(false);
    public AtomicBoolean newPhoneCenterRequested = new AtomicBoolean(false);
    public AtomicBoolean screenAdjustLhRequested = new AtomicBoolean(false);
    public AtomicBoolean lhValueRequested = new AtomicBoolean(false);
    public AtomicBoolean fingerRequested = new AtomicBoolean(false);

    /**
     * True from startRecording until showResultDialog. While it is set, processFrame logs channel
     * means and saves every tenth frame.
     */
    public boolean recording = false;

    /**
     * Selects the variant of a step. In screenAdjust it adds the calibration colour range, and
     * checkCenter passes it to requestImagePoint. loadTestImage forces it to false.
     */
    public boolean newMode = false;

    /**
     * Becomes the first field of infoText. The check methods also pass it as the file name of the
     * image they save, so it must be assigned before the save call.
     */
    private String statusMessage = "none";
    /**
     * Last LH result parsed in resultHandler case 8, written as the final line of the result file.
     */
    private JSONObject lhValue = new JSONObject();

    /**
     * Set by the zoom, saturation, ISO and exposure buttons so that init() calls refreshInfo again
     * after its first ten calls.
     */
    public AtomicBoolean refreshRequested = new AtomicBoolean(false);

    /**
     * Moves ROI 0 so its top-left corner is at the touch point, on down, move and up events.
     * Touches reach it only while touchArea is enabled, which infoToggleListener allows while the
     * control panel is hidden.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Other actions, such as cancel or extra pointers, return false and are not consumed.
            if (event.getAction() != MotionEvent.ACTION_UP
                    && event.getAction() != MotionEvent.ACTION_DOWN
                    && event.getAction() != MotionEvent.ACTION_MOVE) {
                return false;
            }

            // The touch is stored before clamping and rejection, so PTS in infoText shows the
            // clamped point even when the touch is then rejected.
            touchX = (int) (event.getX());
            touchY = (int) (event.getY());

            // The ROI keeps its size; only its position follows the finger.
            int w = roiRects[0].width;
            int h = roiRects[0].height;

            // This keeps the ROI inside the screen. Example: shortSide 1280, w 100 and a touch
            // at x 1250 give touchX 1180.
            if (touchX + w > KernelHelper.params.shortSide) {
                touchX = (int) (KernelHelper.params.shortSide) - w;
            }

            if (touchY + h > KernelHelper.params.longSide) {
                touchY = (int) (KernelHelper.params.longSide) - h;
            }

            // Touches nearer the left or top edge than h times scaleX or scaleY are rejected with a
            // toast. The ROI stays where it was, and the event is still consumed.
            if ((touchX < h * KernelHelper.params.scaleX) || (touchY < h * KernelHelper.params.scaleY)) {
                Toast.makeText(overlay.activity, "touch faild!!", Toast.LENGTH_SHORT).show();

                return true;
            }

            // Only ROI 0 follows touches. ROI 1 keeps the zone it got in initViews.
            roiRects[0] = CheckRegionOverlay.toRect(touchX, touchY, w, h);
            CheckRegionOverlay.layoutViews(roiViews[0], touchX, touchY, w, h, density);

            return true;
        }
    };

    /**
     * Runs 1500 ms after the dynamic menu item. pendingCommand is cleared either way, so when the
     * item is tapped twice within the delay, the first run sets the flag and the second finds an
     * empty command and does nothing.
     */
    Runnable dynamicResetTask = new Runnable() {
        @Override
        public void run() {
            switch (pendingCommand) {
                case "230":
                    dynamicAdjustRequested.set(true);
                    break;
            }

            pendingCommand = "";
        }
    };

    public String pendingCommand = "";

    /**
     * Item ids are matched by resolving resource names with getIdentifier on each click. Most
     * branches only choose which request flag to raise, and the flag is set once at the end.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            Handler delayHandler = new Handler();
            AtomicBoolean targetFlag = null;

            // If the light change button is showing the drop colour (tag true), clicking it puts
            // the stored signal colour back on the board before calibration starts.
            if (id == overlay.activity.getResources().getIdentifier("ixg_screen_adjust", "id", overlay.activity.getPackageName())) {
                newMode = false;
                if ((Boolean) lightChangeButton.getTag()) {
                    lightChangeButton.performClick();
                }

                targetFlag = screenAdjustRequested;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_new_screen_adjust", "id", overlay.activity.getPackageName())) {
                newMode = true;
                if ((Boolean) lightChangeButton.getTag()) {
                    lightChangeButton.performClick();
                }
                targetFlag = screenAdjustRequested;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_dynamic_screen_adjust", "id", overlay.activity.getPackageName())) {
                // The dynamic adjust is not raised at once: it is queued through pendingCommand
                // and dynamicResetTask on a Handler of the clicking thread.
                pendingCommand = "230";
                delayHandler.postDelayed(dynamicResetTask, 1500);
                return true;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_check_center", "id", overlay.activity.getPackageName())) {
                newMode = false;

                targetFlag = checkCenterRequested;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_new_check_center", "id", overlay.activity.getPackageName())) {
                newMode = true;

                targetFlag = checkCenterRequested;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_temperature", "id", overlay.activity.getPackageName())) {
                targetFlag = temperatureRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_dirty_before", "id", overlay.activity.getPackageName())) {
                targetFlag = dirtyBeforeRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_dirty_after", "id", overlay.activity.getPackageName())) {
                targetFlag = dirtyAfterRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("prt_custom_center", "id", overlay.activity.getPackageName())) {
                // All three coordinate items open the same input dialog, but only the custom
                // centre item applies the entered values.
                showCoordinateInput(id);

                return true;
            } else if (id == overlay.activity.getResources().getIdentifier("prt_touch_mat", "id", overlay.activity.getPackageName())) {
                showCoordinateInput(id);

                return true;
            } else if (id == overlay.activity.getResources().getIdentifier("prt_mat_touch", "id", overlay.activity.getPackageName())) {
                showCoordinateInput(id);

                return true;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_check_used_strip", "id", overlay.activity.getPackageName())) {
                targetFlag = usedStripRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_get_bar_code", "id", overlay.activity.getPackageName())) {
                targetFlag = barCodeRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_image_test_center", "id", overlay.activity.getPackageName())) {
                targetFlag = testImageRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_lg_circle_fix", "id", overlay.activity.getPackageName())) {
                targetFlag = lhCircleRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_new_phone_center", "id", overlay.activity.getPackageName())) {
                targetFlag = newPhoneCenterRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_lh_screen_adjust", "id", overlay.activity.getPackageName())) {
                targetFlag = screenAdjustLhRequested;

            } else if (id == overlay.activity.getResources().getIdentifier("ixg_lh_value", "id", overlay.activity.getPackageName())) {
                // Recording is started before the flag is raised, so the buffers are cleared and
                // tagCount bumped before the first lhGetValue frame saves an image.
                startRecording();

                targetFlag = lhValueRequested;
            } else if (id == overlay.activity.getResources().getIdentifier("ixg_finger", "id", overlay.activity.getPackageName())) {

                targetFlag = fingerRequested;
            } else {
                // Unknown ids are consumed without raising anything.
                return true;
            }

            // targetFlag cannot be null here, because every branch that leaves it unset returns
            // earlier.
            targetFlag.set(true);

            return true;
        }
    };

    /**
     * Steps the light-board colour by 0.01 per click, starting from KernelSettings.lightColor
     * rather than from lightR. Example: channel r and a red of 128 give 0.502, and a plus click
     * gives 0.512 with green and blue kept.
     */
    private View.OnClickListener lightGreyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            float value;
            float valueG;
            float valueB;

            // In single-channel mode only the selected channel is stepped
            if (lightChannel.equals("r")) {
                value = Color.red(KernelSettings.lightColor) / 255.0f;
                // In single-channel mode valueG and valueB stay zero. The clamps below therefore
                // act only on value, and the other two channels are read again from lightColor
                // when the colour is applied.
                valueG = 0.0f;
                valueB = 0.0f;
            } else if (lightChannel.equals("g")) {
                value = Color.green(KernelSettings.lightColor) / 255.0f;
                valueG = 0.0f;
                valueB = 0.0f;
            } else if (lightChannel.equals("b")) {
                value = Color.blue(KernelSettings.lightColor) / 255.0f;
                valueG = 0.0f;
                valueB = 0.0f;
            } else {
                value = Color.red(KernelSettings.lightColor) / 255.0f;
                valueG = Color.green(KernelSettings.lightColor) / 255.0f;
                valueB = Color.blue(KernelSettings.lightColor) / 255.0f;
            }

            boolean singleChannel = lightChannel.equals("r") || lightChannel.equals("g") || lightChannel.equals("b");
            char sign = tag.charAt(0);

            if (sign == '+') {
                if (singleChannel) {
                    value += 0.01f;
                } else {
                    value += 0.01f;
                    valueG += 0.01f;
                    valueB += 0.01f;
                }

                // In all-channel mode, one channel out of range sets all three to the limit.
                // Example: (0.995, 0.40, 0.40) plus a step gives red 1.005, so the board becomes
                // (1, 1, 1).
                if (value > 1.0f || valueG > 1.0f || valueB > 1.0f) {
                    value = 1.0f;
                    valueG = 1.0f;
                    valueB = 1.0f;
                }
            } else if (sign == '-') {
                if (singleChannel) {
                    value -= 0.01f;
                } else {
                    value -= 0.01f;
                    valueG -= 0.01f;
                    valueB -= 0.01f;
                }

                if (value < 0.0f || valueG < 0.0f || valueB < 0.0f) {
                    value = 0.0f;
                    valueG = 0.0f;
                    valueB = 0.0f;
                }
            }

            // Only the stepped value is shown; in all-channel mode that is red.
            lightGreyText.setText(String.format("%.2f", value));

            if (lightChannel.equals("r")) {
                float green = Color.green(KernelSettings.lightColor) / 255.0f;
                float blue = Color.blue(KernelSettings.lightColor) / 255.0f;
                overlay.setLightBoardColor(value, green, blue, 1.0f);
                lightR = value;
                lightG = green;
                lightB = blue;
            } else if (lightChannel.equals("g")) {
                float red = Color.red(KernelSettings.lightColor) / 255.0f;
                float blue = Color.blue(KernelSettings.lightColor) / 255.0f;
                overlay.setLightBoardColor(red, value, blue, 1.0f);
                lightR = red;
                lightG = value;
                lightB = blue;
            } else if (lightChannel.equals("b")) {
                float red = Color.red(KernelSettings.lightColor) / 255.0f;
                float green = Color.green(KernelSettings.lightColor) / 255.0f;
                overlay.setLightBoardColor(red, green, value, 1.0f);
                lightR = red;
                lightG = green;
                lightB = value;
            } else {
                overlay.setLightBoardColor(value, valueG, valueB, 1.0f);
                lightR = value;
                lightG = valueG;
                lightB = valueB;
            }
        }
    };

    /**
     * Steps KernelSettings.brightness by 0.1 within 0 to 1 and applies it through the overlay.
     * screenBrightness keeps it only until the next processFrame overwrites it from the window.
     */
    private View.OnClickListener lightVListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            char sign = ((String) view.getTag()).charAt(0);

            if (sign == '+') {
                KernelSettings.brightness += 0.1f;
                if (KernelSettings.brightness > 1.0f) {
                    KernelSettings.brightness = 1.0f;
                }
            } else if (sign == '-') {
                KernelSettings.brightness -= 0.1f;
                if (KernelSettings.brightness < 0.0f) {
                    KernelSettings.brightness = 0.0f;
                }
            }

            lightVText.setText(String.format("%.2f", KernelSettings.brightness));
            overlay.setBrightness(KernelSettings.brightness);
            screenBrightness = (int) (KernelSettings.brightness * 100.0f);
        }
    };

    /**
     * overlay.changeZoom takes the "+" or "-" tag and returns the value shown. refreshRequested
     * then makes the next init() call refreshInfo, which rewrites this text from getMaxStage.
     */
    private View.OnClickListener zoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            zoomText.setText(String.valueOf(overlay.changeZoom(tag)));
            refreshRequested.set(true);
        }
    };

    /**
     * Unlike the other camera steppers, this one does not raise refreshRequested.
     */
    private View.OnClickListener ecvListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            ecvText.setText(String.valueOf(overlay.changeEcv(tag)));
        }
    };

    private View.OnClickListener satListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            satText.setText(String.valueOf(overlay.changeSaturation(tag)));
            refreshRequested.set(true);
        }
    };

    /**
     * The ISO and exposure buttons carry "<" and ">" tags instead of "-" and "+". The overlay
     * returns a ready-made string.
     */
    private View.OnClickListener isoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            isoText.setText(overlay.changeIso(tag));
            refreshRequested.set(true);
        }
    };

    private View.OnClickListener expListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            expText.setText(overlay.changeExposure(tag));
            refreshRequested.set(true);
        }
    };

    /**
     * There are two ROIs. For each ROI, roiTexts shows its mean, roiRgbValues holds the pending
     * text, and a row of four roiViews is placed by CheckRegionOverlay.
     */
    private TextView[] roiTexts = new TextView[2];
    private String[] roiRgbValues = new String[2];
    private View[][] roiViews = new View[2][4];

    /**
     * "r", "g" or "b" selects single-channel stepping in lightGreyListener; "all" steps all three.
     */
    public String lightChannel = "all";

    private View.OnClickListener channelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String channel = view.getTag().toString();

            switch (channel) {
                case "r":
                    lightChannel = "r";
                    break;
                case "g":
                    lightChannel = "g";
                    break;
                case "b":
                    lightChannel = "b";
                    break;
                default:
                    lightChannel = "all";
                    break;
            }
        }
    };

    /**
     * Last touch point in touchArea pixels, shown as PTS in infoText.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * init() refreshes the info texts on its first ten calls; initViews resets this count to zero.
     */
    int frameCount = 0;
    /**
     * Index of the next Tag_ image in a recording; it is -1 until recording starts. init() shows
     * tagIndex - 1 on the Tap button.
     */
    public int tagIndex = -1;
    /**
     * Counts the frames logged since recording started. Frames with count 0, 10, 20 and so on are
     * saved as images.
     */
    public int recordCount = -1;
    /**
     * The ROIs in settings.image coordinates. processFrame samples them each frame; initViews sets
     * them from the zone settings and touchListener moves ROI 0.
     */
    public Rect[] roiRects = new Rect[2];
    public double[][] roiValues = new double[2][3];
    /**
     * The five status slots that resultHandler fills: centre, temperature, lens dirt (both checks
     * share one slot), strip and barcode. All five feed infoText, and the first two also go into
     * the result file.
     */
    protected String[] statusLines = new String[]{"", "", "", "", ""};
    /**
     * Appended after infoText in init(); nothing in this class changes it from empty.
     */
    protected String extraText = "";

    // Results of the native tasks arrive here, keyed by message code
    public Handler resultHandler = new Handler(KernelHelper.backgroundThread.getLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Code -99 re-arms lhValueRequested, so the next processFrame submits another frame to
            // requestLhValue.
            int what = message.what;

            if (what == -99) {
                lhValueRequested.set(true);
            } else {
                switch (what) {
                    case 0: {
                        double[] center = message.getData().getDoubleArray("GetImage");

                        // A centre at or below 20 on either axis counts as failed. Only the
                        // failure text is written, and the params and centerLocated are left as
                        // they were; for example (15, 300) gives the failure text with
                        // Center=(15,300).
                        if (center[0] <= 20.0 || center[1] <= 20.0) {
                            statusLines[0] = String.format("圓心定位失敗,Center=(%d,%d)", (int) center[0], (int) center[1]);
                            break;
                        }

                        statusLines[0] = String.format("Center=(%d,%d),", (int) center[0], (int) center[1]);
                        // The ROI part repeats the centre coordinates.
                        statusLines[0] += String.format("ROI=(%d,%d)", (int) center[0], (int) center[1]);

                        KernelHelper.params.centerX = center[0];
                        KernelHelper.params.centerY = center[1];
                        // dropRect is a 40 by 40 box centred on the point, and processFrame
                        // samples rgbValues from it. Example: centre (640, 360) gives Rect(620,
                        // 340, 40, 40).
                        KernelHelper.params.dropRect = new Rect((int) KernelHelper.params.centerX - 20, (int) KernelHelper.params.centerY - 20, 40, 40);
                        KernelHelper.params.layout.setPosition(center[0], center[1]);

                        centerLocated.set(true);
                        break;
                    }
                    case 1: {
                        int temperature = message.getData().getInt("WithFilterIxTempEvaluationV5");
                        statusLines[1] = String.format("Temperature=(%d)", temperature);
                        break;
                    }
                    // Cases 2 and 3 write the same slot, so the later reply replaces the earlier
                    // one.
                    case 2:
                        if (message.getData().getBoolean("IsLensClearBefore")) {
                            statusLines[2] = "螢幕無髒污";
                        } else {
                            statusLines[2] = "螢幕有髒污";
                        }
                        break;
                    case 3:
                        if (message.getData().getBoolean("IsLensClear")) {
                            statusLines[2] = "螢幕無髒污";
                        } else {
                            statusLines[2] = "螢幕有髒污";
                        }
                        break;
                    case 4:
                        if (message.getData().getBoolean("chekcUsedStrip")) {
                            statusLines[3] = "試片用過";
                        } else {
                            statusLines[3] = "試片異常";
                        }
                        break;
                    case 5: {
                        int imageCode = message.getData().getInt("ImageCode");
                        // Example: image code 7 shows as "barCode: 07".
                        statusLines[4] = String.format("barCode: %02d", imageCode);
                        break;
                    }
                    case 7: {
                        String position = message.getData().getString("PositionWithLH");
                        Log.d("TESTLH", position);

                        try {
                            JSONObject object = new JSONObject(position);
                            double x = object.getDouble("X");
                            double y = object.getDouble("Y");
                            // Degree is read as an int from the JSON and widened to double.
                            double degree = object.getInt("Degree");
                            // A negative X or Y marks a failed location, which leaves the params
                            // below and centerLocated as they were.
                            boolean valid = !(x < 0.0) && !(y < 0.0);

                            // smoothPosition runs and is logged before the validity check, so
                            // failed locations also pass through it.
                            double[] converted = CheckRegionOverlay.smoothPosition(x, y, degree);
                            Log.d("TESTLH", "X:" + converted[0] + " / Y:" + converted[1] + " / Degree:" + converted[2]);

                            if (!valid) {
                                break;
                            }

                            KernelHelper.params.centerX = converted[0];
                            KernelHelper.params.centerY = converted[1];
                            // Unlike case 0, this case uses the point as the top-left corner of a
                            // 20 by 20 dropRect. It also sets roiRect from the stored ROI size and
                            // does not move the layout.
                            KernelHelper.params.dropRect = new Rect((int) KernelHelper.params.centerX, (int) KernelHelper.params.centerY, 20, 20);
                            KernelHelper.params.roiRect = new Rect((int) KernelHelper.params.centerX, (int) KernelHelper.params.centerY,
                                    KernelHelper.params.roiWidth, KernelHelper.params.roiHeight);
                            KernelHelper.params.lastOffset = converted[2];

                            centerLocated.set(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 8: {
                        String value = message.getData().getString("LHValue");

                        try {
                            JSONObject object = new JSONObject(value);
                            // A missing realStatus throws before lhValue is replaced. A missing
                            // modifyStatus throws after lhValue is set, which skips only the
                            // result file.
                            statusMessage = "methodLHGetValue -- Real Status:" + object.getString("realStatus");
                            lhValue = object;
                            Log.d("TESTLH", "LH Value realStatus : " + object.getString("realStatus"));
                            Log.d("TESTLH", "LH Value modifyStatus : " + object.getString("modifyStatus"));
                            // This runs on the background thread, so the result file is written
                            // there.
                            showResultDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 9: {
                        boolean finger = message.getData().getBoolean("finger");
                        statusMessage = "methodCheckFinger - finish:" + finger;
                        break;
                    }
                    default:
                        break;
                }
            }

            // Every message code ends here so the runner can take its next task. The failed-center
            // branch of case 0 also reaches this call.
            taskRunner.resetFlags();
        }
    };

    /**
     * -1 until the first exposure check. It then counts overexposed frames across every dynamic
     * run, because nothing here resets it.
     */
    protected int stableCount = -1;
    /**
     * resultHandler must already exist when this initializer runs; field initializers run in
     * declaration order, which is why the handler is declared above.
     */
    LhTaskRunner taskRunner = new LhTaskRunner(resultHandler);
    /**
     * Display density, used to convert ROI pixels into view layout. It is set before initViews,
     * which needs it.
     */
    float density;
    /**
     * Per-frame means of dropRect recorded while recording; their display text goes into the
     * result file.
     */
    public ValueLog channelR;
    public ValueLog channelG;
    public ValueLog channelB;

    /**
     * KernelHelper.backgroundThread must already be running. resultHandler takes its looper during
     * field initialization, before this body runs.
     */
    public ScreenAdjustPanel(CameraOverlayBase overlay, View rootView) {
        this.overlay = overlay;
        density = overlay.activity.getResources().getDisplayMetrics().density;
        this.view = rootView;

        // Ten of the flags are replaced with fresh false instances. dynamicAdjustRequested,
        // testImageRequested, lhCircleRequested, newPhoneCenterRequested, screenAdjustLhRequested,
        // lhValueRequested and fingerRequested keep their initializer instances, which are also
        // false.
        screenAdjustRequested = new AtomicBoolean(false);
        checkCenterRequested = new AtomicBoolean(false);
        centerLocated = new AtomicBoolean(false);
        temperatureRequested = new AtomicBoolean(false);
        dirtyBeforeRequested = new AtomicBoolean(false);
        dirtyAfterRequested = new AtomicBoolean(false);
        usedStripRequested = new AtomicBoolean(false);
        barCodeRequested = new AtomicBoolean(false);
        refreshRequested = new AtomicBoolean(false);
        uiUpdateRequested = new AtomicBoolean(false);

        channelR = new ValueLog("R");
        channelG = new ValueLog("G");
        channelB = new ValueLog("B");

        recording = false;

        initViews();
    }

    /**
     * Applies a centre without detection, with the same params as a successful resultHandler case
     * 0. It builds the light board directly instead of raising centerLocated, and it cancels any
     * pending centre check.
     */
    private void setRoiCenter(int x, int y) {
        double[] center = new double[]{x, y};

        statusLines[0] = String.format("Center=(%d,%d),", (int) (center[0]), (int) (center[1]));
        statusLines[0] += String.format("ROI=(%d,%d)", (int) (center[0]), (int) (center[1]));

        KernelHelper.params.centerX = center[0];
        KernelHelper.params.centerY = center[1];
        KernelHelper.params.dropRect = new Rect((int) KernelHelper.params.centerX - 20, (int) KernelHelper.params.centerY - 20, 40, 40);
        KernelHelper.params.layout.setPosition(center[0], center[1]);

        overlay.createLightBoard();

        checkCenterRequested.set(false);
    }

    private void setupPopupMenu(View view) {

        // The menu is built with the camera controller's activity, but its resource is resolved
        // through overlay.activity.
        popupMenu = new PopupMenu(KernelSettings.cameraController.activity, view);

        popupMenu.getMenuInflater()
                .inflate(overlay.activity.getResources().getIdentifier("pixo_menu_pixotool", "menu", overlay.activity.getPackageName()), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItemListener);

    }

    /**
     * Each stepper button's tag tells its listener the direction: "-"/"+" for ecv, saturation,
     * grey, brightness and zoom, and "<"/">" for ISO and exposure. The radio tags feed
     * channelListener, and "all" starts checked to match lightChannel's default.
     */
    private void bindButtons(ViewGroup parent) {
        ImageButton setting_btn_ecv_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_ecv_del", "id", overlay.activity.getPackageName()));
        setting_btn_ecv_minus.setOnClickListener(ecvListener);
        setting_btn_ecv_minus.setTag("-");

        ImageButton setting_btn_ecv_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_ecv_add", "id", overlay.activity.getPackageName()));
        setting_btn_ecv_plus.setOnClickListener(ecvListener);
        setting_btn_ecv_plus.setTag("+");

        ImageButton setting_btn_sat_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_sat_del", "id", overlay.activity.getPackageName()));
        setting_btn_sat_minus.setOnClickListener(satListener);
        setting_btn_sat_minus.setTag("-");

        ImageButton setting_btn_sat_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_sat_add", "id", overlay.activity.getPackageName()));
        setting_btn_sat_plus.setOnClickListener(satListener);
        setting_btn_sat_plus.setTag("+");

        ImageButton setting_btn_iso_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_iso_pre", "id", overlay.activity.getPackageName()));
        setting_btn_iso_minus.setOnClickListener(isoListener);
        setting_btn_iso_minus.setTag("<");

        ImageButton setting_btn_iso_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_iso_nxt", "id", overlay.activity.getPackageName()));
        setting_btn_iso_plus.setOnClickListener(isoListener);
        setting_btn_iso_plus.setTag(">");

        ImageButton setting_btn_exp_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_exp_pre", "id", overlay.activity.getPackageName()));
        setting_btn_exp_minus.setOnClickListener(expListener);
        setting_btn_exp_minus.setTag("<");

        ImageButton setting_btn_exp_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_exp_nxt", "id", overlay.activity.getPackageName()));
        setting_btn_exp_plus.setOnClickListener(expListener);
        setting_btn_exp_plus.setTag(">");

        ImageButton setting_btn_lightgrey_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_del", "id", overlay.activity.getPackageName()));
        setting_btn_lightgrey_minus.setOnClickListener(lightGreyListener);
        setting_btn_lightgrey_minus.setTag("-");

        ImageButton setting_btn_lightgrey_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_add", "id", overlay.activity.getPackageName()));
        setting_btn_lightgrey_plus.setOnClickListener(lightGreyListener);
        setting_btn_lightgrey_plus.setTag("+");

        ImageButton setting_btn_lightv_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightv_del", "id", overlay.activity.getPackageName()));
        setting_btn_lightv_minus.setOnClickListener(lightVListener);
        setting_btn_lightv_minus.setTag("-");

        ImageButton setting_btn_lightv_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightv_add", "id", overlay.activity.getPackageName()));
        setting_btn_lightv_plus.setOnClickListener(lightVListener);
        setting_btn_lightv_plus.setTag("+");

        ImageButton setting_btn_zoom_minus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_zoom_del", "id", overlay.activity.getPackageName()));
        setting_btn_zoom_minus.setOnClickListener(zoomListener);
        setting_btn_zoom_minus.setTag("-");

        ImageButton setting_btn_zoom_plus = (ImageButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_zoom_add", "id", overlay.activity.getPackageName()));
        setting_btn_zoom_plus.setOnClickListener(zoomListener);
        setting_btn_zoom_plus.setTag("+");

        RadioButton radio_btn_lightgrey_all = (RadioButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_point_all", "id", overlay.activity.getPackageName()));
        radio_btn_lightgrey_all.setTag("all");
        radio_btn_lightgrey_all.setChecked(true);
        radio_btn_lightgrey_all.setOnClickListener(channelListener);

        RadioButton radio_btn_lightgrey_r = (RadioButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_point_r", "id", overlay.activity.getPackageName()));
        radio_btn_lightgrey_r.setTag("r");
        radio_btn_lightgrey_r.setOnClickListener(channelListener);

        RadioButton radio_btn_lightgrey_g = (RadioButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_point_g", "id", overlay.activity.getPackageName()));
        radio_btn_lightgrey_g.setTag("g");
        radio_btn_lightgrey_g.setOnClickListener(channelListener);

        RadioButton radio_btn_lightgrey_b = (RadioButton) parent.findViewById(overlay.activity.getResources().getIdentifier("btn_lightgrey_point_b", "id", overlay.activity.getPackageName()));
        radio_btn_lightgrey_b.setTag("b");
        radio_btn_lightgrey_b.setOnClickListener(channelListener);
    }

    /**
     * Runs on every frame while screenAdjustRequested is set. Each pass feeds the last measured
     * dropRect mean, the stored signal colour and an optional colour range to
     * calibrateLightSource, then shows the new colour. Entries 0 to 2 of the result are the new R,
     * G and B, and entry 3 says whether calibration is done. With no rgbValues yet, nothing
     * happens and the flag stays set for the next frame.
     */
    private void screenAdjust(Mat mat) {
        statusMessage = "methodScreenAdjust";

        int[] colorRange;

        // New mode constrains calibration to the stored Rmin to Bmax range; old mode passes null.
        if (newMode) {
            colorRange = new int[]{KernelSettings.getCalibrationInt("Rmin"), KernelSettings.getCalibrationInt("Rmax"),
                    KernelSettings.getCalibrationInt("Gmin"), KernelSettings.getCalibrationInt("Gmax"),
                    KernelSettings.getCalibrationInt("Bmin"), KernelSettings.getCalibrationInt("Bmax")};
        } else {

            colorRange = null;
        }

        // The current stored signal colour in R, G, B order, boxed into a list for the calibrator.
        ArrayList<Float> maskColor = new ArrayList<>(Arrays.asList(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB));

        if (KernelSettings.cameraController.settings != null && KernelSettings.cameraController.settings.rgbValues != null) {
            ArrayList<String> result = GlucoseCalibrator.calibrateLightSource(KernelSettings.cameraController.settings.rgbValues, maskColor, colorRange);
            KernelHelper.params.storedSignalR = Float.parseFloat(result.get(0));
            KernelHelper.params.storedSignalG = Float.parseFloat(result.get(1));
            KernelHelper.params.storedSignalB = Float.parseFloat(result.get(2));
            lightR = KernelHelper.params.storedSignalR;
            lightG = KernelHelper.params.storedSignalG;
            lightB = KernelHelper.params.storedSignalB;
            Log.d(LOG_TAG, String.format("screenlight r = %f", KernelHelper.params.storedSignalR));
            Log.d(LOG_TAG, String.format("screenlight g = %f", KernelHelper.params.storedSignalG));
            Log.d(LOG_TAG, String.format("screenlight b = %f", KernelHelper.params.storedSignalB));

            KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB, 1);

            // Signals are saved and the request ends only once the calibrator reports done; until
            // then each frame refines the colour again.
            if (Boolean.parseBoolean(result.get(3))) {

                KernelHelper.saveSignals(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB);
                statusMessage = "methodScreenAdjust -- finish";
                screenAdjustRequested.set(false);
            }
        }
    }

    /**
     * Resets the recording state for a new tag. tagCount is incremented and persisted before any
     * image is named, so with a stored tag of 4 the first saved image becomes Tag_05-0001.
     */
    private void startRecording() {
        channelR.clear();
        channelG.clear();
        channelB.clear();

        tagIndex = 1;
        recordCount = 0;
        recording = true;

        KernelSettings.tagCount++;
        KernelSettings.setRawString("/PixoSetting/Tag", String.valueOf(KernelSettings.tagCount));
        KernelSettings.saveSettings();

        GlucoseCalibrator.initStorageSettings(overlay.activity);

        // Markers are cleared so each recording holds only its own samples.
        for (Marker marker : KernelHelper.params.layout.markers) {
            marker.clear();
        }
    }

    /**
     * Works in two phases. Until isExposureOk passes, each frame only checks overexposure, dimming
     * the board on some frames. The first passing frame fixes colorRange from that mean and
     * returns without calibrating. Later frames calibrate against colorRange until done, and
     * unlike screenAdjust the result is not saved with saveSignals.
     */
    private void dynamicScreenAdjust(Mat mat) {
        statusMessage = "methodDynamicScreenAdjust";

        ArrayList<Float> maskColor = new ArrayList<>(Arrays.asList(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB));

        if (KernelSettings.cameraController.settings != null && KernelSettings.cameraController.settings.rgbValues != null) {
            ArrayList<String> result;

            if (!calibrated) {
                calibrated = isExposureOk(KernelSettings.cameraController.settings.rgbValues);

                if (calibrated) {
                    updateColorRange(KernelSettings.cameraController.settings.rgbValues);
                }

                return;
            }

            result = GlucoseCalibrator.calibrateLightSource(KernelSettings.cameraController.settings.rgbValues, maskColor, colorRange);


            KernelHelper.params.storedSignalR = Float.parseFloat(result.get(0));
            KernelHelper.params.storedSignalG = Float.parseFloat(result.get(1));
            KernelHelper.params.storedSignalB = Float.parseFloat(result.get(2));
            lightR = KernelHelper.params.storedSignalR;
            lightG = KernelHelper.params.storedSignalG;
            lightB = KernelHelper.params.storedSignalB;
            Log.d(LOG_TAG, String.format("screenlight r = %f", KernelHelper.params.storedSignalR));
            Log.d(LOG_TAG, String.format("screenlight g = %f", KernelHelper.params.storedSignalG));
            Log.d(LOG_TAG, String.format("screenlight b = %f", KernelHelper.params.storedSignalB));

            KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB, 1);

            if (Boolean.parseBoolean(result.get(3))) {
                statusMessage = "methodDynamicScreenAdjust -- finish";
                dynamicAdjustRequested.set(false);
            }
        }
    }

    /**
     * Ends recording and writes the summary text file synchronously on the caller's thread. No
     * dialog is shown; the anonymous Runnable is run directly, not posted.
     */
    private void showResultDialog() {
        recording = false;

        new Runnable() {
            @Override
            public void run() {
                String brightness = "ISO value:" + overlay.getStatusText();
                String screenR = String.format("Screen Light R:%d", Color.red(KernelSettings.lightColor));
                String screenG = String.format("Screen Light G:%d", Color.green(KernelSettings.lightColor));
                String screenB = String.format("Screen Light B:%d", Color.blue(KernelSettings.lightColor));

                // The pattern has eighteen %s slots for the eighteen arguments. lhValue is
                // formatted through its JSON text, and the file goes to rootPath under the name
                // result.
                FileStorage.writeTextFile(String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n" +
                                "%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s",
                        "工程版：Tag" + KernelSettings.tagCount,
                        "============================================",
                        screenR, screenG, screenB,
                        "============================================",
                        brightness,
                        "============================================",
                        statusLines[0],
                        "============================================",
                        statusLines[1],
                        "============================================",
                        "*",
                        channelR.getDisplayText(),
                        channelG.getDisplayText(),
                        channelB.getDisplayText(),
                        "============================================",
                        lhValue), KernelHelper.params.rootPath, "result");
            }
        }.run();
    }

    /**
     * Called on every frame while lhCircleRequested is set, because this step does not clear the
     * flag. Only the stage_next button ends it, and the reply arrives in resultHandler case 7.
     */
    private void lhCircle(Mat mat) {
        statusMessage = "methodLHCircle";

        taskRunner.requestLhCenter(mat);
    }

    private void newPhoneCenter() {
        statusMessage = "methodNewPhoneCenter";

        // This sets a fixed center without detection. dropRect takes the point as the top-left
        // corner of a 20 by 20 box.
        KernelHelper.params.centerX = 950.0;
        KernelHelper.params.centerY = 360.0;
        KernelHelper.params.dropRect = new Rect((int) KernelHelper.params.centerX, (int) KernelHelper.params.centerY, 20, 20);
        KernelHelper.params.layout.setPosition(950.0, 360.0);

        // centerLocated makes the next init() rebuild the light board around the new point.
        centerLocated.set(true);
        newPhoneCenterRequested.set(false);
    }

    private void lhGetValue(Mat mat) {
        statusMessage = "methodLHGetValue";

        // The flag is cleared before submitting, so the -99 reply to resultHandler can set it again.
        lhValueRequested.set(false);
        taskRunner.requestLhValue(mat, GlucoseCalibrator.getStatusMap());

        // Example: tagCount 5 and tagIndex 3 give Tag_05-0003. The clone gives the async save its
        // own copy of the pixels, independent of later changes to mat.
        String fileName = String.format("Tag_%02d-%04d", KernelSettings.tagCount, tagIndex);
        FileStorage.saveImageAsync(mat.clone(), KernelHelper.params.rootPath, fileName);
        tagIndex++;
    }

    /**
     * Same loop as screenAdjust in new mode: it always uses the stored colour range, saves the
     * signals when done, and clears its own flag. It reads the last measured mean, not the frame.
     */
    private void screenAdjustLH() {
        statusMessage = "methodScreenAdjustLH";

        int[] colorRange = new int[]{KernelSettings.getCalibrationInt("Rmin"), KernelSettings.getCalibrationInt("Rmax"),
                KernelSettings.getCalibrationInt("Gmin"), KernelSettings.getCalibrationInt("Gmax"),
                KernelSettings.getCalibrationInt("Bmin"), KernelSettings.getCalibrationInt("Bmax")};
        ArrayList<Float> maskColor = new ArrayList<>(Arrays.asList(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB));

        if (KernelSettings.cameraController.settings != null && KernelSettings.cameraController.settings.rgbValues != null) {
            ArrayList<String> result = GlucoseCalibrator.calibrateLightSource(KernelSettings.cameraController.settings.rgbValues, maskColor, colorRange);
            KernelHelper.params.storedSignalR = Float.parseFloat(result.get(0));
            KernelHelper.params.storedSignalG = Float.parseFloat(result.get(1));
            KernelHelper.params.storedSignalB = Float.parseFloat(result.get(2));
            lightR = KernelHelper.params.storedSignalR;
            lightG = KernelHelper.params.storedSignalG;
            lightB = KernelHelper.params.storedSignalB;
            Log.d(LOG_TAG, String.format("screenlight r = %f", KernelHelper.params.storedSignalR));
            Log.d(LOG_TAG, String.format("screenlight g = %f", KernelHelper.params.storedSignalG));
            Log.d(LOG_TAG, String.format("screenlight b = %f", KernelHelper.params.storedSignalB));

            KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB, 1);

            if (Boolean.parseBoolean(result.get(3))) {

                KernelHelper.saveSignals(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB);
                statusMessage = "methodScreenAdjustLH -- finish";
                screenAdjustLhRequested.set(false);
            }
        }
    }

    private void checkFinger(Mat mat) {
        statusMessage = "methodCheckFinger";

        // The flag is cleared right after submitting, so each request sends one frame; the answer
        // comes back in resultHandler case 9.
        taskRunner.requestFinger(mat);

        fingerRequested.set(false);
    }

    /**
     * Checking shows the control panel, blocks ROI touches, fills the controls and attaches the
     * camera lock listener. Unchecking reverses the first two steps and detaches that listener.
     */
    private CompoundButton.OnCheckedChangeListener infoToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
            if (isChecked) {
                touchArea.setEnabled(false);
                controlPanel.setVisibility(View.VISIBLE);

                refreshControls((ViewGroup) toggleButton.getTag());
            } else {
                touchArea.setEnabled(true);
                controlPanel.setVisibility(View.GONE);

                // With the listener detached, the setChecked in refreshControls, which runs before
                // it is reattached, syncs the toggle without calling overlay.isReady.
                lockCameraToggle.setOnCheckedChangeListener(null);
            }
        }

        private CompoundButton.OnCheckedChangeListener lockListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.v(ScreenAdjustPanel.LOG_TAG, "toggle--lock");
                overlay.isReady(isChecked);
            }
        };

        // Grey shows lightColor's green with three decimals, while lightGreyListener shows two.
        // The texts named ecv, saturation, zoom, ISO and exposure are filled from the preview
        // width, preview height, max stage, status text and title text, as refreshInfo does.
        private void refreshControls(ViewGroup tag) {
            lightGreyText.setText(String.format("%.3f", Color.green(KernelSettings.lightColor) / 255.0f));
            lightVText.setText(String.format("%.2f", KernelSettings.brightness));

            zoomText.setText(String.valueOf(overlay.getMaxStage()));
            ecvText.setText(String.valueOf(overlay.getPreviewWidth()));
            satText.setText(String.valueOf(overlay.getPreviewHeight()));
            isoText.setText(overlay.getStatusText());
            expText.setText(overlay.getTitleText());
            lockCameraToggle.setChecked(overlay.isCameraReady());
            lockCameraToggle.setOnCheckedChangeListener(lockListener);
        }
    };

    @Override
    public void init() {

        // The first ten calls always refresh; after that only a raised refreshRequested does.
        // frameCount also grows on those later refreshes, which has no effect once it is past ten.
        if (frameCount < 10 || refreshRequested.get()) {
            refreshInfo();
            frameCount++;
        }
        if (this.centerLocated.get()) {
            overlay.createLightBoard();
            centerLocated.set(false);
        }

        // Copies the strings built by processFrame and empties them, so a string is shown once per
        // update.
        if (uiUpdateRequested.get()) {
            infoTextView.setText(infoText + extraText);
            infoText = "";

            roiCenterText.setText(rgbText);
            rgbText = "";

            for (int i = 0; i < roiCount(); i++) {
                roiTexts[i].setText(roiRgbValues[i]);
                roiRgbValues[i] = "";
            }

            if (recording) {
                // tagIndex already points past the last saved image, so after the first saved
                // frame (tagIndex 2) the button reads "[TAP 1]".
                tappingButton.setText("[TAP " + (tagIndex - 1) + "]");
            }

            uiUpdateRequested.set(false);
        }

    }


    /**
     * Submits the frame for centre detection, which replies in resultHandler case 0, and saves a
     * copy under testPath named after statusMessage. The flag is cleared on the same frame, so
     * each request sends one frame.
     */
    public void checkCenter(Mat image) {
        statusMessage = "methodChekCenter";

        taskRunner.requestImagePoint(image, newMode);

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        checkCenterRequested.set(false);
    }

    public void checkTemperature(Mat image) {
        // The temperature reply is read in resultHandler case 1. Unlike the other checks, this
        // method saves the image before submitting the frame.
        statusMessage = "methodTemperature";

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        taskRunner.requestTemperature(image);

        temperatureRequested.set(false);
    }

    public void checkDirtyBefore(Mat image) {
        statusMessage = "methodDirtyBefore";

        // resultHandler reads the IsLensClearBefore key in case 2; the after check uses
        // IsLensClear in case 3, and both write statusLines[2].
        taskRunner.requestLensClearBefore(image);

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        dirtyBeforeRequested.set(false);
    }

    public void checkDirtyAfter(Mat image) {
        statusMessage = "methodDirtyAfter";

        taskRunner.requestLensClear(image);

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        dirtyAfterRequested.set(false);
    }

    public void checkUsedStrip(Mat image) {
        statusMessage = "methodCheckUsedStrip";

        // The strip reply is read under its key in case 4 and the barcode reply in case 5.
        taskRunner.requestStripCheck(image);

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        usedStripRequested.set(false);
    }

    public void checkBarCode(Mat image) {
        statusMessage = "methodCheckBarCode";

        taskRunner.requestBarCode(image);

        FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, statusMessage);

        barCodeRequested.set(false);
    }

    /**
     * Uses test.png from testPath in place of the camera frame and sends it to old-mode centre
     * detection. The request flag is cleared only when the file exists.
     */
    public void loadTestImage() {
        String PATH = KernelHelper.params.testPath + "/test.png";
        File imgFile = new File(PATH);
        if (imgFile.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap img = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
            Mat image = new Mat();
            // bitmapToMat yields an RGBA Mat. COLOR_BGR2RGB then drops alpha and swaps the first
            // and third channels, leaving three channels in BGR order.
            Utils.bitmapToMat(img,image);
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2RGB);

            newMode = false;
            taskRunner.requestImagePoint(image, newMode);

            FileStorage.saveImageAsync(image.clone(), KernelHelper.params.testPath, "testImg");

            testImageRequested.set(false);
        }else{
            Toast.makeText(overlay.activity, "沒有讀取到檔案！請確認檔案是否放置到確定位置！", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Rewrites the camera texts from the overlay's getters and rebuilds awbAeText, then clears
     * refreshRequested so init() stops refreshing until a stepper raises it again.
     */
    protected void refreshInfo() {
        expText.setText(overlay.getTitleText());
        isoText.setText(overlay.getStatusText());
        ecvText.setText(String.valueOf(overlay.getPreviewWidth()));
        satText.setText(String.valueOf(overlay.getPreviewHeight()));
        zoomText.setText(String.valueOf(overlay.getMaxStage()));

        awbAeText = "AWB=" + KernelSettings.cameraSettings.awbStateText + ", AE =" + KernelSettings.cameraSettings.aeStateText + ",\n";

        refreshRequested.set(false);
    }

    public void initViews() {
        // Both rects exist before any listener or frame can read them; the zone values replace
        // them further down.
        for (int i = 0; i < roiRects.length; i++) {
            roiRects[i] = new Rect();
        }

        // Every view is found on cameraView by resolving its resource name at run time.
        infoTextView = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_info_text", "id", overlay.activity.getPackageName()));
        roiCenterText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_data_roi_center", "id", overlay.activity.getPackageName()));
        roiTexts[0] = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_data_roi0", "id", overlay.activity.getPackageName()));
        roiTexts[1] = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_data_roi1", "id", overlay.activity.getPackageName()));

        roiViews[0][0] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_0_1", "id", overlay.activity.getPackageName()));
        roiViews[0][1] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_0_2", "id", overlay.activity.getPackageName()));
        roiViews[0][2] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_0_3", "id", overlay.activity.getPackageName()));
        roiViews[0][3] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_0_4", "id", overlay.activity.getPackageName()));

        roiViews[1][0] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_1_1", "id", overlay.activity.getPackageName()));
        roiViews[1][1] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_1_2", "id", overlay.activity.getPackageName()));
        roiViews[1][2] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_1_3", "id", overlay.activity.getPackageName()));
        roiViews[1][3] = overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("roi_1_4", "id", overlay.activity.getPackageName()));

        touchArea = (RelativeLayout) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("area_touch", "id", overlay.activity.getPackageName()));
        // Touch starts disabled; the direct onCheckedChanged call below enables it again along
        // with the hidden panel state.
        touchArea.setEnabled(false);

        touchArea.setOnTouchListener(touchListener);

        expText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_exp", "id", overlay.activity.getPackageName()));
        isoText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_iso", "id", overlay.activity.getPackageName()));
        ecvText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_ecv", "id", overlay.activity.getPackageName()));
        satText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_sat", "id", overlay.activity.getPackageName()));
        zoomText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_zoom", "id", overlay.activity.getPackageName()));
        lightGreyText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_lightgrey", "id", overlay.activity.getPackageName()));
        lightVText = (TextView) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("txt_lightv", "id", overlay.activity.getPackageName()));

        lockCameraToggle = (ToggleButton) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("tgl_lock_cam", "id", overlay.activity.getPackageName()));

        controlPanel = (LinearLayout) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("pan_ctrl", "id", overlay.activity.getPackageName()));
        bindButtons(controlPanel);

        ToggleButton infoToggle = (ToggleButton) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("tgl_info", "id", overlay.activity.getPackageName()));
        infoToggle.setTag(controlPanel);
        infoToggle.setOnCheckedChangeListener(infoToggleListener);
        // setChecked(false) on a toggle that is already unchecked fires no listener, so the hidden
        // state is applied by calling the listener directly.
        infoToggleListener.onCheckedChanged(infoToggle, false);
        infoToggle.setChecked(false);

        setupPopupMenu(infoToggle);

        stageNextButton = (Button) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("stage_next", "id", overlay.activity.getPackageName()));
        stageNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stage_next acts only while the LH circle request is running: it ends that
                // request and hides itself.
                if (lhCircleRequested.get()) {
                    lhCircleRequested.set(false);
                    statusMessage = "methodLHCircle -- finish";
                    stageNextButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        tappingButton = (Button) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("btn_tapping", "id", overlay.activity.getPackageName()));
        // The tag alternates 0 and 1. A click in state 0 starts recording and one in state 1
        // writes the result; for example state 1 becomes 2, which is stored as 0.
        tappingButton.setTag(0);
        tappingButton.setText("Tap");
        tappingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                int state = (int) button.getTag();

                switch (state) {
                    case 0:
                        button.setText("[Tap]");
                        startRecording();
                        break;
                    case 1:
                        button.setText("Tap");
                        showResultDialog();
                        break;
                    default:
                        break;
                }

                state++;

                button.setTag(state % 2);
            }
        });


        lightChangeButton = (Button) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("btn_light_change", "id", overlay.activity.getPackageName()));
        // Tag false shows the stored signal colour with the scaleFactor label; tag true shows the
        // drop colour with the label 1.0x. The button starts hidden, but the screen adjust menu
        // items can still click it back to the stored colour.
        lightChangeButton.setTag(false);
        lightChangeButton.setText(KernelConstants.scaleFactor + "x");
        lightChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((boolean) view.getTag()) {
                    lightChangeButton.setTag(false);
                    lightChangeButton.setText(KernelConstants.scaleFactor + "x");

                    lightR = KernelHelper.params.storedSignalR;
                    lightG = KernelHelper.params.storedSignalG;
                    lightB = KernelHelper.params.storedSignalB;

                    KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB, 1.0f);
                }
                else{
                    lightChangeButton.setTag(true);
                    lightChangeButton.setText("1.0x");

                    lightR = KernelHelper.params.dropR;
                    lightG = KernelHelper.params.dropG;
                    lightB = KernelHelper.params.dropB;

                    KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.dropR, KernelHelper.params.dropG, KernelHelper.params.dropB, 1.0f);
                }
            }
        });
        lightChangeButton.setVisibility(View.INVISIBLE);


        Button btn_menu = (Button) overlay.cameraView.findViewById(overlay.activity.getResources().getIdentifier("btn_menu", "id", overlay.activity.getPackageName()));
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });

        // Zone X and Y are ROI centres, so the top-left is X - W/2. Example: X 640 and W 100 give
        // a left edge of 590.
        int w = KernelSettings.getZoneInt(0, 'W');
        int h = KernelSettings.getZoneInt(0, 'H');

        roiRects[0] = new Rect(KernelSettings.getZoneInt(0, 'X') - w / 2, KernelSettings.getZoneInt(0, 'Y') - h / 2, w, h);
        CheckRegionOverlay.layoutViewsFromRect(roiViews[0], roiRects[0], density);

        w = KernelSettings.getZoneInt(1, 'W');
        h = KernelSettings.getZoneInt(1, 'H');

        roiRects[1] = new Rect(KernelSettings.getZoneInt(1, 'X') - w / 2, KernelSettings.getZoneInt(1, 'Y') - h / 2, w, h);
        CheckRegionOverlay.layoutViewsFromRect(roiViews[1], roiRects[1], density);


        lightR = KernelHelper.params.storedSignalR;
        lightG = KernelHelper.params.storedSignalG;
        lightB = KernelHelper.params.storedSignalB;

        frameCount = 0;

        // One second after setup, zone 0's centre becomes the working centre through setRoiCenter.
        KernelHelper.runDelayed(new Runnable() {
            @Override
            public void run() {
                setRoiCenter(KernelSettings.getZoneInt(0, 'X'), KernelSettings.getZoneInt(0, 'Y'));
            }
        }, 1000);

    }

    @Override
    public void onPage(String name, Bundle data) {
    }

    /**
     * Lowers or raises the stored signal colour as if in linear light. Each channel is raised to
     * gamma, scaled by value and taken back with 1/gamma, which equals channel times
     * value^(1/gamma). Example: gamma 2.2, r 0.8 and value 0.8 give about 0.723. Only the board
     * and the stored signals change; lightR to lightB are not updated.
     */
    protected void applyGamma(float value) {
        float oldGamma = KernelSettings.getCameraFloat("GAMMA");
        // postGammaEnabled picks the second entry of gammaValues over the camera's GAMMA setting.
        float gamma = KernelSettings.postGammaEnabled ? (float) KernelSettings.gammaValues[1] : oldGamma;
        float r = KernelHelper.params.storedSignalR;
        float g = KernelHelper.params.storedSignalG;
        float b = KernelHelper.params.storedSignalB;

        r = (float) Math.pow(r, gamma);
        g = (float) Math.pow(g, gamma);
        b = (float) Math.pow(b, gamma);

        gamma = (float) (1.0 / gamma);

        r = (float) Math.pow(r * value, gamma);
        g = (float) Math.pow(g * value, gamma);
        b = (float) Math.pow(b * value, gamma);

        KernelHelper.params.storedSignalR = r;
        KernelHelper.params.storedSignalG = g;
        KernelHelper.params.storedSignalB = b;

        KernelSettings.cameraController.setLightBoardColor(KernelHelper.params.storedSignalR, KernelHelper.params.storedSignalG, KernelHelper.params.storedSignalB, 1.0f);
    }

    public int roiCount() {
        return this.roiRects.length;
    }

    /**
     * These event callbacks do nothing here; task results reach this class through resultHandler.
     */
    @Override
    public void onGetCenter(String eventId, Bundle data) {
    }

    @Override
    public void onSignalValue(String eventId, Bundle data) {
    }

    @Override
    public void onRgbValue(String eventId, Bundle data) {
    }

    @Override
    public void onGetValue(String eventId, Bundle data) {
    }

    @Override
    public void onGetLocation(String eventId, Bundle data) {
    }

    /**
     * Opens a two-field number dialog whose valid ranges depend on the menu item. Out-of-range or
     * empty input opens an error dialog, whose retry button reopens this dialog. Only
     * prt_custom_center applies a valid pair, as the new ROI centre; the other two items validate
     * and close.
     */
    public void showCoordinateInput(final int id) {
        int inputWidhtMin = 0;
        int inputWidthMax = 0;
        int inputHeightMin = 0;
        int inputHeightMax = 0;
        String title = "";

        // Any other id leaves the title empty and every range at 0 to 0.
        if (id == overlay.activity.getResources().getIdentifier("prt_custom_center", "id", overlay.activity.getPackageName())) {
            title = "Custom Center";

            inputWidhtMin = 60;
            inputWidthMax = 1220;
            inputHeightMin = 60;
            inputHeightMax = 660;
        } else if (id == overlay.activity.getResources().getIdentifier("prt_touch_mat", "id", overlay.activity.getPackageName())) {
            title = "Touch to Mat";

            // The cast applies after the multiply. So a scale of 1.5 gives limits of 30 and
            // 1050.
            inputWidhtMin = (int) (KernelHelper.params.scaleY * 20);
            inputWidthMax = (int) (KernelHelper.params.scaleY * 700);
            inputHeightMin = (int) (KernelHelper.params.scaleX * 20);
            inputHeightMax = (int) (KernelHelper.params.scaleX * 1260);
        } else if (id == overlay.activity.getResources().getIdentifier("prt_mat_touch", "id", overlay.activity.getPackageName())) {
            title = "Mat to Touch";

            inputWidhtMin = 20;
            inputWidthMax = 1260;
            inputHeightMin = 20;
            inputHeightMax = 700;
        }

        LinearLayout layout = new LinearLayout(overlay.activity);
        layout.setOrientation(LinearLayout.VERTICAL);


        final EditText inputWidth = new EditText(overlay.activity);
        final EditText inputHeight = new EditText(overlay.activity);
        final int finalInputWidhtMin = inputWidhtMin;
        final int finalInputWidthMax = inputWidthMax;
        final int finalInputHeightMin = inputHeightMin;
        final int finalInputHeightMax = inputHeightMax;

        inputWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputWidth.setHint(String.format("請輸入寬度,%d~%d之間", inputWidhtMin, inputWidthMax));

        inputHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputHeight.setHint(String.format("請輸入高度,%d~%d之間", inputHeightMin, inputHeightMax));

        if(inputWidth.getParent()!=null)
            ((ViewGroup)inputWidth.getParent()).removeView(inputWidth);
        layout.addView(inputWidth);
        if(inputHeight.getParent()!=null)
            ((ViewGroup)inputWidth.getParent()).removeView(inputHeight);
        layout.addView(inputHeight);

        // The positive button closes the dialog after this handler returns, so each error case
        // opens a new dialog instead of keeping this one.
        final Dialog dialog = new AlertDialog.Builder(overlay.activity)
                .setTitle(title)
                .setMessage("")
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!inputWidth.getText().toString().equals("")) {
                            // The number input type allows no sign, so values are non-negative;
                            // more digits than an int holds fail the range check like any other
                            // value out of range.
                            int width = parseBox(inputWidth);
                            if (width >= finalInputWidhtMin && width <= finalInputWidthMax) {
                                if (!inputHeight.getText().toString().equals("")) {
                                    int height = parseBox(inputHeight);
                                    if (height >= finalInputHeightMin && height <= finalInputHeightMax) {
                                        // Width and height are used as the x and y of the centre.
                                        if (id == overlay.activity.getResources().getIdentifier("prt_custom_center", "id", overlay.activity.getPackageName())) {
                                            setRoiCenter(width, height);
                                        }

                                        return;
                                    } else {
                                        showInputError(id, inputHeight.getHint().toString());

                                        return;
                                    }
                                } else {
                                    showInputError(id, "請輸入 高度！！");
                                    return;
                                }
                            } else {
                                showInputError(id, inputWidth.getHint().toString());

                                return;
                            }
                        } else {
                            showInputError(id, "請輸入 寬度！！");
                        }
                    }
                })
                .setNeutralButton("Cancel", null).show();

        // Clearing FLAG_ALT_FOCUSABLE_IM lets the fields take the soft keyboard, and the input
        // mode asks for it to be shown as soon as the dialog opens.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /** The box's number, or -1, below every range, when it holds more digits than an int. */
    private static int parseBox(EditText box) {
        try {
            return Integer.parseInt(box.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Retry reopens the input dialog for the same item with empty fields; Cancel ends the input.
     */
    public void showInputError(final int id, String errorMessage) {
        new AlertDialog.Builder(overlay.activity)
                .setTitle(" 輸入錯誤")
                .setMessage(errorMessage)
                .setNegativeButton("重新輸入", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showCoordinateInput(id);
                    }
                }).setNeutralButton("Cancel", null).show();
    }

    /**
     * Runs every raised request step in a fixed order, so several can act on the same frame. It
     * then records, measures the colour areas and builds the info text for init().
     */
    @Override
    public void processFrame(Mat image) {
        // Empty frames are dropped before any step, so the request flags and the info text wait
        // for the next real frame.
        if (image == null || image.cols() == 0 || image.rows() == 0) {
            return;
        }

        if (screenAdjustRequested.get()) {
            screenAdjust(image);
        }

        if (dynamicAdjustRequested.get()) {
            dynamicScreenAdjust(image);
        }

        if (checkCenterRequested.get()) {
            checkCenter(image);
        }

        if (temperatureRequested.get()) {
            checkTemperature(image);
        }

        if (dirtyBeforeRequested.get()) {
            checkDirtyBefore(image);
        }

        if (dirtyAfterRequested.get()) {
            checkDirtyAfter(image);
        }

        if (usedStripRequested.get()) {
            checkUsedStrip(image);
        }

        if (barCodeRequested.get()) {
            checkBarCode(image);
        }

        if (testImageRequested.get()) {
            loadTestImage();
        }

        if (lhCircleRequested.get()) {
            lhCircle(image);
        }

        if (newPhoneCenterRequested.get()) {
            newPhoneCenter();
        }

        if (screenAdjustLhRequested.get()) {
            screenAdjustLH();
        }

        if (lhValueRequested.get()) {
            lhGetValue(image);
        }

        if (fingerRequested.get()) {
            checkFinger(image);
        }

        // Channel logs take rgbValues, measured on the previous frame. Markers take the green mean
        // of their region in this frame's image.
        if (recording) {
            if (KernelSettings.cameraController.settings != null && KernelSettings.cameraController.settings.rgbValues != null) {
                channelR.append((float) KernelSettings.cameraController.settings.rgbValues[0]);
                channelG.append((float) KernelSettings.cameraController.settings.rgbValues[1]);
                channelB.append((float) KernelSettings.cameraController.settings.rgbValues[2]);

                for (Marker marker : KernelHelper.params.layout.markers) {
                    marker.append((float) ColorMeter.meanColor(marker.region, image)[1]);
                }

                // Every tenth recorded frame is also saved as an image
                if (recordCount % 10 == 0) {
                    String fileName = String.format("Tag_%02d-%04d", KernelSettings.tagCount, tagIndex);
                    FileStorage.saveImageAsync(image.clone(), KernelHelper.params.rootPath, fileName);
                    tagIndex++;
                }

                recordCount++;
            }
        }

        // The battery state is read on every frame and shown through powerStatus and
        // batteryPercent.
        KernelHelper.readBattery(overlay.activity);
        screenBrightness = (int) (overlay.activity.getWindow().getAttributes().screenBrightness * 100.0f);

        if (KernelSettings.cameraController.settings != null) {

            // rgbValues is refreshed only after all request handlers have run. So screenAdjust,
            // dynamicScreenAdjust and screenAdjustLH always work on the mean measured on the
            // previous frame. It comes from dropRect of settings.image, not from image.
            KernelSettings.cameraController.settings.rgbValues = ColorMeter.meanColorClone(KernelHelper.params.dropRect, KernelSettings.cameraController.settings.image, false);

            rgbText = String.format("RGB=%03d,%03d,%03d", (int) KernelSettings.cameraController.settings.rgbValues[0],
                    (int) KernelSettings.cameraController.settings.rgbValues[1],
                    (int) KernelSettings.cameraController.settings.rgbValues[2]);

            // The ROI means come from the same settings.image and are shown by init().
            for (int i = 0; i < roiCount(); i++) {
                roiValues[i] = ColorMeter.meanColor(roiRects[i], KernelSettings.cameraController.settings.image);
                roiRgbValues[i] = String.format("RGB=%03d,%03d,%03d", (int) roiValues[i][0], (int) roiValues[i][1],
                        (int) roiValues[i][2]);
            }

        }

        powerStatus = KernelHelper.isCharging ? "充電" : "電力";

        // awbAeText is concatenated into the pattern itself, between the second line and the 反應區設定
        // values.
        infoText = String.format("%s, %s, %s, %s, %s, %s, FPS:%1.1f, TAG:%03d\n"
                        + "%s:%d, 亮度:%03d, PTS:(%3d,%3d)\n"+awbAeText + "反應區設定 R : %1.3f, G : %1.3f B : %1.3f",
                statusMessage, statusLines[0], statusLines[1], statusLines[2], statusLines[3], statusLines[4],
                KernelSettings.cameraSettings.fps,
                KernelSettings.tagCount,
                powerStatus, KernelHelper.batteryPercent, screenBrightness,
                touchX, touchY,
                lightR, lightG, lightB
        );

        // Signals init() that the strings are ready; it will copy them and clear this flag.
        uiUpdateRequested.set(true);
    }

    // Any channel above 250 counts as overexposed; every fifth such frame dims the light board
    protected boolean isExposureOk(double[] meanRgb) {
        if (stableCount == -1) {
            stableCount = 0;
        }

        double R = meanRgb[0];
        double G = meanRgb[1];
        double B = meanRgb[2];
        boolean ok = true;

        if (R > 250 || G > 250 || B > 250) {
            // The post-increment dims on overexposed frames 1, 6, 11 and so on (counts 0, 5, 10),
            // so the board steps down by a factor of 0.8 in linear light and then gives the camera
            // time to settle.
            if (stableCount++ % 5 == 0) {
                applyGamma(0.8f);
            }

            ok = false;
        }

        return ok;
    }

    /**
     * Builds a narrow target range in which red maps to 230 and green and blue keep their ratio to
     * red. Example: a mean of (230, 115, 46) gives the range {229, 231, 114, 116, 45, 47}.
     */
    protected void updateColorRange(
            double[] meanRgb) {
        double r = meanRgb[0];
        double g = meanRgb[1];
        double b = meanRgb[2];

        // The scale factor is rounded to float precision before it multiplies g and b.
        double temp = (float) (230 / r);

        int green = (int) Math.round((temp * g));
        int blue = (int) Math.round((temp * b));

        colorRange = new int[]{229, 231, green - 1, green + 1, blue - 1, blue + 1};
    }


    @Override
    public void stop() {
    }

    @Override
    public void release() {
    }
}
