/*
 * Moves a point's x and y toward a target by speed (5) units per step call, snapping once within
 * one step so isFinished can test exact equality. The target is read from another PointAnimator's
 * current coordinates, both at construction and in setTarget.
 */
package com.dortalor.custom.chart;

public class PointAnimator
{
  private float currentX;
  private float currentY;
  private float targetX;
  private float targetY;
  int speed = 5;
  
  private float stepToward (float currentValue, float targetValue, int delta)
  {
    if (currentValue < targetValue)
       currentValue += delta ;
    else if (currentValue > targetValue)
      currentValue -= delta ;
    
    // Example: 0 toward 12 with delta 5 goes to 5, then 10, where the gap of 2 snaps it to 12.
    if (Math.abs (targetValue - currentValue) < delta)
      currentValue = targetValue ;
      
    return currentValue ;
  }


  PointAnimator (float current, float top, PointAnimator target)
  {
    this.currentX = current ;
    this.currentY = top ;
    this.targetX = target.getX() ;
    this.targetY = target.getY() ;
  }


  PointAnimator setTarget (PointAnimator target)
  {
    this.targetX = target.getX() ;
    this.targetY = target.getY() ;
    
    return this ;
  }


  boolean isFinished ()
  {
    return (this.currentX == this.targetX) && (this.currentY == this.targetY);
  }

  
  void step ()
  {
    this.currentX = stepToward (this.currentX, this.targetX, this.speed) ;
    this.currentY = stepToward (this.currentY, this.targetY, this.speed) ;
  }
  
  public float getDifference(){
	  // Returns current y minus current x, not a distance to the target.
	  return this.currentY-this.currentX;
  }
  
  public float getX(){
	  return this.currentX;
  }
  
  public float getY(){
	  return this.currentY;
  }
  
}
