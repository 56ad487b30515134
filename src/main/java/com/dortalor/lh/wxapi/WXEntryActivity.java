/*
 * Finishes a WeChat sign-in: the WeChat SDK delivers the auth result to this activity, which
 * checks its state token, trades the code on the server for the user's WeChat identity, and then
 * registers or logs the user in. Each background call on apiRunner posts a status code in
 * msg.what, where 0 means success, and a payload in msg.obj to a WeakHandler, and that handler
 * starts the next call or ends the flow by opening another screen. openId and nickname are shared
 * between handlers: wxInfoHandler fills them and the final handlers save them in AppPrefs.
 */
package com.dortalor.lh.wxapi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortalor.api.ApiThreadRunner;
import com.dortalor.util.ClickHandler;
import com.dortalor.util.AppHelper;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.WeakHandler;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.login.LoginStepListener;
import com.dortalor.lh.guide.welcome.ScrollWelcomeActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.guide.wx.WXRegisterOrLoginActivity;
import com.dortalor.lh.presenter.LoginPresenter;
import com.dortalor.lh.text.TextProvider;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives WeChat SDK callbacks. A successful auth runs a chain of background calls, each handing
 * its result to the next handler: wxInfoHandler, usernameCheckHandler, then either registerTokenHandler, or
 * loginTokenHandler and userConfHandler (through reportUpdateHandler first when a logout report
 * is cached). A failure status along the way shows the server failure dialog.
 */
public class WXEntryActivity extends BasicActivity implements LoginStepListener, IWXAPIEventHandler {

    /**
     * Created in onCreate and released in onDestroy; onNewIntent relies on it already existing.
     */
    private IWXAPI wxApi;
    /**
     * The latest auth response, cast from the SDK's generic response in onResp.
     */
    private SendAuth.Resp authResp;
    /**
     * Empty until wxInfoHandler reads the server reply; the username check, the register-or-login
     * calls and the final prefs writes all use it.
     */
    private String openId = "";
    private String nickname = "";

    /**
     * Rebuilt on each showRegisterHint call; the confirm listener dismisses whichever dialog was
     * built last.
     */
    private Dialog registerHintDialog;

    /**
     * proxy for account APIs
     */
    private ApiThreadRunner apiRunner;

    /**
     * login presenter
     */
    private LoginPresenter loginPresenter;


