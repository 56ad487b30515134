package com.dortalor.lh.setting.account.changepwd;

/**
 * interface to combine with view and presenter
 */
public interface ChangePwdView {
    /**
     * Implemented by ChangePwdFragment. Called by ChangePwdPresenter after it checks the input.
     */
    void verifyPassword(String accName, String pwd);
    void updatePassword(String newPwd);
    void showHint(boolean error, String hint);
}
