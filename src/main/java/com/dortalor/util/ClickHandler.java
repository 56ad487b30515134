package com.dortalor.util;

import android.view.View;

/**
 * Click listener that drops a click less than 500 ms after the last one it passed on.
 */
public abstract class ClickHandler implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public void onClick(View v) {
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        onViewClick(v);
    }

    protected abstract void onViewClick(View v);
}