    /**
     * hint listener
     */
    private ClickHandler hintConfirmListener = new ClickHandler() {
        // Confirming the hint dialog sends the user to the welcome screen and closes this
        // activity.
        @Override
        protected void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.custom_register_hint_dialog_text_confirm:
                    startActivity(new Intent().setClass(context, ScrollWelcomeActivity.class));
                    registerHintDialog.dismiss();
                    WXEntryActivity.this.finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * show registration hint
     * @param content registration hint text content
     */
    private void showRegisterHint(String content) {
        registerHintDialog = new Dialog(context);
        registerHintDialog.setContentView(R.layout.custom_register_need_to_complete);
        // Back presses and outside taps don't close it, so confirm is the only way out of the
        // dialog.
        registerHintDialog.setCancelable(false);

        TextView confirmText = (TextView) registerHintDialog.findViewById(R.id.custom_register_hint_dialog_text_confirm);
        TextView contentText = (TextView) registerHintDialog.findViewById(R.id.custom_register_hint_dialog_text_contain);

        contentText.setText(content);
        confirmText.setOnClickListener(hintConfirmListener);
        registerHintDialog.show();
    }

    /**
     * init service instances
     */
    private void initServices() {
        // Called from onCreate and again in onResp: device info is refreshed each time, while the
        // null checks keep any existing apiRunner and loginPresenter.
        AppHelper.initDeviceInfo(context);

        if (apiRunner == null)
            apiRunner = new ApiThreadRunner(context);

        if (loginPresenter == null)
            loginPresenter = new LoginPresenter(this, new TextProvider(context));
    }

    /**
     * weak reference handlers
     */
    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            reportUpdateHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {
            Log.d("api_update_old_Report", String.valueOf(msg.what));

            // The cache is cleared once the server took the report; after a failed upload it stays
            // for the next sign-in.
            if (msg.what == 0)
                AppPrefs.setLogoutReportCache(context, "");
            // The login continues with loginTokenHandler whether or not the upload succeeded.
            apiRunner.registerOrLoginInBackground(openId, loginTokenHandler);

            return;
        }
    };

    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            usernameCheckHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {

            switch (msg.what) {
                // 0 continues the normal login, -1 goes through registerTokenHandler to the
                // register-or-login screen, and any other code shows the failure dialog.
                case 0:
                    // upload the report cached at logout before fetching user info
                    if(!AppPrefs.getLogoutReportCache(context, "").equals("")) {
                        try {
                            // The cache must hold a JSON object with accessToken, reportInsert and
                            // reportDelete as strings; a missing key or bad JSON throws and goes
                            // to the catch below.
                            JSONObject logoutReport = new JSONObject( AppPrefs.getLogoutReportCache(context, "") );
                            apiRunner.updateTestReportInBackground(reportUpdateHandler,
                                    logoutReport.getString("accessToken"),
                                    logoutReport.getString("reportInsert"),
                                    logoutReport.getString("reportDelete"));
                            // The login resumes in reportUpdateHandler once the upload answers.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A malformed cache can't be sent: it is cleared and the login goes on.
                            AppPrefs.setLogoutReportCache(context, "");
                            // A non-zero code makes reportUpdateHandler skip clearing the cache,
                            // which was just done here, and it still goes on to the login call.
                            reportUpdateHandler.sendEmptyMessage(-4);
                            return;
                        }
                    }

                    // No cached report, so the login-token request starts at once.
                    apiRunner.registerOrLoginInBackground(openId, loginTokenHandler);
                    break;
                case -1:
                    apiRunner.registerOrLoginInBackground(openId, registerTokenHandler);
                    break;
                default:
                    showRegisterHint(getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            registerTokenHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {
            // Any non-zero status from the register call ends the flow with the failure dialog.
            if (msg.what != 0) {
                showRegisterHint(getString(R.string.server_fail_hint));
                return;
            }

            try {
                // A parse failure shows the failure dialog and stops the flow.
                JSONObject reportObj = new JSONObject(msg.obj.toString());
                // Both keys must be present in the reply; get throws JSONException for a missing
                // one.
                AppPrefs.setAccessToken(context, reportObj.get("accessToken").toString());
                AppPrefs.setRefreshToken(context, reportObj.get("refresh_token").toString());
            } catch (JSONException e) {
                e.printStackTrace();
                showRegisterHint(getString(R.string.server_fail_hint));
                return;
            }

            // Records the user as signed in with this WeChat identity before the screen that
            // completes registration opens.
            AppPrefs.setWxNickname(context, nickname);
            AppPrefs.setMyInfoEmail(context, openId);
            AppPrefs.setUserBasicLoginStatus(context, true);

            Intent intent = new Intent();
            intent.setClass(context, WXRegisterOrLoginActivity.class);
            startActivity(intent);

            finish();
        }
    };

    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            loginTokenHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {
            if (msg.what != 0) {
                showRegisterHint(getString(R.string.server_fail_hint));
                return;
            }

            try {
                // Period data is reset before parsing, so it is cleared even if the token parse
                // below then fails.
                PeriodAlarms.resetData(context);

                JSONObject reportObj = new JSONObject(msg.obj.toString());
                AppPrefs.setAccessToken(context, reportObj.get("accessToken").toString());
                AppPrefs.setRefreshToken(context, reportObj.get("refresh_token").toString());
            } catch (JSONException e) {
                e.printStackTrace();
                showRegisterHint(getString(R.string.server_fail_hint));
                return;
            }

            // Reads the token back from prefs, where the parse above has just stored it.
            apiRunner.getUserConfInBackground(userConfHandler, AppPrefs.getAccessToken(context, ""));
        }
    };

    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            userConfHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {
            if (msg.what != 0) {
                showRegisterHint(getString(R.string.server_fail_hint));
                Log.d("LH_API_STATUS", String.valueOf(msg.what));
                return;
            }

            // Saved before saveUserInfo runs, so both branches below keep the signed-in state.
            AppPrefs.setWxNickname(context, nickname);
            AppPrefs.setMyInfoEmail(context, openId);
            AppPrefs.setUserBasicLoginStatus(context, true);

            Intent intent = new Intent();
            // saveUserInfo chooses where to go: true leads to the main screen with alarms reset,
            // false leads to the welcome screen with period data reset.
            if (loginPresenter.saveUserInfo(msg.obj)) {
                PeriodAlarms.resetAlarms(context);

                intent.setClass(context, MainActivity.class);
                finish();
            } else {
                PeriodAlarms.resetData(context);
                intent.setClass(context, ScrollWelcomeActivity.class);
            }

            startActivity(intent);
            WXEntryActivity.this.finish();
        }
    };

