/*
 * Lets the user enter height in centimetres or feet and inches, and weight in kilograms or pounds.
 * Text watchers keep one canonical pair of values, heightCm and weightKg, up to date as the user
 * types. The unit buttons restyle the toggle, show the matching input area, refill it from the
 * canonical value and store the chosen unit in AppPrefs. Setup looks up the views, restores the
 * saved values and cached units, then attaches the listeners. Back and save both validate the
 * canonical values, persist them through AppPrefs and pop the fragment off the back stack.
 */
package com.dortalor.lh.guide.register;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;

import java.util.Locale;

public class RegisterBmiFragment extends Fragment {

    private Context context;   //Context Value

    private RelativeLayout backButton;     //Button of Back
    private RelativeLayout saveButton;     //Button of Save
    private RelativeLayout cmButton;       //Button of CM
    private RelativeLayout ftButton;       //Button of Ft
    private RelativeLayout kgButton;       //Button of Kg
    private RelativeLayout lbButton;       //Button of Lb
    private RelativeLayout cmArea, ftArea; //CM / Ft Area
    private RelativeLayout kgArea, lbArea; //Kg / Lb Area
    private RelativeLayout hintArea;       //Hint Area
    private IconFontTextView backIcon;     //Icon of Back Button
    private TextView cmButtonText, ftButtonText; //CM / Ft Button Text
    private TextView kgButtonText, lbButtonText; //Kg / Lb Button Text
    private TextView hintText;             //Hint Text
    private EditText cmEdit, ftEdit, inEdit, kgEdit, lbEdit;  //All Input

    /**
     * Decide which fields are visible and which branch the watchers take; assigned at the end of
     * setHeightUnit/setWeightUnit and persisted there.
     */
    private boolean isCmMode = true, isKgMode = true; // Centimeters OR Feet | Kilograms OR Pounds
    private boolean isSettingMode = false;   //Is it Setting mode or not

    /**
     * Text last written into the fields by setHeightUnit. While a field still matches it, the
     * height watcher skips the update, so a rounded display value does not replace the more
     * precise heightCm. Cleared after the first real edit.
     */
    private String lastCmText = "", lastFtText = "", lastInText = ""; //Last Cm / Ft / In Text

    /**
     * Always held in cm and kg whatever unit is shown; 0 means no value, which is also what empty
     * fields produce.
     */
    private float heightCm, weightKg; //Height in Cm / Weight in Kg

    public String language; //Language of Device Locale

