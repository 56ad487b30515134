/*
 * Runs a two-step forgot-password screen: as soon as the activity is created it mails a reset code
 * to the stored account email, checks the six-box entry against the key the server returns, then
 * shows the new-password form and posts the reset. Network replies arrive on sendCodeHandler and
 * submitHandler, which clear the sendingCode and submitting flags that block duplicate requests.
 * The send reply sets verifyKey and remainingTries, and the check in focusCodeInput(7) uses them
 * up. The host activity must implement AccountView.
 */
package com.dortalor.lh.setting.account.forgetpwd;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.api.AccountRequest;
import com.dortalor.api.RequestDispatcher;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.PasswordChangePresenter;
import com.dortalor.lh.setting.account.AccountView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdFragment extends Fragment implements ForgetPwdView
{
    private View rootView;

    private RelativeLayout btnBack, enterCodeArea, setPwdArea, loadingArea, hintArea, hintAreaBg;

    private TextView tryItText, hintText;

    private EditText codeOne, codeTwo, codeThree, codeFour, codeFive, codeSix;

    private EditText newPwdEdit, confirmPwdEdit;
    private Button confirmButton;

    private AccountRequest apiClient;
    /**
     * The host activity, cast in onAttach; used for toasts, popping back to the account screen and
     * allowing export.
     */
    private AccountView accountView;

    private String email;
    /**
     * Stays empty until a send reply arrives, so no entry can match before then: all six boxes
     * must be non-empty before they are compared.
     */
    private String verifyKey = "";

    private long lastResendTime = 0;
    /**
     * Set to 3 by each successful send reply and lowered by one on each wrong or late entry.
     */
    private int remainingTries = 0;
    /**
     * Set to 1 when the password form shows and to 0 when a fresh code restarts entry.
     */
    private int step;

    private PasswordChangePresenter presenter;
    /**
     * Taken from the fragment arguments; when it equals "export", a successful reset also allows
     * export.
     */
    private String type;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), and its super call reaches this
        // method too, so the cast here runs only on older versions, where this is the only attach
        // callback.
        if (Build.VERSION.SDK_INT < 23)
        {
            try
            {
                accountView = (AccountView)activity;
            }catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement AccountView");
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            accountView = (AccountView)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement AccountView");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_forget_pwd, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because the later steps use the views, apiClient and email it
        // sets up.
        initViews();
        showNoReceiveHint();
        bindListeners();
        sendResetCode();
    }

    private void initViews()
    {
        // The arguments must be set and carry "type"; submitHandler compares it on success.
        type = getArguments().getString("type");
        btnBack = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_layout_btn_back);

        enterCodeArea = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_lay_enter_code_area);
        setPwdArea = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_lay_set_pwd_area);
        loadingArea = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_loading_area);
        hintArea = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_lay_hint_area);
        hintAreaBg = (RelativeLayout)rootView.findViewById(R.id.forgot_pwd_lay_hint_area_bk);
        tryItText = (TextView)rootView.findViewById(R.id.forgot_pwd_text_area_two_try_it);
        hintText = (TextView)rootView.findViewById(R.id.forgot_pwd_lay_hint_area_text);

        codeOne = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_one);
        codeTwo = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_two);
        codeThree = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_three);
        codeFour = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_four);
        codeFive = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_five);
        codeSix = (EditText)rootView.findViewById(R.id.forgot_pwd_edittext_code_six);

        newPwdEdit = (EditText)rootView.findViewById(R.id.forgot_pwd_edit_set_pwd_pwd);
        confirmPwdEdit = (EditText)rootView.findViewById(R.id.forgot_pwd_edit_set_pwd_confirm_pwd);
        confirmButton = (Button)rootView.findViewById(R.id.forgot_pwd_btn_set_pwd_confirm);

        apiClient = new AccountRequest(getActivity());
        presenter = new PasswordChangePresenter(this, new TextProvider(getActivity()));

        // Falls back to "" when no email is stored, and that value is what both requests send.
        email = AppPrefs.getMyInfoEmail(getActivity(), "");
    }

    private void showNoReceiveHint()
    {
        String noReceive = getString(R.string.register_no_receive_two);
        String tryItStr = getString(R.string.register_no_receive_try);
        // Colours the two halves differently; Html.fromHtml turns the font tags into styled text.
        String hintStr = "<font color=#000000>%s</font> <font color=#FFB0C0>%s</font>";
        hintStr = String.format(hintStr, noReceive, tryItStr);
        tryItText.setText(Html.fromHtml(hintStr));

        // The screen always starts on code entry, with the password form hidden.
        enterCodeArea.setVisibility(View.VISIBLE);
        setPwdArea.setVisibility(View.GONE);
    }

    /**
     * Shared by all three click targets, so a tap on one also blocks the others for 500 ms.
     */
    private long lastClickTime = 0;
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Ignore repeated clicks within 500 ms
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500)
                return;

            lastClickTime = System.currentTimeMillis();
            switch (v.getId())
            {
                case R.id.forgot_pwd_layout_btn_back:
                    PeriodAlarms.hideKeyboard(getActivity());
                    getFragmentManager().popBackStack();
                    break;

                case R.id.forgot_pwd_btn_set_pwd_confirm:
                    // The presenter receives both fields; the network call itself lives in
                    // submitNewPassword.
                    presenter.changePassword(newPwdEdit.getText().toString(), confirmPwdEdit.getText().toString());
                    PeriodAlarms.hideKeyboard(getActivity());
                    break;

                case R.id.forgot_pwd_text_area_two_try_it:
                    // A new code may be requested only every two minutes
                    if (System.currentTimeMillis() - lastResendTime > 1000 * 120)
                    {
                        // lastResendTime starts at 0, so the first tap always passes, and only
                        // taps here update it.
                        lastResendTime = System.currentTimeMillis();
                        sendResetCode();
                    } else {
                        showHint(true, getString(R.string.wait_two_min_hint));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void bindListeners()
    {
        btnBack.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        tryItText.setOnClickListener(clickListener);

        // One watcher serves all six boxes; it ignores the changed text and rechecks every box.
        codeOne.addTextChangedListener(codeWatcher);
        codeTwo.addTextChangedListener(codeWatcher);
        codeThree.addTextChangedListener(codeWatcher);
        codeFour.addTextChangedListener(codeWatcher);
        codeFive.addTextChangedListener(codeWatcher);
        codeSix.addTextChangedListener(codeWatcher);
    }

    private void showSetPwdArea()
    {
        step = 1;
        enterCodeArea.setVisibility(View.GONE);
        setPwdArea.setVisibility(View.VISIBLE);
    }


    TextWatcher codeWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s){}
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        // Counts how many boxes are filled from the first without a gap and moves to the next one.
        // For example, with boxes one to three filled it calls focusCodeInput(4), which enables
        // and focuses box four and locks box three.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Move focus to the box after the filled ones; 7 means all six are filled
            if (!codeOne.getText().toString().equals("") && !codeTwo.getText().toString().equals("") &&
                    !codeThree.getText().toString().equals("") && !codeFour.getText().toString().equals("") &&
                    !codeFive.getText().toString().equals("") && !codeSix.getText().toString().equals(""))
            {
                focusCodeInput(7);
            }else if (!codeOne.getText().toString().equals("") && !codeTwo.getText().toString().equals("") &&
                    !codeThree.getText().toString().equals("") && !codeFour.getText().toString().equals("") &&
                    !codeFive.getText().toString().equals("")){
                focusCodeInput(6);
            }else if (!codeOne.getText().toString().equals("") && !codeTwo.getText().toString().equals("") &&
                    !codeThree.getText().toString().equals("") && !codeFour.getText().toString().equals(""))
            {
                focusCodeInput(5);
            }else if (!codeOne.getText().toString().equals("") && !codeTwo.getText().toString().equals("") &&
                    !codeThree.getText().toString().equals(""))
            {
                focusCodeInput(4);
            } else if (!codeOne.getText().toString().equals("") && !codeTwo.getText().toString().equals(""))
            {
                focusCodeInput(3);
            }else if (!codeOne.getText().toString().equals("")){
                focusCodeInput(2);
            }
        }
    };


    /**
     * Box one is cleared first, so each watcher call made during the clearing sees an empty first
     * box and matches no branch. Boxes two to six stay disabled until typing in box one opens box
     * two.
     */
    public void clearCodeInputs()
    {
        codeOne.setText("");
        codeTwo.setText("");
        codeThree.setText("");
        codeFour.setText("");
        codeFive.setText("");
        codeSix.setText("");

        codeOne.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
        codeTwo.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
        codeThree.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
        codeFour.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
        codeFive.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
        codeSix.setBackground(getActivity().getDrawable(R.drawable.register_input_select));

        focusCodeInput(1);
    }

    /**
     * Takes 1 to 7; for 2 to 6 it enables and focuses that box and disables the one before it, so
     * only one box accepts input at a time. 7 means all six are filled and runs the check.
     */
    public void focusCodeInput(int widget)
    {
        boolean last = false;
        switch (widget)
        {
            case 1:
                codeOne.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeOne.setEnabled(true);
                codeOne.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                inputMgr.showSoftInput(codeOne, 1);
                break;

            case 2:
                codeTwo.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeTwo.setEnabled(true);
                codeTwo.requestFocus();
                codeOne.setEnabled(false);
                codeOne.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));
                break;

            case 3:
                codeThree.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeThree.setEnabled(true);
                codeThree.requestFocus();
                codeTwo.setEnabled(false);
                codeTwo.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));
                break;

            case 4:
                codeFour.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeFour.setEnabled(true);
                codeFour.requestFocus();
                codeThree.setEnabled(false);
                codeThree.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));
                break;

            case 5:
                codeFive.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeFive.setEnabled(true);
                codeFive.requestFocus();
                codeFour.setEnabled(false);
                codeFour.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));
                break;

            case 6:
                codeSix.setBackground(getActivity().getDrawable(R.drawable.register_input_select));
                codeSix.setEnabled(true);
                codeSix.requestFocus();
                codeFive.setEnabled(false);
                codeFive.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));
                break;

            // Box six is locked here and not in a case, because the check below needs it disabled
            // either way.
            case 7:
                last = true;
                break;
        }

        if (last)
        {
            codeSix.clearFocus();
            codeSix.setEnabled(false);
            codeSix.setBackground(getActivity().getDrawable(R.drawable.register_code_input_has_code_enable));

            String enter = codeOne.getText().toString() +
                    codeTwo.getText().toString() +
                    codeThree.getText().toString() +
                    codeFour.getText().toString() +
                    codeFive.getText().toString() +
                    codeSix.getText().toString();

            // The count moves like this after a send: wrong entries at 3 and 2 show the error hint
            // and leave 1; a wrong entry at 1 shows the timeout hint and leaves 0. After that even
            // the correct code fails this test, and only a new send reply sets the count back to
            // 3.
            if (verifyKey.equals(enter) && remainingTries >= 1)
            {
                PeriodAlarms.hideKeyboard(getActivity());
                showSetPwdArea();
            }else{
                int resId;
                if (remainingTries <= 1)
                {
                    resId = R.string.code_time_out_hint;
                }else{
                    resId = R.string.code_error_hint;
                }
                // The count can go below zero; every later entry just keeps showing the timeout
                // hint.
                remainingTries--;

                showHint(true, getString(resId));
                // Clearing returns focus to box one so the user can type again.
                clearCodeInputs();
            }
        }
    }

    /**
     * Clears the box before the last enabled one and moves focus back to it. For example, with box
     * four enabled, delete empties box three, refocuses it and disables box four. The KeyEvent
     * argument is not read.
     */
    public void handleKeyDelete(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            // The enabled box is the first empty one, so delete removes the last typed digit
            // rather than the box with focus. When box one is the only enabled box, nothing
            // happens.
            if (codeSix.isEnabled())
            {
                codeFive.setText("");
                focusCodeInput(5);
                codeSix.setEnabled(false);
            } else if (codeFive.isEnabled()){
                codeFour.setText("");
                focusCodeInput(4);
                codeFive.setEnabled(false);
            } else if (codeFour.isEnabled()){
                codeThree.setText("");
                focusCodeInput(3);
                codeFour.setEnabled(false);
            } else if (codeThree.isEnabled()){
                codeTwo.setText("");
                focusCodeInput(2);
                codeThree.setEnabled(false);
            } else if (codeTwo.isEnabled()){
                codeOne.setText("");
                focusCodeInput(1);
                codeTwo.setEnabled(false);
            }
        }
    }

    @Override
    public void submitNewPassword(String password)
    {
        // Blocks a second reset request until submitHandler clears the flag.
        if (!submitting)
        {
            loadingArea.setVisibility(View.VISIBLE);
            submitting = true;
            apiClient.resetPassword(submitHandler, email, password);
        }
    }

    /**
     * Only one hint shows at a time; hints that arrive while it is visible are dropped, not
     * queued.
     */
    private boolean hintShowing = false;
    private Handler hintHandler = new Handler();
    /**
     * Plays the shrink animation and hides the banner, then clears hintShowing so a new hint can
     * appear.
     */
    Runnable hideHintTask = new Runnable()
    {
        @Override
        public void run()
        {
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.register_hint_sizeout);
            hintArea.startAnimation(a);
            hintArea.setVisibility(View.INVISIBLE);
            hintShowing = false;
        }
    };

    @Override
    public void showHint(boolean error, String hint)
    {
        if (!hintShowing)
        {
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.register_hint_sizein);
            hintArea.setVisibility(View.VISIBLE);
            hintText.setText(hint);
            if (!error)
            {
                hintAreaBg.setBackgroundColor(Color.WHITE);
                hintText.setTextColor(Color.BLACK);
            }else{
                hintAreaBg.setBackgroundColor(getResources().getColor(R.color.lh_register_error_red));
                hintText.setTextColor(Color.WHITE);
            }
            hintShowing = true;
            hintArea.startAnimation(a);

            // The banner hides itself 3 seconds after it appears.
            hintHandler.postDelayed(hideHintTask, 3000);
        }
    }

    private boolean sendingCode = false;
    private boolean submitting = false;
    public void sendResetCode()
    {
        // The loading area is shown before either check; on a duplicate call, the reply still
        // pending hides it.
        loadingArea.setVisibility(View.VISIBLE);
        if (AppHelper.isNetworkAvailable(getActivity()))
        {
            if (!sendingCode)
            {
                sendingCode = true;
                apiClient.sendVerificationMail(sendCodeHandler, email, RequestDispatcher.RequestType.reset_pw, AppHelper.getLanguage());
            }
        } else {
            // Without a network the screen closes at once, and nothing is requested.
            getFragmentManager().popBackStack();
            accountView.showToast(getString(R.string.network_error_hint));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops a pending hide task from running after the fragment is destroyed.
        hintHandler.removeCallbacks(hideHintTask);
    }

    /**
     * Called by each successful send reply, so a resent code reopens entry at box one.
     */
    public void restartCodeEntry()
    {
        focusCodeInput(1);
        step = 0;
    }

    private Handler sendCodeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The loading area and the flag are reset before the isAdded check, so they are
            // cleared even when the fragment has gone.
            loadingArea.setVisibility(View.GONE);
            sendingCode = false;
            if (!isAdded()) return; // the screen was left before the reply
            switch (msg.what)
            {
                // For these failure codes the screen closes with a server-failure toast.
                case -4:
                case -3:
                case -1:
                    accountView.showToast(getString(R.string.server_fail_hint));
                    getFragmentManager().popBackStack();

                    break;

                case 0:
                    try
                    {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // The reply body must be JSON carrying "key", the code the entry is
                        // compared against.
                        verifyKey = json.getString("key");
                        remainingTries = 3;

                        String hintStr = getString(R.string.register_send_code) + " " + email;
                        showHint(false, hintStr);
                        restartCodeEntry();

                    } catch (JSONException e)
                    {
                        // On a parse failure, verifyKey and remainingTries keep their old values
                        // and entry is not restarted.
                        e.printStackTrace();
                    }
                    break;

                // -5 closes the screen with the two-minute wait message.
                case -5:
                    accountView.showToast(getString(R.string.wait_two_min_hint));
                    getFragmentManager().popBackStack();
                    break;

                default:
                    break;
            }
        }
    };

    private Handler submitHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The flag is cleared first, so a later confirm can submit again even after a failure.
            submitting = false;
            loadingArea.setVisibility(View.GONE);
            if (!isAdded()) return; // the screen was left before the reply
            switch (msg.what)
            {
                case 0:
                    // On success the screen returns to the account screen, allows export when type
                    // is "export", and shows a success toast.
                    accountView.popToAccountScreen();
                    if(type.equals("export"))
                        accountView.setExportAllowed(true);
                    accountView.showToast(getString(R.string.setting_account_update_success));
                    break;

                // Failures leave the password form open with an error hint so the user can retry.
                case -4:
                case -3:
                case -2:
                case -1:
                    showHint(true, getString(R.string.server_fail_hint));
                    break;

            }
        }
    };

}
