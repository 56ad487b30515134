/*
 * Runs a Camera2 preview for the camera chosen in KernelSettings and repacks each YUV frame into
 * one byte array, which goes to the preview renderer or to KernelThreadManager.decodeAsync.
 * Start-up runs in this order: startBackgroundThread creates the handler, onSizeChanged builds the
 * outputs and opens the device, onOpened posts createPreviewSession 500 ms later, and onConfigured
 * applies the zoom crop and starts the repeating request. Later setting changes go through
 * onSessionConfigured with an action code, which edits the shared previewRequestBuilder and
 * resubmits it. If no session exists yet, the action waits in pendingAction until
 * onCaptureCompleted replays it. cameraOpenCloseLock orders opening against closeCamera, and
 * isCapturing gates frames and results.
 */
package com.dortalor.lhkernel.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.widget.Toast;

import com.dortalor.lh.R;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.camera.overlay.CameraController;
import com.dortalor.lhkernel.objs.AutoFitTextureView;
import com.dortalor.lhkernel.photodecode.KernelThreadManager;
import com.dortalor.lhkernel.utils.KernelHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 implementation of the camera controller.
 * Streams YUV preview frames to the kernel and applies the exposure and zoom settings.
 */
public class Camera2Controller extends CameraController {
    /**
     * Because this is true, the texture null check in createPreviewSession never throws the
     * AssertionError.
     */
    private static final boolean assertionsDisabled = true;
    private static final String TAG = "Camera2Controller";
    public final int targetFrameRate = 0x80000;
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    public Size previewSize;
    public Handler backgroundHandler2;
    public ImageReader imageReader;
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Only the value "YUV420" adds the ImageReader surface to the request and the session, so any
     * other value means no frames reach the listener.
     */
    public String outputFormat = "";
    /**
     * When true, a TextureView surface is added to the session and onSizeSelected applies its
     * transform. When false, each capture result asks the registered controller for a UI refresh
     * instead.
     */
    public boolean useTextureView = true;
    // Capture callback
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Calls onFirstFrame once per open: onOpened clears aeTriggered, and the first partial
        // result that carries an exposure time sets it again. A nonzero pendingLockState
        // suppresses this step.
        private void processProgress(CameraCaptureSession cameraCaptureSession, CaptureResult captureResult) {
            if (pendingLockState != 0)
                return;

            if (!aeTriggered && openStartTime > 0) {
                if (captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null) {
                    aeTriggered = true;
                    onFirstFrame(cameraCaptureSession, openStartTime);
                }
            }
        }

