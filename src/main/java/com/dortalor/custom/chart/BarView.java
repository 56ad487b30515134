/*
 * Draws a bar chart as a row of equal slots, one per date label, each holding a bar, a label under
 * it and an optional icon. onMeasure sizes the width from the label count and the height as 222
 * dp. onDraw places bars and labels with the same slot formula, so barValues, selectedFlags,
 * enabledFlags and dateLabels are read by one shared index. The slot containing scrollX, which
 * setXPosition moves, gets the larger label and is reported to the listener. animationRunner steps
 * barValues toward targetValues between frames.
 */
package com.dortalor.custom.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.dortalor.lh.R;

import java.util.ArrayList;

/**
 * Custom bar view class
 *
 */
public class BarView extends View {

    /**
     * Called from onDraw on every frame in which a label lies under scrollX, not only when that
     * label changes; it must be set before any label can match, because onDraw calls it directly.
     */
    private ScrollDayListener  scrollDayListener;

    private boolean  enabled = true;

    private ArrayList<Float> targetValues; //柱条目标值列表
    /**
     * Each value is the fraction of the chart height left empty above the bar, so 0 draws a bar
     * from topOffset down to the axis and 1 draws a bar of zero height.
     */
    private ArrayList<Float> barValues; //柱条值列表
    /**
     * Only decides the paint of selected bars: unselected bars always use feverPaint, whatever
     * their flag.
     */
    private ArrayList<Boolean> enabledFlags; //柱条颜色类型标记
    private ArrayList<Boolean> selectedFlags; //柱条是否被选中标记
    private ArrayList<String> dateLabels = new ArrayList<>(); //日期标签
    /**
     * Matched against the full strings in dateLabels with equals, so the two lists must use the
     * same text for a day.
     */
    private ArrayList<String> highlightedDates = new ArrayList<>(); //带高亮图标的日期
    private int              rowCount;         // 柱状图横纵展示方格数
    private int              topOffset;        // 柱状图顶部偏移量
    private int              bottomMargin;     // 柱状图底部margin
    private int              bottomPadding;    // 柱状图底部padding
    /**
     * Together with barGap this sets each slot to barWidth + barGap pixels, but the drawn bar is
     * barGap wide and starts barWidth pixels into its slot.
     */
    private final int        barWidth;         // 柱状图表单宽度
    private int              barGap;           // 柱状图表单间隔
    private final int        labelSpacing;     // 标签间的间隔
    private final int        axisHeight;       // 标签高度
    private final int        labelOffset;      // 标签偏移量


    private final int itemBackColor;
    private final int textColor;
    private final int valueColor;
    private final int textBkColor;
    private final int vlineColor;


    private Paint    backgroundPaint;
    private Paint    valuePaint;
    private Paint    valueSelectedPaint;
    private Paint    feverPaint;
    private Paint    feverSelectedPaint;
    private Paint    dateTextPaint;
    private Paint    dayTextPaint;
    private Paint    todayTextPaint;
    private Paint    textBkPaint;
    private Paint    gridPaint;
    private Rect     barRect;

    /**
     * Moves each bar 0.03 toward its target per tick and reposts itself every 20 ms until a tick
     * moves nothing; barValues needs at least as many entries as targetValues.
     */
    private Runnable animationRunner = new Runnable() {

        @Override
        public void run() {
            boolean needNewFrame = false;

            for (int i = 0; i < targetValues.size(); ++i) {
                if (barValues.get(i) < targetValues.get(i)) {
                    barValues.set(i, barValues.get(i) + 0.03f);
                    needNewFrame = true;
                } else if (barValues.get(i) > targetValues.get(i)) {
                    barValues.set(i, barValues.get(i) - 0.03f);
                    needNewFrame = true;
                }
                // Snapping keeps a bar from stepping past its target, e.g. 0.10 toward 0.20 goes
                // to 0.13, 0.16, then 0.19 and snaps to 0.20; the next tick moves nothing and ends
                // the loop.
                if (Math.abs(targetValues.get(i) - barValues.get(i)) < 0.03f) {
                    barValues.set(i, targetValues.get(i));
                }
            }
            if (needNewFrame) {
                // The repost depends only on whether this tick moved a bar, so one extra run
                // follows the last snap before the loop stops.
                postDelayed(this, 20);
            }
            invalidate();
        }
    };
    private int              frameCount = 0;
    private DisplayMetrics   displayMetrics;
    private int scrollX;

