/*
 * Drives the register and login screens and their presenters under Robolectric against a local
 * LhServer, checking the hints, screens and preferences a user ends up with. Each test gets its
 * own server and starts from cleared AppPrefs. The server's base URL goes into the "lh.api.base"
 * system property before any screen is opened, and the server is stopped after the test. Screen
 * helpers such as fromGuide, type, click, until, hint and logInAs come statically from
 * AccountJobsTest. The tests cover registration code tries and skipping sign-up, password and
 * address limits, and a rejected token followed by a server that stops mid-login.
 */
package com.dortalor.lh.guide;

import static com.dortalor.lh.guide.AccountJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dortalor.lh.MainActivity;
import com.dortalor.lh.Phone;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.login.LoginActivity;
import com.dortalor.lh.guide.login.LoginStepListener;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.guide.register.RegisterStepListener;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.presenter.LoginPresenter;
import com.dortalor.lh.presenter.RegisterPresenter;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.stub.LhServer;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on: code tries, password limits, and the status codes the screens read. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    LhServer server;

    @Before public void startServer() throws Exception {
        // The base URL is read back from the server rather than fixed, so the property can only be
        // set once the server exists, and it must be set before any request.
        server = new LhServer(0);
        System.setProperty("lh.api.base", server.getBaseUrl());
        // Cleared so that a login or cached report left by another test cannot change which screen
        // or hint shows here.
        AppPrefs.clearAll(app());
    }

    @After public void stopServer() {
        server.stop();
    }

    @Test public void registerAddressCodeTriesAndLater() throws Exception {
        // The address is already taken, so the first Next must stop at the in-use hint.
        seedAccount("bo@example.com", "secret1");
        RegisterActivity reg = fromGuide(R.id.guild_layout_btn_register, RegisterActivity.class);
        type(reg, R.id.register_edittext_email, "bo@example.com");
        click(reg, R.id.register_main_layout_btn_next);
        until(() -> hint(reg).equals(reg.getString(R.string.email_be_used_hint))); // validateUsername 0
        pause();
        type(reg, R.id.register_edittext_email, "cy@example.com");
        click(reg, R.id.register_main_layout_btn_next);
        until(() -> shown(reg, R.id.register_main_lay_stage_area_two));
        pause();
        String code = server.mailedCode("cy@example.com", "registration");
        // Any six digits other than the mailed code: 111111 is used only when the mailed code
        // happens to be 000000, so the wrong code never matches.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Three wrong tries: the first two get the code-error hint, and the third already gets the
        // time-out hint, so the code is spent after three failures.
        for (int hint : new int[] {R.string.code_error_hint, R.string.code_error_hint, R.string.code_time_out_hint}) {
            typeCode(reg, REG_CODE, wrong);
            assertEquals(reg.getString(hint), hint(reg));
            pause();
        }
        typeCode(reg, REG_CODE, code); // a fourth try, even with the right code, is refused
        assertEquals(reg.getString(R.string.code_time_out_hint), hint(reg));
        assertFalse(shown(reg, R.id.register_main_lay_stage_area_three));
        pause();
        // Back and then Next asks for a fresh code for the same address.
        click(reg, R.id.register_main_layout_btn_back);
        click(reg, R.id.register_main_layout_btn_next); // a new code within two minutes: the server answers -5
        until(() -> hint(reg).equals(reg.getString(R.string.wait_two_min_hint)));
        pause();

        // Skipping registration opens stage four and marks a basic login, yet no address is stored
        // for the user.
        assertTrue(shown(reg, R.id.register_text_btn_later));
        click(reg, R.id.register_text_btn_later);
        assertTrue(shown(reg, R.id.register_main_lay_stage_area_four));
        assertTrue(AppPrefs.getUserBasicLoginStatus(reg, false));
        assertEquals("", AppPrefs.getMyInfoEmail(reg, ""));
    }

    /**
     * Both presenters report into one list, so the expected list is the exact order of calls: for
     * each password, the register result and then the login result.
     */
    @Test public void passwordLimits() {
        List<String> seen = new ArrayList<>();
        RegisterPresenter register = new RegisterPresenter(new RegisterStepListener() {
            public void showHint(boolean error, String hint) { seen.add(hint); }
            public void onEmailValid() { seen.add("email"); }
            public void onPasswordConfirmed() { seen.add("ok"); }
        }, new TextProvider(app()));
        LoginPresenter login = new LoginPresenter(new LoginStepListener() {
            public void showHint(boolean error, String hint) { seen.add(hint); }
            public void onLoginInputValid() { seen.add("login"); }
            public void onEmailValid() { seen.add("email"); }
            public void onNewPasswordValid() { seen.add("ok"); }
        }, new TextProvider(app()));
        // Lengths 5, 6, 20 and 21: 5 and 21 each give the limit hint twice, while 6 and 20 each
        // give "ok" twice, so accepted passwords run from 6 to 20 characters.
        for (String pwd : new String[] {"12345", "123456", "12345678901234567890", "123456789012345678901"}) {
            register.checkRegisterPasswordConfirm(pwd, pwd);
            login.checkPasswordConfirm(pwd, pwd);
        }
        // Then come a mismatched confirmation, an empty login password and an address with nothing
        // after the domain name, each adding its own hint.
        register.checkRegisterPasswordConfirm("123456", "123457");
        login.checkLogin("bo@example.com", "");
        login.checkEmail("bo@example");
        String limit = app().getString(R.string.passwd_limit_hint);
        assertEquals(Arrays.asList(limit, limit, "ok", "ok", "ok", "ok", limit, limit,
                app().getString(R.string.confirm_passwd_error_hint), app().getString(R.string.account_or_passwd_error_hint),
                app().getString(R.string.email_format_error_hint)), seen);
    }

    @Test public void staleTokenAndNoServer() throws Exception {
        Phone.setUp(true);
        seedAccount("bo@example.com", "secret1");
        // Logs in through the guide, so MainActivity starts with a valid session before the token
        // is replaced.
        logInAs(fromGuide(R.id.guild_layout_btn_login, LoginActivity.class), "bo@example.com", "secret1");
        Intent opened = started(MainActivity.class);
        AppPrefs.setAccessToken(app(), "stale"); // a token the server no longer knows
        JsonStorage.addTestResult(System.currentTimeMillis() - 3600000, 3, 2, 2, "1", "2", "0", "0", "0.5", "15",
                "1.0", "phone", app()); // a test the server has not had yet
        MainActivity home = Phone.home(opened).get(); // the home's sync is answered -6
        // The rejected sync has to raise the logout dialog. Confirming it clears the address,
        // finishes the home screen and starts WXGuideActivity.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.custom_ask_logout_dialog_text_confirm));
        started(WXGuideActivity.class);
        assertTrue(home.isFinishing());
        assertEquals("", AppPrefs.getMyInfoEmail(home, ""));

        // the server goes away once it has found the address (no reply: -4); the test not sent stays for the next time
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("setting", false));
        synchronized (server) { // the address check waits for the server
            logInAs(login, "bo@example.com", "secret1");
        }
        Phone.answered();
        server.stop();
        until(() -> hint(login).equals(login.getString(R.string.server_fail_hint)));
        // The report cache left at logout is still non-empty, since the upload never got through.
        assertFalse(AppPrefs.getLogoutReportCache(app(), "").isEmpty());
        RegisterActivity reg = start(RegisterActivity.class, new Intent().putExtra("setting", false));
        // Terms of use also need the server: with it gone, a toast shows the server-fail hint and
        // no terms fragment is added.
        click(reg, R.id.register_main_text_terms_of_use);
        until(() -> reg.getString(R.string.server_fail_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(reg.getFragmentManager().findFragmentByTag("register_fragment_terms_privacy"));
    }
}
