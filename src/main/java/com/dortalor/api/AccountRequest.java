package com.dortalor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class AccountRequest
{
    private Context context;

    public AccountRequest(Context c)
    {
        context = c;
    }

    public void requestWithType(final Handler h, final String account, final RequestDispatcher.RequestType type, final String extra)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.sendVerificationMail(context, msg, account, type.name(), extra);
            }
        }).start();
    }

    public void requestNoExtra(final Handler h, final String account, final String access_key)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.registerOrLogin(context, msg, account, access_key, "none");
            }
        }).start();
    }

    public void request(final Handler h, final String account, final String access_key, final String client_time)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.exportProductData(context, msg, account, access_key, client_time);
            }
        }).start();
    }

    public void requestSimple(final Handler h, final String account, final String access_key)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.resetPassword(context, msg, account, access_key);
            }
        }).start();
    }
}
