/*
 * Shows and edits three profile values during registration: an age and a ttc month option picked
 * on a wheel dialog, and a BMI worked out from stored height and weight. When the activity is
 * created, the views are looked up, the saved values are read from AppPrefs into the age and
 * ttcIndex fields, and only then are clicks bound. The age and ttc buttons both open one Dialog
 * whose OK button goes back through the same click handler, which reads wheelTarget to decide
 * which value to save. The BMI and next buttons pass navigation to the attached RegisterNavigator.
 * A back-stack listener recomputes the shown BMI whenever the stack changes while the BMI fragment
 * is present.
 */
package com.dortalor.lh.guide.wx.userbasic;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.ArrayWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.dialog.MonthOptions;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.register.RegisterStepListener;
import com.dortalor.lh.guide.wx.RegisterNavigator;
import com.dortalor.lh.presenter.RegisterPresenter;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.ClickHandler;
import com.dortalor.util.PeriodAlarms;

import java.util.Calendar;
import java.util.Locale;

public class UserBasicFragment extends Fragment implements RegisterStepListener {

    @Override
    public void showHint (boolean result, String validMsg) {

    }

    @Override
    public void onEmailValid() {

    }

    @Override
    public void onPasswordConfirmed() {

    }

    private View rootView;

    private Dialog wheelDialog;

    private TextView ageText, ttcText, bmiText;

    private RelativeLayout ageButton, ttcButton, bmiButton, nextButton;

    /**
     * wheelTarget holds the id of the button that opened the current wheel dialog and is 0 until
     * the first opening. On screen, age is kept in years rather than as a birth year. ttcIndex
     * keeps the stored option code, where 14 stands for wheel position 0.
     */
    private int wheelTarget = 0, age, ttcIndex;
    private float bmi;

    private RegisterNavigator accountView;
    private TextProvider textProvider;

    private RegisterPresenter registerPresenter;

    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * One handler serves the four buttons and the dialog's OK view, which is why the OK case sits
     * in the same switch.
     */
    private ClickHandler clickListener = new ClickHandler() {

        @Override
        protected void onViewClick(View v) {

            switch (v.getId()) {

                case R.id.set_user_basic_lay_btn_age:
                    showWheelDialog(R.id.set_user_basic_lay_btn_age);
                    break;

                case R.id.set_user_basic_lay_btn_ttc:
                    showWheelDialog(R.id.set_user_basic_lay_btn_ttc);
                    break;

                case R.id.set_user_basic_lay_btn_bmi:
                    accountView.showBmiStep();
                    break;

                case R.id.set_user_basic_layout_btn_new_info_next:
                    accountView.showPeriodStep();
                    break;

                case R.id.custom_about_mycycle_wheel_dialog_text_ok:
                    // The OK case saves only the field whose dialog is open. For example, if the
                    // current year is Y and 30 was picked, Y minus 30 is written.
                    if (wheelTarget == R.id.set_user_basic_lay_btn_age) {
                        // the age is stored as the birth year
                        AppPrefs.setMyInfoAge(textProvider.getContext(), Calendar.getInstance().get(Calendar.YEAR) - age);
                        ageText.setText(String.valueOf(age));
                    } else {
                        AppPrefs.setMyInfoTtc(textProvider.getContext(), ttcIndex);
                        // Code 14 maps back to option 0 for display, matching how the wheel
                        // listener encodes the first entry.
                        if (ttcIndex == 14)
                            ttcText.setText(MonthOptions.buildMonthOptions(textProvider.getContext())[0]);
                        else
                            ttcText.setText(MonthOptions.buildMonthOptions(textProvider.getContext())[ttcIndex]);
                    }
                    // The dialog is built again on every opening, so dismissing it here is all the
                    // cleanup needed.
                    wheelDialog.dismiss();
                    break;
                default:
                    break;
            }

        }

    };

    private void initViews() {

        // The provider's context is used for every prefs read and write and for building the
        // dialog, so it must exist before loadSavedValues runs.
        textProvider = new TextProvider(getActivity());
        registerPresenter = new RegisterPresenter(this, textProvider);

        // Each call adds a listener to the fragment manager, which onDestroyView removes again.
        backStackListener = createBackStackListener();
        getFragmentManager().addOnBackStackChangedListener(backStackListener);

        ageText = (TextView) rootView.findViewById(R.id.set_user_basic_text_age);
        ttcText = (TextView) rootView.findViewById(R.id.set_user_basic_text_ttc);
        bmiText = (TextView) rootView.findViewById(R.id.set_user_basic_text_bmi);

        ageButton = (RelativeLayout) rootView.findViewById(R.id.set_user_basic_lay_btn_age);
        ttcButton = (RelativeLayout) rootView.findViewById(R.id.set_user_basic_lay_btn_ttc);
        bmiButton = (RelativeLayout) rootView.findViewById(R.id.set_user_basic_lay_btn_bmi);

        nextButton = (RelativeLayout) rootView.findViewById(R.id.set_user_basic_layout_btn_new_info_next);

    }

    private void showWheelDialog(int target) {

        // The target is recorded before showing, because the OK click reads it later to pick which
        // value to save.
        wheelTarget = target;
        wheelDialog = new Dialog(textProvider.getContext());

        wheelDialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);

