package com.dortalor.lh.guide.register;

/**
 * Callbacks through which a register step shows its hint and moves the flow.
 */
public interface RegisterStepListener {
    void showHint(boolean error, String hint);
    void onEmailValid();
    void onPasswordConfirmed();
}
