package com.dortalor.lhkernel.imaging;

import java.util.ArrayList;

/**
 * Markers in array order; NinePointLayout fills and places them.
 */
public class MarkerList {
    public ArrayList<Marker> markers = new ArrayList<>();

    public Marker getMarker(int index) {
        return markers.get(index);
    }
}
