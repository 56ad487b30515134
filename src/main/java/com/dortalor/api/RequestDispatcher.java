/*
 * Runs each server request on a new background thread so the caller's thread is not blocked. Most
 * methods record the given Context and Handler in instance fields, obtain a Message from the
 * Handler inside the thread, and pass it to a ServerApi or DeviceLogApi call that receives the
 * Message to fill in. The caller sees the result only in that Handler. The two upload methods take
 * no Handler and give the caller no reply. Package-private methods can be called only from
 * com.dortalor.api, for example by BoardSync.
 */
package com.dortalor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class RequestDispatcher
{
    private Context context;
    private Handler handler;

    /**
     * Sends the session token to ServerApi.updateUserInfo, and only classes in this package can
     * call it.
     */
    void sendUserInfo(final Context ct, Handler h, final String token)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // obtainMessage runs on the worker thread, but the Message's target is still h, so
                // its contents are handled on h's Looper thread.
                Message msg = h.obtainMessage();
                ServerApi.updateUserInfo(context, msg, token);
            }
        }).start();
    }

    public void sendRegisterOrLogin(final Context ct, Handler h, final String account, final String password)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                // As in AccountRequest, the last argument is fixed to "none".
                ServerApi.registerOrLogin(context, msg, account, password, "none");
            }
        }).start();
    }

    public void sendVerificationMail(final Context ct, Handler h, final String account, final RequestType type, final String extra)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                // The type is sent as its enum constant name, and extra is passed through
                // unchanged.
                ServerApi.sendVerificationMail(context, msg, account, type.name(), extra);
            }
        }).start();
    }

    public void sendCleanUserData(final Context ct, Handler h, final String token)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.cleanUserData(context, msg, token);
            }
        }).start();
    }

    /**
     * reports and deletes are passed unchanged to ServerApi.updateTestReport along with the token.
     */
    public void sendTestReports(final Context ct, Handler h, final String token, final String reports, final String deletes)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateTestReport(context, msg, token, reports, deletes);
            }
        }).start();
    }


    public void requestPageUrl(final Context ct, Handler h, final String url)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                // ServerApi.fetchPageUrl takes the url before the Message, unlike the other calls
                // here.
                ServerApi.fetchPageUrl(context, url, msg);
            }
        }).start();
    }

    public void sendResetPassword(final Context ct, Handler h, final String account, final String password)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.resetPassword(context, msg, account, password);
            }
        }).start();
    }

    public void sendGetUserConf(final Context ct, Handler h, final String token)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.getUserConf(context, msg, token);
            }
        }).start();
    }

    /**
     * The Handler comes last in this method's parameters, unlike in the other methods.
     */
    public void sendValidateUsername(final Context ct, final String account, final Handler h)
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


    /**
     * Fire-and-forget: no Handler or Message is involved, so the caller is not told when the
     * upload ends, and the same holds for uploadErrorReports.
     */
    void uploadPendingPhotos(final Context ct)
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

    void uploadErrorReports(final Context ct)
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

    void sendStatementAccepted(final Context ct, Handler h, final String token)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                // This thread passes the ct parameter itself rather than the context field, as
                // sendCheckStatementVersion does too.
                ServerApi.updateUserStatement(ct, msg, token);
            }
        }).start();
    }

    void sendCheckStatementVersion(final Context ct, Handler h, final String token)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.checkStatementVersion(ct, msg, token);
            }
        }).start();
    }

    /**
     * The info string goes to DeviceLogApi.uploadDeviceLog, which sets what to the server status
     * or -4 and sends the Message. BoardSync.start relies on this to reach its status handler.
     */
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

    void sendCalendar(final Context ct, Handler h, final String token, final String calendar)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateCalendar(context, msg, token, calendar);
            }
        }).start();
    }

    void sendCalendarNotes(final Context ct, Handler h, final String token, final String notes)
    {
        context = ct;
        handler = h;
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.updateCalendarNotes(context, msg, token, notes);
            }
        }).start();
    }

    /**
     * Constant names are sent to the server as text through name(), so renaming a constant changes
     * the value sent.
     */
    public enum RequestType
    {
        registration,
        reset_pw,
    }
}
