/*
 * Validates registration input, sending each success to its RegisterStepListener callback and each
 * failure to showHint, and computes BMI from height and weight.
 */
package com.dortalor.lh.presenter;

import com.dortalor.lh.R;
import com.dortalor.lh.guide.register.RegisterStepListener;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;

public class RegisterPresenter {

    private TextProvider resources;

    private RegisterStepListener view;

    public RegisterPresenter(final RegisterStepListener view,
                             final TextProvider resources){
        this.view = view;
        this.resources = resources;
    }

    /**
     * height is in centimetres, divided by 100 before squaring, and the result is rounded to two
     * decimals; either value at 0 returns 0. Example: 170 and 65 give 65 / 2.89 = 22.491...,
     * returned as 22.49.
     */
    public float calculateBmi(float height, float weight) {

        if (weight == 0 || height == 0) {
            return 0;
        } else {
            float g = (height / 100);
            return (float) Math.round((weight / (g * g)) * 100) / 100;
        }
    }

    public void checkEmailFormat(String email){
        // Success goes to onEmailValid, and every failure hint goes through showHint.
        if(!email.equals("") && AppHelper.isValidEmail( email) ){
            view.onEmailValid();
        }else{
            view.showHint(true,resources.getString(
                    R.string.email_format_error_hint));
        }
    }

    /**
     * Length 6 to 20 inclusive is checked before the match, the same rule as the login and
     * password change checks.
     */
    public void checkRegisterPasswordConfirm(String password,String passwordConfirm){
        if(password.length() >= 6 && password.length() <= 20){
            if(password.equals(passwordConfirm)){
                view.onPasswordConfirmed();
            }else{
                view.showHint(true,resources.getString(
                        R.string.confirm_passwd_error_hint));
            }
        }else{
            view.showHint(true,resources.getString(
                    R.string.passwd_limit_hint));
        }
    }
}
