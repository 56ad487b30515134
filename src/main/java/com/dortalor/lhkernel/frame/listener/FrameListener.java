/*
 * Callback contract for decoded frame features with their image, and for status strings.
 */
package com.dortalor.lhkernel.frame.listener;

import com.dortalor.lhkernel.photodecode.FrameFeatures;

import org.opencv.core.Mat;

public interface FrameListener {

    void onFrame(FrameFeatures frameFeatures, Mat frameData);

    void onStatus(String status);

}
