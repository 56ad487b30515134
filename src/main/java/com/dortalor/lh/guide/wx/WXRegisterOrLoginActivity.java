/*
 * Hosts the registration steps in one fragment container, covering the basic user step, the period
 * settings step and the BMI step, and also stores the cycle data the calculator reports. onCreate
 * creates the TextProvider and then the CycleCalculator, and opens the basic step. The steps drive
 * the flow through the RegisterNavigator methods. showRegisterStep and showPeriodStep pop the top
 * back-stack entry before adding their own fragment, while showBmiStep adds on top of the current
 * one. finishRegistration fills period cycles from the stored settings and then opens
 * MainActivity.
 */
package com.dortalor.lh.guide.wx;

import android.content.Intent;
import android.os.Bundle;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.register.RegisterBmiFragment;
import com.dortalor.lh.guide.wx.userbasic.PeriodSettingsFragment;
import com.dortalor.lh.guide.wx.userbasic.UserBasicFragment;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.text.TextProvider;

public class WXRegisterOrLoginActivity extends BasicActivity implements CycleListener, RegisterNavigator {
    /**
     * Its context is the one passed to every storage and preference call in this class.
     */
    private TextProvider textProvider;
    private CycleCalculator cycleCalculator;
    private long lastBackPressTime;

    /**
     * Three keys are handled, and any other key does nothing. The fragment tags differ from the
     * keys: the basic step is added under "setting_fragment_terms_privacy", while the period and
     * BMI steps both use "register_fragment_bmi". The BMI fragment is given "setting" set to
     * false.
     */
    private void showFragmentByTag(String fragmentName) {
        switch (fragmentName) {
            case "REGISTER_BASIC":
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing
                                , R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.wx_login_fragment_container, new UserBasicFragment(), "setting_fragment_terms_privacy")
                        .addToBackStack("setting_fragment_terms_privacy").commit();
                break;
            case "PERIOD_BASIC":
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing
                                , R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.wx_login_fragment_container, new PeriodSettingsFragment(), "register_fragment_bmi")
                        .addToBackStack("register_fragment_bmi").commit();
                break;
            case "register_fragment_bmi":
                Bundle bundle = new Bundle();
                RegisterBmiFragment registerBmiFragment = new RegisterBmiFragment();
                bundle.putBoolean("setting", false);
                registerBmiFragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing
                                , R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.wx_login_fragment_container, registerBmiFragment, "register_fragment_bmi")
                        .addToBackStack("register_fragment_bmi").commit();
                break;
        }
    }

    private void initFlow() {
        // On the first call the back stack is empty, so the pop inside showRegisterStep has
        // nothing to remove.
        showRegisterStep();
    }

    private void onStartStep() {

    }


    private void onPrepareStep() {

    }

    /**
     * This reads the context from textProvider, so it has to run after textProvider is set in
     * onCreate.
     */
    private void logScreenView() {
        AppHelper.initDeviceInfo(textProvider.getContext());
    }

    /**
     * Passes the fields straight through to JsonStorage, with the context placed between the wake
     * minutes and the sleep minutes, as that call expects.
     */
    @Override
    public void updateCycle(long recordId, long createdTime, long startTime, long endTime, int bedTimeMinutes, int wakeAfterFallAsleepMinutes, int sleepMinutes, boolean isSleeping) {
        JsonStorage.updatePeriodCycle(recordId, createdTime, startTime, endTime, bedTimeMinutes,
                wakeAfterFallAsleepMinutes, textProvider.getContext(), sleepMinutes, isSleeping);
    }

    @Override
    public void addCycle(long lastPeriod, long recordId, long createdTime, long finishTime, int finishYear, int finishMonth, boolean isSleeping, boolean showHintDialog) {
        // Stores the cycle, then saves lastPeriod as the last period date, which
        // finishRegistration later reads. The hint flag is only ever set to true here, never
        // cleared.
        JsonStorage.addCycleAndTrimPrevious(lastPeriod, recordId, createdTime, finishTime,
                finishYear, finishMonth, textProvider.getContext(), isSleeping);
        AppPrefs.setMyCycleLastPeriodDate(textProvider.getContext(), lastPeriod);
        if (showHintDialog) {
            AppPrefs.setHighAddCycleHint(textProvider.getContext(), true);
        }
    }

    @Override
    public void showBmiStep() {
        showFragmentByTag("register_fragment_bmi");
    }

    @Override
    public void showRegisterStep() {
        // popBackStack is asynchronous. The pop and the following add commit are queued in order,
        // so the previous step's entry is replaced instead of piling up.
        getFragmentManager().popBackStack();
        showFragmentByTag("REGISTER_BASIC");
    }

    @Override
    public void showPeriodStep() {
        getFragmentManager().popBackStack();
        showFragmentByTag("PERIOD_BASIC");
    }

    @Override
    public void finishRegistration() {
        try {
            // Arguments in order: today's start of day; the stored last period date, defaulting to
            // today's start; flow days, defaulting to 5; cycle length, defaulting to 28; and the
            // loaded "report" and "dataNote" records.
            cycleCalculator.fillPeriodCycles(AppHelper.startOfDay(System.currentTimeMillis()), AppPrefs.getMyCycleLastPeriodDate(textProvider.getContext(), AppHelper.startOfDay(System.currentTimeMillis())),
                    AppPrefs.getMyCycleFlowDay(textProvider.getContext(), 5), AppPrefs.getMyCycleCycleDuration(textProvider.getContext(), 28),
                    JsonStorage.loadRecords("report"), JsonStorage.loadRecords("dataNote"));
        } catch (Exception e) {
            // The error is only printed, so MainActivity opens even if filling the cycles fails.
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(textProvider.getContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A second back press within two seconds leaves the screen.
        if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
            super.onBackPressed();
            // finish() follows the super call, so the activity closes on the second press even if
            // the super call only pops a step.
            finish();
        } else {
            showHint(getString(R.string.leave_back_hint), false);
            // Example: a first press at t=5000 ms stores 5000. A press at 6900 then leaves,
            // because 7000 > 6900, while a press at 7100 shows the hint again.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_register_or_login);
        // Must be created before cycleCalculator, which takes it, and before logScreenView reads its
        // context.
        textProvider = new TextProvider(this);
        cycleCalculator = new CycleCalculator(textProvider, this);
        // The flow opens only after cycleCalculator exists, because later steps finish through
        // finishRegistration, which uses it.
        initFlow();
        onStartStep();
        onPrepareStep();
        logScreenView();
    }
}
