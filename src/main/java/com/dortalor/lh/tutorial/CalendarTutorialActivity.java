/*
 * Runs a two-page calendar tutorial: a ViewPager of two CalendarTutorialFragment pages, two
 * indicator dots, and two hint areas that cross-fade when the page changes. onCreate binds views,
 * clears the tutorial preference flag, attaches listeners, then sets the adapter. bindViews must
 * run first because it assigns context, which both the preference write and the animator inflation
 * use. Page selection flows from pageChangeListener to updateDots, which swaps the dot backgrounds
 * and calls animateHint with a one-based step number, and the cancel area closes the activity.
 */
package com.dortalor.lh.tutorial;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortalor.lh.tutorial.adapter.TutorialPagerAdapter;
import com.dortalor.lh.tutorial.fragment.CalendarTutorialFragment;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.R;
import com.dortalor.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class CalendarTutorialActivity extends BasicActivity {

    /**
     * Set to this activity in bindViews and null until then, so anything that inflates animators
     * or writes preferences must run after bindViews.
     */
    private Context context;

    private ImageView dotOne, dotTwo;
    private ImageView perDayImage, ferWinImage, preImagePer;
    private ViewPager viewPager;
    private RelativeLayout cancelLayout;
    private LinearLayout winAreaLayout, iconHintAreaLayout;

    /**
     * Attached only to cancelLayout; the id check means any other view given this listener would
     * be ignored.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.calendar_tutorial_lay_btn_cancel:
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
            // The position is zero-based and passed unchanged; updateDots maps it to animateHint's
            // one-based step.
            updateDots(pagePosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    /**
     * Inflates a fresh fade-in and fade-out set on every call and points them at the two hint
     * areas: step 1 shows winAreaLayout and hides iconHintAreaLayout, and step 2 does the reverse.
     */
    private void animateHint(int page) {
        AnimatorSet slideInSet;
        AnimatorSet slideOutSet;

        slideInSet  = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_calendar_anim_fade_in);
        slideOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.tutorial_calendar_anim_fade_out);

        switch (page) {
            case 1:
                slideInSet.setTarget(winAreaLayout);
                slideOutSet.setTarget(iconHintAreaLayout);
                break;
            case 2:
                slideInSet.setTarget(iconHintAreaLayout);
                slideOutSet.setTarget(winAreaLayout);
                break;
            default:
                break;
        }

        slideInSet.start();
        slideOutSet.start();
    }

    /**
     * Page 0 selects dot one and runs step 1, and page 1 selects dot two and runs step 2. Other
     * positions only reset the dots to the first-page look without animating; with the two
     * fragments from createFragments, only positions 0 and 1 occur.
     */
    private void updateDots(int currentPage) {

        switch (currentPage) {
            case 0:
                animateHint(1);
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_select);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                break;

            case 1:
                animateHint(2);
                dotOne.setBackgroundResource(R.drawable.login_scroll_dot_unselect);
                dotTwo.setBackgroundResource(R.drawable.login_scroll_dot_select);
                break;
            default:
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

    /**
     * List order is page order, so the first entry is position 0, the page that lights dot one.
     */
    private List<Fragment> createFragments() {

        List<Fragment> fragmentList = new ArrayList<>();

        fragmentList.add(CalendarTutorialFragment.newInstance("1"));
        fragmentList.add(CalendarTutorialFragment.newInstance("2"));

        return fragmentList;
    }

    private void bindViews() {
        // activity animation
        this.overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);

        context = this;

        viewPager = (ViewPager) findViewById(R.id.calendar_tutorial_viewpager);

        dotOne = (ImageView) findViewById(R.id.calendar_tutorial_dot_one);
        dotTwo = (ImageView) findViewById(R.id.calendar_tutorial_dot_two);

        ferWinImage = (ImageView) findViewById(R.id.calendar_tutorial_img_fer_win);
        perDayImage = (ImageView) findViewById(R.id.calendar_tutorial_img_per_day);
        preImagePer = (ImageView) findViewById(R.id.calendar_tutorial_img_pre_per);

        winAreaLayout = (LinearLayout) findViewById(R.id.calendar_tutorial_lay_win_area);
        iconHintAreaLayout = (LinearLayout) findViewById(R.id.calendar_tutorial_lay_ic_hint_area);

        cancelLayout = (RelativeLayout) findViewById(R.id.calendar_tutorial_lay_btn_cancel);
    }

    /**
     * Runs in onCreate before any page is swiped, so the flag is cleared even when the user
     * cancels at once.
     */
    private void saveTutorialShown() {
        // just called -> not again (false)
        AppPrefs.setTutorialCalendarAgain(context, false);
    }

    private void bindListeners() {
        viewPager.addOnPageChangeListener(pageChangeListener);
        cancelLayout.setOnClickListener(cancelClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_tutorial_contain);

        // Order matters: bindViews assigns context and every view that the later steps
        // dereference.
        bindViews();
        saveTutorialShown();
        bindListeners();
        setupViewPager();
    }
}
