package com.dortalor.lh.guide.register;

/**
 * Callbacks through which a register step reports height and navigation.
 */
public interface RegisterStepListener {
    void onHeightResult(boolean isSuccess, String guid);
    void onBack();
    void onFinish();
}
