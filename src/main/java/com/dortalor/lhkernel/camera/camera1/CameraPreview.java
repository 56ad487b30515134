/*
 * Runs a camera preview on a TextureView with the legacy android.hardware.Camera API and passes
 * each preview frame to onFrame. onSizeChanged drives setup once per preview: it sets previewing,
 * opens camera index 1, picks a preview size in chooseSize, applies the rotation transform in
 * onSizeSelected, and 500 ms later calls startPreviewDelayed, which configures the parameters and
 * starts the frames. If size selection or preview start fails, a toast is shown, the shared
 * KernelSettings.cameraController is closed and cleared, and the activity finishes. closeCamera
 * clears previewing, which lets the next onSizeChanged run setup again.
 */
package com.dortalor.lhkernel.camera.camera1;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraController;
import com.dortalor.lhkernel.objs.AutoFitTextureView;

import java.io.IOException;

public class CameraPreview extends CameraController {
    private static final String TAG = "CameraPreview";
    public String label = "";
    public Size previewSize;

    public Size surfaceSize;

    /**
     * Any message, whatever its content, clears busy and locks auto exposure on the shared
     * parameters. startPreview leaves exposure unlocked, so the lock only takes effect once a
     * message arrives. The no-argument Handler constructor binds it to the looper of the thread
     * that constructs this object.
     */
    Handler autoExposureHandler = new Handler() {
        public void handleMessage(Message msg) {
            busy.set(false);
            parameters.setAutoExposureLock(true);
            camera.setParameters(parameters);
        }
    };

    private TextureView textureView;

    /**
     * Shared by chooseSize, startPreview and autoExposureHandler. It stays null until
     * openFrontCamera succeeds, and startPreview replaces it with the camera's current values.
     */
    Camera.Parameters parameters;

    Camera camera;

    /**
     * Starts at -1, so the first updateFrameRate call divides by nearly the whole epoch time and
     * reports a rate close to zero.
     */
    private long lastFpsTime = -1;

    /**
     * This listener is attached only inside chooseSize, so its callbacks arrive only after one
     * setup pass has run.
     */
    protected TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The previewing guard stops a second setup pass when the surface becomes available
            // again while the camera is already running.
            if (!previewing) {
                onSizeChanged(width, height);
            }
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            onSizeSelected(width, height);
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public CameraPreview(Activity activity, AutoFitTextureView view, String label, boolean fullScreen) {
        this.activity = activity;
        textureView = view;
        enabled = fullScreen;
        this.label = label;
    }

    @Override
    public void openCamera() {

    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onFrame from a released
            // camera. Clearing previewing afterwards lets onSizeChanged open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * If openFrontCamera failed, parameters is null and the catch below shows a toast, closes and
     * clears the shared controller, then finishes the activity.
     */
    private void chooseSize(int width, int height) {
        try {
            // Converts the driver's sizes to android.util.Size for
            // Camera1Controller.pickPreviewSize, which matches them against the surfaceSize stored
            // by onSizeChanged.
            Size[] sizemap = new Size[parameters.getSupportedPreviewSizes().size()];
            for (int i = 0; i < parameters.getSupportedPreviewSizes().size(); i++) {
                sizemap[i] = new Size(parameters.getSupportedPreviewSizes().get(i).width, parameters.getSupportedPreviewSizes().get(i).height);
            }
            previewSize = Camera1Controller.pickPreviewSize(sizemap, surfaceSize);
            if (textureView != null) {
                textureView.setSurfaceTextureListener(surfaceListener);
                // The preview size is given in landscape terms, so in portrait its sides are
                // swapped for the view's aspect ratio; for example, 1280x720 becomes 720:1280.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((AutoFitTextureView) textureView).setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    ((AutoFitTextureView) textureView).setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
            }
        } catch (NullPointerException e) {
            Toast.makeText(activity, activity.getString(R.string.ana_oops_contain_move), Toast.LENGTH_LONG).show();
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            activity.finish();
        }
    }

    private void startPreview() {
        if (camera != null) {
            // Parameters are read again so the settings below start from the open camera's current
            // state.
            parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            camera.setDisplayOrientation(90);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setZoom(KernelSettings.cameraSettings.zoomStep);
            parameters.setAutoWhiteBalanceLock(false);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
            // Exposure starts unlocked; autoExposureHandler locks it later.
            parameters.setAutoExposureLock(false);
            camera.setParameters(parameters);
            try {
                if (textureView != null)
                    camera.setPreviewTexture(textureView.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Read back after setParameters and setPreviewTexture, so the logs show the values the
            // driver actually kept.
            parameters = camera.getParameters();

            Log.i(TAG, "最终设置:PreviewSize--With = " + parameters.getPreviewSize().width + "Height = " + parameters.getPreviewSize().height);
            Log.i(TAG, "最终设置:PictureSize--With = " + parameters.getPictureSize().width + "Height = " + parameters.getPictureSize().height);
            Log.i(TAG, "最终设置:iso = " + parameters.get("iso"));
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames that arrive after closeCamera has cleared previewing are dropped.
                    if (!previewing) {
                        return;
                    }
                    // cameraId is passed and then incremented, so it counts frames from 0 since
                    // onSizeChanged last reset it.
                    CameraPreview.this.onFrame(data, cameraId);
                    cameraId++;
                    // Only a full-screen preview (enabled set from the constructor) refreshes the
                    // overlay and measures the frame rate.
                    if (enabled) {
                        if (KernelSettings.cameraController != null) {
                            KernelSettings.cameraController.requestUiRefresh();
                            updateFrameRate();
                        }
                    }
                }
            });
            camera.startPreview();
        }
    }

