/*
 * Runs a two-page main-page tutorial: a ViewPager of two MainTutorialFragment pages, two indicator
 * dots, and a pair of circle views that flip while pink and blue blur images cross-fade. Page
 * changes go through pageChangeListener to updateDots, which calls animateStep to fade between the
 * upper circle area and the analyze button and to toggle the circle labels and report text. Flips
 * come from taps on flipViewOne, the fragment callback onCircleClick and two delayed posts of
 * flipRunnable. All of them go through flipCircle, which shares isFlipped and isAnimationIdle, and
 * onDestroy drops pending flips.
 */
package com.dortalor.lh.tutorial;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.tutorial.adapter.TutorialPagerAdapter;
import com.dortalor.lh.tutorial.fragment.MainTutorialFragment;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.R;
import com.dortalor.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class MainPageTutorialActivity extends BasicActivity
implements MainTutorialFragment.OnCircleClickListener {

    private Context context;

    private ImageView dotOne, dotTwo, pinkBlurImage, blueBlurImage;
    private ViewPager viewPager;
    private RelativeLayout cancelLayout, upperAreaLayout, flipViewOne, flipViewTwo;
    private IconFontTextView testIcon;
    private TextView testText;
    private TextView circleUpOneText, circleStOneText, circleDownOneText, circleUpTwoText, circleDownTwoText;
    private Button analyzeButton;

    /**
     * Tracks which face is in front: false while flipViewOne and the pink blur show, true after a
     * flip to flipViewTwo and the blue blur. Only flipCircle toggles it.
     */
    private boolean isFlipped = false;
    /**
     * Cleared when the flip-out set starts and set again when it ends; flipCircle ignores calls
     * while it is false, so overlapping taps or scheduled flips cannot start a second flip
     * mid-rotation.
     */
    private boolean isAnimationIdle = true;


    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.main_tutorial_lay_btn_cancel:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pagePosition) {
            updateDots(pagePosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    /**
     * Inflates four new sets on each call. Step 1 fades the upper circle area in and the analyze
     * button and test icon out, shows the five circle labels, hides the report text and blanks the
     * button label. Step 2 reverses all of this and puts the main_analysis_now string on the
     * button. The visibility changes are immediate; only the fades animate.
     */
    private void animateStep(int page) {
        AnimatorSet circleFadeInSet;
        AnimatorSet circleFadeOutSet;

        AnimatorSet btnFadeInSet;
        AnimatorSet btnFadeOutSet;

        circleFadeInSet  = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_boll_anim_fade_in);
        circleFadeOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_boll_anim_fade_out);


        btnFadeInSet  = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_report_anim_fade_in);
        btnFadeOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_report_anim_fade_out);

        switch (page) {
            case 1:
                circleFadeInSet.setTarget(upperAreaLayout);
                circleFadeOutSet.setTarget(analyzeButton);

                // icon
                btnFadeOutSet.setTarget(testIcon);

                circleUpOneText.setVisibility(View.VISIBLE);
                circleStOneText.setVisibility(View.VISIBLE);
                circleDownOneText.setVisibility(View.VISIBLE);
                circleUpTwoText.setVisibility(View.VISIBLE);
                circleDownTwoText.setVisibility(View.VISIBLE);

                testText.setVisibility(View.INVISIBLE);
                analyzeButton.setText("");
                break;

            case 2:
                circleFadeOutSet.setTarget(upperAreaLayout);
                circleFadeInSet.setTarget(analyzeButton);

                // icon
                btnFadeInSet.setTarget(testIcon);

                circleUpOneText.setVisibility(View.INVISIBLE);
                circleStOneText.setVisibility(View.INVISIBLE);
                circleDownOneText.setVisibility(View.INVISIBLE);
                circleUpTwoText.setVisibility(View.INVISIBLE);
                circleDownTwoText.setVisibility(View.INVISIBLE);

                testText.setVisibility(View.VISIBLE);
                analyzeButton.setText(getString(R.string.main_analysis_now));
                break;
            default:
                break;
        }

        circleFadeInSet.start();
        circleFadeOutSet.start();

        btnFadeInSet.start();
        btnFadeOutSet.start();
    }

    /**
     * Only position 1 selects the second step and dot; position 0 and any other value fall to the
     * default, which restores step 1 and the first dot.
     */
    private void updateDots(int currentPage) {

        switch (currentPage) {
            case 1:
                animateStep(2);
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_select);
                break;
            default:
                animateStep(1);
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                break;
        }
    }

    private void setupViewPager() {

        List<Fragment> fList = createFragments();
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(
                getSupportFragmentManager(),
                fList);

        viewPager.setAdapter(adapter);
    }

    private List<Fragment> createFragments() {

        List<Fragment> fragmentList = new ArrayList<>();

        fragmentList.add(MainTutorialFragment.newInstance("1"));
        fragmentList.add(MainTutorialFragment.newInstance("2"));

        return fragmentList;
    }

    private void bindViews() {
        // activity animation
        this.overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);

        context = this;

        viewPager = (ViewPager) findViewById(R.id.main_tutorial_viewpager);
        dotOne = (ImageView) findViewById(R.id.main_tutorial_dot_one);
        dotTwo = (ImageView) findViewById(R.id.main_tutorial_dot_two);
        cancelLayout = (RelativeLayout) findViewById(R.id.main_tutorial_lay_btn_cancel);

        flipViewOne = (RelativeLayout) findViewById(R.id.main_page_layout_flip_view_one);
        flipViewTwo = (RelativeLayout) findViewById(R.id.main_page_layout_flip_view_two);

        upperAreaLayout = (RelativeLayout) findViewById(R.id.tutorial_main_page_upper_area);

        pinkBlurImage = (ImageView) findViewById(R.id.main_page_img_pink_blur);
        blueBlurImage = (ImageView) findViewById(R.id.main_page_img_blue_blur);

        analyzeButton = (Button) findViewById(R.id.tutorial_main_page_analyze_btn);

        // report icon and text
        testIcon = (IconFontTextView)findViewById(R.id.tutorial_main_page_test_icon);
        testText = (TextView) findViewById(R.id.tutorial_main_page_test_text);

        // circle texts, hidden on the second page
        circleUpOneText     = (TextView) findViewById(R.id.main_page_text_circle_up_one);
        circleStOneText     = (TextView) findViewById(R.id.main_page_text_circle_st_one);
        circleDownOneText   = (TextView) findViewById(R.id.main_page_text_circle_down_one);
        circleUpTwoText     = (TextView) findViewById(R.id.main_page_text_circle_up_two);
        circleDownTwoText   = (TextView) findViewById(R.id.main_page_text_circle_down_two);
    }

    /**
     * Puts the first page's views into the step 1 state directly, since updateDots only runs on
     * page-change events, then clears the main tutorial flag as soon as the screen is created.
     */
    private void startIntroAnimation() {

        animateStep(1);
        AppPrefs.setTutorialMainAgain(context, false);
    }

    private void bindListeners() {
        cancelLayout.setOnClickListener(cancelClickListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Only flipViewOne gets the tap listener; flipViewTwo has none here.
        flipViewOne.setOnClickListener(flipClickListener);
    }

    /**
     * Multiplies the fixed distance by screen density so the flip perspective scales with the
     * display: at density 2.0, each flip view gets 2.0 × 8000 = 16000.
     */
    private void setCameraDistances() {
        float scale = context.getResources().getDisplayMetrics().density;
        int distance = 8000 * 1;

        flipViewOne.setCameraDistance(scale * distance);
        flipViewTwo.setCameraDistance(scale * distance);
    }

    View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flipCircle();
        }
    };

    /**
     * Only the flip-out set is tracked, so a flip counts as idle once the outgoing face finishes.
     */
    Animator.AnimatorListener flipAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            isAnimationIdle = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimationIdle = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    };


    Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            flipCircle();
        }
    };

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread.
     */
    private final Handler flipHandler = new Handler();

    /**
     * Each accepted call inflates new flip and blur sets, picks targets from isFlipped, toggles
     * that flag before the animations start, and launches all four together. For example, with
     * isFlipped false, flipViewOne rotates out, flipViewTwo rotates in, and the pink blur fades
     * out while the blue one fades in; the next accepted call swaps everything back.
     */
    private void flipCircle() {

        if (isAnimationIdle) {
            AnimatorSet flipOutSet;
            AnimatorSet flipInSet;

            AnimatorSet pinkOutSet;
            AnimatorSet pinkInSet;

            flipOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.main_circle_flip_out);
            flipInSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.main_circle_flip_in);

            pinkOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.main_circle_blur_fade_out);
            pinkInSet  = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.main_circle_blur_fade_in);

            flipOutSet.addListener(flipAnimatorListener);

            if(!isFlipped) {

                pinkOutSet.setTarget(pinkBlurImage);
                pinkInSet.setTarget(blueBlurImage);

                flipOutSet.setTarget(flipViewOne);
                flipInSet.setTarget(flipViewTwo);

                isFlipped = true;
            } else {
                pinkOutSet.setTarget(blueBlurImage);
                pinkInSet.setTarget(pinkBlurImage);

                flipOutSet.setTarget(flipViewTwo);
                flipInSet.setTarget(flipViewOne);
                isFlipped = false;
            }

            pinkOutSet.start();
            pinkInSet.start();
            flipOutSet.start();
            flipInSet.start();
        }
    }


    /**
     * Posts the same runnable twice: at 500 ms the circle flips to its second face, and at 4000 ms
     * it flips again, back to the first face if nothing flipped in between. A post that lands
     * while a flip is still running is dropped by flipCircle's idle check, not retried.
     */
    private void scheduleFlips() {
        flipHandler.postDelayed(flipRunnable, 500);
        flipHandler.postDelayed(flipRunnable, 4000);
    }

    /**
     * Callback from the tutorial fragments; it shares the idle guard and face state with taps and
     * scheduled flips.
     */
    @Override
    public void onCircleClick() {
        flipCircle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page_tutorial_contain);

        // bindViews must come first, since it assigns context and every view the later steps use.
        bindViews();
        startIntroAnimation();
        bindListeners();
        setupViewPager();
        setCameraDistances();
        scheduleFlips();
    }

    @Override
    protected void onDestroy() {
        // Drops both pending posts of flipRunnable, so no flip runs after the activity is
        // destroyed.
        flipHandler.removeCallbacks(flipRunnable);
        super.onDestroy();
    }
}
