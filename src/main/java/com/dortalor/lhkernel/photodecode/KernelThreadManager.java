/*
 * A single static instance runs frame-extraction tasks on a fixed pool sized to the CPU count and
 * handles their states on the main thread. decodeAsync takes a recycled PhotoTask from resultQueue
 * or makes a new one, sets it up and submits it. Workers report through dispatch as Handler
 * messages: downloaded tasks are delivered and failed ones recycled. deliver pushes the stats and
 * the image into the camera controller's settings and feeds the frame processor while the settings
 * are not valid. It then calls the listener and recycles the task.
 */
package com.dortalor.lhkernel.photodecode;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dortalor.lhkernel.frame.listener.FrameListener;
import com.dortalor.lhkernel.camera.KernelSettings;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A managing class controlling photo tasks state.
 */
public class KernelThreadManager {
    static final int TASK_COMPLETE = 1;
    static final int TASK_FAILED = -1;
    private static int noState = -1, cpuCount;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static KernelThreadManager instance;
    static {
        // cpuCount is assigned before the instance is built because the constructor reads it for
        // the pool size.
        cpuCount = Runtime.getRuntime().availableProcessors();
        instance = new KernelThreadManager();
    }

    private final BlockingQueue<Runnable> taskQueue;
    private final Queue<PhotoTask> resultQueue;
    private final ThreadPoolExecutor executor;

    private KernelThreadManager() {
        taskQueue = new LinkedBlockingQueue<>();
        resultQueue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in line
        // instead of adding threads.
        executor = new ThreadPoolExecutor(cpuCount, cpuCount, 1, keepAliveUnit, taskQueue);
        // handles task states on the main thread
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                PhotoTask task = (PhotoTask) inputMessage.obj;
                int state = inputMessage.what;
                // States other than failed and downloaded need no action here; state 0 from
                // DecodeRunnable arrives as STATE_READY and is ignored.
                switch (state) {
                    // each case handles a different state for a task
                    case PhotoTask.STATE_FAILED:
                        recycle(task);
                        break;
                    case PhotoTask.STATE_STOPPED:
                    case PhotoTask.STATE_DECODED:
                    case PhotoTask.STATE_READY:
                        break;
                    case PhotoTask.STATE_DOWNLOADED:
                        deliver(task);
                        break;
                    default:
                        // Otherwise, calls the super method
                        super.handleMessage(inputMessage);
                }
            }
        };
    }

    private Handler handler;

    public static PhotoTask decodeAsync(byte[] data, int index, FrameListener frameListener) {
        PhotoTask downloadTask = instance.resultQueue.poll();
        if (null == downloadTask) {
            downloadTask = new PhotoTask();
        }

        downloadTask.setup(instance, data, index, frameListener);
        // Both branches end up on the pool: a non-null image is decoded now, on the caller's
        // thread, and cached for the worker, while a null image goes through dispatch, which also
        // executes the task and later fails it.
        if (null != downloadTask.decodeImage()) {
            instance.executor.execute(downloadTask.getTask());
        } else {
            instance.dispatch(downloadTask, PhotoTask.STATE_DECODED);
        }
        return downloadTask;
    }

    public static KernelThreadManager getInstance() {
        return instance;
    }

    // Runs on the UI thread
    void deliver(PhotoTask task) {
        Log.d("KernelThreadManager", "idx: " + task.getIndex());
        if ((null != KernelSettings.cameraController) ) {
            KernelSettings.cameraController.settings.setRgbValues(task.getFeatures().rectStats);
            // decodeImage returns the cached Mat, so the settings, the processor and the listener
            // share one Mat that recycle releases after onFrame returns.
            KernelSettings.cameraController.settings.image = task.decodeImage();
            if (null != KernelSettings.cameraController.frameProcessor && !KernelSettings.cameraController.settings.valid ) {
                KernelSettings.cameraController.frameProcessor.processFrame(KernelSettings.cameraController.settings.image);
            }
        }

        if (task.getCallback() != null) {
            task.getCallback().onFrame(task.getFeatures(), task.decodeImage());
        }
        recycle(task);
    }

    /**
     * Posts the state of a task to the UI thread
     *
     * @param state The state
     */
    @SuppressLint("HandlerLeak")
    public void dispatch(PhotoTask task, int state) {
        // Dispatching STATE_DECODED also submits the task to the pool before the message is
        // posted.
        if (PhotoTask.STATE_DECODED == state) {
            executor.execute(task.getTask());
        }

        Message completeMessage = handler.obtainMessage(state, task);
        completeMessage.sendToTarget();
    }


    /**
     * Recycle a decodeTask by releasing its frame data and putting it back in the queue so
     * that it can be
     * reused.
     *
     * @param task The decodeTask to recycle
     */
    void recycle(PhotoTask task) {
        // Frees the Mat and the frame data before pooling; the features are kept until the next
        // setup replaces them.
        task.release();
        resultQueue.offer(task);
    }
}