    /**
     * 初始化
     */
    private void initViews() {
        // Requires an arguments bundle; a bundle without the "setting" key yields false.
        isSettingMode = getArguments().getBoolean("setting");
        context = getActivity();

        language = Locale.getDefault().getLanguage();

        backButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_btn_back);
        saveButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_btn_save);
        cmButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_lay_btn_cm);
        ftButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_lay_btn_ft);
        kgButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_lay_btn_kg);
        lbButton = (RelativeLayout) getView().findViewById(R.id.register_bmi_lay_btn_lb);
        cmArea = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_area_cm);
        ftArea = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_area_ft);
        kgArea = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_area_kg);
        lbArea = (RelativeLayout) getView().findViewById(R.id.register_bmi_layout_area_lb);
        hintArea = (RelativeLayout) getView().findViewById(R.id.register_bmi_lay_hint_area);

        cmButtonText = (TextView) getView().findViewById(R.id.register_bmi_lay_btn_text_cm);
        ftButtonText = (TextView) getView().findViewById(R.id.register_bmi_lay_btn_text_ft);

        kgButtonText = (TextView) getView().findViewById(R.id.register_bmi_lay_btn_text_kg);
        lbButtonText = (TextView) getView().findViewById(R.id.register_bmi_lay_btn_text_lb);

        hintText = (TextView) getView().findViewById(R.id.register_bmi_text_hint_text);

        cmEdit = (EditText) getView().findViewById(R.id.register_bmi_edit_cm);
        ftEdit = (EditText) getView().findViewById(R.id.register_bmi_edit_ft);
        inEdit = (EditText) getView().findViewById(R.id.register_bmi_edit_in);

        kgEdit = (EditText) getView().findViewById(R.id.register_bmi_edit_kg);
        lbEdit = (EditText) getView().findViewById(R.id.register_bmi_edit_lb);

        backIcon = (IconFontTextView) getView().findViewById(R.id.register_bmi_layout_btn_back_icon);
    }

    /**
     * Unparseable text such as "." or "-" becomes 0, which the rest of the class treats as no
     * value rather than an error.
     */
    private static float parseValue(String text) {
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Height Value TextWatcher
     */
    TextWatcher heightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // One watcher serves all three height fields, so each change recomputes from whichever
            // fields belong to the current mode.
            if (isCmMode) {
                if (cmEdit.getText().toString().equals("")) {
                    heightCm = 0;
                    return;
                }
                // Only a focused field counts as user input; together with the lastCmText check
                // this keeps programmatic refills from overwriting heightCm.
                if (cmEdit.isFocused()) {
                    if (!cmEdit.getText().toString().equals(lastCmText)) {
                        heightCm = parseValue(cmEdit.getText().toString());
                        lastCmText = "";
                    }
                }
            } else {
                String ft;
                String in;
                // An empty box counts as zero, so 5 ft with an empty inches box gives 60 inches.
                if (ftEdit.getText().toString().equals("")) {
                    ft = "0";
                } else {
                    ft = ftEdit.getText().toString();
                }
                if (inEdit.getText().toString().equals("")) {
                    in = "0";
                } else {
                    in = inEdit.getText().toString();
                }
                // Total inches, e.g. 5 ft 7 in gives 5*12+7 = 67.
                float inch = Float.valueOf(ft) * 12 + Float.valueOf(in);
                if (ftEdit.isFocused() || inEdit.isFocused()) {
                    // Either box differing from what setHeightUnit wrote marks a user edit; both
                    // markers are then cleared so later edits always update.
                    if (!ft.equals(lastFtText) || !in.equals(lastInText)) {
                        // Divides by the same 0.393701 factor setHeightUnit multiplies by: 67 /
                        // 0.393701 ≈ 170.18 cm.
                        heightCm = inch / 0.393701f;
                        lastFtText = "";
                        lastInText = "";
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Weight Value TextWatcher
     */
    TextWatcher weightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unlike the height watcher there is no focus or last-text guard, so text written by
            // code is parsed as well.
            if (isKgMode) {
                if (kgEdit.getText().toString().equals("")) {
                    weightKg = 0;
                    return;
                }
                weightKg = parseValue(kgEdit.getText().toString());
            } else {
                if (lbEdit.getText().toString().equals("")) {
                    weightKg = 0;
                    return;
                }
                // Pounds to kg, e.g. 154 lb / 2.204623 ≈ 69.85 kg.
                weightKg = parseValue(lbEdit.getText().toString()) / 2.204623f;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * Click Listeners
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Record which unit group was touched so focus can move to its newly visible field
            // afterwards.
            boolean isHeight = false, isWeight = false;
            switch (view.getId()) {
                // Back and save share one path, so leaving always goes through validation.
                case R.id.register_bmi_layout_btn_back:
                case R.id.register_bmi_layout_btn_save:
                    saveAndExit();
                    break;

                case R.id.register_bmi_lay_btn_cm:
                    isHeight = true;
                    setHeightUnit(true);
                    break;
                case R.id.register_bmi_lay_btn_ft:
                    isHeight = true;
                    setHeightUnit(false);
                    break;

                case R.id.register_bmi_lay_btn_kg:
                    isWeight = true;
                    setWeightUnit(true);
                    break;
                case R.id.register_bmi_lay_btn_lb:
                    isWeight = true;
                    setWeightUnit(false);
                    break;
            }
            // isCmMode and isKgMode already hold the new unit here, because setHeightUnit and
            // setWeightUnit assign them before returning.
            if (isHeight && !isCmMode) {
                ftEdit.requestFocus();
            } else if (isHeight && isCmMode) {
                cmEdit.requestFocus();
            } else if (isWeight && !isKgMode) {
                lbEdit.requestFocus();
            } else if (isWeight && isKgMode) {
                kgEdit.requestFocus();
            }
        }
    };

    /**
     * Setup the Height View Mode According to the Selected Mode
     *
     * @param isCm: Is It CM Mode
     */
    private void setHeightUnit(boolean isCm) {
        if (isCm) {
            cmButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            ftButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            cmButtonText.setTextColor(getResources().getColor(R.color.White));
            ftButtonText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));

            cmArea.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden area's space in the layout.
            ftArea.setVisibility(View.INVISIBLE);
            if (heightCm != 0) {
                // Locale.ROOT with one decimal keeps a dot separator that Float.valueOf parses
                // back, e.g. 170.18 shows as 170.2; storing it in lastCmText stops the watcher
                // from taking 170.2 as a new height.
                cmEdit.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", heightCm).replace(",", ".")));
                lastCmText = cmEdit.getText().toString();
            }
        } else {
            cmButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            ftButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            cmButtonText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));
            ftButtonText.setTextColor(getResources().getColor(R.color.White));

            cmArea.setVisibility(View.INVISIBLE);
            ftArea.setVisibility(View.VISIBLE);
            if (heightCm != 0) {
                // Total inches are rounded once, then split by integer division and remainder:
                // 170.18 * 0.393701 ≈ 67.0, rounded to 67, gives 5 ft and 7 in.
                ftEdit.setText(String.valueOf(Math.round(heightCm * 0.393701f) / 12));
                inEdit.setText(String.valueOf(Math.round(heightCm * 0.393701f) % 12));
                // Recorded so the watcher treats these written values as unchanged.
                lastFtText = ftEdit.getText().toString();
                lastInText = inEdit.getText().toString();
            }
        }
        // Assigned after the fields are refilled, so watcher calls fired by those setText calls
        // still run the previous unit's branch.
        isCmMode = isCm;

        //Save to the Cache
        AppPrefs.setCmUnitCache(context, isCmMode);
    }

    /**
     * Setup the Weight View Mode According to the Selected Mode
     *
     * @param isKg: Is It KG Mode
     */
    private void setWeightUnit(boolean isKg) {
        if (isKg) {
            kgButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            lbButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            kgButtonText.setTextColor(getResources().getColor(R.color.White));
            lbButtonText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));

            kgArea.setVisibility(View.VISIBLE);
            lbArea.setVisibility(View.INVISIBLE);
            if (weightKg != 0) {
                kgEdit.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", weightKg).replace(",", ".")));
            }
        } else {
            kgButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_icon));
            lbButton.setBackground(ContextCompat.getDrawable(context, R.drawable.calendar_ic_setting_btn_full_icon));
            kgButtonText.setTextColor(getResources().getColor(R.color.lh_calendar_setting_text_red));
            lbButtonText.setTextColor(getResources().getColor(R.color.White));

            kgArea.setVisibility(View.INVISIBLE);
            lbArea.setVisibility(View.VISIBLE);
            if (weightKg != 0) {
                // The shown value is converted from the canonical kg, e.g. 70 kg * 2.204623 ≈
                // 154.3 lb.
                lbEdit.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", weightKg * 2.204623f).replace(",", ".")));
            }
        }
        // Set only after kgEdit or lbEdit has been filled, so the weight watcher fired by that
        // setText still parses the previous unit's field into weightKg.
        isKgMode = isKg;

        //Save to the Cache
        AppPrefs.setKgUnitCache(context, isKgMode);
    }

    /**
     * Restore State of Editors Like Editors Have Exist Values or Not;
     * Showing Keyboard and View Modes ...
     */
    private void restoreValues() {
        hintArea.setVisibility(View.INVISIBLE);

        // A stored 0 (the default) means nothing saved yet. Only non-zero values go into the cm
        // and kg fields; the ft/in or lb fields are filled later by setHeightUnit or setWeightUnit
        // if those units are chosen.
        heightCm = AppPrefs.getMyInfoCm(context, 0.0f);
        weightKg = AppPrefs.getMyInfoKg(context, 0.0f);

        //Set Height & Weight For EditTexts to Show them
        if (heightCm != 0) {
            cmEdit.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", heightCm).replace(",", ".")));
        }
        if (weightKg != 0) {
            kgEdit.setText(String.valueOf(String.format(Locale.ROOT, "%.1f", weightKg).replace(",", ".")));
        }
        boolean isStarted = isSettingMode;

        backIcon.setText(getResources().getString(R.string.ic_back));
        // With save hidden, back is the visible exit, and it runs the same validation.
        saveButton.setVisibility(View.INVISIBLE);

        // When no unit is cached, the result of AppHelper.canRecord() is the default; each branch
        // focuses the height field of the chosen unit.
        if (AppPrefs.getCmUnitCache(context, AppHelper.canRecord())) {
            cmEdit.requestFocus();
            setHeightUnit(true);
        } else {
            ftEdit.requestFocus();
            setHeightUnit(false);
        }
        if (AppPrefs.getKgUnitCache(context, AppHelper.canRecord())) {
            setWeightUnit(true);
        } else {
            setWeightUnit(false);
        }
        PeriodAlarms.toggleKeyboard(context);
    }

    /**
     * Guards showHint so only one hint is shown at a time; reset by hideHintRunnable.
     */
    private boolean hintShowing = false;

    /**
     * Show Hint when Value isn't Correct
     *
     * @param text Text of Alert
     */
    private void showHint(String text) {
        // While a hint is on screen, further calls are dropped even if the text differs, until
        // hideHintRunnable clears the flag about 2 seconds later.
        if (!hintShowing) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizein);
            hintArea.setVisibility(View.VISIBLE);
            hintText.setText(text);
            hintShowing = true;
            hintArea.startAnimation(anim);

            //Hide the hint again after 2 seconds
            new Handler().postDelayed(hideHintRunnable, 2000);
        }
    }

    /**
     * Starts the size-out animation and hides the area in the same step, then lets showHint run
     * again.
     */
    Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizeout);
            hintArea.startAnimation(anim);
            hintArea.setVisibility(View.INVISIBLE);
            hintShowing = false;
        }
    };

    /**
     * Bind Listeners
     */
    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        cmButton.setOnClickListener(clickListener);
        ftButton.setOnClickListener(clickListener);
        kgButton.setOnClickListener(clickListener);
        lbButton.setOnClickListener(clickListener);

        // Each watcher is shared by every field of its group and reads the current mode flags to
        // decide which fields matter.
        cmEdit.addTextChangedListener(heightWatcher);
        ftEdit.addTextChangedListener(heightWatcher);
        inEdit.addTextChangedListener(heightWatcher);

        kgEdit.addTextChangedListener(weightWatcher);
        lbEdit.addTextChangedListener(weightWatcher);
    }

    /**
     * Check Values, Show Hint and Exit
     */
    private void saveAndExit() {
        // Validation runs only when at least one value is set; with both at 0 the zeros are saved
        // as is. Once either is set both must pass, so 170 cm with no weight fails the weight
        // check.
        if (heightCm != 0 || weightKg != 0) {
            // Limits are in cm and kg whatever unit is shown; only the hint text follows the unit,
            // e.g. 1 ft 6 in ≈ 45.7 cm is rejected while 5 ft ≈ 152.4 cm passes.
            if (heightCm < 50 || heightCm > 300) {
                showHint(isCmMode ? getString(R.string.height_limit_cm_hint) : getString(R.string.height_limit_inch_hint));
                return;
            }
            // 20–160 kg is about 44–353 lb in the pound view.
            if (weightKg < 20 || weightKg > 160) {
                showHint(isKgMode ? getString(R.string.weight_limit_kg_hint) : getString(R.string.weight_limit_lb_hint));
                return;
            }
        }
        // Reached only when validation passed or both values are 0; the update-status flag is set
        // together with the values.
        PeriodAlarms.hideKeyboard(context);
        AppPrefs.setMyInfoCm(context, heightCm);
        AppPrefs.setMyInfoKg(context, weightKg);
        AppPrefs.setUserInfoUpdateStatus(context, true);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        restoreValues();
        // Bound after restoreValues, so text written during restore is not parsed and heightCm and
        // weightKg keep the stored values.
        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register_bmi, container, false);
    }
}
