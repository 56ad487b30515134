/*
 * Runs a registration step where the user enters flow days, cycle length, an optional longest and
 * shortest cycle, and the start date of the last period, each saved to AppPrefs as soon as its
 * dialog is confirmed. After the activity is created, views are looked up, saved values are shown,
 * and one shared click handler is attached. That handler also serves the buttons inside each
 * dialog, so the single dialog field and selectedItemId tell it which dialog is open and which
 * value it edits. Wheel and calendar changes write straight into the fields, and only the dialog's
 * OK path persists them. The next button hands off to the host RegisterNavigator once the three
 * required values are nonzero.
 */
package com.dortalor.lh.guide.wx.userbasic;

import android.animation.ObjectAnimator;
import android.app.Activity;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.ClickHandler;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.wx.RegisterNavigator;
import com.dortalor.lh.text.TextProvider;

import java.text.ParseException;
import java.util.Date;

public class PeriodSettingsFragment extends Fragment
{
    /**
     * Host activity, cast at attach time; it receives the back and finish-registration navigation
     * calls.
     */
    private RegisterNavigator callback;
    private View rootView;

    private ScrollView scrollView;
    private RelativeLayout flowLayout, cycleLayout, maxCycleLayout, minCycleLayout, firstPeriodLayout, nextButtonLayout;
    private TextView flowText, cycleText, maxCycleText, minCycleText, firstPeriodText;

    private View flowHintView, cycleHintView, firstPeriodHintView;

    private IconFontTextView backIcon;


    /**
     * Zero in any of these, or in firstPeriodDate, means the user has not set that value yet;
     * loadSettings, the wheel defaults and the next button all rely on that.
     */
    private int flowDays, cycleLength, maxCycleLength, minCycleLength;
    private TextProvider textProvider;
    private long firstPeriodDate;
    /**
     * The one dialog currently open; each show method replaces it, and the click handler dismisses
     * or cancels whichever dialog this refers to.
     */
    private Dialog dialog;

    /**
     * Below API 23 the platform calls only this overload, so the cast is done here; from 23 on,
     * onAttach(Context) does it. A host that does not implement RegisterNavigator fails at once
     * with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (android.os.Build.VERSION.SDK_INT < 23)
        {
            try
            {
                callback = (RegisterNavigator) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement AccountView");
            }
        }
    }

    /**
     * Does the cast on API 23 and above, in place of the Activity overload.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            callback = (RegisterNavigator) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement AccountView");
        }
    }


    /**
     * Only inflates; view lookup waits for onActivityCreated, which reads the rootView kept here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_set_user_period, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Order matters: loadSettings writes into the views that initViews finds, and setListeners
        // attaches to them, so either would hit null fields if run first.
        initViews();
        loadSettings();
        setListeners();
    }

    /**
     * Finds every view the fragment touches under rootView, and creates the TextProvider whose
     * context the other methods use for prefs and dialogs.
     */
    private void initViews()
    {
        textProvider = new TextProvider(getActivity());

        nextButtonLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_layout_btn_new_info_next);

        flowLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_lay_flow);
        cycleLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_lay_duration);
        maxCycleLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_lay_duration_max);
        minCycleLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_lay_duration_min);
        firstPeriodLayout = (RelativeLayout) rootView.findViewById(R.id.set_user_period_lay_first_period);

        flowText = (TextView) rootView.findViewById(R.id.set_user_period_text_flow);
        cycleText = (TextView) rootView.findViewById(R.id.set_user_period_text_duration);
        maxCycleText = (TextView) rootView.findViewById(R.id.set_user_period_text_duration_max);
        minCycleText = (TextView) rootView.findViewById(R.id.set_user_period_text_duration_min);
        firstPeriodText = (TextView) rootView.findViewById(R.id.set_user_period_text_first_period);

        scrollView = (ScrollView) rootView.findViewById(R.id.wScroll_user_set_period);

        flowHintView = rootView.findViewById(R.id.set_user_period_view_flow_hint);
        cycleHintView = rootView.findViewById(R.id.set_user_period_view_duration_hint);
        firstPeriodHintView = rootView.findViewById(R.id.set_user_period_view_first_period_hint);

        backIcon = (IconFontTextView) rootView.findViewById(R.id.set_user_period_icon_btn_back);
    }

    /**
     * Reads the saved values with 0 as the default and fills the matching rows. An unset value
     * shows empty text and leaves its hint alpha as the layout set it, while a set value dims the
     * hint to 0.5 to mark it done.
     */
    private void loadSettings()
    {
        flowDays = AppPrefs.getMyCycleFlowDay(textProvider.getContext(), 0);
        cycleLength = AppPrefs.getMyCycleCycleDuration(textProvider.getContext(), 0);
        maxCycleLength = AppPrefs.getMyCycleCycleDurationMax(textProvider.getContext(), 0);
        minCycleLength = AppPrefs.getMyCycleCycleDurationMin(textProvider.getContext(), 0);

        if (flowDays == 0)
            flowText.setText("");
        else
        {
            // The singular label is used only for exactly one day.
            if (flowDays == 1)
                flowText.setText(flowDays + " " + getString(R.string.common_day));
            else
                flowText.setText(flowDays + " " + getString(R.string.common_days));
            flowHintView.setAlpha(0.5f);
        }

        if (cycleLength == 0)
            cycleText.setText("");
        else
        {
            cycleText.setText(cycleLength + " " + getString(R.string.common_days));
            cycleHintView.setAlpha(0.5f);

            if (cycleLength != 0)
            {
                // The longest and shortest cycle rows are made visible only once a cycle length
                // exists, because their wheels use it as a bound.
                maxCycleLayout.setVisibility(View.VISIBLE);
                minCycleLayout.setVisibility(View.VISIBLE);
                // The scroll waits 500 ms so the rows just made visible are laid out before
                // fullScroll jumps to the bottom.
                scrollView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (scrollView != null)
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);

            }
        }

        // Max and min have no hint view, and the next button does not require them.
        if (maxCycleLength == 0)
            maxCycleText.setText("");
        else
            maxCycleText.setText(maxCycleLength + " " + getString(R.string.common_days));

        if (minCycleLength == 0)
            minCycleText.setText("");
        else
            minCycleText.setText(minCycleLength + " " + getString(R.string.common_days));

        // The date is in epoch milliseconds; 0 means no date has been chosen.
        firstPeriodDate = AppPrefs.getMyCycleLastPeriodDate(textProvider.getContext(), 0);
        if (firstPeriodDate == 0)
            firstPeriodText.setText("");
        else
        {
            firstPeriodText.setText(AppHelper.formatDate(textProvider.getContext(), new Date(firstPeriodDate)));
            firstPeriodHintView.setAlpha(0.5f);
        }
    }

    /**
     * All rows and the back icon share clickListener, which dispatches on the view id.
     */
    private void setListeners()
    {
        nextButtonLayout.setOnClickListener(clickListener);
        flowLayout.setOnClickListener(clickListener);
        cycleLayout.setOnClickListener(clickListener);
        maxCycleLayout.setOnClickListener(clickListener);
        minCycleLayout.setOnClickListener(clickListener);
        firstPeriodLayout.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);
    }

    /**
     * Builds a one-column number wheel for the row whose id is given, and stores that id in
     * selectedItemId so the OK case knows which field to save. Each branch sets the wheel's range,
     * starts it at the current value, and adds a listener that maps an index back to a value as
     * index plus the lowest number in the range. Any id other than the flow, max and min rows
     * falls to the cycle-length branch.
     */
    private void showWheelDialog(final int resourceId)
    {
        selectedItemId = resourceId;
        dialog = new Dialog(textProvider.getContext());
        dialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
        WheelVerticalView wheel = (WheelVerticalView) dialog.findViewById(R.id.custom_about_mycycle_wheel_tools);
        TextView ok = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);
        ok.setOnClickListener(clickListener);
        ViewGroup.LayoutParams layoutParams = wheel.getLayoutParams();
        // Narrows the wheel to 60 dp converted to pixels.
        layoutParams.width = PeriodAlarms.dpToPx(60.0f, textProvider.getContext());

        String dialogTitle = "";

        OnWheelChangedListener listener;

        if (resourceId == R.id.set_user_period_lay_flow)
        {
            dialogTitle = getString(R.string.register_flow);
            // 5 is a default value...
            wheel.setViewAdapter(new NumericWheelAdapter(textProvider.getContext(), 1, 7));
            // Index i shows i + 1 in the 1..7 range. An unset flow opens at index 4, which is 5,
            // matching the value the OK case falls back to when the wheel was never moved.
            wheel.setCurrentItem(flowDays == 0 ? 4 : flowDays - 1);

            listener = new OnWheelChangedListener()
            {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
                {
                    flowDays = newValue + 1;
                }
            };
        }
        else if (resourceId == R.id.set_user_period_lay_duration_max)
        {
            dialogTitle = getResources().getString(R.string.smart_calendar_cycle_max);
            // The range runs from the current cycle length up to 90, so the longest cycle can't be
            // shorter than the cycle. With cycleLength 28 and maxCycleLength 30, the wheel opens
            // at index 2, and index 2 maps back to 2 + 28.
            wheel.setViewAdapter(new NumericWheelAdapter(textProvider.getContext(), cycleLength, 90));

            // An unset max is seeded with the cycle length before the wheel opens, so pressing OK
            // without scrolling saves cycleLength rather than 0.
            if (maxCycleLength == 0)
                maxCycleLength = cycleLength;

            wheel.setCurrentItem(maxCycleLength - cycleLength);

            listener = new OnWheelChangedListener()
            {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
                {
                    maxCycleLength = newValue + cycleLength;
                }
            };

        }
        else if (resourceId == R.id.set_user_period_lay_duration_min)
        {
            dialogTitle = getResources().getString(R.string.smart_calendar_cycle_min);
            // The range runs from 21 up to the cycle length. With cycleLength 28 and
            // minCycleLength 25, the wheel opens at index 25 - 21 = 4, and index 4 maps back to 4
            // + 21.
            wheel.setViewAdapter(new NumericWheelAdapter(textProvider.getContext(), 21, cycleLength));

            // Seeded the same way as the max branch, so an untouched OK saves cycleLength.
            if (minCycleLength == 0)
                minCycleLength = cycleLength;

            wheel.setCurrentItem(minCycleLength - 21);

            listener = new OnWheelChangedListener()
            {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
                {
                    minCycleLength = newValue + 21;
                }
            };
        }
        else
        {
            dialogTitle = getString(R.string.register_duration);
            wheel.setViewAdapter(new NumericWheelAdapter(textProvider.getContext(), 21, 90)); // 28 is a default value...
            // Index 7 is 21 + 7. If the wheel is never moved, cycleLength stays 0 and the OK case
            // substitutes that same 28.
            wheel.setCurrentItem(cycleLength == 0 ? 7 : cycleLength - 21);

            listener = new OnWheelChangedListener()
            {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
                {
                    cycleLength = newValue + 21;
                }
            };
        }

        // The listener fires on each wheel change and writes the field directly, before OK. If the
        // dialog is closed any other way, the field keeps the changed value, but it is not saved.
        wheel.addChangingListener(listener);
        wheel.setVisibleItems(3);

        title.setText(dialogTitle);
        wheel.setCyclic(false);

        dialog.show();
    }

    /**
     * Shown when the next button is pressed while flow, cycle or date is still 0. It can't be
     * dismissed by back or an outside touch, so the confirm button is the only way out, and its
     * handler then flashes the hints of the missing rows.
     */
    private void showNeedToCompleteDialog()
    {
        dialog = new Dialog(textProvider.getContext());
        dialog.setContentView(R.layout.custom_register_need_to_complete);
        dialog.setCancelable(false);

        TextView confirm = (TextView) dialog.findViewById(R.id.custom_register_hint_dialog_text_confirm);
        confirm.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * Opens a calendar for the start of the last period, with a header showing the date's parts.
     * weekdayDate output is split on '/'; as the text assignments below use it, part 0 is the
     * year, 1 the month, 2 the day and 3 the weekday. With no saved date, the header and the
     * calendar start at the beginning of today.
     */
    private void showFirstPeriodDateDialog()
    {
        dialog = new Dialog(textProvider.getContext());
        dialog.setContentView(R.layout.custom_report_setting_date_dialog);

        TextView cancelBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_cancel);
        TextView okBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_ok);

        String[] todayStr;

        if (firstPeriodDate == 0)
            todayStr = AppHelper.weekdayDate.format(AppHelper.startOfDay(System.currentTimeMillis())).split("/");
        else
            todayStr = AppHelper.weekdayDate.format(firstPeriodDate).split("/");

        final TextView weekBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_week);
        weekBtn.setText(todayStr[3]);

        final TextView monthBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_month);
        monthBtn.setText(todayStr[1]);

        final TextView dayBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_day);
        dayBtn.setText(todayStr[2]);

        final TextView yearBtn = (TextView) dialog.findViewById(R.id.custom_report_setting_date_year);
        yearBtn.setText(todayStr[0]);

        final CalendarView calendarView = (CalendarView) dialog.findViewById(R.id.custom_report_setting_date_picker_calendar);
        calendarView.setMaxDate(System.currentTimeMillis());
        // Limits picks to the 90 days up to now: 86400000 ms is one day, and that is multiplied by
        // 90.
        calendarView.setMinDate(System.currentTimeMillis() - (86400000L * 90L));
        calendarView.setDate(firstPeriodDate == 0 ? AppHelper.startOfDay(System.currentTimeMillis()) : firstPeriodDate);

        cancelBtn.setOnClickListener(clickListener);
        okBtn.setOnClickListener(clickListener);

        // Calendar picks write firstPeriodDate at once, so cancelling reloads the saved value to
        // undo them. The cancel button calls cancel(), which also fires this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                firstPeriodDate = AppPrefs.getMyCycleLastPeriodDate(textProvider.getContext(), 0);
            }
        });

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
        {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
            {
                // CalendarView months are zero-based, so 1 is added before isoDate parses the
                // string; month 0 becomes 1. A parse failure only prints the stack trace and
                // leaves firstPeriodDate and the header unchanged.
                String l = year + "-" + (month + 1) + "-" + dayOfMonth;

                try
                {
                    Date date = AppHelper.isoDate.parse(l);
                    firstPeriodDate = date.getTime();

                    String[] newDateStr = AppHelper.weekdayDate.format(firstPeriodDate).split("/");

                    weekBtn.setText(newDateStr[3]);
                    monthBtn.setText(newDateStr[1]);
                    dayBtn.setText(newDateStr[2]);
                    yearBtn.setText(newDateStr[0]);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Handles clicks on the fragment's rows and on the buttons inside every dialog it opens; the
     * dialog-button cases act on whichever dialog the dialog field currently holds.
     */
    private ClickHandler clickListener = new ClickHandler()
    {
        @Override
        protected void onViewClick(View v)
        {
            switch (v.getId())
            {
                case R.id.set_user_period_icon_btn_back:
                    callback.showRegisterStep();
                    break;

                case R.id.set_user_period_layout_btn_new_info_next:
                {
                    // Only flow, cycle and date are required; max and min may stay 0.
                    if (flowDays == 0 || cycleLength == 0 || firstPeriodDate == 0)
                        showNeedToCompleteDialog();
                    else
                        callback.finishRegistration();

                    break;
                }

                case R.id.set_user_period_lay_flow:
                    showWheelDialog(R.id.set_user_period_lay_flow);
                    break;

                case R.id.set_user_period_lay_duration:
                    showWheelDialog(R.id.set_user_period_lay_duration);
                    break;

                case R.id.set_user_period_lay_duration_max:
                    showWheelDialog(R.id.set_user_period_lay_duration_max);
                    break;

                case R.id.set_user_period_lay_duration_min:
                    showWheelDialog(R.id.set_user_period_lay_duration_min);
                    break;

                case R.id.set_user_period_lay_first_period:
                    showFirstPeriodDateDialog();
                    break;

                case R.id.custom_about_mycycle_wheel_dialog_text_ok:
                {
                    if (selectedItemId == R.id.set_user_period_lay_flow)
                    {
                        // The wheel was never moved, so this saves the 5 the wheel was showing.
                        if (flowDays == 0)
                        {
                            flowDays = 5;
                        }

                        AppPrefs.setMyCycleFlowDay(textProvider.getContext(), flowDays);

                        if (flowDays == 1)
                            flowText.setText(flowDays + " " + getString(R.string.common_day));
                        else
                            flowText.setText(flowDays + " " + getString(R.string.common_days));

                        flowHintView.setAlpha(0.5f);
                    }
                    else if (selectedItemId == R.id.set_user_period_lay_duration_max)
                    {
                        AppPrefs.setMyCycleCycleDurationMax(textProvider.getContext(), maxCycleLength);

                        if (maxCycleLength != 0)
                            maxCycleText.setText(maxCycleLength + " " + getString(R.string.common_days));
                        else
                            maxCycleText.setText("");
                    }
                    else if (selectedItemId == R.id.set_user_period_lay_duration_min)
                    {
                        AppPrefs.setMyCycleCycleDurationMin(textProvider.getContext(), minCycleLength);

                        if (minCycleLength != 0)
                            minCycleText.setText(minCycleLength + " " + getString(R.string.common_days));
                        else
                            minCycleText.setText("");
                    }

                    else
                    {
                        // The wheel was never moved on a first visit, so this saves the 28 the
                        // wheel was showing.
                        if (cycleLength == 0)
                            cycleLength = 28;

                        // The stored value is read with cycleLength as its default, so when
                        // nothing is stored yet the comparison finds no change and max and min are
                        // left alone.
                        int currentSet = AppPrefs.getMyCycleCycleDuration(textProvider.getContext(), cycleLength);

                        // On a change, max and min are pulled along so that min <= cycle <= max
                        // still holds, and a bound of 0 (unset) is skipped. For example, max 30
                        // with a new cycle of 32 lifts max to 32, and min 25 with a new cycle of
                        // 24 lowers min to 24.
                        if (currentSet != cycleLength)
                        {
                            if (cycleLength >= maxCycleLength && maxCycleLength != 0)
                            {
                                maxCycleLength = cycleLength;
                                AppPrefs.setMyCycleCycleDurationMax(textProvider.getContext(), maxCycleLength);
                                maxCycleText.setText(maxCycleLength + " " + getString(R.string.common_days));
                            }

                            if (cycleLength <= minCycleLength && minCycleLength != 0)
                            {
                                minCycleLength = cycleLength;
                                AppPrefs.setMyCycleCycleDurationMin(textProvider.getContext(), minCycleLength);
                                minCycleText.setText(minCycleLength + " " + getString(R.string.common_days));
                            }
                        }

                        // Written only after the comparison above has read the previous stored
                        // value.
                        AppPrefs.setMyCycleCycleDuration(textProvider.getContext(), cycleLength);
                        cycleText.setText(cycleLength + " " + getString(R.string.common_days));
                        cycleHintView.setAlpha(0.5f);

                        if (cycleLength != 0)
                        {
                            maxCycleLayout.setVisibility(View.VISIBLE);
                            minCycleLayout.setVisibility(View.VISIBLE);

                            // The same delayed scroll as in loadSettings, revealing the max and
                            // min rows.
                            scrollView.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (scrollView != null)
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }, 500);
                        }
                    }

                    // Closes the wheel dialog in every branch.
                    dialog.dismiss();

                    break;
                }

                case R.id.custom_report_setting_date_cancel:
                    // Uses cancel() rather than dismiss() so the OnCancelListener restores the
                    // saved date.
                    dialog.cancel();
                    break;

                case R.id.custom_report_setting_date_ok:
                {
                    // On first use, an untouched calendar was showing the start of today, so that
                    // is what gets saved.
                    if (firstPeriodDate == 0)
                        firstPeriodDate = AppHelper.startOfDay(System.currentTimeMillis());

                    AppPrefs.setMyCycleLastPeriodDate(textProvider.getContext(), firstPeriodDate);

                    firstPeriodText.setText(AppHelper.formatDate(textProvider.getContext(), new Date(firstPeriodDate)));
                    firstPeriodHintView.setAlpha(0.5f);
                    dialog.dismiss();

                    break;
                }

                case R.id.custom_register_hint_dialog_text_confirm:
                {
                    // Each required value that is still 0 has its hint faded from 0.5 up to 1 over
                    // 300 ms to draw the eye; values already set have their hints dimmed to 0.5.
                    dialog.dismiss();

                    if (flowDays == 0)
                    {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(flowHintView, "alpha", 0.5f, 1.0f);
                        animation.setDuration(300);
                        animation.start();
                    }
                    else
                        flowHintView.setAlpha(0.5f);

                    if (cycleLength == 0)
                    {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(cycleHintView, "alpha", 0.5f, 1.0f);
                        animation.setDuration(300);
                        animation.start();
                    }
                    else
                        cycleHintView.setAlpha(0.5f);

                    if (firstPeriodDate == 0)
                    {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(firstPeriodHintView, "alpha", 0.5f, 1.0f);
                        animation.setDuration(300);
                        animation.start();
                    }
                    else
                        firstPeriodHintView.setAlpha(0.5f);

                    break;
                }
            }
        }
    };

    /**
     * Id of the row whose wheel dialog is open; showWheelDialog sets it, and the wheel OK case
     * reads it.
     */
    private int selectedItemId = 0;

}
