package com.dortalor.custom.scrollwheelwidget.wheelwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.dortalor.custom.scrollwheelwidget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items with one current item. It keeps the items, the current item and how far the
 * items are dragged off centre (less than half an item); subclasses draw and read touches along
 * their axis.
 */
public abstract class AbstractWheel extends View {

    private static final int SNAP_MS = 200;
    private static final int FLING_LIMIT = 0x3FFFFFFF;

    protected WheelViewAdapter adapter;
    protected int currentItem;
    protected int visibleItems = 3;
    protected boolean cyclic;
    /** Pixels the items are moved off centre, positive towards the item before. */
    protected int scrollOffset;

    private final Scroller scroller;
    private int lastScrollerPos;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    /** Size of one item along the wheel, in pixels. */
    protected abstract int getItemSize();

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        stopScrolling();
        int count = getItemsCount();
        if (count > 0 && currentItem >= count) {
            changeItem(count - 1);
        }
        requestLayout();
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves straight to an item and tells the listeners. An index outside the items wraps on a
     * cyclic wheel and is ignored otherwise. Listeners may call this again.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = (index % count + count) % count;
        }
        stopScrolling();
        changeItem(index);
    }

    private void changeItem(int index) {
        invalidate();
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners.toArray(new OnWheelChangedListener[0])) {
            listener.onChanged(this, old, index);
        }
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        scrollOffset = 0;
        invalidate();
    }

    /** Moves the items by delta pixels; each item that passes the centre becomes current. */
    protected void moveItems(int delta) {
        int size = getItemSize();
        int count = getItemsCount();
        if (size <= 0 || count == 0) {
            return;
        }
        scrollOffset += delta;
        while (Math.abs(scrollOffset) > size / 2) {
            int step = scrollOffset > 0 ? -1 : 1;
            int next = currentItem + step;
            if (!cyclic && (next < 0 || next >= count)) {
                break;
            }
            scrollOffset += step * size;
            changeItem((next % count + count) % count);
        }
        if (!cyclic && (currentItem == 0 && scrollOffset > 0 || currentItem >= count - 1 && scrollOffset < 0)) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    /** Animates the items by distance pixels. */
    protected void startMove(int distance, int duration) {
        scroller.forceFinished(true);
        lastScrollerPos = 0;
        scroller.startScroll(0, 0, 0, distance, duration);
        invalidate();
    }

    protected void fling(int velocity) {
        scroller.forceFinished(true);
        lastScrollerPos = 0;
        scroller.fling(0, 0, 0, velocity, 0, 0, -FLING_LIMIT, FLING_LIMIT);
        invalidate();
    }

    protected void stopMove() {
        scroller.forceFinished(true);
    }

    /** Brings the nearest item to the centre. */
    protected void snap() {
        if (scrollOffset != 0) {
            startMove(-scrollOffset, SNAP_MS);
        }
    }

    /** Moves the current item by steps items, animated. */
    protected void moveBy(int steps) {
        startMove(-steps * getItemSize() - scrollOffset, SNAP_MS * Math.max(1, Math.abs(steps)));
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        scroller.computeScrollOffset();
        int pos = scroller.getCurrY();
        int delta = pos - lastScrollerPos;
        lastScrollerPos = pos;
        moveItems(delta);
        if (scroller.isFinished()) {
            snap();
        } else {
            postInvalidateOnAnimation();
        }
    }
}
