/*
 * Holds one frame image with its channel averages; setRgbValues keeps the array and copies its
 * first three entries, which must exist, into the float fields.
 */
package com.dortalor.lhkernel.frame;

import org.opencv.core.Mat;

public class RgbFrame
{
    public float red;
    public float green;
    public float blue;

    public Mat image;
    public boolean valid = false;
    public double[] rgbValues;

    public void setRgbValues(double[] rgbValues_)
    {
        this.rgbValues = rgbValues_;
        this.red = (float)rgbValues[0];
        this.green = (float)rgbValues[1];
        this.blue = (float)rgbValues[2];
    }
}
