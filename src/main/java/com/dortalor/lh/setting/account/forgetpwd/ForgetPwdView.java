/*
 * Callbacks for submitting a new password and showing hints.
 */
package com.dortalor.lh.setting.account.forgetpwd;

public interface ForgetPwdView
{
    void submitNewPassword(String password);
    void showHint(boolean error, String hint);
}
