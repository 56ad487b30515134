/*
 * Drives WeChat sign-in end to end under Robolectric, with the test answering for the WeChat app.
 * request() taps the guide's login button and captures the intent the SDK aims at WeChat.
 * answerIntent() builds WeChat's reply carrying that request's state and delivers it through
 * MMessageActV2 so that WXEntryActivity starts. next() then pumps the main looper until the screen
 * that follows is started. Each test gets a fresh LhServer, whose URL is published through the
 * lh.api.base system property before any screen is built, and cleared preferences.
 */
package com.dortalor.lh.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.welcome.ScrollWelcomeActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.guide.wx.WXRegisterOrLoginActivity;
import com.dortalor.lh.setting.SettingActivity;
import com.dortalor.stub.LhServer;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WeChat sign-in from the WeChat guide, and About us; the test plays the WeChat app, the stand-in server the rest. */
@RunWith(RobolectricTestRunner.class)
public class WeChatSignInTest {
    private Application app;
    private LhServer server;

    @Before public void setUp() throws Exception {
        // A new server for each test; its base URL goes into lh.api.base so the app's network
        // calls reach it, and this is set before any activity is built.
        server = new LhServer(0);
        System.setProperty("lh.api.base", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        // Clearing preferences makes each test start as a phone that has never signed in.
        AppPrefs.clearAll(app);
        // WeChat is installed (the SDK is asked not to check its signature)
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package named com.tencent.mm with the shadow package manager makes WeChat
        // look installed; request() later asserts that the sent intent targets this package.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        Phone.setUp(true);
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void newUserSetsUpKnownUserIsRestoredCancelReturnsToGuide() throws Exception {
        // Code c1 on a fresh install leads to the setup screen, and the stored email is wx_
        // followed by the code.
        Activity setup = open(signIn(ErrCode.ERR_OK, "c1"), WXRegisterOrLoginActivity.class);
        assertEquals("wx_c1", AppPrefs.getMyInfoEmail(app, ""));
        // Wheel item 12 on the age dialog yields the age text 30, and item 3 on the TTC dialog
        // yields "3 months", as the assertion below checks.
        click(setup, R.id.set_user_basic_lay_btn_age);
        wheel(12);
        click(setup, R.id.set_user_basic_lay_btn_ttc);
        wheel(3);
        click(setup, R.id.set_user_basic_lay_btn_bmi);
        ((EditText) setup.findViewById(R.id.register_bmi_edit_cm)).setText("165");
        ((EditText) setup.findViewById(R.id.register_bmi_edit_kg)).setText("60");
        // Closing the BMI panel computes the value from the typed fields: 60 / 1.65² ≈ 22.04,
        // shown as 22.0.
        click(setup, R.id.register_bmi_layout_btn_back);
        assertEquals("30 3 months 22.0", text(setup, R.id.set_user_basic_text_age) + " "
                + text(setup, R.id.set_user_basic_text_ttc) + " " + text(setup, R.id.set_user_basic_text_bmi));
        click(setup, R.id.set_user_basic_layout_btn_new_info_next);
        click(setup, R.id.set_user_period_lay_flow);
        // Flow item 3 is stored as 4 days and duration item 9 as 30 days, per the assertions once
        // the main screen is reached.
        wheel(3);
        click(setup, R.id.set_user_period_lay_duration);
        wheel(9);
        click(setup, R.id.set_user_period_lay_first_period);
        // The first-period date dialog is accepted with the date it opens on.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_date_ok));
        click(setup, R.id.set_user_period_layout_btn_new_info_next);
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, AppPrefs.getMyCycleFlowDay(app, 0));
        assertEquals(30, AppPrefs.getMyCycleCycleDuration(app, 0));
        assertEquals(2, JsonStorage.loadRecords("periodCycle").length());

        // the home screen's sync as it opens; Settings' "About us" opens the app's account in WeChat
        MainActivity home = Phone.home(main).get();
        // Waits up to 200 × 50 ms, about 10 s, while either update flag is still set, so the home
        // screen's user-info and calendar sync has finished before Settings is opened.
        for (int i = 0; i < 200 && (AppPrefs.getUserInfoUpdateStatus(app, false)
                || AppPrefs.getCalendarUpdateStatus(app, false)); i++) {
            idle(50);
        }
        while (shadowOf(app).getNextStartedActivity() != null) { } // the home's own tutorial
        click(home, R.id.main_page_layout_about_btn);
        // The About us tap starts an intent whose extras hold a JumpToBizProfile request;
        // fromBundle reads back the account name sent to WeChat.
        Activity settings = open(next(), SettingActivity.class);
        click(settings, R.id.setting_main_layout_btn_aboutus);
        JumpToBizProfile.Req profile = new JumpToBizProfile.Req();
        profile.fromBundle(next().getExtras());
        assertEquals("YOUR_WECHAT_BIZ_USERNAME", profile.toUserName);

        // the same WeChat user on a wiped phone
        PeriodAlarms.resetData(app);
        // With local data wiped, the restored values can only come from the server: the age is
        // kept as a birth year (this year minus 30), and the cycle length and both records return.
        assertEquals(MainActivity.class.getName(), signIn(ErrCode.ERR_OK, "c1").getComponent().getClassName());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, AppPrefs.getMyInfoAge(app, 0));
        assertEquals(30, AppPrefs.getMyCycleCycleDuration(app, 0));
        assertEquals(2, JsonStorage.loadRecords("periodCycle").length());
        assertEquals("WeChat c1", AppPrefs.getWxNickname(app, ""));

        // Both a user cancel and an auth denial return to the guide, with no code in the answer.
        for (int refusal : new int[] {ErrCode.ERR_USER_CANCEL, ErrCode.ERR_AUTH_DENIED}) {
            assertEquals(WXGuideActivity.class.getName(), signIn(refusal, null).getComponent().getClassName());
        }

        // logged out with a test not sent yet; the network goes once the server has found the user (-4):
        // the test stays for the next sign-in
        JsonStorage.addTestResult(System.currentTimeMillis() - 3600000, 3, 2, 2, "1", "2", "0", "0", "0.5", "15",
                "1.0", "phone", app);
        // Logout goes through the Settings screen built earlier and leads to the welcome screen.
        click(settings, R.id.setting_main_layout_btn_logout);
        assertEquals(ScrollWelcomeActivity.class.getName(), next().getComponent().getClassName());
        Intent answer = answerIntent(request(), ErrCode.ERR_OK, "c1");
        synchronized (server) { // each server call waits until the step before it has been handled
            Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        }
        Phone.answered();
        synchronized (server) {
            idle(0); // the code exchanged; the user check waits
        }
        Phone.answered();
        // Stopping the server after the second answered step makes the next call fail, which is
        // what brings up the server-fail hint.
        server.stop();
        TextView hint = null;
        // Polls for up to about 10 s until the latest dialog contains the hint's text view.
        for (int i = 0; i < 200 && (hint = ShadowDialog.getLatestDialog().findViewById(R.id.custom_register_hint_dialog_text_contain)) == null; i++) {
            idle(50);
        }
        assertEquals(app.getString(R.string.server_fail_hint), hint.getText().toString());
        // A non-empty logout report cache shows the unsent test was kept for the next sign-in.
        assertFalse(AppPrefs.getLogoutReportCache(app, "").isEmpty());
    }

