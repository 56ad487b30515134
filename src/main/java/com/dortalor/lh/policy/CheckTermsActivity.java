/*
 * Shows a consent screen for updated terms of use, the privacy policy, or both, picked by the
 * integer "status" extra. onCreate finds the views, fills the texts for that status and then binds
 * listeners, in that order because the later steps use the fields the first one sets. Confirm only
 * takes effect once the checkbox is ticked. The back button opens a dialog whose disagree choice
 * leaves for WXGuideActivity. The two text links open TermsFragment in a container when the
 * network is up.
 */
package com.dortalor.lh.policy;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.setting.TermsFragment;

public class CheckTermsActivity extends Activity {
    private Context context;
    private RelativeLayout backButtonLayout;
    private RelativeLayout confirmLayout;
    private CheckBox agreeCheckBox;
    private TextView termsTextView;
    private TextView privacyTextView;
    private TextView containTextView;
    private TextView checkTextView;

    private Dialog dialog;
    /**
     * Which documents changed: 1 means privacy only, 2 means terms only, and 3, 0 or any other
     * value means both, as both switches below read it.
     */
    private int status = 0;

    /**
     * Sets the slide-up enter animation, which finish reverses with a slide-down, and caches the
     * views; it must run before setupContent and bindListeners, which dereference these fields.
     */
    private void initViews() {
        overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);

        context = this;
        backButtonLayout = findViewById(R.id.check_term_lay_btn_back);
        confirmLayout = findViewById(R.id.check_term_lay_btn_confirm);
        agreeCheckBox = findViewById(R.id.check_term_checkbox);

        termsTextView = findViewById(R.id.check_term_text_terms_of_use);
        privacyTextView = findViewById(R.id.rcheck_term_text_privacy_policy);