    @Override
    public void onSessionConfigured(CameraCaptureSession session, int rotation) {

    }

    @Override
    public void onSizeSelected(int width, int height) {
        // Without a chosen previewSize there is nothing to fit, so the current transform is left
        // as it is.
        if (textureView == null || previewSize == null) return;
        if (activity == null) return;
        //获取预览View的旋转角度。根据旋转角度不同做对应的处理
        //预览的角度是0的时候，是充满显示即可
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF dstRect = new RectF(0, 0, width, height);
        // The buffer rectangle uses height as its width because the display orientation is fixed
        // at 90 degrees.
        RectF previewRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = dstRect.centerX();
        float centerY = dstRect.centerY();
        //只有1和3时需要处理，其他时候显示为充满的填充。不需要处理
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            //需要变成预览的宽高一样。进行下面的转换
            previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
            //进行适配转换。
            matrix.setRectToRect(dstRect, previewRect, Matrix.ScaleToFit.FILL);
            // The scale makes the preview cover the view; for example, a 1920x1080 view with a
            // 1280x720 preview gives max(1080/720, 1920/1280) = 1.5. ROTATION_90 is 1 and
            // ROTATION_270 is 3, so the rotation below is -90 or 90 degrees.
            float scale = Math.max(
                    (float) height / previewSize.getHeight(),
                    (float) width / previewSize.getWidth());
            //进行缩放
            matrix.postScale(scale, scale, centerX, centerY);
            //进行旋转
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        // For rotations 0 and 180 the identity matrix is set, which clears any earlier transform.
        if (textureView != null)
            textureView.setTransform(matrix);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (activity == null || activity.isFinishing()) return;
        if (previewing) {
            return;
        }
        // Set before the camera opens, so surface callbacks during setup do not start a second
        // pass.
        previewing = true;
        surfaceSize = new Size(width, height);
        openFrontCamera();
        chooseSize(width, height);
        onSizeSelected(width, height);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPreviewDelayed();
            }
        }, 500);
        // Reset after the post but before the delayed start runs, so the first frame delivered is
        // numbered 0.
        cameraId = 0;
    }

    public void openFrontCamera() {
        try {
            // If opening fails, camera and parameters keep their earlier values, which are null on
            // first use or after closeCamera. The null handling in chooseSize and the null check
            // in startPreview then take effect.
            camera = Camera.open(1);
            camera.setDisplayOrientation(90);
            Log.d(TAG, "setPreviewDisplay");
            parameters = camera.getParameters();
        } catch (Exception e) {
            Log.d(TAG, "fail");
            return;
        }
    }

    public void startPreviewDelayed() {
        try {
            startPreview();
        } catch (Exception ex) {
            // Any preview failure shows a toast, closes and clears the shared controller, and
            // finishes the activity.
            Toast.makeText(activity, activity.getString(R.string.connect_us_hint), Toast.LENGTH_LONG).show();
            if (KernelSettings.cameraController != null) {
                KernelSettings.cameraController.closeOverlay();
                KernelSettings.cameraController = null;
            }
            activity.finish();
            ex.printStackTrace();
        }

    }

    protected float updateFrameRate() {

        long ts = System.currentTimeMillis();
        // Intervals of 10 ms or less leave both the rate and lastFpsTime unchanged, so the next
        // measurement spans from the last update. Frames 33 ms apart give 1000/33 ≈ 30.3 fps, and
        // the highest rate it can report is 1000/11 ≈ 90.9.
        if (ts - lastFpsTime > 10) {

            KernelSettings.cameraSettings.measuredFps = 1000f / (ts - lastFpsTime);
            lastFpsTime = ts;
        }
        return KernelSettings.cameraSettings.measuredFps;
    }

}
