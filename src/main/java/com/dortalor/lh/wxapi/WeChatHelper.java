/*
 * Wraps the WeChat SDK for the rest of the app. One shared IWXAPI, created and registered on first
 * use, serves the install check, the jump to the official-account profile and the login request.
 * requestLogin issues a random state token and keeps it, and WXEntryActivity later passes the
 * state WeChat echoes back to consumeLoginState, which can succeed only once for each token.
 * Without WeChat installed, both requests show a toast instead.
 */
package com.dortalor.lh.wxapi;

import android.content.Context;
import android.widget.Toast;

import com.dortalor.lh.R;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

public class WeChatHelper {
    private static IWXAPI api;
    private static final SecureRandom stateRandom = new SecureRandom();
    /**
     * The last state issued by requestLogin; each consumeLoginState call clears it.
     */
    private static String loginState;

    public static boolean isWxInstalled(Context context) {
        IWXAPI api = getApi(context);
        return api.isWXAppInstalled();
    }

    public static void openBizProfile(Context context) {
        if (isWxInstalled(context)) {
            JumpToBizProfile.Req request = new JumpToBizProfile.Req();
            request.toUserName = "YOUR_WECHAT_BIZ_USERNAME";
            request.extMsg = "";
            request.profileType = 0;
            IWXAPI api = getApi(context);
            api.sendReq(request);
        } else {
            Toast.makeText(context,
                    context.getString(R.string.wechat_no_wechart_app), Toast.LENGTH_SHORT).show();
        }
    }

    public static void requestLogin(Context context) {
        if (isWxInstalled(context)) {
            SendAuth.Req request = new SendAuth.Req();
            request.scope = "snsapi_userinfo";
            request.state = newLoginState();
            IWXAPI api = getApi(context);
            api.sendReq(request);
        } else {
            Toast.makeText(context,
                    context.getString(R.string.wechat_no_wechart_app), Toast.LENGTH_SHORT).show();
        }
    }

    private static synchronized String newLoginState() {
        // 130 random bits written in base 32 give a string of at most 26 characters, since each
        // digit carries 5 bits.
        loginState = new BigInteger(130, stateRandom).toString(32);
        return loginState;
    }

    /**
     * Clears the token before comparing, so each issued state matches at most once, and a null or
     * differing state fails; a newer requestLogin replaces any earlier pending token.
     */
    static synchronized boolean consumeLoginState(String state) {
        String expected = loginState;
        loginState = null;
        return expected != null && expected.equals(state);
    }

    private static IWXAPI getApi(Context context) {
        // The first context passed in creates and registers the shared instance, and later calls
        // reuse it.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
        return api;
    }
}
