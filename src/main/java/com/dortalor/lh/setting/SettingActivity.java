/*
 * Settings screen that shows and edits the user's stored profile (age, BMI, a month-indexed
 * choice), the temperature unit, the tutorial flags and account actions, all persisted through
 * AppPrefs. onCreate runs bindViews, bindListeners and loadSettings in that order: views must be
 * found and context set before listeners attach and before stored values are written into the
 * views. Most buttons share wheelOkListener, the three info buttons use infoClickListener, and
 * both listeners share one 500 ms debounce through lastClickTime. Sub-pages are added as fragments
 * over this screen with back-stack entries, and onBackPressed pops them before it closes the
 * screen. Sign-up, logout and clear-data start another activity and close both this screen and
 * MainActivity.currentActivity.
 */
package com.dortalor.lh.setting;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.dialog.MonthOptions;
import com.dortalor.api.RequestDispatcher;
import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.ArrayWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.calendar.CalendarPeriodFragment;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.guide.register.RegisterBmiFragment;
import com.dortalor.lh.guide.welcome.ScrollWelcomeActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.remind.ReminderSettingFragment;
import com.dortalor.lh.setting.account.AccountActivity;
import com.dortalor.lh.wxapi.WeChatHelper;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;

import java.util.Calendar;
import java.util.Locale;

public class SettingActivity extends BasicActivity {

    /**
     * Age in years as shown on the wheel, not the stored birth year; loadSettings converts it, and
     * it defaults to 25 when nothing is stored so the wheel opens at a sensible position.
     */
    private int age;
    /**
     * Wheel choice for the month list; 14 stands for wheel position 0 (list entry 0), and 0 is
     * kept for "nothing stored" in AppPrefs.
     */
    private int ttcIndex;
    /**
     * Last computed body-mass index, refreshed by loadSettings and by the back-stack listener
     * after the BMI page changes height or weight.
     */
    private float bmi;

    private TextView versionText;
    private TextView ageText;
    private TextView bmiText;
    private TextView ttcText;
    private TextView userMailText;
    private TextView tempCText;
    private TextView tempFText;

    private LinearLayout logoutClearArea;
    private RelativeLayout tempBoard;
    private RelativeLayout cancelButton;
    private RelativeLayout clearDataButton;
    private RelativeLayout aboutUsButton;
    private RelativeLayout termsButton;
    private RelativeLayout privacyButton;
    private RelativeLayout logoutButton;
    private RelativeLayout ageButton;
    private RelativeLayout bmiButton;
    private RelativeLayout ttcButton;
    private RelativeLayout signUpButton;
    private RelativeLayout versionButton;
    private RelativeLayout reminderButton;
    private RelativeLayout periodButton;
    private RelativeLayout tempCButton;
    private RelativeLayout tempFButton;

    private CheckBox tutorialCheckBox;

    /**
     * Holds whichever dialog was opened last (wheel, sign-up or clear-data); listeners dismiss
     * through it, and onDestroy closes it if still showing.
     */
    private Dialog dialog;
    /**
     * Set to this activity in bindViews; every listener and helper reads it, so bindViews must run
     * before any of them.
     */
    private Context context;
    /**
     * Becomes true in loadSettings when a stored e-mail exists; gates the reminder page and
     * chooses which account controls are visible.
     */
    private boolean loggedIn = false;
    /**
     * Counts taps on the version row; every fifth tap shows the detailed version string.
     */
    private int versionTapCount = 0;

