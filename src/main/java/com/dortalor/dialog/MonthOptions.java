package com.dortalor.dialog;

import android.content.Context;
import android.os.Build;

import com.dortalor.lh.R;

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
        options[0] = context.getString(R.string.register_ttc_less_month);
        options[1] = context.getString(R.string.register_ttc_one_month);
        for (int i = 2; i <= 12; i++) {
            options[i] = context.getString(R.string.register_ttc_months, i);
        }
        options[13] = context.getString(R.string.register_ttc_more_year);
        return options;
    }
}
