/*
 * Runs the main screen of a cycle-tracking app. It shows today's date, two flipping circles for
 * the period and fertile-window countdowns, a suggestion line with a date, and buttons to the
 * calendar, records, reminders, settings and analysis screens. onCreate binds views, requests
 * permissions, builds the presenter and calculator with this activity as their callback target,
 * then loads the storage and kernel. Each onResume reloads the stored cycle records. With exactly
 * one record it opens the period-setting fragment; otherwise it recalculates cycles, starts syncs,
 * resets the circle views and lets the presenter call back into the CalendarView2 methods at the
 * bottom to fill them in.
 */
package com.dortalor.lh;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.api.BoardSync;
import com.dortalor.api.RequestDispatcher;
import com.dortalor.api.SyncManager;
import com.dortalor.lh.calendar.SetPeriodFragment;
import com.dortalor.lh.presenter.CalendarDayPresenter;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.lh.analysis.FingerActivity;
import com.dortalor.lh.analysis.ProcessActivity;
import com.dortalor.lh.calendar.CalendarActivity;
import com.dortalor.lh.record.MainRecordActivity;
import com.dortalor.lh.remind.ReminderActivity;
import com.dortalor.lh.setting.SettingActivity;
import com.dortalor.lh.tutorial.MainPageTutorialActivity;
import com.dortalor.lh.tutorial.ProcessTutorialActivity;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.LHJni;
import com.dortalor.lhkernel.utils.KernelHelper;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.util.PermissionUtils;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being a screen, this class is the view that CalendarDayPresenter draws into and the
 * cycle listener that CycleCalculator writes through, since both receive this instance in
 * onCreate.
 */
