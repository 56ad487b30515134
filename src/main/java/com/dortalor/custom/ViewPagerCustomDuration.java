/*
 * Passes touches to ViewPager only while pagingEnabled is true, which is the default. When it is
 * false, interception and touch handling both return false, so the pager neither takes gestures
 * from its children nor pages by drag.
 */
package com.dortalor.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off (the tutorial locks it while a page
 * animates).
 */
public class ViewPagerCustomDuration extends ViewPager {

    private boolean pagingEnabled = true;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // && short-circuits, so while paging is disabled the super call never runs at all.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
