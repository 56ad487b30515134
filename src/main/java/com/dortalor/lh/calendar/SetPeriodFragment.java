/*
 * Lets the user set the last period date, flow length, cycle length and optional longest and
 * shortest cycle lengths, saving each to AppPrefs. onActivityCreated binds views, loads stored
 * values, then attaches one shared click listener that dispatches by view id for both the setting
 * rows and the buttons of whichever dialog the single dialog field holds. Wheel dialogs update
 * fields as they turn and persist only on OK; the date dialog restores the previous date on
 * cancel. Leaving by the next button or back needs a picked date, and onPause recomputes cycles
 * through a CycleCalculator that was given this fragment as its CycleListener.
 */
package com.dortalor.lh.calendar;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.text.ParseException;
import java.util.Date;

public class SetPeriodFragment extends Fragment implements CycleListener, BackHandler{
    /**
     * One field for whichever dialog is open; the OK, cancel and confirm handlers act on this
     * reference, so each new dialog replaces the previous one here.
     */
    private Dialog dialog;
    private RelativeLayout flowLayout;
    private RelativeLayout durationLayout;
    private RelativeLayout lastPeriodLayout;
    private TextView flowText;
    private TextView durationText;
    private TextView lastPeriodText;

    private RelativeLayout nextButtonLayout;
    private View periodHintView;

    private RelativeLayout maxDurationLayout;
    private RelativeLayout minDurationLayout;
    private TextView maxDurationText;
    private TextView minDurationText;
    /**
     * For both bounds, 0 means unset and is shown as empty text.
     */
    private int maxCycleDays;
    private int minCycleDays;

    /**
     * 0 means no date has been picked on this screen; loadSettings resets it to 0 rather than
     * reading the stored date, and the next button and back press check it.
     */
    private long lastPeriodMillis;
    /**
     * lastPeriodMillis as it was when the date dialog opened; cancelling the dialog restores it.
     */
    private long dateBeforePicker;
    private int flowDays;
    private int cycleDays;
    /**
     * View id of the row whose wheel dialog is open; the wheel OK button reads it to decide which
     * value to save.
     */
    private int pendingField;
    private CycleCalculator presenter;
    private Context context;

