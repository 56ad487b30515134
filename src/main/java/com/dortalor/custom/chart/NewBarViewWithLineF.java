/*
 * A horizontally scrolling Android chart view that draws animated rounded bars coloured by level 1
 * to 3 with level and time labels. It also draws a dashed horizontal grid, day labels over a thick
 * baseline band, and point series joined by curves, with a popup on the tapped point. setLabels
 * fixes the day slots and point x positions, and setLevelData sets bar targets and starts the
 * height animation. setSeriesData maps series values onto the vertical grid that updateGrid builds
 * from the measured height, and onMeasure rebuilds it on each pass. Two Runnables posted on the
 * view step bar heights and point positions every 20 ms, invalidating until every target is
 * reached. The host feeds its scroll offset to setXPosition, and onDraw compares the resulting
 * center with each day slot to notify OnScrollDayListener and fade a group label.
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
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;

import java.util.ArrayList;
import java.util.Date;

public class NewBarViewWithLineF extends View {

  /**
   * Called from onDraw with the day label whose slot range holds the scroll center; it fires on
   * every draw while the center stays in that range, not once per change.
   */
  public interface OnScrollDayListener {
    void onDayScrolled(String day);
  }


  /**
   * When true, setLabels widens barWidth to the widest day label's text width.
   */
  private boolean autoWidth = false;

  private ArrayList<String> dayLabels = new ArrayList<>();
  private ArrayList<String> yLabels = new ArrayList<>();
  /**
   * Per bar, the fraction of the plot height left empty above the bar, 1 - level/maxLevel; 0 puts
   * the bar top at topPadding.
   */
  private ArrayList<Float> targetHeights;
  private ArrayList<Integer> levelTypes;
  private ArrayList<Long> dates;

  /**
   * Each tick moves every current height 0.03 toward its target, so going from 1.0 to 0.333 takes
   * about 22 ticks of 20 ms before the snap below ends it.
   */
  private Runnable heightAnimator = new Runnable() {
    @Override
    public void run() {
      boolean needUpdate = false;
      for (int i = 0; i < targetHeights.size(); i++) {
        if (currentHeights.get(i) < targetHeights.get(i))
        {
          currentHeights.set(i,(currentHeights.get(i)+ 0.03f)) ;
          needUpdate = true;
        }
        else if (currentHeights.get(i) > targetHeights.get(i))
        {
          currentHeights.set(i,(currentHeights.get(i)-0.03f) );
          needUpdate = true;
        }
        // Without this snap a height could overshoot by up to 0.03 and alternate around its
        // target, reposting forever.
        if (Math.abs(targetHeights.get(i) - currentHeights.get(i))  < 0.03f)
        {
          currentHeights.set(i,targetHeights.get(i) );
        }
      }
      if (needUpdate) {
        // Continue animating - repost after delay
        postDelayed(this, 20);
      }

      // The tick that snaps still sets needUpdate, so one more run follows; it finds nothing to
      // move and stops reposting.
      invalidate();
    }

  };

  private int bottomPadding;
  private int labelHeight;

  private OnScrollDayListener scrollDayListener;
  private int itemBackColor;
  private int textColor;
  private int valueColor;
  private int textBgColor;
  private Context context;
  private DisplayMetrics displayMetrics;

  /**
   * Latest change of scrollCenter from setXPosition; onDraw subtracts it from fadeAlpha on each
   * draw in the fade range, not only once.
   */
  private int scrollDelta;

  /**
   * The popup for selectedBar is drawn only while this is true.
   */
  public boolean showPopup;
  /**
   * Indexed like targetHeights and levelTypes; setLevelData keeps its size equal to theirs.
   */
  private ArrayList<Float> currentHeights;

  public NewBarViewWithLineF(final Context context) {
    this(context, null);

  }

  /**
   * Set on touch down and promoted to selectedBar on touch up, so a tap selects the point found
   * where the finger went down.
   */
  private BarPoint pressedBar;
  private BarPoint selectedBar;

  public NewBarViewWithLineF(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    // The context is cast to Activity, so this view must be inflated or built with an Activity
    // context.
    displayMetrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // The scroll center starts at half the display width in pixels; setXPosition moves it by the
    // same half-width offset.
    scrollCenter = displayMetrics.widthPixels / 2;


    itemBackColor = context.getResources().getColor(R.color.item_back);
    textColor = context.getResources().getColor(R.color.text_color);
    valueColor = context.getResources().getColor(R.color.value_color);
    textBgColor = context.getResources().getColor(R.color.text_bk_color);
    vlineColor = context.getResources().getColor(R.color.vline_color);
    baselinePaint = new Paint();
    baselinePaint.setColor(textBgColor);
    // The 80dp stroke makes the baseline drawn in onDraw a band reaching 40dp above and below its
    // y.
    baselinePaint.setStrokeWidth(DisplayUtil.dpToPx(context, 80f));

    // Each level paint copies the previous one, so all share the 80dp stroke width, which
    // drawRoundRect with the default fill style does not use.
    level3BarPaint = new Paint(baselinePaint);
    level3BarPaint.setColor(context.getResources().getColor(R.color.value_fer_color));
    level2BarPaint = new Paint(level3BarPaint);
    level2BarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_seven));
    level1BarPaint = new Paint(level2BarPaint);
    level1BarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_three));

    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setColor(vlineColor);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setAntiAlias(true);
    // setColor replaced the alpha with the colour's own, so the alpha is set after it.
    gridPaint.setAlpha(20);
    gridPaint.setStrokeWidth(DisplayUtil.dpToPx(context, 1f));
    // The intervals give a repeating pattern of 1 on, 1 off, 10 on, 10 off, started at phase 1.
    gridPaint.setPathEffect(new DashPathEffect(new float[]{1, 1, 10, 10}, 1));

    // Alpha 50 against 20 makes the quarter lines and the top line stand out from the other grid
    // lines.
    faintGridPaint = new Paint(gridPaint);
    faintGridPaint.setAlpha(50);

    barRect = new RectF();
    topPadding = DisplayUtil.dpToPx(context, 10f);
    barWidth = DisplayUtil.dpToPx(context, 65f);
    // The inset is taken from both sides of a slot, so the drawn bar is barWidth - 2 * barInset
    // wide.
    barInset = DisplayUtil.dpToPx(context, 25f);

    barGap = DisplayUtil.dpToPx(context, 22f);
    bottomOffset = DisplayUtil.dpToPx(context, 40f);
    dayLabelOffset = DisplayUtil.dpToPx(context, 22f);


    int dayLabelTextSize = DisplayUtil.spToPx(context, 18);
    dayLabelPaint = new Paint();
    dayLabelPaint.setAntiAlias(true);
    dayLabelPaint.setColor(textColor);
    dayLabelPaint.setTextSize(dayLabelTextSize);
    dayLabelPaint.setTextAlign(Paint.Align.CENTER);

    int smallDayLabelTextSze = DisplayUtil.spToPx(context, 12);
    smallLabelPaint = new Paint(dayLabelPaint);
    smallLabelPaint.setAntiAlias(true);
    smallLabelPaint.setColor(textColor);
    smallLabelPaint.setTextSize(smallDayLabelTextSze);
    smallLabelPaint.setTextAlign(Paint.Align.CENTER);

    int highLightLabelTextSize = DisplayUtil.spToPx(context, 16);
    highlightLabelPaint = new Paint(dayLabelPaint);
    highlightLabelPaint.setAntiAlias(true);
    highlightLabelPaint.setColor(vlineColor);
    highlightLabelPaint.setTextSize(highLightLabelTextSize);
    highlightLabelPaint.setTextAlign(Paint.Align.CENTER);

    dateLabelPaint = new Paint(dayLabelPaint);
    dateLabelPaint.setAntiAlias(true);
    dateLabelPaint.setColor(textColor);
    dateLabelPaint.setTextSize(DisplayUtil.spToPx(context, 13));
    dateLabelPaint.setTextAlign(Paint.Align.CENTER);

    valueLabelPaint = new Paint(dayLabelPaint);
    valueLabelPaint.setAntiAlias(true);
    valueLabelPaint.setColor(vlineColor);
    valueLabelPaint.setTextSize(DisplayUtil.spToPx(context, 13));
    valueLabelPaint.setTextAlign(Paint.Align.CENTER);
    valueLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));


    currentHeights = new ArrayList<>();
    // Fixed label heights below topPadding for level 1, 2 and 3, used instead of the animated bar
    // top.
    lowLevelY = DisplayUtil.dpToPx(context,147);
    highLevelY = DisplayUtil.dpToPx(context,83);
    peakLevelY = DisplayUtil.dpToPx(context,30);
    dateOffset = DisplayUtil.dpToPx(context,19);
    cornerRadiusX = DisplayUtil.dpToPx(context,20f);
    cornerRadiusY = DisplayUtil.dpToPx(context,20f);
    barBottomGap =  DisplayUtil.dpToPx(context,5f);
    labelThreshold =  DisplayUtil.dpToPx(context,20f);
    labelTextSize =  DisplayUtil.spToPx(context,12f);
    fadeAlpha = 0;
    // Number of dashed grid lines below the top line drawn in onDraw.
    gridRows =20;

    // textPaint is built by its field initializer, which runs before this body, so it can be set
    // up here; it draws the popup text.
    textPaint.setAntiAlias(true);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(DisplayUtil.spToPx(getContext(), 13f));
    textPaint.setStrokeWidth(5f);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  /**
   * Hit-tests the touch against a square around each point's current, possibly still animating,
   * position and returns the first match in series order.
   */
  private BarPoint findBarAt(int x, int y) {
    if (barPoints.isEmpty()) {
      return null;
    }

    // Squares of neighbouring points overlap by barGap, since points are barWidth + barGap apart;
    // the earlier point wins there.
    int radius = barGap + barWidth / 2;
    Region region = new Region();
    for (ArrayList<BarPoint> list : barPoints) {
      for (BarPoint bp : list) {
        int bx = bp.x;
        int by = bp.y;

        region.set(bx - radius, by - radius, bx + radius, by + radius);
        if (region.contains(x, y)) {
          return bp;
        }
      }
    }
    return null;
  }

  /**
   * Rebuilds the value-to-y table from measuredHeight and remaps every series point onto it, so it
   * must follow a measure pass to use the right height.
   */
  private void updateGrid() {
    int gridUnit = getVerticalGridlNum();


    int i;
    gridYPositions.clear();
    for (i = 0; i < gridUnit + 1; i++) {
      // Entry i lies i/gridUnit of the usable height below gridStartOffset; with gridUnit 210 and
      // usable height 420, entry 105 is 210 below it.
      gridYPositions.add(gridStartOffset + (measuredHeight - gridStartOffset - labelHeight - labelGap - headerHeight - bottomPadding) * i / gridUnit);
    }

    buildPoints(gridUnit);
  }

  /**
   * Draws a dot of dotRadius at each point's current position, coloured per series.
   */
  private void drawDots(Canvas canvas) {
    Paint mPaint = new Paint();
    mPaint.setAntiAlias(true);
    Paint mPaint2 = new Paint(mPaint);
    mPaint2.setColor(Color.parseColor("#FFB0C0"));
    if (barPoints == null || barPoints.isEmpty())
      return;

    for (int i = 0; i < barPoints.size(); i++) {
      mPaint.setColor(barColors[i % barColors.length]);
      for (BarPoint bp : barPoints.get(i)) {
        canvas.drawCircle(bp.x, bp.y, dotRadius, mPaint);
      }
    }
  }

  private void drawPopup(Canvas canvas, String str, Point p, int color) {
    // A one-character label gets 8dp side padding and longer labels 5dp, which keeps short popups
    // from being too narrow.
    int draPadding = str.length() == 1 ? DisplayUtil.dpToPx(getContext(), 8.0f) : DisplayUtil.dpToPx(getContext(), 5.0f);
    int startx = p.x;
    int starty = p.y - DisplayUtil.dpToPx(getContext(), 5.0f);
    Rect bounds = new Rect();
    textPaint.getTextBounds(str, 0, str.length(), bounds);
    // The box is centered on the point, its top above the text by popupOffset twice plus
    // popupPadding, and its bottom popupOffset below starty less popupPadding.
    Rect rect = new Rect(startx - bounds.width() / 2 - draPadding, starty - (bounds.height() + textOffset) - popupOffset * 2 - popupPadding,
        startx + bounds.width() / 2 + draPadding, starty + popupOffset - popupPadding);

    // The cast needs the popup resource to be a bitmap; MULTIPLY tints its white areas to the
    // series colour.
    Drawable mDrawable = context.getDrawable(R.drawable.popup_white);
    BitmapDrawable bitmapDrawable = (BitmapDrawable) mDrawable;
    bitmapDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    mDrawable.setBounds(rect);
    mDrawable.draw(canvas);
    // The text baseline sits textOffset plus popupPadding above starty, inside the box.
    canvas.drawText(str, startx, starty - textOffset - popupPadding, textPaint);
  }


  /**
   * AT_MOST caps the desired size at the spec size, EXACTLY takes the spec size, and UNSPECIFIED
   * takes the desired size.
   */
  private int measureSize(int measureSpec, int desiredSize) {
    int size = MeasureSpec.getSize(measureSpec);
    switch (MeasureSpec.getMode(measureSpec)) {
      case MeasureSpec.AT_MOST:
        return Math.min(desiredSize, size);
      case MeasureSpec.EXACTLY:
        return size;
      default:
        return desiredSize;
    }
  }

  /**
   * Fills count + 1 x positions, one per day slot, which buildPoints reads by value index.
   */
  private void computeXPositions(int count) {
    int i;
    xPositions.clear();
    for (i = 0; i < count + 1; i++) {
      // Entry i is i * (barGap + barWidth) + barWidth / 2 + xStartOffset; when xStartOffset equals
      // barGap this is the center of bar slot i + 1.
      xPositions.add(barGap * i + barWidth * i + barWidth / 2 + xStartOffset);
    }
  }

  /**
   * Joins consecutive points of each series with a cubic curve in the series colour.
   */
  private void drawCurves(Canvas canvas) {
    Paint mPaint = new Paint();
    mPaint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 1.0f));
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setAntiAlias(true);
    Path path = new Path();
    path.reset();
    for (int i = 0; i < barPoints.size(); i++) {
      mPaint.setColor(barColors[i % barColors.length]);
      for (int j = 0; j < barPoints.get(i).size() - 1; j++) {
        path.moveTo(barPoints.get(i).get(j).x, barPoints.get(i).get(j).y);

        float x0 = barPoints.get(i).get(j).x;
        // y0 holds the horizontal distance between the two points, not a y value.
        float y0 = barPoints.get(i).get(j + 1).x - barPoints.get(i).get(j).x;
        float x1 =
            x0 + y0 / 2.0f;
        float y1 = barPoints.get(i).get(j).y;
        float x2 = barPoints.get(i).get(j).x + y0 / 2.0f;
        float y2 = barPoints.get(i).get(j + 1).y;
        float x3 = barPoints.get(i).get(j + 1).x;
        float y3 = barPoints.get(i).get(j + 1).y;
        // Both control points sit at the horizontal midpoint, one at each point's height, so the
        // curve leaves and enters flat.
        path.cubicTo(x1, y1, x2, y2, x3, y3);

        // Points more than a week apart are not connected
        if (barPoints.get(i).get(j + 1).x > barPoints.get(i).get(j).x
            + (barWidth + barGap) * 7) {
          path.reset();
          continue;
        }

        canvas.drawPath(path, mPaint);
      }
    }
  }

  /**
   * Maps each non-zero value to a point at xPositions[j] and the grid y for that value, reusing
   * earlier points so they glide to new targets.
   */
  private void buildPoints(int gridNum) {
    int i;
    // The list is cleared only when the series count changes. Otherwise existing points are
    // updated in place and slide to their new targets; only added points start at y 0.
    if (seriesValues == null || barPoints.size() != seriesValues.size()) {
      barPoints.clear();
    }


    if (seriesValues != null && !seriesValues.isEmpty()) {

      if (barPoints.size() == 0) {
        for (i = 0; i < seriesValues.size(); i++) {
          barPoints.add(new ArrayList<BarPoint>());
        }
      }


      for (i = 0; i < seriesValues.size(); i++) {
        int j;
        // existingCount is the number of points already in this series, which can be reused in
        // order.
        int existingCount = barPoints.get(i).isEmpty() ? 0 : barPoints.get(i).size();
        int k = 0;
        for (j = 0; j < seriesValues.get(i).size(); j++) {
          // A zero value gets no point, so k counts only non-zero values and stays behind j.
          if (seriesValues.get(i).get(j) == 0) {
            continue;
          }
          int x3 = xPositions.get(j);
          // Index gridNum - value puts 0 at the bottom entry; getVerticalGridlNum makes gridNum at
          // least value + 1, so non-negative values stay in range.
          int x4 = gridYPositions.get(gridNum - seriesValues.get(i).get(j));
          if (k > existingCount - 1) {
            // New points start at y 0, the top edge, and drop into place.
            barPoints.get(i).add(new BarPoint(x3, 0, x3, x4, seriesValues.get(i).get(j), pointLabels.get(j), i));
            k++;
            continue;
          }
          barPoints.get(i).set(k, barPoints.get(i).get(k).update(x3, x4, seriesValues.get(i).get(j), pointLabels.get(j), i));
          k++;
        }
        // Points beyond the current non-zero count are dropped from the end.
        while (barPoints.get(i).size() > k) {
          barPoints.get(i).remove(barPoints.get(i).size() - 1);
        }
      }
    }

    // Removing a pending run first keeps a single animation chain; two chains would step points
    // twice per 20 ms.
    removeCallbacks(pointAnimator);
    post(pointAnimator);
  }

  /**
   * Steps every point once per tick and reposts until all have reached their targets.
   */
  private Runnable pointAnimator = new Runnable() {
    @Override
    public void run() {
      boolean needUpdate = false;

      for (ArrayList<BarPoint> list : barPoints) {
        for (BarPoint bp : list) {
          bp.moveOneStep();
          if (!bp.isAtTarget()) {
            needUpdate = true;
          }
        }
      }

      if (needUpdate) {
        // Continue animating - repost after delay
        postDelayed(this, 20);
      }

      invalidate();
    }
  };

  private RectF barRect;

  private int topPadding;

  private int barWidth;
  private int barInset;
  private int barGap;
  private int bottomOffset;
  private int dayLabelOffset;
  private Paint dayLabelPaint;
  private Paint highlightLabelPaint;
  private Paint smallLabelPaint;
  /**
   * All three series colours are equal; series i uses entry i modulo 3.
   */
  private int barColors[] = {Color.parseColor("#FFB0C0"), Color.parseColor("#FFB0C0"), Color.parseColor("#FFB0C0")};
  private ArrayList<ArrayList<Integer>> seriesValues;
  /**
   * One list per series, holding only points for non-zero values.
   */
  private ArrayList<ArrayList<BarPoint>> barPoints = new ArrayList<>();
  private ArrayList<String> pointLabels = new ArrayList<>();
  private ArrayList<Integer> xPositions = new ArrayList<>();
  /**
   * Entry 0 is the top of the grid; entries grow downward.
   */
  private ArrayList<Integer> gridYPositions = new ArrayList<>();
  /**
   * Lowest value range for the vertical grid; getVerticalGridlNum raises it to the largest value
   * plus one.
   */
  private int verticalUnit = 210;
  private int gridStartOffset = DisplayUtil.dpToPx(getContext(), 1);
  private int labelGap = DisplayUtil.spToPx(getContext(), 5f);
  private Paint gridPaint;
  private Paint faintGridPaint;
  private int xStartOffset = DisplayUtil.spToPx(getContext(), 22f);


  /**
   * Desired width is the label count times barWidth + barGap plus 3 pixels; with barWidth 65,
   * barGap 22 and 10 labels that is 900.
   */
  private int measureWidth(int measureSpec) {
    int mWidth = 0;
    if (dayLabels != null) {

      mWidth = dayLabels.size() * (barWidth + barGap +3)  ;
      Log.d("SCROLL","ALL LONG" + mWidth);

    }
    return measureSize(measureSpec, mWidth);
  }


  private int measureHeight(int measureSpec) {

    // The view asks for 222 pixels of height unless the spec decides otherwise.
    return measureSize(measureSpec, 222);
  }

  /**
   * Returns the label count minus one, at least 1, so computeXPositions makes one position per
   * label and 2 when there are 0 or 1 labels.
   */
  private int getHorizontalGridNum() {
    int offset = dayLabels.size() - 1;
    if (offset < 1) {
      offset = 1;
    }
    return offset;
  }

  /**
   * With verticalUnit 210 and a largest value of 250 this returns 251; with only smaller values it
   * returns 210.
   */
  private int getVerticalGridlNum() {
    int maxValue = verticalUnit;

    if (seriesValues != null && !seriesValues.isEmpty()) {

      for (ArrayList<Integer> list : seriesValues) {
        for (Integer value : list) {
          if (maxValue < value + 1) {
            maxValue = value + 1;
          }
        }
      }
    }
    return maxValue;
  }


  /**
   * Stores the day labels, grows labelHeight and bottomPadding to fit them, and recomputes point x
   * positions; it must run before setSeriesData, whose points read xPositions by value index.
   */
  public void setLabels(ArrayList<String> dayLabels, ArrayList<String> yLabels) {
    this.dayLabels = dayLabels;
    this.yLabels = yLabels;

    Rect rect = new Rect();
    this.bottomPadding = DisplayUtil.dpToPx(getContext(), 20);

    // labelHeight only grows across calls, while bottomPadding restarts at 20dp and grows to the
    // deepest text descent.
    for (String str : dayLabels) {
      dayLabelPaint.getTextBounds(str, 0, str.length(), rect);
      if (labelHeight < rect.height()) {
        labelHeight = rect.height();
      }
      if (autoWidth && barWidth < rect.width()) {
        barWidth = rect.width();
      }
      if (bottomPadding < Math.abs(rect.bottom)) {
        bottomPadding = Math.abs(rect.bottom);
      }
    }

    // setMinimumWidth requests a new layout, which reruns onMeasure and so updateGrid.
    setMinimumWidth(2);
    postInvalidate();

    computeXPositions(getHorizontalGridNum());
  }

  /**
   * Sets bar levels and their times; levels and dateList are kept as given, and dateList needs an
   * entry for each level for the labels to draw.
   */
  public void setLevelData(ArrayList<Integer> levels,ArrayList<Long> dateList, int maxLevel)
  {
   targetHeights = new ArrayList<>();
    dates = new ArrayList<>();
    levelTypes = new ArrayList<>();
    dates=dateList;
    levelTypes = levels;
    // A maxLevel of 0 is treated as 1 so the division below is defined.
    if (maxLevel ==0 ) maxLevel=1;
    for (Integer level: levels)
    {
      // Level 2 of maxLevel 3 gives 1 - 0.667 = 0.333, so a third of the plot stays empty above
      // the bar.
      targetHeights.add(1-(float)level/maxLevel);
    }

    // New bars start at 1.0, the bottom of the plot, and grow; extra current heights are dropped
    // from the end.
    if(currentHeights.isEmpty() || currentHeights.size() < targetHeights.size()) {
      int heightsToAdd = targetHeights.size() - currentHeights.size();
      for (int i = 0; i < heightsToAdd; i++) {
        currentHeights.add(1.0f);
      }
    }
    else if (currentHeights.size() > targetHeights.size())
    {
      int heightsToRemove = currentHeights.size() - targetHeights.size();
      for (int i = 0; i < heightsToRemove; i++) {
        currentHeights.remove(currentHeights.size() - 1);
      }
    }
    setMinimumWidth(2);
   // The pending animation run is removed first so only one chain steps the heights.
   removeCallbacks(heightAnimator);
    post(heightAnimator);
  }

  public void setSeriesData(ArrayList<ArrayList<Integer>> values, ArrayList<String> labels) {
    // The selection is cleared because the point it refers to may be reused for another value or
    // removed.
    selectedBar = null;
    seriesValues = values;
    this.pointLabels = labels;
    updateGrid();
    setMinimumWidth(0);
    postInvalidate();
  }

  private Paint level3BarPaint;
  private Paint level2BarPaint;
  private Paint level1BarPaint;
  private Paint baselinePaint;
  private int lowLevelY;
  private int highLevelY;
  private int dateOffset;
  private int cornerRadiusX;
  private int cornerRadiusY;
  private int measuredHeight;
  private int barBottomGap;
  private int labelThreshold;
  private Paint dateLabelPaint;
  private int vlineColor;
  private int labelTextSize;
  private Paint valueLabelPaint;
  private Paint textPaint = new Paint();
  /**
   * Raw pixel gap between the popup text baseline and the box.
   */
  private int textOffset = 12;
  private int popupPadding = DisplayUtil.dpToPx(getContext(), 5.0f);
  private int popupOffset = DisplayUtil.dpToPx(getContext(), 2.0f);
  private int dotRadius = DisplayUtil.dpToPx(getContext(), 3.0f);
  /**
   * Reused by onDraw to pass the selected point's position without allocating.
   */
  private Point tempPoint = new Point();
  private int headerHeight = DisplayUtil.spToPx(getContext(), 18.0f);
  private int zeroInset = DisplayUtil.dpToPx(getContext(), 0.0f);
  private int peakLevelY;
  /**
   * Alpha of the fading group label, kept between 0 and 255 and changed by scrollDelta each time
   * it is drawn.
   */
  private int fadeAlpha;

  /**
   * Counts onDraw calls; the grid is skipped on the first two.
   */
  private int drawCount = 0;
  private int gridRows ;
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
  }

  /**
   * Content x at the middle of the display, compared with each day slot in onDraw.
   */
  private int scrollCenter;
  private final int minGridCount = 1;


  @Override
  protected void onDraw(Canvas canvas) {
    drawCount++;
// Draw horizontal grid lines

    if (drawCount>2) {
      for (int i = 0; i < gridRows; i++) {
        Path gridPath = new Path();
        // Line i lies (i + 1)/20 of the plot height below topPadding; with a plot of 400 the first
        // is 20 down and the last at the plot bottom.
        gridPath.moveTo(0, topPadding + (int) ((getHeight() - topPadding - labelHeight - bottomOffset) * 1.0 / gridRows * (i + 1)));
        gridPath.lineTo(dayLabels.size() * (barWidth + barGap + 5), topPadding + (int) ((getHeight() - topPadding - labelHeight - bottomOffset) * 1.0 / gridRows * (i + 1)));
        if (i == 4 ||i == 9 ||i == 14 )
        {
          canvas.drawPath(gridPath, faintGridPaint);
        }
        else {
          canvas.drawPath(gridPath, gridPaint);
        }
      }

      Path gridPath = new Path();
      gridPath.moveTo(0, topPadding);
      gridPath.lineTo(dayLabels.size() * (barWidth + barGap + 5), topPadding);
      canvas.drawPath(gridPath, faintGridPaint);

    }

    // Draw bars
    if (currentHeights != null && !currentHeights.isEmpty()) {

      // Slot i spans i * barGap + (i - 1) * barWidth to i * (barGap + barWidth); with barGap 22,
      // barWidth 65 and barInset 25, slot 1 is 22 to 87 and its bar 47 to 62.
      for (int i = 1; i <= currentHeights.size(); i++) {
        if (levelTypes != null && !levelTypes.isEmpty()) {

          // Only levels 1, 2 and 3 draw a bar; any other level leaves its slot empty.
          switch (levelTypes.get(i-1) )
          {
            case 1:
              barRect.set(i * barGap + (i - 1) * barWidth + barInset
                  , topPadding + (int) ((getHeight() - topPadding - labelHeight - bottomOffset) * currentHeights.get(i - 1))
                  , i * (barGap + barWidth) - barInset
                  , getHeight() - labelHeight - bottomOffset - barBottomGap

              );
              canvas.drawRoundRect(barRect,cornerRadiusX,cornerRadiusY,level1BarPaint);
              break;
            case 2:
              barRect.set(i * barGap + (i - 1) * barWidth + barInset
                  , topPadding + (int) ((getHeight() - topPadding - labelHeight - bottomOffset) * currentHeights.get(i - 1))
                  , i * (barGap + barWidth) - barInset
                  , getHeight() - labelHeight - bottomOffset- barBottomGap
              );
              canvas.drawRoundRect(barRect,cornerRadiusX,cornerRadiusY,level2BarPaint);
              break;
            case 3:
              barRect.set(i * barGap + (i - 1) * barWidth + barInset
                  , topPadding + (int) ((getHeight() - topPadding - labelHeight - bottomOffset) * currentHeights.get(i - 1))
                  , i * (barGap + barWidth) - barInset
                  , getHeight() - labelHeight - bottomOffset- barBottomGap
              );
              canvas.drawRoundRect(barRect,cornerRadiusX,cornerRadiusY,level3BarPaint);
              break;
          }
        }
      }
    }

    // Each level's name and formatted time are drawn centered on its slot at a fixed height for
    // that level.
    if (dates != null && !dates.isEmpty() && levelTypes != null && !levelTypes.isEmpty()) {

      for (int p = 1; p <= levelTypes.size(); p++) {
        int level = levelTypes.get(p-1);
        switch (level) {
          case 1:
            canvas.drawText(getResources().getString(R.string.common_low), p * barGap + (p - 1) * barWidth + barWidth / 2, topPadding + lowLevelY, valueLabelPaint);
            canvas.drawText(AppHelper.formatTime(context, new Date(dates.get(p-1))), p * barGap + (p-1) * barWidth + barWidth / 2, topPadding + lowLevelY  + dateOffset, dateLabelPaint);
            break;
          case 2:
            canvas.drawText(getResources().getString(R.string.common_high), p * barGap + (p - 1) * barWidth + barWidth / 2, topPadding + highLevelY, valueLabelPaint);
            canvas.drawText(AppHelper.formatTime(context, new Date(dates.get(p-1))), p * barGap + (p-1) * barWidth + barWidth / 2, topPadding + highLevelY  + dateOffset, dateLabelPaint);

            break;
          case 3:
            canvas.drawText(getResources().getString(R.string.common_peak), p * barGap + (p - 1) * barWidth + barWidth / 2, topPadding + peakLevelY, valueLabelPaint);
            canvas.drawText(AppHelper.formatTime(context, new Date(dates.get(p-1))), p * barGap + (p-1) * barWidth + barWidth / 2, topPadding + peakLevelY  + dateOffset, dateLabelPaint);
            break;
        }
      }
    }
    // Draw common baseline
    canvas.drawLine(0, getHeight() - bottomPadding,  dayLabels.size() * (barWidth + barGap + 3), getHeight() -  bottomPadding, baselinePaint);

    if (dayLabels != null && !dayLabels.isEmpty()) {


      for (int i = 1; i <= dayLabels.size(); i++) {
        String str = dayLabels.get(i-1);

        // The day fires when the center lies between 4 and 5 bar widths past its slot start; these
        // ranges are barWidth wide and barWidth + barGap apart, so at most one day matches per
        // draw.
        if (scrollCenter >= i * barGap + (i - 1) * barWidth + barWidth*4
            &&  scrollCenter <= i * barGap + (i - 1) * barWidth + barWidth*4 +barWidth)
        {

          // The listener is called without a null check, so setScrollThisDayListener has to run
          // before labels are drawn.
          scrollDayListener.onDayScrolled(str);
        }
        // Labels are split on "-" and need at least three parts; the third part "1" adds a
        // "second, first" group label, hidden while the center is in this range.
        if ((scrollCenter >= i * barGap + (i - 1) * barWidth + barWidth*5 - labelThreshold
            &&  scrollCenter <= i * barGap + (i - 1) * barWidth + barWidth*5 +barWidth) ? false : str.split("-")[2].equals("1")) {
          if (scrollCenter >= i * barGap + (i - 1) * barWidth + barWidth*4 - labelThreshold
              &&  scrollCenter <= i * barGap + (i - 1) * barWidth + barWidth*4 +barWidth)
          {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(textColor);
            paint.setTextSize(labelTextSize);
            // A positive delta fades the label out and a negative one fades it in; from 0, a delta
            // of -30 gives alpha 30.
            fadeAlpha = fadeAlpha - scrollDelta;
            if ( fadeAlpha > 255)  fadeAlpha = 255;
            else  if( fadeAlpha < 0)  fadeAlpha =0;

            paint.setAlpha(fadeAlpha);
            // The fading label starts a ninth of a bar width into the slot rather than centered.
            canvas.drawText(str.split("-")[1] + ", " + str.split("-")[0], i * barGap + (i - 1) * barWidth + barWidth/9, getHeight() - bottomPadding - dayLabelOffset, paint);
          }
          else {
            canvas.drawText(str.split("-")[1] + ", " + str.split("-")[0], i * barGap + (i - 1) * barWidth + barWidth / 2, getHeight() - bottomPadding - dayLabelOffset, smallLabelPaint);
          }

        }
        // The third part of the label is drawn centered on the slot on top of the baseline band.
        canvas.drawText(str.split("-")[2], i * barGap + (i - 1) * barWidth + barWidth / 2, getHeight() - bottomPadding, dayLabelPaint);

      }

    }

    // Curves, dots and the popup come last so they are painted over the bars and labels.
    drawCurves(canvas);
    drawDots(canvas);
    if (showPopup && selectedBar != null) {
      // The popup shows the selected point's label at its current position in its series colour.
      drawPopup(canvas, String.valueOf(selectedBar.label), selectedBar.toPoint(tempPoint),barColors[selectedBar.seriesIndex % barColors.length]);
    }


  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int mWidth = measureWidth(widthMeasureSpec);
    measuredHeight = measureHeight(heightMeasureSpec);
    // updateGrid needs the newly measured height, so it runs after measureHeight and before the
    // dimension is set.
    updateGrid();

    setMeasuredDimension(mWidth, measuredHeight);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x;
    int y;
    // Action 0 is ACTION_DOWN; returning true here keeps the rest of the gesture coming to this
    // view.
    if (event.getAction() == 0) {

      x = (int) event.getX();
      y = (int) event.getY();
      pressedBar = findBarAt(x, y);
      return true;
    } else if (event.getAction() == 1 && pressedBar != null) {
      selectedBar = pressedBar;
      pressedBar = null;
      postInvalidate();
    }

    return true;
  }

  public void setScrollThisDayListener(OnScrollDayListener onPopulatedListener) {
    scrollDayListener = onPopulatedListener;
  }

  /**
   * Sets the lowest vertical range; it takes effect at the next updateGrid.
   */
  public void setVerticalUnm(int num) {
    this.verticalUnit = num;
  }


  /**
   * The new center is xPosition plus half the display width. scrollDelta is how far it moved:
   * with widthPixels 1920, center 960 and xPosition 100, the delta is 100 and the new center is
   * 1060. This method does not redraw the view.
   */
  public void setXPosition(int xPosition) {
    scrollDelta = displayMetrics.widthPixels/2 + xPosition - scrollCenter;
    scrollCenter = xPosition + displayMetrics.widthPixels / 2;

    Log.d("SCROLL",scrollCenter+"/"+scrollDelta);
  }

  /**
   * A point that moves from its current x, y toward targetX, targetY one step per animation tick
   * and keeps its value, label and series index.
   */
  class BarPoint {
    int x;
    int y;
    int targetX;
    int targetY;
    int value;
    String label;
    /**
     * Both axes move by up to 18dp per tick.
     */
    int stepSize = DisplayUtil.dpToPx(getContext(), 18.0f);
    int seriesIndex;

    BarPoint(int startX, int startY, int tx, int ty, Integer value, String label, int seriesIndex) {
      this.x = startX;
      this.y = startY;

      this.seriesIndex = seriesIndex;
      update(tx, ty, value, label, seriesIndex);
    }

    /**
     * With step 18 and target 50, current goes 0, 18, then 36, which is within 18 of 50 and snaps
     * to 50.
     */
    private int stepToward(int current, int target, int step) {
      if (current < target) {
        current += step;
      } else if (current > target) {
        current -= step;
      }

      if (Math.abs(target - current) < step) {
        current = target;
      }
      return current;
    }

    /**
     * Writes into the caller's Point and returns it, so no Point is allocated.
     */
    Point toPoint(Point point) {
      point.set(x, y);
      return point;
    }

    /**
     * Changes only the target and data, not the current position, so a reused point animates from
     * where it is; it returns this for use in list set calls.
     */
    BarPoint update(int tx, int ty, Integer value, String label, int seriesIndex) {
      this.targetX = tx;
      this.targetY = ty;
      this.value = value;
      this.label = label;
      this.seriesIndex = seriesIndex;
      return this;
    }

    boolean isAtTarget() {
      return (this.x == targetX) && (this.y == targetY);
    }

    /**
     * x and y move independently, so one axis can arrive before the other.
     */
    void moveOneStep() {
      x = stepToward(x, targetX, stepSize);
      y = stepToward(y, targetY, stepSize);
    }
  }


}
