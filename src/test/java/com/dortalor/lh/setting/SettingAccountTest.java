/*
 * Drives the Settings and account screens under Robolectric as a signed-in user would, then checks
 * what reached the server, the app's preferences and its local storage. Each test starts from
 * signedIn, which creates the account through ServerApi, logs in through the guide and login
 * screens, completes the home's first-use period setting and opens Settings. The helpers view,
 * text, gone and type look an id up in the account screen held in shown and fall back to Settings,
 * so account-screen ids only resolve after openAccount. Taps go through click, which idles the
 * main looper afterwards, and replies that arrive from background calls are awaited with waitFor.
 */
package com.dortalor.lh.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortalor.api.ServerApi;
import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.NewGuildActivity;
import com.dortalor.lh.guide.login.LoginActivity;
import com.dortalor.lh.guide.welcome.ScrollWelcomeActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.presenter.ChangePwdPresenter;
import com.dortalor.lh.presenter.PasswordChangePresenter;
import com.dortalor.lh.setting.account.AccountActivity;
import com.dortalor.lh.setting.account.changepwd.ChangePwdView;
import com.dortalor.lh.setting.account.forgetpwd.ForgetPwdView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.stub.LhServer;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the account screens of a signed-in user, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingAccountTest {
    private static final String EMAIL = "ann@example.com";
    private Application app;
    private LhServer server;
    private ActivityController<MainActivity> home;
    private Activity settings;
    /** The account screen once opened; views are looked up there first, then in Settings. */
    private Activity shown;

    @Before public void signedIn() throws Exception {
        server = new LhServer(0);
        // The server's base URL goes into lh.api.base before the first ServerApi call below.
        System.setProperty("lh.api.base", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        // Clearing the preferences drops any email, token or tutorial flag left by an earlier
        // test.
        AppPrefs.clearAll(app);
        Phone.setUp(true);
        // The verification mail is requested before registerOrLogin, so the account already exists
        // on the server when the app later logs in.
        call("sendVerificationMail", EMAIL, "registration");
        call("registerOrLogin", EMAIL, "secret1"); // the account, made on another phone
        // Phone.home is given the intent the login screen started, which is the screen opened
        // after a successful login.
        home = Phone.home(logIn("secret1"));
        // the home's first use: the last period (today)
        home.get().findViewById(R.id.calendar_set_period_lay_last_period).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_date_ok).performClick();
        home.get().findViewById(R.id.calendar_set_period_layout_btn_next).performClick();
        // Settings must be open here, because every test starts by clicking Settings or account
        // ids.
        openSettings();
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void settingsAreSavedAndSentOnTheNextSync() throws Exception {
        // The version text is plain at first; five taps on the version area further down add the
        // build and the library version.
        assertEquals(EMAIL + " 1.0", text(R.id.setting_main_text_user_mail) + " " + text(R.id.setting_main_text_version));
        click(R.id.setting_main_layout_btn_age);
        // Wheel item 12 shows as age 30, and after the sync the server's age field holds the
        // current year minus 30.
        wheel(12);
        click(R.id.setting_main_layout_btn_ttc);
        wheel(5);
        click(R.id.setting_main_layout_btn_bmi);
        type(R.id.register_bmi_edit_cm, "165");
        type(R.id.register_bmi_edit_kg, "60");
        // Height 165 cm and weight 60 kg give 60 / 1.65² ≈ 22.04, shown with one decimal as 22.0.
        click(R.id.register_bmi_layout_btn_back);
        assertEquals("30 5 months 22.0", text(R.id.setting_main_text_age) + " " + text(R.id.setting_main_text_ttc)
                + " " + text(R.id.setting_main_text_bmi));
        click(R.id.setting_main_layout_btn_temp_f);
        // The default true means this passes only if false was really stored.
        assertFalse(AppPrefs.getTempUnitC(app, true));
        click(R.id.setting_main_layout_tutorial_checkbox); // off, then on again
        // Each default is the opposite of the expected value, so a missing key fails the check;
        // the next check does the same with false.
        assertFalse(AppPrefs.getTutorialMainAgain(app, true) || AppPrefs.getTutorialCalendarAgain(app, true)
                || AppPrefs.getTutorialProcessAgain(app, true));
        click(R.id.setting_main_layout_tutorial_checkbox);
        assertTrue(AppPrefs.getTutorialMainAgain(app, false) && AppPrefs.getTutorialCalendarAgain(app, false)
                && AppPrefs.getTutorialProcessAgain(app, false));
        for (int tap = 0; tap < 5; tap++) {
            click(R.id.setting_main_layout_btn_version_area);
        }
        assertEquals("1.0(1)" + PeriodAlarms.getLibraryVersion(), text(R.id.setting_main_text_version));

        click(R.id.setting_main_layout_btn_cancel);
        // Restarting and resuming the home stands for its next sync of the changed settings.
        home.restart().resume(); // the home's next sync
        // The update-status flag defaults to true here, so the wait ends only once the flag has
        // been stored as false.
        waitFor(() -> !AppPrefs.getUserInfoUpdateStatus(app, true));
        JSONObject profile = userInfo();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, profile.getInt("age"));
        // Height and weight come back from the server as strings of decimals, 165.0 and 60.0.
        assertEquals("5 165.0 60.0", profile.getString("ttc") + " " + profile.getString("height") + " "
                + profile.getString("weight"));
    }

    @Test public void changePasswordThenLogInWithTheNewOne() throws Exception {
        Activity account = openAccount();
        assertEquals(EMAIL, ((TextView) account.findViewById(R.id.account_main_text_show_account)).getText().toString());
        click(R.id.account_main_layout_btn_change_pwd);
        type(R.id.change_pwd_edit_pwd_input, "wrong1");
        click(R.id.change_pwd_btn_current_confirm);
        // The loading area is hidden once the server has answered the wrong password; the hint
        // then shows the account-or-password error.
        waitFor(() -> gone(R.id.change_pwd_loading_area));
        assertEquals(app.getString(R.string.account_or_passwd_error_hint), text(R.id.change_pwd_lay_hint_area_text));
        type(R.id.change_pwd_edit_pwd_input, "secret1");
        click(R.id.change_pwd_btn_current_confirm);
        // The set-password area appears only after the current password has been accepted.
        waitFor(() -> !gone(R.id.change_pwd_lay_set_pwd_area));
        type(R.id.change_pwd_edit_set_pwd_pwd, "newpass2");
        type(R.id.change_pwd_edit_set_pwd_confirm_pwd, "newpass2");
        click(R.id.change_pwd_btn_set_pwd_confirm);
        // Success is seen as the removal of the fragment tagged account_change_password, followed
        // by the success toast.
        waitFor(() -> account.getFragmentManager().findFragmentByTag("account_change_password") == null);
        assertEquals(app.getString(R.string.setting_account_update_success), ShadowToast.getTextOfLatestToast());

        click(R.id.setting_main_layout_btn_logout);
        // Logout starts a new screen from Settings; next consumes that intent so it can't be
        // mistaken for a later one.
        next(settings);
        // Reaching MainActivity with newpass2 shows the server now holds the new password.
        assertEquals(MainActivity.class.getName(), logIn("newpass2").getComponent().getClassName());
    }

    @Test public void forgottenPasswordTakesTheMailedCodeInThreeTries() throws Exception {
        Activity account = openAccount();
        click(R.id.account_main_layout_btn_change_pwd);
        click(R.id.change_pwd_lay_btn_forget_pwd);
        waitFor(() -> gone(R.id.forgot_pwd_loading_area));
        assertEquals(app.getString(R.string.register_send_code) + " " + EMAIL, text(R.id.forgot_pwd_lay_hint_area_text));
        // mailedCode reads the code the server mailed for reset_pw to this account.
        String code = server.mailedCode(EMAIL, "reset_pw");
        // Any six digits that differ from the mailed code will do as a wrong code.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // The first two wrong codes give the code-error hint and the third gives the time-out
        // hint.
        for (int hint : new int[] {R.string.code_error_hint, R.string.code_error_hint, R.string.code_time_out_hint}) {
            // Idling the main looper 3.1 s before each try runs any delayed messages the previous
            // try posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            typeCode(wrong);
            assertEquals(app.getString(hint), text(R.id.forgot_pwd_lay_hint_area_text));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        typeCode(code); // a fourth try, even with the right code, is refused
        assertTrue(gone(R.id.forgot_pwd_lay_set_pwd_area));
        server.waitMillis = 0;
        // The try-it-again link asks for a fresh code, which is read from the server again below.
        click(R.id.forgot_pwd_text_area_two_try_it);
        waitFor(() -> gone(R.id.forgot_pwd_loading_area));
        typeCode(server.mailedCode(EMAIL, "reset_pw"));
        // With the fresh code the set-password area opens, unlike the refused fourth try.
        assertFalse(gone(R.id.forgot_pwd_lay_set_pwd_area));
        type(R.id.forgot_pwd_edit_set_pwd_pwd, "third333");
        type(R.id.forgot_pwd_edit_set_pwd_confirm_pwd, "third333");
        click(R.id.forgot_pwd_btn_set_pwd_confirm);
        // An empty back stack means the forgot-password screens have closed back to the account
        // screen.
        waitFor(() -> account.getFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(app.getString(R.string.setting_account_update_success), ShadowToast.getTextOfLatestToast());
        // Status 0 from registerOrLogin with the new password shows the reset reached the server.
        assertEquals(0, call("registerOrLogin", EMAIL, "third333").getInt("status"));
    }

    @Test public void screensLeftBeforeTheServerAnswersStayClosed() throws Exception {
        Activity account = openAccount();
        click(R.id.account_main_layout_btn_change_pwd);
        type(R.id.change_pwd_edit_pwd_input, "secret1");
        // Each request below is started and then left with the back key while its answer is still
        // outstanding.
        leaveBeforeTheAnswer(account, R.id.change_pwd_loading_area, () -> view(R.id.change_pwd_btn_current_confirm).performClick());
        click(R.id.account_main_layout_btn_export_data);
        type(R.id.export_data_edit_pwd_input, "wrong1");
        leaveBeforeTheAnswer(account, R.id.export_data_loading_area, () -> view(R.id.export_data_btn_current_confirm).performClick());
        click(R.id.account_main_layout_btn_change_pwd);
        leaveBeforeTheAnswer(account, R.id.forgot_pwd_loading_area, () -> {
            view(R.id.change_pwd_lay_btn_forget_pwd).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            typeCode("123456"); // all six boxes filled before the code has come
        });
        // Only the change-password screen reopened for the third request is left; the
        // forgot-password screen on top of it was closed by the back key.
        assertEquals(1, account.getFragmentManager().getBackStackEntryCount()); // the password change
    }

    /** Starts a request while the server is busy, then the phone's back key; waits for the answer. */
    private void leaveBeforeTheAnswer(Activity account, int loadingId, Runnable request) throws Exception {
        View loading;
        // The request starts and the back key is handled while this thread holds the lock on
        // server; the answer is awaited only after the lock is released.
        synchronized (server) {
            // request.run taps through performClick directly, so the same 510 ms pause as in click
            // is taken here.
            Thread.sleep(510);
            request.run();
            shadowOf(Looper.getMainLooper()).idle();
            loading = view(loadingId);
            // A visible loading area proves the request is still unanswered when the back key is
            // sent.
            assertFalse(gone(loadingId));
            account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading view was kept before leaving, because view(loadingId) may find nothing once
        // its screen has closed.
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    /** From the account screen: export, the password confirmed, until the server has answered. */
    private void export() throws Exception {
        click(R.id.account_main_layout_btn_export_data);
        type(R.id.export_data_edit_pwd_input, "secret1");
        click(R.id.export_data_btn_current_confirm);
        // The export area appears only after the password has been confirmed by the server.
        waitFor(() -> !gone(R.id.export_data_lay_export_data_area));
        click(R.id.export_data_btn_export_data);
        waitFor(() -> gone(R.id.export_data_loading_area));
    }

    @Test public void exportShowsTheFilePasswordNotifiesAndListsIt() throws Exception {
        openAccount();
        export();
        // The exported file is listed at index 1 of the reminderShow records, with type -1 and its
        // key as the first entry of the contain array.
        JSONObject listed = JsonStorage.loadRecords("reminderShow").getJSONObject(1);
        String key = new JSONArray(listed.getString("contain")).getString(0);
        assertEquals(-1, listed.getInt("type"));
        assertEquals(app.getString(R.string.setting_account_export_data_exported), text(R.id.export_data_text_show_title));
        // The info text ends with the account's email and then a line giving the file's open
        // password, which is that same key.
        assertTrue(text(R.id.export_data_text_show_info).endsWith(EMAIL + "\n"
                + app.getString(R.string.setting_account_export_data_open_pwd) + " " + key));
        // Exactly one notification has been posted by the export.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test public void logOutKeepsUnsentReportsAndClearAllDataWipesServerAndPhone() throws Exception {
        // An hour before now, truncated to whole seconds: at 7,200,500 ms this gives (7200 - 3600)
        // × 1000 = 3,600,000.
        long tested = (System.currentTimeMillis() / 1000 - 3600) * 1000;
        // One report is stored on the phone only, before logging out.
        JsonStorage.addTestResult(tested, 3, 2, 2, "1", "2", "0", "0", "0.5", "15", "1.0", "phone", app);
        click(R.id.setting_main_layout_btn_logout);
        assertEquals(ScrollWelcomeActivity.class.getName(), next(settings).getComponent().getClassName());
        // Logout also finishes the home screen and clears the stored email.
        assertTrue(home.get().isFinishing());
        assertEquals("", AppPrefs.getMyInfoEmail(app, ""));
        // The unsent report stays on the phone across the logout.
        assertEquals(1, JsonStorage.loadRecords("report").length());
        home = Phone.home(logIn("secret1"));
        // After logging in again the server holds exactly that one report.
        assertEquals(1, userInfo().getJSONArray("report_data").length());
        assertEquals(tested, JsonStorage.loadRecords("report").getJSONObject(1).getLong("createTime"));

        openSettings();
        click(R.id.setting_main_layout_btn_clear_all_data);
        // The token is read before the wipe, so the server can still be queried with it
        // afterwards.
        String token = AppPrefs.getAccessToken(app, "");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_about_dialog_text_yes));
        assertEquals(WXGuideActivity.class.getName(), next(settings).getComponent().getClassName());
        // The server's report_data for the account is empty after clearing all data.
        assertEquals(0, call("getUserConf", token).getJSONArray("UserInfo").getJSONObject(0)
                .getJSONArray("report_data").length());
        assertEquals("", AppPrefs.getMyInfoEmail(app, ""));
        assertEquals(1, JsonStorage.loadRecords("report").length());
    }

    /**
     * Both presenters get the same pairs: 5 and 21 characters are refused with the limit hint, 6
     * and 20 accepted, and unequal pairs give the mismatch hint.
     */
    @Test public void passwordRules() {
        List<String> seen = new ArrayList<>();
        ChangePwdPresenter change = new ChangePwdPresenter(new ChangePwdView() {
            public void verifyPassword(String account, String pwd) { seen.add("verify " + pwd); }
            public void updatePassword(String pwd) { seen.add("update " + pwd); }
            public void showHint(boolean error, String hint) { seen.add(hint); }
        }, new TextProvider(app));
        PasswordChangePresenter forgot = new PasswordChangePresenter(new ForgetPwdView() {
            public void submitNewPassword(String pwd) { seen.add("update " + pwd); }
            public void showHint(boolean error, String hint) { seen.add(hint); }
        }, new TextProvider(app));
        String limit = app.getString(R.string.passwd_limit_hint), differ = app.getString(R.string.confirm_passwd_error_hint);
        String twenty = "abcdefghij0123456789";
        // An empty current password gives the error hint without asking the view to verify;
        // secret1 is passed on to verifyPassword.
        change.checkCurrentPassword(EMAIL, "");
        change.checkCurrentPassword(EMAIL, "secret1");
        for (String[] pair : new String[][] {{"12345", "12345"}, {twenty + "x", twenty + "x"}, {"abcdef", "abcdeg"},
                {"abcdef", "abcdef"}, {twenty, twenty}}) {
            // Each pair goes through both presenters in turn, so every expected entry appears
            // twice in a row.
            change.checkNewPassword(pair[0], pair[1]);
            forgot.changePassword(pair[0], pair[1]);
        }
        assertEquals(Arrays.asList(app.getString(R.string.account_or_passwd_error_hint), "verify secret1",
                limit, limit, limit, limit, differ, differ, "update abcdef", "update abcdef", "update " + twenty,
                "update " + twenty), seen);
    }

    @Test public void serverRefusalsAndFailuresAreShown() throws Exception {
        // a second export within two minutes: the server answers -5
        openAccount();
        // The first round backs out of the export screen so the second round can start it again
        // from the account screen.
        for (int round = 0; round < 2; round++) {
            export();
            if (round == 0) {
                click(R.id.export_data_layout_btn_back);
            }
        }
        // The second export within two minutes is refused with the wait hint.
        assertEquals(app.getString(R.string.wait_two_min_hint), text(R.id.export_data_lay_hint_area_text));
        // Only one reminderShow entry was added, so the refused export listed no file.
        assertEquals(1, JsonStorage.loadRecords("reminderShow").length() - 1);

        // no server (-4): the change is refused on the screen, the data stays on the phone
        server.stop();
        click(R.id.export_data_layout_btn_back);
        click(R.id.account_main_layout_btn_change_pwd);
        type(R.id.change_pwd_edit_pwd_input, "secret1");
        click(R.id.change_pwd_btn_current_confirm);
        waitFor(() -> gone(R.id.change_pwd_loading_area));
        // A password check without a server ends with the server-fail hint on the screen.
        assertEquals(app.getString(R.string.server_fail_hint), text(R.id.change_pwd_lay_hint_area_text));
        click(settings.findViewById(R.id.setting_main_layout_btn_clear_all_data));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_about_dialog_text_yes));
        waitFor(() -> app.getString(R.string.server_fail_hint).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing all data without a server starts no screen and keeps the stored email.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(EMAIL, AppPrefs.getMyInfoEmail(app, ""));
    }

    /** Opens Settings from the home screen's settings button. */
    private void openSettings() throws Exception {
        click(home.get().findViewById(R.id.main_page_layout_about_btn));
        // Settings is built from the intent the home started, and the home is paused and stopped
        // as it would be when covered.
        settings = Robolectric.buildActivity(SettingActivity.class, next(home.get())).setup().get();
        home.pause().stop();
    }

    private Activity openAccount() throws Exception {
        click(R.id.setting_main_layout_btn_account_setting);
        Intent intent = next(settings);
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        // Keeping the account screen in shown makes the view lookups prefer it over Settings.
        return shown = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** Logs in from the guide's log-in screen; returns the screen it opens. */
    private Intent logIn(String password) throws Exception {
        // The guide's login button opens the login screen, which is built from the started intent
        // and filled in.
        Activity guide = Robolectric.buildActivity(NewGuildActivity.class).setup().get();
        click(guide.findViewById(R.id.guild_layout_btn_login));
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(guide)).setup().get();
        ((EditText) login.findViewById(R.id.login_main_edit_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_main_edit_passwd)).setText(password);
        login.findViewById(R.id.login_main_layout_btn_next).performClick();
        return next(login);
    }

    /** The account's data as the server holds it. */
    private JSONObject userInfo() throws Exception {
        return call("getUserConf", AppPrefs.getAccessToken(app, "")).getJSONArray("UserInfo").getJSONObject(0);
    }

    /** A server call made as the app makes it; returns the reply. */
    private JSONObject call(String method, String... args) throws Exception {
        // The message's target is a main-looper handler, so anything sent through it runs when the
        // looper is idled.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        if (method.equals("sendVerificationMail")) {
            // Only sendVerificationMail and registerOrLogin are named; any other method name is
            // sent as getUserConf with args[0] as the token.
            ServerApi.sendVerificationMail(app, msg, args[0], args[1], "en");
        } else if (method.equals("registerOrLogin")) {
            ServerApi.registerOrLogin(app, msg, args[0], args[1], "none");
        } else {
            ServerApi.getUserConf(app, msg, args[0]);
        }
        // msg.obj is read right after the call returns, so the call must have filled it by then.
        JSONObject reply = new JSONObject(msg.obj.toString());
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private View view(int id) {
        // shown is null until openAccount; an id missing from the account screen is looked up in
        // Settings.
        View view = shown == null ? null : shown.findViewById(id);
        return view != null ? view : settings.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean gone(int id) {
        // An id found in neither screen counts as gone, as does any view not VISIBLE.
        return view(id) == null || view(id).getVisibility() != View.VISIBLE;
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void typeCode(String code) {
        int[] boxes = {R.id.forgot_pwd_edittext_code_one, R.id.forgot_pwd_edittext_code_two,
                R.id.forgot_pwd_edittext_code_three, R.id.forgot_pwd_edittext_code_four,
                R.id.forgot_pwd_edittext_code_five, R.id.forgot_pwd_edittext_code_six};
        // The code must have at least six characters, one of which goes into each box.
        for (int i = 0; i < 6; i++) {
            type(boxes[i], code.substring(i, i + 1));
        }
        // Idling after the last box lets the screen act on the full code.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wheel(int item) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelVerticalView) dialog.findViewById(R.id.custom_about_mycycle_wheel_tools)).setCurrentItem(item);
        click(dialog.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok));
    }

    private void click(int id) throws Exception {
        click(view(id));
    }

    /** A tap, after the half second the click listeners want between two taps. */
    private static void click(View view) throws Exception {
        Thread.sleep(510);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the check holds, for up to 10 s of background calls. */
    private static void waitFor(Check check) throws Exception {
        // 200 rounds of 50 ms sleep give the 10 s limit, with the main looper idled between
        // checks.
        for (int i = 0; i < 200; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("waited 10 s");
    }

    private Intent next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand out the intent it took;
        // getNextStartedActivity consumes it.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