    /**
     * Defaults are 5 flow days and a 28-day cycle; unset bounds read as 0.
     */
    private void loadSettings() {
        lastPeriodMillis = 0L;
        lastPeriodText.setText("");
        flowDays = AppPrefs.getMyCycleFlowDay(context, 5);
        cycleDays = AppPrefs.getMyCycleCycleDuration(context, 28);
        maxCycleDays = AppPrefs.getMyCycleCycleDurationMax(context, 0);
        minCycleDays = AppPrefs.getMyCycleCycleDurationMin(context, 0);

        flowText.setText(flowDays + " " + getString(R.string.common_days));
        durationText.setText(cycleDays + " " + getString(R.string.common_days));
        maxDurationText.setText(maxCycleDays == 0 ? "" : maxCycleDays + " " + getString(R.string.common_days));
        minDurationText.setText(minCycleDays == 0 ? "" : minCycleDays + " " + getString(R.string.common_days));

        // The bound rows become visible only once there is a nonzero cycle length.
        if (cycleDays != 0) {
            maxDurationLayout.setVisibility(View.VISIBLE);
            minDurationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each wheel shows a numeric range, and its index is the value minus the range start; every
     * listener adds that start back. The field changes as the wheel turns, while prefs are written
     * only by the dialog's OK button.
     */
    private void showWheelPicker(int itemId) {
        pendingField = itemId;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);
        TextView titleText = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
        WheelVerticalView wheel = (WheelVerticalView) dialog.findViewById(R.id.custom_about_mycycle_wheel_tools);
        TextView okButton = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);
        okButton.setOnClickListener(clickListener);
        // Sets the wheel to 60 dp converted to pixels for this device.
        wheel.getLayoutParams().width = PeriodAlarms.dpToPx(60.0F, context);
        String hint;

        OnWheelChangedListener wheelListener;
        if (itemId == R.id.calendar_set_period_lay_flow) {
            hint = getResources().getString(R.string.register_flow);
            wheel.setViewAdapter(new NumericWheelAdapter(context, 1, 7));
            // Flow range is 1 to 7, so 5 days sits at index 4.
            wheel.setCurrentItem(flowDays - 1);
            wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    flowDays = newValue + 1;
                }
            };

        } else if (itemId == R.id.calendar_set_period_lay_duration_max) {
            hint = getResources().getString(R.string.smart_calendar_cycle_max);
            // Max can't go below the cycle length. An unset max starts at cycleDays (index 0);
            // with a 28-day cycle, max 35 sits at index 7.
            wheel.setViewAdapter(new NumericWheelAdapter(context, cycleDays, 90));
            // An unset max is seeded with cycleDays so the wheel opens at index 0, and the seeded
            // value stays in the field until a later step changes it.
            if (maxCycleDays == 0) {
                maxCycleDays = cycleDays;
            }
            wheel.setCurrentItem(maxCycleDays - cycleDays);
            wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    maxCycleDays = newValue + cycleDays;
                }
            };

        } else if (itemId == R.id.calendar_set_period_lay_duration_min) {
            hint = getResources().getString(R.string.smart_calendar_cycle_min);
            // Min can't exceed the cycle length: the range is 21 to cycleDays, so with a 28-day
            // cycle min 25 sits at index 4 and an unset min opens at the top, index 7.
            wheel.setViewAdapter(new NumericWheelAdapter(context, 21, cycleDays));
            if (minCycleDays == 0) {
                minCycleDays = cycleDays;
            }
            wheel.setCurrentItem(minCycleDays - 21);
            wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    minCycleDays = newValue + 21;
                }
            };
        } else {
            hint = getResources().getString(R.string.register_duration);
            wheel.setViewAdapter(new NumericWheelAdapter(context, 21, 90));
            // Cycle range is 21 to 90, so 28 days sits at index 7.
            wheel.setCurrentItem(cycleDays - 21);
            wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue,
                                      int newValue) {
                    cycleDays = newValue + 21;
                }
            };
        }
        // The changing listener fires on every step of the wheel, not just when scrolling stops.
        wheel.addChangingListener(wheelListener);
        wheel.setVisibleItems(3);

        titleText.setText(hint);
        // Non-cyclic, so the wheel stops at its ends instead of wrapping from the last value back
        // to the first.
        wheel.setCyclic(false);
        dialog.show();
    }

    /**
     * Shared by the setting rows and by the buttons inside the date, wheel and incomplete dialogs,
     * all told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calendar_set_period_lay_last_period:
                    showDatePicker();
                    return;
                case R.id.calendar_set_period_lay_flow:
                case R.id.calendar_set_period_lay_duration:
                case R.id.calendar_set_period_lay_duration_max:
                case R.id.calendar_set_period_lay_duration_min:
                    showWheelPicker(v.getId());
                    break;
                case R.id.custom_report_setting_date_ok:
                    // OK without touching the calendar stores the start of today.
                    if (lastPeriodMillis == 0L) {
                        lastPeriodMillis = AppHelper.startOfDay(System.currentTimeMillis());
                    }
                    AppPrefs.setMyCycleLastPeriodDate(context, lastPeriodMillis);
                    lastPeriodText.setText(AppHelper.formatDate(context, new Date(lastPeriodMillis)));
                    // Half opacity on the hint marks the date as set; the confirm button of the
                    // incomplete dialog relies on the same value.
                    periodHintView.setAlpha((float) 0.5);
                    dialog.dismiss();
                    break;
                case R.id.custom_report_setting_date_cancel:
                    // cancel rather than dismiss, so the date dialog's cancel listener runs and
                    // restores the date held before the picker opened.
                    dialog.cancel();
                    break;
                case R.id.custom_about_mycycle_wheel_dialog_text_ok:
                    switch (pendingField) {
                        case R.id.calendar_set_period_lay_flow:
                            AppPrefs.setMyCycleFlowDay(context, flowDays);
                            // Only the flow text switches to the singular word for a value of 1;
                            // the other rows always use the plural.
                            flowText.setText(flowDays == 1 ? flowDays + " " + getString(R.string.common_day)
                                    : flowDays + " " + getString(R.string.common_days));
                            break;

                        case R.id.calendar_set_period_lay_duration:
                            // With cycleDays as the default, nothing stored compares equal and no
                            // clamping happens. On a change, set bounds are pushed so min <= cycle
                            // <= max: max 30 with a new cycle of 32 becomes 32, and min 25 with a
                            // new cycle of 24 becomes 24.
                            if (AppPrefs.getMyCycleCycleDuration(context, cycleDays) != cycleDays) {
                                if (cycleDays >= maxCycleDays && maxCycleDays != 0) {
                                    maxCycleDays = cycleDays;
                                    AppPrefs.setMyCycleCycleDurationMax(context, maxCycleDays);
                                    maxDurationText.setText(maxCycleDays + " " + getString(R.string.common_days));
                                }
                                if (cycleDays <= minCycleDays && minCycleDays != 0) {
                                    minCycleDays = cycleDays;
                                    AppPrefs.setMyCycleCycleDurationMin(context, minCycleDays);
                                    minDurationText.setText(minCycleDays + " " + getString(R.string.common_days));
                                }
                            }
                            // The cycle length is saved after the bounds, and the bound rows are
                            // revealed for any nonzero length.
                            AppPrefs.setMyCycleCycleDuration(context, cycleDays);
                            durationText.setText(cycleDays + " " + getString(R.string.common_days));
                            if (cycleDays != 0) {
                                maxDurationLayout.setVisibility(View.VISIBLE);
                                minDurationLayout.setVisibility(View.VISIBLE);
                            }

                            break;

                        case R.id.calendar_set_period_lay_duration_max:
                            // Max and min are not checked against the cycle here; their wheel
                            // ranges already bound them by cycleDays.
                            AppPrefs.setMyCycleCycleDurationMax(context, maxCycleDays);
                            maxDurationText.setText(maxCycleDays == 0 ? "" : maxCycleDays + " " + getString(R.string.common_days));
                            break;

                        case R.id.calendar_set_period_lay_duration_min:
                            AppPrefs.setMyCycleCycleDurationMin(context, minCycleDays);
                            minDurationText.setText(minCycleDays == 0 ? "" : minCycleDays + " " + getString(R.string.common_days));
                            break;
                    }
                    dialog.dismiss();
                    break;
                case R.id.calendar_set_period_layout_btn_next:
                    // The screen can't be left until a date is picked; the update status flag is
                    // set before popping this fragment.
                    if (lastPeriodMillis == 0L) {
                        showIncompleteDialog();
                    } else {
                        AppPrefs.setUserInfoUpdateStatus(context, true);
                        getFragmentManager().popBackStack();
                    }
                    break;

                case R.id.custom_register_hint_dialog_text_confirm:
                    // Still no date: the hint fades from half to full opacity over 300 ms. With a
                    // date it stays at half opacity.
                    if (lastPeriodMillis == 0L) {
                        ObjectAnimator animator = ObjectAnimator
                                .ofFloat(periodHintView, "alpha", (float) 0.5, 1);
                        animator.setDuration(300);
                        animator.start();
                    } else {
                        periodHintView.setAlpha((float) 0.5);
                    }
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Must run after onCreateView, as every lookup goes through getView; the context is the
     * hosting activity.
     */
    private void bindViews() {
        context = getActivity();
        flowLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_lay_flow);
        durationLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_lay_duration);
        lastPeriodLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_lay_last_period);
        nextButtonLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_layout_btn_next);
        maxDurationLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_lay_duration_max);
        minDurationLayout = (RelativeLayout)getView().findViewById(R.id.calendar_set_period_lay_duration_min);
        maxDurationText = (TextView)getView().findViewById(R.id.calendar_set_period_text_duration_max);
        minDurationText = (TextView)getView().findViewById(R.id.calendar_set_period_text_duration_min);
        flowText = (TextView)getView().findViewById(R.id.calendar_set_period_text_flow);
        durationText = (TextView)getView().findViewById(R.id.calendar_set_period_text_duration);
        lastPeriodText = (TextView)getView().findViewById(R.id.calendar_set_period_text_last_period);
        periodHintView = getView().findViewById(R.id.calendar_set_period_view_period_date_hint);
        // The calculator receives this fragment as its CycleListener, so the cycles it computes
        // can reach updateCycle and addCycle.
        presenter = new CycleCalculator(new TextProvider(context),this);
    }

    /**
     * Only the screen rows are wired here; dialog buttons get the same listener when each dialog
     * is built.
     */
    private void bindListeners() {
        flowLayout.setOnClickListener(clickListener);
        durationLayout.setOnClickListener(clickListener);
        lastPeriodLayout.setOnClickListener(clickListener);
        nextButtonLayout.setOnClickListener(clickListener);
        maxDurationLayout.setOnClickListener(clickListener);
        minDurationLayout.setOnClickListener(clickListener);
    }

    private void showDatePicker() {
        // Snapshot taken before any date change so that cancelling can roll back.
        dateBeforePicker = lastPeriodMillis;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_report_setting_date_dialog);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.custom_report_setting_date_cancel);
        TextView okButton = (TextView) dialog.findViewById(R.id.custom_report_setting_date_ok);
        String lastDate;
        // Without a picked date the header shows the start of today.
        if (lastPeriodMillis == 0L) {
            Long today = AppHelper.startOfDay(System.currentTimeMillis());
            lastDate = AppHelper.weekdayDate.format(today);
        } else {
            lastDate = AppHelper.weekdayDate.format(lastPeriodMillis);
        }
        // The formatted weekdayDate string is split on "/", and this code reads the year at index
        // 0, month at 1, day at 2 and weekday at 3, so the pattern must yield at least four parts
        // in that order.
        String[] lastDateStrings = lastDate.split("/");
        final TextView weekView = (TextView) dialog.findViewById(R.id.custom_report_setting_date_week);
        weekView.setText(lastDateStrings[3]);
        final TextView monthView = (TextView) dialog.findViewById(R.id.custom_report_setting_date_month);
        monthView.setText(lastDateStrings[1]);
        final TextView dayView = (TextView) dialog.findViewById(R.id.custom_report_setting_date_day);
        dayView.setText(lastDateStrings[2]);
        final TextView yearView = (TextView) dialog.findViewById(R.id.custom_report_setting_date_year);
        yearView.setText(lastDateStrings[0]);
        CalendarView datePickerView = (CalendarView)dialog.findViewById(R.id.custom_report_setting_date_picker_calendar);
        // Picking is limited to the window from 90 days ago up to now; 7776000000 ms is 90 ×
        // 86,400,000.
        datePickerView.setMaxDate(System.currentTimeMillis());
        // 90 days back
        datePickerView.setMinDate(System.currentTimeMillis() - 7776000000L);
        datePickerView.setDate(lastPeriodMillis == 0L ?
                (AppHelper.startOfDay(System.currentTimeMillis())) : lastPeriodMillis);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        // Runs for the cancel button and for any other cancel of the dialog, putting back the
        // snapshot taken when it opened.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                lastPeriodMillis = dateBeforePicker;
            }
        });
        datePickerView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                // CalendarView months are zero-based, hence the +1 before parsing with isoDate.
                String dateString = year + "-" + (month + 1) + "-" + dayOfMonth;
                try {
                    Date tmpDate = AppHelper.isoDate.parse(dateString);
                    // The picked day is kept at once, before OK; only a cancel restores the
                    // snapshot.
                    lastPeriodMillis = tmpDate.getTime();
                    String[] dateStrings = AppHelper.weekdayDate.format(lastPeriodMillis).split("/");
                    weekView.setText(dateStrings[3]);
                    monthView.setText(dateStrings[1]);
                    dayView.setText(dateStrings[2]);
                    yearView.setText(dateStrings[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    private void showIncompleteDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_register_need_to_complete);
        // Not cancelable, so only the confirm button, handled in the shared listener, closes it.
        dialog.setCancelable(false);
        TextView confirmText = (TextView) dialog.findViewById(R.id.custom_register_hint_dialog_text_confirm);
        confirmText.setOnClickListener(clickListener);
        dialog.show();
    }

    @Override
    public void updateCycle(long startDate, long endDate, long flowDays, long duration, int days, int maxDays, int minDays, boolean hasAlert) {
        // Forwards all values unchanged; JsonStorage takes the context between maxDays and
        // minDays.
        JsonStorage.updatePeriodCycle(startDate, endDate, flowDays, duration, days, maxDays, context, minDays, hasAlert);
    }

    @Override
    public void addCycle(long startDate, long endDate, long flowDays, long duration, int day, int maxDays, boolean setAlarm, boolean isNewCycle) {
        // The new cycle's start also becomes the stored last period date, and a new cycle
        // additionally sets the add-cycle hint flag.
        JsonStorage.addCycleAndTrimPrevious(startDate, endDate, flowDays, duration, day, maxDays, context, setAlarm);
        AppPrefs.setMyCycleLastPeriodDate(context, startDate);
        if (isNewCycle) {
            AppPrefs.setHighAddCycleHint(context, true);
        }
    }

    /**
     * Consumes the press and shows the dialog while no date is picked; otherwise pops this
     * fragment, which also consumes it.
     */
    @Override
    public boolean handleBack() {
        if (lastPeriodMillis == 0L) {
            showIncompleteDialog();
            return true;
        } else {
            AppPrefs.setUserInfoUpdateStatus(context, true);
            this.getFragmentManager().popBackStack();
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before loadSettings writes into them, and listeners come last, once
        // the fields hold their loaded values.
        bindViews();
        loadSettings();
        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_calendar_set_period, container, false);
    }

    /**
     * Reads the stored prefs, not the fields (these locals shadow flowDays and cycleDays), with
     * today as the fallback last period date. Any exception is printed and swallowed, so pausing
     * never throws from here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            long todayMillis = AppHelper.startOfDay(System.currentTimeMillis());
            long lastPeriodDate = AppPrefs.getMyCycleLastPeriodDate(context, AppHelper.startOfDay(System.currentTimeMillis()));
            int flowDays = AppPrefs.getMyCycleFlowDay(context, 5);
            int cycleDays = AppPrefs.getMyCycleCycleDuration(context, 28);
            // Both the "report" and the "dataNote" record collections are passed to the calculator
            // along with the stored settings.
            org.json.JSONArray collection = JsonStorage.loadRecords("report");
            org.json.JSONArray noteCollection = JsonStorage.loadRecords("dataNote");
            presenter.fillPeriodCycles(todayMillis, lastPeriodDate, flowDays, cycleDays, collection, noteCollection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
