/*
 * Runs account requests to the server off the calling thread. Each public method starts a new
 * thread that takes a Message from the caller's Handler. It then hands that Message, with the
 * Context stored at construction, to the matching ServerApi call, which receives the Message to
 * fill in.
 */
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

    /**
     * The enum constant's name is what gets sent, so RequestType.reset_pw goes out as the string
     * "reset_pw".
     */
    public void sendVerificationMail(final Handler h, final String account, final RequestDispatcher.RequestType type, final String lang)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.sendVerificationMail(context, msg, account, type.name(), lang);
            }
        }).start();
    }

    public void registerOrLogin(final Handler h, final String account, final String password)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                // A fixed "none" is passed as the last argument, and callers cannot supply it
                // here.
                ServerApi.registerOrLogin(context, msg, account, password, "none");
            }
        }).start();
    }

    public void exportProductData(final Handler h, final String token, final String email, final String clientInfo)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.exportProductData(context, msg, token, email, clientInfo);
            }
        }).start();
    }

    public void resetPassword(final Handler h, final String account, final String password)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Message msg = h.obtainMessage();
                ServerApi.resetPassword(context, msg, account, password);
            }
        }).start();
    }
}
