package com.dortalor.lh.analysis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.record.MainRecordActivity;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The LH analysis as a user runs it: Start on the home screen, the finger check, the board
 * position, the measurement on camera frames, errors and the result screen. The test plays the
 * phone's part: a front camera whose preview frames are made from pictures of a strip.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisFlowTest {
    static {
        // OpenCV for the pictures the test's camera shows.
        System.loadLibrary("opencv_java");
    }

    private Application app;
    private Camera camera;
    private ActivityController<ProcessActivity> process;
    private long lastShown;

    /** The phone: permissions granted, a back camera listed, a front camera, a sound player. */
    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(true);
        Phone.measuringCamera();
    }

    @Test
    public void fingerOverTheLensFor5sLeadsToTheBoardPosition() throws Exception {
        ActivityController<FingerActivity> finger = startFromHome(FingerActivity.class);
        tap(KernelSettings.cameraController.cameraView.findViewById(R.id.finger_btn_next));
        byte[] covered = frame(new Scalar(150, 40, 30), -1, 0);
        long start = System.currentTimeMillis();
        while (!finger.get().isFinishing() && System.currentTimeMillis() - start < 12000) {
            show(covered);
        }
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(LHPositionActivity.class.getName(),
                shadowOf(finger.get()).getNextStartedActivity().getComponent().getClassName());
        finger.pause().stop().destroy();

        // No finger: after 15 s the hint dialog, whose button leaves the check.
        finger = open(FingerActivity.class, new Intent());
        tap(KernelSettings.cameraController.cameraView.findViewById(R.id.finger_btn_next));
        byte[] uncovered = frame(new Scalar(128, 128, 128), -1, 0);
        start = System.currentTimeMillis();
        while (!showing(R.id.custom_hint_finger_btn_confirm) && System.currentTimeMillis() - start < 22000) {
            show(uncovered);
        }
        assertTrue(System.currentTimeMillis() - start >= 15000);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_hint_finger_btn_confirm));
        assertTrue(finger.get().isFinishing());
    }

    @Test
    public void touchSetsTheBoardPositionThenTheMeasurementStarts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppPrefs.setTutorialProcessAgain(app, false);
        LHPositionActivity position = Robolectric.buildActivity(LHPositionActivity.class).setup().get();
        // The board lies 20 dp right of the light board's middle (W = 360 dp, density 1).
        position.touchOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        View next = position.findViewById(R.id.position_btn_next);
        assertTrue(next.isShown());
        tap(next);
        assertEquals("{\"x\":20,\"y\":0}", AppPrefs.getDeviceSupportBoardJson(app, ""));
        assertEquals(160, AppPrefs.getDeviceDensityDpi(app, 0));
        assertEquals(ProcessActivity.class.getName(),
                shadowOf(position).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stripFramesGiveAStoredHighResult() throws Exception {
        long start = System.currentTimeMillis();
        byte[] strip = frame(0.7, 0);
        Intent result = measure(strip);
        View check = KernelSettings.cameraController.cameraView.findViewById(R.id.lh_check);
        assertEquals(R.drawable.lh_green_check, shadowOf(check.getBackground()).getCreatedFromResId());
        assertEquals(2, new JSONObject(result.getStringExtra("jsonObj")).getInt("realStatus"));
        Robolectric.buildActivity(ResultActivity.class, result).setup();
        closeProcess(strip);
        JSONObject record = lastRecord();
        assertEquals(2, record.getInt("result"));
        assertTrue(record.getLong("createTime") >= start);
    }

    @Test
    public void noStripEndsInTheChecklistOtherErrorsInTheRetryDialog() throws Exception {
        boardPlaced();
        process = startFromHome(ProcessActivity.class);
        byte[] board = frame(-1, 0);
        assertNull(run(board, "close_hint_movie"));
        Intent result = run(board, null);
        assertEquals("LH_Error_Occur_Strip_Abnormal", result.getStringExtra("jsonObj"));
        ResultActivity error = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertTrue(error.isFinishing());
        closeProcess(board);
        ErrorExcludeActivity steps = Robolectric.buildActivity(ErrorExcludeActivity.class,
                shadowOf(error).getNextStartedActivity()).setup().get();
        tap(steps.findViewById(R.id.error_exclude_lay_btn_yes));
        assertTrue(steps.findViewById(R.id.error_exclude_lay_body_view_two).isShown());
        Thread.sleep(600);
        tap(steps.findViewById(R.id.error_exclude_lay_btn_no));

        // Measured again, the strip moves out of the box during the reading.
        process = open(ProcessActivity.class, shadowOf(steps).getNextStartedActivity());
        assertNull(run(frame(0.7, 0), "close_hint_movie"));
        assertNull(run(frame(0.7, 0), "stage_next"));
        result = run(frame(0.7, 120), null);
        assertEquals("LH_Error_Occur_Strip_Move", result.getStringExtra("jsonObj"));
        ResultActivity moved = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_analysis_oops_dialog_text_confirm));
        assertEquals(ProcessActivity.class.getName(),
                shadowOf(moved).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultScreenSharesOffersTheReminderAndOpensTheRecords() throws Exception {
        AppPrefs.setMyInfoEmail(app, "user@example.com");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, measure(frame(0.7, 0))).setup().get();
        assertEquals(app.getString(R.string.lh_result_high_middle),
                ((TextView) result.findViewById(R.id.result_text_result_title_two)).getText().toString());
        String time = new String(Files.readAllBytes(Paths.get(KernelHelper.ErrorState.timeFileDir, "time.txt")));
        assertEquals(lastRecord().getLong("createTime"), new JSONObject(time).getLong("time"), 1000);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = System.currentTimeMillis();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_high_alarm_dialog_text_agree));
        long at = app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime();
        assertEquals(now + 4 * 3600 * 1000L, at, 60000);

        Thread.sleep(600);
        tap(result.findViewById(R.id.result_lay_share_btn_normal));
        Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        Thread.sleep(600);
        tap(result.findViewById(R.id.result_btn_check_report));
        assertEquals(MainRecordActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject lastRecord() throws Exception {
        JSONArray records = JsonStorage.loadRecords("report");
        return records.getJSONObject(records.length() - 1);
    }

    /**
     * A measurement with the board placed and the tutorial seen: Start on the home screen, then
     * the hint closed and Next tapped once the strip is centred. Returns the result screen's intent.
     */
    private Intent measure(byte[] strip) throws Exception {
        boardPlaced();
        process = startFromHome(ProcessActivity.class);
        assertNull(run(strip, "close_hint_movie"));
        assertEquals("LH_Stage_One_Open_Center", KernelHelper.ErrorState.state);
        assertNull(run(strip, "stage_next"));
        assertEquals("LH_Stage_Two_Check_Location", KernelHelper.ErrorState.state);
        return run(strip, null);
    }

    private void boardPlaced() {
        AppPrefs.setDeviceSupportBoardJson(app, "{\"x\":20,\"y\":0}");
        AppPrefs.setDeviceDensityDpi(app, 160);
        AppPrefs.setTutorialProcessAgain(app, false);
    }

    /** Home screen, Start, then "start" in its dialog: the analysis screen it opens is started. */
    private <T extends Activity> ActivityController<T> startFromHome(Class<T> screen) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(home.findViewById(R.id.btn_start_kernel));
        Thread.sleep(600);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.custom_analysis_over_dialog_text_yes));
        Intent next;
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next.getComponent() == null || next.getComponent().getClassName().contains("Tutorial"));
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    /** Starts a camera screen; its front camera starts its preview half a second later. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        camera = ReflectionHelpers.getField(KernelSettings.cameraController.cameraController, "camera");
        return controller;
    }

    /** The measurement screen goes to the background; the kernel finishes it on the next frames. */
    private void closeProcess(byte[] frame) throws Exception {
        process.pause().stop();
        for (int i = 0; i < 4 && !process.get().isFinishing(); i++) {
            show(frame);
        }
        assertTrue(process.get().isFinishing());
        assertEquals("LH_Stage_Finish", KernelHelper.ErrorState.state);
        process.destroy();
    }

    /**
     * Shows the frame until the measurement opens the result screen (returns its intent), or
     * until the camera window's button with this tag appears once the kernel has started (taps
     * it, returns null).
     */
    private Intent run(byte[] frame, String button) throws Exception {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 30000) {
            show(frame);
            Intent result = shadowOf(process.get()).getNextStartedActivity();
            if (result != null) {
                return result;
            }
            View view = button == null ? null : KernelSettings.cameraController.cameraView.findViewWithTag(button);
            if (view != null && view.isShown() && !KernelHelper.ErrorState.state.equals("Ready")) {
                tap(view);
                return null;
            }
        }
        throw new AssertionError("no " + button + " and no result, stage " + KernelHelper.ErrorState.state);
    }

    /**
     * The camera's part: one preview frame, then the app's threads and main looper run. The app's
     * timers post on the main looper's (virtual) clock but count wall-clock seconds, so the
     * virtual clock runs at twice the wall clock: every wall-clock second is seen.
     */
    private void show(byte[] frame) throws InterruptedException {
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(15);
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2 * Math.min(now - lastShown, 250)));
            lastShown = now;
        }
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static boolean showing(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
    }

    /** A frame of the dark board, with a strip (ratio >= 0) moved dx to the right, or without. */
    static byte[] frame(double ratio, int dx) {
        return frame(new Scalar(40, 40, 40), ratio, dx);
    }

    /** The NV21 preview frame (1280x720) the front camera gives of this picture. */
    static byte[] frame(Scalar background, double ratio, int dx) {
        return Phone.nv21(picture(background, ratio, dx));
    }

    /**
     * An RGB picture (1280x720) of the given background; with ratio >= 0, a strip in the middle
     * (moved dx) with its control line toward +x and a test line that darkens green by ratio times
     * the control line's 80.
     */
    public static Mat picture(Scalar background, double ratio, int dx) {
        Mat rgb = new Mat(720, 1280, CvType.CV_8UC3, background);
        if (ratio >= 0) {
            Imgproc.rectangle(rgb, new Point(340 + dx, 320), new Point(940 + dx, 400), new Scalar(230, 230, 230), -1);
            Imgproc.rectangle(rgb, new Point(785 + dx, 320), new Point(795 + dx, 400), new Scalar(230, 150, 220), -1);
            Imgproc.rectangle(rgb, new Point(485 + dx, 320), new Point(495 + dx, 400), new Scalar(230, 230 - 80 * ratio, 220), -1);
        }
        return rgb;
    }
}
