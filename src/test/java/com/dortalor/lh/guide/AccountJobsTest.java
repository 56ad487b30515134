/*
 * Runs the email account jobs end to end through the app's real activities under Robolectric. Each
 * test talks to an LhServer built fresh in @Before, whose base URL goes into the lh.api.base
 * system property, and that server is stopped in @After. Static helpers keep the flows short. They
 * poll a condition while idling the main looper, click past the screens' double-click guard, and
 * pull the next started activity of a class off the shadow application's queue. seedAccount uses
 * ServerApi directly to give the server an account with data, then wipes local preferences. A
 * later login therefore has to fetch everything from the server.
 */
package com.dortalor.lh.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dortalor.api.ServerApi;
import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.login.LoginActivity;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.guide.welcome.AnimWelcomeActivity;
import com.dortalor.lh.guide.welcome.ScrollWelcomeActivity;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.policy.CheckTermsActivity;
import com.dortalor.stub.LhServer;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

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

/** The email account jobs, run from the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The register screen's six code boxes in left-to-right order; typeCode puts the code's i-th
     * character into the i-th box.
     */
    static final int[] REG_CODE = {R.id.register_edittext_code_one, R.id.register_edittext_code_two,
            R.id.register_edittext_code_three, R.id.register_edittext_code_four, R.id.register_edittext_code_five,
            R.id.register_edittext_code_six};
    /**
     * The same six boxes on the login screen, used for the reset-password code.
     */
    static final int[] LOGIN_CODE = {R.id.login_main_edittext_code_one, R.id.login_main_edittext_code_two,
            R.id.login_main_edittext_code_three, R.id.login_main_edittext_code_four, R.id.login_main_edittext_code_five,
            R.id.login_main_edittext_code_six};
    LhServer server;

    @Before public void startServer() throws Exception {
        // Built anew before every test, so the server keeps no accounts or mailed codes from one
        // test to the next.
        server = new LhServer(0);
        // Set before Phone.setUp and before any screen is built, so the base URL read back from
        // this server is the one in place when the screens run.
        System.setProperty("lh.api.base", server.getBaseUrl());
        AppPrefs.clearAll(app()); // AppPrefs keeps the preferences of an earlier test in a static
        Phone.setUp(true);
    }

    @After public void stopServer() {
        server.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls every 20 ms for up to 10,000 ms, idling the main looper each time so results posted to
     * it get handled. The final assertTrue evaluates the condition once more and fails the test on
     * timeout.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks once the screens' 500 ms double-click guard has passed. */
    static void click(View v) throws InterruptedException {
        // 550 ms leaves 50 ms of margin over the 500 ms guard, so back-to-back clicks are not
        // dropped as doubles.
        Thread.sleep(550);
        v.performClick();
        // Idling after the click runs whatever the click posted, such as dialogs or activity
        // starts, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) throws InterruptedException {
        click(a.findViewById(id));
    }

    /** Lets a shown hint run out. */
    static void pause() {
        // Advances the main looper's clock by 4 s, running every message delayed into that window,
        // including the one that hides a hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity of cls that was started (other starts are passed over). */
    static Intent started(Class<?> cls) throws InterruptedException {
        // A one-element array because the lambda may only capture effectively final locals; it
        // holds the match once found.
        Intent[] found = new Intent[1];
        until(() -> {
            // Each poll drains the queue until a match turns up. Non-matching intents, and intents
            // with no component, are consumed and lost, so a later call cannot find them.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T fromGuide(int button, Class<T> cls) throws InterruptedException {
        // Builds the target activity from the very intent the guide started, so any extras the
        // guide put in reach it.
        click(start(NewGuildActivity.class, new Intent()), button);
        return start(cls, started(cls));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The shown hint of the register (or login) screen, "" when none. */
    static String hint(Activity a) {
        // Any activity that is not a RegisterActivity is read with the login screen's ids. The
        // text is only read while the hint area is visible, and "" is returned otherwise.
        boolean reg = a instanceof RegisterActivity;
        return shown(a, reg ? R.id.register_main_lay_hint_area : R.id.login_main_lay_hint_area)
                ? text(a, reg ? R.id.register_main_text_hint_text : R.id.login_main_lay_hint_area_text) : "";
    }

    static void typeCode(Activity a, int[] boxes, String code) {
        // Assumes a code of at least six characters; a shorter one makes substring throw.
        for (int i = 0; i < 6; i++) type(a, boxes[i], code.substring(i, i + 1));
    }

    static void logInAs(LoginActivity login, String email, String pwd) throws InterruptedException {
        type(login, R.id.login_main_edit_email, email);
        type(login, R.id.login_main_edit_passwd, pwd);
        click(login, R.id.login_main_layout_btn_next);
    }

    static void wheel(int item) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelVerticalView) d.findViewById(R.id.custom_about_mycycle_wheel_tools)).setCurrentItem(item);
        click(d.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok));
    }

    static Message msg() {
        // A message bound to the main looper, for ServerApi to fill in its what and obj fields.
        return new Handler(Looper.getMainLooper()).obtainMessage();
    }

    static int serverStatus(Context c, String email, String pwd) {
        Message m = msg();
        ServerApi.registerOrLogin(c, m, email, pwd, "none");
        // Read straight after the call, so registerOrLogin is relied on to have filled m before
        // returning. The tests see 0 for a valid password and -1 for the replaced one.
        return m.what;
    }

    /** An account that an earlier install made and filled on the server; returns its period start (s). */
    static long seedAccount(String email, String pwd) throws Exception {
        Context app = app();
        // A registration code is mailed first, before registerOrLogin creates the account with it.
        ServerApi.sendVerificationMail(app, msg(), email, "registration", "en");
        Message m = msg();
        ServerApi.registerOrLogin(app, m, email, pwd, "none");
        // The access token comes from the JSON reply in m.obj and authorises the uploads below.
        String token = new JSONObject(m.obj.toString()).getString("accessToken");
        // The age preference holds a year, as registerByEmail's check against the current year
        // minus 30 shows; logInByEmail expects 1990 back.
        AppPrefs.setMyInfoAge(app, 1990);
        AppPrefs.setMyCycleCycleDuration(app, 30);
        ServerApi.updateUserInfo(app, msg(), token);
        // Wiping local preferences after the upload leaves the device looking like a fresh
        // install, so the login test must get this data from the server.
        AppPrefs.clearAll(app);
        // Seconds floored to a UTC day, minus 40 days. For example, now = 1,000,000,000 s gives
        // 999,993,600 − 3,456,000 = 996,537,600.
        long day = 86400, start = System.currentTimeMillis() / 1000 / day * day - 40 * day;
        // A four-day period starting at start; the report below is dated 12 days in, the note one
        // day in.
        ServerApi.updateCalendar(app, msg(), token, "[{start_date:" + start + ",end_date:" + (start + 4 * day) + "}]");
        ServerApi.updateTestReport(app, msg(), token, "[{createTime:'" + (start + 12 * day) + "',testCount:1,realStatus:2,"
                + "modifyStatus:2,firstHighCheck:0,firstHighTime:0,firstPeakCheck:0,firstPeakTime:0,gRatio:1.5}]", "[]");
        ServerApi.updateCalendarNotes(app, msg(), token, "[{bbt:'36.6',mood:'[]',period_flow:2,notes:'cramps',"
                + "intercourse:false,notes_time:" + (start + day) + "}]");
        return start;
    }

    @Test public void registerByEmail() throws Exception {
        RegisterActivity reg = fromGuide(R.id.guild_layout_btn_register, RegisterActivity.class);
        type(reg, R.id.register_edittext_email, "ann@example.com");
        click(reg, R.id.register_main_layout_btn_next);
        // The code stage appears only after the server has answered the mail request, so it is
        // polled for rather than asserted.
        until(() -> shown(reg, R.id.register_main_lay_stage_area_two));
        pause();
        String code = server.mailedCode("ann@example.com", "registration");
        // A wrong code is chosen so it can never equal the mailed one: 111111 when the real code
        // is 000000, else 000000.
        typeCode(reg, REG_CODE, code.equals("000000") ? "111111" : "000000");
        assertEquals(reg.getString(R.string.code_error_hint), hint(reg));
        pause();
        typeCode(reg, REG_CODE, code);
        type(reg, R.id.register_edittext_email, "abc12");
        type(reg, R.id.register_edittext_confirm_pwd, "abc12");
        click(reg, R.id.register_main_layout_btn_next);
        // The five-character abc12 is refused with the limit hint, while the seven-character
        // secret1 below gets through.
        assertEquals(reg.getString(R.string.passwd_limit_hint), hint(reg));
        pause();
        type(reg, R.id.register_edittext_email, "secret1");
        type(reg, R.id.register_edittext_confirm_pwd, "secret1");
        click(reg, R.id.register_main_layout_btn_next);
        until(() -> shown(reg, R.id.register_main_lay_stage_area_four));
        click(reg, R.id.register_main_lay_stage_area_four_age);
        wheel(12); // 30 years
        click(reg, R.id.register_main_lay_stage_area_four_ttc);
        wheel(3);
        click(reg, R.id.register_main_lay_stage_area_four_bmi);
        reg.findViewById(R.id.register_bmi_edit_cm).requestFocus();
        type(reg, R.id.register_bmi_edit_cm, "."); // a decimal entry begun with its point
        type(reg, R.id.register_bmi_edit_cm, "165");
        type(reg, R.id.register_bmi_edit_kg, "60");
        click(reg, R.id.register_bmi_layout_btn_save);
        // 60 kg / (1.65 m)² = 60 / 2.7225 = 22.04, shown to one decimal as 22.0.
        assertEquals("22.0", text(reg, R.id.register_main_text_stage_area_four_bmi));
        click(reg, R.id.register_main_layout_btn_new_info_next);
        click(reg, R.id.register_main_lay_stage_area_five_flow);
        wheel(4); // 5 days
        click(reg, R.id.register_main_lay_stage_area_five_duration);
        wheel(9); // 30 days
        click(reg, R.id.register_main_lay_stage_area_five_first_period);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_report_setting_date_ok)); // today
        click(reg, R.id.register_main_layout_btn_new_info_next);

        started(MainActivity.class);
        assertEquals("ann@example.com", AppPrefs.getMyInfoEmail(reg, ""));
        // Picking 30 years stores a birth year, so the check subtracts 30 from the current
        // calendar year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, AppPrefs.getMyInfoAge(reg, 0));
        assertEquals(3, AppPrefs.getMyInfoTtc(reg, 0));
        JSONArray cycles = JsonStorage.loadRecords("periodCycle");
        assertEquals(2, cycles.length());
        assertEquals(AppHelper.startOfDay(System.currentTimeMillis()), cycles.getJSONObject(1).getLong("perStartDay"));
        assertEquals(30, cycles.getJSONObject(1).getInt("Duration"));
        // The server now accepts the new account and password, with status 0.
        assertEquals(0, serverStatus(reg, "ann@example.com", "secret1"));
    }

    @Test public void logInByEmail() throws Exception {
        long start = seedAccount("bo@example.com", "secret1");
        LoginActivity login = fromGuide(R.id.guild_layout_btn_login, LoginActivity.class);
        // The failures run in order, an unknown address and then a wrong password, and each hint
        // is run out before the next try.
        logInAs(login, "nobody@example.com", "secret1");
        until(() -> hint(login).equals(login.getString(R.string.email_not_exist_hint)));
        pause();
        logInAs(login, "bo@example.com", "wrong12");
        until(() -> hint(login).equals(login.getString(R.string.account_or_passwd_error_hint)));
        pause();
        logInAs(login, "bo@example.com", "secret1");

        started(MainActivity.class);
        assertEquals(32, AppPrefs.getAccessToken(login, "").length());
        assertEquals(1990, AppPrefs.getMyInfoAge(login, 0));
        assertEquals(30, AppPrefs.getMyCycleCycleDuration(login, 0));
        // The server keeps seconds while the device stores milliseconds, hence start × 1000.
        assertEquals(start * 1000, JsonStorage.loadRecords("periodCycle").getJSONObject(1).getLong("perStartDay"));
        assertEquals("1.5", JsonStorage.loadRecords("report").getJSONObject(1).getString("gRatio"));
        // The note uploaded as notes is read back locally under the key note.
        assertEquals("cramps", JsonStorage.loadRecords("dataNote").getJSONObject(1).getString("note"));
        // Logging in schedules at least one alarm.
        assertFalse(shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test public void forgottenPassword() throws Exception {
        seedAccount("bo@example.com", "secret1");
        LoginActivity login = fromGuide(R.id.guild_layout_btn_login, LoginActivity.class);
        logInAs(login, "bo@example.org", "secret1"); // a mistyped address first
        until(() -> hint(login).equals(login.getString(R.string.email_not_exist_hint)));
        pause();
        click(login, R.id.login_main_lay_btn_forget_passwd);
        type(login, R.id.login_main_edit_email, "bo@example.com");
        click(login, R.id.login_main_layout_btn_next);
        until(() -> shown(login, R.id.login_main_lay_stage_area_main_special_code));
        String code = server.mailedCode("bo@example.com", "reset_pw");
        String wrong = code.equals("000000") ? "111111" : "000000";
        for (String tried : new String[] {wrong, wrong, wrong, code}) { // the right code on a fourth try is refused
            // Each wrong try shows a hint, which is run out before the next code is typed.
            pause();
            typeCode(login, LOGIN_CODE, tried);
        }
        // The refusal of the fourth try shows as the time-out hint, while the code stage stays on
        // screen.
        assertEquals(login.getString(R.string.code_time_out_hint), hint(login));
        assertTrue(shown(login, R.id.login_main_lay_stage_area_main_special_code));
        server.waitMillis = 0;
        pause();
        // Asks for a new code; the hint then names the address it was sent to, and the fresh code
        // is read from the server again.
        click(login, R.id.login_main_text_area_two_try_it);
        until(() -> hint(login).equals(login.getString(R.string.register_send_code) + " bo@example.com"));
        typeCode(login, LOGIN_CODE, server.mailedCode("bo@example.com", "reset_pw"));
        type(login, R.id.login_main_edit_email, "newpass9");
        type(login, R.id.login_main_edit_passwd, "newpass9");
        click(login, R.id.login_main_layout_btn_next);

        started(MainActivity.class);
        assertEquals(32, AppPrefs.getAccessToken(login, "").length());
        // The old password now gets -1 from the server and the new one gets 0.
        assertEquals(-1, serverStatus(login, "bo@example.com", "secret1"));
        assertEquals(0, serverStatus(login, "bo@example.com", "newpass9"));
    }

    /** The page the WebView of the screen's TermsFragment loads, fetched from the server. */
    static String termsPage(Activity a) throws Exception {
        // Waits for the WebView to be given a URL and checks it lies under the API base's
        // TermsOfService/ path. The page is then fetched straight from the server, since the
        // shadow WebView only records the URL.
        WebView web = a.findViewById(R.id.about_terms_webview);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerApi.getLhApiUrl() + "TermsOfService/"));
        try (InputStream in = new URL(url).openStream()) {
            // The page body is decoded as UTF-8, the charset it is checked against.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test public void termsPages() throws Exception {
        RegisterActivity reg = fromGuide(R.id.guild_layout_btn_register, RegisterActivity.class);
        click(reg, R.id.register_main_text_terms_of_use);
        assertTrue(termsPage(reg).contains("<h1>Terms of use</h1>"));
        WXGuideActivity wx = start(WXGuideActivity.class, new Intent());
        click(wx, R.id.wx_txt_privacy);
        assertTrue(termsPage(wx).contains("<h1>Data privacy</h1>"));
    }

    @Test public void changedStatement() throws Exception {
        seedAccount("bo@example.com", "secret1");
        logInAs(fromGuide(R.id.guild_layout_btn_login, LoginActivity.class), "bo@example.com", "secret1");
        // Publishes statement 3, which the check screen describes with
        // check_term_new_terms_contain_both; statement 2 below is described with the terms-only
        // text.
        server.publishNewStatement(3);
        ActivityController<MainActivity> home = Phone.home(started(MainActivity.class)); // its onResume asks the server
        CheckTermsActivity check = start(CheckTermsActivity.class, started(CheckTermsActivity.class));
        assertEquals(check.getString(R.string.check_term_new_terms_contain_both), text(check, R.id.check_term_text_contain));
        click(check, R.id.check_term_checkbox);
        click(check, R.id.check_term_lay_btn_confirm);
        assertTrue(check.isFinishing());
        home.pause().stop().restart().resume(); // back on the home screen, which sends the confirmation
        // Passing true as the default makes an unset preference read as unconfirmed, so this waits
        // until false has really been stored.
        until(() -> !AppPrefs.getStatementIsConfirm(app(), true));
        Message m = msg();
        ServerApi.checkStatementVersion(app(), m, AppPrefs.getAccessToken(app(), ""));
        // The server answers statement_status 0 once the confirmation has reached it.
        assertEquals(0, new JSONObject(m.obj.toString()).getInt("statement_status"));

        server.publishNewStatement(2);
        home.pause().stop().restart().resume();
        CheckTermsActivity again = start(CheckTermsActivity.class, started(CheckTermsActivity.class));
        assertEquals(check.getString(R.string.check_term_new_terms_contain_terms), text(again, R.id.check_term_text_contain));
        click(again, R.id.check_term_lay_btn_back);
        // Disagreeing logs the user out: the guide screen is started, both screens finish, and the
        // stored email and login status are cleared.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_check_terms_dialog_text_disagree));
        started(WXGuideActivity.class);
        assertTrue(again.isFinishing() && home.get().isFinishing());
        assertEquals("", AppPrefs.getMyInfoEmail(app(), ""));
        assertFalse(AppPrefs.getUserBasicLoginStatus(app(), false));
    }

    static int dot(Activity a, int id) {
        // The drawable resource the dot's background was inflated from, read through its shadow.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test public void guidePages() throws Exception {
        ScrollWelcomeActivity welcome = start(ScrollWelcomeActivity.class, new Intent());
        ViewPager pager = welcome.findViewById(R.id.welcome_viewpager);
        // Jumping without smooth scrolling and then idling lets the page-change listener switch
        // the dots before the check.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.welcome_scroll_dot_select, dot(welcome, R.id.welcome_dot_two));
        click(pager.findViewById(R.id.welcome_btn_start_app));
        started(NewGuildActivity.class);

        NewGuildActivity guide = start(NewGuildActivity.class, new Intent());
        ViewPager pages = guide.findViewById(R.id.guild_viewpager);
        int[] dots = {R.id.login_image_dot_one, R.id.login_image_dot_two, R.id.login_image_dot_three};
        // Starts at page 1, because page 0 is already shown on start; each page's own dot must
        // then show the selected drawable.
        for (int p = 1; p < 3; p++) {
            pages.setCurrentItem(p, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.login_scroll_dot_select, dot(guide, dots[p]));
        }
        // Both buttons are clicked on the same guide screen, and each must start its own screen.
        click(guide, R.id.guild_layout_btn_register);
        started(RegisterActivity.class);
        click(guide, R.id.guild_layout_btn_login);
        started(LoginActivity.class);
    }

    @Test public void launcherRoutes() throws Exception {
        click(start(AnimWelcomeActivity.class, new Intent()), R.id.welcome_btn_start_app);
        started(NewGuildActivity.class);
        // With the login status set, the launcher finishes itself and goes to the home screen
        // instead of the guide.
        AppPrefs.setUserBasicLoginStatus(app(), true);
        assertTrue(start(AnimWelcomeActivity.class, new Intent()).isFinishing());
        started(MainActivity.class);
    }
}
