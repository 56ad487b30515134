/*
 * Draws a chart of day slots: dashed grid lines, a rounded bar per day whose height animates
 * toward a target, a title and time above bars of level 1 to 3, day numbers with month captions
 * along the bottom, and series of dots joined by curves, with a popup over a tapped dot. setLabels
 * computes the x positions that setValues uses to place dots, so it must run first; setLevels
 * supplies bar levels, timestamps and the height divisor. onMeasure sizes the width from the day
 * count and rebuilds the y grid and dots. Two Runnables, reposted every 20 ms, step bars and dots
 * toward their targets.
 */
package com.dortalor.custom.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;

import java.util.ArrayList;
import java.util.Date;

public class NewBarViewWithLineC extends View {
    // Theme colors
    private final int itemBackColor;
    private final int textColor;
    private final int valueColor;
    private final int textBkColor;
    private final int vlineColor;
    private final int gridStep = 1;
    // Paints for the baseline and the bars
    private Paint baselinePaint, valueBarPaint, seventhBarPaint, threeBarPaint;
    // Paints for the dashed grid lines
    private Paint gridPaint, lightGridPaint;
    private RectF barRect;
    /**
     * Measured height in pixels, stored by onMeasure just before updateLayout so computeYGrid
     * spreads the dot grid over the new height.
     */
    private int height;
    /**
     * 自动调整宽度
     */
    final private boolean autoWidth = false;
    /**
     * 网格上的文字与顶部距离
     */
    private int topPadding = DensityUtil.dp2px(getContext(), 2);
    // Paints for the day, month, date and title labels
    private Paint dayPaint, monthPaint, highlightPaint, datePaint, titlePaint;
    // Label texts and values to display
    private ArrayList<String> dayKeys = new ArrayList<>();
    private ArrayList<String> dayTexts = new ArrayList<>();
    /**
     * Per-bar fraction of the usable height left empty above the bar: at 0 the top reaches
     * topOffset, at 1 the top lies below the bar's bottom edge, so nothing shows.
     * animateBarsRunnable steps these toward targetHeights.
     */
    private ArrayList<Float> currentHeights;
    /**
     * Level per slot, read by onDraw to pick the bar paint and title (1 low, 2 high, 3 peak; 0 or
     * any other value draws nothing) and by setLevels as the numerator of the target height.
     */
    private ArrayList<Integer> levels;
    /**
     * Epoch-millisecond timestamps per slot, formatted under each title; needs an entry for every
     * slot whose level is 1 to 3.
     */
    private ArrayList<Long> dates;
    /**
     * Change of centerX between the last two setXPosition calls; onDraw subtracts it from
     * currentAlpha to fade a month caption near the centre.
     */
    private int scrollDelta;
    // Density-based pixel units
    // 底部的安全距离
    private int bottomGap = DensityUtil.sp2px(getContext(), 5);
    /**
     * Offset of the day-number baseline above the view's bottom: at least 20dp, raised by
     * setLabels to the largest descent of any key's text bounds.
     */
    private int labelHeight;
    /**
     * Tallest key text height seen by setLabels; it never decreases across calls, and it shrinks
     * the usable height of the grid lines, bars and dot grid.
     */
    private int textHeight;
    /**
     * 调整左边空隙
     */
    private int leftPadding = DensityUtil.sp2px(getContext(), 22);
    private int barWidth; // width of a single bar in pixels
    /**
     * Moves each currentHeights entry 0.03 toward its targetHeights entry per tick; going from 1
     * to a target of 0.4 takes about 20 ticks, roughly 400 ms at the 20 ms delay. setLevels sizes
     * currentHeights to match targetHeights before posting this.
     */
    private Runnable animateBarsRunnable = new Runnable() {
        @Override
        public void run() {
            boolean needAnim = false;
            for (int i = 0; i < targetHeights.size(); i++) {
                if (currentHeights.get(i) < targetHeights.get(i)) {
                    currentHeights.set(i, currentHeights.get(i) + 0.03f);
                    needAnim = true;
                } else if (currentHeights.get(i) > targetHeights.get(i)) {
                    currentHeights.set(i, currentHeights.get(i) - 0.03f);
                    needAnim = true;
                }
                // Snaps to the target once within one step, so a value never oscillates around a
                // target that is not a multiple of 0.03 away.
                if (Math.abs(targetHeights.get(i) - currentHeights.get(i)) < 0.03f) {
                    currentHeights.set(i, targetHeights.get(i));
                }
            }
            // Reposts only while some entry moved this tick; the invalidate still draws the
            // settled state on the last run.
            if (needAnim) postDelayed(this, 20);
            invalidate();
        }
    };

