/*
 * Shows the signed-in account's stored email and opens the change-password, export-data and
 * forgot-password screens as fragments stacked in one container. Each fragment is added under its
 * key, which serves as both its tag and its back stack name, so onKeyDown can later find it by
 * tag. The activity implements AccountView so those fragments can call back to it: they can open
 * the forgot-password screen, show a toast, pop to the main screen, or read and set the export
 * flag. onCreate must bind views before initAccount, which writes into accountText and uses
 * textProvider.
 */
package com.dortalor.lh.setting.account;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.setting.account.changepwd.ChangePwdFragment;
import com.dortalor.lh.setting.account.export.ExportDataFragment;
import com.dortalor.lh.setting.account.forgetpwd.ForgetPwdFragment;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppPrefs;

/***
 * 帳號管理 Activity
 */
public class AccountActivity extends BasicActivity implements AccountView {
    // Views class
    private RelativeLayout backButton, changePwdButton, exportDataButton;
    /**
     * Displays the email read from AppPrefs, or empty text when none is stored.
     */
    private TextView accountText;

    // Features class
    private TextProvider textProvider;
    /**
     * Created once and reused by showToast, so a new message changes this toast's text instead of
     * building another toast.
     */
    private Toast toast;

    /**
     * Set through setExportAllowed and read back through isExportAllowed; it starts false each
     * time the activity is created.
     */
    private boolean exportAllowed = false;

    /******************************************************************** Functions **********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
        initAccount();
        bindClickListeners();
    }

    /**
     * Time of the last accepted click; dropped clicks don't update it.
     */
    private long lastClickTime = 0;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks under 500 ms apart are dropped. With an accepted click at 1000 ms, a click at
            // 1300 ms is ignored and one at 1600 ms is taken. Math.abs also rejects a clock moved
            // back by less than 500 ms.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500)
                return;
            lastClickTime = System.currentTimeMillis();
            switch (view.getId()) {
                case R.id.account_main_layout_btn_back:
                    finish();
                    break;
                case R.id.account_main_layout_btn_change_pwd:
                    showFragment("account_change_password", null);
                    break;
                case R.id.account_main_layout_btn_export_data:
                    showFragment("account_export_data", null);
                    break;
            }
        }
    };

    private void initViews() {
        // Plays the slide-in-from-right enter animation; finish plays the matching slide-out.
        overridePendingTransition(R.anim.page_slide_right_in,  R.anim.page_do_nothing);
        textProvider   = new TextProvider( AccountActivity.this);
        backButton          = (RelativeLayout) findViewById(R.id.account_main_layout_btn_back);
        changePwdButton     = (RelativeLayout) findViewById(R.id.account_main_layout_btn_change_pwd);
        exportDataButton    = (RelativeLayout) findViewById(R.id.account_main_layout_btn_export_data);
        accountText         = (TextView) findViewById(R.id.account_main_text_show_account);
    }

    private void initAccount() {
        // The toast starts empty here; showToast fills in the text.
        toast = Toast.makeText(textProvider.getContext(), "",Toast.LENGTH_LONG);
        accountText.setText(AppPrefs.getMyInfoEmail( textProvider.getContext(), ""));
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(clickListener);
        changePwdButton.setOnClickListener(clickListener);
        exportDataButton.setOnClickListener(clickListener);
    }

    /**
     * Only the forgot-password case uses value, passing it on as the "type" argument; other keys
     * ignore it. An unknown key returns before any transaction exists, so nothing is committed.
     */
    private void showFragment(String key, String value) {
        // set arguments
        Bundle bundle = new Bundle();

        // set fragment
        FragmentTransaction transaction = null;
        switch (key) {
            case "account_forgot_password":
                ForgetPwdFragment forgetPwdFragment = new ForgetPwdFragment();
                bundle.putString("type", value);
                forgetPwdFragment.setArguments(bundle);
                // Slides in from the right when added and out to the right when popped.
                transaction = getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.animator.fragment_anim_slide_right_in,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_right_out)
                        .add(R.id.account_main_fragment_container,
                                forgetPwdFragment, "account_forgot_password");
                break;
            case "account_change_password":
                // Uses add rather than replace, so any fragment already in the container stays
                // beneath the new one and is shown again on pop.
                transaction = getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.animator.fragment_anim_slide_up,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_down)
                        .add(R.id.account_main_fragment_container,
                                new ChangePwdFragment(),
                                "account_change_password");
                break;
            case "account_export_data":
                transaction = getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.animator.fragment_anim_slide_up,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_do_nothing,
                                R.animator.fragment_anim_slide_down)
                        .add(R.id.account_main_fragment_container,
                                new ExportDataFragment(),
                                "account_export_data");
                break;
            default:
                return;
        }
        // process
        transaction.addToBackStack(key).commit();
    }

    /******************************************************************** implement functions **********************************************************************/
    @Override
    public void openForgotPassword(String value){
        // ChangePwdFragment calls this with "change"; the value reaches ForgetPwdFragment as its
        // "type" argument.
        showFragment("account_forgot_password",value);
    }

    @Override
    public void showToast(String msg){
        toast.setText(msg);
        toast.show();
    }

    @Override
    public void setExportAllowed(boolean b) {
        // Passing false only updates the flag; passing true also opens the export screen at once.
        this.exportAllowed = b;

        // auto go to export data
        if (b) showFragment("account_export_data", null);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit slides the page out to the right.
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_right_out);
    }

    @Override
    public void popToAccountScreen() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, removing all
        // fragments this activity opened.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean isExportAllowed() {
        return this.exportAllowed;
    }

    /**
     * Delete goes only to an open forgot-password fragment and is consumed. The back key pops
     * one back stack entry. If neither the change-password nor the export fragment is found, it
     * finishes the activity instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment forgetPwdFragment, changePwdFragment, exportDataFragment;

        // forward the delete key to the forgot password fragment
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // The delete key is handed on only when the forgot-password fragment exists; otherwise
            // it falls through to return false.
            forgetPwdFragment = getFragmentManager().findFragmentByTag(
                    "account_forgot_password");
            if (forgetPwdFragment instanceof ForgetPwdFragment) {
                ((ForgetPwdFragment) forgetPwdFragment).handleKeyDelete(keyCode, event);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Change-password and forgot-password can both be open; one pop then removes only the
            // newest entry, the forgot-password screen.
            changePwdFragment = getFragmentManager().findFragmentByTag("account_change_password");
            exportDataFragment = getFragmentManager().findFragmentByTag("account_export_data");

            // push back stack or finish activity
            if (changePwdFragment == null && exportDataFragment == null)
                finish();
            else
                getFragmentManager().popBackStack();
        }
        return false;
    }
}
