package com.dortalor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Each call starts a new thread for a single ServerApi request.
 */
public class ApiThreadRunner {
    private Context context;

    public ApiThreadRunner(Context context) {
        this.context = context;
    }

    public void uploadInBackground(final Handler uploadHandler,final String data)
    {
        new Thread(new Runnable(){
            public void run() {
                // The message comes from the handler, so its target is that handler and its
                // thread.
                Message msg = uploadHandler.obtainMessage();
                ServerApi.getUserConf(context, msg, data);
            }
        }).start();
    }
    public void uploadWithDataInBackground(final Handler uploadHandler, final String data, final String fData, final String sData)
    {
        new Thread(new Runnable(){
            public void run() {
                Message msg = uploadHandler.obtainMessage();
                ServerApi.updateTestReport(context, msg, data, fData, sData);
            }
        }).start();
    }
    public void downloadInBackground(final String data, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.exchangeWeChatCode(context, msg, data);
            }
        }).start();
    }
    public void downloadSignedInBackground(final String data, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.validateUsername(context, msg, data);
            }
        }).start();
    }
    public void downloadWithDefaultKeyInBackground(final String data, final Handler downloadHandler) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                ServerApi.registerOrLogin(context, msg, data, "YOUR_APP_KEY", "none");
            }
        }).start();
    }
}
