package com.dortalor.lh.presenter;

import com.dortalor.lh.setting.account.changepwd.ChangePwdView;
import com.dortalor.lh.setting.account.export.ExportDataView;
import com.dortalor.lh.setting.account.forgetpwd.ForgetPwdView;
import com.dortalor.lh.text.TextProvider;

/**
 * The change-password screen's two steps follow the rules of two other screens: the current
 * password is checked as ExportDataPresenter.confirmPassword checks it, the new one as
 * PasswordChangePresenter.changePassword does.
 */
public class ChangePwdPresenter {

    private ExportDataPresenter currentPasswordCheck;

    private PasswordChangePresenter newPasswordCheck;

    public ChangePwdPresenter(final ChangePwdView view,
                              final TextProvider resources){
        Views views = new Views(view);
        this.currentPasswordCheck = new ExportDataPresenter(views, resources);
        this.newPasswordCheck = new PasswordChangePresenter(views, resources);
    }

    /** Network, then a non-empty account and password; only then verifyPassword. */
    public void checkCurrentPassword(String account, String pwd){
        currentPasswordCheck.confirmPassword(account, pwd);
    }

    /** Network, 6 to 20 chars, then match; only then updatePassword. */
    public void checkNewPassword(String pwd, String confirm){
        newPasswordCheck.changePassword(pwd, confirm);
    }

    /** ChangePwdView as the views of those two presenters. */
    private static class Views implements ExportDataView, ForgetPwdView {
        private final ChangePwdView view;

        Views(ChangePwdView view) {
            this.view = view;
        }

        @Override
        public void verifyPassword(String account, String pwd) {
            view.verifyPassword(account, pwd);
        }

        @Override
        public void submitNewPassword(String pwd) {
            view.updatePassword(pwd);
        }

        @Override
        public void showHint(boolean error, String hint) {
            view.showHint(error, hint);
        }
    }
}