public class MainActivity extends BasicActivity implements CalendarView2,
        CycleListener {

    /**
     * The analysis start button. Its click is routed through clickListener to the analysis dialog
     * or a toast, depending on page mode.
     */
    private Button startButton;
    /**
     * flipViewOne and flipViewTwo are the two faces of the flipping circle pair. The other layouts
     * are navigation buttons that share clickListener.
     */
    private RelativeLayout aboutLayout, calendarLayout, reportLayout, reminderLayout,
            flipViewOne, flipViewTwo;
    /**
     * The blur images sit behind the circles and are cross-faded with each flip. The circle alpha
     * values show whether a countdown is active.
     */
    private ImageView pinkBlurImage, blueBlurImage, circleOneImage, circleTwoImage, reminderHintImage;
    private TextView todayDateText, upOneText, downOneText, upTwoText, downTwoText,
            middleTextOne, middleTextTwo, stOneText, stTwoText, stOneStartOfText, stTwoStartOfText,
            suggestText;

    /**
     * Shared by the analysis, permission and timezone dialogs, each of which replaces it.
     * clickListener and onDestroy act on whichever dialog was created last.
     */
    private Dialog dialog;

    private CalendarDayPresenter presenter;
    private CycleCalculator cycleCalculator;

    private BoardSync boardSync;
    private SyncManager syncManager;
    private Context context;

    /**
     * Static reference to the latest instance, set in bindViews and handed to SyncManager and
     * BoardSync.
     */
    public static Activity currentActivity;
    /**
     * Time of the last back press that showed the exit hint, used for the two-second double-press
     * window in onBackPressed.
     */
    private long lastBackPressTime;

    /**
     * False while flipViewOne is the visible face. flipCircles toggles it each time it actually
     * runs an animation.
     */
    private boolean flipped = false;
    /**
     * Text appended under the suggestion heading. The fertile callbacks set it, and
     * updateCycleView reads it after the presenter calls, so it reflects the latest callback or
     * its previous value.
     */
    private String suggestDate = "";

    private static final String logTag = "MainActivity";
    /**
     * Set false when the out-flip animation starts and true when it ends, so a flip request during
     * an animation is ignored.
     */
    private boolean flipReady = true;
    private RequestDispatcher requestDispatcher = new RequestDispatcher();
    /**
     * Time of the last accepted click, used to drop repeated taps within 500 ms.
     */
    private long lastClickTime = 0;

    int pendingCount = 0;

    /**
     * Adds the period-setting fragment over the main page. The tag lookup prevents a second copy,
     * because onResume can call this on every resume while the fragment is still shown.
     */
    private void showCalendarFragment(String fragmentTag, Bundle data) {
        switch (fragmentTag) {
            case "calendar_fragment_reset_period":
                if (getFragmentManager().findFragmentByTag("calendar_fragment_reset_period") != null) {
                    break;
                }
                SetPeriodFragment fragment = new SetPeriodFragment();
                // The four animators are enter, exit, pop-enter and pop-exit. The fragment slides
                // in from the right when added and slides out to the right when popped, while the
                // page underneath stays still.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out)
                        .add(R.id.main_page_fragment_container, fragment, "calendar_fragment_reset_period")
                        .addToBackStack("calendar_fragment_reset_period").commit();
                break;
        }

    }

    /**
     * Single handler for the navigation buttons and the analysis dialog's yes/no items. Most
     * branches only set the target class on the intent; the shared startActivity at the end
     * launches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The absolute difference drops any click within 500 ms of the last accepted one, even
            // if the clock moved backwards. For example, taps at 1000 and 1300 ms launch only one
            // screen.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            Intent intent = new Intent();
            switch (view.getId()) {
                // Picks the analysis entry point. With no stored board JSON or a stored density of
                // 0 it goes to FingerActivity. Otherwise, while the process-tutorial flag is still
                // true (its default), it goes to the tutorial; after that it goes straight to
                // ProcessActivity.
                case R.id.custom_analysis_over_dialog_text_yes:
                    if (AppPrefs.getDeviceSupportBoardJson(context, "").equals("") || AppPrefs.getDeviceDensityDpi(context, 0) == 0) {
                        intent.setClass(MainActivity.this, FingerActivity.class);
                    } else if (AppPrefs.getTutorialProcessAgain(context, true)) {
                        intent.setClass(MainActivity.this, ProcessTutorialActivity.class);
                    } else {
                        intent.setClass(MainActivity.this, ProcessActivity.class);
                    }
                    dialog.dismiss();
                    break;
                case R.id.custom_analysis_over_dialog_text_no:
                    dialog.dismiss();
                    break;
                case R.id.main_page_layout_about_btn:
                    intent.setClass(MainActivity.this, SettingActivity.class);
                    break;
                case R.id.btn_start_kernel:
                    // Page mode 0, which initKernel sets, opens the confirmation dialog; any other
                    // mode only shows the contact hint.
                    if (AppHelper.getPageMode() == 0) {
                        showAnalysisOverDialog();
                    } else {
                        Toast.makeText(context, getString(R.string.connect_us_hint), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.main_page_layout_calendar_btn:
                    intent.setClass(MainActivity.this, CalendarActivity.class);
                    break;
                case R.id.main_page_layout_report_btn:
                    intent.setClass(MainActivity.this, MainRecordActivity.class);
                    break;
                case R.id.main_page_layout_reminder_btn:
                    intent.setClass(MainActivity.this, ReminderActivity.class);
                    break;
            }
            // The "no" item and the start button never start an activity here: the first only
            // dismisses, and the second opens a dialog whose "yes" item comes back through this
            // listener.
            if (view.getId() != R.id.custom_analysis_over_dialog_text_no
                    && view.getId() != R.id.btn_start_kernel) {
                startActivity(intent);
            }
        }

    };

    /**
     * Tapping the first circle face flips the pair manually, using the same flipReady guard as the
     * timed flips.
     */
    View.OnClickListener flipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            flipCircles();
        }

    };

    /**
     * Attached only to the out-flip animator set, so its start and end bracket one whole flip for
     * the flipReady guard.
     */
    Animator.AnimatorListener animListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator arg0) {

        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            flipReady = true;

        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }

        @Override
        public void onAnimationStart(Animator arg0) {
            flipReady = false;

        }

    };

    /**
     * Posted twice by scheduleFlip, so the circles flip to the second face and then back on their
     * own.
     */
    Runnable flipRunnable = new Runnable() {
        public void run() {
            flipCircles();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run first: it sets context, which the permission helpers use, and creates
        // syncManager, which onResume needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
        try {
            // Any exception from requesting permissions or refreshing the brightness mode is
            // treated like a refused permission and shows the blocking permission dialog.
            PermissionUtils.requestNeededPermissions(context);
            PermissionUtils.refreshBrightnessMode(context);
        } catch (Exception e) {
            showPermissionDialog();
        }
        // Each object gets its own TextProvider and this activity as callback target. Both must
        // exist before onResume calls fillPeriodCycles and updateCycleView.
        presenter = new CalendarDayPresenter(new TextProvider(
                this), this);
        cycleCalculator = new CycleCalculator(new TextProvider(
                this), this);
        setFlipCameraDistance();
        bindClickListeners();
        scheduleFlip();
        // Initialises JsonStorage, among other things. onResume loads records right after
        // onCreate, so this must stay in onCreate.
        initKernel();
        // When launched from a notification, the reminder screen is pushed on top of the main
        // page.
        handleNotifyIntent();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here prevents a shown dialog from outliving its activity window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runtime permission results exist from API 23.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each result is checked on its own. A denial where shouldShowRequestPermissionRationale
        // returns false means the system will not ask again, so only the settings dialog can help.
        // In every other case the full arrays are passed to PermissionUtils, once per such entry.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            try {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(permission)) {
                    showPermissionDialog();
                } else {
                    PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, context);
                }
            } catch (Exception e) {
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rechecks permissions when returning from another screen, such as app settings opened by
        // the permission dialog.
        PermissionUtils.checkPermissions(context);
    }

    @Override
    protected void onResume() {
        updateTodayDate();
        // The timezone is tracked only once an email is stored in the user's info.
        if (!AppPrefs.getMyInfoEmail(context, "").equals("")) {
            checkTimezone();
        }
        syncManager.updateCalendar(context);
        int recordNum;
        try {
            // A load failure counts as one record, so it takes the same path as a single stored
            // record.
            recordNum = JsonStorage.loadRecords("periodCycle").length();
        } catch (Exception e) {
            recordNum = 1;
        }

        // Exactly one stored cycle record sends the user to set the period first. Any other count,
        // including zero, runs the full refresh below.
        if (recordNum == 1) {
            //主页的设置月经
            showCalendarFragment("calendar_fragment_reset_period", null);
        } else {
            try {
                // Today and the stored last period date are normalised to the start of the day.
                // Missing preferences default to today, 5 flow days and a 28-day cycle.
                cycleCalculator.fillPeriodCycles(AppHelper.startOfDay(System.currentTimeMillis()),
                        AppPrefs.getMyCycleLastPeriodDate(context, AppHelper.startOfDay(System.currentTimeMillis())),
                        AppPrefs.getMyCycleFlowDay(context, 5),
                        AppPrefs.getMyCycleCycleDuration(context, 28),
                        JsonStorage.loadRecords("report"),
                        JsonStorage.loadRecords("dataNote"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs a second time after fillPeriodCycles, so the calendar sync sees the cycles it
            // just wrote.
            syncManager.updateCalendar(context);
            syncManager.uploadPending();

            // The board upload starts only if the device is not yet known as supported, board JSON
            // and update info are stored, the network is up and a density is stored.
            if (!AppPrefs.getDeviceSupport(context, false) &&
                    !AppPrefs.getDeviceSupportBoardJson(context, "").equals("") &&
                    !AppPrefs.getBoardUpdateInfo(context, "").equals("") &&
                    AppHelper.isNetworkAvailable(context) &&
                    AppPrefs.getDeviceDensityDpi(context, 0) != 0) {
                boardSync.start();
            }

            // A display density different from the stored one resets the app's preferences. A
            // stored value of 0 (never set) against a real density such as 480 also triggers the
            // reset.
            if (AppHelper.getDensityDpi(context) != AppPrefs.getDeviceDensityDpi(context, 0)) {
                AppHelper.resetPrefs(context);
            }

            syncManager.syncTermsStatus();
            try {
                // Recomputes the last cycle from the stored cycles, analysis reports and notes,
                // with 28 days as the default cycle length. This runs before updateCycleView so
                // the circles read the updated records.
                cycleCalculator.recalculateLastCycle(JsonStorage.loadRecords("periodCycle"),
                        JsonStorage.loadRecords("report"),
                        JsonStorage.loadRecords("dataNote"),
                        AppPrefs.getMyCycleCycleDuration(
                                context, 28));
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateReminderHint();
            updateCycleView();
            // Runs on every resume while the main-page tutorial flag stays true, its default.
            showTutorial();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While the period-setting fragment is shown, back only pops it. The pop fires the
        // back-stack listener, which redraws the circles.
        if (getFragmentManager().findFragmentByTag("calendar_fragment_reset_period") != null) {
            getFragmentManager().popBackStack();
        } else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.leave_back_hint),
                    Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    private void showTutorial() {
        if (AppPrefs.getTutorialMainAgain(context, true)) {
            Intent i = new Intent();
            i.setClass(MainActivity.this, MainPageTutorialActivity.class);
            startActivity(i);
        }
    }

    /**
     * Loads storage, kernel settings, native libraries, kernel parameters and device info in this
     * order. It also forces page mode 0, which clickListener checks for the start button.
     */
    private void initKernel() {
        JsonStorage.initStorage(this);
        AppHelper.setPageMode(0);
        KernelSettings.loadSettings(this);
        LHJni.loadLibraries();
        KernelHelper.params.initialize(this);
        AppHelper.initDeviceInfo(context);
    }

    /**
     * On the first run it only records the current zone ID. On a later change it stores the new ID
     * and shows the dialog that switches reminders off and resets alarms.
     */
    private void checkTimezone() {
        if (AppPrefs.getDeviceTimezone(context, "").equals("")) {
            AppPrefs.setDeviceTimezone(context, TimeZone.getDefault().getID());
        } else if (!AppPrefs.getDeviceTimezone(context, "").equals(TimeZone.getDefault().getID())) {
            AppPrefs.setDeviceTimezone(context, TimeZone.getDefault().getID());
            showTimezoneDialog();
        }
    }

    private void updateTodayDate() {
        todayDateText.setText(AppHelper.formatDate(context,
                new Date(System.currentTimeMillis())));
    }

    /**
     * First puts both circles into their idle look: pink labels, next-period and next-fertile
     * captions, dim circles, hidden ordinals and pink blur. The presenter calls then override
     * whichever parts are active today.
     */
    private void updateCycleView() {

        Long todayInMills = AppHelper.startOfDay(System.currentTimeMillis());

        upOneText.setTextColor(getResources().getColor(R.color.lh_circle_pink));
        downOneText.setTextColor(getResources().getColor(R.color.lh_circle_pink));
        middleTextOne.setTextColor(getResources().getColor(R.color.lh_circle_pink));

        stOneText.setVisibility(View.INVISIBLE);
        stOneStartOfText.setVisibility(View.INVISIBLE);
        stTwoText.setVisibility(View.INVISIBLE);
        stTwoStartOfText.setVisibility(View.INVISIBLE);

        upOneText.setText(getString(R.string.main_next_period));
        downOneText.setText(getString(R.string.main_day_left));
        circleOneImage.setAlpha(0.1f);

        upTwoText.setText(getString(R.string.main_next_fertile));
        downTwoText.setText(getString(R.string.main_day_left));
        circleTwoImage.setAlpha(0.3f);

        pinkBlurImage.setVisibility(View.INVISIBLE);

        try {
            // The last element of the periodCycle array is taken as the current cycle. An empty
            // array makes get(-1) throw, which leaves the idle look in place.
            final JSONObject lastRecord = new JSONObject(JsonStorage
                    .loadRecords("periodCycle")
                    .get(JsonStorage.loadRecords("periodCycle").length() - 1)
                    .toString());
            // Both presenter calls get the average cycle length from all stored cycles, with 28
            // days as the fallback. The fertile call also gets noPeakReportSince's result for
            // those cycles and the reports.
            presenter.updatePeriodDayState(lastRecord, todayInMills,
                    cycleCalculator.averageDuration(
                            JsonStorage.loadRecords("periodCycle"),
                            AppPrefs.getMyCycleCycleDuration(context, 28)));
            presenter.updateFertileDayState(lastRecord, todayInMills,
                    cycleCalculator.averageDuration(
                            JsonStorage.loadRecords("periodCycle"),
                            AppPrefs.getMyCycleCycleDuration(context, 28)),
                    cycleCalculator
                            .noPeakReportSince(JsonStorage.loadRecords("periodCycle"),
                                    JsonStorage.loadRecords("report")));
            // Set after the presenter calls so that suggestDate carries whatever a fertile
            // callback just wrote.
            suggestText.setText(getString(R.string.main_suggest) + "\n\n"
                    + suggestDate);
            // The presenter may write negative counts; these are shown as 0. Non-numeric text
            // makes Integer.valueOf throw, which the catch below absorbs.
            if (Integer.valueOf(middleTextTwo.getText().toString()) < 0) {
                middleTextTwo.setText("0");
            }
            if (Integer.valueOf(middleTextOne.getText().toString()) < 0) {
                middleTextOne.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the red dot on the reminder button when any reminderShow entry after the first has
     * hint set to true. Entry 0 is never checked, so fewer than two entries never show it. For
     * example, [x, {hint:false}, {hint:true}] shows the dot.
     */
    private void updateReminderHint() {
        reminderHintImage.setVisibility(View.INVISIBLE);
        boolean show = false;
        try {
            JSONArray reports = JsonStorage.loadRecords("reminderShow");
            if (reports.length() < 2) {
                show = false;
            } else {
                for (int i = 1; i < reports.length(); i++) {
                    JSONObject report = new JSONObject(reports.get(i).toString());
                    if (report.getBoolean("hint")) {
                        show = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (show) {
            reminderHintImage.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleFlip() {
        // Both runnables are posted at once, at 500 ms and 4000 ms. The second finds flipped true
        // and turns the circles back to the first face.
        Handler mHandler = new Handler();
        mHandler.postDelayed(flipRunnable, 500);
        mHandler.postDelayed(flipRunnable, 4000);
    }

    private void bindViews() {
        context = this;
        currentActivity = this;
        dialog = new Dialog(MainActivity.this);
        // Any push or pop of the period fragment redraws the circles, so a newly set period shows
        // as soon as the fragment closes.
        getFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        startButton = findViewById(R.id.btn_start_kernel);
        flipViewOne = findViewById(R.id.main_page_layout_flip_view_one);
        flipViewTwo = findViewById(R.id.main_page_layout_flip_view_two);
        aboutLayout = findViewById(R.id.main_page_layout_about_btn);
        reportLayout = findViewById(R.id.main_page_layout_report_btn);
        calendarLayout = findViewById(R.id.main_page_layout_calendar_btn);
        reminderLayout = findViewById(R.id.main_page_layout_reminder_btn);

        pinkBlurImage = findViewById(R.id.main_page_img_pink_blur);
        blueBlurImage = findViewById(R.id.main_page_img_blue_blur);
        circleOneImage = findViewById(R.id.main_page_img_circle_one);
        circleTwoImage = findViewById(R.id.main_page_img_circle_two);

        todayDateText = findViewById(R.id.main_page_text_today_date);
        middleTextOne = findViewById(R.id.main_page_text_circle_middle_one);
        middleTextTwo = findViewById(R.id.main_page_text_circle_middle_two);
        upTwoText = findViewById(R.id.main_page_text_circle_up_two);
        downTwoText = findViewById(R.id.main_page_text_circle_down_two);
        stOneText = findViewById(R.id.main_page_text_circle_st_one);
        stTwoText = findViewById(R.id.main_page_text_circle_st_two);
        stOneStartOfText = findViewById(R.id.main_page_text_circle_st_one_start_of);
        stTwoStartOfText = findViewById(R.id.main_page_text_circle_st_two_start_of);

        upOneText = findViewById(R.id.main_page_text_circle_up_one);
        downOneText = findViewById(R.id.main_page_text_circle_down_one);
        suggestText = findViewById(R.id.main_page_text_suggest_text);
        reminderHintImage = findViewById(R.id.main_page_reminder_red_circle_hint);

        // Both sync helpers share one RequestDispatcher and need currentActivity and context,
        // which are assigned at the top of this method.
        syncManager = new SyncManager(currentActivity, context, requestDispatcher);
        boardSync = new BoardSync(currentActivity, context, requestDispatcher);
    }

    private void bindClickListeners() {
        startButton.setOnClickListener(clickListener);
        // Only the first face is clickable, so a manual flip starts from it.
        flipViewOne.setOnClickListener(flipClickListener);
        aboutLayout.setOnClickListener(clickListener);
        reportLayout.setOnClickListener(clickListener);
        calendarLayout.setOnClickListener(clickListener);
        reminderLayout.setOnClickListener(clickListener);
    }

    /**
     * A larger camera distance keeps the rotated circles from distorting or clipping during the 3D
     * flip. The value scales with density, e.g. 8000 × 3.0 = 24000 on a 3.0-density screen.
     */
    private void setFlipCameraDistance() {
        float dpi = getResources().getDisplayMetrics().density;
        flipViewOne.setCameraDistance(8000 * dpi);
        flipViewTwo.setCameraDistance(8000 * dpi);
    }

    /**
     * Builds fresh animator sets each time because an animator holds one target. The flipped flag
     * decides which face and blur go out and which come in, and the guard drops requests while a
     * flip is running.
     */
    private void flipCircles() {
        if (flipReady) {
            AnimatorSet mSetRightOut = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.main_circle_flip_out);
            AnimatorSet mSetLeftIn = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.main_circle_flip_in);
            AnimatorSet mSetRightOutBlur = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.main_circle_blur_fade_out);
            AnimatorSet mSetLeftInBlur = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.main_circle_blur_fade_in);
            mSetRightOut.addListener(animListener);
            if (!flipped) {
                flipped = true;
                mSetRightOutBlur.setTarget(pinkBlurImage);
                mSetLeftInBlur.setTarget(blueBlurImage);
                mSetRightOut.setTarget(flipViewOne);
                mSetLeftIn.setTarget(flipViewTwo);
            } else {
                flipped = false;
                mSetRightOutBlur.setTarget(blueBlurImage);
                mSetLeftInBlur.setTarget(pinkBlurImage);
                mSetRightOut.setTarget(flipViewTwo);
                mSetLeftIn.setTarget(flipViewOne);
            }
            mSetRightOutBlur.start();
            mSetLeftInBlur.start();
            mSetRightOut.start();
            mSetLeftIn.start();
        }
    }

    private void showAnalysisOverDialog() {
        // A new dialog replaces the shared field, so its yes/no items dismiss this dialog through
        // clickListener.
        dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.custom_analysis_over_mins_dialog);
        TextView title = dialog.findViewById(R.id.custom_analysis_over_dialog_text_title);
        TextView contain = dialog.findViewById(R.id.custom_analysis_over_dialog_text_contain);
        TextView itemYes = dialog.findViewById(R.id.custom_analysis_over_dialog_text_yes);
        TextView itemNo = dialog.findViewById(R.id.custom_analysis_over_dialog_text_no);
        itemYes.setOnClickListener(clickListener);
        itemNo.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Non-cancelable because both choices end the activity. "Yes" first opens this app's system
     * details page, where permissions can be granted.
     */
    private void showPermissionDialog() {
        dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.custom_permission_dialog);
        dialog.setCancelable(false);
        TextView itemYes = dialog.findViewById(R.id.custom_permission_dialog_text_yes);
        TextView itemNo = dialog.findViewById(R.id.custom_permission_dialog_text_no);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.custom_permission_dialog_text_yes:
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    context.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception ignored) {

                        } finally {
                            // The finally block finishes and dismisses even if the settings screen
                            // cannot be opened.
                            finish();
                            dialog.dismiss();
                        }
                        break;
                    case R.id.custom_permission_dialog_text_no:
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };
        itemYes.setOnClickListener(listener);
        itemNo.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Confirming turns off three reminder settings and resets the period alarms, so alarms are
     * rebuilt for the new timezone.
     */
    private void showTimezoneDialog() {
        dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.custom_timezone_dialog);
        dialog.setCancelable(false);
        TextView confirm = dialog.findViewById(R.id.custom_timezone_btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.custom_timezone_btn_confirm:
                        AppPrefs.setReminderSettingDurTwoDayOpen(context, false);
                        AppPrefs.setReminderSettingAnalOpen(context, false);
                        AppPrefs.setReminderSettingDurActualOpen(context, false);
                        PeriodAlarms.resetAlarms(context);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateCycleView();
            }
        };
    }

    /**
     * Only a true fromNotify extra opens the reminder screen; a missing key or false does nothing.
     */
    private void handleNotifyIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("fromNotify") && bundle.getBoolean("fromNotify")) {
                Intent intent = new Intent();
                intent.setClass(this, ReminderActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Called through CycleListener. Writes the cycle at the given index back to storage with its
     * period and fertile bounds; updateAlarm is passed to JsonStorage.
     */
    @Override
    public void updateCycle(long perStartDay,
                                  long ferStartDay, long ferEndDay,
                                  long perEndDay, int flowDay, int duration,
                                  int index, boolean updateAlarm) {
        JsonStorage.updatePeriodCycle(perStartDay, ferStartDay,
                ferEndDay, perEndDay, flowDay,
                duration, context, index, updateAlarm);
    }

    /**
     * Stores a new cycle through JsonStorage, which also trims the previous one, and records its
     * start as the last period date used by onResume. highAdjust only raises a hint flag and never
     * clears it.
     */
    @Override
    public void addCycle(long perStartDay, long ferStartDay,
                                        long ferEndDay, long perEndDay, int flowDay,
                                        int duration, boolean updateAlarm, boolean highAdjust) {
        JsonStorage.addCycleAndTrimPrevious(perStartDay, ferStartDay,
                ferEndDay, perEndDay, flowDay,
                duration, context, updateAlarm);
        AppPrefs.setMyCycleLastPeriodDate(context, perStartDay);
        if (highAdjust) {
            AppPrefs.setHighAddCycleHint(context, true);
        }
    }


    /**
     * Switches circle one to its active look: black labels, full alpha and the pink blur, with the
     * count in the middle. Days 1, 2 and 3 get their own ordinal strings; any other value,
     * including 0, uses the fourth set.
     */
    @Override
    public void showPeriodDay(int day) {
        upOneText.setTextColor(getResources().getColor(R.color.black));
        downOneText.setTextColor(getResources().getColor(R.color.black));
        middleTextOne.setTextColor(getResources().getColor(R.color.black));
        upOneText.setText(getString(R.string.main_period));
        downOneText.setText(getString(R.string.main_left));
        middleTextOne.setText(day + "");
        circleOneImage.setAlpha(1.0f);
        pinkBlurImage.setVisibility(View.VISIBLE);
        switch (day) {
            case 1:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_one_st));
                stOneText.setText(getString(R.string.circle_three_one_st));
                break;
            case 2:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_two_nd));
                stOneText.setText(getString(R.string.circle_three_two_nd));
                break;
            case 3:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_three_rd));
                stOneText.setText(getString(R.string.circle_three_three_rd));
                break;
            default:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_four_th));
                stOneText.setText(getString(R.string.circle_three_four_th));
                break;
        }
        stOneStartOfText.setVisibility(View.VISIBLE);
        stOneText.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the number, leaving the look set by showPeriodDay or the idle state.
     */
    @Override
    public void updatePeriodNumber(int day) {
        middleTextOne.setText(day + "");
    }

    /**
     * Same visible result as showPeriodDay; a separate callback for the presenter's repeat case.
     */
    @Override
    public void showPeriodDayAgain(int day) {
        upOneText.setTextColor(getResources().getColor(R.color.black));
        downOneText.setTextColor(getResources().getColor(R.color.black));
        middleTextOne.setTextColor(getResources().getColor(R.color.black));
        upOneText.setText(getString(R.string.main_period));
        downOneText.setText(getString(R.string.main_left));
        middleTextOne.setText(day + "");
        circleOneImage.setAlpha(1.0f);
        pinkBlurImage.setVisibility(View.VISIBLE);

        switch (day) {
            case 1:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_one_st));
                stOneText.setText(getString(R.string.circle_three_one_st));
                break;
            case 2:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_two_nd));
                stOneText.setText(getString(R.string.circle_three_two_nd));
                break;
            case 3:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_three_rd));
                stOneText.setText(getString(R.string.circle_three_three_rd));
                break;
            default:
                stOneStartOfText
                        .setText(getString(R.string.circle_one_four_th));
                stOneText.setText(getString(R.string.circle_three_four_th));
                break;
        }
        stOneStartOfText.setVisibility(View.VISIBLE);
        stOneText.setVisibility(View.VISIBLE);
    }

    @Override
    public void updatePeriodNumberAgain(int day) {
        middleTextOne.setText(day + "");
    }

    /**
     * Activates circle two. Unlike circle one, its text colours are left unchanged. The suggestion
     * date becomes today.
     */
    @Override
    public void showFertileDay(int day) {
        upTwoText.setText(getString(R.string.main_fertile));
        downTwoText.setText(getString(R.string.main_left));
        middleTextTwo.setText(day + "");
        circleTwoImage.setAlpha(1.0f);
        // suggest date
        suggestDate = AppHelper.formatDate(context,
                new Date(System.currentTimeMillis()));
        switch (day) {
            case 1:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_one_st));
                stTwoText.setText(getString(R.string.circle_three_one_st));
                break;
            case 2:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_two_nd));
                stTwoText.setText(getString(R.string.circle_three_two_nd));
                break;
            case 3:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_three_rd));
                stTwoText.setText(getString(R.string.circle_three_three_rd));
                break;
            default:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_four_th));
                stTwoText.setText(getString(R.string.circle_three_four_th));
                break;
        }
        stTwoText.setVisibility(View.VISIBLE);
        stTwoStartOfText.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the suggestion date the given number of days ahead: day × 24000 × 3600 ms is day ×
     * 86,400,000 ms. For day 3 that is 259,200,000 ms, or three days.
     */
    @Override
    public void updateFertileNumber(int day) {
        middleTextTwo.setText(day + "");
        // suggest date
        suggestDate = AppHelper.formatDate(context,
                new Date(System.currentTimeMillis() + day * 24000L * 3600));

    }

    /**
     * Same effect as showFertileDay: circle two active, ordinal by day, suggestion date set to
     * today.
     */
    @Override
    public void showFertileDayAgain(int day) {
        upTwoText.setText(getString(R.string.main_fertile));
        downTwoText.setText(getString(R.string.main_left));
        middleTextTwo.setText(day + "");
        circleTwoImage.setAlpha(1.0f);
        // suggest date
        suggestDate = AppHelper.formatDate(context,
                new Date(System.currentTimeMillis()));
        switch (day) {
            case 1:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_one_st));
                stTwoText.setText(getString(R.string.circle_three_one_st));
                break;
            case 2:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_two_nd));
                stTwoText.setText(getString(R.string.circle_three_two_nd));
                break;
            case 3:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_three_rd));
                stTwoText.setText(getString(R.string.circle_three_three_rd));
                break;
            default:
                stTwoStartOfText
                        .setText(getString(R.string.circle_one_four_th));
                stTwoText.setText(getString(R.string.circle_three_four_th));
                break;
        }
        stTwoStartOfText.setVisibility(View.VISIBLE);
        stTwoText.setVisibility(View.VISIBLE);

    }

    /**
     * Same arithmetic as updateFertileNumber. The long literal keeps the product in long, so large
     * day values do not overflow int.
     */
    @Override
    public void updateFertileNumberAgain(int day) {
        middleTextTwo.setText(day + "");
        // suggest date
        suggestDate = AppHelper.formatDate(context,
                new Date(System.currentTimeMillis() + day * 24000L * 3600));

    }

    /**
     * Writes the count into circle two's centre and moves the suggestion date that many days
     * ahead, as the fertile number callbacks do.
     */
    @Override
    public void updateOvulationNumber(int day) {
        middleTextTwo.setText(day + "");
        // suggest date
        suggestDate = AppHelper.formatDate(context,
                new Date(System.currentTimeMillis() + day * 24000L * 3600));

    }
}
