/*
 * Draws a bar chart laid out left to right with one slot per entry. Each slot gets a rounded bar
 * whose height comes from animatedValues and whose color comes from levels, a caption with a
 * formatted time, a wide baseline and a day label along the bottom. Slot i (counting from 1)
 * starts at barGap·i + barWidth·(i−1), and the lists are all read by that same index. The host
 * feeds scroll positions through setXPosition. onDraw compares the resulting indicatorX with each
 * slot to fade month labels and to report the day under it to a ScrollThisDayListener.
 */
package com.dortalor.custom.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;

import java.util.ArrayList;
import java.util.Date;

public class NewBarView extends View {
	private Context context;
	private DisplayMetrics metrics;
	/**
	 * Compared with slot windows in onDraw; it is xPosition plus half the display's heightPixels,
	 * so it starts where setXPosition(0) would put it.
	 */
	private int indicatorX;
	/**
	 * New indicatorX minus old, set by setXPosition; onDraw subtracts it from labelAlpha while
	 * fading a month label and then zeroes it, so each movement is applied once.
	 */
	private int scrollDelta;
	
	private final int itemBackColor;
	private final int textColor;
	private final int valueColor;
	private final int textBackColor;
	private final int verticalLineColor;
	
	private Paint   baselinePaint;
	private Paint   peakBarPaint;
	private Paint   highBarPaint;
	private Paint   lowBarPaint;
	private Paint	gridPaint;
	
	private RectF   barRect;
	
	private int     gridLines;
	private int     topMargin;
	private int     bottomPadding;
	private int     barWidth;
	private final int barInset;
	private final int barGap;
	private final int lowLabelY;
	private final int highLabelY;
	private final int peakLabelY;
	private final int axisHeight;
	private final int labelOffset;
	private final int dateOffset;
	
	private Paint   textPaint;
	private Paint   smallTextPaint;
	private Paint	axisLabelPaint;
	private Paint   valueTextPaint;

	private Paint 	titlePaint;
	
	private boolean animating = false;

	/**
	 * Entry i uses animatedValues, levels and dates at the same index, so levels and dates must be
	 * at least as long as the lists iterated against them.
	 */
	private ArrayList<Float> targetValues ;
	private ArrayList<Float> animatedValues;
	private ArrayList<Long> dates;
	/**
	 * Values 1, 2 and 3 select the low, high and peak paint and caption; any other value draws no
	 * bar and no caption for that slot.
	 */
	private ArrayList<Integer> levels;
	private int baselineOffset;
	private final int cornerRadiusX;
	private final int cornerRadiusY;
	private final int barBottomGap;
	private final int fadeMargin;
	private final int labelTextSize;
	/**
	 * Alpha of the fading month label, clamped to 0–255; it falls as indicatorX grows and rises as
	 * it shrinks.
	 */
	private int labelAlpha;
	
	/**
	 * Each entry must split on "-" into at least three parts; the third is drawn as the day, and
	 * when it equals "1" the second and first are also drawn above it.
	 */
	private ArrayList<String> dayLabels = new ArrayList<String>();
	private ArrayList<String> pendingLabels = new ArrayList<String>();
	
