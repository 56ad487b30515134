/*
 * Runs single ServerApi requests off the calling thread. Each method starts a new Thread that
 * takes a Message from the caller's Handler and passes it to the matching ServerApi call along
 * with the stored Context. Because obtainMessage targets that Handler, the Message belongs to the
 * caller's Handler even though the request runs on the background thread.
 */
package com.dortalor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ApiThreadRunner {
    private Context context;

    public ApiThreadRunner(Context context) {
        this.context = context;
    }

    /**
     * Every call starts a fresh thread with no pooling or limit, so overlapping calls run in
     * parallel and finish in any order.
     */
    public void getUserConfInBackground(final Handler uploadHandler,final String token)
    {
        new Thread(new Runnable(){
            public void run() {
                Message msg = uploadHandler.obtainMessage();
                ServerApi.getUserConf(context, msg, token);
            }
        }).start();
    }
    public void updateTestReportInBackground(final Handler uploadHandler, final String token, final String reports, final String deletes)
    {
        new Thread(new Runnable(){
            public void run() {
                Message msg = uploadHandler.obtainMessage();
                ServerApi.updateTestReport(context, msg, token, reports, deletes);
            }
        }).start();
    }
    public void exchangeWeChatCodeInBackground(final String code, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.exchangeWeChatCode(context, msg, code);
            }
        }).start();
    }
    public void validateUsernameInBackground(final String account, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.validateUsername(context, msg, account);
            }
        }).start();
    }
    /**
     * The two trailing arguments are fixed literals passed unchanged on every call; only the
     * account varies.
     */
    public void registerOrLoginInBackground(final String account, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.registerOrLogin(context, msg, account, "YOUR_APP_KEY", "none");
            }
        }).start();
    }
}
