package com.dortalor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class RequestDispatcher
{
    private Context context;
    private Handler handler;

    void sendRegistration(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateUserInfo(context, msg, account);
            }
        }).start();
    }

    public void sendLogin(final Context ct, Handler h, final String account, final String access_key)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.registerOrLogin(context, msg, account, access_key, "none");
            }
        }).start();
    }

    public void sendRegistrationWithType(final Context ct, Handler h, final String account, final RequestType type, final String extra)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.sendVerificationMail(context, msg, account, type.name(), extra);
            }
        }).start();
    }

    public void sendSubmit(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.cleanUserData(context, msg, account);
            }
        }).start();
    }

    public void sendResetPassword(final Context ct, Handler h, final String account, final String origin, final String new_pwd)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateTestReport(context, msg, account, origin, new_pwd);
            }
        }).start();
    }


    public void sendSwapped(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.testConnectionSwapped(context, account, msg);
            }
        }).start();
    }

    public void sendUpdate(final Context ct, Handler h, final String account, final String new_pwd)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.resetPassword(context, msg, account, new_pwd);
            }
        }).start();
    }

    public void sendRecovery(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.getUserConf(context, msg, account);
            }
        }).start();
    }

    public void sendRequestHandlerLast(final Context ct, final String account, final Handler h)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.validateUsername(context, msg, account);
            }
        }).start();
    }


    void clear(final Context ct)
    {
        context = ct;
        new Thread(new Runnable()
        {
            public void run()
            {
                ServerApi.uploadPendingPhotos(context);
            }
        }).start();
    }

    void refresh(final Context ct)
    {
        context = ct;
        new Thread(new Runnable()
        {
            public void run()
            {
                ServerApi.uploadErrorReports(context);
            }
        }).start();
    }

    void sendDelete(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateUserStatement(ct, msg, account);
            }
        }).start();
    }

    void sendFetch(final Context ct, Handler h, final String account)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.checkStatementVersion(ct, msg, account);
            }
        }).start();
    }

    void sendLog(final Context ct, Handler h, final String info)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Message msg = h.obtainMessage();
                DeviceLogApi.uploadDeviceLog(context, msg, info);
            }
        }).start();
    }

    void sendCheck(final Context ct, Handler h, final String account, final String access_key)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateCalendar(context, msg, account, access_key);
            }
        }).start();
    }

    void sendVerify(final Context ct, Handler h, final String account, final String access_key)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateCalendarNotes(context, msg, account, access_key);
            }
        }).start();
    }

    public enum RequestType
    {
        registration,
        reset_pw,
    }
}
