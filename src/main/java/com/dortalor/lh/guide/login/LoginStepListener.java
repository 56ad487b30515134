/*
 * Callbacks a login step uses to show hints and report valid input.
 */
package com.dortalor.lh.guide.login;

public interface LoginStepListener {
    void showHint(boolean error, String hint);
    void onLoginInputValid();
    void onEmailValid();
    void onNewPasswordValid();
}
