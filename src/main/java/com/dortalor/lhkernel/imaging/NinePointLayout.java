/*
 * Places nine markers in a 3x3 grid around a centre point, where index i is column i % 3 and row i
 * / 3, and gives each one a square sampling region spacing pixels wide.
 */
package com.dortalor.lhkernel.imaging;

import android.util.Log;

import java.util.ArrayList;

/*
 * CalculationPointArray9P
 */
public class NinePointLayout extends MarkerList  {

    // 上下左右的間距，同時作為區域寬高
    public int spacing = 40;

    public NinePointLayout() {
        // 建立 9 個 Maker 物件
        this.markers = new ArrayList<>();

        // 建立 Marker 物件陣列
        for (int i = 0; i < 9; i++) {
            markers.add(new Marker());
        }
    }

    /**
     * Marker coordinates sit a full spacing from the centre, while region centres sit half a
     * spacing away; with spacing 40 and cx = 100, the left column gets x = 60 and a region from 60
     * to 100, and the middle column gets a region from 80 to 120.
     */
    public void setPosition(double cx, double cy) {
        String positionInfo = "";
        int w = spacing;
        int h = spacing;

        for (int i = 0; i < markers.size(); i++) {
            Marker m = getMarker(i);

            double newX = cx;
            double newY = cy;

            m.x = newX;

            if ((i % 3) == 0) {
                m.x = cx - spacing;
                newX = cx - (spacing / 2);
            } else if ((i % 3) == 2) {
                m.x = cx + spacing;
                newX = cx + (spacing / 2);
            }

            m.y = newY;

            if (i < 3) {
                m.y = cy - spacing;
                newY = cy - (spacing / 2);
            } else if (i >= 6) {
                m.y = (cy + spacing);
                newY = (cy + (spacing / 2));
            }

            // Starts a new line at each row so the debug log shows the region centres as a 3x3
            // grid.
            if ((i % 3) == 0) {
                positionInfo += "\n";
            }
            positionInfo += String.format("%f,%f ", newX, newY);

            m.setRegion(i, newX, newY, w, h);
        }

        Log.d("CalculationPointArray9P",
                String.format("setPositionX, x=%f, y=%f%s",
                        cx, cy, positionInfo));
    }
}
