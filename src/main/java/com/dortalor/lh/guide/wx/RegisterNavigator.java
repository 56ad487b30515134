/*
 * Callbacks a host screen provides so each registration step can move to another step or end the
 * flow.
 */
package com.dortalor.lh.guide.wx;

public interface RegisterNavigator {
    void showBmiStep();

    void showRegisterStep();

    void showPeriodStep();

    void finishRegistration();
}