        TextView title = (TextView) wheelDialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
        WheelVerticalView wheel = (WheelVerticalView) wheelDialog.findViewById(R.id.custom_about_mycycle_wheel_tools);
        TextView ok = (TextView) wheelDialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);
        ok.setOnClickListener(clickListener);

        // The base width is 60dp for the numeric age wheel. The ttc branch widens it to 100dp for
        // the longer month labels.
        wheel.getLayoutParams().width = PeriodAlarms.dpToPx(60, textProvider.getContext());

        OnWheelChangedListener newValueListener;
        String titleText;

        if (target == R.id.set_user_basic_lay_btn_age) {
            titleText = getString(R.string.common_age);
            // The adapter covers ages 18 to 90, so a wheel position is age minus 18. For example,
            // the default age of 25 selects position 7.
            wheel.setViewAdapter(new NumericWheelAdapter(textProvider.getContext(), 18, 90));

           wheel.setCurrentItem(age - 18);

           newValueListener = new OnWheelChangedListener() {
               @Override
               public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                   // This fires as the wheel moves, so age follows the latest position. Nothing is
                   // saved until OK is pressed.
                   age = newValue + 18;
               }
           };

        } else {
            titleText = getString(R.string.register_ttc);
            wheel.getLayoutParams().width = PeriodAlarms.dpToPx(100, textProvider.getContext());
            wheel.setViewAdapter(new ArrayWheelAdapter(textProvider.getContext(), MonthOptions.buildMonthOptions(textProvider.getContext())));

           // The stored code 14 stands for the first option, so it is turned back into position 0
           // here.
           wheel.setCurrentItem(ttcIndex == 14 ? 0 : ttcIndex);

            newValueListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    // the first wheel entry is stored as 14
                    if (newValue == 0)
                        ttcIndex = 14;
                    else
                        ttcIndex = newValue;
                }
            };

        }

        wheel.addChangingListener(newValueListener);
        // Three rows are shown. With cyclic scrolling off, the wheel stops at its first and last
        // entries instead of wrapping.
        wheel.setVisibleItems(3);

        title.setText(titleText);
        wheel.setCyclic(false);

        wheelDialog.show();

    }

    private void loadSavedValues() {

        // stored birth year; 1 means not set yet
        age = AppPrefs.getMyInfoAge(textProvider.getContext(), (1));

        // With no saved value, the text stays blank and the wheel opens at 25.
        if (age == 1) {
            ageText.setText("");
            age = 25;
        } else {
            ageText.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age));
            // The birth year is turned back into years. If the saved birth year is Y minus 30, the
            // result is 30.
            age = Calendar.getInstance().get(Calendar.YEAR) - age;
        }

        ttcIndex = AppPrefs.getMyInfoTtc(textProvider.getContext(), 0);

        // A stored 0 means no choice yet. The text stays blank and ttcIndex is set to 14, so the
        // wheel starts at its first entry.
        if (ttcIndex == 0) {
            ttcText.setText("");
            ttcIndex = 14;
        } else {

            if (ttcIndex == 14)
                ttcText.setText(String.valueOf(MonthOptions.buildMonthOptions(textProvider.getContext())[0]));
            else
                ttcText.setText(String.valueOf(MonthOptions.buildMonthOptions(textProvider.getContext())[ttcIndex]));
        }

        // Missing height and weight default to 0.0F. A BMI result of 0 is then treated as no BMI,
        // and the text is left blank.
        float cm = AppPrefs.getMyInfoCm(textProvider.getContext(), 0.0F);
        float kg = AppPrefs.getMyInfoKg(textProvider.getContext(), 0.0F);

        bmi = 0;

        bmi = registerPresenter.calculateBmi(cm, kg);
        if (bmi == 0)
            bmiText.setText("");
        else
            bmiText.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", bmi)));
    }

    private void bindClickListeners() {
        ageButton.setOnClickListener(clickListener);
        ttcButton.setOnClickListener(clickListener);
        bmiButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because loading uses textProvider, registerPresenter and the text views.
        // Clicks are bound only after values are loaded.
        initViews();
        loadSavedValues();
        bindClickListeners();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the platform calls only this overload, so the navigator is cast here. From
        // API 23 on, the Context overload does the cast.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                this.accountView = (RegisterNavigator) activity;
            } catch (ClassCastException e) {
                // The failure is rethrown with the host's description so the message names the
                // activity that lacks the interface.
                throw new ClassCastException(activity.toString() + " must implement AccountView");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.accountView = (RegisterNavigator) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountView");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_set_user_basic, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The null check and the reset let this run safely more than once, and they leave the
        // field free for initViews to register a new listener.
        if (backStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    private FragmentManager.OnBackStackChangedListener createBackStackListener() {

        return new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                // The listener can fire after the fragment is detached. With no activity, the
                // fragment manager and prefs context cannot be used, so it returns early.
                if (getActivity() == null) return;

                // refresh the BMI when returning from the BMI screen
                if (getFragmentManager().findFragmentByTag("register_fragment_bmi") != null) {

                    // This repeats the BMI read and display from loadSavedValues so the text shows
                    // values saved on the BMI screen.
                    float cm = AppPrefs.getMyInfoCm(textProvider.getContext(), 0.0F);
                    float kg = AppPrefs.getMyInfoKg(textProvider.getContext(), 0.0F);

                    bmi = registerPresenter.calculateBmi(cm, kg);
                    if (bmi == 0)
                        bmiText.setText("");
                    else
                        bmiText.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", bmi)));

                }

            }

        };

    }

}
