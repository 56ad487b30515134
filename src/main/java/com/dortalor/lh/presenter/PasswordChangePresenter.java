/*
 * Validates a new password before the ForgetPwdView submits it, showing one hint string from the
 * TextProvider for the first failed check.
 */
package com.dortalor.lh.presenter;

import com.dortalor.lh.R;
import com.dortalor.lh.setting.account.forgetpwd.ForgetPwdView;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;

public class PasswordChangePresenter {

    private ForgetPwdView view;

    private TextProvider resources;

    public PasswordChangePresenter(final ForgetPwdView view,
                                   final TextProvider resources){
        this.view = view;
        this.resources = resources;
    }

    /**
     * Checks run in order: network, then length, then match. Only the first failure is shown, and
     * submitNewPassword gets confirmPassword only when all three pass.
     */
    public void changePassword(String password,String confirmPassword){
        // Network availability comes from AppHelper using the TextProvider's context; without it,
        // length and match are not checked.
        if (AppHelper.isNetworkAvailable(resources.getContext())){
            // Lengths 6 through 20 pass, so 21 characters gets the limit hint even if both entries
            // match.
            if (password.length() >= 6 && password.length() <= 20){
                if (password.equals(confirmPassword)){
                    view.submitNewPassword(confirmPassword);
                }else{
                    view.showHint(true,resources.getString(
                            R.string.confirm_passwd_error_hint));
                }
            }else{
                view.showHint(true,resources.getString(
                        R.string.passwd_limit_hint));
            }
        }else{
            view.showHint(true,resources.getString(
                    R.string.network_error_hint));
        }
    }
}