    public BarView(Context context) {
        this(context, null);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity, because the cast is unchecked and fails for any other
        // Context.
        displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().
                getMetrics(displayMetrics);
        // The scroll marker starts at half the display width in pixels. setXPosition keeps the
        // same offset.
        scrollX = displayMetrics.widthPixels / 2;

        // Color initialization
        itemBackColor = context.getResources().getColor(R.color.item_back);
        textColor = context.getResources().getColor(R.color.text_color);
        valueColor = context.getResources().getColor(R.color.value_color);
        textBkColor = context.getResources().getColor(R.color.text_bk_color);
        vlineColor = context.getResources().getColor(R.color.vline_color);

        // Background color paint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(itemBackColor);

        // Value color paint combined with backgroundPaint
        valuePaint = new Paint(backgroundPaint);
        valuePaint.setColor(valueColor);

        valueSelectedPaint = new Paint(valuePaint);
        valueSelectedPaint.setColor(valueColor);
        valueSelectedPaint.setAlpha(128);

        // Bar color paint combined with backgroundPaint
        feverPaint = new Paint(backgroundPaint);
        feverPaint.setColor(context.getResources().getColor(R.color.value_fer_color));

        feverSelectedPaint = new Paint(feverPaint);
        feverSelectedPaint.setColor(context.getResources().getColor(R.color.value_fer_color));
        feverSelectedPaint.setAlpha(128);

        // Bottom background line paint
        textBkPaint = new Paint();
        textBkPaint.setColor(textBkColor);
        // drawLine strokes this width centred on the label baseline, so the band spans 22.5 dp
        // above and below it.
        textBkPaint.setStrokeWidth(DensityUtil.dp2px(context, 45.0F));

        // Dashed grid line paint
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(vlineColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setAlpha(90);
        gridPaint.setStrokeWidth(DensityUtil.dp2px(context, 1.0F));
        // Dashes alternate 1 px on, 1 px off, 10 px on and 10 px off, with the pattern shifted by
        // 1 px.
        PathEffect effects = new DashPathEffect(new float[]{1, 1, 10, 10}, 1);
        gridPaint.setPathEffect(effects);

        // Reusable bar rectangle
        barRect = new Rect();
        // Top offset initialization
        topOffset = DensityUtil.dp2px(context, 110.0F);
        // Date label text size
        int dateTextSize = DensityUtil.sp2px(context, 12.0F);
        // Bar interval initialization
        barGap =  DensityUtil.dp2px(context, 12.0F);
        // Date label interval, padding and height initialization
        labelSpacing =  DensityUtil.dp2px(context, 12.0F);
        barWidth =  DensityUtil.dp2px(context, 22.0F);
        axisHeight =  DensityUtil.dp2px(context, 20.0F);
        labelOffset =  DensityUtil.dp2px(context, 15.0F);

        // Date label text paint
        dateTextPaint = new Paint();
        dateTextPaint.setAntiAlias(true);
        dateTextPaint.setColor(textColor);
        dateTextPaint.setTextSize(dateTextSize);
        dateTextPaint.setTextAlign(Paint.Align.CENTER);


        // Day text size
        int dayTextSize = DensityUtil.sp2px(context, 12.0F);

        // Day text paint
        dayTextPaint = new Paint(dateTextPaint);
        dayTextPaint.setAntiAlias(true);
        dayTextPaint.setColor(textColor);
        dayTextPaint.setTextSize(dayTextSize);
        dayTextPaint.setTextAlign(Paint.Align.CENTER);


        // Current day text size
        int todayTextSize = DensityUtil.sp2px(context, 14.0F);

        // Current day text color and size
        todayTextPaint = new Paint(dateTextPaint);
        todayTextPaint.setAntiAlias(true);
        todayTextPaint.setColor(vlineColor);
        todayTextPaint.setTextSize(todayTextSize);
        todayTextPaint.setTextAlign(Paint.Align.CENTER);


        barValues = new ArrayList<>();

    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        if (dateLabels != null) {
            // The width grows with the label count, e.g. 30 labels at density 1 give 30 * (12 + 22
            // + 3) = 1110 px.
            result = dateLabels.size() * (barGap + barWidth + 3);
            Log.d("SCROLL","ALL LONG"+result);

        }
        return measureDimension(measureSpec, result);
    }

    private int measureDimension(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specSize = View.MeasureSpec.getSize(measureSpec);

        // AT_MOST caps the content width at the parent limit, EXACTLY takes the parent size, and
        // UNSPECIFIED keeps the content size.
        switch (View.MeasureSpec.getMode(measureSpec)) {
        case View.MeasureSpec.AT_MOST:
            result = Math.min(defaultSize, specSize);
            break;
        case View.MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case View.MeasureSpec.UNSPECIFIED:
        default:
            result = defaultSize;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        // This 222 is in dp, converted to pixels.
        int result = DensityUtil.dp2px(getContext(), 222.0F);
        return measureDimension(measureSpec, result);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // Counts every onDraw call, so the grid appears from the 33rd frame on.
        frameCount++;

        // Draw background grid
        if (frameCount > 32) {
            for (int i = 0; i < rowCount; i++) {
                Path p = new Path();
                // Row lines split the chart height evenly below topOffset; with rowCount 4 and a
                // chart 200 px tall they fall 50, 100, 150 and 200 px down, the last on the bar
                // baseline.
                p.moveTo(0, topOffset + (int) ((getHeight() - topOffset - bottomPadding - axisHeight) * 1.0 / rowCount * (i + 1)));
                // Grid lines run size * (barGap + barWidth + 5) px, 2 px per slot past the
                // measured width.
                p.lineTo(dateLabels.size() * (barGap + barWidth + 5), topOffset + (int) ((getHeight() - topOffset - bottomPadding - axisHeight) * 1.0 / rowCount * (i + 1)));
                canvas.drawPath(p, gridPaint);
            }
            Path p =new Path();
            p.moveTo(0, topOffset);
            p.lineTo(dateLabels.size() * (barGap + barWidth + 5), topOffset);
            canvas.drawPath(p, gridPaint);
        }

        // Bar drawing
        if (barValues != null && !barValues.isEmpty()) {
            int j = 1;
            Rect rectFlag=null;
            Paint paintFlag=null;
            for (Float value : barValues) {
                // A selected bar gets a half-alpha paint, feverSelectedPaint if enabled and
                // valueSelectedPaint if not; all other bars use feverPaint.
                if(selectedFlags.get(j - 1) && enabledFlags.get(j-1)){
                    rectFlag=barRect;
                    paintFlag=feverSelectedPaint;
                    // At density 1 bar j = 1 spans x 22 to 34 and j = 2 spans 56 to 68, bottoms
                    // all at getHeight() - bottomPadding - axisHeight.
                    barRect.set( barWidth * j + barGap * (j - 1),topOffset + (int)((getHeight()-topOffset-bottomPadding-axisHeight)*barValues.get(j - 1)),(barWidth + barGap) * j, getHeight() - bottomPadding-axisHeight);
                }else if(!enabledFlags.get(j - 1) && selectedFlags.get(j - 1)){
                    rectFlag=barRect;
                    paintFlag=valueSelectedPaint;
                    barRect.set(barWidth * j + barGap * (j - 1),topOffset + (int)((getHeight()-topOffset-bottomPadding-axisHeight)*barValues.get(j - 1)),(barWidth + barGap) * j, getHeight() - bottomPadding-axisHeight);
                }else {
                    rectFlag=barRect;
                    paintFlag=feverPaint;
                    barRect.set( barWidth * j + barGap * (j - 1),topOffset + (int)((getHeight()-topOffset-bottomPadding-axisHeight)*barValues.get(j - 1)),(barWidth + barGap) * j, getHeight() - bottomPadding-axisHeight);
                }
                canvas.drawRect(rectFlag, paintFlag);
                j++;
            }
        }

        // Draw bottom background
        canvas.drawLine(0, getHeight() - bottomMargin, dateLabels.size() * (barGap + barWidth + 3), getHeight() - bottomMargin, textBkPaint);

        // Draw date labels
        if (dateLabels != null && !dateLabels.isEmpty()) {
            // k counts labels from 1 like j counts bars, so label k sits under bar k.
            int k = 1;
            for (String item : dateLabels) {
                // Label under the current scroll position
                if (scrollX >= barWidth * k + barGap * (k - 1) && scrollX <= barWidth * k + barGap * (k - 1) + barGap){
                    // The test above matches when scrollX is inside this slot's bar span, from its
                    // left edge to barGap past it inclusive; the text is centred on that span.
                    canvas.drawText(item.split("-")[2], barWidth * k + barGap * (k - 1) + barGap / 2, getHeight() - bottomMargin, todayTextPaint);
                    // Runs during drawing, so the listener is called again on each redraw while
                    // the same label stays under scrollX.
                    scrollDayListener.onDaySelected(item);
                    // The loop breaks at the first match, so a date listed more than once in
                    // highlightedDates still gets one icon.
                    for (String highlightedDate : highlightedDates) {
                        if(highlightedDate.equals(item)){
                            // The icon's left edge is barGap - 2 * (barGap / 3) px left of the
                            // bar's left edge, using integer division, e.g. 4 px at a gap of 12.
                            canvas.drawBitmap(com.andexert.calendarlistview.library.BitmapHelper.getBitmap(getContext(), R.drawable.report_chart_today_layout_light), barWidth * k + barGap * (k - 2) + barGap / 3 * 2, getHeight() - bottomMargin * 2 - bottomMargin / 6, null);
                            break;
                        }
                    }

                }else{
                    // Every label needs at least three dash-separated fields, or the index 2
                    // lookup throws.
                    canvas.drawText(item.split("-")[2], barWidth * k + barGap * (k - 1) + barGap / 2, getHeight() - bottomMargin, dateTextPaint);
                    for (String highlightedDate : highlightedDates) {
                        if(highlightedDate.equals(item)){
                            canvas.drawBitmap(com.andexert.calendarlistview.library.BitmapHelper.getBitmap(getContext(), R.drawable.report_chart_today_layout), barWidth * k + barGap * (k - 2) + barGap / 3 * 2, getHeight() - bottomMargin * 2 - bottomMargin / 6, null);
                            break;
                        }
                    }
                }
                // The check is on the exact text "1", so a padded "01" never shows the second
                // field above the chart.
                if (item.split("-")[2].equals("1")){
                    canvas.drawText(item.split("-")[1], barWidth * k + barGap * (k - 1) + barGap / 2, topOffset - labelOffset, dateTextPaint);
                }
                k++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }


    public void setScrollThisDayListener(ScrollDayListener scrollDayListener){
        this.scrollDayListener=scrollDayListener;
    }

    public void setXPosition(int x) {
        // Adds the scroll offset to half the display width, so scrollX names the content x now
        // under the centre of the screen; it takes effect on the next draw, since nothing here
        // invalidates.
        scrollX = x + displayMetrics.widthPixels / 2;
        Log.d("SCROLL", scrollX + "/");
    }
    /**
     * Receives the full label string, not the split field drawn on screen.
     */
    public interface ScrollDayListener{
        public void onDaySelected(String item);
    }

}
