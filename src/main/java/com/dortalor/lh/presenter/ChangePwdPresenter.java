package com.dortalor.lh.presenter;

import com.dortalor.lh.R;
import com.dortalor.lh.setting.account.changepwd.ChangePwdView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;

public class ChangePwdPresenter {

    private ChangePwdView view;

    private TextProvider resources;

    public ChangePwdPresenter(final ChangePwdView view,
                              final TextProvider resources){
        this.view = view;
        this.resources = resources;
    }

    /**
     * Network first, then a non-empty account and password. Only then is the password sent to the
     * server by verifyPassword.
     */
    public void checkCurrentPassword(String account, String pwd){
        if (!AppHelper.isNetworkAvailable(resources.getContext())){
            view.showHint(true,resources.getString(R.string.network_error_hint));
        }else if (account.equals("") || pwd.equals("")){
            view.showHint(true,resources.getString(R.string.account_or_passwd_error_hint));
        }else{
            view.verifyPassword(account, pwd);
        }
    }

    /**
     * The rules of PasswordChangePresenter.changePassword: network, 6 to 20 chars, then match.
     * updatePassword gets the new password only when all three pass.
     */
    public void checkNewPassword(String pwd, String confirm){
        if (!AppHelper.isNetworkAvailable(resources.getContext())){
            view.showHint(true,resources.getString(R.string.network_error_hint));
        }else if (pwd.length() < 6 || pwd.length() > 20){
            view.showHint(true,resources.getString(R.string.passwd_limit_hint));
        }else if (!pwd.equals(confirm)){
            view.showHint(true,resources.getString(R.string.confirm_passwd_error_hint));
        }else{
            view.updatePassword(pwd);
        }
    }
}
