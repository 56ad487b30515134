/*
 * Paints the wheel base's items and turns touch into calls on that base. During a drag, each move
 * passes a whole-pixel delta to moveItems. On release it calls fling with the tracked velocity or
 * snap; a tap calls moveBy with the number of rows between the touch and the center. getItemSize
 * sets the row height that drawing and tap math share, and currentItem and scrollOffset decide
 * where each label lands. One VelocityTracker lasts from a gesture's first event until UP or
 * CANCEL recycles it.
 */
package com.dortalor.custom.scrollwheelwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;

/**
 * Vertical wheel: the items are drawn as text, the current one dark in the middle between two
 * lines. Dragging or flinging up and down turns it, and it settles on an item; a tap on an outer
 * item turns to it.
 */
public class WheelVerticalView extends AbstractWheel {

    private static final int CURRENT_COLOR = 0xFF333333;
    private static final int OTHER_COLOR = 0xFFAAAAAA;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float textSize;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1f, metrics.density));
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    protected int getItemSize() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height is 0, so the size falls back to twice the text size. After
        // layout each of the visibleItems rows gets an equal share: 400 px over 5 rows is 80.
        return height > 0 ? height / visibleItems : Math.round(textSize * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemHeight = Math.round(textSize * 2);
        textPaint.setTextSize(textSize);
        float textWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            textWidth = Math.max(textWidth, textPaint.measureText(String.valueOf(adapter.getItemText(i))));
        }
        // The width leaves one item height of space next to the widest label, and resolveSize lets
        // the parent's spec limit the result.
        int width = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        int size = getItemSize();
        if (count == 0 || size <= 0) {
            return;
        }
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        canvas.drawLine(0, centerY - size / 2f, getWidth(), centerY - size / 2f, linePaint);
        canvas.drawLine(0, centerY + size / 2f, getWidth(), centerY + size / 2f, linePaint);

        // Caps the text at 60% of a row so it still fits when rows are short.
        textPaint.setTextSize(Math.min(textSize, size * 0.6f));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        // Draws one extra row on each side so items sliding in during a scroll appear;
        // visibleItems 5 runs i from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // Also wraps negative indexes: index -1 with 10 items gives 9.
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(i == 0 ? CURRENT_COLOR : OTHER_COLOR);
            canvas.drawText(String.valueOf(adapter.getItemText(index)), centerX,
                    centerY + i * size + scrollOffset + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture once the wheel has it.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                stopMove();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only past the touch slop, so small jitter still ends as a tap.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                int delta = (int) (event.getY() - lastY);
                if (dragging && delta != 0) {
                    // lastY advances only by the whole-pixel delta, so the dropped fraction
                    // carries into the next move instead of being lost.
                    lastY += delta;
                    moveItems(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, clamped to the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling(velocity);
                    } else {
                        snap();
                    }
                } else {
                    float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
                    // Rows between the tap and the center. With 80 px rows and no scroll offset, a
                    // tap 170 px below center gives round(2.125) = 2. Within half a row of center
                    // the result is 0 and the wheel only snaps.
                    int steps = Math.round((event.getY() - centerY - scrollOffset) / getItemSize());
                    if (steps != 0) {
                        moveBy(steps);
                    } else {
                        snap();
                    }
                    // Lets click listeners run for a tap.
                    performClick();
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                snap();
                recycleTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void recycleTracker() {
        // The field is set to null after recycling, so the next gesture gets a fresh tracker.
        velocityTracker.recycle();
        velocityTracker = null;
    }
}
