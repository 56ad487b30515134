/*
 * Walks the user through up to three prompt screens, each a pair of header and body layouts, and
 * then opens the next activity. onCreate binds the views and reads the saved device-support flag
 * to choose the starting step. It also reads the saved board JSON to shift the headers sideways,
 * wires both buttons to one listener, and shows the chosen step. The step field is the only state
 * shared between showStep and the click listener. showStep must run once before any click so that
 * step matches what is on screen.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.util.AppPrefs;
import com.dortalor.lh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorExcludeActivity extends Activity {

    private Context context;
    private RelativeLayout headerViewOne;
    private RelativeLayout headerViewTwo;
    private RelativeLayout headerViewThree;
    private RelativeLayout bodyViewOne;
    private RelativeLayout bodyViewTwo;
    private RelativeLayout bodyViewThree;
    private RelativeLayout yesButtonLayout;
    private RelativeLayout noButtonLayout;
    private TextView yesText;
    private TextView noText;
    private int step;

    /**
     * One listener serves both buttons. Yes moves from step 1 to 2 and from 2 to 3, and it is
     * hidden on step 3. Any other view acts as no or next: from step 2 or 3 it opens
     * ProcessActivity, from step 1 or any other value it opens FingerActivity, and in both cases
     * this activity finishes.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.error_exclude_lay_btn_yes) {
                if (step != 2) {
                    showStep(2);
                } else {
                    showStep(3);
                }
            } else {
                switch (step) {
                    case 2:
                    case 3:
                        startActivity(new Intent().setClass(ErrorExcludeActivity.this, ProcessActivity.class));
                        break;
                    case 1:
                    default:
                        startActivity(new Intent().setClass(ErrorExcludeActivity.this, FingerActivity.class));
                        break;
                }
                finish();
            }
        }
    };

    /**
     * context has to be set here because restorePosition reads prefs through it; every view field
     * stays null until this runs.
     */
    private void initViews() {
        context = this;

        headerViewOne = (RelativeLayout) findViewById(R.id.error_exclude_lay_header_view_one);
        headerViewTwo = (RelativeLayout) findViewById(R.id.error_exclude_lay_header_view_two);
        headerViewThree = (RelativeLayout) findViewById(R.id.error_exclude_lay_header_view_three);
        bodyViewOne = (RelativeLayout) findViewById(R.id.error_exclude_lay_body_view_one);
        bodyViewTwo = (RelativeLayout) findViewById(R.id.error_exclude_lay_body_view_two);
        bodyViewThree = (RelativeLayout) findViewById(R.id.error_exclude_lay_body_view_three);
        yesButtonLayout = (RelativeLayout) findViewById(R.id.error_exclude_lay_btn_yes);
        noButtonLayout = (RelativeLayout) findViewById(R.id.error_exclude_lay_btn_no);
        yesText = (TextView) findViewById(R.id.error_exclude_text_yes);
        noText = (TextView) findViewById(R.id.error_exclude_text_no);
    }

    /**
     * Hides every header and body and restores both buttons and their default labels first, so
     * only one header and body pair is visible whatever step was shown before. Any value other
     * than 2 or 3 falls back to the step-1 pair. The field is written last so the listener sees
     * the step now on screen.
     */
    private void showStep(int step) {
        headerViewOne.setVisibility(RelativeLayout.INVISIBLE);
        headerViewTwo.setVisibility(RelativeLayout.INVISIBLE);
        headerViewThree.setVisibility(RelativeLayout.INVISIBLE);

        bodyViewOne.setVisibility(RelativeLayout.INVISIBLE);
        bodyViewTwo.setVisibility(RelativeLayout.INVISIBLE);
        bodyViewThree.setVisibility(RelativeLayout.INVISIBLE);

        yesButtonLayout.setVisibility(RelativeLayout.VISIBLE);
        noButtonLayout.setVisibility(RelativeLayout.VISIBLE);

        yesText.setText(getString(R.string.common_yes));
        noText.setText(getString(R.string.common_no));

        switch (step) {
            case 3:
                yesButtonLayout.setVisibility(RelativeLayout.INVISIBLE);
                // On the last step the remaining button reads next instead of no, and the listener
                // still routes it to ProcessActivity.
                noText.setText(getString(R.string.common_next));
                headerViewThree.setVisibility(RelativeLayout.VISIBLE);
                bodyViewThree.setVisibility(RelativeLayout.VISIBLE);
                break;
            case 2:
                headerViewTwo.setVisibility(RelativeLayout.VISIBLE);
                bodyViewTwo.setVisibility(RelativeLayout.VISIBLE);
                break;
            default:
                headerViewOne.setVisibility(RelativeLayout.VISIBLE);
                bodyViewOne.setVisibility(RelativeLayout.VISIBLE);
                break;
        }

        this.step = step;
    }

    private void restorePosition() {
        // Set before the try, so the starting step holds even when the board JSON is missing or
        // malformed.
        step = AppPrefs.getDeviceSupport(context, false) ? 2 : 1;

        try {
            float density = getResources().getDisplayMetrics().density;
            JSONObject deviceSupport = new JSONObject(AppPrefs.getDeviceSupportBoardJson(this, ""));

            // The saved "x" is in density-independent units, and each header's left edge is placed
            // 31 of those units to its left, converted to pixels. For example, x = 40 at density 3
            // gives 40*3 - 31*3 = 27 px.
            headerViewOne.setX(Integer.valueOf(deviceSupport.getString("x")) * density - (31f * density));
            headerViewTwo.setX(Integer.valueOf(deviceSupport.getString("x")) * density - (31f * density));
            headerViewThree.setX(Integer.valueOf(deviceSupport.getString("x")) * density - (31f * density));

        } catch (JSONException e) {
            // An empty or invalid stored JSON, or one without "x", leaves the headers at their
            // layout positions.
            e.printStackTrace();
        }
    }

    private void bindClicks() {
        yesButtonLayout.setOnClickListener(clickListener);
        noButtonLayout.setOnClickListener(clickListener);
    }

    /**
     * Lifecycle
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_error_exclude);
        // Views must exist before restorePosition moves them, and restorePosition sets step before
        // showStep reads it.
        initViews();
        restorePosition();
        bindClicks();
        showStep(step);

    }
}