    @Test public void foreignAnswerOrFailingServerEndsSignIn() throws Exception {
        // an answer carrying a state this app did not send goes back to the guide
        Intent request = request();
        // Overwriting the state extra makes answerIntent copy "not-ours" into the response, since
        // it reads the state back from these extras.
        request.putExtra("_wxapi_sendauth_req_state", "not-ours");
        assertEquals(WXGuideActivity.class.getName(), answer(request, ErrCode.ERR_OK, "c2").getComponent().getClassName());

        // the server fails (-4): a dialog, then the welcome screen
        server.stop();
        // Built directly rather than through answer(), so the entry activity itself is kept and
        // checked for finishing.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answerIntent(request(), ErrCode.ERR_OK, "c2"))
                .setup().get();
        Dialog hint = null;
        // Polls for up to about 10 s for any dialog to appear.
        for (int i = 0; i < 200 && (hint = ShadowDialog.getLatestDialog()) == null; i++) {
            idle(50);
        }
        assertEquals(entry.getString(R.string.server_fail_hint),
                ((TextView) hint.findViewById(R.id.custom_register_hint_dialog_text_contain)).getText().toString());
        click(hint.findViewById(R.id.custom_register_hint_dialog_text_confirm));
        assertEquals(ScrollWelcomeActivity.class.getName(), next().getComponent().getClassName());
        // The entry activity closes itself once it has handed over to the welcome screen.
        assertTrue(entry.isFinishing());
    }