    private RequestDispatcher accountRequest = new RequestDispatcher();
    /**
     * Receives results of accountRequest.sendCleanUserData, which is given this handler from the sign-up
     * dialog listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Local data is reset only after the server confirms, so a failed request
                    // leaves both copies intact.
                    PeriodAlarms.resetData(context);
                    Intent intent = new Intent();
                    intent.setClass(context, WXGuideActivity.class);
                    startActivity(intent);
                    SettingActivity.this.finish();
                    // Closes the main screen as well, so after the guide starts neither the
                    // settings nor the main screen remain in the back stack.
                    MainActivity.currentActivity.finish();
                    break;

                case 1:
                case -4:
                    Toast.makeText(context, getString(R.string.server_fail_hint), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    /**
     * Ticking or unticking writes the same value to all three tutorial flags, so the three
     * screens' tutorials are turned on or off together.
     */
    CompoundButton.OnCheckedChangeListener tutorialCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            AppPrefs.setTutorialMainAgain(context, checked);
            AppPrefs.setTutorialCalendarAgain(context, checked);
            AppPrefs.setTutorialProcessAgain(context, checked);
        }
    };

    /**
     * Attached to the temperature board so that taps landing on it between the two unit buttons
     * are consumed and do nothing.
     */
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // no-op click listener
        }
    };

    // click listeners
    View.OnClickListener wheelOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Debounce: a click within 500 ms of the previous accepted one is dropped. Math.abs
            // also drops clicks if the clock moved backwards by less than 500 ms. Because the
            // button that opens a wheel dialog also sets lastClickTime, an OK tap in the first
            // half second is ignored.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }

            lastClickTime = System.currentTimeMillis();
            int id = view.getId();

            // One listener serves the wheel dialog's OK button and most rows of the settings page,
            // so the view id alone decides the action.
            switch (id) {
                case R.id.custom_about_mycycle_wheel_dialog_text_ok:
                    // pickerTarget, set in showWheelDialog, says which wheel the OK belongs to;
                    // any target other than age is treated as the month wheel.
                    if (pickerTarget == R.id.setting_main_layout_btn_age) {
                        // Stores the birth year, not the age: with age 30 the stored value is the
                        // current year minus 30, and loadSettings reverses this on the next start.
                        AppPrefs.setMyInfoAge(context, Calendar.getInstance().get(Calendar.YEAR)-age);
                        ageText.setText(String.valueOf(age));
                    } else {
                        AppPrefs.setMyInfoTtc(context, ttcIndex);
                        // ttcIndex 14 represents wheel position 0, so it is shown with list entry
                        // 0; any other index is shown directly, for example 3 shows entry 3.
                        if (ttcIndex == 14) {
                            ttcText.setText(MonthOptions.buildMonthOptions(context)[0]);
                        } else {
                            ttcText.setText(MonthOptions.buildMonthOptions(context)[ttcIndex]);
                        }
                    }

                    dialog.dismiss();
                    int range;

                    range = age;
                    // Any confirmed change to age or the month choice marks the profile as updated
                    // and switches the smart value flag on.
                    AppPrefs.setLhValueSmartOpen(context, true);
                    AppPrefs.setUserInfoUpdateStatus(context, true);
                    break;

                case R.id.setting_main_layout_btn_cancel:
                    finish();
                    break;

                case R.id.setting_main_layout_btn_version_area:
                    versionTapCount++;
                    // Taps 5, 10, 15 and so on show the app version with detail plus the library
                    // version; every other tap restores the short version.
                    if (versionTapCount % 5 == 0) {
                        String versionDetail = PeriodAlarms.getAppVersion(context, true)
                                + PeriodAlarms.getLibraryVersion();
                        versionText.setText(versionDetail);
                    } else {
                        versionText.setText(PeriodAlarms.getAppVersion(context, false));
                    }
                    break;

                case R.id.setting_main_layout_btn_age:
                    showWheelDialog(R.id.setting_main_layout_btn_age);
                    break;

                case R.id.setting_main_layout_btn_bmi:
                    // The BMI page is opened as a fragment; the value on this screen is refreshed
                    // by the back-stack listener, not here.
                    showFragment("register_fragment_bmi", "");
                    break;

                case R.id.setting_main_layout_btn_ttc:
                    showWheelDialog(R.id.setting_main_layout_btn_ttc);

                    break;

                case R.id.setting_main_layout_btn_clear_all_data:
                    // Asks first; its yes (signUpDialogListener) clears the server data, then handler
                    // resets the local data.
                    dialog = new Dialog(context, R.style.PauseDialog);
                    dialog.setContentView(R.layout.custom_about_dialog);
                    dialog.findViewById(R.id.custom_about_dialog_text_yes).setOnClickListener(signUpDialogListener);
                    dialog.findViewById(R.id.custom_about_dialog_text_no).setOnClickListener(signUpDialogListener);
                    dialog.show();
                    break;

                case R.id.setting_main_layout_btn_account_setting:
                    Intent intent = new Intent();
                    intent.setClass(context, AccountActivity.class);
                    startActivity(intent);
                    break;

                case R.id.setting_main_layout_btn_sign_up:
                    // The "setting" extra tells the welcome flow it was started from settings.
                    intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("setting", true);
                    intent.putExtras(bundle);
                    intent.setClass(context, ScrollWelcomeActivity.class);
                    startActivity(intent);
                    SettingActivity.this.finish();
                    MainActivity.currentActivity.finish();
                    break;

                case R.id.setting_main_layout_btn_logout:
                    // Reports are synced before the screens are closed and the welcome flow
                    // starts.
                    PeriodAlarms.syncReports(context);
                    intent = new Intent();
                    intent.setClass(context, ScrollWelcomeActivity.class);
                    startActivity(intent);
                    SettingActivity.this.finish();
                    MainActivity.currentActivity.finish();
                    break;

                case R.id.setting_main_layout_btn_reminder_setting:
                    // Reminders are available only to signed-in users; others get the sign-up
                    // dialog instead.
                    if (loggedIn) {
                        showFragment("reminder_fragment_setting", "");
                    } else {
                        showSignUpDialog();
                    }
                    break;

                case R.id.setting_main_layout_btn_period:
                    showFragment("calendar_fragment_set_period", "");
                    break;

                case R.id.setting_main_layout_btn_temp_c:
                    // true selects Celsius, false Fahrenheit; setTemperatureUnit both restyles the
                    // two buttons and saves the choice.
                    setTemperatureUnit(true);
                    break;
                case R.id.setting_main_layout_btn_temp_f:
                    setTemperatureUnit(false);
                    break;
            }
        }

    };

    private long lastClickTime = 0;

    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same 500 ms debounce as wheelOkListener, sharing lastClickTime, so a tap on one row
            // blocks a quick tap on any other row.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }

            // These rows need the network; without it a toast is shown and lastClickTime is not
            // updated, so an immediate retry is not debounced.
            if (!AppHelper.isNetworkAvailable(context)) {
                Toast.makeText(context, getString(R.string.network_error_hint), Toast.LENGTH_LONG).show();
                return;
            }

            lastClickTime = System.currentTimeMillis();
            int id = view.getId();

            switch (id) {
                case R.id.setting_main_layout_btn_aboutus:
                    WeChatHelper.openBizProfile(context);
                    break;

                case R.id.setting_main_layout_btn_terms:
                    // The same terms/privacy fragment is used for both rows; the action string is
                    // passed as its "type" argument to choose the content.
                    showFragment("setting_fragment_terms_privacy", "terms");
                    break;

                case R.id.setting_main_layout_btn_privacy:
                    showFragment("setting_fragment_terms_privacy", "privacy");
                    break;
            }
        }
    };

    /**
     * Handles buttons of two different dialogs: the sign-up prompt from showSignUpDialog and the
     * yes/no clear-data prompt from wheelOkListener.
     */
    View.OnClickListener signUpDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.custom_sign_up_lay_btn_sign_up:
                    intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("setting", true);
                    intent.putExtras(bundle);
                    // Registration starts with the "setting" flag and both this screen and the
                    // main screen close, as in the welcome-flow cases.
                    intent.setClass(context, RegisterActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    SettingActivity.this.finish();
                    MainActivity.currentActivity.finish();
                    break;

                case R.id.custom_sign_up_lay_btn_cancel:
                    dialog.dismiss();
                    break;

                case R.id.custom_about_dialog_text_no:
                    if (dialog != null) {
                        dialog.dismiss();
                    } else {
                        return;
                    }
                    break;

                case R.id.custom_about_dialog_text_yes:
                    // The request is sent only with a network; otherwise the prompt stays open and
                    // a toast is shown. The access token defaults to an empty string when none is
                    // stored.
                    if (AppHelper.isNetworkAvailable(context)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The outcome arrives later in handler, which resets local data and moves
                        // on only when the server reports success.
                        accountRequest.sendCleanUserData(context, handler,
                                AppPrefs.getAccessToken(context, ""));
                    } else {
                        Toast.makeText(context, getString(R.string.network_error_hint), Toast.LENGTH_LONG).show();
                    }
                    break;
            }

        }
    };

    /**
     * Id of the row whose wheel dialog is open; read by the OK branch of wheelOkListener to decide
     * what to save.
     */
    private int pickerTarget = 0;

    /**
     * Opens a sub-page by tag; action is passed only to the terms/privacy page. Each case adds a
     * new fragment on top of the settings layout rather than replacing it, records a back-stack
     * entry under the same tag and uses the same slide-in-from-right and slide-out-to-right pair.
     * A tag not listed here does nothing.
     */
    private void showFragment(String tag, String action) {
        FragmentTransaction transaction;
        Fragment fragment;
        Bundle bundle;
        switch (tag) {
            case "setting_fragment_about_us":
                // Custom animations: enter slides in from the right, exit and pop-enter do
                // nothing, pop-exit slides out to the right, so only the sub-page moves.
                transaction = getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out);

                fragment = new AboutUsFragment();
                // The fragment tag is also what onBackPressed and the back-stack listener look up,
                // so it must match the names used there.
                transaction.add(R.id.setting_fragment_container, fragment,
                        "setting_fragment_about_us").addToBackStack("setting_fragment_about_us").commit();
                break;

            case "setting_fragment_terms_privacy":
                transaction = getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out);
                fragment = new TermsFragment();
                bundle = new Bundle();
                bundle.putString("type", action);
                fragment.setArguments(bundle);
                transaction.add(R.id.setting_fragment_container, fragment,
                        "setting_fragment_terms_privacy").addToBackStack("setting_fragment_terms_privacy").commit();
                break;

            case "register_fragment_bmi":
                transaction = getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out);
                fragment = new RegisterBmiFragment();
                bundle = new Bundle();
                // Tells the shared registration BMI fragment it is being shown from settings.
                bundle.putBoolean("setting", true);
                fragment.setArguments(bundle);
                transaction.add(R.id.setting_fragment_container, fragment,
                        "register_fragment_bmi").addToBackStack("register_fragment_bmi").commit();
                break;

            case "reminder_fragment_setting":
                transaction = getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out);

                fragment = new ReminderSettingFragment();
                transaction.add(R.id.setting_fragment_container, fragment,
                        "reminder_fragment_setting").addToBackStack("reminder_fragment_setting").commit();
                break;

            case "calendar_fragment_set_period":
                transaction = getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out);
                fragment = new CalendarPeriodFragment();
                transaction.add(R.id.setting_fragment_container, fragment,
                        "calendar_fragment_set_period").addToBackStack("calendar_fragment_set_period").commit();
                break;
        }
    }

    /**
     * Restyles the two unit buttons so the chosen one gets the filled background and white text
     * and the other the outline and red text, then persists the choice.
     */
    private void setTemperatureUnit(boolean tempC) {
        if (tempC) {
            tempCButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            tempFButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            tempCText.setTextColor(getResources().getColor(R.color.White));
            tempFText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));
        } else {
            tempFButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            tempCButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            tempFText.setTextColor(getResources().getColor(R.color.White));
            tempCText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));
        }

        AppPrefs.setTempUnitC(context, tempC);
    }

    /**
     * Builds a wheel dialog for either the age row or the month row. The change listener updates
     * age or ttcIndex live while scrolling, but nothing is saved until OK; if the dialog is
     * dismissed otherwise, the field keeps the scrolled value and the next dialog opens there.
     */
    private void showWheelDialog(int id) {
        String title;
        pickerTarget = id;

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);
        TextView titleText = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
        WheelVerticalView wheelMenu = (WheelVerticalView) dialog.findViewById(R.id.custom_about_mycycle_wheel_tools);
        TextView okButton = (TextView) dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);
        okButton.setOnClickListener(wheelOkListener);

        OnWheelChangedListener changedListener;

        if (id == R.id.setting_main_layout_btn_age) {
            title = getResources().getString(R.string.common_age);
            wheelMenu.getLayoutParams().width = PeriodAlarms.dpToPx(60, context);
            // The age wheel lists 18 to 90, so position = age - 18: age 25 sits at position 7, and
            // a selected position of 40 gives age 58.
            wheelMenu.setViewAdapter(new NumericWheelAdapter(context, 18, 90));
            wheelMenu.setCurrentItem(age - 18);
            changedListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel2, int oldValue, int newValue) {
                    // Reverses the offset set on the adapter: position 0 becomes age 18.
                    age = newValue + 18;
                }
            };
        } else {
            title = getResources().getString(R.string.register_ttc);
            wheelMenu.getLayoutParams().width = PeriodAlarms.dpToPx(100, context);
            wheelMenu.setViewAdapter(new ArrayWheelAdapter(context, MonthOptions.buildMonthOptions(context)));
            // Maps the internal 14 back to wheel position 0, the inverse of the listener below.
            wheelMenu.setCurrentItem(ttcIndex == 14 ? 0 : ttcIndex);
            changedListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel2, int oldValue, int newValue) {
                    // Position 0 is saved as 14 so that 0 remains free to mean "not set" in
                    // AppPrefs.
                    if (newValue == 0) {
                        ttcIndex = 14;
                    } else {
                        ttcIndex = newValue;
                    }
                }
            };
        }

        wheelMenu.addChangingListener(changedListener);
        // Three rows are visible, and the wheel stops at both ends instead of wrapping.
        wheelMenu.setVisibleItems(3);
        titleText.setText(title);
        wheelMenu.setCyclic(false);
        dialog.show();
    }

    /**
     * Reads stored values into the fields and views. It must run after bindViews (views and
     * context) and, as called in onCreate, after bindListeners, so a state change on the tutorial
     * checkbox here fires tutorialCheckListener and writes that state to all three flags.
     */
    private void loadSettings() {
        versionText.setText(PeriodAlarms.getAppVersion(context, false));
        // 1 is the default when no birth year is stored; the field then shows blank and the wheel
        // starts at age 25.
        age = AppPrefs.getMyInfoAge(context, 1);

        if (age == 1) {
            ageText.setText("");
            age = 25;
        } else {
            // Stored value is a birth year; with a stored value 30 less than the current year this
            // shows 30 and keeps 30 in age.
            ageText.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age));
            age = Calendar.getInstance().get(Calendar.YEAR) - age;
        }

        // 0 means not set: the text stays blank and ttcIndex becomes 14 so the wheel opens at
        // position 0.
        ttcIndex = AppPrefs.getMyInfoTtc(context, 0);

        if (ttcIndex == 0) {
            ttcText.setText("");
            ttcIndex = 14;
        } else {
            if (ttcIndex == 14) {
                ttcText.setText(String.valueOf(MonthOptions.buildMonthOptions(SettingActivity.this)[0]));
            } else {
                ttcText.setText(String.valueOf(MonthOptions.buildMonthOptions(SettingActivity.this)[ttcIndex]));
            }
        }

        float cm = AppPrefs.getMyInfoCm(context, 0f);
        float kg = AppPrefs.getMyInfoKg(context, 0f);
        // BMI is kg divided by the square of height in metres: 170 cm and 65 kg give 65 / 2.89 ≈
        // 22.49, shown as "22.5". With a zero height the float division gives infinity or NaN
        // rather than an exception, and the text check below hides it.
        bmi = kg / ((cm /100 )*(cm /100));
        if (cm != 0f && kg != 0f) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
            bmiText.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", bmi)));
        } else {
            bmiText.setText("");
        }

        String email = AppPrefs.getMyInfoEmail(context, "");

        // A stored e-mail is the only sign-in test used here.
        if (!email.equals("")) {
            loggedIn = true;
        }

        if (loggedIn) {
            logoutClearArea.setVisibility(View.VISIBLE);

            signUpButton.setVisibility(View.INVISIBLE);
            // The WeChat nickname is shown when one is stored; otherwise the e-mail is shown.
            if (AppPrefs.getWxNickname(context, "").equals("")) {
                userMailText.setText(email);
            } else {
                userMailText.setText(AppPrefs.getWxNickname(context, ""));
            }
        } else {
            logoutClearArea.setVisibility(View.GONE);

            signUpButton.setVisibility(View.VISIBLE);
            userMailText.setText(context.getString(R.string.setting_unregistered));
        }

        // When no unit is stored, the default comes from AppHelper.canExport().
        setTemperatureUnit(AppPrefs.getTempUnitC(context, AppHelper.canExport()));

        // The box is ticked only when all three tutorial flags are true; each defaults to true
        // when unset.
        if (AppPrefs.getTutorialMainAgain(context, true) && AppPrefs.getTutorialCalendarAgain(context, true)
                && AppPrefs.getTutorialProcessAgain(context, true)) {
            tutorialCheckBox.setChecked(true);
        } else {
            tutorialCheckBox.setChecked(false);
        }
    }

    private void bindViews() {
        // Slide-up entry animation, matched by the slide-down exit in finish().
        overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);
        // Registers the listener that refreshes the BMI text when fragments are pushed or popped.
        getFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        context = this;
        cancelButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_cancel);
        clearDataButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_clear_all_data);
        aboutUsButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_aboutus);
        termsButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_terms);
        privacyButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_privacy);
        logoutButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_logout);
        ageButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_age);
        bmiButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_bmi);
        ttcButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_ttc);
        signUpButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_sign_up);
        versionButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_version_area);
        reminderButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_reminder_setting);
        periodButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_period);
        tempCButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_temp_c);
        tempFButton = (RelativeLayout) findViewById(R.id.setting_main_layout_btn_temp_f);
        logoutClearArea = (LinearLayout) findViewById(R.id.setting_main_layout_logout_clear_area);
        versionText = (TextView) findViewById(R.id.setting_main_text_version);
        ageText = (TextView) findViewById(R.id.setting_main_text_age);
        bmiText = (TextView) findViewById(R.id.setting_main_text_bmi);
        ttcText = (TextView) findViewById(R.id.setting_main_text_ttc);
        userMailText = (TextView) findViewById(R.id.setting_main_text_user_mail);
        tempCText = (TextView) findViewById(R.id.setting_main_layout_text_temp_c);
        tempFText = (TextView) findViewById(R.id.setting_main_layout_text_temp_f);
        tutorialCheckBox = (CheckBox) findViewById(R.id.setting_main_layout_tutorial_checkbox);
        tempBoard = (RelativeLayout) findViewById(R.id.setting_page_setting_board_temp);
    }

    /**
     * The wheel, account and navigation rows go to wheelOkListener, the three network rows to
     * infoClickListener, and the temperature board to the no-op listener.
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(wheelOkListener);
        clearDataButton.setOnClickListener(wheelOkListener);
        findViewById(R.id.setting_main_layout_btn_account_setting).setOnClickListener(wheelOkListener);
        aboutUsButton.setOnClickListener(infoClickListener);
        termsButton.setOnClickListener(infoClickListener);
        privacyButton.setOnClickListener(infoClickListener);
        logoutButton.setOnClickListener(wheelOkListener);
        ageButton.setOnClickListener(wheelOkListener);
        bmiButton.setOnClickListener(wheelOkListener);
        ttcButton.setOnClickListener(wheelOkListener);
        signUpButton.setOnClickListener(wheelOkListener);
        versionButton.setOnClickListener(wheelOkListener);
        reminderButton.setOnClickListener(wheelOkListener);
        periodButton.setOnClickListener(wheelOkListener);
        tempBoard.setOnClickListener(noOpClickListener);
        tempCButton.setOnClickListener(wheelOkListener);
        tempFButton.setOnClickListener(wheelOkListener);

        tutorialCheckBox.setOnCheckedChangeListener(tutorialCheckListener);
    }

    /**
     * Sign-up prompt for users who are not signed in; it cannot be dismissed by back or by
     * touching outside, so only its two buttons close it.
     */
    private void showSignUpDialog() {
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setContentView(R.layout.custom_sign_up_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        RelativeLayout signUp = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_sign_up);
        RelativeLayout cancel = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_cancel);

        signUp.setOnClickListener(signUpDialogListener);
        cancel.setOnClickListener(signUpDialogListener);

        dialog.show();
    }

    private FragmentManager.OnBackStackChangedListener createBackStackListener()
    {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged()
            {
                // Recomputes BMI from stored height and weight only while a fragment with the BMI
                // tag is found, using the same formula and blank-on-zero rule as loadSettings.
                Fragment fragment = getFragmentManager().findFragmentByTag("register_fragment_bmi");
                if (fragment != null) {
                    float cm = AppPrefs.getMyInfoCm(context, 0f);
                    float kg = AppPrefs.getMyInfoKg(context, 0f);
                    bmi = kg / ((cm /100 )*(cm /100));
                    if (cm == 0f || kg == 0f) {
                        bmiText.setText("");
                    } else {
                        bmiText.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", bmi)));
                    }
                }
            }
        };
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_down);
    }

    @Override
    public void onBackPressed() {
        Fragment aboutUsfragment = getFragmentManager().findFragmentByTag("setting_fragment_about_us");
        Fragment bmiFragment = getFragmentManager().findFragmentByTag("register_fragment_bmi");
        Fragment termsFragment = getFragmentManager().findFragmentByTag("setting_fragment_terms_privacy");
        Fragment periodFragment = getFragmentManager().findFragmentByTag("calendar_fragment_set_period");
        Fragment reminderFragment = getFragmentManager().findFragmentByTag("reminder_fragment_setting");

        if (aboutUsfragment == null && termsFragment == null && bmiFragment == null && periodFragment == null
                && reminderFragment == null) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bindViews();
        bindListeners();
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        // to dismiss the dialog when you are on setting page
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }
}
