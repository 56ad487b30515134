/*
 * Runs a two-step password change. The user first re-enters the current password, which
 * verifyPassword checks through a login request. The user then enters and confirms a new one,
 * which updatePassword sends as a reset for the stored account email. Clicks go to
 * ChangePwdPresenter, which receives this fragment as its ChangePwdView. Replies arrive on
 * loginHandler and updateHandler keyed by msg.what, and pending flags block a second request while
 * one is outstanding. onActivityCreated binds the views, resets to the first step and only then
 * attaches the listeners.
 */
package com.dortalor.lh.setting.account.changepwd;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.api.AccountRequest;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.ChangePwdPresenter;
import com.dortalor.lh.setting.account.AccountView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdFragment extends Fragment implements ChangePwdView {
    // Views
    private View rootView;
    /**
     * loadingArea is shown while a request is pending; currentArea and setPwdArea are the two
     * steps, and switchMode shows only one of them at a time.
     */
    private RelativeLayout backButton, forgetPwdButton, loadingArea, currentArea, setPwdArea, hintArea, hintAreaBg;
    private TextView hintText;
    private EditText currentPwdInput, newPwdInput, confirmPwdInput;
    private Button currentConfirmButton, setPwdConfirmButton;
    private IconFontTextView iconText;

    // Objects
    private int mode;
    private AccountRequest accountApi;
    private ChangePwdPresenter presenter;
    /**
     * Account email read once from AppPrefs in bindViews, or empty when none is stored; both the
     * login check and the reset use it.
     */
    private String accountName;
    /**
     * The host activity cast to AccountView in onAttach; a host that doesn't implement it fails
     * there with a ClassCastException.
     */
    private AccountView accountView;

    /******************************************************************** LifeCycle **********************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        resetView();
        bindListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later, onAttach(Context) makes the cast, so this overload casts only on
        // older releases, where the framework calls just onAttach(Activity).
        if (Build.VERSION.SDK_INT < 23) {
            try {
                accountView = (AccountView) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement AccountView");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            accountView = (AccountView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AccountView");
        }
    }

    private void resetView() {
        // Each new view starts on the current-password step, with the input fields cleared.
        switchMode(false);
    }

    private void bindViews() {
        // Layout region
        backButton = (RelativeLayout) rootView
                .findViewById(R.id.change_pwd_layout_btn_back);
        forgetPwdButton = (RelativeLayout) rootView
                .findViewById(R.id.change_pwd_lay_btn_forget_pwd);

        loadingArea = (RelativeLayout) rootView
                .findViewById(R.id.change_pwd_loading_area);
        currentArea = (RelativeLayout) rootView
                .findViewById(R.id.change_pwd_lay_current_area);
        setPwdArea = (RelativeLayout) rootView
                .findViewById(R.id.change_pwd_lay_set_pwd_area);

        hintArea        = (RelativeLayout) rootView.findViewById(R.id.change_pwd_lay_hint_area);
        hintAreaBg      = (RelativeLayout) rootView.findViewById(R.id.change_pwd_lay_hint_area_bk);
        hintText        = (TextView) rootView.findViewById(R.id.change_pwd_lay_hint_area_text);

        // Input region for Current
        currentPwdInput = (EditText) rootView
                .findViewById(R.id.change_pwd_edit_pwd_input);
        currentConfirmButton = (Button) rootView
                .findViewById(R.id.change_pwd_btn_current_confirm);

        // Input region for SetPwd
        newPwdInput = (EditText) rootView
                .findViewById(R.id.change_pwd_edit_set_pwd_pwd);
        confirmPwdInput = (EditText) rootView.findViewById(
                R.id.change_pwd_edit_set_pwd_confirm_pwd);
        setPwdConfirmButton = (Button) rootView.findViewById(
                R.id.change_pwd_btn_set_pwd_confirm);

        // font icon
        iconText = (IconFontTextView) rootView.findViewById(R.id.change_pwd_tools_bar_font_icon);

        // create api
        accountApi = new AccountRequest(getActivity());

        // create presenter
        presenter = new ChangePwdPresenter(this, new TextProvider(getActivity()));

        // get account
        accountName = AppPrefs.getMyInfoEmail(getActivity(), "");
    }

    private long lastClickTime = 0;
    /**
     * The keyboard is hidden on every click, even one then dropped by the 500 ms debounce, which
     * works as in AccountActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // hide keyboard
            PeriodAlarms.hideKeyboard(getActivity());

            // prevent Performing Click Action Multiple Times
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500)
                return;
            else
                lastClickTime = System.currentTimeMillis();

            switch (view.getId()) {
                case R.id.change_pwd_layout_btn_back:
                    // In step 1, back returns to the current-password step; in step 0, it pops
                    // this fragment off the back stack.
                    if (mode == 1) {
                        switchMode(false);
                    } else {
                        getFragmentManager().popBackStack();
                    }
                    break;
                case R.id.change_pwd_lay_btn_forget_pwd:
                    // Opens the forgot-password screen over this one, with "change" as its type.
                    accountView.openForgotPassword("change");
                    break;
                case R.id.change_pwd_btn_current_confirm:
                    // Passes the stored email and the typed current password to the presenter.
                    presenter.checkCurrentPassword(accountName, currentPwdInput.getText().toString());
                    break;
                case R.id.change_pwd_btn_set_pwd_confirm:
                    presenter.checkNewPassword(newPwdInput.getText().toString(), confirmPwdInput.getText().toString());
                    break;
            }
        }
    };

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        forgetPwdButton.setOnClickListener(clickListener);
        currentConfirmButton.setOnClickListener(clickListener);
        setPwdConfirmButton.setOnClickListener(clickListener);
    }

    /******************************************************************** Implement Functions ***********************************************************************/

    private boolean loginPending = false;
    /**
     * Each flag is set when its request is sent and cleared in its handler, so taps made while a
     * request is pending send nothing.
     */
    private boolean updatePending = false;
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The flag and the loading area are reset before the isAdded check, so they clear even
            // when the reply comes after the fragment was removed; the rest needs an attached
            // fragment for getString and getActivity.
            loginPending = false;
            loadingArea.setVisibility(View.GONE);
            if (!isAdded()) return; // the screen was left before the reply
            switch (msg.what) {
                case 0: // Success
                    // The step switch happens before parsing, so a reply whose JSON lacks a token
                    // still moves on to the new-password step and only prints the stack trace.
                    switchMode(true);
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        AppPrefs.setAccessToken(getActivity(), json.get("accessToken").toString());
                        AppPrefs.setRefreshToken(getActivity(), json.get("refresh_token").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // -1 means a wrong account or password; every other non-zero code gets the generic
                // server failure hint.
                case -1: // Wrong account or password
                    showHint(true, getString(R.string.account_or_passwd_error_hint));
                    break;
                default: // Fail
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updatePending = false;
            loadingArea.setVisibility(View.GONE);
            if (!isAdded()) return; // the screen was left before the reply
            switch (msg.what) {
                case 0: // Success
                    // On success the fragment pops itself, and the host shows the result as a
                    // toast.
                    getFragmentManager().popBackStack();
                    accountView.showToast(getString(R.string.setting_account_update_success));
                    break;
                // Codes -1 to -4 show the server failure hint; any other non-zero code only hides
                // the loading area.
                case -1: // Fail
                case -2: // Fail
                case -3: // Fail
                case -4: // Fail
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    public void switchMode(boolean setPwd) {
        // Clears focus from whichever field holds it before the areas switch.
        getActivity().getWindow().getDecorView().clearFocus();
        EditText focusIt;
        if (setPwd) { // switch to Set Pwd
            iconText.setText(getString(R.string.ic_back));
            mode = 1;
            currentArea.setVisibility(View.GONE);
            setPwdArea.setVisibility(View.VISIBLE);
            // Entering step 1 clears the current-password field.
            focusIt = currentPwdInput;
        }
        else { // switch to current
            iconText.setText(getString(R.string.ic_cancel));
            mode = 0;
            currentArea.setVisibility(View.VISIBLE);
            setPwdArea.setVisibility(View.GONE);
            newPwdInput.setText("");
            // Returning to step 0 clears both the new-password and confirm fields.
            focusIt = confirmPwdInput;
        }
        focusIt.setText("");
    }

    @Override
    public void updatePassword(String newPwd) {
        // Sends the reset with the stored email rather than a typed one; updateHandler receives
        // the reply.
        if (!updatePending) {
            loadingArea.setVisibility(View.VISIBLE);
            updatePending = true;
            accountApi.resetPassword(updateHandler, accountName, newPwd);
        }
    }

    @Override
    public void verifyPassword(String accName, String pwd) {
        if (!loginPending) {
            // Checks the password through a login request for accName; loginHandler receives the
            // reply.
            accountApi.registerOrLogin(loginHandler, accName, pwd);
            loadingArea.setVisibility(View.VISIBLE);
            loginPending = true;
        }
    }

    /**
     * True from showHint until hideHintRunnable runs 3000 ms later; a hint requested in that
     * window is dropped, not queued.
     */
    private boolean hintShowing = false;
    private Handler hintHandler = new Handler();
    @Override
    public void showHint(boolean error, String hint) {
        if (!hintShowing) {
            Animation hintIn = AnimationUtils.loadAnimation( getActivity(), R.anim.register_hint_sizein);

            hintArea.setVisibility( View.VISIBLE);
            hintText.setText(hint);
            // Error hints use the red error colour with white text; other hints use white with
            // black text.
            if (!error) {
                hintAreaBg.setBackgroundColor(Color.WHITE);
                hintText.setTextColor(Color.BLACK);
            } else {
                hintAreaBg.setBackgroundColor(getResources().getColor( R.color.lh_register_error_red));
                hintText.setTextColor(Color.WHITE);
            }
            hintShowing = true;
            hintArea.startAnimation( hintIn);
            hintHandler.postDelayed( hideHintRunnable, 3000);
        }
    }

    Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            // The out animation starts and the area becomes invisible in the same step, after
            // which a new hint may show.
            Animation hintOut = AnimationUtils.loadAnimation( getActivity(), R.anim.register_hint_sizeout);
            hintArea.startAnimation( hintOut);
            hintArea.setVisibility( View.INVISIBLE);
            hintShowing = false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending hide so it can't run after the fragment is destroyed.
        hintHandler.removeCallbacks( hideHintRunnable);
    }
}
