/*
 * Accumulates float values under a label and keeps them both as comma-separated text and as
 * newline-separated display text; append updates both texts and clear resets them.
 */
package com.dortalor.lhkernel.values;

import java.util.ArrayList;

public class ValueLog {
    public String label;

    private boolean enabled;

    public int count;
    private int prevCount;
    private boolean ready;

    public int sampleCount;
    private int minValue;
    private int maxValue;
    private int lastValue;
    public int total;

    public float minimum;
    public float maximum;
    public float average;
    public float deviation;

    // 已加入的數值
    private ArrayList<Float> values;
    public ArrayList<Float> samplesA;
    public ArrayList<Float> samplesB;
    public ArrayList<Float> samplesC;
    public ArrayList<Float> samplesD;

    public String csvText;  // 以逗號分隔的數值
    public String displayText; // 在畫面上顯示用的

    /**
     * Starts with every counter and statistic at zero and with the display text holding only the
     * label header.
     */
    public ValueLog(String logLabel) {
        label = logLabel;
        enabled = false;
        count = 0;
        prevCount = 0;
        ready = false;
        sampleCount = 0;
        minValue = 0;
        maxValue = 0;
        lastValue = 0;
        total = 0;
        minimum = 0;
        maximum = 0;
        average = 0;
        deviation = 0;
        values = new ArrayList<>();
        samplesA = new ArrayList<>();
        samplesB = new ArrayList<>();
        samplesC = new ArrayList<>();
        samplesD = new ArrayList<>();

        csvText = "";
        displayText = label + " value:\n";
    }

    /**
     * Only the value list and the two texts are reset; the counters and statistics fields keep
     * their values.
     */
    public void clear() {
        values.clear();
        csvText = "";
        displayText = label + " value:\n";
    }

    /**
     * Separators go before every value but the first: appending 1.5 and then 2.0 under label T
     * gives csvText "1.5,2.0" and displayText "T value:\n1.5\n2.0".
     */
    public void append(float newValue) {
        values.add(newValue);

        if (values.size() > 1) {
            csvText += ",";
            displayText += "\n";
        }

        csvText += newValue;
        displayText += newValue;
    }

    public String getDisplayText() {
        return displayText;
    }


}
