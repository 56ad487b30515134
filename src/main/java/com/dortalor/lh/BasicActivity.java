package com.dortalor.lh;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the app's screens: a support FragmentActivity that keeps itself as {@code context} and
 * {@code activityContext}, and shows short hints as toasts.
 */
public class BasicActivity extends FragmentActivity {

    protected Context context;
    protected Context activityContext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activityContext = this;
    }

    /** Shows {@code text} as a toast; {@code longHint} keeps it up longer. */
    public void showHint(String text, boolean longHint) {
        Toast.makeText(this, text, longHint ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