        containTextView = findViewById(R.id.check_term_text_contain);
        checkTextView = findViewById(R.id.check_term_text_check_text);
    }

    /**
     * Only the "setting_fragment_terms_privacy" tag is handled; any other tag does nothing. The
     * fragment is added over the container rather than replacing it, and its back-stack entry lets
     * onBackPressed remove it with popBackStack, when it slides out to the right.
     */
    private void showFragment(String tag, String type) {
        Bundle bundle;
        Fragment fragment;
        switch (tag) {
            case "setting_fragment_terms_privacy":
                bundle = new Bundle();
                fragment = new TermsFragment();
                bundle.putString("type", type);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out)
                        .add(R.id.check_term_frame_container, fragment, "setting_fragment_terms_privacy")
                        .addToBackStack("setting_fragment_terms_privacy")
                        .commit();
                break;
        }
    }

    private void setupContent() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        // Without a "status" extra the field keeps 0, which falls to the default branch and shows
        // both documents.
        if (extras.containsKey("status")) {
            status = extras.getInt("status");
        }

        termsTextView.setText(getString(R.string.register_terms));
        privacyTextView.setText(getString(R.string.register_privacy));

        // Default texts for both documents: black lead-in words, an underlined terms label and a
        // trailing " & ", then a leading space and the underlined privacy label, so the two views
        // read as one sentence.
        String terms = "<font color=#000000>" + getString(R.string.register_terms_two) + "</font> <font color=#000000><u>" + getString(R.string.register_terms) + "</u></font><font color=#000000> & </font>";
        String privacy = " <font color=#000000><u>" + getString(R.string.register_privacy)+"</u></font>";
        String contain = getString(R.string.check_term_new_terms_contain_both);
        int string_id = R.string.check_term_agree_latest_both;
        // For example, status 1 blanks the terms view, so only the underlined privacy link shows,
        // with the policy-only heading and checkbox text.
        switch (status) {
            case 1: {
                // Privacy.
                terms = "";
                privacy = " <font color=#000000><u>" + getString(R.string.register_privacy)+"</u></font>";
                contain = getString(R.string.check_term_new_terms_contain_policy);
                string_id = R.string.check_term_agree_latest_policy;
                break;
            }
            case 2: {
                // Terms.
                terms = "<font color=#000000>" + getString(R.string.register_terms_two) + "</font> <font color=#000000><u>" + getString(R.string.register_terms) + "</u></font><font color=#000000></font>";
                privacy = "";
                contain = getString(R.string.check_term_new_terms_contain_terms);
                string_id = R.string.check_term_agree_latest_terms;
                break;
            }
            case 3: // ALL
            default:
                break;
        }

        String check_text = getString(string_id);
        checkTextView.setText(check_text);
        containTextView.setText(contain);

        // Html.fromHtml turns the font colour and underline tags into styled text; an empty string
        // leaves that view blank.
        termsTextView.setText(Html.fromHtml(terms));
        privacyTextView.setText(Html.fromHtml(privacy));

        // The screen always opens unticked, with confirm dimmed to half opacity; the dimming is
        // only visual, as the confirm click checks isChecked itself.
        agreeCheckBox.setChecked(false);
        confirmLayout.setAlpha(0.5f);
    }

    private void bindListeners() {
        backButtonLayout.setOnClickListener(clickListener);
        termsTextView.setOnClickListener(clickListener);
        privacyTextView.setOnClickListener(clickListener);
        confirmLayout.setOnClickListener(clickListener);
        agreeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Keeps confirm's opacity in step with the box: full when ticked, half when not. The
     * setChecked calls only set the state the box already reports.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked == false) {
                agreeCheckBox.setChecked(false);
                confirmLayout.setAlpha(0.5f);
            } else {
                agreeCheckBox.setChecked(true);
                confirmLayout.setAlpha(1.0f);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.check_term_lay_btn_back: {
                    showDisagreeDialog();
                    break;
                }

                case R.id.check_term_lay_btn_confirm: {
                    // A click while unticked is ignored. Otherwise the confirmation flag is set,
                    // the need-to-echo value is reset to 0, and the screen closes with the
                    // slide-down exit.
                    if (agreeCheckBox.isChecked()) {
                        AppPrefs.setStatementIsConfirm(context, true);
                        AppPrefs.setStatementNeedToEcho(context, 0);
                        finish();
                    }
                    break;
                }
                case R.id.check_term_text_terms_of_use: {
                    // The fragment is only shown with a network connection; without one a long
                    // toast reports the error and nothing opens.
                    if (AppHelper.isNetworkAvailable(context)) {
                        showFragment("setting_fragment_terms_privacy", "terms");
                    } else {
                        Toast.makeText(context, getString(R.string.network_error_hint), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.rcheck_term_text_privacy_policy: {
                    if (AppHelper.isNetworkAvailable(context)) {
                        showFragment("setting_fragment_terms_privacy", "privacy");
                    } else {
                        Toast.makeText(context, getString(R.string.network_error_hint), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Builds a fresh dialog on each back click and keeps it in the field so the listener below can
     * dismiss it. It is not cancelable, so the user must press cancel or disagree.
     */
    private void showDisagreeDialog() {
        dialog = new Dialog(CheckTermsActivity.this);
        dialog.setContentView(R.layout.custom_check_terms_dialog);
        dialog.setCancelable(false);

        TextView title = dialog.findViewById(R.id.custom_check_terms_dialog_text_title);
        String title_text = getString(R.string.check_term_disagree_latest_title_both);
        switch (status) {
            case 1: {
                title_text = getString(R.string.check_term_disagree_latest_title_policy);
                break;
            }
            case 2: {
                title_text = getString(R.string.check_term_disagree_latest_title_terms);
                break;
            }
        }
        title.setText(title_text);

        TextView cancel = dialog.findViewById(R.id.custom_check_terms_dialog_text_cancel);
        TextView disagree = dialog.findViewById(R.id.custom_check_terms_dialog_text_disagree);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.custom_check_terms_dialog_text_cancel: {
                        dialog.dismiss();
                        break;
                    }
                    case R.id.custom_check_terms_dialog_text_disagree: {
                        // Disagreeing syncs reports first, then opens WXGuideActivity and finishes
                        // both this screen and the activity held in MainActivity.currentActivity,
                        // leaving the guide screen on top.
                        dialog.dismiss();

                        PeriodAlarms.syncReports(context);

                        Intent intent = new Intent();
                        intent.setClass(context, WXGuideActivity.class);
                        startActivity(intent);

                        finish();
                        MainActivity.currentActivity.finish();
                        break;
                    }
                }
            }
        };

        cancel.setOnClickListener(onClickListener);
        disagree.setOnClickListener(onClickListener);

        dialog.show();
    }

    /**
     * Every close path, including confirm and disagree, goes through here, so the exit slides
     * down, matching the slide-up used on entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_down);
    }

    /**
     * super is not called, so the system back key never closes this screen; it only pops the terms
     * fragment when one is shown, and does nothing otherwise.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag("setting_fragment_terms_privacy");
        if (fragment != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_terms);
        initViews();
        setupContent();
        bindListeners();
    }
}
