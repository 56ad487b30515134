/*
 * Checks what must hold before a password is sent to the server for verification. The checks run
 * in a fixed order: network, then a non-empty email and password. The first one that fails is
 * reported to the view as an error hint, and only when all pass does the view get the pair.
 */
package com.dortalor.lh.presenter;

import com.dortalor.lh.R;
import com.dortalor.lh.setting.account.export.ExportDataView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;

public class ExportDataPresenter {

    private ExportDataView view;

    private TextProvider resources;

    public ExportDataPresenter(final ExportDataView view,
                               final TextProvider resources){
        this.view = view;
        this.resources = resources;
    }

    /**
     * Network first, then a non-empty email and password. Only then is the password sent to the
     * server by verifyPassword.
     */
    public void confirmPassword(String email, String pwd){
        // The network check comes first, so with no connection an empty field still shows the
        // network hint.
        if (!AppHelper.isNetworkAvailable(resources.getContext())){
            view.showHint(true,resources.getString(R.string.network_error_hint));
        }else if (email.equals("") || pwd.equals("")){
            view.showHint(true,resources.getString(R.string.account_or_passwd_error_hint));
        }else{
            view.verifyPassword(email, pwd);
        }
    }
}
