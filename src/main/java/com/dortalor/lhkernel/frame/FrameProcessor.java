/*
 * Numbers incoming camera frames and hands each non-null one, with its index, to
 * KernelThreadManager.decodeAsync, giving it the LhScanner built here as the listener for the
 * decoded result.
 */
package com.dortalor.lhkernel.frame;

import android.app.Activity;

import com.dortalor.lhkernel.frame.listener.FrameListener;
import com.dortalor.lhkernel.frame.scanner.LhScanner;
import com.dortalor.lhkernel.photodecode.KernelThreadManager;
import com.dortalor.lhkernel.utils.KernelConstants;

public class FrameProcessor {
    // Index of the next frame to decode
    int frameIndex;

    FrameListener delegate;

    public FrameProcessor(Activity this_activity,KernelConstants.ApplicationMode appMode) {
        super();

        // Set the delegate
        this.delegate = new LhScanner(this_activity,appMode);

        this.frameIndex = 0;
    }

    // Forwards an external status to the delegate
    public void sendStatus(String status) {
        this.delegate.onStatus(status);
    }

    public void processFrame(byte[] frameData) {

        if (frameData == null) return;

        // Parse
        if (this.delegate != null) {

            KernelThreadManager.decodeAsync(frameData, frameIndex, this.delegate);
            // The index advances only for frames actually handed off, so null frames leave no gaps
            // in the numbering.
            this.frameIndex += 1;
        }
    }
}
