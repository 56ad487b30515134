// Stand-in for OpenCV 2.4's org.opencv.highgui.Highgui (image file I/O), which OpenCV 3+ moved to
// org.opencv.imgcodecs.Imgcodecs; hands on to the OpenCV package on the class path.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
    public static boolean imwrite(String filename, Mat img) {
        return Imgcodecs.imwrite(filename, img);
    }
}
