/*
 * Resolves string resources through the held Context, except that a non-empty overrideText is
 * returned instead of any resource.
 */
package com.dortalor.lh.text;

import android.content.Context;

public class TextProvider {
    private Context context;
    private String overrideText = "";

    public TextProvider(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getString(int resource) {
        if (!overrideText.equals("")) return overrideText;

        return context.getString(resource);
    }
}
