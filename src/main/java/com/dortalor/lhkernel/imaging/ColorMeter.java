/*
 * Measures the average colour of a rectangular patch of an OpenCV image after passing a copy
 * through the shared lookup table, and reduces a colour triple to one brightness value; meanColor
 * is meanColorClone with save set to false.
 */
package com.dortalor.lhkernel.imaging;

import com.dortalor.lhkernel.camera.KernelSettings;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class ColorMeter {
    static int meanCount = 0;

    /**
     * Weighted sum of the three channels with weights adding up to 1, so a grey (100, 100, 100)
     * gives 100.
     */
    public static double luma(double[] value) {
        return value[0] * 0.299 + value[1] * 0.587 + value[2] * 0.114;
    }

    public static double[] meanColor(Rect cutRect, Mat mat) {
        return meanColorClone(cutRect, mat, false);
    }

    /*
     * 計算 Mat 裡某一塊矩形裡的像素平均數字
     */
    public static double[] meanColorClone(Rect cutRect, Mat mat, boolean save) {
        Scalar s;
        double[] rgbValues = new double[3];
        int cutRight = cutRect.x + cutRect.width;
        int cutBottom = cutRect.y + cutRect.height;

        // An empty image, or a rectangle that runs past the right or bottom edge, yields all
        // zeros; e.g. 100 columns with x = 90 and width = 20 gives cutRight 110 > 100.
        if (mat.cols() == 0 || mat.rows() == 0)
            return rgbValues;

        if (cutRight > mat.cols()) return rgbValues;
        if (cutBottom > mat.rows()) return rgbValues;

        try {
            // The patch is copied, so the lookup table changes only the copy and the caller's Mat
            // stays as it was.
            Mat subArea = mat.submat(cutRect).clone();

            KernelSettings.applyLut(subArea);

            s = Core.mean(subArea);

            // The channel means are read in reverse order, so a BGR Mat yields [R, G, B]; if an
            // exception is thrown before this point the result stays all zeros.
            rgbValues[0] = s.val[2];
            rgbValues[1] = s.val[1];
            rgbValues[2] = s.val[0];

            meanCount++;

            subArea.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rgbValues;
    }

}
