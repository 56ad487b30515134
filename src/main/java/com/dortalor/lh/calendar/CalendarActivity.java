/*
 * Shows a scrolling month calendar (DayPickerView) built from stored period-cycle, report and note
 * records, and opens fragments over it for settings, a chosen day or a period reset. After the
 * views are bound, a worker thread recalculates the last cycle, feeds the picker its durations,
 * predictions and a per-day summary from buildDayDataJson, then sends message 0 to the handler,
 * which scrolls to the reminder's month or today's and hides the loading layer. When a fragment is
 * popped, the back stack listener runs reloadDataDelayed, whose worker sends message 1 to rebuild
 * the list while keeping the scroll position. startYear, startMonth, todayPosition, lastClickTime
 * and the loading layer's visibility are shared by all these paths.
 */
package com.dortalor.lh.calendar;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.calendarlistview.library.DayPickerView;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.presenter.PredictionCalculator;
import com.dortalor.lh.tutorial.CalendarTutorialActivity;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picker calls back into onDayOfMonthSelected, getMaxYear and onDateRangeSelected; updateCycle
 * passes cycle changes to JsonStorage together with this activity as context.
 */
public class CalendarActivity extends BasicActivity implements com.andexert.calendarlistview.library.DatePickerController, CycleListener, PeriodRecorder {

