package com.dortalor.lh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;

import com.dortalor.lhkernel.camera.KernelSettings;

import java.time.Duration;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The phone the home screen runs on, and the home screen started as the app starts it. */
public final class Phone {
    /** The runtime permissions the home screen asks for, in its order. */
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    private Phone() { }

    /** What a phone has: a brightness mode setting and a back camera; with granted, the home's permissions given. */
    public static void setUp(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        if (granted) {
            grant();
        }
    }

    /**
     * The measuring camera: a front camera with a 1280x720 preview and a sound player; the kernel
     * reads its settings and cameras anew, as in a new process.
     */
    public static void measuringCamera() {
        Camera front = Camera.open(1);
        shadowOf(front.getParameters()).addSupportedPreviewSize(1280, 720);
        front.release();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ReflectionHelpers.setStaticField(KernelSettings.class, "xmlDocument", null);
        ReflectionHelpers.setStaticField(KernelSettings.class, "xPath", null);
    }

    /** The NV21 preview frame (1280x720) the camera gives of an RGB picture of that size. */
    public static byte[] nv21(Mat picture) {
        Mat yuv = new Mat();
        Imgproc.cvtColor(picture, yuv, Imgproc.COLOR_RGB2YUV_I420);
        byte[] i420 = new byte[1280 * 720 * 3 / 2];
        yuv.get(0, 0, i420);
        byte[] nv21 = i420.clone();
        int luma = 1280 * 720, quarter = luma / 4;
        for (int i = 0; i < quarter; i++) {
            nv21[luma + 2 * i] = i420[luma + quarter + i];
            nv21[luma + 2 * i + 1] = i420[luma + i];
        }
        return nv21;
    }

    /** Waits until a server's answer is on its way to the screen, without handling it. */
    public static void answered() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    /** The user grants what the home screen asks for, the overlay included. */
    public static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The home screen started from the intent that opens it, once its first work has run. */
    public static ActivityController<MainActivity> home(Intent intent) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home;
    }
}
