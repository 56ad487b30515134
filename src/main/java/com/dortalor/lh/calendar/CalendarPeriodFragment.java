/*
 * Shows the stored period settings (flow length, cycle length and optional maximum and minimum
 * cycle lengths) and lets the user change each one in a number-wheel dialog. onActivityCreated
 * binds the views, loads the stored values into fields and labels, then attaches one click
 * listener that serves both the page rows and the dialog's OK button. While the wheel turns, its
 * listener writes straight into the matching field. OK saves the field picked by selectedItemId.
 * Saving a new cycle length also widens any stored max or min bound that no longer contains it.
 */
package com.dortalor.lh.calendar;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;

public class CalendarPeriodFragment extends Fragment {

    private Context context;
    private RelativeLayout backLayout;
    private RelativeLayout flowLayout;
    private RelativeLayout durationLayout;
    private TextView flowText;
    private TextView durationText;
    private TextView maxDurationText;
    private TextView minDurationText;
    private RelativeLayout maxDurationLayout;
    private RelativeLayout minDurationLayout;
    private RelativeLayout lastPeriodLayout;
    private int flowDays;
    private int durationDays;
    private int maxDurationDays;
    private int minDurationDays;
    private long lastPeriodMillis;
    private int selectedItemId;
    private Dialog wheelDialog;

    /**
     * bindViews must run first, because loadSettings writes into the text views and reads prefs
     * through context. getView() is already usable here because onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindViews();
        loadSettings();
        bindListeners();
    }

    /**
     * Defaults apply when nothing is stored: the last period date falls back to the start of
     * today, flow to 5 days and cycle to 28 days. Both bounds fall back to 0, which marks them as
     * not set.
     */
    private void loadSettings() {
        Long today = AppHelper.startOfDay(System.currentTimeMillis());
        //取得月經開始日
        lastPeriodMillis = AppPrefs.getMyCycleLastPeriodDate(context, today);
        //經期天數
        flowDays = AppPrefs.getMyCycleFlowDay(context, 5);
        //週期天數
        durationDays = AppPrefs.getMyCycleCycleDuration(context, 28);

        maxDurationDays = AppPrefs.getMyCycleCycleDurationMax(context, 0);
        minDurationDays = AppPrefs.getMyCycleCycleDurationMin(context, 0);

        flowText.setText(flowDays + " " + getString(R.string.common_days));
        durationText.setText(durationDays+" "+getString(R.string.common_days));
        // An unset bound (0) shows as an empty label rather than "0 days".
        maxDurationText.setText((maxDurationDays == 0) ? "" : maxDurationDays+" "+getString(R.string.common_days));
        minDurationText.setText((minDurationDays == 0) ? "" : minDurationDays+" "+getString(R.string.common_days));
    }

