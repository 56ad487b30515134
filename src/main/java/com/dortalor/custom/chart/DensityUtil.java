/*
 * Converts dp using the display density and sp using the scaled density, each rounded to the
 * nearest pixel. Every alias forwards to dp2px or sp2px, so a change to those two applies to all
 * of them.
 */
package com.dortalor.custom.chart;

import android.content.Context;

/**
 * dp and sp to pixels, rounded. The charts and screens call it by several names.
 */
public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        // With density 2.0, 4.3 dp gives 8.6, which rounds to 9 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int spToPx(Context context, float sp) {
        return sp2px(context, sp);
    }
}
