/*
 * Moves a slice's start and end toward those read from another SliceAnimator, keeping sweep as end
 * minus start so getPercentText can report it as a share of 360. Label, count and the first sweep
 * are copied from the target at construction; each step moves both ends by speed units and
 * refreshes sweep.
 */
package com.dortalor.custom.chart;

public class SliceAnimator
{
  private float currentStart;
  private float currentEnd;
  private float sweep;
  private float targetStart;
  private float targetEnd;
  private String label;
  private int count;
  int speed = 5;
  
  private float stepToward (float currentValue, float targetValue, int delta)
  {
    if (currentValue < targetValue)
       currentValue += delta ;
    else if (currentValue > targetValue)
      currentValue -= delta ;
    
    // Snapping within one step lets isFinished's exact comparison hold once both ends arrive.
    if (Math.abs (targetValue - currentValue) < delta)
      currentValue = targetValue ;
      
    return currentValue ;
  }


  SliceAnimator (float start, float end, SliceAnimator target)
  {
    this.currentStart = start ;
    this.currentEnd = end ;
    this.targetStart = target.getCurrentStart() ;
    this.targetEnd = target.getCurrentEnd() ;
    this.sweep = target.getSweep();
    this.label = target.getLabel();
    this.count = target.getCount();
  }


  /**
   * Sweep is not recomputed here and keeps its old value until the next step.
   */
  void setCurrent (float start, float end)
  {
    this.currentStart = start ;
    this.currentEnd = end ;
  }
  
  boolean hasCount () { return this.count != 0 ;}

  boolean isFinished ()
  {
    return (this.currentStart == this.targetStart) && (this.currentEnd == this.targetEnd);
  }

  
  void step ()
  {
    this.currentStart = stepToward (this.currentStart, this.targetStart, this.speed) ;
    this.currentEnd = stepToward (this.currentEnd, this.targetEnd, this.speed) ;
    this.sweep = this.currentEnd - this.currentStart ;
  }
  
  String getPercentText ()
  {
    // Truncated toward zero: a sweep of 90 gives "25%", and 100 gives "27%" from 27.7.
    return String.valueOf ((int) ((this.sweep / 360) * 100)) + "%";
  }

  public int getCount () { return this.count ;}
  
  public String getLabel () { return this.label ;}
  
  public float getSweep(){
	  return this.sweep;
  }
  
  public float getCurrentStart(){
	  return this.currentStart;
  }
  
  public float getCurrentEnd(){
	  return this.currentEnd;
  }
}
