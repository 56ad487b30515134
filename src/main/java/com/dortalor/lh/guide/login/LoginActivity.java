/*
 * Drives a sign-in screen with two paths: email plus password login, and a forgotten-password path
 * that mails a six-digit code, checks it on the device, then sets a new password and signs in with
 * it. Next clicks go through LoginPresenter, which is handed this activity as its listener, and
 * the listener callbacks start RequestDispatcher calls whose results arrive on the Handler fields.
 * Each handler starts the next request in the chain. Both paths first validate the username
 * through emailCheckHandler, which uploads any cached logout report before going on; a successful
 * login ends in loginResultHandler, which opens MainActivity or NewGuildActivity. Shared flags
 * decide what Back and Next do, and they block clicks while a request is pending.
 */
package com.dortalor.lh.guide.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.api.RequestDispatcher;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.NewGuildActivity;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.presenter.LoginPresenter;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.PeriodAlarms;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BasicActivity implements LoginStepListener {

    private RelativeLayout btnBack, btnNext, btnForgetPasswd, btnJumpRegister;
    private RelativeLayout hintArea, tryAgainArea, emailStage, codeStage, loadingArea;
    private TextView hintText,titleText,nextButtonText, tryItText, passwdLimitText;
    private ProgressBar loadingProgress;
    private View loadingLine;
    private EditText emailInput, passwdInput;
    private EditText codeOne, codeTwo, codeThree, codeFour, codeFive, codeSix;
    /**
     * isForgetMode selects the reset path, inCodeStage is set while the six code boxes show, and
     * inSetPasswordStage is set once the code matched. fromSetting comes from the launching
     * intent's "setting" extra and changes where leaving and registering go.
     */
    private boolean isForgetMode = false, inCodeStage = false, inSetPasswordStage = false, fromSetting = false;
    /**
     * Start of the double-press window used by onBackPressed.
     */
    private long lastBackPressTime;
    private RequestDispatcher loginApi = new RequestDispatcher();
    /**
     * expectedCode is the "key" returned with the mailed code and is compared with the typed boxes
     * on the device. account is the email captured when a validation or send succeeds, and it is
     * reused for resend, reset and login.
     */
    private String expectedCode ="", account ="";
    /**
     * Set to 3 by each successful send and lowered on each wrong entry; a matching code is only
     * accepted while it is at least 1.
     */
    private int codeRetries = 0;
    /**
     * Time of the last resend; the starting 0 lets the first resend through at once.
     */
    private long lastTryAgainTime = 0;
    /**
     * resendingCode keeps sendCodeHandler in the current code stage. passwordLogin tells
     * emailCheckHandler to log in rather than mail a code. The three busy flags make clickListener
     * ignore every click while their request is pending.
     */
    private boolean resendingCode = false, passwordLogin = false, requestBusy = false, passwordRequestBusy = false,
            emailRequestBusy = false;
    private LoginPresenter loginPresenter;
    private TextProvider textProvider;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        textProvider = new TextProvider(this);
        loginPresenter = new LoginPresenter(this, textProvider);
        // Order matters: bindViews sets context and the views that resetViewState, bindListeners
        // and initSdk then use.
        bindViews();
        resetViewState();
        bindListeners();
        initSdk();
    }

    private void initSdk(){
        AppHelper.initDeviceInfo(context);
    }

    private void bindViews(){
        // Slide-in entry; finish plays the matching slide-out.
        overridePendingTransition(R.anim.page_slide_right_in, R.anim.page_do_nothing);
        // The launching intent must carry extras, since getExtras is dereferenced directly; a
        // missing "setting" key reads as false.
        fromSetting = getIntent().getExtras().getBoolean("setting");
        context = textProvider.getContext();
        btnBack = (RelativeLayout) findViewById(R.id.login_main_layout_btn_back);
        btnNext = (RelativeLayout) findViewById(R.id.login_main_layout_btn_next);
        btnForgetPasswd = (RelativeLayout) findViewById(R.id.login_main_lay_btn_forget_passwd);
        btnJumpRegister = (RelativeLayout) findViewById(R.id.login_main_lay_btn_jump_register);
        hintArea = (RelativeLayout) findViewById(R.id.login_main_lay_hint_area);
        tryAgainArea = (RelativeLayout) findViewById(R.id.login_main_layout_try_again_area);
        emailStage = (RelativeLayout) findViewById(R.id.login_main_lay_stage_main_email);
        codeStage = (RelativeLayout) findViewById(R.id.login_main_lay_stage_area_main_special_code);
        hintText = (TextView) findViewById(R.id.login_main_lay_hint_area_text);
        titleText = (TextView) findViewById(R.id.login_main_text_title);
        nextButtonText = (TextView) findViewById(R.id.login_main_layout_btn_next_inner_text);
        passwdLimitText = findViewById(R.id.login_main_text_set_passwd_limit);
        tryItText = (TextView) findViewById(R.id.login_main_text_area_two_try_it);
        emailInput = (EditText) findViewById(R.id.login_main_edit_email);
        passwdInput = (EditText) findViewById(R.id.login_main_edit_passwd);
        codeOne = (EditText) findViewById(R.id.login_main_edittext_code_one);
        codeTwo = (EditText) findViewById(R.id.login_main_edittext_code_two);
        codeThree = (EditText) findViewById(R.id.login_main_edittext_code_three);
        codeFour = (EditText) findViewById(R.id.login_main_edittext_code_four);
        codeFive = (EditText) findViewById(R.id.login_main_edittext_code_five);
        codeSix = (EditText) findViewById(R.id.login_main_edittext_code_six);
        loadingProgress = findViewById(R.id.login_main_loading_progress);
        loadingLine = findViewById(R.id.login_main_loading_line);
        loadingArea = findViewById(R.id.login_main_lay_loading_area);
    }

    private void resetViewState(){
        loadingProgress.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        // isForgetMode is false on first run, so the screen opens in login mode.
        setForgetMode(isForgetMode);
        expectedCode = "";
        account = "";
        codeRetries = 0;
        lastTryAgainTime = 0;
        String tryItStr = "<font color=#ffffff>" + getString(R.string.register_no_receive_two) + "</font> " +
                "<font color=#FFB0C0>"+getString(R.string.register_no_receive_try)+"</font>";
        tryItText.setText(Html.fromHtml(tryItStr));
        // Next stays disabled and dimmed until emailWatcher sees text in the email field.
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);
    }

    private void bindListeners(){
        btnBack.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        btnForgetPasswd.setOnClickListener(clickListener);
        btnJumpRegister.setOnClickListener(clickListener);
        tryItText.setOnClickListener(clickListener);
        emailInput.setOnFocusChangeListener(focusListener);
        emailInput.addTextChangedListener(emailWatcher);
        titleText.setOnClickListener(emptyClickListener);
        codeOne.addTextChangedListener(codeWatcher);
        codeTwo.addTextChangedListener(codeWatcher);
        codeThree.addTextChangedListener(codeWatcher);
        codeFour.addTextChangedListener(codeWatcher);
        codeFive.addTextChangedListener(codeWatcher);
        codeSix.addTextChangedListener(codeWatcher);
    }

    @Override
    public void showHint(boolean isError, String hint) {
        // Only one hint shows at a time: while hintShowing is set, new hints are dropped, not
        // queued, until hideHintTask runs 3 seconds later.
        if(!hintShowing){
            Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizein);
            hintArea.setVisibility(View.VISIBLE);
            hintText.setText(hint);
            if(!isError){
                hintArea.setBackgroundColor(0xFFFFFFFF);
                hintText.setTextColor(0xFF000000);
            }else{
                hintArea.setBackgroundColor(getResources().getColor(R.color.lh_register_error_red));
                hintText.setTextColor(0xFFFFFFFF);
            }
            hintShowing = true;
            hintArea.startAnimation(slideIn);
            // A Handler made this way binds to the calling thread's Looper, so callers must be on
            // the UI thread for the hide to run there.
            Handler delayToHide = new Handler();
            delayToHide.postDelayed(hideHintTask, 3 * 1000);
        }
    }

    public void setForgetMode(boolean forget){
        // Clearing the email field fires emailWatcher, which disables Next again, so each mode
        // switch starts with an empty, disabled form.
        emailInput.setText("");
        passwdInput.setText("");
        emailStage.setVisibility(View.VISIBLE);
        // Forget mode hides the password field and the register and forgot links, since only the
        // email is sent.
        if(forget){
            btnForgetPasswd.setVisibility(View.INVISIBLE);
            btnJumpRegister.setVisibility(View.INVISIBLE);
            passwdInput.setVisibility(View.INVISIBLE);
            nextButtonText.setText(getString(R.string.login_send));
            titleText.setText(getString(R.string.login_reset_passwd));
        }else{
            btnForgetPasswd.setVisibility(View.VISIBLE);
            btnJumpRegister.setVisibility(View.VISIBLE);
            passwdInput.setVisibility(View.VISIBLE);
            nextButtonText.setText(getString(R.string.common_next));
            titleText.setText(getString(R.string.login_title));
        }
        btnNext.setVisibility(View.VISIBLE);
        isForgetMode = forget;
    }

    // Index 1-6 focuses that code box; 7 means all six boxes are filled and the code is checked.
    public void focusCodeInput(int focusIndex){
        boolean focusValid = false;
        // Cases 1 to 6 highlight and enable box n and lock box n-1 with the filled style; only
        // case 1 also asks for the soft keyboard. For example, typing the third digit makes
        // codeWatcher call this with 4, which locks codeThree and moves focus to codeFour.
        switch (focusIndex){
            case 1:
                codeOne.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeOne.setEnabled(true);
                codeOne.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(codeOne, InputMethodManager.SHOW_IMPLICIT);
                break;
            case 2:
                codeTwo.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeTwo.setEnabled(true);
                codeTwo.requestFocus();
                codeOne.setEnabled(false);
                codeOne.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
                break;
            case 3:
                codeThree.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeThree.setEnabled(true);
                codeThree.requestFocus();
                codeTwo.setEnabled(false);
                codeTwo.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
                break;
            case 4:
                codeFour.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeFour.setEnabled(true);
                codeFour.requestFocus();
                codeThree.setEnabled(false);
                codeThree.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
                break;
            case 5:
                codeFive.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeFive.setEnabled(true);
                codeFive.requestFocus();
                codeFour.setEnabled(false);
                codeFour.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
                break;
            case 6:
                codeSix.setBackground(context.getDrawable(R.drawable.register_input_select));
                codeSix.setEnabled(true);
                codeSix.requestFocus();
                codeFive.setEnabled(false);
                codeFive.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
                break;
            case 7:
                focusValid = true;
                break;
            default:
                focusValid = false;
        }

        // Only the full-code case reaches here. codeSix is locked, and the check runs just while
        // inCodeStage is set, so calls made after leaving the stage do nothing more.
        if(focusValid){
            codeSix.clearFocus();
            codeSix.setEnabled(false);
            codeSix.setBackground(context.getDrawable(R.drawable.register_code_input_has_code_enable));
            if(inCodeStage){
                String result = codeOne.getText().toString()+codeTwo.getText().toString()+codeThree.getText().toString()+
                        codeFour.getText().toString()+codeFive.getText().toString()+codeSix.getText().toString();
                // Worked case: a send sets codeRetries to 3. Wrong entries show the error hint at
                // 3 and 2, then the time-out hint at 1, leaving 0. After that even the right code
                // fails the >= 1 test and gets the time-out hint until a resend sets 3 again.
                if(expectedCode.equals(result) && codeRetries>=1){
                    showSetPasswordStage();
                    PeriodAlarms.hideKeyboard(context);
                }else{
                    int hintId;
                    if(codeRetries<=1){
                        hintId = R.string.code_time_out_hint;
                    }else{
                        hintId = R.string.code_error_hint;
                    }
                    codeRetries--;
                    showHint(true, getString(hintId));
                    // Clearing empties every box and refocuses box one for another try.
                    clearCodeInputs();
                }
            }
        }
    }

    /**
     * Any pending request turns every click on this listener into a no-op, so a second tap can't
     * start a duplicate request chain.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(requestBusy||passwordRequestBusy||emailRequestBusy){
                return;
            }
            Intent intent = new Intent();
            switch (v.getId()){
                case R.id.login_main_layout_btn_back:
                    if(emailRequestBusy||requestBusy)
                        return;
                    // Back unwinds one level: code stage to the reset email form, reset form to
                    // login, login to leaving the screen.
                    if(inCodeStage){
                        exitCodeStage();
                    }else if(isForgetMode){
                        setForgetMode(false);
                    }else{
                        leaveLogin();
                    }
                    break;
                case R.id.login_main_layout_btn_next:
                    // Network is checked before the presenter sees input, and mode and stage pick
                    // which check runs. In the set-password stage the email field holds the new
                    // password and the password field its confirmation.
                    if(AppHelper.isNetworkAvailable(context)) {
                        if (!isForgetMode) {
                            loginPresenter.checkLogin(emailInput.getText().toString(), passwdInput.getText().toString());
                        } else {
                            if (inSetPasswordStage) {
                                loginPresenter.checkPasswordConfirm(emailInput.getText().toString(), passwdInput.getText().toString());
                            } else
                                loginPresenter.checkEmail(emailInput.getText().toString());
                        }
                    }else{
                        showHint(true, getString(R.string.network_error_hint));
                    }
                    break;
                case R.id.login_main_lay_btn_forget_passwd:
                    setForgetMode(true);
                    return;
                case R.id.login_main_lay_btn_jump_register:
                    intent.setClass(context, RegisterActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("setting", fromSetting);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    return;
                case R.id.login_main_text_area_two_try_it:
                    // Resends are spaced at least 2 * 60 * 1000 = 120000 ms apart; while
                    // lastTryAgainTime is still 0, the first tap always passes.
                    if((System.currentTimeMillis() - lastTryAgainTime)>2*60*1000){
                            lastTryAgainTime = System.currentTimeMillis();
                            loadingArea.setVisibility(View.VISIBLE);
                            // Makes sendCodeHandler keep the current code stage and only show a
                            // hint, while it still stores the new key and resets codeRetries to 3.
                            resendingCode = true;
                            loginApi.sendVerificationMail(context, sendCodeHandler, account
                                    , RequestDispatcher.RequestType.reset_pw, AppHelper.getLanguage());
                    }else{
                        showHint(true, getString(R.string.wait_two_min_hint));
                    }
                    Log.d("TimeTagCheck", (System.currentTimeMillis()-lastTryAgainTime)+"");
                    return;
                default:
                    return;
            }
            // Only Back and Next fall through to here; the other cases return, so the keyboard
            // stays as it was.
            PeriodAlarms.hideKeyboard(context);
        }
    };

    /**
     * Attached only to the email field; it recolors the line under it pink on focus and gray
     * otherwise.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus){
                loadingLine.setBackgroundColor(getResources().getColor(R.color.lh_register_pink));
            }else{
                loadingLine.setBackgroundColor(getResources().getColor(R.color.lh_register_text_gray));
            }
        }
    };

    private boolean hintShowing = false;

    /**
     * Posted by showHint; clearing hintShowing lets the next hint through.
     */
    Runnable hideHintTask = new Runnable() {
        @Override
        public void run() {
            Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.register_hint_sizeout);
            hintArea.startAnimation(slideOut);
            hintArea.setVisibility(View.INVISIBLE);
            hintShowing = false;
        }
    };

    /**
     * Last step of a login, reached from passwordLoginHandler with the user config response in
     * msg.obj.
     */
    private Handler loginResultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            loadingProgress.setVisibility(View.INVISIBLE);
            if(msg.what != 0){
                showHint(true, getString(R.string.server_fail_hint));
                Log.d("LH_API_STATUS", String.valueOf(msg.what));
                return;
            }
            // Email and logged-in status are saved before the user info is checked, so they are
            // stored on both outcomes.
            AppPrefs.setMyInfoEmail(context, account);
            AppPrefs.setUserBasicLoginStatus(context,true);
            Intent intent = new Intent();
            boolean isUserInfoReady = loginPresenter.saveUserInfo(msg.obj);
            // A ready profile goes to the main screen and, unless the screen was opened from
            // settings, also closes the static NewGuildActivity instance; otherwise local data is
            // reset and NewGuildActivity opens.
            if(isUserInfoReady){
                PeriodAlarms.resetAlarms(context);
                intent.setClass(context, MainActivity.class);
                if(!fromSetting&&NewGuildActivity.activity!=null) {
                    NewGuildActivity.activity.finish();
                }
                finish();
            }else{
                PeriodAlarms.resetData(context);
                intent.setClass(context, NewGuildActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    /**
     * Continues the chain after the cached report upload, whatever its result, with the same
     * branch emailCheckHandler would have taken.
     */
    private Handler reportUpdateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d("api_update_old_Report", String.valueOf(msg.what));
            if(msg.what == 0) // a failed upload stays cached for the next login
                AppPrefs.setLogoutReportCache(context, "");
            // passwordLogin picks either the login or the code mail; it is cleared after either
            // one, so a later reset flow mails a code.
            if(passwordLogin)
            loginApi.sendRegisterOrLogin(context, passwordLoginHandler, account, passwdInput.getText().toString());
            else
            loginApi.sendVerificationMail(context, sendCodeHandler, account, RequestDispatcher.RequestType.reset_pw, AppHelper.getLanguage());
            passwordLogin = false;
        }
    };

    /**
     * Username check result shared by both flows. account is taken from the email field at this
     * moment, so every later step uses that value.
     */
    private Handler emailCheckHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            emailRequestBusy = false;
            account = emailInput.getText().toString();
            // 0 continues, -1 reports that the account doesn't exist, and any other code is shown
            // as a server failure.
            switch (msg.what){
                case 0:
                    // A cached report from a previous logout is uploaded before continuing
                    if(!AppPrefs.getLogoutReportCache(context, "").equals("")) {
                        try{
                            // The cache is JSON with accessToken, reportInsert and reportDelete
                            // strings; reportUpdateHandler resumes the flow once the upload
                            // answers.
                            JSONObject json = new JSONObject(AppPrefs.getLogoutReportCache(context, ""));
                            loginApi.sendTestReports(context, reportUpdateHandler, json.getString("accessToken")
                                    , json.getString("reportInsert"), json.getString("reportDelete"));
                            }catch(JSONException e){
                                e.printStackTrace();
                                // A malformed cache can't be sent: it is cleared and the request goes on.
                                AppPrefs.setLogoutReportCache(context, "");
                                reportUpdateHandler.sendEmptyMessage(-4);
                            }
                        }else {
                        if(passwordLogin)
                            loginApi.sendRegisterOrLogin(context, passwordLoginHandler, account, passwdInput.getText().toString());
                        else
                            loginApi.sendVerificationMail(context, sendCodeHandler, account, RequestDispatcher.RequestType.reset_pw, AppHelper.getLanguage());
                        passwordLogin = false;
                    }
                    break;
                case -1:
                    // Failures reset requestBusy and passwordLogin so the next tap can start over;
                    // emailRequestBusy was already cleared above.
                    requestBusy = false;
                    passwordLogin = false;
                    loadingProgress.setVisibility(View.INVISIBLE);
                    showHint(true, getString(R.string.email_not_exist_hint));
                    break;
                default:
                    requestBusy = false;
                    passwordLogin = false;
                    loadingProgress.setVisibility(View.INVISIBLE);
                    showHint(true, getString(R.string.server_fail_hint));
            }
        }
    };

    /**
     * Handles the login response in both flows: it comes from emailCheckHandler for a normal login
     * and from resetPasswordHandler after a new password is set.
     */
    private Handler passwordLoginHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Both busy flags clear on every outcome, including success, while the user config
            // request is still running.
            passwordRequestBusy = false;
            requestBusy = false;
            switch (msg.what){
                case -1:
                    loadingProgress.setVisibility(View.INVISIBLE);
                    showHint(true, getString(R.string.account_or_passwd_error_hint));
                    break;
                case 0:
                    try{
                        // Local data is reset before the new tokens are stored. A parse failure
                        // only prints the trace, and the config request below still goes out with
                        // whatever token is stored, or "" if none.
                        PeriodAlarms.resetData(context);
                        JSONObject json = new JSONObject(msg.obj.toString());
                        AppPrefs.setAccessToken(context, json.get("accessToken").toString());
                        AppPrefs.setRefreshToken(context, json.get("refresh_token").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loginApi.sendGetUserConf(context, loginResultHandler, AppPrefs.getAccessToken(context, ""));
                    break;
                default:
                    loadingProgress.setVisibility(View.INVISIBLE);
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    /**
     * Handles a code mail, first or resend. Codes other than 0, -1, -3, -4 and -5 only hide the
     * loading views.
     */
    private Handler sendCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            loadingProgress.setVisibility(View.INVISIBLE);
            loadingArea.setVisibility(View.INVISIBLE);
            switch (msg.what){
                case 0:
                                try{
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // The returned key becomes the code the boxes are matched against, and
                        // three tries are granted.
                        expectedCode = json.getString("key");
                        codeRetries = 3;
                        // On a first send the account is taken from the email field and the code
                        // stage opens; on a resend the stage stays and only a hint shows.
                        if(!resendingCode){
                            account = emailInput.getText().toString();
                            showCodeStage();
                        }else {
                            showHint(false,getString(R.string.register_send_code)+" "+account);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                case -3:
                case -5:
                    showHint(true, getString(R.string.wait_two_min_hint));
                    break;
                case -4:
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    /**
     * Success logs in at once with account and the new password, so passwordRequestBusy stays set
     * until passwordLoginHandler clears it. Codes outside 0 to -4 change nothing.
     */
    private Handler resetPasswordHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    loginApi.sendRegisterOrLogin(context, passwordLoginHandler, account, passwdInput.getText().toString());
                    break;
                case -1:
                case -2:
                case -3:
                case -4:
                    passwordRequestBusy = false;
                    loadingProgress.setVisibility(View.INVISIBLE);
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    /**
     * Set on the title so that taps on it are taken by this listener and do nothing.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Leaves the code boxes and returns to the reset email form; setForgetMode(true) clears the
     * inputs, so the email must be typed again.
     */
    public void exitCodeStage(){
        inCodeStage = false;
        resendingCode = false;
        codeStage.setVisibility(View.INVISIBLE);
        tryAgainArea.setVisibility(View.INVISIBLE);
        setForgetMode(true);
    }

    /**
     * When opened from settings, leaving returns to NewGuildActivity; otherwise the screen just
     * closes.
     */
    public void leaveLogin(){
        Intent intent = new Intent();
        if(fromSetting) {
            intent.setClass(context, NewGuildActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Hides the email form and Next, because the boxes submit themselves when full, and focuses
     * box one with the keyboard up.
     */
    public void showCodeStage(){
        showHint(false,getString(R.string.register_send_code)+" "+emailInput.getText().toString());
        emailStage.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        codeStage.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.register_code));
        btnForgetPasswd.setVisibility(View.INVISIBLE);
        passwdInput.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        tryAgainArea.setVisibility(View.VISIBLE);
        // Must be set before focusing, since focusCodeInput only checks codes while inCodeStage
        // holds.
        inCodeStage = true;
        focusCodeInput(1);
    }

    /**
     * Reuses the email form for the new password: the email field becomes a masked password field
     * and the password field its confirmation, while account keeps the email. Back is hidden, so
     * this stage can't be unwound with the on-screen button.
     */
    public void showSetPasswordStage(){
        btnBack.setVisibility(View.INVISIBLE);
        codeStage.setVisibility(View.INVISIBLE);
        inCodeStage = false;
        inSetPasswordStage = true;
        titleText.setText(getString(R.string.register_set_password));
        emailInput.setText("");
        emailInput.clearFocus();
        emailInput.setHint(getString(R.string.common_password));
        // The password variation only takes effect when combined with a class such as
        // TYPE_CLASS_TEXT.
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        passwdInput.setText("");
        passwdInput.setHint(getString(R.string.register_confirm_password));
        btnNext.setVisibility(View.VISIBLE);
        nextButtonText.setText(getString(R.string.common_next));
        passwdInput.setVisibility(View.VISIBLE);
        emailStage.setVisibility(View.VISIBLE);
        tryAgainArea.setVisibility(View.INVISIBLE);
        passwdLimitText.setVisibility(View.VISIBLE);
    }

    TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Enables Next only when this field is non-empty, and whitespace counts as text. In
            // the set-password stage this same field holds the new password, so it also governs
            // Next there.
            if(charSequence.toString().equals("")){
                btnNext.setEnabled(false);
                btnNext.setAlpha(0.5f);
            }else{
                btnNext.setEnabled(true);
                btnNext.setAlpha(1.0f);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Counts the filled boxes from the first one and moves focus to the next. For example,
            // boxes one to three filled calls focusCodeInput(4), and all six filled calls 7, which
            // runs the check. With box one empty, nothing happens.
            if(!codeOne.getText().toString().equals("")&&!codeTwo.getText().toString().equals("")&&
                    !codeThree.getText().toString().equals("")&&!codeFour.getText().toString().equals("")&&
                    !codeFive.getText().toString().equals("")&&!codeSix.getText().toString().equals("")){
                focusCodeInput(7);
            }else
                if(!codeOne.getText().toString().equals("")&&!codeTwo.getText().toString().equals("")&&
                        !codeThree.getText().toString().equals("")&&!codeFour.getText().toString().equals("")&&
                        !codeFive.getText().toString().equals("")){
                    focusCodeInput(6);
                }else if(!codeOne.getText().toString().equals("")&&!codeTwo.getText().toString().equals("")&&
                        !codeThree.getText().toString().equals("")&&!codeFour.getText().toString().equals("")){
                    focusCodeInput(5);
                }else if(!codeOne.getText().toString().equals("")&&!codeTwo.getText().toString().equals("")
                        &&!codeThree.getText().toString().equals("")){
                    focusCodeInput(4);
                }else if(!codeOne.getText().toString().equals("")&&!codeTwo.getText().toString().equals("")){
                    focusCodeInput(3);
                }else if(!codeOne.getText().toString().equals("")){
                    focusCodeInput(2);
                }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Each setText("") fires codeWatcher; box one is emptied first, so those calls do nothing, and
     * the final focusCodeInput(1) restores the starting state.
     */
    public void clearCodeInputs(){
        codeOne.setText("");
        codeTwo.setText("");
        codeThree.setText("");
        codeFour.setText("");
        codeFive.setText("");
        codeSix.setText("");
        codeOne.setBackground(context.getDrawable(R.drawable.register_input_select));
        codeTwo.setBackground(context.getDrawable(R.drawable.register_input_select));
        codeThree.setBackground(context.getDrawable(R.drawable.register_input_select));
        codeFour.setBackground(context.getDrawable(R.drawable.register_input_select));
        codeFive.setBackground(context.getDrawable(R.drawable.register_input_select));
        codeSix.setBackground(context.getDrawable(R.drawable.register_input_select));
        focusCodeInput(1);
    }

    @Override
    public void onLoginInputValid(){
        // Starts the login chain: passwordLogin routes emailCheckHandler to the login request, and
        // requestBusy blocks clicks until a handler clears it.
        requestBusy = true;
        loadingProgress.setVisibility(View.VISIBLE);
        passwordLogin = true;
        loginApi.sendValidateUsername(context, emailInput.getText().toString(), emailCheckHandler);
    }

    @Override
    public void onNewPasswordValid() {
        // Guarded by passwordRequestBusy so a repeated callback sends only one reset; the new
        // password is read from the confirmation field.
        if(!passwordRequestBusy) {
            loadingProgress.setVisibility(View.VISIBLE);
            passwordRequestBusy = true;
            loginApi.sendResetPassword(context, resetPasswordHandler, account, passwdInput.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // A second Back within 2000 ms leaves and also closes the static NewGuildActivity
        // instance; a single press only shows a toast and starts the window.
        if(lastBackPressTime+2000>System.currentTimeMillis()){
            if(NewGuildActivity.activity!=null)
              NewGuildActivity.activity.finish();
            super.onBackPressed();
        }else{
            Toast.makeText(getBaseContext(),getString(R.string.leave_back_hint),Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void finish() {
        // Every exit plays the slide-out paired with the entry animation set in bindViews.
        super.finish();
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete key steps back to the previous code box
        if(keyCode == 67){
            // Checks from the last box down and acts on the highest enabled one, clearing the box
            // before it and moving focus back. For example, with codeSix enabled, codeFive is
            // cleared, focus returns to it and codeSix is locked.
            if(codeSix.isEnabled()){
                codeFive.setText("");
                focusCodeInput(5);
                codeSix.setEnabled(false);
            }else
            if(codeFive.isEnabled()){
                codeFour.setText("");
                focusCodeInput(4);
                codeFive.setEnabled(false);
            }else
            if(codeFour.isEnabled()){
                codeThree.setText("");
                focusCodeInput(3);
                codeFour.setEnabled(false);
            }else
            if(codeThree.isEnabled()){
                codeTwo.setText("");
                focusCodeInput(2);
                codeThree.setEnabled(false);
            }else
            if(codeTwo.isEnabled()){
                codeOne.setText("");
                focusCodeInput(1);
                codeTwo.setEnabled(false);
            }
        }
        // Always passes the key on, so default handling still runs after the box change.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEmailValid(){
        // Starts the reset chain. passwordLogin stays false, so emailCheckHandler follows with the
        // code mail, and emailRequestBusy blocks clicks and repeat calls until the check answers.
        if(!emailRequestBusy) {
            emailRequestBusy = true;
            loadingProgress.setVisibility(View.VISIBLE);
            loginApi.sendValidateUsername(context, emailInput.getText().toString(), emailCheckHandler);
        }
    }
}