    @SuppressLint("HandlerLeak")
    private WeakHandler<WXEntryActivity>
            wxInfoHandler = new WeakHandler<WXEntryActivity>(this) {
        @Override
        protected void onMessage(WXEntryActivity activity, Message msg) {
            // msg.obj must be non-null even on failure, since it is logged before the status is
            // checked.
            Log.d("wx_info", msg.obj.toString());

            if (msg.what != 0) {
                showRegisterHint(getString(R.string.server_fail_hint));
                return;
            }

            try {
                JSONObject wxObj = new JSONObject(msg.obj.toString());

                // A missing key throws JSONException; it is caught, and the chain stops with the
                // failure dialog.
                openId = wxObj.getString("third_account");
                nickname = wxObj.getString("nickname");

                // The username check starts only once both fields are read, and its result goes to
                // usernameCheckHandler.
                apiRunner.validateUsernameInBackground(openId, usernameCheckHandler);
            } catch (Exception e) {
                e.printStackTrace();
                showRegisterHint(getString(R.string.server_fail_hint));
            }

            return;
        }
    };

    /**
     * initializations
     * @param savedInstanceState instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wx_enter);

        initServices();

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Hands the launching intent to the SDK, which calls onReq or onResp on this activity.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked because onDestroy can run without onCreate having reached the SDK setup.
        if(wxApi != null) {
            wxApi.unregisterApp();
            wxApi.detach();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the new delivery when a later WeChat callback
        // reaches this same instance.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * Requests started from WeChat get no handling.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * callback function of wx login
     * @param resp load wx auth info
     */
    @Override
    public void onResp(BaseResp resp) {
        // Only auth responses are handled; every other response type is dropped.
        if (!(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)) {
            return;
        }

        authResp = (SendAuth.Resp) resp;

        switch (authResp.errCode) {

        // A denied or cancelled authorisation returns the user to the WeChat guide screen.
        case ErrCode.ERR_AUTH_DENIED: {
                startActivity(new Intent().setClass(context, WXGuideActivity.class));
                finish();
                break;
            }
        case ErrCode.ERR_USER_CANCEL: {
                startActivity(new Intent().setClass(context, WXGuideActivity.class));
                finish();
                break;
            }
        case ErrCode.ERR_OK: {
                // The returned state must match the token WeChatHelper issued for this login;
                // consumeLoginState also clears it, so a second response with the same state, or
                // one with no pending token, goes back to the guide screen.
                if (!WeChatHelper.consumeLoginState(authResp.state)) {
                    startActivity(new Intent().setClass(context, WXGuideActivity.class));
                    finish();
                    break;
                }

                // Makes sure apiRunner exists before the code exchange is started.
                initServices();

                // String.valueOf turns a null code into the text "null" instead of throwing.
                String code = String.valueOf(authResp.code);
                Log.d("wx_info", "auth code received");
                apiRunner.exchangeWeChatCodeInBackground(code, wxInfoHandler);
                break;
            }

        // Any other error code ends here without changing screens.
        default: break;
        }
    }

    /**
     * These LoginStepListener callbacks do nothing in this activity; only saveUserInfo of the
     * presenter is used.
     */
    @Override
    public void onNewPasswordValid() {

    }

    @Override
    public void onLoginInputValid() {

    }

    @Override
    public void onEmailValid() {

    }

    /**
     * callback for login results
     * @param result result
     * @param msg message
     */
    @Override
    public void showHint(boolean result, String msg) {

    }
}