        // Ignored unless capturing. For each completed result, it publishes the AE and AWB states
        // as short text, replays any pending action, records ISO and filter density, and updates
        // the frame rate.
        @Override
        public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest request, TotalCaptureResult captureResult) {
            if (!isCapturing) {
                return;
            }
            // Current AWB state
            Integer awbState = captureResult.get(CaptureResult.CONTROL_AWB_STATE);
            // A result without an AWB state shows "xxx", and an unknown state value shows "???".
            // The AE block below follows the same scheme.
            String awbStr;
            if (awbState != null) {
                switch (awbState) {
                    case CaptureResult.CONTROL_AWB_STATE_INACTIVE:
                        awbStr = "inactive";
                        break;
                    case CaptureResult.CONTROL_AWB_STATE_SEARCHING:
                        awbStr = "search";
                        break;
                    case CaptureResult.CONTROL_AWB_STATE_CONVERGED:
                        awbStr = "converge";
                        break;
                    case CaptureResult.CONTROL_AWB_STATE_LOCKED:
                        awbStr = "lock";
                        break;
                    default:
                        awbStr = "???";
                        break;
                }
            } else
                awbStr = "xxx";
            KernelSettings.cameraSettings.awbStateText = awbStr;
            // Current AE state
            Integer aeState = captureResult.get(CaptureResult.CONTROL_AE_STATE);
            String aeStr;
            if (aeState != null) {
                switch (aeState) {
                    case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                        aeStr = "inactive";
                        break;
                    case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                        aeStr = "search";
                        break;
                    case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                        aeStr = "converge";
                        break;
                    case CaptureResult.CONTROL_AE_STATE_LOCKED:
                        aeStr = "lock";
                        break;
                    case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                        aeStr = "flash";
                        break;
                    case 5:
                        aeStr = "prepare";
                        break;
                    default:
                        aeStr = "???";
                        break;
                }
            } else
                aeStr = "xxx";
            KernelSettings.cameraSettings.aeStateText = aeStr;
            try {
                // Replays the action stored while no session existed. With pendingAction at
                // ACTION_CANCEL this returns at once, so most frames pass through it without
                // effect.
                if (isCapturing)
                    onSessionConfigured(cameraCaptureSession, pendingAction);

                // resultIso receives the sensor sensitivity (ISO) and lensFilterDensity the lens filter
                // density reported for this frame.
                KernelSettings.cameraSettings.resultIso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
                Log.d(TAG, "ISO : " + KernelSettings.cameraSettings.resultIso);
                KernelSettings.cameraSettings.lensFilterDensity = captureResult.get(CaptureResult.LENS_FILTER_DENSITY);
                Log.d(TAG, "EV : " + KernelSettings.cameraSettings.lensFilterDensity);

                // This runs once per completed capture result while capturing, so the measured
                // rate follows results, not ImageReader frames.
                updateFps();

                // In non-texture mode every completed result calls requestUiRefresh on the registered
                // controller.
                if (!useTextureView && KernelSettings.cameraController != null) KernelSettings.cameraController.requestUiRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureResult captureResult) {
            processProgress(cameraCaptureSession, captureResult);
        }
    };
    /**
     * Every callback releases the permit that onSizeChanged took with tryAcquire, so closeCamera
     * can later acquire it. Disconnect and error also clear cameraDevice and isCapturing.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;
            isCapturing = false;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Controller.this.cameraDevice = null;
            isCapturing = false;

            // close this activity
            if (activity2 != null) {
                activity2.finish();
            }
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // openStartTime is handed to onFirstFrame, and resetting aeTriggered lets that hook
            // fire again for this open.
            openStartTime = System.currentTimeMillis();
            aeTriggered = false;
            cameraOpenCloseLock.release();
            Camera2Controller.this.cameraDevice = cameraDevice;
            // A Handler made without a looper binds to the thread delivering onOpened, which is
            // the one behind backgroundHandler2, so createPreviewSession runs there after 500 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    {
                        try {
                            createPreviewSession();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity2, activity2.getString(R.string.ana_oops_contain_move), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, 500);
        }
    };
    /**
     * Turns each ImageReader frame into a planar buffer holding all Y bytes, then U, then V, with
     * row padding and chroma interleaving removed. acquireLatestImage drops any older queued
     * frames.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            if (Camera2Controller.this.imageReader == null)
                return;
            // Frames that arrive before onSizeChanged or after closeCamera are dropped here, which
            // leaves their images in the reader's queue for acquireLatestImage to discard.
            if (!isCapturing)
                return;// discard data
            Image image = Camera2Controller.this.imageReader.acquireLatestImage();
            if (image == null)
                return;
            Log.d("get value", "onImageAvailable start");

            int width = image.getWidth();
            int height = image.getHeight();

            // Get actual data
            Image.Plane[] planes = image.getPlanes();

            // Packed YUV output
            byte[] yuvBytes = new byte[image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
            // rowData is sized from the luma row stride and is reused for the strided copy of the
            // chroma planes.
            byte[] rowData = new byte[planes[0].getRowStride()];

            int destOffset = 0;
            // Plane 0 is copied at full size. The two chroma planes are copied at half width and
            // half height, and destOffset keeps advancing so the planes end up back to back.
            for (int i = 0; i < planes.length; i++) {
                ByteBuffer buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                int w = (i == 0) ? width : width / 2;
                int h = (i == 0) ? height : height / 2;
                for (int row = 0; row < h; row++) {
                    // Integer division makes this 12/8 = 1, so only pixelStride 1 takes the direct
                    // copy. Interleaved chroma with pixelStride 2 takes the per-pixel path below.
                    int bytesPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
                    if (pixelStride == bytesPerPixel) {
                        // Copies w bytes and then skips the rowStride - w padding bytes. The skip
                        // is left out on the last row because the buffer may end there.
                        int length = w * bytesPerPixel;
                        buffer.get(yuvBytes, destOffset, length);

                        // Advance buffer the remainder of the row stride, unless on the last row.
                        if (h - row != 1)
                            buffer.position(buffer.position() + rowStride - length);
                        destOffset += length;
                    } else {

                        // On the last row only read the width of the image minus the pixel stride
                        // plus one.
                        if (h - row == 1)
                            buffer.get(rowData, 0, width - pixelStride + 1);
                        else
                            buffer.get(rowData, 0, rowStride);

                        // Takes every pixelStride-th byte, so indices 0, 2, 4 and so on are
                        // gathered into contiguous chroma samples.
                        for (int col = 0; col < w; col++)
                            yuvBytes[destOffset++] = rowData[col * pixelStride];
                    }
                }
            }
            // Nothing is sent unless a controller is registered. A renderer gets frames only once
            // sessionStarted is set, and without a renderer each frame goes to decodeAsync with
            // sensorOrientation.
            if(KernelSettings.cameraController != null) {
                if (KernelSettings.cameraController.sessionStarted && KernelSettings.previewRenderer != null)
                    KernelSettings.previewRenderer.processFrame(yuvBytes);
                if (KernelSettings.previewRenderer == null)
                    KernelThreadManager.decodeAsync(yuvBytes, sensorOrientation, null);
            }
            // Closing hands the buffer back to the reader, which configureOutputs limits to 5
            // images at once.
            image.close();
            Log.d("get value", "onImageAvailable end--mainLine");
        }

    };
    /**
     * Time of the last frame-rate sample in milliseconds. onSizeChanged sets it just before
     * opening the camera.
     */
    private long lastFrameTime = -1;
    private long frameInterval = 1;
    private Activity activity2;
    private HandlerThread backgroundThread2;

    /**
     * A single permit. onSizeChanged takes it before openCamera and the device callbacks return
     * it, so closeCamera blocks while an open is still in progress.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * onSizeChanged sets this flag so the camera starts only once. Disconnect, error and
     * closeCamera clear it, and while it is false frames and capture results are ignored.
     */
    private boolean isCapturing;
    private int pendingLockState = 0;
    private long openStartTime;
    private boolean aeTriggered = false;
    private AutoFitTextureView textureView;
    /**
     * Target crop width and height in active-array pixels. applyZoomCrop computes them and the
     * ACTION_ZOOM case reads them.
     */
    public int [] zoomOffset = new int[]{0,0};
    /**
     * Fields of view in radians, filled by computeFieldOfView.
     */
    float horizontalFov;
    float verticalFov;
    List<Surface> surfaceList;

    /**
     * Only stores the references. Nothing opens until onSizeChanged runs.
     */
    public Camera2Controller(Activity activity2, AutoFitTextureView textureView2, String oformat, boolean texturemode) {
        this.activity2 = activity2;
        textureView = textureView2;
        outputFormat = oformat;
        useTextureView = texturemode;
    }

    /**
     * For each front-facing camera it computes FOV = 2*atan(sensor size / (2 * first focal
     * length)), and the last such camera in the ID list sets the fields. For example, a 4.8 mm
     * width with a 4.0 mm focal length gives 2*atan(0.6) ≈ 1.08 rad, about 61.9 degrees.
     */
    private void computeFieldOfView(CameraManager cameraManager) {
        try
        {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cid : cameraIds)
            {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
                int facing =characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    float[] maxFocus = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    Rect contentRect= characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);//this is the digital zoom

                    // Physical dimensions of the sensor, in millimeters, returned as (width, height)
                    SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                    float physicalWidth = physicalSize.getWidth();
                    float physicalHeight = physicalSize.getHeight();

                    horizontalFov = (float) (2*Math.atan(physicalWidth/(2*maxFocus[0])));
                    verticalFov = (float) (2*Math.atan(physicalHeight/(2*maxFocus[0])));
                    Log.d("length",":"+ physicalWidth/2/(Math.tan(0.6294)));

                }
            }
        }catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a YUV_420_888 reader at cameraSettings.previewSize with at most 5 images, whose
     * listener runs on backgroundHandler2. It also picks the TextureView preview size and sets the
     * view's aspect ratio from it.
     */
    private void configureOutputs(int width, int height) {
        try {
            Size previewSize2 = KernelSettings.cameraSettings.previewSize;
            imageReader = ImageReader.newInstance(previewSize2.getWidth(), previewSize2.getHeight(), ImageFormat.YUV_420_888, 5);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler2);
            previewSize = Camera2Util.chooseOptimalSize(KernelSettings.cameraSettings.streamConfigMap.getOutputSizes(SurfaceTexture.class), width, height, previewSize2);
            if (useTextureView) {
                // Configuration orientation 2 is landscape, so width and height are passed as they
                // are there and swapped in portrait.
                if (activity2.getResources().getConfiguration().orientation == 2)
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
            }
        } catch (NullPointerException e) {
            // A missing setting ends up here. The reader is closed and set to null, which makes
            // onSizeChanged return before it opens the camera.
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            new Camera2Util.CameraUnsupportedDialog().show(activity2.getFragmentManager(), "dialog");
        }
    }

    /*
     * Creates the preview request and the capture session for the image reader
     * and, in texture mode, the texture view.
     */
    private void createPreviewSession() {
        // Requires cameraDevice from onOpened, imageReader from configureOutputs, and, in texture
        // mode, previewSize. The request targets and the session outputs are added under the same
        // conditions, so every request target is part of the session.
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (outputFormat.equals("YUV420"))
            {
                previewRequestBuilder.addTarget(imageReader.getSurface());
            }
            surfaceList = new ArrayList<>();
            if (outputFormat.equals("YUV420"))surfaceList.add(imageReader.getSurface());
            if (useTextureView) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                if (!assertionsDisabled && texture == null) {
                    throw new AssertionError();
                } else {
                    texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    Surface surface = new Surface(texture);
                    previewRequestBuilder.addTarget(surface);
                    surfaceList.add(surface);
                }
            }
            // With a null handler the session callbacks run on the calling thread's looper, which
            // is the background thread that ran the delayed post.
            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onActive(CameraCaptureSession cameraCaptureSession) {
                    // The device may have closed while the session was being set up, and in that
                    // case the session is not kept.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = cameraCaptureSession;

                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    if (activity2 != null) {
                        Toast.makeText(activity2, "Failed", 0).show();
                    }
                }

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = cameraCaptureSession;
                    // applyZoomCrop already submits a repeating request through ACTION_ZOOM, and
                    // this call submits the final request once more.
                    try {
                        applyZoomCrop();
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler2);
                    } catch (Exception e) {
                        // Fall back to the old camera API
                        e.printStackTrace();
                        // Any failure here switches KernelSettings to camera API 1 and saves
                        // "CamAPI" as "1", then releases the camera and finishes the activity.
                        KernelSettings.cameraApiLevel = 1;
                        KernelSettings.setControlString("CamAPI", "1");
                        closeCamera();
                        activity2.finish();
                    }
                }

            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public Range<Integer> getSensitivityRange() {
        return KernelSettings.cameraSettings.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    /**
     * Runs the start-up steps in order: outputs, then the view transform, then the device open.
     * Once the first call sets isCapturing, later calls return at the guard.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        if (activity2 != null) {
            if (activity2.isFinishing() || isCapturing) {
                return;// boot up only once
            }
            isCapturing = true;

            configureOutputs(width, height);
            if (imageReader == null)
                return;
            onSizeSelected(width, height);
            try {
                // Waits up to 1 s for the permit. On a timeout no permit is held, so the
                // RuntimeException is thrown without a release.
                if (cameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                    // Start time for the fps measurement
                    lastFrameTime = System.currentTimeMillis();
                    KernelSettings.cameraSettings.cameraManager.openCamera(KernelSettings.cameraSettings.cameraId, deviceStateCallback, backgroundHandler2);
                } else {
                    String timeoutErr = "Time out waiting to lock camera opening.";
                    throw new RuntimeException(timeoutErr);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // openCamera failed, so no device callback will return the permit, and it is
                // released here.
                cameraOpenCloseLock.release();
                if(KernelSettings.previewRenderer != null) {
                    KernelHelper.ErrorState.errorCode = "Error_Occur_Phone_Abnormal_Camera_A";
                    KernelSettings.previewRenderer.sendStatus(KernelHelper.ErrorState.errorCode);
                }
            } catch (InterruptedException e2) {
                if(KernelSettings.previewRenderer != null) {
                    KernelHelper.ErrorState.errorCode = "Error_Occur_Phone_Abnormal_Camera_A";
                    KernelSettings.previewRenderer.sendStatus(KernelHelper.ErrorState.errorCode);
                }
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e2);
            }
        }
    }

    /**
     * Applies one action code to previewRequestBuilder and resubmits it on the session. A null
     * session only stores the code for onCaptureCompleted to replay.
     */
    @Override
    public void onSessionConfigured(CameraCaptureSession session, int action) {
        if (session == null) {
            pendingAction = action;
            return;
        }
        // Codes without a case, 5 included, reach default and only resubmit the request.
        // ACTION_CANCEL returns before both the resubmit and the reset.
        switch (action) {
            default:
                break;
            case ACTION_CANCEL:
                return;
            case ACTION_ISO: { // The ISO parameter configuration
                previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, KernelSettings.cameraSettings.isoValue);
                Log.d(TAG, "ios=" + KernelSettings.cameraSettings.isoValue);
                break;
            }
            case ACTION_AE_LOCK_ON: {   // Lock auto exposure
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                Log.d(TAG, "CONTROL_AE_LOCK=true");
                break;
            }
            case ACTION_AE_LOCK_OFF: {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                Log.d(TAG, "CONTROL_AE_LOCK=false");
                break;
            }
            case ACTION_AE_LOCK_TOGGLE: {
                // Reads the lock flag currently in the builder and flips it, so two toggles
                // restore the original state.
                if (previewRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                } else {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }
                break;
            }
            case ACTION_EXPOSURE_COMPENSATION: {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, KernelSettings.cameraSettings.exposureCompensation);
                Log.d(TAG, "valECV=" + KernelSettings.cameraSettings.exposureCompensation);
                break;
            }
            case ACTION_ZOOM: { // Crop to the zoom region
                // maxZoom is truncated to an int, and zoomStep is clamped to 0 .. maxZoom - 1. A
                // maximum digital zoom of 4.0 allows 0 to 3.
                int maxZoom = KernelSettings.cameraSettings.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
                if (KernelSettings.cameraSettings.zoomStep < 0) {
                    KernelSettings.cameraSettings.zoomStep = 0;
                } else if (maxZoom <= KernelSettings.cameraSettings.zoomStep) {
                    KernelSettings.cameraSettings.zoomStep = maxZoom - 1;
                }
                // The crop width becomes zoomOffset[0], centred by dw on each side; zoomStep is
                // only clamped. For example, a 4000x3000 region with offsets 2000x1500 gives
                // dw=1000 and dh=750, so the crop is (1000,750)-(3000,2250). Since left and top
                // are set outright, the result is centred only when the region starts at the
                // origin.
                Rect cropRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                Log.d("LHZOOM",""+ cropRect);
                Log.d("TESTVIEW","H:" + horizontalFov + "/V:" + verticalFov);
                if(cropRect != null) {

                    int dw = (cropRect.width() - zoomOffset[0]) / 2;
                    int dh = (cropRect.height() - zoomOffset[1]) / 2;

                    cropRect.left = dw;
                    cropRect.right -= dw;

                    cropRect.top = dh;
                    cropRect.bottom -= dh;

                    previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
                }
                break;
            }
            case ACTION_EXPOSURE_TIME: { // Exposure time, given in ms
                // exposureTimeMs is in milliseconds and the sensor takes nanoseconds, so 33.3 ms
                // becomes 33300000 ns. An out-of-range value leaves the request unchanged, and
                // exposureTimeMs takes the builder's current exposure time value.
                long exposureNs = Math.round(KernelSettings.cameraSettings.exposureTimeMs * 1000000.0);
                // The range is in nanoseconds, the same unit as exposureNs.
                Range expRange = KernelSettings.cameraSettings.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                if (((Long) expRange.getLower()) <= exposureNs && exposureNs <= ((Long) expRange.getUpper())) {
                    previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs);
                } else {
                    Log.v(TAG, "fail to set exposure(" + KernelSettings.cameraSettings.exposureTimeMs + "ms)");
                    Long currentNs = previewRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
                    if (currentNs != null)
                        KernelSettings.cameraSettings.exposureTimeMs = currentNs / 1000000.0f;
                }
                break;
            }

        }
        // Edits to the builder take effect only in a newly built request, so every action except
        // cancel resubmits it.
        if (action != ACTION_CANCEL) {
            try {
                session.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler2);
            } catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
        }
        // Clearing the pending action makes the per-frame replay in onCaptureCompleted do nothing
        // until a new action is stored.
        pendingAction = ACTION_CANCEL;
    }

    /**
     * Called once the first exposure data arrives after the camera was opened.
     */
    public void onFirstFrame(CameraCaptureSession captureSession, long openStartTime) {

    }

    // Updates the frame rate from the time since the last frame
    protected float updateFps() {
        long time = System.currentTimeMillis();
        // Gaps of 10 ms or less are skipped, which caps the result at 100 fps and avoids a
        // division by zero. A 33 ms gap gives 1000 / 33 = 30.3 fps, stored in measuredFps.
        if (time - lastFrameTime > 10) {
            KernelSettings.cameraSettings.measuredFps = 1000.0f / (time - lastFrameTime);
            // lastFrameTime advances only when a sample is taken, so frames 10 ms apart or less
            // fold into the next measured gap.
            lastFrameTime = time;
        }
        return KernelSettings.cameraSettings.measuredFps;
    }

    // Sets the texture view transform for the view size and the display rotation.
    @Override
    public void onSizeSelected(int width, int height) {
        if (textureView != null && previewSize != null) {
            if (activity2 == null) {
                return;
            }
            // Only rotations 1 and 3, Surface.ROTATION_90 and ROTATION_270, build a transform. Any
            // other rotation sets an identity matrix, which clears an earlier transform.
            int rotation = (activity2.getWindowManager().getDefaultDisplay()).getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0.0f, 0.0f, (float) width, (float) height);
            // The buffer rect uses the preview height as its width, matching the preview when the
            // view is rotated.
            RectF bufferRect = new RectF(0.0f, 0.0f, (float) previewSize.getHeight(), (float) previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (1 == rotation || 3 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // The scale is the larger ratio, so the preview covers the view. For example, a
                // 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280) = 1.5.
                float scale = Math.max(((float) height) / ((float) previewSize.getHeight()), ((float) width) / ((float) previewSize.getWidth()));
                matrix.postScale(scale, scale, centerX, centerY);
                // Rotation 1 gives -90 degrees and rotation 3 gives +90 degrees.
                matrix.postRotate((float) ((rotation - 2) * 90), centerX, centerY);

            }
            if (useTextureView)
                textureView.setTransform(matrix);
        }
    }

    /**
     * Despite its name, it opens nothing. It reapplies fixed controls to an existing builder and
     * session: CONTROL_MODE 1 is auto, antibanding and stabilisation are off, and AWB and AF come
     * from the settings. Both previewRequestBuilder and captureSession must already be set.
     */
    @Override
    public void openCamera() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, 1);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE , CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, KernelSettings.cameraSettings.awbMode);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, KernelSettings.cameraSettings.afMode);
        previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler2);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeCamera() {
        try {
            // Clearing this first makes the image listener and the capture callback drop anything
            // that arrives during teardown.
            isCapturing = false;
            // Waits for the permit so teardown cannot overlap an open whose device callback has
            // not yet arrived.
            cameraOpenCloseLock.acquire();
            // The session is stopped and closed before the device, and the reader is closed last,
            // after nothing can write to its surface.
            if (captureSession != null) {
                captureSession.stopRepeating();
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } catch (CameraAccessException e2) {
            e2.printStackTrace();
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    @Override
    public void startBackgroundThread() {
        backgroundThread2 = new HandlerThread("CameraBackground");
        backgroundThread2.start();
        backgroundHandler2 = new Handler(backgroundThread2.getLooper());
    }

    @Override
    public void stopBackgroundThread() {
        if (backgroundThread2 == null) {
            return;
        }
        // quitSafely lets already-queued messages run, and join waits for them. The fields are
        // cleared only if the join completes.
        backgroundThread2.quitSafely();
        try {
            backgroundThread2.join();
            backgroundThread2 = null;
            backgroundHandler2 = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets zoomOffset from the builder's crop region and then applies it through ACTION_ZOOM. If
     * viewRatio is above 1 and the front-camera FOV in degrees is within inViewRange, the offset
     * is the crop divided by viewRatio, for example 4000x3000 with ratio 2 gives 2000x1500.
     * Otherwise the offset is the full region, which leaves the crop unchanged.
     */
    public void applyZoomCrop(){
        applyPreviewSettings();
        Rect cropRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if(cropRect != null) {

            CameraManager cm = (CameraManager)activity2.getSystemService(Context.CAMERA_SERVICE);

            // The FOV fields are refreshed here before they are compared in degrees below.
            computeFieldOfView(cm);
            // Field of view converted from radians to degrees
            if((KernelSettings.cameraSettings.viewRatio() > 1) &&
                    (KernelSettings.cameraSettings.inViewRange(horizontalFov * 57.2958f, verticalFov * 57.2958f))) {
                zoomOffset[0] = (int) (cropRect.width() * (1 / KernelSettings.cameraSettings.viewRatio()));
                zoomOffset[1] = (int) (cropRect.height() * (1 / KernelSettings.cameraSettings.viewRatio()));
            }else{
                zoomOffset[0] = cropRect.width();
                zoomOffset[1] = cropRect.height();
            }
            KernelSettings.setCameraString("LOCK/H",String.valueOf(zoomOffset[0]));
            KernelSettings.setCameraString("LOCK/W",String.valueOf(zoomOffset[1]));
        }
        // This also submits the repeating request, since captureSession has just been set by
        // onConfigured.
        onSessionConfigured(captureSession, ACTION_ZOOM);
        KernelSettings.cameraSettings.isoRange = getSensitivityRange();
    }

    /**
     * Sets the same fixed controls as openCamera, without resubmitting the request. With
     * hackEnabled it also sets the AE mode from the settings and picks a target frame-rate range.
     */
    public void applyPreviewSettings(){
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, 1);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE , CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, KernelSettings.cameraSettings.awbMode);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, KernelSettings.cameraSettings.afMode);
        previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        // Only with hackEnabled does the AE mode come from aeMode; otherwise the template's AE
        // mode stays.
        if(KernelSettings.hackEnabled) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, KernelSettings.cameraSettings.aeMode);
            Range fpsRange[] = (Range[]) KernelSettings.cameraSettings.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // Takes the first advertised range that contains targetFps and returns there. For
            // example, targetFps 30 with ranges [15,15], [15,30] and [30,30] picks [15,30]. If no
            // range matches, the template's range stays.
            for (int i = 0; i < fpsRange.length; i++) {
                int max = (Integer) fpsRange[i].getUpper();
                int min = (Integer) fpsRange[i].getLower();
                if ((min <= KernelSettings.cameraSettings.targetFps) && (KernelSettings.cameraSettings.targetFps <= max)) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange[i]);
                    Log.v(TAG, "set frame rate to [" + min + "," + max + "]");
                    return;
                }
            }
        }
    }

    // Actions handled by onSessionConfigured
    public final int ACTION_CANCEL = -1;
    public final int ACTION_ISO = 1;
    public final int ACTION_AE_LOCK_ON = 2;
    public final int ACTION_AE_LOCK_OFF = 3;
    public final int ACTION_AE_LOCK_TOGGLE = 4;
    public final int ACTION_EXPOSURE_COMPENSATION = 6;
    public final int ACTION_ZOOM = 7;
    public final int ACTION_EXPOSURE_TIME = 8;
    /**
     * The action waiting for a session, replayed on each completed capture result. It is
     * ACTION_CANCEL when nothing is pending.
     */
    public int pendingAction = ACTION_CANCEL;
    public float zoomLevel = 0.0f;
    /**
     * Passed with every frame to decodeAsync when no preview renderer is set.
     */
    int sensorOrientation;
}
