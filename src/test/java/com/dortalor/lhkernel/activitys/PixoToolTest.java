/*
 * Runs the kernel's engineering tool under Robolectric as an engineer would, with the test
 * supplying the phone. phoneAndTool() grants permissions and overlay rights, sets brightness,
 * battery and storage, and resets the kernel's static camera fields and params. It then starts
 * whichever launcher entry carries the pixo_tool_name label. Views are found by resource name
 * through view(), and settings are read back from pixo_setting.xml by stored(). Camera screens
 * receive synthetic NV21 frames through the shadow camera's preview callback in show() and
 * showUntil(), which reach the camera through the static KernelSettings.cameraController, so that
 * field is cleared before each test.
 */
package com.dortalor.lhkernel.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortalor.lh.Phone;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.objs.FileStorage;
import com.dortalor.lhkernel.utils.KernelConstants;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.lhkernel.utils.KernelParams;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The kernel's engineering tool as an engineer runs it: started from its own launcher entry, its
 * switches, setting and measurement panels, the camera in its three modes, the position screen and
 * the results list. The test plays the phone's part: a front camera whose preview frames are made
 * from pictures of a strip, a battery and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PixoToolTest {
    private Application app;
    private Activity tool;

    @Before
    public void phoneAndTool() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granting both up front lets the tool start without asking; the permission test denies
        // them again for its own activities.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        Phone.setUp(false);
        Phone.measuringCamera();
        // 80% and discharging get past the battery checks; the measurement test later switches to
        // charging and drops to 29% to reach the refusals.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // This block count leaves enough free space; the measurement test registers 25600 blocks
        // to trigger the low-space refusal.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // These static fields outlive a single test, so they are reset here; otherwise show() and
        // showUntil() could reach a camera controller left over from an earlier test.
        KernelSettings.cameraController = null;
        KernelSettings.previewRenderer = null;
        KernelHelper.params = new KernelParams();

        // Queries this package's launcher entries and starts the one whose label matches
        // pixo_tool_name, so the tool is opened through the same entry an engineer taps.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (app.getString(com.dortalor.lh.R.string.pixo_tool_name).contentEquals(entry.loadLabel(app.getPackageManager()))) {
                launcher.setClassName(app, entry.activityInfo.name);
                tool = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher)
                        .setup().get();
            }
        }
        // Runs whatever the tool posted to the main looper while it was being set up.
        idle();
    }

    @Test
    public void launcherOpensTheToolAndItsSwitchesChangeTheSettingsFile() throws Exception {
        // The launcher entry resolves to PixoSettingActivity, and its start button is visible
        // while the hack switch is off.
        assertTrue(tool instanceof PixoSettingActivity);
        assertTrue(view(tool, "btn_start_lh").isShown());
        // Turns flip, pass, filter and hack on in turn; hack, flip and pass are written to the
        // Control section as True.
        for (String name : new String[] {"swit_flip_flag", "swit_pass_flag", "swit_filter_flag", "swit_hack_flag"}) {
            view(tool, name).performClick();
            idle();
        }
        assertEquals("True True True", stored("Control", "Hack") + " " + stored("Control", "Flip") + " " + stored("Control", "Pass"));
        // The filter switch is kept in memory only.
        assertTrue(KernelSettings.pausedFlag);
        assertTrue(view(tool, "btn_restore").isShown());

        // Turning hack off again writes False and shows the start button once more.
        view(tool, "swit_hack_flag").performClick();
        idle();
        assertEquals("False", stored("Control", "Hack"));
        assertTrue(view(tool, "btn_start_lh").isShown());
    }

    @Test
    public void toolAsksStorageCameraThenOverlayAndClosesWhenOneIsDenied() {
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE", camera = "android.permission.CAMERA";
        shadowOf(app).denyPermissions(storage, camera);
        ShadowSettings.setCanDrawOverlays(false);
        // A fresh activity asks for storage first, then for camera after the storage answer, then
        // starts the overlay settings for a result; with everything allowed it stays open.
        PixoSettingActivity asking = Robolectric.buildActivity(PixoSettingActivity.class).setup().get();
        assertEquals(storage, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // The request codes passed here, 1 for storage and 2 for camera, are the ones the answers
        // are dispatched with.
        answer(asking, 1, storage, true);
        assertEquals(camera, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        answer(asking, 2, camera, true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(asking).getNextStartedActivityForResult().intent.getAction());
        assertFalse(asking.isFinishing());

        // With camera denied, the answer to request 2 makes this activity finish.
        shadowOf(app).denyPermissions(camera);
        PixoSettingActivity denied = Robolectric.buildActivity(PixoSettingActivity.class).setup().get();
        answer(denied, 2, camera, false);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void settingPanelsLoadAndSaveClearTheTagsAndRestoreOpensTheCalibrationCamera() throws Exception {
        // Turning hack on shows the setting panels, filled from the settings file.
        view(tool, "swit_hack_flag").performClick();
        idle();
        assertEquals(stored("ScreenLight", "W"), text(tool, "box_board_w"));
        assertEquals(stored("Calibration", "Rmax"), text(tool, "box_r_max"));
        ((EditText) view(tool, "box_gamma_r")).setText("2.2");
        ((EditText) view(tool, "box_board_w")).setText("300");
        ((EditText) view(tool, "box_val_iso")).setText("200");
        ((EditText) view(tool, "box_r_min")).setText("70");
        // With the gamma switch on, restore writes Gamma as 2.2 followed by further
        // comma-separated values, sets PostGamma to True, saves the typed boxes, and starts the
        // calibration camera in mode 0.
        view(tool, "swit_gamma_flag").performClick();
        view(tool, "btn_restore").performClick();
        assertTrue(stored("Control", "Gamma").startsWith("2.2,"));
        assertEquals("True", stored("Control", "PostGamma"));
        assertEquals("300 200 70", stored("ScreenLight", "W") + " " + stored("Camera", "ISO") + " " + stored("Calibration", "Rmin"));
        Intent calibration = shadowOf(tool).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), calibration.getComponent().getClassName());
        // -9 is only the default returned when the extra is absent, so a missing mode fails this
        // check.
        assertEquals(0, calibration.getIntExtra("mode", -9));

        // A tag folder holding a result file is created so that clearing has something to remove.
        File tags = new File(app.getExternalFilesDir(null), "Tags/Tags-tag1");
        assertTrue(tags.mkdirs() && new File(tags, "result.txt").createNewFile());
        // Only the second code deletes the folder; afterwards the Tag setting is 0 and the clear
        // button reads TAG:0.
        for (String code : new String[] {"1111", "1234"}) {
            view(tool, "btn_clear").performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's custom view holds a container whose first child holds the EditText as
            // its own first child.
            EditText input = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
            input.setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(code.equals("1234"), !tags.exists());
        }
        assertEquals("0", stored("PixoSetting", "Tag"));
        assertEquals("TAG:0", text(tool, "btn_clear"));
    }

    @Test
    public void measurementPanelShowsTheVersionsRefusesOnBatteryAndSpaceAndOpensTheFlows() throws Exception {
        String versions = text(tool, "textview_kernel_version_show");
        // Reads the first line of the kernel version asset, relative to the working directory, and
        // expects the text after its colon to appear in the shown versions.
        String kernelLine = new String(Files.readAllBytes(new File("src/main/assets/pixo/Kernel_Version.txt").toPath())).split("\n")[0];
        assertTrue(versions.contains("kernel 版本：" + kernelLine.split(":")[1]));
        assertTrue(versions.contains(LHJni.LHGetVersion("Version", "Value")));

        // Each refusal is set up with exactly one failing condition: storage is cut for the first
        // and restored before the next, then charging, then 29%, just under the 30% floor in the
        // message.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
        assertRefused("btn_lh_value_info", "容量不足，請檢查手機，並且維持大於200M的容量！");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        assertRefused("btn_start_lh", "Phone is charging.");
        battery(29, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertRefused("btn_start_no_support", "Low battery(< 30%).");
        // With the battery still at 29%, turning the pass switch on lets the start button through,
        // and it opens the camera in mode -1.
        view(tool, "swit_pass_flag").performClick();
        assertEquals(-1, started("btn_start_lh", CameraActivity.class).getIntExtra("mode", -9));

        // The remaining buttons open the position screen, the results list and the camera in mode
        // 1.
        started("btn_start_no_support", PositionActivity.class);
        started("btn_lh_value_info", LHValueInfo.class);
        assertEquals(1, started("btn_start_board_setting", CameraActivity.class).getIntExtra("mode", -9));
    }

    @Test
    public void calibrationCameraAdjustsTheScreenLightAndRunsItsChecksOnFrames() throws Exception {
        view(tool, "swit_hack_flag").performClick();
        idle();
        view(tool, "btn_restore").performClick();
        // Builds the calibration camera from the intent restore started; a second of looper time
        // lets it open the camera and set KernelSettings.cameraController.
        Robolectric.buildActivity(CameraActivity.class, shadowOf(tool).getNextStartedActivity()).setup();
        idleFor(1);
        View screen = KernelSettings.cameraController.cameraView;
        TextView info = (TextView) view(screen, "txt_info_text");
        // A grey-40 frame with a strip whose test line has share 0.7, and a plain grey-30 frame
        // with no strip.
        byte[] strip = frame(40, 0.7), dark = frame(30, -1);

        // Too bright for the light board: it dims each frame until the camera sees 79..81.
        float before = Float.parseFloat(stored("ScreenLight", "SR"));
        menu(screen, "ixg_screen_adjust");
        // Two bright grey-200 frames start the dimming; grey-80 frames then fall inside 79..81 and
        // finish it.
        show(frame(200, -1));
        show(frame(200, -1));
        assertTrue(showUntil(frame(80, -1), () -> info.getText().toString().contains("methodScreenAdjust -- finish")));
        assertEquals(before - 0.05f, Float.parseFloat(stored("ScreenLight", "SR")), 0.001f);

        // Each row gives a menu item, the picture to show and a pattern the info text must
        // contain; for the strip drawn around (640,360), the centre pattern accepts x 630..649 and
        // y 350..369.
        String[][] checks = {
                {"ixg_check_center", "strip", "methodChekCenter, Center=\\(6[34]\\d,3[56]\\d\\)"},
                {"ixg_temperature", "strip", "Temperature=\\(\\d+\\)"},
                {"ixg_dirty_after", "strip", "螢幕無髒污"},
                {"ixg_check_used_strip", "dark", "試片異常"},
                {"ixg_get_bar_code", "strip", "barCode: \\d\\d"},
                {"ixg_lh_value", "strip", "methodLHGetValue -- Real Status:2"},
                {"ixg_finger", "dark", "methodCheckFinger - finish:true"}};
        for (String[] check : checks) {
            menu(screen, check[0]);
            byte[] picture = check[1].equals("strip") ? strip : dark;
            // (?s) lets the pattern match across the lines of the info text.
            boolean shown = showUntil(picture, () -> info.getText().toString().matches("(?s).*" + check[2] + ".*"));
            assertTrue(check[0] + ": " + info.getText(), shown);
        }
        File tags = new File(app.getExternalFilesDir(null), "Tags");
        // The frame of a valid bar code (a CodeNo of raw pixo_test) is kept.
        assertTrue(Files.walk(tags.toPath()).anyMatch(path -> path.endsWith("_CheckBarCode.jpg")));
        // Only folders holding a result.txt count as recordings, and exactly one should exist,
        // recording realStatus 2.
        File[] recordings = tags.listFiles((dir, name) -> new File(dir, name + "/result.txt").exists());
        assertEquals(1, recordings.length);
        assertTrue(new String(Files.readAllBytes(new File(recordings[0], "result.txt").toPath())).contains("\"realStatus\":2"));
    }

    @Test
    public void lhFlowGivesItsValueAndTheFingerFlowLeadsToThePositionScreen() throws Exception {
        // started() waits for the button's intent, and the camera is built from it as a controller
        // so it can be torn down after the flow.
        ActivityController<CameraActivity> lh = Robolectric.buildActivity(CameraActivity.class, started("btn_start_lh", CameraActivity.class)).setup();
        idleFor(1);
        View screen = KernelSettings.cameraController.cameraView;
        byte[] strip = frame(40, 0.7);
        // 25 strip frames and then 4 s of looper time bring up the close button.
        for (int i = 0; i < 25; i++) {
            show(strip);
        }
        idleFor(4);
        View close = screen.findViewWithTag("close_movie"), next = screen.findViewWithTag("stage_next");
        assertTrue(close.isShown());
        close.performClick();
        // Strip frames keep coming until the next-stage button shows, and then until the value
        // dialog is showing.
        assertTrue(showUntil(strip, next::isShown));
        next.performClick();
        assertTrue(showUntil(strip, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog value = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Real Status : 2", ((TextView) value.findViewById(android.R.id.message)).getText().toString());
        value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lh.get().isFinishing());
        // After teardown, exactly one session folder should exist, with a product-named file that
        // mentions G_RATIO_V.
        lh.pause().stop().destroy();
        File[] sessions = new File(app.getExternalFilesDir(null), KernelConstants.logTag).listFiles();
        assertEquals(1, sessions.length);
        assertTrue(new String(Files.readAllBytes(new File(sessions[0], Build.PRODUCT + ".txt").toPath())).contains("G_RATIO_V"));

        // Finger flow: dark frames are shown until the camera finishes, after which it has started
        // the position screen.
        Activity finger = Robolectric.buildActivity(CameraActivity.class, started("btn_start_board_setting", CameraActivity.class)).setup().get();
        idleFor(1);
        assertTrue(showUntil(frame(30, -1), finger::isFinishing));
        Intent position = shadowOf(finger).getNextStartedActivity();
        PositionActivity board = Robolectric.buildActivity(PositionActivity.class, position).setup().get();
        // A press at (100,10) and a move to (120,10) 50 ms later on the overlay should show the
        // board image and a Fix: line.
        board.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        board.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 10, 0));
        assertTrue(view(board, "touch_img_board").isShown());
        assertTrue(text(board, "touch_text_info").contains("Fix:"));
    }

    @Test
    public void resultsListShowsTheSessionFoldersOpensOneAndDeletesOne() throws Exception {
        // Two measurements, each storing its session folder and info file as the kernel does.
        for (String ratio : new String[] {"0.7", "1.2"}) {
            // Each round sets up the error state in measure mode and writes a product file under
            // params.rootPath; the 1.1 s sleep puts the two sessions at different seconds, the
            // finest unit shown in the titles.
            KernelHelper.ErrorState.init(tool, KernelConstants.ApplicationMode.ApplicationMode_Measure_app);
            FileStorage.writeProductFile("Kernel v1.0\nG_RATIO_V:" + ratio + "\n", KernelHelper.params.rootPath);
            Thread.sleep(1100);
        }
        LHValueInfo results = Robolectric.buildActivity(LHValueInfo.class, started("btn_lh_value_info", LHValueInfo.class)).setup().get();
        ListView list = (ListView) view(results, "listview_result");
        assertEquals(2, list.getCount());
        // The first title reads like "1 : 2000-01-01 12:00:00 (1)".
        assertTrue(((TextView) view(list.getChildAt(0), "item_title")).getText().toString().matches("1 : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\(1\\)"));
        // Clicking the first item shows its file, which is the 0.7 session.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(text(results, "list_item_text_show").contains("G_RATIO_V:0.7"));

        // A confirmed long click on the second item removes it from the list and its folder from
        // disk.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals(1, new File(app.getExternalFilesDir(null), KernelConstants.logTag).list().length);
    }

    /** The system's answer to a permission request: the user allows or denies it. */
    private void answer(Activity asking, int code, String permission, boolean allowed) {
        // Granting before dispatch makes later permission checks agree with the answer being
        // delivered.
        if (allowed) {
            shadowOf(app).grantPermissions(permission);
        }
        // Delivers the result the way an activity receives permission answers, with 0 and -1 being
        // PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(asking).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {allowed ? 0 : -1}));
    }

    private void assertRefused(String button, String message) {
        // The tap must raise a dialog with exactly this message, and no activity may be started
        // afterwards.
        view(tool, button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertNull(shadowOf(tool).getNextStartedActivity());
    }

    /** The activity a panel button starts (some start it from a background thread). */
    private Intent started(String button, Class<? extends Activity> screen) throws Exception {
        view(tool, button).performClick();
        Intent next = null;
        // Up to 200 rounds of 5 ms plus a looper pass, about a second, to catch intents started
        // from a background thread.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(5);
            idle();
            next = shadowOf(tool).getNextStartedActivity();
        }
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private void menu(View screen, String item) {
        view(screen, "btn_menu").performClick();
        // Opens the screen's menu and runs the item found by resource name, just as tapping it
        // would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(app.getResources().getIdentifier(item, "id", app.getPackageName()), 0);
    }

    /**
     * A preview frame (NV21, 1280x720) of a picture: a plain grey background and, when testShare is
     * not negative, a strip across the middle with its control line and a test line of that share.
     */
    private static byte[] frame(int grey, double testShare) {
        // 720 rows by 1280 columns in 3 channels. The strip spans x 340..940 and y 330..390, the
        // control line x 700..712 and the test line x 560..572; the test line's middle channel is
        // 240 - 192 × share, so 0.7 gives 105.6.
        Mat picture = new Mat(720, 1280, CvType.CV_8UC3, new Scalar(grey, grey, grey));
        if (testShare >= 0) {
            Imgproc.rectangle(picture, new Point(340, 330), new Point(940, 390), new Scalar(240, 240, 240), -1);
            Imgproc.rectangle(picture, new Point(700, 330), new Point(712, 390), new Scalar(176, 48, 112), -1);
            Imgproc.rectangle(picture, new Point(560, 330), new Point(572, 390), new Scalar(200, 240 - 192 * testShare, 170), -1);
        }
        return Phone.nv21(picture);
    }

    /** The front camera delivers one preview frame; the kernel's threads get time to handle it. */
    private static void show(byte[] frame) throws Exception {
        // Reads the shadowed Camera from the controller's private camera field and fires its
        // preview callback; ten rounds of 3 ms sleep and a looper pass give the kernel's threads
        // time to post results.
        Camera camera = ReflectionHelpers.getField(KernelSettings.cameraController.cameraController, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(3);
            idle();
        }
    }

    private static boolean showUntil(byte[] frame, BooleanSupplier done) throws Exception {
        // Shows at most 80 frames, and stops early once the condition holds or the camera
        // controller has been cleared.
        for (int i = 0; i < 80 && !done.getAsBoolean() && KernelSettings.cameraController != null; i++) {
            show(frame);
        }
        return done.getAsBoolean();
    }

    private void battery(int level, int status) {
        // A sticky broadcast, so that receivers registered later still read the level (out of a
        // scale of 100) and the status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** A value in the settings file: the first key element inside the section element. */
    private String stored(String section, String key) throws Exception {
        // The first replaceAll keeps the text between the first opening section tag and the last
        // closing one; the second keeps the first key value inside it. If a tag is missing,
        // replaceAll matches nothing and returns its input unchanged.
        String file = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "pixo_setting.xml").toPath()));
        String part = file.replaceAll("(?s).*?<" + section + ">(.*)</" + section + ">.*", "$1");
        return part.replaceAll("(?s).*?<" + key + ">([^<]*)</" + key + ">.*", "$1");
    }

    private static View view(Activity activity, String id) {
        return view(activity.getWindow().getDecorView(), id);
    }

    private static View view(View root, String id) {
        // Resolves the id by name in this package; an unknown name gives 0 from getIdentifier.
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static void idle() {
        // Runs only what is already due on the main looper, whereas idleFor also moves the looper
        // clock forward so delayed posts fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
