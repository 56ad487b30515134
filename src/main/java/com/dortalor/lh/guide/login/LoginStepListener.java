package com.dortalor.lh.guide.login;

/**
 * Callbacks through which a login step reports its result and moves the flow.
 */
public interface LoginStepListener {
    void onLoginResult(boolean isSuccess, String guid);
    void onNext();
    void onRetry();
    void onSkip();
}
