/*
 * Callbacks the account screen's host gives its fragments: navigation, toasts, export flag.
 */
package com.dortalor.lh.setting.account;

public interface AccountView {
    void popToAccountScreen();
    void openForgotPassword(String key);
    void showToast(String msg);
    boolean isExportAllowed();
    void setExportAllowed(boolean b);
}
