/*
 * Holds one measurement point of a layout: its array index, its coordinates, a rectangle for pixel
 * sampling, and the values appended to it kept as newline-separated text.
 */
package com.dortalor.lhkernel.imaging;

import java.util.ArrayList;

import org.opencv.core.Rect;

public class Marker {
    Marker() {
        samples = new ArrayList<>();
        text = "";
    }

    public int index; // NinePointLayout 的陣列索引，從0起算
    public double x;
    public double y;
    public Rect region; // CV用區域

    private ArrayList<Float> samples = new ArrayList<>();
    public String text;

    public void clear() {
        samples.clear();
        text = "";
    }

    /**
     * A newline goes before every value but the first, so appending 1.0 and then 2.5 gives text
     * "1.0\n2.5".
     */
    public void append(float newValue) {
        samples.add(newValue);

        if (samples.size() > 1) {
            text += "\n";
        }

        text += newValue;
    }

    public void setRegion(int arrayIndex, double newX, double newY, int markerWidth, int markerHeight) {
        index = arrayIndex;

        // Centres the rectangle on (newX, newY) using integer halves, e.g. centre 50 with width 40
        // gives x = 30; setting a region also clears earlier samples.
        region = new Rect(
                (int) (newX - (markerWidth / 2)),
                (int) (newY - (markerHeight / 2)),
                markerWidth,
                markerHeight);

        clear();
    }
}