    /**
     * Shared by the six page rows and the dialog's OK view. Row clicks return early, so the
     * dismiss at the bottom runs only for cancel and OK. Before any dialog exists, wheelDialog is
     * still null.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.calendar_setting_to_period_lay_btn_back:
                    getFragmentManager().popBackStack();
                    return;

                case R.id.calendar_setting_to_period_lay_btn_set_last_period_day:
                    // Finishing the hosting activity after starting the calendar means back does
                    // not return to this screen.
                    getActivity().startActivity(new Intent().setClass(getActivity(), CalendarActivity.class));
                    getActivity().finish();
                    return;

                case R.id.calendar_setting_to_period_btn_set_flow:
                    showWheelDialog(R.id.calendar_setting_to_period_btn_set_flow);
                    return;

                case R.id.calendar_setting_to_period_lay_btn_duration:
                    showWheelDialog(R.id.calendar_setting_to_period_lay_btn_duration);
                    return;

                case R.id.calendar_setting_to_period_lay_btn_duration_max:
                    showWheelDialog(R.id.calendar_setting_to_period_lay_btn_duration_max);
                    return;

                case R.id.calendar_setting_to_period_lay_btn_duration_min:
                    showWheelDialog(R.id.calendar_setting_to_period_lay_btn_duration_min);
                    return;

                case R.id.custom_report_setting_date_cancel:
                    break;

                case R.id.custom_about_mycycle_wheel_dialog_text_ok:
                    // selectedItemId was set by showWheelDialog and tells which wheel produced the
                    // value now held in the field.
                    switch (selectedItemId) {
                        case R.id.calendar_setting_to_period_btn_set_flow:
                            AppPrefs.setMyCycleFlowDay(context, flowDays);
                            // A one-day flow uses the singular label; every other count uses the
                            // plural.
                            flowText.setText((flowDays == 1) ? flowDays+" "+getString(R.string.common_day) : flowDays+" "+getString(R.string.common_days));
                            break;
                        case R.id.calendar_setting_to_period_lay_btn_duration:
                            // The stored value is read with 0 as fallback, so with
                            // nothing stored the bounds are still checked.
                            int saveDuration = AppPrefs.getMyCycleCycleDuration(context, 0);
                            // Example: the stored max is 30 and the new cycle is 32, so the max is
                            // raised to 32 and saved. The stored min is 25 and the new cycle is
                            // 24, so the min is lowered to 24. A bound of 0 is left unset.
                            if (saveDuration != durationDays){//month circle duration
                                // Only bounds confirmed with OK are compared.
                                maxDurationDays = AppPrefs.getMyCycleCycleDurationMax(context, 0);
                                minDurationDays = AppPrefs.getMyCycleCycleDurationMin(context, 0);
                                if (durationDays >= maxDurationDays && maxDurationDays != 0){
                                    maxDurationDays = durationDays;
                                    AppPrefs.setMyCycleCycleDurationMax(context, maxDurationDays);
                                    maxDurationText.setText(maxDurationDays+" "+getString(R.string.common_days));
                                }
                                if (durationDays <= minDurationDays && minDurationDays != 0){
                                    minDurationDays = durationDays;
                                    AppPrefs.setMyCycleCycleDurationMin(context, minDurationDays);
                                    minDurationText.setText(minDurationDays+" "+getString(R.string.common_days));
                                }
                            }
                            // The cycle length is saved even when it equals the stored value, so
                            // the label and prefs always match the field.
                            AppPrefs.setMyCycleCycleDuration(context, durationDays);
                            durationText.setText(durationDays+" "+getString(R.string.common_days));
                            break;
                        case R.id.calendar_setting_to_period_lay_btn_duration_max:
                            AppPrefs.setMyCycleCycleDurationMax(context, maxDurationDays);
                            maxDurationText.setText((maxDurationDays == 0) ? "" : maxDurationDays+" "+getString(R.string.common_days));
                            break;
                        case R.id.calendar_setting_to_period_lay_btn_duration_min:
                            AppPrefs.setMyCycleCycleDurationMin(context, minDurationDays);
                            minDurationText.setText((minDurationDays == 0) ? "" : minDurationDays+" "+getString(R.string.common_days));
                            break;
                        default:
                            break;
                    }
                    // Flags the user info as changed after any OK, whichever branch ran.
                    AppPrefs.setUserInfoUpdateStatus(context, true);
                    break;
                default:
                    return;
            }
            // Only cancel and OK fall through to here; every other id has already returned.
            wheelDialog.dismiss();
        }
    };


    /**
     * Builds a new dialog on each call and records which row opened it, so the OK handler knows
     * which value to save. Each wheel maps item index to value as index = value minus range start.
     * Example: the flow wheel spans 1 to 7, so flowDays 5 opens at index 4, and moving to index 6
     * sets flowDays to 7.
     */
    private void showWheelDialog(int selected) {

        selectedItemId = selected;
        wheelDialog = new Dialog(context);
        wheelDialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);

        TextView dialogTitle = (TextView) wheelDialog .findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
        WheelVerticalView wheel = (WheelVerticalView) wheelDialog.findViewById(R.id.custom_about_mycycle_wheel_tools);