    /** Taps "WeChat login" on the guide; returns the request the SDK hands the WeChat app. */
    private Intent request() throws Exception {
        Activity guide = Robolectric.buildActivity(WXGuideActivity.class).setup().get();
        guide.findViewById(R.id.wx_lay_btn_wx_login).performClick();
        // The first started intent that has a component is the one the SDK sends toward WeChat.
        Intent sent = next();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent;
    }

    /** WeChat's answer to a fresh request; returns the screen the sign-in then opens. */
    private Intent signIn(int errCode, String code) throws Exception {
        return answer(request(), errCode, code);
    }

    private Intent answer(Intent request, int errCode, String code) throws Exception {
        // Runs WXEntryActivity with WeChat's answer, then next() waits for whatever screen it
        // starts after its background calls.
        Robolectric.buildActivity(WXEntryActivity.class, answerIntent(request, errCode, code)).setup();
        return next();
    }

    /** The intent WeChat starts WXEntryActivity with: the SendAuth.Resp to the request, with its state. */
    private Intent answerIntent(Intent request, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // SendAuth.Req rebuilt from the request's extras supplies the state, so the response
        // echoes exactly what the app sent, including a state altered in the request.
        resp.state = new SendAuth.Req(request.getExtras()).state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = extras;
        // MMessageActV2.send starts an activity in this app's package; the shadow application
        // records it, and that recorded intent is returned as WeChat's answer.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity open(Intent intent, Class<? extends Activity> screen) {
        // Fails early if the expected screen did not open, then builds that screen from the same
        // intent through setup() to the resumed state.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen started, waiting up to 10 s for the background calls. */
    private Intent next() throws Exception {
        // Up to 200 rounds, the first without sleeping and the rest 50 ms each, about 10 s in all;
        // started intents without a component are drained and skipped, so only an explicit screen
        // is returned.
        for (int i = 0; i < 200; i++) {
            idle(i == 0 ? 0 : 50);
            for (Intent n; (n = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (n.getComponent() != null) {
                    return n;
                }
            }
        }
        throw new AssertionError("no screen started");
    }

    private void wheel(int item) throws Exception {
        // Sets the wheel in the latest dialog directly, then presses that dialog's OK.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelVerticalView) dialog.findViewById(R.id.custom_about_mycycle_wheel_tools)).setCurrentItem(item);
        click(dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok));
    }

    private void click(Activity screen, int id) throws Exception {
        click(screen.findViewById(id));
    }

    /** A tap, after the half second the click listeners want between two taps. */
    private void click(View view) throws Exception {
        // 510 ms just clears the half-second guard, and the looper pass afterwards runs whatever
        // the tap posted.
        Thread.sleep(510);
        view.performClick();
        idle(0);
    }

    private static void idle(long sleepMs) throws Exception {
        // Sleeping first gives background threads time to post their results before the main
        // looper runs its queue.
        Thread.sleep(sleepMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
