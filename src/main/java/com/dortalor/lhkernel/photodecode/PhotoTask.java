package com.dortalor.lhkernel.photodecode;

import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.frame.listener.FrameListener;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * This class handles a calculate task, if the task is dispatched, then the task is ready to run on a separate thread.
 */
public class PhotoTask implements DecodeRunnable.Callback {
    Runnable getTask() {
        return decodeTask;
    }

    /**
     * Static and shared by all tasks. It is assigned both here and in setup, and setWorkerThread
     * locks on it.
     */
    private static KernelThreadManager manager;
    private Runnable decodeTask;
    private byte[] data;
    private Mat mat;
    private FrameFeatures features;
    private Thread thread;
    private int index;
    private FrameListener callback;

    // Creates the runnable that runs this task on the pool
    PhotoTask() {
        decodeTask = new DecodeRunnable(this);
        manager = KernelThreadManager.getInstance();
    }
    @Override
    public FrameFeatures getFeatures() {
        return features;
    }
    /**
     * Maps runnable results to task states. TASK_COMPLETE becomes STATE_DOWNLOADED and TASK_FAILED
     * becomes STATE_FAILED. Any other value, including 0, becomes STATE_READY, which the manager
     * ignores.
     */
    @Override
    public void setState(int state) {

        switch (state) {
            case KernelThreadManager.TASK_FAILED: { // Telling the manager that
                // the current thread failed.
                state = PhotoTask.STATE_FAILED;
                break;
            }
            case KernelThreadManager.TASK_COMPLETE: {
                // Telling the manager that
                // the current thread completed.
                state = PhotoTask.STATE_DOWNLOADED;
                break;
            }
            default: {
                // Any other state is reported as running.
                state = STATE_READY;
            }
        }

        // Sends the state to the image manager for handling
        dispatch(state);
    }

    /**
     * Prepares this task for a new frame. The parameters include the frame
     * buffer, its index and the listener to notify.
     * <p>
     * The parameters is synchronized with the PhotoManager.
     *
     * @param imgManager An instance of the calling object
     * @param buffer The raw YUV frame buffer
     */
    void setup(KernelThreadManager imgManager, final byte[] buffer, final int index, FrameListener callback) {
        manager = imgManager;
        data = buffer;
        this.index = index;
        this.callback = callback;
        // A new FrameFeatures per frame, so a recycled task never reports the previous frame's
        // ready flag or stats.
        features = new FrameFeatures(index);
    }

    @Override
    public void attachThread(Thread thread) {
        setWorkerThread(thread);
    }

    /**
     * Reports the current status to the manager
     *
     * @param state The current task status
     */
    void dispatch(int state) {
        manager.dispatch(this, state);
    }

    // Records the thread running this task
    public void setWorkerThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }

    // A callback implementation method in DecodeRunnable
    @Override
    public boolean extract() {
        return features.extractFeatures(decodeImage());
    }

    /**
     * Nulling mat matters because decodeImage returns any cached mat. Without it the next frame
     * would get this frame's image.
     */
    void release() {
        if (null != mat) {
            mat.release();
            mat = null;
        }
        data = null;
    }

    /**
     * Decodes once and caches the result; later calls, including extract on the worker, return the
     * same Mat. Returns null when there is no buffer.
     */
    public Mat decodeImage() {
        if (mat != null) {
            return mat;
        }

        if (null == data) {
            return null;
        }

        // The YUV 4:2:0 layout is width*height luma bytes followed by half as many chroma bytes,
        // hence 1.5x the rows. For example, 1280x720 gives 1080 rows of 1280.
        Mat yuv = Mat.zeros((int) (KernelHelper.params.previewHeight * 3.0f / 2.0f), (int) KernelHelper.params.previewWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        mat = new Mat();
        // Camera API level 1 delivers NV21 and other levels deliver I420.
        Imgproc.cvtColor(yuv, mat,
                KernelSettings.cameraApiLevel == 1 ? Imgproc.COLOR_YUV2RGB_NV21 : Imgproc.COLOR_YUV2RGB_I420);

        if(KernelSettings.cameraApiLevel == 1) {
            // scale and center-crop the frame to 1280x720
            Mat reverse = null, resize = null;
            // Scales so the frame covers 1280x720, then center-crops the excess. For 640x480: temp
            // = 960, so it is resized to 1280x960 and rows 120 to 839 are kept.
            if (!(KernelHelper.params.previewHeight == 720.0f && KernelHelper.params.previewWidth == 1280.0f)) {
                Size size;
                resize = new Mat();
                int temp = (int) (KernelHelper.params.previewHeight * 1280f / KernelHelper.params.previewWidth);
                if (temp >= 720) {
                    // AndrodoidCamera1 直接修改宽为 1280，高度等比缩放
                    size = new Size(1280, temp);
                    Imgproc.resize(mat, resize, size);

                    mat.release();
                    mat = resize.clone();
                    Rect roi = new Rect(0, (temp - 720) / 2, 1280, 720);
                    reverse = (new Mat(mat, roi));
                } else {
                    // AndrodoidCamera1 直接修改高为 720，宽度等比缩放
                    temp = (int) (KernelHelper.params.previewWidth * 720f / KernelHelper.params.previewHeight);
                    // This branch handles frames wider than 16:9. For 2560x1080: temp = 1706, so
                    // it is resized to 1706x720 and the crop starts at x = 213.
                    size = new Size(temp, 720);
                    Imgproc.resize(mat, resize, size);

                    mat.release();
                    mat = resize.clone();
                    Rect roi = new Rect((temp - 1280) / 2, 0, 1280, 720);
                    reverse = (new Mat(mat, roi));
                }

                // The ROI Mat is a view into the resized data. Cloning gives mat its own pixels
                // before resize and reverse are released below.
                Mat cropped = reverse.clone();
                mat.release();
                mat = cropped;
            }

            if (null != resize) {
                resize.release();
            }

            if (null != reverse) {
                reverse.release();
            }
        }

        yuv.release();
        if(KernelSettings.flipEnabled) {
            // A flip code of -1 flips both axes, which turns the image 180 degrees.
            Core.flip(mat, mat, -1);
        }
        return mat;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the listener notified with the extracted features
     *
     * @return the frame listener, or null
     */
    public FrameListener getCallback() {
        return callback;
    }

    /**
     * Ignored by the manager
     */
    static final int STATE_STOPPED = 1;

    /**
     * The task is submitted to the pool when dispatched with this state
     */
    static final int STATE_DECODED = 2;

    /**
     * The task is running
     */
    static final int STATE_READY = 3;
    /**
     * Extraction complete, the results are delivered
     */
    static final int STATE_DOWNLOADED = 4;

    /**
     * Extraction failed, the task is recycled
     */
    static final int STATE_FAILED = -1;
}
