package com.dortalor.custom.chart;

import android.content.Context;

/**
 * dp and sp to pixels, as used by NewBarViewWithLineF.
 */
public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        return DensityUtil.dp2px(context, dp);
    }

    public static int spToPx(Context context, float sp) {
        return DensityUtil.sp2px(context, sp);
    }
}
