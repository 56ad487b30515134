package com.dortalor.lhkernel.objs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/*
A TextureView that can be adjusted to a specified aspect ratio.
*/
public class AutoFitTextureView extends TextureView {
    private double aspectRatio;
    private boolean setAspectRatio;
    private int ratioWidth, ratioHeight;
    private int textureWidth, textureHeight;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ratioHeight = 0;
        ratioWidth = 0;
        textureWidth = 0;
        textureHeight = 0;
        aspectRatio = 1.0;
        // The first measure takes the full spec size and records its width/height as aspectRatio.
        setAspectRatio = true;

    }

    /*
    Sets the ratio size for this view. The height is kept as given; the width is
    derived from the last measured aspect ratio unless that ratio is 0 or 1, in
    which case the given width is kept.

    @param width  Relative horizontal size
    @param height Relative vertical size
    */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        ratioHeight = height;
        if (aspectRatio == 0 || aspectRatio == 0) {
            ratioWidth = width;
        } else if(aspectRatio == 1){
            ratioWidth = width;
        } else {
            // For example, a 1080x1440 first measure gives aspectRatio 0.75, so a height of 1600
            // gives a width of 1200.
            ratioWidth = (int) (height * aspectRatio);
        }

        requestLayout();
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A zero spec height makes the double division yield Infinity or NaN.
        if (ratioWidth == 0 || ratioHeight == 0 || setAspectRatio) {
            setMeasuredDimension(width, height);
            setTextureWidth(width);
            setTextureHeight(height);
            aspectRatio = (double) width / height;
        } else {
            // Measure the TextureView
            if (width < ((ratioWidth * height) / ratioHeight)) {
                setMeasuredDimension(width, (ratioHeight * width) / ratioWidth);
                setTextureWidth(width);
                setTextureHeight((width * ratioHeight) / ratioWidth);
            } else {
                setMeasuredDimension((ratioWidth * height) / ratioHeight, height);
                setTextureWidth((ratioWidth * height) / ratioHeight);
                setTextureHeight(height);
            }
        }

        // The flag is cleared after the first measure. A ratio set by then is reapplied once,
        // which requests another layout.
        if(setAspectRatio) {
            if (ratioWidth != 0 && ratioHeight != 0) {
                setAspectRatio = false;
                setAspectRatio(ratioWidth, ratioHeight);
            } else {
                setAspectRatio = false;
            }
        }
    }

    public void setTextureHeight(int textureHeight) {
        this.textureHeight = textureHeight;
    }

    public void setTextureWidth(int textureWidth) {
        this.textureWidth = textureWidth;
    }
}
