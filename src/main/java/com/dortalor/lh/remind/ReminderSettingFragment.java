/*
 * Lets the user switch three reminder groups on or off and pick a time of day for each, saving
 * every change at once through AppPrefs. Once the activity is created, the views are looked up,
 * listeners attached, and then the saved state is read back into the switches, the area visibility
 * and the time labels. Times are kept as millisecond offsets from midnight in three fields shared
 * by the restore step, the time picker dialog and its listener. Pausing the screen rebuilds the
 * alarms from the stored settings.
 */
package com.dortalor.lh.remind;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.lh.R;

import java.util.Date;

public class ReminderSettingFragment extends Fragment {
	/**
	 * Shared by the screen's rows and by the dialog's buttons, so one switch on view id covers
	 * both; the dialog cases only close it because the picker listener has already saved each
	 * change.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reminder_setting_layout_btn_back:
				// Pops this screen off the back stack before hiding the keyboard.
				getFragmentManager().popBackStack();
				PeriodAlarms.hideKeyboard(getActivity());
				break;
			case R.id.custom_reminder_setting_timepicker_cancel:
			case R.id.custom_reminder_setting_timepicker_ok:
			case R.id.custom_reminder_setting_time_cancel:
				timePickerDialog.dismiss();
				break;
			case R.id.reminder_setting_lay_btn_two_day_per:
				showTimePicker("per");
				break;
			case R.id.reminder_setting_lay_btn_actual_per:
				showTimePicker("act");
				break;
			case R.id.reminder_setting_lay_btn_time:
				showTimePicker("repeat");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each handled switch shows or hides its matching area and saves its state right away;
	 * switches whose ids fall outside these three cases get no action here.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.reminder_setting_switch_two_day_period:
				if (isChecked)
					twoDayArea.setVisibility(View.VISIBLE);
				else
					twoDayArea.setVisibility(View.GONE);
				AppPrefs.setReminderSettingDurTwoDayOpen(getActivity(), isChecked);
				break;
			case R.id.reminder_setting_switch_actual_period:
				if (isChecked)
					actualPeriodArea.setVisibility(View.VISIBLE);
				else
					actualPeriodArea.setVisibility(View.GONE);
				AppPrefs.setReminderSettingDurActualOpen(getActivity(), isChecked);
				break;
			case R.id.reminder_setting_switch_analysis:
				if (isChecked)
					analysisArea.setVisibility(View.VISIBLE);
				else
					analysisArea.setVisibility(View.GONE);
				AppPrefs.setReminderSettingAnalOpen(getActivity(), isChecked);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs after setListeners, so setChecked may fire the checked listener when the state differs;
	 * the explicit visibility calls still cover the case where the state is unchanged and no
	 * callback happens.
	 */
	private void restoreSettings() {
		// A missing preference defaults to on, so every group starts enabled.
		if (AppPrefs.getReminderSettingDurTwoDayOpen(getActivity(), true)) {
			twoDaySwitch.setChecked(true);
			twoDayArea.setVisibility(View.VISIBLE);
		} else {
			twoDaySwitch.setChecked(false);
			twoDayArea.setVisibility(View.GONE);
		}
		if (AppPrefs.getReminderSettingDurActualOpen(getActivity(), true)) {
			actualPeriodSwitch.setChecked(true);
			actualPeriodArea.setVisibility(View.VISIBLE);
		} else {
			actualPeriodSwitch.setChecked(false);
			actualPeriodArea.setVisibility(View.GONE);
		}
		if (AppPrefs.getReminderSettingAnalOpen(getActivity(), true)) {
			analysisSwitch.setChecked(true);
			analysisArea.setVisibility(View.VISIBLE);
		} else {
			analysisSwitch.setChecked(false);
			analysisArea.setVisibility(View.GONE);
		}

		// The default of 36000000 ms is 10 hours after midnight, so an unset time shows as 10:00.
		twoDayOffset = AppPrefs.getReminderSettingDurPerTime(getActivity(), 36000000L);
		actualPeriodOffset = AppPrefs.getReminderSettingDurActualTime(getActivity(), 36000000L);
		repeatOffset = AppPrefs.getReminderSettingAnalRepeatTime(getActivity(), 36000000L);

		// Each label adds the offset to today's start of day to get a Date for formatTime.
		twoDayPeriodTime.setText(AppHelper.formatTime(getActivity(),
				new Date(twoDayOffset + AppHelper.startOfDay(System.currentTimeMillis()))));
		actualPeriodTime.setText(AppHelper.formatTime(getActivity(),
				new Date(actualPeriodOffset + AppHelper.startOfDay(System.currentTimeMillis()))));
		repeatTime.setText(AppHelper.formatTime(getActivity(),
				new Date(repeatOffset + AppHelper.startOfDay(System.currentTimeMillis()))));

	}

