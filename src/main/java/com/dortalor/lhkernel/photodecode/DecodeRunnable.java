/*
 * Runs one extraction task on a pool thread and reports its outcome through setState. It records
 * the running thread, reports state 0, which PhotoTask maps to running, and then calls extract.
 * Every exit path reports complete when the features' ready flag is set and failed otherwise, then
 * detaches the thread and clears the interrupt flag. These paths are an interrupt before extract,
 * an interrupt after it, a thrown error and a normal end.
 */
package com.dortalor.lhkernel.photodecode;

import android.util.Log;

/**
 * This class decodes photo and rec its region statics
 */
public class DecodeRunnable implements Runnable {
    final Callback task;

    interface Callback {
        void attachThread(Thread thread);

        boolean extract();

        FrameFeatures getFeatures();

        void setState(int state);
    }

    DecodeRunnable(Callback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.attachThread(Thread.currentThread());
        try {
            task.setState(0);
            // An interrupt before extract skips the work; a freshly set-up task has ready false,
            // so it is reported failed and recycled.
            if (Thread.interrupted()) {
                if (task.getFeatures().ready.get()) {
                    task.setState(KernelThreadManager.TASK_COMPLETE);
                } else {
                    task.setState(KernelThreadManager.TASK_FAILED);
                    Log.e("PhotoDecodeRunnable", "Download failed in PhotoDecodeRunnable");
                }
                task.attachThread(null);
                Thread.interrupted();
                return;
            }

            // The boolean result is ignored; success is read from the features' ready flag
            // instead.
            task.extract();
            if (Thread.interrupted()) {
                if (task.getFeatures().ready.get()) {
                    task.setState(KernelThreadManager.TASK_COMPLETE);
                } else {
                    task.setState(KernelThreadManager.TASK_FAILED);
                    Log.e("PhotoDecodeRunnable", "Download failed in PhotoDecodeRunnable");
                }
                task.attachThread(null);
                Thread.interrupted();
                return;
            }

        } catch (Throwable t) {
            if (task.getFeatures().ready.get()) {
                task.setState(KernelThreadManager.TASK_COMPLETE);
            } else {
                task.setState(KernelThreadManager.TASK_FAILED);
                Log.e("PhotoDecodeRunnable", "Download failed in PhotoDecodeRunnable");
            }
            task.attachThread(null);
            Thread.interrupted();
            // The error is rethrown after reporting, so the executor still sees it.
            throw t;
        }

        if (task.getFeatures().ready.get()) {
            task.setState(KernelThreadManager.TASK_COMPLETE);
        } else {
            task.setState(KernelThreadManager.TASK_FAILED);
            Log.e("PhotoDecodeRunnable", "Download failed in PhotoDecodeRunnable");
        }
        task.attachThread(null);
        Thread.interrupted();
    }
}
