/*
 * Computes colour statistics for one frame from an RGB Mat. It takes the mean colour and luma
 * inside KernelHelper.params.roiRect and over fullRect, and the mean colour of every marker region
 * in the current layout. The work uses a clone that is released afterwards, and ready is set last,
 * which DecodeRunnable reads to decide success.
 */
package com.dortalor.lhkernel.photodecode;

import com.dortalor.lhkernel.utils.KernelHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

import com.dortalor.lhkernel.imaging.ColorMeter;

/**
 * 分离整段的图像矩阵，得到整体的数据信息，比如其中的的平均RGB灰度，指定区域的平均RGB灰度
 */
public class FrameFeatures {
    /**
     * Only ever set from false to true; a null Mat leaves it unchanged, so extractFeatures then
     * returns false on a fresh instance.
     */
    public AtomicBoolean ready = new AtomicBoolean(false);
    public double[] fullStats, rectStats;
    public float fullMean, meanR, meanG, meanB;
    public float meanAll;

    public ArrayList<double[]> regionStats = new ArrayList<>();
    public int index;

    FrameFeatures(int idx) {
        index = idx;
    }

    public boolean extractFeatures(Mat mat) {
        if (null != mat) {
            Mat matClone = mat.clone();
            rectStats = ColorMeter.meanColorClone(KernelHelper.params.roiRect, matClone, false);
            // Channels 0 to 2 are read as R, G and B, matching the RGB conversion done in
            // PhotoTask.decodeImage.
            meanR = (float) rectStats[0];
            meanG = (float) rectStats[1];
            meanB = (float) rectStats[2];
            meanAll = (float) ColorMeter.luma(rectStats);
            fullStats = ColorMeter.meanColor(KernelHelper.params.fullRect, matClone);
            fullMean = (float) ColorMeter.luma(fullStats);
            regionStats.clear();
            for (int i = 0; i < KernelHelper.params.layout.markers.size(); i++) {
                regionStats.add(ColorMeter.meanColor(KernelHelper.params.layout.markers.get(i).region, matClone));
            }
            matClone.release();
            ready.set(true);
        }
        return ready.get();
    }
}