	/**
	 * Holds the most recent picker dialog so the shared click listener can dismiss it.
	 */
	private Dialog timePickerDialog;

	/**
	 * Opens a dialog whose TimePicker starts at the stored time for the given type ("per", "act"
	 * or "repeat") and writes each new time to the matching field, preference and label while the
	 * dialog is open.
	 */
	private void showTimePicker(final String type) {
		timePickerDialog = new Dialog(getActivity());
		timePickerDialog.setContentView(R.layout.custom_reminder_setting_timepicker_dialog);

		TextView cancel = (TextView) timePickerDialog
				.findViewById(R.id.custom_reminder_setting_timepicker_cancel);
		TextView ok = (TextView) timePickerDialog.findViewById(R.id.custom_reminder_setting_timepicker_ok);

		TimePicker timePicker = (TimePicker) timePickerDialog
				.findViewById(R.id.custom_reminder_setting_time_picker);

		// The offset is turned back into hour and minute by formatting it as a time of day today
		// and splitting on the colon; for example 36000000 gives hour 10 and minute 0.
		String[] offsetTemp = new String[2];
		switch (type) {
		case "per":
			offsetTemp = AppHelper.time24.format(
					new Date(twoDayOffset + AppHelper.startOfDay(System.currentTimeMillis()))).split(":");
			break;
		case "act":
			offsetTemp = AppHelper.time24
					.format(new Date(actualPeriodOffset + AppHelper.startOfDay(System.currentTimeMillis())))
					.split(":");
			break;
		case "repeat":
			offsetTemp = AppHelper.time24
					.format(new Date(repeatOffset + AppHelper.startOfDay(System.currentTimeMillis())))
					.split(":");
			break;
		default:
			break;
		}
		timePicker.setCurrentHour(Integer.valueOf(offsetTemp[0]));
		timePicker.setCurrentMinute(Integer.valueOf(offsetTemp[1]));

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				switch (type) {
				case "per":
					// Offset in milliseconds from midnight; 8:30 gives 8*3600000 + 30*60000 =
					// 30600000, and the largest value, 23:59, still fits in an int before widening
					// to long.
					twoDayOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
					AppPrefs.setReminderSettingDurPerTime(getActivity(), twoDayOffset);
					twoDayPeriodTime.setText(AppHelper.formatTime(getActivity(),
							new Date(twoDayOffset + AppHelper.startOfDay(System.currentTimeMillis()))));
					break;

				case "act":
					actualPeriodOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
					AppPrefs.setReminderSettingDurActualTime(getActivity(), actualPeriodOffset);
					actualPeriodTime.setText(AppHelper.formatTime(getActivity(),
							new Date(actualPeriodOffset + AppHelper.startOfDay(System.currentTimeMillis()))));
					break;
				case "repeat":
					repeatOffset = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
					AppPrefs.setReminderSettingAnalRepeatTime(getActivity(), repeatOffset);
					repeatTime.setText(AppHelper.formatTime(getActivity(),
							new Date(repeatOffset + AppHelper.startOfDay(System.currentTimeMillis()))));
					break;
				default:
					break;
				}
			}
		});

		// Both buttons go through the shared listener, which only dismisses the dialog; the picked
		// value is already saved by then.
		cancel.setOnClickListener(clickListener);
		ok.setOnClickListener(clickListener);

		timePickerDialog.show();
	}

	private RelativeLayout backButton;
	private RelativeLayout twoDayPeriodLayout;
	private RelativeLayout actualPeriodLayout;
	private RelativeLayout timeLayout;
	private RelativeLayout twoDayArea;
	private RelativeLayout actualPeriodArea;
	private RelativeLayout analysisArea;
	private RelativeLayout emailArea;
	private SwitchCompat twoDaySwitch;
	private SwitchCompat actualPeriodSwitch;
	private SwitchCompat analysisSwitch;
	private SwitchCompat emailSwitch;
	private SwitchCompat googleCalendarSwitch;
	private TextView emailText;
	private TextView emailHintText;
	private TextView googleCalendarText;
	private TextView googleCalendarHintText;
	private TextView twoDayPeriodTime;
	private TextView actualPeriodTime;
	private TextView repeatTime;

	/**
	 * Milliseconds after midnight for each reminder group, filled by restoreSettings and updated
	 * by the picker listener.
	 */
	private long twoDayOffset;
	private long actualPeriodOffset;
	private long repeatOffset;

	/**
	 * Needs getView, so it can only run once onCreateView has returned a view.
	 */
	private void findViews() {
		backButton = (RelativeLayout) getView().findViewById(R.id.reminder_setting_layout_btn_back);
		twoDayPeriodLayout = (RelativeLayout) getView().findViewById(R.id.reminder_setting_lay_btn_two_day_per);
		actualPeriodLayout = (RelativeLayout) getView().findViewById(R.id.reminder_setting_lay_btn_actual_per);
		timeLayout = (RelativeLayout) getView().findViewById(R.id.reminder_setting_lay_btn_time);
		twoDayArea = (RelativeLayout) getView().findViewById(R.id.reminder_lay_two_day_area);
		actualPeriodArea = (RelativeLayout) getView().findViewById(R.id.reminder_lay_actual_period_area);
		analysisArea = (RelativeLayout) getView().findViewById(R.id.reminder_lay_analysis_area);
		emailArea = (RelativeLayout) getView().findViewById(R.id.reminder_lay_email_area);
		twoDaySwitch = (SwitchCompat) getView().findViewById(R.id.reminder_setting_switch_two_day_period);
		actualPeriodSwitch = (SwitchCompat) getView().findViewById(R.id.reminder_setting_switch_actual_period);
		analysisSwitch = (SwitchCompat) getView().findViewById(R.id.reminder_setting_switch_analysis);
		emailSwitch = (SwitchCompat) getView().findViewById(R.id.reminder_setting_switch_email);
		googleCalendarSwitch = (SwitchCompat) getView()
				.findViewById(R.id.reminder_setting_switch_google_calendar);
		emailText = (TextView) getView().findViewById(R.id.reminder_setting_email_text);
		emailHintText = (TextView) getView().findViewById(R.id.reminder_setting_email_hint_text);
		googleCalendarText = (TextView) getView().findViewById(R.id.reminder_setting_google_calendar_text);
		googleCalendarHintText = (TextView) getView()
				.findViewById(R.id.reminder_setting_google_calendar_text_hint);

		twoDayPeriodTime = (TextView) getView().findViewById(R.id.reminder_setting_text_two_day_per_time);
		actualPeriodTime = (TextView) getView().findViewById(R.id.reminder_setting_text_actual_per_time);
		repeatTime = (TextView) getView().findViewById(R.id.reminder_setting_text_repeat_time);
	}

	private void setListeners() {
		backButton.setOnClickListener(clickListener);
		twoDayPeriodLayout.setOnClickListener(clickListener);
		actualPeriodLayout.setOnClickListener(clickListener);
		timeLayout.setOnClickListener(clickListener);
		twoDaySwitch.setOnCheckedChangeListener(checkedChangeListener);
		actualPeriodSwitch.setOnCheckedChangeListener(checkedChangeListener);
		analysisSwitch.setOnCheckedChangeListener(checkedChangeListener);
		emailSwitch.setOnCheckedChangeListener(checkedChangeListener);
		googleCalendarSwitch.setOnCheckedChangeListener(checkedChangeListener);

	}

	/**
	 * The order matters: setListeners and restoreSettings both use the fields that findViews
	 * fills.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
		setListeners();
		restoreSettings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reminder_setting, container, false);
	}

	/**
	 * Rebuilds the alarms whenever the screen is paused, so changes made here take effect; a
	 * failure in resetAlarms is logged and does not escape onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			PeriodAlarms.resetAlarms(getActivity());
		} catch (Exception e) {
			Log.e("TESTLH", "Create Reminder list fail!");
			e.printStackTrace();
		}
	}
}
