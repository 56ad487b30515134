package com.dortalor.dialog;

import android.content.Context;
import android.os.Build;

/**
 * Labels of the "trying to conceive for" wheel, and the device name sent as device_name.
 */
public class MonthOptions {

    /** Same form as AppHelper.getDeviceModel(). */
    public static String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL;

    /**
     * 14 labels, so index 14 (how option 0 is stored, 0 meaning "not set") is never a wheel item.
     */
    public static String[] buildMonthOptions(Context context) {
        String[] options = new String[14];
        options[0] = "< 1 month";
        options[1] = "1 month";
        for (int i = 2; i <= 12; i++) {
            options[i] = i + " months";
        }
        options[13] = "> 1 year";
        return options;
    }
}
