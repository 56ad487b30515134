/*
 * Lets the user mark a horizontal position at the top of the screen and saves it. onCreate sets up
 * the layout and adds a thin transparent overlay window across the top edge. The first touch on
 * that overlay, or a first scroll spanning under 200 px sideways, accepts a position and switches
 * the instructions. After that, touches on the touch area drag the marker. The handled flag lets
 * this switch happen once. Next saves the last position as JSON in AppPrefs, which
 * ErrorExcludeActivity and ProcessActivity read later, then opens the tutorial or the process
 * screen.
 */
package com.dortalor.lh.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.lh.R;
import com.dortalor.lh.tutorial.ProcessTutorialActivity;
import com.dortalor.lhkernel.camera.KernelSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class LHPositionActivity extends Activity {


    /*************************************************************************************************************
     * Attributes
     *************************************************************************************************************
     */
    private RelativeLayout touchArea;
    private RelativeLayout holdItemLayout;

    private ImageView holdFingerImage;
    private ImageView twoFingerImage;
    private ImageView leftItemImage;
    private ImageView rightItemImage;

    private TextView centerText;
    private TextView upperText;

    /**
     * Display density, read in initViews, used to convert between pixels and dp for the marker
     * offset and for positionX.
     */
    float density;

    private Button nextButton;

    /**
     * Last touch X in pixels, relative to the view that received the event.
     */
    private int touchX = 0;

    DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Touch offset in dp, rounded, computed by the same formula on every path; this is the value
     * saved as "x".
     */
    int positionX = 0;

    View touchOverlay;
    /**
     * False until the first touch or scroll is accepted; startTouchListener and onScroll both
     * check and set it, so only one of them runs the setup.
     */
    private boolean handled = false;

    /*************************************************************************************************************
     * UI
     *************************************************************************************************************
     */
    private void initViews() {
        density = getResources().getDisplayMetrics().density;
        touchArea = (RelativeLayout) findViewById(R.id.area_touch);
        holdItemLayout = (RelativeLayout) findViewById(R.id.position_lay_hold_item);
        // The detector has to exist before onTouchEvent forwards events to it.
        gestureDetector = new GestureDetector(this, gestureListener);

        centerText = (TextView) findViewById(R.id.position_text_view_center);
        upperText = (TextView) findViewById(R.id.position_text_view_upper);

        holdFingerImage = (ImageView) findViewById(R.id.position_img_finger_hold);
        twoFingerImage = (ImageView) findViewById(R.id.position_img_finger_two);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.finger_slide_down);
        // The two-finger hint keeps animating until a position is accepted, where it is cleared.
        twoFingerImage.startAnimation(slideDown);

        nextButton = (Button) findViewById(R.id.position_btn_next);
        nextButton.setOnClickListener(nextClickListener);

        leftItemImage = (ImageView) findViewById(R.id.position_img_hold_item_left);
        rightItemImage = (ImageView) findViewById(R.id.position_img_hold_item_right);
    }

    /**
     * add overlay for initial covering motion
     */
    private void addOverlay() {
        WindowManager windowHolder = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // Android O and later take TYPE_APPLICATION_OVERLAY for this window; older versions use
        // TYPE_SYSTEM_ERROR.
        param.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        param.gravity = Gravity.TOP;
        // Not touch-modal and not focusable, so touches outside this strip and key input go to the
        // windows behind it.
        param.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        ;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is 50 scaled-density units, for example 150 px at a scaledDensity of 3.
        param.height = (int) (50 * getResources().getDisplayMetrics().scaledDensity);
        param.format = PixelFormat.TRANSPARENT;

        // Kept in a field so onDestroy can remove the same view it added.
        touchOverlay = new View(this);
        touchOverlay.setOnTouchListener(startTouchListener);
        windowHolder.addView(touchOverlay, param);
    }


    /*************************************************************************************************************
     * Events
     *************************************************************************************************************
     */

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Saves {"x": positionX, "y": 0} together with the current density dpi. The
                // tutorial flag defaults to true, so with no stored flag the tutorial opens.
                // finish runs only if the JSON puts succeed.
                JSONObject deviceSupport = new JSONObject();
                deviceSupport.put("x", positionX);
                deviceSupport.put("y", 0);
                AppPrefs.setDeviceSupportBoardJson(LHPositionActivity.this, deviceSupport.toString());
                AppPrefs.setDeviceDensityDpi(LHPositionActivity.this, AppHelper.getDensityDpi(LHPositionActivity.this));

                if (AppPrefs.getTutorialProcessAgain(LHPositionActivity.this, true)) {
                    startActivity(new Intent().setClass(LHPositionActivity.this, ProcessTutorialActivity.class));
                } else {
                    startActivity(new Intent().setClass(LHPositionActivity.this, ProcessActivity.class));
                }
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


    public void backOutPosition(View view) {
        finish();
    }


    /**
     * Takes over once a position is accepted. Down, move and up each move the marker and recompute
     * positionX, so Next saves where the finger last was. Other actions are not consumed.
     */
    private View.OnTouchListener moveTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                touchX = (int) motionEvent.getX();
                // Puts the marker's left edge 51 dp to the left of the touch.
                holdItemLayout.setX(touchX - (51 * density));

                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Half the "W" setting, scaled to pixels and rounded, is subtracted from the
                // touch, and the result is divided back by density. For example, "W" 360, density
                // 3 and touchX 660 give round(540), then (660 - 540) / 3 = 40, so positionX = 40.
                // Touches below 540 px give negative values.
                positionX = Math.round((touchX - Math.round((float) KernelSettings.getScreenLightInt("W") * density / 2f)) / density);
                return true;
            }
            return false;
        }
    };


    /*************************************************************************************************************
     * Core
     *************************************************************************************************************
     */
    private View.OnTouchListener startTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The first overlay touch is consumed and runs the setup; later overlay touches return
            // false.
            if (handled == false) {
                handled = true;
                // The absolute value is taken, so a negative X reported to the overlay becomes
                // positive.
                touchX = (int) Math.abs(event.getX());

                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                positionX = Math.round((touchX - Math.round((float) KernelSettings.getScreenLightInt("W") * density / 2f)) / density);

                // From here on, dragging happens on the touch area through moveTouchListener.
                touchArea.setOnTouchListener(moveTouchListener);
                touchArea.setVisibility(View.VISIBLE);
                twoFingerImage.clearAnimation();
                twoFingerImage.setVisibility(View.INVISIBLE);
                holdFingerImage.setVisibility(View.INVISIBLE);
                centerText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                upperText.setText(getString(R.string.finger_step_five_title));

                Animation leftAnim = AnimationUtils.loadAnimation(LHPositionActivity.this, R.anim.finger_triangle_left);
                Animation rightAnim = AnimationUtils.loadAnimation(LHPositionActivity.this, R.anim.finger_triangle_right);

                leftItemImage.startAnimation(leftAnim);
                rightItemImage.startAnimation(rightAnim);

                holdItemLayout.setX(touchX - (51 * density));
                holdItemLayout.setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }
    };

    GestureDetector gestureDetector;
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float v, float v2) {
            // Accepts only a scroll whose start and current X are less than 200 px apart, and uses
            // their midpoint as the touch. For example, a start of 600 and a current X of 700 give
            // touchX 650. The setup that follows matches startTouchListener.
            if (Math.abs(end.getX() - start.getX()) < 200 && handled == false) {
                handled = true;
                touchX = (int) ((start.getX() + end.getX()) / 2);

                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                positionX = Math.round((touchX - Math.round((float) KernelSettings.getScreenLightInt("W") * density / 2f)) / density);

                touchArea.setOnTouchListener(moveTouchListener);
                touchArea.setVisibility(View.VISIBLE);
                twoFingerImage.clearAnimation();
                twoFingerImage.setVisibility(View.INVISIBLE);
                holdFingerImage.setVisibility(View.INVISIBLE);
                centerText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                upperText.setText(getString(R.string.finger_step_five_title));

                Animation leftAnim = AnimationUtils.loadAnimation(LHPositionActivity.this, R.anim.finger_triangle_left);
                Animation rightAnim = AnimationUtils.loadAnimation(LHPositionActivity.this, R.anim.finger_triangle_right);

                leftItemImage.startAnimation(leftAnim);
                rightItemImage.startAnimation(rightAnim);

                holdItemLayout.setX(touchX - (51 * density));
                holdItemLayout.setVisibility(View.VISIBLE);
                return true;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }
    };


    /*************************************************************************************************************
     * Lifecycle
     *************************************************************************************************************
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_position);
        initViews();
        addOverlay();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reaching the activity go to the gesture detector first, and default handling
        // runs only when the detector does not consume them.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // The overlay was added as its own window through the application context, so it must be
        // removed here explicitly.
        super.onDestroy();
        WindowManager windowHolder = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowHolder.removeView(touchOverlay);
    }
}