	// Moves each animated value toward its target in steps of 0.03 and reschedules itself until all are reached.
	private Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean changed = false;
			// Loops over targetValues' size, so animatedValues must hold at least as many entries.
			for (int index = 0; index < targetValues.size(); index++)
			{
				if (animatedValues.get(index) < targetValues.get(index))
				{
					animatedValues.set(index, animatedValues.get(index) + 0.03F);
					changed = true;
				}
				else if (animatedValues.get(index) > targetValues.get(index))
				{
					animatedValues.set(index, animatedValues.get(index) - 0.03F);
					changed = true;
				}
				// The snap after the step sets a value exactly to its target once within 0.03, so
				// float steps cannot overshoot and oscillate; e.g. 0.50 toward 0.55 steps to 0.53,
				// then the gap of 0.02 snaps it to 0.55.
				if (Math.abs(targetValues.get(index).floatValue() - animatedValues.get(index).floatValue()) < 0.03F)
				{
					animatedValues.set(index, targetValues.get(index));
				}
			}
			// Reposting continues while any value moved this tick; the tick after the last snap
			// moves nothing and stops, and invalidate still runs so the final values are drawn.
			if (changed)
			{
				postDelayed(this, 20L);
			}
			invalidate();
		}
	};
	
	public NewBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context ;
		// The window-manager lookup below casts the context, so this view must be created with an
		// Activity context or a ClassCastException is thrown.
		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.indicatorX = metrics.heightPixels / 2;
		
		itemBackColor = context.getResources().getColor(R.color.item_back);
		textColor = context.getResources().getColor(R.color.text_color);
		valueColor = context.getResources().getColor(R.color.value_color);
		textBackColor = context.getResources().getColor(R.color.text_bk_color);
		verticalLineColor = context.getResources().getColor(R.color.vline_color);
		
		baselinePaint = new Paint();
		baselinePaint.setColor(textBackColor);
		// The 80 dp stroke makes the baseline a wide band centred on its y; the bar paints copy
		// it, but as filled round rects only their color matters.
		baselinePaint.setStrokeWidth(DensityUtil.dpToPx(context, 80));
		
		peakBarPaint = new Paint(baselinePaint);
		peakBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color));
		
		highBarPaint = new Paint(peakBarPaint);
		highBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_seven));
		
		lowBarPaint = new Paint(highBarPaint);
		lowBarPaint.setColor(context.getResources().getColor(R.color.value_fer_color_three));
		
		
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setColor(verticalLineColor);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setAlpha(90);
		gridPaint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
		// Intervals alternate on and off: a 1 px dash, 1 px gap, 10 px dash, 10 px gap, starting 1
		// px into the pattern.
		gridPaint.setPathEffect(new DashPathEffect(new float[] { 1, 1, 10, 10 }, 1));
		
		barRect = new RectF();
		
		this.topMargin = DensityUtil.dpToPx(context, 60);
		this.barWidth = DensityUtil.dpToPx(context, 65);
		// barInset is trimmed from both sides of a slot, so a bar is barWidth − 2·barInset wide
		// (65 − 50 = 15 dp) and centred in its slot.
		this.barInset = DensityUtil.dpToPx(context, 25);
		this.barGap = DensityUtil.dpToPx(context, 22);
		this.axisHeight = DensityUtil.dpToPx(context, 40);
		this.labelOffset = DensityUtil.dpToPx(context, 22);
		
		int size = DensityUtil.spToPx(context, 18);
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(this.textColor);
		this.textPaint.setTextSize(size);
		this.textPaint.setTextAlign(Align.CENTER);
		
		size = DensityUtil.spToPx(context, 12);
		this.smallTextPaint = new Paint(this.textPaint);
		this.smallTextPaint.setAntiAlias(true);
		this.smallTextPaint.setColor(this.textColor);
		this.smallTextPaint.setTextSize(size);
		this.smallTextPaint.setTextAlign(Align.CENTER);
		
		size = DensityUtil.spToPx(context, 16);
		this.axisLabelPaint = new Paint(this.textPaint);
		this.axisLabelPaint.setAntiAlias(true);
		this.axisLabelPaint.setColor(this.verticalLineColor);
		this.axisLabelPaint.setTextSize(size);
		this.axisLabelPaint.setTextAlign(Align.CENTER);
		
		this.valueTextPaint = new Paint(this.textPaint);
		this.valueTextPaint.setAntiAlias(true);
		this.valueTextPaint.setColor(this.textColor);
		this.valueTextPaint.setTextSize(DensityUtil.spToPx(context, 13));
		this.valueTextPaint.setTextAlign(Align.CENTER);
		
		this.titlePaint = new Paint(this.textPaint) ;
		this.titlePaint.setAntiAlias(true);
		this.titlePaint.setColor(this.verticalLineColor);
		this.titlePaint.setTextSize(DensityUtil.spToPx(context, 13));
		this.titlePaint.setTextAlign(Align.CENTER);
		this.titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		
		
		this.animatedValues = new ArrayList<Float>();
		this.lowLabelY = DensityUtil.dpToPx(context, 102) ;
		this.highLabelY = DensityUtil.dpToPx(context, 38) ;
		// Negative, so the peak caption sits above topMargin while low and high captions sit below
		// it; each date line is drawn dateOffset below its caption.
		this.peakLabelY = DensityUtil.dpToPx(context, -25) ;
		this.dateOffset = DensityUtil.dpToPx(context, 18);
		this.cornerRadiusX = DensityUtil.dpToPx(context, 20);
		this.cornerRadiusY = DensityUtil.dpToPx(context, 20);
		this.barBottomGap = DensityUtil.dpToPx(context, 5);
		this.fadeMargin = DensityUtil.dpToPx(context, 20);
		this.labelTextSize = DensityUtil.spToPx(context, 12);
		this.labelAlpha = 0;
		
	}
	
	private int measureWidth(int measureSpec) {
		  int preferred = 0 ;
		  if (this.dayLabels != null)
		  {
			  // One slot per day label plus 3 px; e.g. 7 labels with barWidth 100 px and barGap 34
			  // px give 7·137 = 959 px.
			  preferred = this.dayLabels.size() * (this.barWidth + this.barGap + 3) ;
			  Log.d("SCROLL", "ALL LONG"+preferred);
		  }
		  return chooseSize(measureSpec, preferred);
	}
 	
	/**
	 * EXACTLY takes the parent's size, AT_MOST caps the preference at it, and UNSPECIFIED falls to
	 * the default branch and keeps the full preferred width.
	 */
	private int chooseSize(int measureSpec, int preferred) {
		int size = MeasureSpec.getSize(measureSpec);
		switch(MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			return size;
		case MeasureSpec.AT_MOST:
			return Math.min(preferred, size);
		default:
			return preferred;
		}
	}
 
	private int measureHeight(int measureSpec) {
		  // Raw pixels, not scaled by display density.
		  int preferred = 222;
		  return chooseSize(measureSpec, preferred);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	private int frameCount = 0;
	 
	@Override
	protected void onDraw(Canvas canvas) {
		// Grid lines are skipped for the first 32 draws; frameCount only grows, so from the 33rd
		// draw on they are drawn every time.
		frameCount++;
		if (this.frameCount > 32)
		{
			for (int index = 0; index < this.gridLines; index++)
			{
				Path vLine = new Path();
				// Plot height leaves out topMargin, bottomPadding and axisHeight; line k sits
				// (k+1)/gridLines down it, so with gridLines 4 lines fall at 1/4, 2/4, 3/4 and the
				// plot's bottom.
				double yPoint = (getHeight()- this.topMargin - this.bottomPadding - this.axisHeight) * 1.0 / this.gridLines * (index+1);
				vLine.moveTo(0, this.topMargin + (int) yPoint);
				vLine.lineTo(this.dayLabels.size() *(this.barWidth + this.barGap+5), this.topMargin
						+ (int) ((getHeight()- this.topMargin - this.bottomPadding - this.axisHeight) * 1.0 / this.gridLines * (index+1)));
				canvas.drawPath(vLine, this.gridPaint);
				
			}
			
			// A matching dashed line marks the top of the plot at topMargin.
			Path hLine = new Path() ;
			hLine.moveTo(0, this.topMargin);
			hLine.lineTo(this.dayLabels.size() *(this.barWidth + this.barGap+5), this.topMargin);
			canvas.drawPath(hLine, this.gridPaint);
		}
		
		
	    // Each value is the fraction of plot height from topMargin down to the bar's top, so 0
	    // gives the tallest bar and larger values shorter ones; the bottom is fixed at height −
	    // bottomPadding − axisHeight − barBottomGap.
	    if ((this.animatedValues != null) && !this.animatedValues.isEmpty())
	    {
	    	
	      int barIndex = 1;	      
	      for (Float value : this.animatedValues)
	      { 
	        if ((this.levels != null) && !this.levels.isEmpty())
	        {
	          // levels is read at the bar's index, so it must be at least as long as
	          // animatedValues.
	          switch (this.levels.get(barIndex-1))
	          {
	          case 1: 
	        	  // For barIndex 1 the bar spans from barGap + barInset to barGap + barWidth −
	        	  // barInset.
	        	  this.barRect.set(this.barGap * barIndex + this.barWidth * (barIndex-1) + this.barInset, this.topMargin + (int)((getHeight()- this.topMargin - this.bottomPadding - this.axisHeight) * this.animatedValues.get(barIndex-1).floatValue()), (this.barGap + this.barWidth) * barIndex - this.barInset, getHeight() - this.bottomPadding - this.axisHeight-this.barBottomGap);
	            canvas.drawRoundRect(this.barRect, this.cornerRadiusX, this.cornerRadiusY, this.lowBarPaint);
	          	break;
	          case 2:
	        	  this.barRect.set(this.barGap * barIndex + this.barWidth * (barIndex-1) + this.barInset, this.topMargin + (int)((getHeight()- this.topMargin - this.bottomPadding - this.axisHeight) * this.animatedValues.get(barIndex-1).floatValue()), (this.barGap + this.barWidth) * barIndex - this.barInset, getHeight() - this.bottomPadding - this.axisHeight-this.barBottomGap);
	            canvas.drawRoundRect(this.barRect, this.cornerRadiusX, this.cornerRadiusY, this.highBarPaint);
	            break;
	          case 3: 
	        	  this.barRect.set(this.barGap * barIndex + this.barWidth * (barIndex-1) + this.barInset, this.topMargin + (int)((getHeight()- this.topMargin - this.bottomPadding - this.axisHeight) * this.animatedValues.get(barIndex-1).floatValue()), (this.barGap + this.barWidth) * barIndex - this.barInset, getHeight() - this.bottomPadding - this.axisHeight-this.barBottomGap);
	            canvas.drawRoundRect(this.barRect, this.cornerRadiusX, this.cornerRadiusY, this.peakBarPaint);
	            break;
	          }		 
	        }
	        barIndex++;
	      }
	      
	    }

	    // Captions are centred on slot i at barGap·i + barWidth·(i−1) + barWidth/2 with
	    // center-aligned paints; every level of 1–3 needs a date at the same index.
	    if ((this.dates != null) && !this.dates.isEmpty() && (this.levels != null) && !this.levels.isEmpty())
	    {
	      int valueIndex = 1;
	      for (Integer level : this.levels){
	    	  switch(level)
	    	  {
	    	  case 1:	    		  
	    		  String lowLabel = getResources().getString(R.string.common_low) ;
	    		  canvas.drawText(lowLabel, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.lowLabelY, this.titlePaint) ;
	    		  String lowText = AppHelper.formatTime(this.context, new Date(this.dates.get(valueIndex-1)));
	    		  canvas.drawText(lowText, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.lowLabelY + this.dateOffset, this.valueTextPaint) ;
	    	  	break ;
	    	  case 2:
	    		  String highLabel = getResources().getString(R.string.common_high) ;
	    		  canvas.drawText(highLabel, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.highLabelY, this.titlePaint) ;
	    		  String highText = AppHelper.formatTime(this.context, new Date(this.dates.get(valueIndex-1)));
	    		  canvas.drawText(highText, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.highLabelY + this.dateOffset, this.valueTextPaint) ;
	    	  	break ;
	    	  case 3:
	    		  String peakLabel = getResources().getString(R.string.common_peak) ;
	    		  canvas.drawText(peakLabel, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.peakLabelY, this.titlePaint) ;
	    		  String peakText = AppHelper.formatTime(this.context, new Date(this.dates.get(valueIndex-1)));
	    		  canvas.drawText(peakText, (this.barGap*valueIndex) + (this.barWidth*(valueIndex-1)) + this.barWidth/2, this.topMargin + this.peakLabelY + this.dateOffset, this.valueTextPaint) ;
	    	  	break ;
	    	  default :
	    	  	break ;
	    	  }
	    	  
	    	  valueIndex++ ;
	      }
	    }

	    // Drawn after bars and captions, so this band paints over anything it overlaps; it spans
	    // the same width as the measured width.
	    canvas.drawLine(0, this.getHeight() -this.baselineOffset, this.dayLabels.size() *(this.barWidth + this.barGap+3), this.getHeight() - this.baselineOffset, this.baselinePaint);
		
		
	    if ((this.dayLabels != null) && !this.dayLabels.isEmpty())
	    {
	      int labelIndex = 1;
	      for (String label : this.dayLabels)
	      {
	    	  // Fires while indicatorX lies in the window starting barWidth*4 past slot i and
	    	  // barWidth wide. Consecutive windows are barGap apart, so at most one label matches.
	    	  // It fires on every redraw while in range, once a listener has been set.
	    	  if (indicatorX >= (barGap*labelIndex) + (barWidth*(labelIndex+3)) 
	    		  && indicatorX <= (barGap*labelIndex) + (barWidth*(labelIndex+3))+barWidth)
	    	  {
	    		  if (listener != null)
		    	  listener.onScrollThisDay(label);
	    	  }
	    	  
	    	  // In this window, one bar width right of the listener window and widened left by
	    	  // fadeMargin, the month label is left out and only the day number is drawn.
	    	  if (indicatorX >= (barGap*labelIndex) + (barWidth*(labelIndex+4)) - this.fadeMargin
	    			  && indicatorX <= (barGap*labelIndex) + (barWidth*(labelIndex+4))+barWidth)
	    	  {
	    	  }
	    	  else
	    	  {
	    		  if (label.split("-")[2].equals("1"))
	    		  {
	    			  // The fade window starts fadeMargin before this slot's listener window;
	    			  // inside it the label uses labelAlpha, outside both windows it is drawn
	    			  // fully opaque with smallTextPaint.
	    			  if (indicatorX >= (barGap*labelIndex) + (barWidth*(labelIndex+3)) - this.fadeMargin
	    					  && indicatorX <= (barGap*labelIndex) + (barWidth*(labelIndex+3))+barWidth)
	    			  {
	    				  // month label fades out as the indicator scrolls past it
	    				  Paint textPaint = new Paint() ;
	    			      textPaint.setAntiAlias(true);
	    			      textPaint.setColor(this.textColor);
	    			      textPaint.setTextSize(this.labelTextSize);
	    			      // Subtracting the pending delta dims the label as indicatorX moves right
	    			      // and brightens it as it moves left; e.g. alpha 200 with a delta of 30
	    			      // becomes 170, and zeroing the delta stops the next redraw from applying
	    			      // it again.
	    			      this.labelAlpha -= this.scrollDelta;
	    			      this.scrollDelta = 0;
	    			      if (this.labelAlpha > 255)
	    			    	  this.labelAlpha = 255 ;
	    			      else if (this.labelAlpha < 0)
	    			    	  this.labelAlpha = 0 ;
	    			      textPaint.setAlpha(this.labelAlpha);
	    			      
	    			      // The new Paint keeps default left alignment, so this label starts
	    			      // barWidth/9 into the slot instead of being centred like the opaque
	    			      // version.
	    			      canvas.drawText(label.split("-")[1] + ", " + label.split("-")[0], (this.barGap*labelIndex) + (this.barWidth*(labelIndex-1)) + this.barWidth/9, getHeight() - this.baselineOffset - this.labelOffset, textPaint);
	    			      
	    			      
	    			  }
	    			  else
	    			  {
	    				  canvas.drawText(label.split("-")[1] + ", " + label.split("-")[0], (this.barGap*labelIndex) + (this.barWidth*(labelIndex-1)) + this.barWidth/2, getHeight() - this.baselineOffset - this.labelOffset, this.smallTextPaint);
	    			  }
	    		  }
	    	  }
	        // The day number is drawn for every label, at the baseline's y, whatever the fade
	        // state.
	        canvas.drawText(label.split("-")[2], (this.barGap*labelIndex) + (this.barWidth*(labelIndex-1)) + this.barWidth/2, getHeight() - this.baselineOffset, this.textPaint);
	        labelIndex++;
	      }
	    }  
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	public interface ScrollThisDayListener{
		public void onScrollThisDay(String label);
	}
	
	private ScrollThisDayListener listener ;
	/**
	 * Only one listener is kept; a later call replaces it, and null stops the callbacks.
	 */
	public void setScrollThisDayListener(ScrollThisDayListener listener) {
		this.listener = listener;
	}

	public void setXPosition(int xPosition) {
		// The delta is taken before indicatorX is updated; e.g. heightPixels 1920, old indicatorX
		// 1000 and xPosition 50 give delta 10 and indicatorX 1010. Nothing is invalidated here, so
		// both take effect at the next onDraw.
		this.scrollDelta = metrics.heightPixels/2+xPosition-this.indicatorX;
		this.indicatorX = xPosition+metrics.heightPixels/2;
		
		Log.d("SCROLL", this.indicatorX+"/"+this.scrollDelta);
	}
	
	
}
