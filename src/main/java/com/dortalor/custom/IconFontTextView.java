package com.dortalor.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the ic_* glyph strings. It uses the icon font in assets when one is shipped,
 * else the typeface from its layout.
 */
public class IconFontTextView extends TextView {

    private static final String FONT_ASSET = "fonts/iconfont.ttf";

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_ASSET));
        } catch (RuntimeException e) {
            // no icon font shipped: keep the default typeface
        }
    }
}