        TextView ok = (TextView) wheelDialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);
        // Only the OK view gets the shared listener here, and it is the view that saves.
        ok.setOnClickListener(clickListener);
        // The wheel is fixed at 60dp, converted to pixels for the current screen.
        wheel.getLayoutParams().width = PeriodAlarms.dpToPx(60F,context);

        String title = "";

        OnWheelChangedListener listener = null;
        if (selected == R.id.calendar_setting_to_period_btn_set_flow) {
            title = getResources().getString(R.string.register_flow);
            wheel.setViewAdapter(new NumericWheelAdapter(context, 1, 7));
            wheel.setCurrentItem(flowDays - 1);
            listener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue,
                              int newValue) {
                    flowDays = newValue + 1;
                }
            };
        } else if (selected == R.id.calendar_setting_to_period_lay_btn_duration_max) {
            title = getResources().getString(R.string.smart_calendar_cycle_max);
            // The max wheel starts at the current cycle length, so a max below the cycle length
            // cannot be picked.
            wheel.setViewAdapter(new NumericWheelAdapter(context, durationDays, 90));
            // An unset max becomes the cycle length so the index below is never negative. Example:
            // cycle 28 and max 0 gives max 28 at index 0, and index 5 gives 33. The field changes
            // here even if OK is never pressed.
            if (maxDurationDays == 0){
                maxDurationDays = durationDays;
            }
            wheel.setCurrentItem(maxDurationDays - durationDays);
            listener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    maxDurationDays = newValue + durationDays;
                }
            };
        } else if (selected == R.id.calendar_setting_to_period_lay_btn_duration_min) {
            title = getResources().getString(R.string.smart_calendar_cycle_min);
            // The min wheel runs from 21 up to the current cycle length. Example: cycle 28 and min
            // unset gives min 28 at index 7.
            wheel.setViewAdapter(new NumericWheelAdapter(context, 21, durationDays));
            if (minDurationDays == 0){
                minDurationDays = durationDays;
            }
            wheel.setCurrentItem(minDurationDays - 21);
            listener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    minDurationDays = newValue + 21;
                }
            };
        }else {
            title = getResources().getString(R.string.register_duration);
            // Any other selection edits the cycle length over 21 to 90. For example, 28 days opens
            // at index 7.
            wheel.setViewAdapter(new NumericWheelAdapter(context, 21, 90));
            wheel.setCurrentItem(durationDays - 21);
            listener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    durationDays = newValue + 21;
                }
            };
        }
        // A changing listener fires on every step, so the field already holds the shown value when
        // OK is pressed.
        wheel.addChangingListener(listener);
        wheel.setVisibleItems(3);
        dialogTitle.setText(title);
        // A non-cyclic wheel stops at both ends instead of wrapping from the last value to the
        // first.
        wheel.setCyclic(false);
        wheelDialog.show();
    }

    /**
     * context is the hosting activity. Every lookup goes through getView(), which needs the layout
     * inflated by onCreateView.
     */
    private void bindViews() {

        context = getActivity();
        backLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_lay_btn_back);
        flowLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_btn_set_flow);
        durationLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_lay_btn_duration);

        maxDurationLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_lay_btn_duration_max);
        minDurationLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_lay_btn_duration_min);

        flowText = (TextView) getView().findViewById(R.id.calendar_setting_to_period_txt_flow);
        durationText = (TextView) getView().findViewById(R.id.calendar_setting_to_period_txt_duration);
        maxDurationText = (TextView) getView().findViewById(R.id.calendar_setting_to_period_txt_duration_max);
        minDurationText = (TextView) getView().findViewById(R.id.calendar_setting_to_period_txt_duration_min);
        lastPeriodLayout = (RelativeLayout) getView().findViewById(R.id.calendar_setting_to_period_lay_btn_set_last_period_day);
    }

    /**
     * Only the page rows are wired here; the dialog's OK view is wired each time showWheelDialog
     * builds a dialog.
     */
    private void bindListeners() {

        backLayout.setOnClickListener(clickListener);
        flowLayout.setOnClickListener(clickListener);
        durationLayout.setOnClickListener(clickListener);
        maxDurationLayout.setOnClickListener(clickListener);
        minDurationLayout.setOnClickListener(clickListener);
        lastPeriodLayout.setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_calendar_setting_to_period, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