    /**
     * Minimum number of vertical grid steps for dot placement; getVerticalGridlNum raises it to
     * one above the largest series value.
     */
    private int verticalGridNum = 210;// 纵向网格数据
    /**
     * 点数据颜色
     */
    private int[] colors = new int[]{Color.parseColor("#FFB0C0"), Color.parseColor("#FFB0C0"),
        Color.parseColor("#FFB0C0")};
    /**
     * 点数据
     */
    private ArrayList<ArrayList<BarPoint>> points = new ArrayList<>();
    private final int zeroPadding = DensityUtil.dp2px(getContext(), 0);
    /**
     * Kept for resource, drawable and time-format lookups during drawing.
     */
    private Context context;
    /**
     * 点半径
     */
    private final int dotRadius = DensityUtil.dp2px(getContext(), 3);

    /**
     * 底部冗余
     */
    private final int bottomMargin = DensityUtil.sp2px(getContext(), 18);

    public NewBarViewWithLineC(Context context) {
        this(context, null);
    }

    /**
     * Reads theme colours from resources and builds all paints and dp/sp-based sizes; field
     * initializers that call getContext() have already run, since they execute after the super
     * constructor returns and before this body.
     */
    public NewBarViewWithLineC(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Context must be an Activity, or the cast below fails. centerX starts at half the display
        // widthPixels, the same offset setXPosition adds.
        displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        centerX = displayMetrics.widthPixels / 2;
        itemBackColor = context.getResources().getColor(R.color.item_back);
        textColor = context.getResources().getColor(R.color.text_color);
        valueColor = context.getResources().getColor(R.color.value_color);
        textBkColor = context.getResources().getColor(R.color.text_bk_color);
        vlineColor = context.getResources().getColor(R.color.vline_color);
        // inital baseline paint
        baselinePaint = new Paint();
        baselinePaint.setColor(textBkColor);
        // The baseline under the day numbers is drawn with this 80dp stroke, giving a band 40dp
        // either side of the line rather than a thin rule.
        baselinePaint.setStrokeWidth(DensityUtil.dp2px(context, 80));

        valueBarPaint = new Paint(baselinePaint);
        valueBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color));

        seventhBarPaint = new Paint(valueBarPaint);
        seventhBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_seven));

        threeBarPaint = new Paint(seventhBarPaint);
        threeBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_three));

        // initial background grid paint
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(vlineColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setAlpha(20);
        gridPaint.setStrokeWidth(DensityUtil.dp2px(context, 1));
        // Dash pattern of 1px on, 1px off, 10px on, 10px off, starting one pixel into the pattern.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{1, 1, 10, 10}, 1));
        // initial background grid paint for the highlighted lines
        lightGridPaint = new Paint(gridPaint);
        // Same dashed style with a higher alpha, used for the top line and the 5th, 10th and 15th
        // grid lines.
        lightGridPaint.setAlpha(50);
        // initial bar rect
        barRect = new RectF();
        topOffset = DensityUtil.dp2px(context, 10);
        barWidth = DensityUtil.dp2px(context, 65);
        barInset = DensityUtil.dp2px(context, 25);
        // initial space between days
        spacing = DensityUtil.dp2px(context, 22);

        bottomInset = DensityUtil.dp2px(context, 40); // height to be subtracted by the chart content height to get the graphHeight
        labelOffset = DensityUtil.dp2px(context, 22);
        float defaultTextSize = DensityUtil.sp2px(context, 18);
        int weekendTextSize = DensityUtil.sp2px(context, 12);
        int valueTextSize = DensityUtil.sp2px(context, 16);
        int dateSize = DensityUtil.sp2px(context, 13);
        // initial day label default paint
        dayPaint = new Paint();
        dayPaint.setAntiAlias(true);
        dayPaint.setColor(textColor);
        dayPaint.setTextSize(defaultTextSize);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        // initial month label paint, based on default Paint
        monthPaint = new Paint(dayPaint);
        monthPaint.setAntiAlias(true);
        monthPaint.setColor(textColor);
        monthPaint.setTextSize(weekendTextSize);
        monthPaint.setTextAlign(Paint.Align.CENTER);
        // initial highlight label paint, based on default Paint
        highlightPaint = new Paint(dayPaint);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(vlineColor);
        highlightPaint.setTextSize(valueTextSize);
        highlightPaint.setTextAlign(Paint.Align.CENTER);
        // initial date label paint, based on default Paint

        datePaint = new Paint(dayPaint);
        datePaint.setAntiAlias(true);
        datePaint.setColor(textColor);
        datePaint.setTextSize(dateSize);
        datePaint.setTextAlign(Paint.Align.CENTER);

        titlePaint = new Paint(dayPaint);
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(vlineColor);
        titlePaint.setTextSize(dateSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        currentHeights = new ArrayList<>();

        // Distances below topOffset at which the low, high and peak titles are drawn, so higher
        // levels sit higher, matching their taller bars.
        lowOffset = DensityUtil.dp2px(context, 147);
        highOffset = DensityUtil.dp2px(context, 83);
        peakOffset = DensityUtil.dp2px(context, 30);

        dateOffset = DensityUtil.dp2px(context, 19);
        cornerX = DensityUtil.dp2px(context, 20);
        cornerY = DensityUtil.dp2px(context, 20);
        barBottomGap = DensityUtil.dp2px(context, 5);

        // Extends a caption's fade window this many pixels to the left of its slot.
        scrollThreshold = DensityUtil.dp2px(context, 20);
        selectedTextSize = DensityUtil.sp2px(context, 12);
        currentAlpha = 0;
        // Number of dashed lines drawn in onDraw; the last one lies barBottomGap below the bars'
        // bottom edge.
        gridLineCount = 20;

        // textPaint is non-null here because its field initializer runs before this constructor
        // body.
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtil.sp2px(getContext(), 13));
        textPaint.setStrokeWidth(5);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Hit-tests a touch against each dot's current position using a square of half-side spacing +
     * barWidth/2; squares of neighbouring dots overlap by about spacing, and the first series and
     * earliest dot win. Returns null when there are no dots or no square contains the point.
     */
    private BarPoint findPointAt(int x, int y) {
        if (points.isEmpty()) {
            return null;
        }
        int halfPoint = spacing + barWidth / 2;
        Region region = new Region();
        for (ArrayList<BarPoint> pts : points) {
            for (BarPoint p : pts) {
                int cx = p.posX;
                int cy = p.posY;
                region.set(cx - halfPoint, cy - halfPoint, cx + halfPoint, cy + halfPoint);
                if (region.contains(x, y)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Grid rows must be computed before the dots, because rebuildPoints reads gridYs to place each
     * value.
     */
    private void updateLayout() {
        int verticalGridlNum = getVerticalGridlNum();
        computeYGrid(verticalGridlNum);
        rebuildPoints(verticalGridlNum);
    }

    /**
     * Fills yNum + 1 row positions from topPadding (row 0) down to the bottom of the usable height
     * (row yNum), using integer arithmetic.
     */
    private void computeYGrid(int yNum) {
        gridYs.clear();
        for (int i = 0; i < yNum + 1; i++) {
            // Example: usable height 420 px and yNum 210 put row 105 at topPadding + 420*105/210 =
            // topPadding + 210.
            gridYs.add(topPadding + (height - topPadding - textHeight - bottomGap - bottomMargin
                - labelHeight) * i / yNum);
        }
    }

    /**
     * Draws each dot at its current, possibly mid-animation position, coloured by series index
     * modulo colors.length.
     */
    private void drawPoints(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        Paint l = new Paint(p);
        l.setColor(Color.parseColor("#FFB0C0"));
        if (points == null || points.isEmpty()) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            p.setColor(colors[i % colors.length]);
            for (BarPoint bp : points.get(i)) {
                canvas.drawCircle(bp.posX, bp.posY, dotRadius, p);
            }
        }
    }

    /**
     * Draws a tinted bubble drawable centred on pos.x above the dot, sized to the text bounds,
     * then the text inside it; pos.y is lifted 5dp first.
     */
    private void drawPopup(Canvas canvas, String content, Point pos, int color) {
        boolean isSinglePixel = content.length() == 1;
        // Single-character labels get 8dp side padding instead of 5dp, so a one-character bubble
        // is wider.
        int pixelPadding = DensityUtil.dp2px(getContext(), isSinglePixel ? 8 : 5);
        int x = pos.x;
        int graph = pos.y - DensityUtil.dp2px(getContext(), 5);
        Rect boundContent = new Rect();
        textPaint.getTextBounds(content, 0, content.length(), boundContent);
        // The rectangle spans the text width plus padding on each side; its top leaves room for
        // the text height, labelGap, twice popupPadding and popupGap, and its bottom is at the
        // lifted y plus popupPadding minus popupGap.
        Rect bound = new Rect(x - boundContent.width() / 2 - pixelPadding, graph
            - boundContent.height() - labelGap - popupPadding * 2 - popupGap, x
            + pixelPadding + boundContent.width() / 2, graph + popupPadding - popupGap);
        BitmapDrawable drawableTop = (BitmapDrawable) context
            .getDrawable(R.drawable.popup_white);
        // MULTIPLY tints the drawable with the series colour.
        drawableTop.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        drawableTop.setBounds(bound);
        drawableTop.draw(canvas);
        // The text baseline sits labelGap + popupGap above the lifted y, inside the bubble.
        canvas.drawText(content, x, graph - labelGap - popupGap, textPaint);
    }

    /**
     * Standard spec resolution: EXACTLY uses the spec size, AT_MOST caps desire at it, UNSPECIFIED
     * uses desire.
     */
    private int measureSize(int origin, int desire) {
        int result;
        int specSize = MeasureSpec.getSize(origin);
        int specMode = MeasureSpec.getMode(origin);
        switch (specMode) {
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case MeasureSpec.AT_MOST:
            result = Math.min(desire, specSize);
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            result = desire;
        }
        return result;
    }

    /**
     * Centre x for each dot column: entry i is leftPadding + i*(spacing + barWidth) + barWidth/2,
     * with horizontalNum + 1 entries. When leftPadding equals spacing this matches the centre of
     * bar slot i + 1 in onDraw.
     */
    private void computeXPositions(int horizontalNum) {
        xPositions.clear();
        for (int i = 0; i < horizontalNum + 1; i++) {
            // Example: spacing 66, barWidth 195, leftPadding 66 px: i = 2 gives 132 + 390 + 97 +
            // 66 = 685.
            xPositions.add(spacing * i + barWidth * i + barWidth / 2 + leftPadding);
        }
    }

    /**
     * Joins consecutive dots in each series with cubic curves on one Path.
     */
    private void drawCurves(Canvas canvas) {
        Paint p = new Paint();
        p.setStrokeWidth(DensityUtil.dp2px(getContext(), 1));
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        Path path = new Path();
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            p.setColor(colors[i % colors.length]);
            for (int j = 0; j < points.get(i).size() - 1; j++) {
                path.moveTo(points.get(i).get(j).posX, points.get(i).get(j).posY);//起点
                // Both control points sit at the horizontal midpoint, the first at the start
                // height and the second at the end height, giving an S-shaped join that leaves and
                // enters each dot horizontally.
                path.cubicTo(
                    points.get(i).get(j).posX + (points.get(i).get(j + 1).posX - points.get(i)
                        .get(j).posX) / 2.0f, points.get(i).get(j).posY,
                    points.get(i).get(j).posX + (points.get(i).get(j + 1).posX - points.get(i)
                        .get(j).posX) / 2.0f, points.get(i).get(j + 1).posY,
                    points.get(i).get(j + 1).posX, points.get(i).get(j + 1).posY);

                // Only dots at most seven slot pitches apart are joined; a wider gap, left by
                // skipped zero values, resets the path instead of drawing. Example: dots in
                // columns 2 and 12 are 10 pitches apart, so no curve connects them.
                if (points.get(i).get(j + 1).posX
                    <= points.get(i).get(j).posX + (barWidth + spacing) * 7) {
                    canvas.drawPath(path, p);
                } else {
                    path.reset();
                }
            }
        }
    }

    /**
     * Turns seriesValues into BarPoints, reusing existing objects so that dots animate from their
     * old position to the new target rather than jumping.
     */
    private void rebuildPoints(int yNum) {
        // When the series count changes, or there is no data, all dots are discarded and rebuilt.
        if (seriesValues == null || points.size() != seriesValues.size()) {
            points.clear();
        }
        if (seriesValues != null && !seriesValues.isEmpty()) {
            if (points.size() == 0) {
                for (int i = 0; i < seriesValues.size(); i++) {
                    points.add(new ArrayList<BarPoint>());
                }
            }
            for (int i = 0; i < seriesValues.size(); i++) {
                // Existing dots in this series; the first oldSize kept values update them in
                // order, later ones are appended.
                int oldSize = points.get(i).isEmpty() ? 0 : points.get(i).size(); // the old row of the line
                int k = 0;
                for (int j = 0; j < seriesValues.get(i).size(); j++) {
                    // Zero values get no dot, so k counts kept values and can trail j.
                    if (seriesValues.get(i).get(j) == 0) { // only care about non-zero data points
                        continue;
                    }
                    // Requires setLabels to have filled xPositions for column j, and labels to
                    // have an entry at j.
                    int posX = xPositions.get(j); // start point X is at center X of each day label
                    // A value v maps to row yNum - v, so larger values are drawn higher; values
                    // must be non-negative, and getVerticalGridlNum keeps yNum above the largest,
                    // so the index stays within gridYs.
                    int topY = gridYs.get(yNum - seriesValues.get(i).get(j));    // y of the point on the grid
                    // New dots start at y = 0, the top of the view, at their final x, and drop
                    // into place.
                    if (k > oldSize - 1) {
                        points.get(i).add(
                            new BarPoint(posX, 0, posX, topY, seriesValues.get(i).get(j), labels.get(j),
                                i));
                    } else {
                        points.get(i).set(k, points.get(i).get(k)
                            .update(posX, topY, seriesValues.get(i).get(j), labels.get(j), i));
                    }
                    k++;
                }
                // Drops dots left over from a previous, longer set of kept values.
                while (points.get(i).size() > k) {
                    points.get(i).remove(points.get(i).size() - 1);
                }
            }
        }
        // Restarts the dot animation without queuing a second copy.
        removeCallbacks(animatePointsRunnable);
        post(animatePointsRunnable);
    }

    /**
     * 所有日期列所需的宽度
     */
    private int measureWidth(int w) {
        int desire = 0;
        // Desired width is the day count times one slot pitch plus 3 px; when dayKeys is null it
        // stays 0.
        if (dayKeys != null) {
            //日期单位左距离+3，居中
            desire = dayKeys.size() * (barWidth + spacing + 3);
            Log.d("SCROLL", "ALL LONG" + desire);
        }
        return measureSize(w, desire);
    }

    private int measureHeight(int h) {
        // Desired height is a fixed 222 px, used when the parent gives AT_MOST (as a cap) or
        // UNSPECIFIED.
        return measureSize(h, 222);
    }

    /**
     * 获取横向网格数
     *
     * @return 网格数
     */
    private int getHorizontalGridNum() {
        // Number of gaps between day keys, but at least 1, so computeXPositions always produces at
        // least two columns.
        int horizontalNum = dayKeys.size() - 1;
        horizontalNum = horizontalNum < 1 ? 1 : horizontalNum;
        return horizontalNum;
    }

    /**
     * 获取纵向网格数
     *
     * @return 网格数
     */
    private int getVerticalGridlNum() {
        // Example: verticalGridNum 210 and a largest value of 250 give 251.
        int verticalNum = verticalGridNum;
        if (seriesValues != null && !seriesValues.isEmpty()) {
            for (ArrayList<Integer> series : seriesValues) {
                for (int v : series) {
                    if (verticalNum < v + 1) {
                        verticalNum = v + 1;
                    }
                }
            }
        }

        return verticalNum;
    }

    /**
     * 顶部网格线的位置
     */
    private int topOffset;
    /**
     * 每个条形图跟网格线的宽距离
     */
    private int barInset;
    /**
     * 条形跟条形的间距
     */
    private int spacing;//x轴上的间距
    /**
     * 条形图跟底部的安全距离
     */
    private int bottomInset;// (y轴）距离靠下的距离
    private int labelOffset;//时间日期距离靠下的距离

    /**
     * 键，值
     */
    public void setLabels(ArrayList<String> keys, ArrayList<String> texts) {
        // Stores the day keys and texts, measures each key with dayPaint to grow textHeight and
        // labelHeight, then recomputes dot columns. onDraw splits each key on '-' and reads three
        // parts, so keys need at least three.
        dayKeys = keys;
        dayTexts = texts;
        Rect textRect = new Rect();
        labelHeight = DensityUtil.dp2px(getContext(), 20);
        for (String s : dayKeys) {
            dayPaint.getTextBounds(s, 0, s.length(), textRect);
            textHeight = textHeight < textRect.height() ? textRect.height() : textHeight;
            // autoWidth is false, so barWidth stays at its constructor value.
            barWidth = (autoWidth && barWidth < textRect.width()) ? textRect.width() : barWidth;
            labelHeight =
                labelHeight < Math.abs(textRect.bottom) ? Math.abs(textRect.bottom) : labelHeight;
        }
        this.setMinimumWidth(2);
        this.postInvalidate();
        // Only column positions are refreshed; existing dots keep their x until the next setValues
        // or onMeasure.
        computeXPositions(getHorizontalGridNum());
    }

    /**
     * 每一次高度的目标值
     */
    public void setLevels(ArrayList<Integer> levels, ArrayList<Long> dates, int task) {
        // Stores levels and timestamps and turns each level into a target fraction 1 - level/task,
        // then resizes currentHeights to match and restarts the bar animation.
        targetHeights = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.levels = new ArrayList<>();
        //目标值
        this.dates = dates;
        this.levels = levels;

        // A task of 0 is treated as 1, avoiding division by zero.
        int tempTask = task == 0 ? 1 : task;
        for (int v : levels) {
            // Example: task 3, level 2 gives 1 - 2/3 ≈ 0.333, so the bar fills about two thirds of
            // the usable height; level 3 gives 0, a full bar.
            targetHeights.add(1 - (float) v / tempTask);
        }
        // New bars start at 1, empty, and grow; surplus entries are removed from the end, so both
        // lists have equal length before the animation indexes them together.
        if (currentHeights.isEmpty() || currentHeights.size() < targetHeights.size()) {
            int diffIndex = targetHeights.size() - currentHeights.size();
            for (int j = 0; j < diffIndex; j++) {
                currentHeights.add(1f);
            }
        } else if (currentHeights.size() > targetHeights.size()) {
            int diffIndex = currentHeights.size() - targetHeights.size();
            for (int j = 0; j < diffIndex; j++) {
                currentHeights.remove(currentHeights.size() - 1);
            }
        }

        this.setMinimumWidth(2);
        removeCallbacks(animateBarsRunnable);
        post(animateBarsRunnable);
    }

    /**
     * Advances every dot one step toward its target and reposts while any has not arrived.
     */
    private Runnable animatePointsRunnable = new Runnable() {
        @Override
        public void run() {
            boolean needAnim = false;
            for (int i = 0; i < points.size(); i++) {
                for (BarPoint p : points.get(i)) {
                    p.advance();
                    if (!p.reachedTarget()) {
                        needAnim = true;
                    }
                }
            }
            if (needAnim) postDelayed(this, 20);
            invalidate();
        }
    };

    /**
     * 自定义点数值
     */
    public void setValues(ArrayList<ArrayList<Integer>> serialValues, ArrayList<String> labels) {
        // Clears the selection, stores the series and dot labels, and rebuilds grid rows and dots
        // with the current measured height.
        selectedPoint = null;
        seriesValues = serialValues;
        this.labels = labels;
        updateLayout();
        this.setMinimumWidth(0);
        this.postInvalidate();
    }

    private int currentAlpha;
    private int frameCount;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Counts draws; the grid is skipped for the first two.
        frameCount++;
        // 0.绘制图表
        if (frameCount > 2) {
            // Splits the usable height (height minus topOffset, textHeight and bottomInset) into
            // gridLineCount equal bands and draws the lower edge of each, as wide as the day slots
            // plus 5 px each.
            for (int i = 0; i < gridLineCount; i++) {
                Path myPath = new Path();
                myPath.moveTo(0, topOffset + (int) (((getHeight() - topOffset - textHeight
                    - bottomInset) * 1.0 / gridLineCount) * (i + 1)));
                myPath.lineTo(dayKeys.size() * (barWidth + spacing + 5),
                    topOffset + (int) (((getHeight() - topOffset - textHeight - bottomInset) * 1.0
                        / gridLineCount) * (i + 1)));
                //显示更明显的线段
                if (i == 4 || i == 9 || i == 14) {
                    canvas.drawPath(myPath, lightGridPaint);
                } else {
                    canvas.drawPath(myPath, gridPaint);
                }
            }
            // The top edge at topOffset is drawn separately with the brighter paint.
            Path myPath = new Path();
            myPath.moveTo(0, topOffset);
            myPath.lineTo(dayKeys.size() * (barWidth + spacing + 5), topOffset);
            canvas.drawPath(myPath, lightGridPaint);
        }

        // 1. draw bars
        if (currentHeights != null && !currentHeights.isEmpty()) {
            // 1-based slot number; slot n spans x from spacing*n + barWidth*(n-1) to (spacing +
            // barWidth)*n.
            int count = 1;
            for (float temp : currentHeights) {
                if (levels != null && !levels.isEmpty()) {
                    // The level selects the paint; level 0 and unlisted levels leave the slot
                    // empty. levels must be at least as long as currentHeights.
                    switch (levels.get(count - 1)) {
                        case 0:
                            break;
                        case 1:
                            // The bar is inset barInset from both slot edges. Example with spacing
                            // 22, barWidth 65, barInset 25 (dp): slot 1 runs from 47 to 62, a
                            // 15dp-wide bar.
                            barRect.set(spacing * count + barWidth * (count - 1) + barInset,
                                topOffset + (int) ((getHeight() - topOffset - textHeight
                                    - bottomInset) * currentHeights.get(count - 1)),
                                (spacing + barWidth) * count - barInset,
                                getHeight() - textHeight - bottomInset - barBottomGap);
                            canvas.drawRoundRect(barRect, cornerX, cornerY, threeBarPaint);
                            break;
                        case 2:
                            barRect.set(spacing * count + barWidth * (count - 1) + barInset,
                                topOffset + (int) ((getHeight() - topOffset - textHeight
                                    - bottomInset) * currentHeights.get(count - 1)),
                                (spacing + barWidth) * count - barInset,
                                getHeight() - textHeight - bottomInset - barBottomGap);
                            canvas.drawRoundRect(barRect, cornerX, cornerY, seventhBarPaint);
                            break;
                        case 3:
                            barRect.set(spacing * count + barWidth * (count - 1) + barInset,
                                topOffset + (int) ((getHeight() - topOffset - textHeight
                                    - bottomInset) * currentHeights.get(count - 1)),
                                (spacing + barWidth) * count - barInset,
                                getHeight() - textHeight - bottomInset - barBottomGap);
                            canvas.drawRoundRect(barRect, cornerX, cornerY, valueBarPaint);
                            break;
                    }
                }
                count += 1;
            }
        }

        // 2. Draw text
        if (dates != null && !dates.isEmpty() && levels != null && !levels.isEmpty()) {
            // For each level 1 to 3, the title string and the formatted time below it are centred
            // on the slot, at a level-specific height.
            int count = 1;
            for (int temp : levels) {
                switch (temp) {
                    case 0:
                        break;
                    case 1:
                        String title =
                            this.getResources().getString(R.string.common_low);
                        canvas.drawText(title,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + lowOffset, titlePaint);
                        String timeLow =
                            AppHelper.formatTime(context, new Date(dates.get(count - 1)));
                        canvas.drawText(timeLow,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + lowOffset + dateOffset, datePaint);
                        break;
                    case 2:
                        String titleHigh =
                            this.getResources().getString(R.string.common_high);
                        canvas.drawText(titleHigh,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + highOffset, titlePaint);
                        String timeHigh =
                            AppHelper.formatTime(context, new Date(dates.get(count - 1)));
                        canvas.drawText(timeHigh,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + highOffset + dateOffset, datePaint);
                        break;
                    case 3:
                        String titlePeak =
                            this.getResources().getString(R.string.common_peak);
                        canvas.drawText(titlePeak,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + peakOffset, titlePaint);

                        String timePeak =
                            AppHelper.formatTime(context, new Date(dates.get(count - 1)));
                        canvas.drawText(timePeak,
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            topOffset + peakOffset + dateOffset, datePaint);
                        break;
                }
                count += 1;
            }
        }
        //绘制时间日期
        canvas.drawLine(0, getHeight() - labelHeight, dayKeys.size() * (barWidth + spacing + 3),
            getHeight() - labelHeight, baselinePaint);
        // Each key is split on '-': the third part is drawn as the day number and, when it equals
        // "1", the second and first parts form the caption.
        if (dayKeys != null && !dayKeys.isEmpty()) {
            int count = 1;
            for (String key : dayKeys) {
                // 通知当前滚动到的日期
                if (scrollListener != null && centerX >= spacing * count + barWidth * (count + 3) && centerX <= spacing * count + barWidth * (count + 3) + barWidth) {
                    // Reports the key whose window spacing*n + barWidth*(n+3) to that plus
                    // barWidth contains centerX; this runs on every draw, so the listener may be
                    // called repeatedly for the same key.
                    scrollListener.onDayScrolled(key);
                }
                // 每月1日绘制月份和年份
                if ((centerX < spacing * count + barWidth * (count + 4) - scrollThreshold || centerX > spacing * count + barWidth * (count + 4) + barWidth) && key.split("-")[2].equals("1")) {
                    // The caption is skipped while centerX is inside the window one barWidth
                    // further on; inside the window starting scrollThreshold before this slot's
                    // report window it fades, otherwise it is centred with monthPaint.
                    if (centerX >= spacing * count + barWidth * (count + 3) - scrollThreshold && centerX <= spacing * count + barWidth * (count + 3) + barWidth) {
                        Paint alphaPaint = new Paint();
                        alphaPaint.setAntiAlias(true);
                        alphaPaint.setColor(textColor);
                        alphaPaint.setTextSize(selectedTextSize);
                        // currentAlpha is shared by every caption and persists between frames;
                        // each fading draw subtracts scrollDelta and clamps to 0–255, so moving
                        // centerX right lowers it and moving left raises it.
                        currentAlpha -= scrollDelta;
                        if (currentAlpha > 255) {
                            currentAlpha = 255;
                        } else if (currentAlpha < 0) {
                            currentAlpha = 0;
                        }
                        alphaPaint.setAlpha(currentAlpha);
                        // alphaPaint keeps the default left alignment, so this caption starts
                        // barWidth/9 into the slot instead of being centred.
                        canvas.drawText(key.split("-")[1] + ", " + key.split("-")[0],
                            spacing * count + barWidth * (count - 1) + barWidth / 9,
                            getHeight() - labelHeight - labelOffset, alphaPaint);
                    } else {
                        canvas.drawText(key.split("-")[1] + ", " + key.split("-")[0],
                            spacing * count + barWidth * (count - 1) + barWidth / 2,
                            getHeight() - labelHeight - labelOffset, monthPaint);
                    }

                }
                // Day numbers share the baseline getHeight() - labelHeight with the thick baseline
                // band.
                canvas.drawText(key.split("-")[2],
                    spacing * count + barWidth * (count - 1) + barWidth / 2, getHeight()
                        - labelHeight, dayPaint);
                count += 1;
            }
        }


        // Curves are drawn before dots so the dots cover the curve ends, and the popup last so it
        // sits above both.
        drawCurves(canvas);
        drawPoints(canvas);
        // The popup follows the dot's current, possibly animating, position, copied into a reused
        // Point.
        if (popupVisible && selectedPoint != null) {
            drawPopup(canvas, String.valueOf(selectedPoint.label), selectedPoint.copyPosition(popupPoint),
                colors[selectedPoint.index % colors.length]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height come from measureSize; the y grid and dots are rebuilt because they
        // depend on the new height.
        int width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);
        updateLayout();
        setMeasuredDimension(width, height);
    }

    private BarPoint pressedPoint;    // the currently pressed BarPoint but not yet released
    private BarPoint selectedPoint;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Remembers the dot under the finger, or null; returning true keeps the rest of the
        // gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedPoint = findPointAt((int) event.getX(), (int) event.getY());
            return true;
        }
        // Selects on release even if the finger moved away; a release without a pressed dot leaves
        // the selection unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP && pressedPoint != null) {
            selectedPoint = pressedPoint;
            pressedPoint = null;
            postInvalidate();
        }
        return true;
    }

    /**
     * A dot whose current position advance() moves toward a target set by update(), plus its
     * value, label and series index.
     */
    class BarPoint {
        int value;
        String label;
        int index;
        int posX;
        int posY;
        int targetX;
        int targetY;
        /**
         * Pixels moved per axis per tick, 18dp.
         */
        int step=DensityUtil.dp2px(getContext(),18);

        BarPoint(int posX, int posY, int targetX, int targetY, Integer value, String label,
                 int index) {
            this.posX = posX;
            this.posY = posY;
            this.index = index;
            update(targetX, targetY, value, label, index);
        }

        /**
         * Moves one step toward the target and snaps to it once closer than a step. Example with
         * step 54 from 0 to 300: 54, 108, 162, 216, then 300.
         */
        private int moveToward(int posVal, int targetVal, int step) {
            int result = posVal;
            if (posVal < targetVal) {
                result += step;
            } else if (posVal > targetVal) {
                result -= step;
            }
            if (Math.abs(targetVal - result) < step) return targetVal;
            return result;
        }

        Point copyPosition(Point p) {
            p.set(posX, posY);
            return p;
        }

        /**
         * Sets only the target, value, label and index; the current position is left for advance()
         * to move, which is how rebuildPoints animates reused dots.
         */
        BarPoint update(int posX, int posY, Integer value, String label, int index) {
            this.targetX = posX;
            this.targetY = posY;
            this.value = value;
            this.label = label;
            this.index = index;
            return this;
        }

        boolean reachedTarget() {
            return posX == targetX && posY == targetY;
        }


        /**
         * x and y move independently, so a dot can reach one coordinate before the other.
         */
        void advance() {
            posX = moveToward(posX, targetX, step);
            posY = moveToward(posY, targetY, step);
        }
    }

    /**
     * Values per series, one entry per day column; set by setValues.
     */
    private ArrayList<ArrayList<Integer>> seriesValues;
    /**
     * Dot centre x per column, filled by computeXPositions.
     */
    private ArrayList<Integer> xPositions = new ArrayList<>();
    /**
     * Pixel y for each grid row 0..yNum, filled by computeYGrid.
     */
    private ArrayList<Integer> gridYs = new ArrayList<>();
    /**
     * Target empty fractions per bar, from setLevels.
     */
    private ArrayList<Float> targetHeights;
    private DisplayMetrics displayMetrics;

    /**
     * Called from onDraw with the key of the slot under the screen centre.
     */
    public interface DayScrollListener {
        void onDayScrolled(String date);
    }

    private DayScrollListener scrollListener;

    public void setScrollThisDayListener(DayScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Takes effect at the next setValues or onMeasure, which rebuild the grid.
     */
    public void setVerticalUnm(int num) {
        this.verticalGridNum = num;
    }

    /**
     * 点标签
     */
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * 是否显示弹框
     */
    public boolean popupVisible = false;
    /**
     * Reused for the popup position so onDraw allocates no Point.
     */
    private final Point popupPoint = new Point();
    /**
     * 弹框文字画笔
     */
    private Paint textPaint = new Paint();
    /**
     * In raw pixels, unlike the dp-based gaps around it.
     */
    private final int labelGap = 12;
    /**
     * 弹框距离数据点距离
     */
    private final int popupGap = DensityUtil.dp2px(getContext(), 5);
    /**
     * 弹出框与余下距离
     */
    private final int popupPadding = DensityUtil.dp2px(getContext(), 2);

    /**
     * Content x under the horizontal middle of the display: the scroll offset plus half the
     * display width.
     */
    private int centerX;
    private int cornerX;
    private int cornerY;
    private int barBottomGap;

    private int scrollThreshold;
    private int selectedTextSize;
    private int gridLineCount;
    private int dateOffset;
    private int lowOffset;
    private int highOffset;
    private int peakOffset;

    /**
     * Records the scroll offset; scrollDelta is the change in centerX since the previous call.
     */
    public void setXPosition(int startX) {
        // Example: display width 1080, previous centerX 600, startX 90: scrollDelta = 540 + 90 -
        // 600 = 30, then centerX becomes 630.
        scrollDelta = (displayMetrics.widthPixels / 2) + startX - centerX;
        // centerX is startX offset by half the display widthPixels, the same offset the
        // constructor starts from.
        centerX = startX + (displayMetrics.widthPixels / 2);
        Log.d("SCROLL", centerX + "/" + scrollDelta);
    }
}