    /**
     * Toggled on each back stack change: the first change sets it, and the next one clears it and
     * starts a reload.
     */
    private boolean popPending = false;
    private TextView titleText;
    private TextView todayText;
    private Context context;
    private RelativeLayout cancelButton;
    private RelativeLayout settingButton;
    private RelativeLayout todayButton;
    private RelativeLayout hintButton;
    private RelativeLayout hintArea;
    private RelativeLayout loadingLayout;
    /**
     * Adapter index of the month holding the reminder or today, counted in months from
     * startYear/startMonth; the today button scrolls here.
     */
    private int todayPosition;
    /**
     * Starts as now and is replaced by each accepted day tap; message 1 reopens the list at this
     * date's month.
     */
    private Date selectedDate = new Date();
    private DisplayMetrics displayMetrics;
    private DayPickerView dayPicker;
    /**
     * The picker's first year and month, from AppHelper.getCurrentYearMonth(); the handler
     * subtracts them to turn a date into an adapter position.
     */
    private int startYear;
    private int startMonth;
    /**
     * 0 means no reminder; any other value comes from the "reminderTime" intent extra read in
     * bindViews.
     */
    private long reminderTime = 0L;
    /**
     * Defaults to 28 until a load replaces it with cycleCalculator.averageDuration; getMaxYear
     * adds three times this many days.
     */
    private int periodDuration = 28;
    private Dialog hintDialog;
    private PredictionCalculator predictionCalculator;
    private CycleCalculator cycleCalculator;
    /**
     * Blocks repeated hint taps while the hint is shown; hideHintRunnable clears it.
     */
    private boolean hintShowing = false;
    /**
     * Set by the reload worker and cleared by message 1; reloadDataDelayed does nothing while it
     * is true.
     */
    private boolean dataLoaded = false;
    /**
     * Plays the size-out animation and hides the hint area only when it ends. hintShowing is
     * cleared at once, so a tap during the animation can show the hint again.
     */
    private Runnable hideHintRunnable = new Runnable() {

        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizeout);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    hintArea.setVisibility(View.GONE);
                }
            });
            hintArea.startAnimation(animation);
            hintShowing = false;
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so both
     * messages from the worker threads run their view changes on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    long time;
                    // A reminder's date takes priority over today when choosing the first month to
                    // show.
                    if (reminderTime != 0L) {
                        time = reminderTime;
                    } else {
                        time = System.currentTimeMillis();
                    }
                    dayPicker.setController(CalendarActivity.this);
                    // Example: startYear 2024 and startMonth 11 with a reminder in February 2025
                    // give (2025 - 2024) * 12 + (2 - 11) = 3. Without a reminder the time is now,
                    // so this is usually 0.
                    todayPosition = (Integer.valueOf(AppHelper.yearOnly.format(new Date(time))) - startYear) * 12
                            + (Integer.valueOf(AppHelper.monthNumber.format(new Date(time))) - startMonth);
                    dayPicker.getLayoutManager().scrollToPosition(todayPosition);
                    dayPicker.addOnScrollListener(scrollListener);
                    break;
                case 1:
                    // The scroll state is saved before reload(...) rebuilds the list and restored
                    // afterwards, so the reload keeps the visible position.
                    Parcelable state = dayPicker.getLayoutManager().onSaveInstanceState();
                    dayPicker.reload(CalendarActivity.this, (Integer.valueOf(AppHelper.yearOnly.format(new Date(selectedDate.getTime()))) - startYear)
                            * 12 + (Integer.valueOf(AppHelper.monthNumber.format(new Date(selectedDate.getTime()))) - startMonth));
                    dayPicker.getLayoutManager().onRestoreInstanceState(state);
                    // Clearing the flag here lets the next back stack pop start another reload.
                    dataLoaded = false;
                    break;
                default:
                    break;
            }
            // Hides the loading layer for both messages. Only the first load calls
            // updateTodayInfo, which can open the reminder's day and the hint dialog.
            loadingLayout.setVisibility(View.INVISIBLE);
            if (msg.what == 0) {
                updateTodayInfo();
            }
        };
    };
    /**
     * Sets todayButton to 0.3 alpha while today's month takes up most of the top of the screen,
     * and to 1 otherwise. The click handler only scrolls at an alpha of exactly 1.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (recyclerView != null) {
                try {
                    // Dim the "today" button while the current month is mostly on screen
                    if (todayPosition == ((LinearLayoutManager) dayPicker.getLayoutManager()).findFirstVisibleItemPosition()) {
                        // Example: a screen 1920 px tall gives a limit of 640, so today's month,
                        // when it is the first visible item, counts as shown until its top has
                        // scrolled more than 640 px above the list.
                        if (((LinearLayoutManager) dayPicker.getLayoutManager()).findViewByPosition(todayPosition).getY() > -(displayMetrics.heightPixels / 3)) {
                            todayButton.setAlpha(0.3f);
                        } else {
                            todayButton.setAlpha(1f);
                        }
                    } else if (todayPosition - 1 == ((LinearLayoutManager) dayPicker.getLayoutManager()).findFirstVisibleItemPosition()) {
                        // When the month before today's is first visible, today's month counts as
                        // shown once its top is within the upper third of the screen height.
                        if (((LinearLayoutManager) dayPicker.getLayoutManager()).findViewByPosition(todayPosition).getY() < displayMetrics.heightPixels / 3) {
                            todayButton.setAlpha(0.3f);
                        } else {
                            todayButton.setAlpha(1f);
                        }
                    } else {
                        todayButton.setAlpha(1f);
                    }
                } catch (Exception e) {
                    // An exception here, such as a null view from findViewByPosition, is printed
                    // and the alpha stays unchanged.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Shared by the button clicks and onDayOfMonthSelected: clicks need a gap of 500 ms, and day
     * taps need 1000 ms since the last accepted click or tap.
     */
    private long lastClickTime = 0L;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Math.abs also accepts a click when the clock has been set far back, because the
            // difference is then large.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            switch (v.getId()) {
                case R.id.calendar_main_layout_btn_cancel:
                    // Close and settings are ignored while the loading layer is visible, so
                    // neither acts while a load is running.
                    if (loadingLayout.getVisibility() == View.INVISIBLE) {
                        finish();
                    }
                    break;
                case R.id.calendar_tools_lay_btn_setting:
                    if (loadingLayout.getVisibility() == View.INVISIBLE) {
                        showFragment("calendar_fragment_set_period", null);
                    }
                    break;
                case R.id.calendar_tools_lay_btn_today:
                    // Scrolls only when the button is at full alpha, which the scroll listener
                    // sets when today's month is not mostly on screen.
                    if (todayButton.getAlpha() == 1f) {
                        dayPicker.smoothScrollToPosition(todayPosition);
                    }
                    break;
                case R.id.calendar_tools_lay_btn_hint:
                    if (!hintShowing) {
                        hintShowing = true;
                        hintArea.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizein);
                        hintArea.startAnimation(animation);
                        // The hint hides itself 3000 ms after it opens; hintShowing stops further
                        // taps from queuing more hide runnables.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(hideHintRunnable, 3000);
                    }
                    break;
            }
        };
    };

    /**
     * bindViews must run first, because it sets context and the view fields that setListeners,
     * initStorage and loadDataInBackground use. The updateTodayInfo call here runs while loading
     * is visible, so its reminder tap is ignored; the call after message 0 is the one that opens
     * the day.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        predictionCalculator = new PredictionCalculator(new TextProvider(this), this);
        cycleCalculator = new CycleCalculator(new TextProvider(this), this);
        bindViews();
        setListeners();
        JsonStorage.initStorage(context);
        loadDataInBackground();
        updateTodayInfo();
        showTutorialIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each known tag adds its fragment over the calendar with slide animations and pushes it on
     * the back stack under the same name; an unknown tag does nothing. The push is one back stack
     * change, which arms popPending for the reload on pop.
     */
    private void showFragment(String tag, Bundle bundle) {
        switch (tag) {
            case "calendar_fragment_set_period":
                CalendarPeriodFragment calendarFragment = new CalendarPeriodFragment();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.calendar_fragment_container, calendarFragment, "calendar_fragment_set_period").addToBackStack("calendar_fragment_set_period")
                        .commit();
                break;
            case "calendar_fragment_click_day":
                ClickDayFragment dayFragment = new ClickDayFragment();
                dayFragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.calendar_fragment_container, dayFragment, "calendar_fragment_click_day").addToBackStack("calendar_fragment_click_day")
                        .commit();
                break;
            case "calendar_fragment_reset_period":
                SetPeriodFragment periodFragment = new SetPeriodFragment();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                        .add(R.id.calendar_fragment_container, periodFragment, "calendar_fragment_reset_period").addToBackStack("calendar_fragment_reset_period")
                        .commit();
                break;
            default:
                break;
        }
    }

    private void showTutorialIfNeeded() {
        // The preference read defaults to true, so the tutorial opens unless the flag has been
        // stored as false.
        if (AppPrefs.getTutorialCalendarAgain(context, true)) {
            Intent intent = new Intent();
            intent.setClass(CalendarActivity.this, CalendarTutorialActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Refreshes the title and today's two-digit day. Without a reminder, or with one in the past,
     * it goes on to the hint check.
     */
    private void updateTodayInfo() {
        titleText.setText(getString(R.string.main_calendar));
        Date dateget = new Date(System.currentTimeMillis());
        String sDate = AppHelper.dayTwoDigit.format(dateget);
        todayText.setText(sDate);
        if (reminderTime != 0L) {
            // A reminder set in the future returns here, which also skips the hint dialog check.
            if (reminderTime > System.currentTimeMillis()) {
                return;
            }
            // The date is split into year, month (starting at 1) and day, the same form the picker
            // passes to onDayOfMonthSelected(year, month, day).
            String dateString = new SimpleDateFormat("yyyy-M-d").format(new Date(reminderTime));
            String[] dateStrs = dateString.split("-");
            try {
                onDayOfMonthSelected(Integer.valueOf(dateStrs[0]), Integer.valueOf(dateStrs[1]), Integer.valueOf(dateStrs[2]));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The flag is cleared before the dialog opens, so the dialog appears only once per stored
        // request.
        if (AppPrefs.getHighAddCycleHint(context, false)) {
            AppPrefs.setHighAddCycleHint(context, false);
            showHintDialog();
        }
    }

    /**
     * Shows the loading layer, then does all storage reads and picker setup on a new thread.
     * Message 0 is sent whether or not the calculation steps throw, so the loading layer is always
     * hidden in the end.
     */
    private void loadDataInBackground() {
        dayPicker = (DayPickerView) findViewById(R.id.pickerView);
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // prepare() gives this worker thread its own looper. The looper is never run,
                // so the thread ends once its message is sent.
                Looper.prepare();
                try {
                    // The recalculation runs before the reads below, so the average duration and
                    // picker data reflect the updated last cycle.
                    cycleCalculator.recalculateLastCycle(JsonStorage.loadRecords("periodCycle"), JsonStorage.loadRecords("report"),
                            JsonStorage.loadRecords("dataNote"), AppPrefs.getMyCycleCycleDuration(context, 28));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set before message 0 is sent, so the handler's position arithmetic sees these
                // values.
                startYear = AppHelper.getCurrentYearMonth()[0];
                startMonth = AppHelper.getCurrentYearMonth()[1];
                try {
                    // A periodCycle array of length one opens the reset-period fragment over the
                    // calendar.
                    if (JsonStorage.loadRecords("periodCycle").length() == 1) {
                        showFragment("calendar_fragment_reset_period", null);
                    }
                    periodDuration = cycleCalculator.averageDuration(JsonStorage.loadRecords("periodCycle"), AppPrefs.getMyCycleCycleDuration(context, 28));
                    dayPicker.setCalculateDuration(periodDuration);
                    dayPicker.setPredictFirstFertilityNeedShow(cycleCalculator.noPeakReportSince(JsonStorage.loadRecords("periodCycle"),
                            JsonStorage.loadRecords("report")));
                    dayPicker.setPredictFlowDay(AppPrefs.getMyCycleFlowDay(context, 5));
                    dayPicker.setPeriodCycleJson(JsonStorage.loadRecords("periodCycle"));
                    dayPicker.setStartDate(AppHelper.getCurrentYearMonth());
                    dayPicker.setTestAndReportLastDay(predictionCalculator.calculateLastDay(JsonStorage.loadRecords("report"), JsonStorage.loadRecords("dataNote")));
                    // The per-day summary built by buildDayDataJson goes last, after the cycle
                    // data and prediction dates.
                    dayPicker.setDateAndReport(buildDayDataJson());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Along with binding the views, it installs the back stack listener, reads the reminder extra
     * and measures the display for the scroll thresholds.
     */
    private void bindViews() {
        overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);
        getFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        if (getIntent().hasExtra("reminderTime")) {
            reminderTime = getIntent().getExtras().getLong("reminderTime");
        }
        context = this;
        cancelButton = (RelativeLayout) findViewById(R.id.calendar_main_layout_btn_cancel);
        settingButton = (RelativeLayout) findViewById(R.id.calendar_tools_lay_btn_setting);
        todayButton = (RelativeLayout) findViewById(R.id.calendar_tools_lay_btn_today);
        hintButton = (RelativeLayout) findViewById(R.id.calendar_tools_lay_btn_hint);
        hintArea = (RelativeLayout) findViewById(R.id.calendar_lay_hint_area);
        loadingLayout = (RelativeLayout) findViewById(R.id.calendar_lay_loading_data_area);
        titleText = (TextView) findViewById(R.id.calendar_main_text_title_date);
        todayText = (TextView) findViewById(R.id.calendar_tools_text_show_today);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        todayButton.setOnClickListener(clickListener);
        hintButton.setOnClickListener(clickListener);
        // The today button starts dimmed because message 0 first scrolls to today's month or the
        // reminder's.
        todayButton.setAlpha(0.3f);
    }

    /**
     * Ignores taps during loading or within 1000 ms of the last accepted click or tap. It parses
     * the date with AppHelper.isoDate; a date before now, which includes today when it parses to
     * the start of the day, opens ClickDayFragment with year, month and day in its bundle. A later
     * date shows a toast instead.
     */
    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // The time is stored only after both guards pass, so an ignored tap does not extend the
        // debounce window.
        lastClickTime = System.currentTimeMillis();
        Log.d("Day Selected", day + " / " + month + " / " + year);
        try {
            selectedDate = AppHelper.isoDate.parse(year + "-" + month + "-" + day);
            if (selectedDate.getTime() < System.currentTimeMillis()) {
                Bundle bundle = new Bundle();
                bundle.putInt("year", year);
                bundle.putInt("month", month);
                bundle.putInt("day", day);
                showFragment("calendar_fragment_click_day", bundle);
            } else {
                Toast.makeText(context, getString(R.string.cannot_select_future_day), Toast.LENGTH_SHORT).show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showHintDialog() {
        hintDialog = new Dialog(this);
        hintDialog.setContentView(R.layout.custom_add_new_cycle_hint);
        // The dialog closes only through its confirm text, not by a touch outside it.
        hintDialog.setCanceledOnTouchOutside(false);
        ((TextView) hintDialog.findViewById(R.id.custom_add_new_cycle_dialog_text_confirm)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        hintDialog.show();
    }

    /**
     * Used by bindViews; the listener reads and writes the shared popPending field.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {

        // Every second back stack change (the pop after an add) triggers a reload
        return new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                if (popPending) {
                    popPending = false;
                    reloadDataDelayed();
                } else {
                    popPending = true;
                }
            }

        };

    }

    /**
     * Waits 300 ms on the UI thread, then repeats the initial load on a worker but finishes with
     * message 1. Nothing happens while dataLoaded is true.
     */
    private void reloadDataDelayed() {
        if (!dataLoaded) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadingLayout.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Looper.prepare();
                            try {
                                cycleCalculator.recalculateLastCycle(JsonStorage.loadRecords("periodCycle"), JsonStorage.loadRecords("report"),
                                        JsonStorage.loadRecords("dataNote"), AppPrefs.getMyCycleCycleDuration(context, 28));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set on the worker after the recalculation; the message 1 case clears
                            // it again.
                            dataLoaded = true;
                            try {
                                if (JsonStorage.loadRecords("periodCycle").length() == 1) {
                                    showFragment("calendar_fragment_reset_period", null);
                                }
                                periodDuration = cycleCalculator.averageDuration(JsonStorage.loadRecords("periodCycle"),
                                        AppPrefs.getMyCycleCycleDuration(context, 28));
                                dayPicker.setCalculateDuration(periodDuration);
                                dayPicker.setPredictFirstFertilityNeedShow(cycleCalculator.noPeakReportSince(JsonStorage.loadRecords("periodCycle"),
                                        JsonStorage.loadRecords("report")));
                                dayPicker.setPredictFlowDay(AppPrefs.getMyCycleFlowDay(context, 5));
                                dayPicker.setPeriodCycleJson(JsonStorage.loadRecords("periodCycle"));
                                dayPicker.setStartDate(AppHelper.getCurrentYearMonth());
                                dayPicker.setTestAndReportLastDay(predictionCalculator.calculateLastDay(JsonStorage.loadRecords("report"),
                                        JsonStorage.loadRecords("dataNote")));
                                dayPicker.setDateAndReport(buildDayDataJson());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Here the start month is refreshed after the picker setup, just
                            // before message 1 uses it.
                            startYear = AppHelper.getCurrentYearMonth()[0];
                            startMonth = AppHelper.getCurrentYearMonth()[1];
                            // Message 1 reopens the list at the month of selectedDate, the last
                            // day chosen in onDayOfMonthSelected(year, month, day), or today.
                            handler.sendEmptyMessage(1);
                        }
                    }).start();
                }
            }, 300);
        }
    }

    /**
     * Maps each day's start in milliseconds, as a string key, to flags for report, bbt, more,
     * intercourse and period. Only days that match a record get an entry. The range runs from the
     * earlier to the later of both arrays' entries at index 1 and their last entries; report times
     * pass through startOfDay, while dataNote dates are used as stored.
     */
    private JSONObject buildDayDataJson() throws IOException, JSONException {
        JSONObject day = new JSONObject();
        boolean found;
        long sTime = 0;
        long eTime = 0;
        JSONArray reportArray = JsonStorage.loadRecords("report");
        JSONArray dataArray = JsonStorage.loadRecords("dataNote");
        // With both arrays longer than one, the range spans both. With only one longer, it spans
        // that one. Otherwise sTime and eTime stay 0, and the loop checks only time 0.
        if (reportArray.length() > 1 && dataArray.length() > 1) {
            sTime = AppHelper.startOfDay(reportArray.getJSONObject(1).getLong("createTime")) > dataArray.getJSONObject(1).getLong("date") ? dataArray
                    .getJSONObject(1).getLong("date") : AppHelper.startOfDay(reportArray.getJSONObject(1).getLong("createTime"));
            eTime = AppHelper.startOfDay(reportArray.getJSONObject(reportArray.length() - 1).getLong("createTime")) > dataArray.getJSONObject(
                    dataArray.length() - 1).getLong("date") ? AppHelper.startOfDay(reportArray.getJSONObject(reportArray.length() - 1).getLong("createTime"))
                    : dataArray.getJSONObject(dataArray.length() - 1).getLong("date");
        } else if (reportArray.length() > 1 && dataArray.length() == 1) {
            sTime = AppHelper.startOfDay(reportArray.getJSONObject(1).getLong("createTime"));
            eTime = AppHelper.startOfDay(reportArray.getJSONObject(reportArray.length() - 1).getLong("createTime"));
        } else if (reportArray.length() == 1 && dataArray.length() > 1) {
            sTime = dataArray.getJSONObject(1).getLong("date");
            eTime = dataArray.getJSONObject(dataArray.length() - 1).getLong("date");
        }
        // Limit the range to two years ahead
        if (eTime > System.currentTimeMillis() + 60L * 60 * 1000 * 24 * 365 * 2) {
            eTime = AppHelper.startOfDay(System.currentTimeMillis()) + 60L * 60 * 1000 * 24 * 365 * 2;
        }
        long limitTime = sTime;
        while (limitTime <= eTime) {
            JSONObject detailReport = new JSONObject();
            detailReport.put("report", false);
            detailReport.put("bbt", false);
            detailReport.put("more", false);
            detailReport.put("period", 0);
            detailReport.put("intercourse", false);
            found = false;
            // The first report on this day sets the flag and is removed from reportArray, so later
            // days scan a shorter array and no report is counted twice.
            for (int i = 0; i < reportArray.length(); i++) {
                if (AppHelper.startOfDay(reportArray.getJSONObject(i).getLong("createTime")) == limitTime) {
                    detailReport.put("report", true);
                    reportArray.remove(i);
                    found = true;
                    break;
                }
            }
            // Only the first dataNote whose date equals this day's start is used; dates are
            // compared exactly.
            for (int i = 0; i < dataArray.length(); i++) {
                if (dataArray.getJSONObject(i).getLong("date") == limitTime) {
                    // A bbt string of exactly "0" counts as no temperature.
                    if (!dataArray.getJSONObject(i).getString("bbt").equals("0")) {
                        detailReport.put("bbt", true);
                    } else {
                        detailReport.put("bbt", false);
                    }
                    // "more" is true for a non-empty note, or for a mood string that
                    // AppHelper.isJson accepts and that parses as a JSON array with at least one
                    // element.
                    if (!dataArray.getJSONObject(i).getString("note").equals("")
                            || (!dataArray.getJSONObject(i).getString("mood").equals("") && AppHelper.isJson(dataArray.getJSONObject(i).getString("mood")) && (new JSONArray(
                                    dataArray.getJSONObject(i).getString("mood"))).length() > 0)) {
                        detailReport.put("more", true);
                    } else {
                        detailReport.put("more", false);
                    }
                    detailReport.put("intercourse", dataArray.getJSONObject(i).getBoolean("intercourse"));
                    detailReport.put("period", dataArray.getJSONObject(i).getInt("period"));
                    found = true;
                    break;
                }
            }
            // Days with no report and no note are left out of the map. The step adds 36 hours
            // before startOfDay, so it still lands inside the next day when a day is 23 or 25
            // hours long.
            if (found) {
                day.put(String.valueOf(limitTime), detailReport);
            }
            // The loop steps to the start of the next day.
            limitTime = AppHelper.startOfDay(limitTime + 36 * 60 * 60 * 1000L);
        }
        return day;
    }

    @Override
    public void recordPeriodFlow(int day, int month, long flow) {

    }

    @Override
    public void recordSymptomFlow(int day, int month, long symptom) {

    }

    @Override
    public void recordNote(int day, long note) {

    }

    @Override
    public void recordMood(int day, long mood, long id) {

    }

    @Override
    public void recordPain(int day, long pain, long id) {

    }

    @Override
    public void recordDischarge(int day, long discharge, long id) {

    }

    @Override
    public void recordSleep(int day, long sleep, long id) {

    }

    @Override
    public void recordExercise(int day, long exercise, long id) {

    }

    @Override
    public void recordMedication(int day, long medication, long id) {

    }

    @Override
    public void recordPeriodStart(int day, long periodStart) {

    }

    @Override
    public void recordPeriodEnd(int day, long periodStart, long periodEnd) {

    }

    @Override
    public void recordBleeding(int day, long bleeding, long id) {

    }

    @Override
    public void recordSpotting(int day, long spotting, long id) {

    }

    @Override
    public void recordCramps(int day, long cramps, long id) {

    }

    /**
     * Passes every value to JsonStorage.updatePeriodCycle, with context inserted between duration
     * and pending.
     */
    @Override
    public void updateCycle(long lastCycleDate, long lastPeriodDate, long average, long periodEnd, int periodTime, int duration, int pending, boolean historyCycle) {
        JsonStorage.updatePeriodCycle(lastCycleDate, lastPeriodDate, average, periodEnd, periodTime, duration, context, pending, historyCycle);
    }

    @Override
    public void addCycle(long oldLastCycleDate, long oldLastPeriodDate, long newLastCycleDate, long newLastPeriodDate, int oldPeriodTime, int newPeriodTime,
            boolean countDecrease, boolean countValid) {

    }

    /**
     * Defaults to next year. With at least two periodCycle records, the end is the last record's
     * perEndDay plus three cycles of periodDuration days, or the predicted last day if that is
     * later; calculateMaxYear turns this into a year. Example: a periodDuration of 28 adds 84
     * days, which is 7,257,600,000 ms.
     */
    @Override
    public int getMaxYear() {
        int maxYear = Integer.valueOf(AppHelper.isoDate.format(new Date(AppHelper.startOfDay(System.currentTimeMillis()))).split("-")[0]);
        maxYear = maxYear + 1;
        try {
            if (JsonStorage.loadRecords("periodCycle").length() >= 2) {
                long expectCalendarTime = (new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString()))
                        .getLong("perEndDay")
                        + 24 * 60 * 60 * 1000L * periodDuration * 3;
                long maxTime = predictionCalculator.calculateLastDay(JsonStorage.loadRecords("report"), JsonStorage.loadRecords("dataNote"));
                if (maxTime > expectCalendarTime) {
                    expectCalendarTime = maxTime;
                }
                // Any storage or JSON error is caught below, which keeps the default of next year.
                maxYear = predictionCalculator.calculateMaxYear(expectCalendarTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxYear;
    }

    @Override
    public void onDateRangeSelected(com.andexert.calendarlistview.library.SimpleMonthAdapter.SelectedDays<com.andexert.calendarlistview.library.SimpleMonthAdapter.CalendarDay> selectedDays) {
        // Range selection only writes a log entry.
        Log.e("Date range selected", selectedDays.getFirst().toString() + " --> " + selectedDays.getLast().toString());
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit pairs with the slide-up entry set in bindViews.
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_down);
    }

    /**
     * The set-period fragment is popped directly. The day and reset fragments first get
     * handleBack, and a true result keeps them open. With no fragment open, the activity closes
     * only when loading has finished. Each pop changes the back stack and starts a reload.
     */
    @Override
    public void onBackPressed() {
        Fragment dayFragment = getFragmentManager().findFragmentByTag("calendar_fragment_click_day");
        Fragment resetPeriodFragment = getFragmentManager().findFragmentByTag("calendar_fragment_reset_period");
        Fragment periodFragment = getFragmentManager().findFragmentByTag("calendar_fragment_set_period");
        if (periodFragment != null) {
            getFragmentManager().popBackStack();
        } else if (dayFragment != null) {
            if (dayFragment instanceof BackHandler) {
                Boolean handled = ((BackHandler) dayFragment).handleBack();
                if (handled) {
                    return;
                }
            }
            super.onBackPressed();
        } else if (resetPeriodFragment != null) {
            if (resetPeriodFragment instanceof BackHandler) {
                Boolean handled = ((BackHandler) resetPeriodFragment).handleBack();
                if (handled) {
                    return;
                }
            }
            super.onBackPressed();
        } else {
            if (loadingLayout.getVisibility() == View.INVISIBLE) {
                finish();
            }
        }
    }
}
