/*
 * Runs a sign-up flow through five screens, each kept in the stage field: 0 email, 1 six-box
 * verification code, 2 password, 3 age, time trying to conceive and BMI, 4 flow length, cycle
 * length and first period date. One click listener routes every button and dialog button; the
 * presenter checks input, and the server requests go through RequestDispatcher with WeakHandler
 * callbacks that call setStage to move on. The flags codeSending and passwordSubmitting and the
 * 500 ms click debounce keep a second request from starting while one is pending. Picker values
 * live in fields while a dialog is open and are written to AppPrefs when its OK button is pressed.
 * Finishing stage 4 builds the period cycles and opens MainActivity.
 */
package com.dortalor.lh.guide.register;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.dialog.MonthOptions;
import com.dortalor.api.RequestDispatcher;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.ArrayWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.guide.NewGuildActivity;
import com.dortalor.lh.guide.login.LoginActivity;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.presenter.RegisterPresenter;
import com.dortalor.lh.setting.TermsFragment;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.util.WeakHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CycleListener for CycleCalculator, storing computed cycles through JsonStorage, and
 * as the RegisterStepListener whose showHint, onEmailValid and onPasswordConfirmed callbacks drive
 * the screens.
 */
public class RegisterActivity extends BasicActivity implements CycleListener,
		RegisterStepListener {

	/*************/
	/* VARIABLES */
	/*************/

	private Context appContext;

	/**
	 * Checks the email format and password confirmation and computes BMI; it is built in onCreate
	 * with this activity as its listener.
	 */
	private RegisterPresenter registerHelper;
	/**
	 * Built in onCreate after bindViews, because it needs appContext; it is given this activity,
	 * so the cycles it computes when stage 4 finishes reach updateCycle and addCycle.
	 */
	private CycleCalculator cycleCalculator;
	/**
	 * Its context becomes appContext in bindViews, so it must be created first.
	 */
	private TextProvider textProvider;

	// time of the last back press, for the double-press exit
	private long lastBackPressTime;

	// The current "stage" of the activity, corresponds to current layout
	private int stage;
	/**
	 * Holds whichever dialog is open: a wheel picker, the date picker or the complete-info notice.
	 * Each new dialog replaces the reference, the OK, cancel and confirm buttons dismiss it, and
	 * onDestroy dismisses it if it is still showing.
	 */
	private Dialog dialog;

	// Views
	private TextView tryItText, termsText, privacyText, laterText, hintText,
			titleText;
	/**
	 * Show the chosen flow length, cycle length, first period date and the shortest and longest
	 * cycle lengths on the stage 4 screen.
	 */
	private TextView flowValueText, durationValueText, firstPeriodValueText,
			minDurationText, maxDurationText;
	/**
	 * Show the chosen age, time trying to conceive and BMI on stage 3; passwordLimitText is shown
	 * only in stage 2.
	 */
	private TextView ageText, ttcText, bmiText, passwordLimitText;
	/**
	 * Its color changes to match the background of stages 3 and 4.
	 */
	private IconFontTextView backIcon;
	/**
	 * emailInput is reused as the password field in stage 2, where setStage clears it and changes
	 * its hint and input type. The six code boxes are filled one at a time, driven by codeWatcher,
	 * focusCodeInput and onKeyDown.
	 */
	private EditText emailInput, confirmPasswordInput, codeInputOne,
			codeInputTwo, codeInputThree, codeInputFour, codeInputFive,
			codeInputSix;
	/**
	 * Its alpha is 0.5 while the next button is disabled and 1.0 while it is enabled, as set by
	 * emailWatcher.
	 */
	private ImageView nextButtonBackground;
	private ProgressBar progressBar;
	/**
	 * Recolored by focusListener when an input field gains or loses focus.
	 */
	private View progressUnderline;
	/**
	 * The stage 3 and 4 rows double as click targets that open the pickers; upArea and downArea
	 * get new layout weights in setStage.
	 */
	private RelativeLayout backLayout, loginJumpLayout, ageArea, bmiArea,
			ttcArea, flowArea, durationArea, firstPeriodArea, maxDurationArea,
			minDurationArea, upArea, downArea;
	/**
	 * mainInputArea holds the email or password input and is hidden in stages 1, 3 and 4;
	 * specialCodeArea holds the six code boxes shown in stage 1.
	 */
	private RelativeLayout backButtonLayout, nextButtonLayout,
			mainInputArea, specialCodeArea, stageOneArea, stageTwoArea,
			stageThreeArea;
	/**
	 * loadingOverlay covers the screen while a code is being resent; hintArea is the banner used
	 * by showHint.
	 */
	private RelativeLayout newInfoNextButton, loadingOverlay, hintArea;
	/**
	 * The stage 4 screen; it scrolls to the bottom once the longest and shortest cycle rows
	 * appear.
	 */
	private ScrollView stageFiveScroll;
	private LinearLayout stageFourArea;
	/**
	 * Each of these markers sits at alpha 0.5 and is animated up to full opacity when its value is
	 * still missing after the complete-info notice.
	 */
	private View flowHintView, durationHintView, firstPeriodHintView;

	// Values picked in the info and cycle stages
	private int flowDays;
	/**
	 * Cycle length in days; 0 means not chosen yet, which stage 4 refuses.
	 */
	private int cycleLength;
	/**
	 * Age in years; AppPrefs stores the birth year instead, so it is converted in both directions.
	 */
	private int age;
	/**
	 * Index into the month options for time trying to conceive; wheel item 0 is stored as 14, and
	 * 0 read from AppPrefs means unset.
	 */
	private int ttcIndex;
	/**
	 * Longest and shortest cycle lengths; 0 means unset and leaves the matching text blank.
	 */
	private int maxDuration;
	private int minDuration;
	/**
	 * Computed from the stored height and weight; 0 leaves the BMI text blank.
	 */
	private float bmi;
	/**
	 * First day of the last period in epoch milliseconds; 0 means not chosen, which stage 4
	 * refuses.
	 */
	private long firstPeriodDate;

	// Registration variables
	private boolean hintShowing = false; // boolean to determine if an error
	// message is currently being displayed
	private boolean skippedRegistration = false; // a boolean to determine if
	// the user chose the skip
	// option from the login page

	private String verificationCode = ""; // user's verification code
	/**
	 * Captured from emailInput only when the first code request succeeds, because stage 2 reuses
	 * that field for the password; onPasswordConfirmed and the resend button use this copy.
	 */
	private String email = ""; // user's email

	/**
	 * Set to 3 each time a code arrives and reduced by one on each wrong entry; a matching code is
	 * accepted only while it is at least 1, so 0 means the user must request a new code.
	 */
	private int codeAttempts = 0; // number of times the user has entered code

	/**
	 * Set only by the resend button; its starting value of 0 lets the first resend go through at
	 * once, and later resends must be more than two minutes apart.
	 */
	private long lastCodeSendTime = 0; // timestamp for last verification code
	// sent to user

	private boolean resending = false; // boolean to determine if user is
	// requesting to resend verification code
	private boolean settingMode = false; // opened from the settings screen

	/**
	 * Sends every server request made here; each response comes back as a Message to one of the
	 * handlers below.
	 */
	private RequestDispatcher apiRequester = new RequestDispatcher();

	// Flags used to determine whether a request to server has been sent
	private boolean passwordSubmitting = false;
	/**
	 * True from onEmailValid until sendCodeHandler reports a failure or requestCodeHandler
	 * answers; while it is true, clickListener ignores every click.
	 */
	private boolean codeSending = false;

	/*****************/
	/* EVENT HANDLER */
	/*****************/

	@SuppressLint("HandlerLeak")
	// after the cached report was uploaded, clears it (a failed upload stays
	// cached for the next time) and requests the registration code
	private WeakHandler<RegisterActivity> retryHandler = new WeakHandler<RegisterActivity>(
			this) {

		// Runs after resumeRegistration tried to upload the cached report, or after it gave up on
		// a malformed cache by sending -4.
		@Override
		protected void onMessage(RegisterActivity activity, Message msg) {
			Log.d("api_update_" + "old_Report", msg.what + "");
			// Only msg.what 0 clears the cache, so a failed upload keeps the report for a later
			// try, while the code request below runs either way.
			if (msg.what == 0)
				AppPrefs.setLogoutReportCache(appContext, "");
			// Uses the address still in emailInput, since the flow is still on stage 0 here.
			apiRequester.sendVerificationMail(appContext, requestCodeHandler, emailInput
					.getText().toString(),
					RequestDispatcher.RequestType.registration,
					AppHelper.getLanguage());
		}
	};

	@SuppressLint("HandlerLeak")
	// handles response from server to verify entered email for registration
	private WeakHandler<RegisterActivity> sendCodeHandler = new WeakHandler<RegisterActivity>(
			this) {

		// Answers the check of whether the address is free; msg.what 0 means it is taken, -1 means
		// it is free, and anything else is treated as a server failure.
		@Override
		protected void onMessage(RegisterActivity activity, Message msg) {
			switch (msg.what) {

			case 0: // email has already been used for an account
				codeSending = false;
				progressBar.setVisibility(View.INVISIBLE);
				showHint(true, getString(R.string.email_be_used_hint));
				break;

			case -1: // successful user account connection to server (meaning
				// email didn't already exist in server's database)
				resumeRegistration();
				break;

			default: // default error message
				codeSending = false;
				progressBar.setVisibility(View.INVISIBLE);
				showHint(true, getString(R.string.server_fail_hint));
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	// handles response from server to the verification code request
	private WeakHandler<RegisterActivity> requestCodeHandler = new WeakHandler<RegisterActivity>(
			this) {

		// Answers both the first code request and a resend; either way the spinner and overlay are
		// hidden and clicks are allowed again.
		@Override
		protected void onMessage(RegisterActivity activity, Message msg) {

			progressBar.setVisibility(View.INVISIBLE);
			loadingOverlay.setVisibility(View.GONE);
			codeSending = false;

			// Closes any terms, privacy or BMI fragment the user opened while waiting, so the next
			// screen is visible.
			popFragmentBackStack();

			switch (msg.what) {
			case 0: // User's email account was successfully registered
				try {
					// Obtain verification code from server
					JSONObject jsonObject;
					// The response body is JSON whose "key" field is the code the user must type
					// into the six boxes.
					jsonObject = new JSONObject(msg.obj.toString());
					verificationCode = jsonObject.getString("key");
					// A new code always gives three tries, including after a resend.
					codeAttempts = 3;

					// continue user registration if not currently resending
					if (!resending) {
						// Copied here, before stage 2 clears emailInput and reuses it for the
						// password.
						email = emailInput.getText().toString();
						setStage(1);
					} else {
						// user is resending verification code, update hint
						// accordingly
						resending = false;
						// A resend stays on stage 1 and only shows the banner again; resending is
						// cleared so a later response goes back to the normal path.
						showHint(false,
								getString(R.string.register_send_code) + " "
										+ email);
					}
				} catch (JSONException e) {
					// When the body cannot be parsed the screen and code stay unchanged and no
					// banner is shown.
					e.printStackTrace();
				}
				break;

			// These three server codes all mean the user must wait before asking for another code.
			case -1: // server refused the request, the user has to wait
			case -3:
			case -5:
				showHint(true, getString(R.string.wait_two_min_hint));
				break;

			default:
				showHint(true, getString(R.string.server_fail_hint));
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	// handles response from server to confirm final registration request
	private WeakHandler<RegisterActivity> registerHandler = new WeakHandler<RegisterActivity>(
			this) {
		// Answers the final register request; msg.what 0 is success and carries the access and
		// refresh tokens.
		@Override
		protected void onMessage(RegisterActivity activity, Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			passwordSubmitting = false;
			switch (msg.what) {
			case 0: // successfully completed final register connection to
				// server

				try {
					// Obtain server verification token from server
					JSONObject jsonObject;
					// If parsing fails the stack trace is printed, but the email and login status
					// below are still saved.
					jsonObject = new JSONObject(msg.obj.toString());
					AppPrefs.setAccessToken(appContext,
							jsonObject.get("accessToken").toString());
					AppPrefs.setRefreshToken(appContext,
							jsonObject.get("refresh_token").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AppPrefs.setMyInfoEmail(appContext, email);
				AppPrefs.setUserBasicLoginStatus(appContext, true);

				// determine whether to return to setting page or continue with
				// registration
				if (settingMode) {
					Intent intent = new Intent();
					intent.setClass(appContext, MainActivity.class);
					startActivity(intent);
					finish();
				} else {

					if (NewGuildActivity.activity != null) {
						// complete finish of NewGuildActivity
						NewGuildActivity.activity.finish();
					}

					// Move into the "report new user status" stage
					setStage(3);
				}
				break;
			default: // default error message
				showHint(true, getString(R.string.server_fail_hint));
				break;
			}
		}
	};

	/***********/
	/* LISTENERS  */
	/***********/

	Runnable hideHintRunnable = new Runnable() {
		// Posted by showHint three seconds after a banner appears; clearing hintShowing lets the
		// next banner show and lets the next button work again.
		public void run() {
			Animation smallAnim = AnimationUtils.loadAnimation(appContext,
					R.anim.register_hint_sizeout);
			hintArea.startAnimation(smallAnim);
			hintArea.setVisibility(View.INVISIBLE);
			hintShowing = false;
		}
	};

	// a listener that changes the underline to register_pink when a text input
	// is in focus
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		// In stage 2, focusing the confirm field gives a gray underline while focusing the
		// password field gives pink; in other stages any focused field gives pink and losing focus
		// gives gray.
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus
					&& (stage != 2 || !confirmPasswordInput.isFocused()))
				progressUnderline.setBackgroundColor(getResources().getColor(
						R.color.lh_register_pink));
			else
				progressUnderline.setBackgroundColor(getResources().getColor(
						R.color.lh_register_text_gray));
		}
	};

	// listens for changes in user's input and updates the next button
	// accordingly
	TextWatcher emailWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Shared by the email/password field and the confirm field, so s is whichever one changed.
		// In stage 2 the button follows only emailInput, which then holds the password: clearing
		// the confirm field while the password reads "abc" leaves the button enabled. In other
		// stages the button is enabled only while the changed field is non-empty.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!s.toString().equals("")) {
				if (stage != 2
						|| !emailInput.getText().toString().equals("")) {
					nextButtonBackground.setAlpha(1.0f);
					nextButtonLayout.setEnabled(true);
					return;
				}
			} else if (stage == 2
					&& !emailInput.getText().toString().equals("")) {
				nextButtonBackground.setAlpha(1.0f);
				nextButtonLayout.setEnabled(true);
				return;
			}
			nextButtonBackground.setAlpha(0.5f);
			nextButtonLayout.setEnabled(false);
		}
	};

	// watches user entered code and handles focus switching between the six
	// code input boxes
	TextWatcher codeWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Finds the longest run of filled boxes starting at box one and focuses the next box; when
		// all six are filled, focusCodeInput(7) checks the code. If box one is empty nothing
		// happens, which is what lets clearCodeInputs empty every box without moving focus.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!codeInputOne.getText().toString().equals("")
					&& !codeInputTwo.getText().toString().equals("")
					&& !codeInputThree.getText().toString().equals("")
					&& !codeInputFour.getText().toString().equals("")
					&& !codeInputFive.getText().toString().equals("")
					&& !codeInputSix.getText().toString().equals("")) {
				focusCodeInput(7);
			} else if (!codeInputOne.getText().toString().equals("")
					&& !codeInputTwo.getText().toString().equals("")
					&& !codeInputThree.getText().toString().equals("")
					&& !codeInputFour.getText().toString().equals("")
					&& !codeInputFive.getText().toString().equals("")) {
				focusCodeInput(6);
			} else if (!codeInputOne.getText().toString().equals("")
					&& !codeInputTwo.getText().toString().equals("")
					&& !codeInputThree.getText().toString().equals("")
					&& !codeInputFour.getText().toString().equals("")) {
				focusCodeInput(5);
			} else if (!codeInputOne.getText().toString().equals("")
					&& !codeInputTwo.getText().toString().equals("")
					&& !codeInputThree.getText().toString().equals("")) {
				focusCodeInput(4);
			} else if (!codeInputOne.getText().toString().equals("")
					&& !codeInputTwo.getText().toString().equals("")) {
				focusCodeInput(3);
			} else if (!codeInputOne.getText().toString().equals("")) {
				focusCodeInput(2);
			}
		}
	};

	/**
	 * Time of the last accepted click, used by clickListener to drop repeat clicks within 500 ms.
	 */
	private long lastClickTime = 0L;

	// listens for any click events
	View.OnClickListener clickListener = new View.OnClickListener() {

		// Handles every button in the activity and in its dialogs, switching on the view id.
		public void onClick(View nextView) {

			// The 500 ms debounce also covers dialog buttons, so an OK pressed within half a
			// second of the click that opened the dialog is ignored. Math.abs also throws away a
			// click when the clock has moved back. Clicks are dropped too while a code or register
			// request is pending.
			if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500
					|| passwordSubmitting || codeSending) {
				return;
			}
			lastClickTime = System.currentTimeMillis();

			switch (nextView.getId()) {
			case R.id.register_main_lay_btn_jump_login: // skip - user opted to
				// skip
				// registration and go
				// directly to the login
				// page

				Intent intent = new Intent();
				// The setting flag is passed on so the login screen knows whether it was reached
				// from settings.
				Bundle bundle = new Bundle();

				// If in the setting part
				bundle.putBoolean("setting", settingMode);

				intent.putExtras(bundle);
				intent.setClass(appContext, LoginActivity.class);
				startActivity(intent);
				finish();
				break;

			case R.id.register_main_layout_btn_back: // back - go to previous
				// stage (registration only)
				intent = new Intent();
				// Back goes from stage 4 to 3 and from stage 1 to 0. Stage 3 shows its back button
				// only after the user skipped registration, and going back from there wipes
				// everything in AppPrefs before reopening the guide. Stage 0 leaves the flow;
				// stage 2 hides the back button.
				if (stage == 4) { // if currently on "enter my current cycle
					// information", go to "report new user
					// status" screen
					setStage(3);
				} else if (stage == 3) { // on "report new user status" screen
					// to be told they are a new user, make sure to
					// clear any information they might have already entered
					AppPrefs.clearAll(appContext);

					// return to selection screen
					intent.setClass(appContext, NewGuildActivity.class);
					startActivity(intent);
					finish();
				} else if (stage == 1) { // if currently entering confirmation
					// code, go back to "email" registration
					// screen
					setStage(0);
				} else {
					if (settingMode) { // back to NewGuildActivity for login
						intent.setClass(appContext, NewGuildActivity.class);
						startActivity(intent);
						finish();
					} else {
						finish(); // go to previous activity
					}
				}
				break;

			case R.id.register_main_text_terms_of_use: // display "terms of use"
				// The terms and privacy fragments need a network connection; without one a red
				// banner appears and no fragment opens.
				if (!AppHelper.isNetworkAvailable(appContext)) {
					showHint(true,
							getString(R.string.network_error_hint));
					return;
				}
				showFragment("register_fragment_terms_privacy", "terms");
				break;

			case R.id.register_main_text_privacy_policy: // display "privacy
				// policy"
				if (!AppHelper.isNetworkAvailable(appContext)) {
					showHint(true,
							getString(R.string.network_error_hint));
					return;
				}
				showFragment("register_fragment_terms_privacy", "privacy");
				break;

			case R.id.register_main_layout_btn_next: // the next button - go to
				// the next page of
				// this registration
				// flow

				if (hintShowing) // this click is invalid if a dialog message is
					// currently on display
					return;

				if (stage == 0) { // screen was asking for email
					// check that entered email is in the correct format
					PeriodAlarms.hideKeyboard(appContext);
					if (!AppHelper.isNetworkAvailable(appContext)) {
						showHint(true,
								getString(R.string.network_error_hint));
						return;
					}
					// The presenter checks the format; the request to see whether the address is
					// free starts from onEmailValid.
					registerHelper.checkEmailFormat(emailInput.getText()
							.toString());
				} else if (stage == 2) { // screen was asking to confirm
					// password
					if (!AppHelper.isNetworkAvailable(appContext)) {
						showHint(true,
								getString(R.string.network_error_hint));
						return;
					}
					// Passes the password held in emailInput and the confirmation; a match leads
					// to onPasswordConfirmed.
					registerHelper.checkRegisterPasswordConfirm(emailInput
							.getText().toString(), confirmPasswordInput
							.getText().toString());
				} else {
					return; // invalid
				}
				break;

			case R.id.register_main_layout_btn_new_info_next: // next - user has
				// finished setting
				// their user settings
				// and is proceeding
			{
				// Stage 3 values are all optional, so next always moves on; stage 4 needs flow
				// length, cycle length and first period date.
				if (stage == 3) { // screen was asking for age, ttc, bmi
					setStage(4);
				} else if (stage == 4) { // screen was asking for flow,
					// duration,
					// first period
					// none of these may be empty
					if ((flowDays == 0) || (cycleLength == 0)
							|| (firstPeriodDate == 0)) {
						showCompleteInfoDialog();
						return;
					}

					try {
						// Reads the values the picker OK buttons saved to AppPrefs, with today, 5
						// flow days and 28 days as defaults. If it throws, the stack trace is
						// printed and MainActivity still opens.
						cycleCalculator.fillPeriodCycles(
								AppHelper.startOfDay(System.currentTimeMillis()),
								AppPrefs.getMyCycleLastPeriodDate(
										appContext,
										AppHelper.startOfDay(System.currentTimeMillis())),
								AppPrefs.getMyCycleFlowDay(appContext, 5),
								AppPrefs.getMyCycleCycleDuration(appContext, 28),
								JsonStorage.loadRecords("report"),
								JsonStorage.loadRecords("dataNote"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// move to main application space
					intent = new Intent();
					intent.setClass(appContext, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					return;
				}
				break;
			}
			case R.id.register_main_text_area_two_try_it:
				// Two minutes is 120,000 ms; lastCodeSendTime starts at 0, so the first resend
				// always goes through.
				if (System.currentTimeMillis() - lastCodeSendTime > 1000 * 60 * 2) {
					// wait 2 minutes before sending again
					progressBar.setVisibility(View.VISIBLE);
					loadingOverlay.setVisibility(View.VISIBLE);
					lastCodeSendTime = System.currentTimeMillis();
					// Marks the next code response as a resend, so requestCodeHandler stays on
					// stage 1 instead of moving to stage 2.
					resending = true;

					apiRequester.sendVerificationMail(appContext, requestCodeHandler, email,
							RequestDispatcher.RequestType.registration,
							AppHelper.getLanguage());
				} else {
					loadingOverlay.setVisibility(View.GONE);
					showHint(true, getString(R.string.wait_two_min_hint));
				}

				Log.d("TimeTagCheck", System.currentTimeMillis()
						- lastCodeSendTime + "");
				break;

			// Skipping starts at the info screens; with skippedRegistration set, stage 3 marks the
			// user as logged in and shows a back button.
			case R.id.register_text_btn_later: // user opted to skip registration
				// from beginning screen
				if (NewGuildActivity.activity != null) {
					// complete finish of NewGuildActivity
					NewGuildActivity.activity.finish();
				}
				skippedRegistration = true;
				setStage(3);
				break;

			case R.id.register_main_lay_stage_area_four_age: // display age
				// picker
				showWheelDialog(R.id.register_main_lay_stage_area_four_age);
				break;

			case R.id.register_main_lay_stage_area_four_ttc: // display ttc
				// picker
				showWheelDialog(R.id.register_main_lay_stage_area_four_ttc);
				break;

			case R.id.register_main_lay_stage_area_four_bmi: // display bmi
				// screen
				showFragment("register_fragment_bmi", "");
				// Opens the BMI fragment; the back stack listener recalculates the BMI text from
				// the stored height and weight.
				break;

			case R.id.register_main_lay_stage_area_five_flow: // display flow
				// length picker
				showWheelDialog(R.id.register_main_lay_stage_area_five_flow);
				break;

			case R.id.register_main_lay_stage_area_five_duration: // display
				// duration
				// picker
				showWheelDialog(R.id.register_main_lay_stage_area_five_duration);
				break;

			case R.id.register_main_lay_stage_area_five_duration_max: // display
				// longest
				// duration
				// picker
				showWheelDialog(R.id.register_main_lay_stage_area_five_duration_max);
				break;

			case R.id.register_main_lay_stage_area_five_duration_min: // display
				// shortest
				// duration
				// picker
				showWheelDialog(R.id.register_main_lay_stage_area_five_duration_min);
				break;

			case R.id.register_main_lay_stage_area_five_first_period: // display
				// date of
				// first
				// period
				// picker
				showDatePickerDialog();
				break;
			// The wheel dialog's OK button; pickerTarget tells which value is being confirmed, and
			// the duration wheel takes the final else.
			case R.id.custom_about_mycycle_wheel_dialog_text_ok: // user chose to
				// select
				// the current
				// wheel value
				// as their
				// actual value
				if (pickerTarget == R.id.register_main_lay_stage_area_four_age) {
					// Stores the birth year, the current year minus the age, so an age of 30 is
					// saved as the current year minus 30; loadSavedValues reverses this.
					AppPrefs.setMyInfoAge(appContext,
							Calendar.getInstance().get(Calendar.YEAR) - age);
					ageText.setText(String.valueOf(age));
				} else if (pickerTarget == R.id.register_main_lay_stage_area_four_ttc) {
					AppPrefs.setMyInfoTtc(appContext, ttcIndex);
					// ttcIndex 14 stands for wheel item 0, so the label comes from index 0 of the
					// month options.
					if (ttcIndex == 14) {
						ttcText.setText(MonthOptions.buildMonthOptions(appContext)[0]);
					} else {
						ttcText.setText(MonthOptions.buildMonthOptions(appContext)[ttcIndex]);
					}
				} else if (pickerTarget == R.id.register_main_lay_stage_area_five_flow) {
					// Wheel listeners fire only on change, so an untouched flow wheel, which opens
					// on 5 days, leaves flowDays 0; the default of 5 matches what was shown.
					if (flowDays == 0) {
						flowDays = 5;
					}
					AppPrefs.setMyCycleFlowDay(appContext, flowDays);
					// Uses the singular day label only for exactly one day.
					if (flowDays == 1) {
						flowValueText.setText(flowDays + " "
								+ getString(R.string.common_day));
					} else {
						flowValueText.setText(flowDays + " "
								+ getString(R.string.common_days));
					}
					flowHintView.setAlpha(0.5f);
				} else if (pickerTarget == R.id.register_main_lay_stage_area_five_duration_max) {
					AppPrefs.setMyCycleCycleDurationMax(appContext, maxDuration);
					// A longest or shortest length of 0 means none was chosen, so the text is left
					// blank.
					if (maxDuration != 0) {
						maxDurationText.setText(maxDuration + " "
								+ getString(R.string.common_days));
					} else {
						maxDurationText.setText("");
					}
				} else if (pickerTarget == R.id.register_main_lay_stage_area_five_duration_min) {
					AppPrefs.setMyCycleCycleDurationMin(appContext, minDuration);
					if (minDuration != 0) {
						minDurationText.setText(minDuration + " "
								+ getString(R.string.common_days));
					} else {
						minDurationText.setText("");
					}
				} else {

					// Same reasoning as for flow: an untouched duration wheel shows 28 days but
					// leaves cycleLength 0.
					if (cycleLength == 0) {
						cycleLength = 28;
					}

					// When the new length differs from the stored one, the longest and shortest
					// lengths are stretched to include it: with a longest of 30, choosing 32 makes
					// the longest 32, and with a shortest of 25, choosing 24 makes the shortest
					// 24. When no length is stored, the default passed in is cycleLength itself,
					// so the check fails and nothing is stretched.
					if (AppPrefs.getMyCycleCycleDuration(appContext,
							cycleLength) != cycleLength) {
						if (cycleLength >= maxDuration && maxDuration != 0) {
							maxDuration = cycleLength;
							AppPrefs.setMyCycleCycleDurationMax(appContext, maxDuration);
							maxDurationText.setText(maxDuration + " "
									+ getString(R.string.common_days));
						}

						if (cycleLength <= minDuration && minDuration != 0) {
							minDuration = cycleLength;
							AppPrefs.setMyCycleCycleDurationMin(appContext, minDuration);
							minDurationText.setText(minDuration + " "
									+ getString(R.string.common_days));
						}
					}

					AppPrefs.setMyCycleCycleDuration(appContext, cycleLength);
					durationValueText.setText(cycleLength + " "
							+ getString(R.string.common_days));
					durationHintView.setAlpha(0.5f);

					// The longest and shortest rows appear once a length exists, and the scroll
					// waits 500 ms so the new rows are laid out before it moves to the bottom.
					if (cycleLength != 0) {
						maxDurationArea.setVisibility(View.VISIBLE);
						minDurationArea.setVisibility(View.VISIBLE);
						stageFiveScroll.postDelayed(new Runnable() {
							public void run() {
								if (stageFiveScroll != null)
									stageFiveScroll
											.fullScroll(ScrollView.FOCUS_DOWN);
							}

						}, 500);
					}
				}
				dialog.dismiss();
				break;

			case R.id.custom_report_setting_date_cancel: // user is canceling
				// their first period
				// date selection
				dialog.dismiss();
				break;

			// Shown only by showCompleteInfoDialog; each missing value's marker fades from 0.5 to
			// full opacity over 300 ms, while markers of values already chosen go back to 0.5.
			case R.id.custom_register_hint_dialog_text_confirm: // user
				// acknowledges the
				// warning
				// about
				// required
				// information
				// and is
				// returning
				// to the
				// current page
				dialog.dismiss();

				if (flowDays == 0) {
					ObjectAnimator anim = ObjectAnimator.ofFloat(flowHintView,
							"alpha", 0.5f, 1f);
					anim.setDuration(300);
					anim.start();
				} else {
					flowHintView.setAlpha(0.5f);
				}

				if (cycleLength == 0) {
					ObjectAnimator anim = ObjectAnimator.ofFloat(
							durationHintView, "alpha", 0.5f, 1f);
					anim.setDuration(300);
					anim.start();
				} else {
					durationHintView.setAlpha(0.5f);
				}

				if (firstPeriodDate == 0) {
					ObjectAnimator anim = ObjectAnimator.ofFloat(
							firstPeriodHintView, "alpha", 0.5f, 1f);
					anim.setDuration(300);
					anim.start();
				} else {
					firstPeriodHintView.setAlpha(0.5f);
				}
				break;

			case R.id.custom_report_setting_date_ok: // user chose the current
				// date picker value
				// as their first
				// period date
				if (firstPeriodDate == 0) {
					firstPeriodDate = AppHelper.startOfDay(System.currentTimeMillis());
				}
				AppPrefs.setMyCycleLastPeriodDate(appContext, firstPeriodDate);
				firstPeriodValueText.setText(AppHelper.formatDate(appContext,
						new Date(firstPeriodDate)));
				dialog.dismiss();
				firstPeriodHintView.setAlpha(0.5f);
				break;
			}
		}
	};

	// id of the view whose wheel dialog is currently shown
	private int pickerTarget = 0;

	/**
	 * Displays a fragment based on type
	 *
	 * @param type : which fragment
	 */
	private void showFragment(String type, String arg) {

		// Adds the terms/privacy or BMI fragment over the screen with a slide animation and puts
		// it on the back stack under its tag; requestCodeHandler pops all of them at once. Any
		// other type returns without starting a transaction.
		Bundle bundle = new Bundle();
		FragmentTransaction transition = null;
		String backStackTag = null;

		switch (type) {

		case "register_fragment_terms_privacy":

			TermsFragment terms = new TermsFragment();
			// The arg, "terms" or "privacy", picks which text TermsFragment shows.
			bundle.putString("type", arg);
			terms.setArguments(bundle);
			transition = getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							R.animator.fragment_anim_slide_right_in,
							R.animator.fragment_anim_slide_do_nothing,
							R.animator.fragment_anim_slide_do_nothing,
							R.animator.fragment_anim_slide_right_out)
					.add(R.id.register_fragment_container, terms,
							"register_fragment_terms_privacy");
			backStackTag = "register_fragment_terms_privacy";

			break;

		case "register_fragment_bmi":
			RegisterBmiFragment register = new RegisterBmiFragment();
			bundle.putBoolean("setting", false);
			register.setArguments(bundle);
			transition = getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							R.animator.fragment_anim_slide_right_in,
							R.animator.fragment_anim_slide_do_nothing,
							R.animator.fragment_anim_slide_do_nothing,
							R.animator.fragment_anim_slide_right_out)
					.add(R.id.register_fragment_container, register,
							"register_fragment_bmi");
			backStackTag = "register_fragment_bmi";

			break;

		default:
			return;
		}
		// Adding to the back stack lets the back key close the fragment and triggers the BMI
		// listener from createBackStackListener.
		transition.addToBackStack(backStackTag).commit();
	}

	// Displays a popup window with scroll wheel options (age, ttc, bmi, flow
	// length)
	private void showWheelDialog(int type) {

		// save type, then build the dialog
		pickerTarget = type;
		// Records which value is being picked, then builds a fresh wheel dialog. Each wheel's
		// first item matches the field's current value, and its listener writes the new value into
		// that field as it turns. Nothing is saved to AppPrefs until OK is pressed.
		dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.custom_setting_mycycle_wheel_dialog);

		// Obtain view references
		TextView dialogTitle = (TextView) dialog
				.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_title);
		WheelVerticalView wheel = (WheelVerticalView) dialog
				.findViewById(R.id.custom_about_mycycle_wheel_tools);
		TextView okButton = (TextView) dialog
				.findViewById(R.id.custom_about_mycycle_wheel_dialog_text_ok);

		// set a few listeners
		okButton.setOnClickListener(clickListener);
		// Default wheel width is 60 dp; the month-option wheel widens it to 100 dp for its text
		// labels.
		wheel.getLayoutParams().width = PeriodAlarms.dpToPx(60.0f, appContext);

		switch (type) {

		case R.id.register_main_lay_stage_area_five_flow: // building scroll
			// wheel for flow
			// length
			dialogTitle.setText(getString(R.string.register_flow));
			wheel.setViewAdapter(new NumericWheelAdapter(appContext, 1, 7));
			// The wheel runs from 1 to 7, so item = days - 1; when unset it opens on item 4, which
			// is 5 days.
			wheel.setCurrentItem(flowDays == 0 ? 4 : flowDays - 1);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					flowDays = newValue + 1;
				}

			});
			break;

		case R.id.register_main_lay_stage_area_four_age: // building scroll
			// wheel for age
			// picker
			dialogTitle.setText(getString(R.string.common_age));
			wheel.setViewAdapter(new NumericWheelAdapter(appContext, 18, 90));
			// Ages 18 to 90, so item = age - 18; the default age of 25 from loadSavedValues opens
			// on item 7.
			wheel.setCurrentItem(age - 18);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					age = newValue + 18;
				}
			});
			break;

		case R.id.register_main_lay_stage_area_four_ttc: // building scroll
			// wheel for how
			// long user has
			// been trying to
			// conceive
			dialogTitle.setText(getString(R.string.register_ttc));
			wheel.getLayoutParams().width = PeriodAlarms.dpToPx(100.0f, appContext);
			wheel.setViewAdapter(new ArrayWheelAdapter(appContext,
					MonthOptions.buildMonthOptions(appContext)));
			// Item 0 and the stored value 14 stand for the same option, so 14 maps back to item 0
			// and item 0 is saved as 14.
			wheel.setCurrentItem(ttcIndex == 14 ? 0 : ttcIndex);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					if (newValue == 0) {
						ttcIndex = 14;
					} else {
						ttcIndex = newValue;
					}
				}
			});
			break;

		case R.id.register_main_lay_stage_area_five_duration_max: // building
			// scroll
			// wheel
			// for
			// longest
			// duration
			// available
			dialogTitle
					.setText(getResources().getString(R.string.smart_calendar_cycle_max));
			// Values run from the cycle length to 90, so a longest length can never be shorter
			// than the cycle: with a length of 28 and a longest of 35, the wheel opens on item 7.
			// An unset longest length takes the cycle length, which is item 0.
			wheel.setViewAdapter(new NumericWheelAdapter(appContext, cycleLength, 90));
			if (maxDuration == 0)
				maxDuration = cycleLength;
			wheel.setCurrentItem(maxDuration - cycleLength);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					maxDuration = newValue + cycleLength;
				}
			});
			break;

		case R.id.register_main_lay_stage_area_five_duration_min: // building
			// scroll
			// wheel
			// for
			// shortest
			// possible
			// duration
			dialogTitle
					.setText(getResources().getString(R.string.smart_calendar_cycle_min));
			// Values run from 21 up to the cycle length: with a length of 28 and a shortest of 24,
			// the wheel opens on item 3. An unset shortest length takes the cycle length, the last
			// item.
			wheel.setViewAdapter(new NumericWheelAdapter(appContext, 21, cycleLength));
			if (minDuration == 0)
				minDuration = cycleLength;
			wheel.setCurrentItem(minDuration - 21);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					minDuration = newValue + 21;
				}
			});

			break;

		default: // building scroll wheel for duration
			dialogTitle.setText(getString(R.string.register_duration));
			wheel.setViewAdapter(new NumericWheelAdapter(appContext, 21, 90));
			// Cycle lengths of 21 to 90 days, so item = length - 21; when unset it opens on item
			// 7, which is 28 days.
			wheel.setCurrentItem(cycleLength == 0 ? 7 : cycleLength - 21);

			wheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					cycleLength = newValue + 21;
				}
			});
			break;
		}

		// Shows three rows at once and stops at both ends instead of wrapping around.
		wheel.setVisibleItems(3);
		wheel.setCyclic(false);

		// show the newly created dialog
		dialog.show();
	}

	/***********/
	/* METHODS */
	/***********/

	private void initSettings() {
		AppHelper.initDeviceInfo(appContext);
	}

	// Retrieve layout items and read the launch extras
	private void bindViews() {

		// Reads the launch extras and looks up every view. It must run before any use of
		// appContext, which it sets, and before loadSavedValues and bindListeners, which use the
		// views it finds.
		overridePendingTransition(R.anim.page_slide_right_in,
				R.anim.page_do_nothing);
		// Registered once here so the BMI text is refreshed after the BMI fragment changes the
		// stored height and weight.
		getFragmentManager().addOnBackStackChangedListener(
				createBackStackListener());
		// getExtras returns null when the intent has no extras, so callers must launch this screen
		// with a bundle holding the "setting" flag.
		settingMode = getIntent().getExtras().getBoolean("setting");

		appContext = textProvider.getContext();

		// Views
		backLayout = (RelativeLayout) findViewById(R.id.register_main_layout_back);
		backButtonLayout = (RelativeLayout) findViewById(R.id.register_main_layout_btn_back);
		loginJumpLayout = (RelativeLayout) findViewById(R.id.register_main_lay_btn_jump_login);
		nextButtonLayout = (RelativeLayout) findViewById(R.id.register_main_layout_btn_next);
		hintArea = (RelativeLayout) findViewById(R.id.register_main_lay_hint_area);

		mainInputArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_main_input);
		stageOneArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_one);
		stageTwoArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_two);
		stageThreeArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_three);

		ageArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_four_age);
		bmiArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_four_bmi);
		ttcArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_four_ttc);

		flowArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_five_flow);
		durationArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_five_duration);
		firstPeriodArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_five_first_period);

		loadingOverlay = (RelativeLayout) findViewById(R.id.register_loading_progress_out_side);
		specialCodeArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_main_special_code);
		newInfoNextButton = (RelativeLayout) findViewById(R.id.register_main_layout_btn_new_info_next);

		upArea = (RelativeLayout) findViewById(R.id.register_up_area);
		downArea = (RelativeLayout) findViewById(R.id.register_down_area);

		stageFourArea = (LinearLayout) findViewById(R.id.register_main_lay_stage_area_four);
		stageFiveScroll = (ScrollView) findViewById(R.id.register_main_lay_stage_area_five);

		laterText = (TextView) findViewById(R.id.register_text_btn_later);
		privacyText = (TextView) findViewById(R.id.register_main_text_privacy_policy);
		termsText = (TextView) findViewById(R.id.register_main_text_terms_of_use);
		hintText = (TextView) findViewById(R.id.register_main_text_hint_text);
		titleText = (TextView) findViewById(R.id.register_main_text_title);
		tryItText = (TextView) findViewById(R.id.register_main_text_area_two_try_it);
		flowValueText = (TextView) findViewById(R.id.register_main_text_stage_five_flow);
		durationValueText = (TextView) findViewById(R.id.register_main_text_stage_five_duration);
		firstPeriodValueText = (TextView) findViewById(R.id.register_main_text_stage_five_first_period);
		ageText = (TextView) findViewById(R.id.register_main_text_stage_area_four_age);
		bmiText = (TextView) findViewById(R.id.register_main_text_stage_area_four_bmi);
		ttcText = (TextView) findViewById(R.id.register_main_text_stage_area_four_ttc);
		passwordLimitText = (TextView) findViewById(R.id.register_main_text_set_passwd_limit);

		progressBar = (ProgressBar) findViewById(R.id.register_loading_progress);
		progressUnderline = findViewById(R.id.register_loading_progress_under_line);
		emailInput = (EditText) findViewById(R.id.register_edittext_email);
		confirmPasswordInput = (EditText) findViewById(R.id.register_edittext_confirm_pwd);
		codeInputOne = (EditText) findViewById(R.id.register_edittext_code_one);
		codeInputTwo = (EditText) findViewById(R.id.register_edittext_code_two);
		codeInputThree = (EditText) findViewById(R.id.register_edittext_code_three);
		codeInputFour = (EditText) findViewById(R.id.register_edittext_code_four);
		codeInputFive = (EditText) findViewById(R.id.register_edittext_code_five);
		codeInputSix = (EditText) findViewById(R.id.register_edittext_code_six);
		nextButtonBackground = (ImageView) findViewById(R.id.register_main_layout_btn_next_background);
		backIcon = (IconFontTextView) findViewById(R.id.register_main_layout_btn_back_icon);
		maxDurationArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_five_duration_max);
		minDurationArea = (RelativeLayout) findViewById(R.id.register_main_lay_stage_area_five_duration_min);
		maxDurationText = (TextView) findViewById(R.id.register_main_text_stage_five_duration_max);
		minDurationText = (TextView) findViewById(R.id.register_main_text_stage_five_duration_min);

		flowHintView = findViewById(R.id.register_main_view_stage_area_five_flow_hint);
		durationHintView = findViewById(R.id.register_main_view_stage_area_five_duration_hint);
		firstPeriodHintView = findViewById(R.id.register_main_view_stage_area_five_first_period_hint);
	}

	// Sets up the static texts and loads the values the user saved before
	private void loadSavedValues() {
		// These plain texts are replaced just below by the styled HTML versions.
		termsText.setText(getString(R.string.register_terms));
		privacyText.setText(getString(R.string.register_privacy));

		// Builds the terms line from HTML so the terms and privacy titles stand out, underlined,
		// from the surrounding white text.
		String s = "<font color=#ffffff>"
				+ getString(R.string.register_terms_two)
				+ "</font> <font color=#FFB0C0><u>"
				+ getString(R.string.register_terms)
				+ "</u></font><font color=#ffffff> "
				+ getString(R.string.register_and) + " </font>";
		String s2 = " <font color=#FFB0C0><u>"
				+ getString(R.string.register_privacy) + "</u></font>";
		termsText.setText(Html.fromHtml(s));
		privacyText.setText(Html.fromHtml(s2));

		s = "<font color=#ffffff>"
				+ getString(R.string.register_no_receive_two)
				+ "</font> <font color=#FFB0C0>"
				+ getString(R.string.register_no_receive_try) + "</font>";
		tryItText.setText(Html.fromHtml(s));

		// Tints the spinner white so it shows against the colored background.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
				PorterDuff.Mode.MULTIPLY);

		// onCreate then calls setStage(stage), so the flow always starts at the email screen.
		stage = 0;
		titleText.setText(getString(R.string.register_create_account));

		// Defaults of 0 keep unset values at 0, which stage 4 treats as missing; the texts are
		// blanked even when a value is stored.
		flowDays = AppPrefs.getMyCycleFlowDay(appContext, 0);
		cycleLength = AppPrefs.getMyCycleCycleDuration(appContext, 0);
		maxDuration = AppPrefs.getMyCycleCycleDurationMax(appContext, 0);
		minDuration = AppPrefs.getMyCycleCycleDurationMin(appContext, 0);

		flowValueText.setText("");
		durationValueText.setText("");
		maxDurationText.setText("");
		minDurationText.setText("");

		firstPeriodDate = AppPrefs.getMyCycleLastPeriodDate(appContext, 0L);
		firstPeriodValueText.setText("");

		// The birth year is stored; 1 means unset. A stored value of Y - 30 when the current year
		// is Y gives an age of 30 and text "30"; when unset the text is blank and the wheel starts
		// at 25.
		age = AppPrefs.getMyInfoAge(appContext, 1);

		if (age == 1) {
			ageText.setText("");
			age = 25;
		} else {
			ageText.setText(String.valueOf(Calendar.getInstance().get(
					Calendar.YEAR)
					- age));
			age = Calendar.getInstance().get(Calendar.YEAR) - age;
		}

		// 0 means unset: the text is blank and the index becomes 14, so the wheel opens on item 0.
		ttcIndex = AppPrefs.getMyInfoTtc(appContext, 0);
		if (ttcIndex == 0) {
			ttcText.setText("");
			ttcIndex = 14;
		} else {
			if (ttcIndex == 14) {
				ttcText.setText(String.valueOf(MonthOptions
						.buildMonthOptions(appContext)[0]));
			} else {
				ttcText.setText(String.valueOf(MonthOptions
						.buildMonthOptions(appContext)[ttcIndex]));
			}
		}

		float cm = AppPrefs.getMyInfoCm(appContext, 0f);

		float kg = AppPrefs.getMyInfoKg(appContext, 0f);

		// Locale.ROOT keeps a dot as the decimal point whatever the device language, shown to one
		// decimal place.
		bmi = registerHelper.calculateBmi(cm, kg);

		bmiText.setText(bmi == 0 ? "" : String.valueOf(String.format(
				Locale.ROOT, "%.1f", bmi)));

		// Resets the code state so a code can only be accepted after a new code request.
		verificationCode = "";
		email = "";
		codeAttempts = 0;
		lastCodeSendTime = 0;
	}

	// sets on click listeners for views
	private void bindListeners() {
		// Every button shares clickListener, which sorts them by view id; dialog buttons are
		// hooked up when each dialog is built.
		backButtonLayout.setOnClickListener(clickListener);
		loginJumpLayout.setOnClickListener(clickListener);
		nextButtonLayout.setOnClickListener(clickListener);
		newInfoNextButton.setOnClickListener(clickListener);
		ageArea.setOnClickListener(clickListener);
		bmiArea.setOnClickListener(clickListener);
		ttcArea.setOnClickListener(clickListener);
		flowArea.setOnClickListener(clickListener);
		durationArea.setOnClickListener(clickListener);
		firstPeriodArea.setOnClickListener(clickListener);
		maxDurationArea.setOnClickListener(clickListener);
		minDurationArea.setOnClickListener(clickListener);
		laterText.setOnClickListener(clickListener);
		termsText.setOnClickListener(clickListener);
		privacyText.setOnClickListener(clickListener);
		tryItText.setOnClickListener(clickListener);

		// The confirm field uses the same watcher, so the next button reflects both password
		// fields in stage 2.
		emailInput.addTextChangedListener(emailWatcher);
		confirmPasswordInput.addTextChangedListener(emailWatcher);
		emailInput.setOnFocusChangeListener(focusListener);
		confirmPasswordInput.setOnFocusChangeListener(focusListener);
		codeInputOne.addTextChangedListener(codeWatcher);
		codeInputTwo.addTextChangedListener(codeWatcher);
		codeInputThree.addTextChangedListener(codeWatcher);
		codeInputFour.addTextChangedListener(codeWatcher);
		codeInputFive.addTextChangedListener(codeWatcher);
		codeInputSix.addTextChangedListener(codeWatcher);
	}

	// Clear the fragment back stack while the activity is in the foreground
	private void popFragmentBackStack() {
		// The pop is skipped while the activity is paused, so a fragment opened before a response
		// that arrives in the background stays open.
		if (resumed) {
			getFragmentManager()
					.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	// Clear the code input fields and put the cursor back on the first field
	private void clearCodeInputs() {
		// With box one emptied first, codeWatcher's checks find no filled prefix and do nothing as
		// the other boxes empty.
		codeInputOne.setText("");
		codeInputTwo.setText("");
		codeInputThree.setText("");
		codeInputFour.setText("");
		codeInputFive.setText("");
		codeInputSix.setText("");

		codeInputOne.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));
		codeInputTwo.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));
		codeInputThree.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));
		codeInputFour.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));
		codeInputFive.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));
		codeInputSix.setBackground(appContext
				.getDrawable(R.drawable.register_input_select));

		// Puts the cursor and keyboard back on box one for the next try; the other boxes stay
		// disabled from the previous pass.
		focusCodeInput(1);
	}

	/**
	 * Builds the first period date dialog: a calendar limited to the last 90 days up to now, with
	 * week, month, day and year labels updated as the day changes. The chosen day is held in
	 * firstPeriodDate and saved only by the OK button in clickListener.
	 */
	private void showDatePickerDialog() {

		dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.custom_report_setting_date_dialog);

		TextView cancelTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_cancel);
		TextView okTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_ok);
		SimpleDateFormat sdf = AppHelper.weekdayDate;
		long value = firstPeriodDate == 0 ? AppHelper.startOfDay(System
				.currentTimeMillis()) : firstPeriodDate;
		String strMinAge = sdf.format(value);
		// weekdayDate output is split on "/" and read as year, month, day and weekday, in that
		// order, by the four labels below.
		String[] arr = strMinAge.split("/");

		final TextView weekTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_week);
		weekTextView.setText(arr[3]);
		final TextView monthTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_month);
		monthTextView.setText(arr[1]);
		final TextView dayTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_day);
		dayTextView.setText(arr[2]);
		final TextView yearTextView = (TextView) dialog
				.findViewById(R.id.custom_report_setting_date_year);
		yearTextView.setText(arr[0]);

		CalendarView calendarView = (CalendarView) dialog
				.findViewById(R.id.custom_report_setting_date_picker_calendar);
		// The 90-day floor is 90 × 86,400,000 ms before now.
		calendarView.setMaxDate(System.currentTimeMillis());
		// at most 90 days back
		calendarView.setMinDate(System.currentTimeMillis()
				- 7776000000L);
		calendarView
				.setDate(firstPeriodDate == 0 ? AppHelper.startOfDay(System
						.currentTimeMillis()) : firstPeriodDate);

		cancelTextView.setOnClickListener(clickListener);
		okTextView.setOnClickListener(clickListener);

		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			public void onSelectedDayChange(CalendarView cv, int year,
					int month, int day) {
				// CalendarView months are zero-based, hence month + 1 before parsing the
				// "year-month-day" string with isoDate.
				String strDate = year + "-" + (month + 1) + "-" + day;
				try {
					Date date = AppHelper.isoDate.parse(strDate);
					firstPeriodDate = date.getTime();
					String strMinAge = AppHelper.weekdayDate
							.format(firstPeriodDate);
					String[] arr = strMinAge.split("/");
					weekTextView.setText(arr[3]);
					monthTextView.setText(arr[1]);
					dayTextView.setText(arr[2]);
					yearTextView.setText(arr[0]);
				} catch (ParseException e) {
					// An unparsable date leaves firstPeriodDate and the labels as they were.
					e.printStackTrace();
				}
			}
		});

		dialog.show();
	}

	// shows a dialog letting the user know that they must complete the required
	// information
	private void showCompleteInfoDialog() {
		// Not cancelable, so the user must press confirm, which is what highlights the missing
		// fields.
		dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.custom_register_need_to_complete);
		dialog.setCancelable(false);

		TextView productSummaryButton = (TextView) dialog
				.findViewById(R.id.custom_register_hint_dialog_text_confirm);
		productSummaryButton.setOnClickListener(clickListener);

		dialog.show();
	}

	/**
	 * Called on every back stack change; it recomputes BMI from AppPrefs whenever a fragment
	 * tagged "register_fragment_bmi" can still be found.
	 */
	private FragmentManager.OnBackStackChangedListener createBackStackListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				Fragment fragment = getFragmentManager().findFragmentByTag(
						"register_fragment_bmi");

				if (fragment != null) {
					float cm = AppPrefs.getMyInfoCm(appContext, 0f);
					float kg = AppPrefs.getMyInfoKg(appContext, 0f);

					bmi = registerHelper.calculateBmi(cm, kg);
					bmiText.setText(bmi == 0 ? "" : String.valueOf(String
							.format(Locale.ROOT, "%.1f", bmi)));
				}
			}
		};
	}

	/***************/
	/* INTERFACES */
	/**************/

	@Override
	public void updateCycle(long last, long cycleStart,
			long cycleDurationStart, long cycleDurationEnd, int cycleDuration,
			int flowDay, int intervalDay, boolean needForceDeleteNote) {
		// Hands a recalculated cycle straight to JsonStorage; nothing on this screen changes.
		JsonStorage.updatePeriodCycle(last, cycleStart,
				cycleDurationStart, cycleDurationEnd, cycleDuration, flowDay,
				appContext, intervalDay, needForceDeleteNote);
	}

	@Override
	public void addCycle(long last, long cycleStart,
			long cycleDurationStart, long cycleDurationEnd, int cycleDuration,
			int flowDay, boolean needForceDeleteNote, boolean highAddCycleHint) {
		// Besides storing the cycle, records its last date as the last period date and, when
		// asked, turns on the add-cycle hint in AppPrefs.
		JsonStorage.addCycleAndTrimPrevious(last, cycleStart,
				cycleDurationStart, cycleDurationEnd, cycleDuration, flowDay,
				appContext, needForceDeleteNote);
		AppPrefs.setMyCycleLastPeriodDate(appContext, last);
		if (highAddCycleHint)
			AppPrefs.setHighAddCycleHint(appContext, true);
	}

	@Override
	public void showHint(boolean error, String hint) {
		// Only one banner shows at a time; a call made while one is showing is dropped, not
		// queued. Errors show white on red, information black on white, and the banner hides after
		// 3000 ms.
		if (!hintShowing) {
			Animation smallAnim = AnimationUtils.loadAnimation(appContext,
					R.anim.register_hint_sizein);

			hintArea.setVisibility(View.VISIBLE);
			hintText.setText(hint);
			if (!error) {
				hintArea.setBackgroundColor(Color.WHITE);
				hintText.setTextColor(Color.BLACK);
			} else {
				hintArea.setBackgroundColor(getResources().getColor(
						R.color.lh_register_error_red));
				hintText.setTextColor(Color.WHITE);
			}

			hintShowing = true;
			hintArea.startAnimation(smallAnim);

			new Handler().postDelayed(hideHintRunnable, 3000);
		}
	}

	// Change layout to caller's specified "stage" (register flow)
	public void setStage(int currentStage) {
		// Hides every stage area and resets shared views to the stage 0 look, then the switch
		// shows only what the requested stage needs. Because of this order, each case only has to
		// switch things on.
		stage = currentStage;
		laterText.setVisibility(View.INVISIBLE);
		stageOneArea.setVisibility(View.INVISIBLE);
		stageTwoArea.setVisibility(View.INVISIBLE);
		stageThreeArea.setVisibility(View.INVISIBLE);
		stageFourArea.setVisibility(View.INVISIBLE);
		stageFiveScroll.setVisibility(View.INVISIBLE);
		loginJumpLayout.setVisibility(View.INVISIBLE);
		specialCodeArea.setVisibility(View.INVISIBLE);

		emailInput.setVisibility(View.VISIBLE);
		nextButtonLayout.setVisibility(View.VISIBLE);
		mainInputArea.setVisibility(View.VISIBLE);

		backLayout.setBackgroundColor(getResources().getColor(
				R.color.lh_normal_background));
		titleText.setTextColor(getResources().getColor(R.color.White));
		backIcon.setTextColor(getResources().getColor(R.color.White));

		// Normal stages split the screen 5:5 between the upper and lower areas; stages 3 and 4 use
		// 8.5:1.5. One params object is given to both areas for the even split.
		LinearLayout.LayoutParams upAreaParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.0f);
		LinearLayout.LayoutParams upAreaYearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 8.5f);
		LinearLayout.LayoutParams downAreaParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.5f);

		upArea.setLayoutParams(upAreaParams);
		downArea.setLayoutParams(upAreaParams);

		PeriodAlarms.hideKeyboard(appContext);

		passwordLimitText.setVisibility(View.INVISIBLE);

		flowHintView.setAlpha(0.5f);
		durationHintView.setAlpha(0.5f);
		firstPeriodHintView.setAlpha(0.5f);

		switch (stage) {
		// Shows the code boxes and focuses box one; the banner repeats the address from
		// emailInput, which still holds it at this point.
		case 1:
			showHint(false, getString(R.string.register_send_code) + " "
					+ emailInput.getText().toString());
			titleText.setText(getString(R.string.register_code));

			emailInput.setVisibility(View.INVISIBLE);
			nextButtonLayout.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			mainInputArea.setVisibility(View.INVISIBLE);
			stageTwoArea.setVisibility(View.VISIBLE);
			specialCodeArea.setVisibility(View.VISIBLE);
			focusCodeInput(1);

			break;
		case 2:
			titleText.setText(getString(R.string.register_set_password));
			// The same field now takes the password: its text is cleared and its input type masks
			// characters. The back button is hidden, so the user cannot return to the code screen.
			emailInput.requestFocus();
			emailInput.setText("");
			emailInput.setHint(getString(R.string.common_password));
			emailInput.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			stageThreeArea.setVisibility(View.VISIBLE);
			passwordLimitText.setVisibility(View.VISIBLE);
			backButtonLayout.setVisibility(View.INVISIBLE);

			PeriodAlarms.toggleKeyboard(appContext);
			break;

		case 3:
			// Only a skipped registration sets the login status here; a completed registration
			// already set it in registerHandler.
			if (skippedRegistration) {
				AppPrefs.setUserBasicLoginStatus(appContext, true);

				backIcon.setTextColor(getResources().getColor(
						R.color.lh_normal_text_color));
				backButtonLayout.setVisibility(View.VISIBLE);
			} else {
				backButtonLayout.setVisibility(View.INVISIBLE);
			}
			upArea.setLayoutParams(upAreaYearParams);
			downArea.setLayoutParams(downAreaParams);

			backLayout.setBackgroundColor(getResources().getColor(
					R.color.lh_circle_blue));
			titleText.setTextColor(getResources().getColor(
					R.color.lh_normal_text_color));
			titleText.setText(getString(R.string.register_set_info));

			mainInputArea.setVisibility(View.INVISIBLE);

			emailInput.clearFocus();
			confirmPasswordInput.clearFocus();

			stageFourArea.setVisibility(View.VISIBLE);
			nextButtonLayout.setVisibility(View.INVISIBLE);
			newInfoNextButton.setVisibility(View.VISIBLE);
			break;

		case 4:
			upArea.setLayoutParams(upAreaYearParams);
			downArea.setLayoutParams(downAreaParams);

			backIcon.setTextColor(getResources().getColor(
					R.color.lh_normal_text_color));

			backLayout.setBackgroundColor(getResources().getColor(
					R.color.lh_circle_pink));
			titleText.setTextColor(getResources().getColor(
					R.color.lh_normal_text_color));
			titleText.setText(getString(R.string.register_set_period));

			backButtonLayout.setVisibility(View.VISIBLE);
			stageFourArea.setVisibility(View.INVISIBLE);
			stageFiveScroll.setVisibility(View.VISIBLE);
			nextButtonLayout.setVisibility(View.INVISIBLE);
			break;

		// Stage 0 and any unknown value give the email screen, with the login and skip links and
		// an enabled next button.
		default:
			loginJumpLayout.setVisibility(View.VISIBLE);
			laterText.setVisibility(View.VISIBLE);
			titleText.setText(getString(R.string.register_create_account));
			emailInput.setHint(getString(R.string.common_email));
			emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			stageOneArea.setVisibility(View.VISIBLE);
			nextButtonLayout.setEnabled(true);
			break;
		}
	}

	// move focus to next verification code input box
	// @param i value of code input to focus on (1-6); 7 means all six boxes
	// are filled and the code is checked
	public void focusCodeInput(int i) {
		// Moves the active box to i, enabling and focusing it and locking the box before it with
		// the filled look. A value of 7 locks box six and checks the joined code against
		// verificationCode. Values outside 1 to 7 do nothing.
		boolean last = false;

		switch (i) {
		case 1:
			codeInputOne.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputOne.setEnabled(true);
			codeInputOne.requestFocus();
			// The keyboard is asked for only when going back to box one; for later boxes it stays
			// up from typing.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(codeInputOne, InputMethodManager.SHOW_IMPLICIT);
			break;
		case 2:
			codeInputTwo.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputTwo.setEnabled(true);
			codeInputTwo.requestFocus();

			codeInputOne.setEnabled(false);
			codeInputOne.setBackground(appContext
					.getDrawable(R.drawable.register_code_input_has_code_enable));
			break;
		case 3:
			codeInputThree.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputThree.setEnabled(true);
			codeInputThree.requestFocus();

			codeInputTwo.setEnabled(false);
			codeInputTwo.setBackground(appContext
					.getDrawable(R.drawable.register_code_input_has_code_enable));
			break;
		case 4:
			codeInputFour.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputFour.setEnabled(true);
			codeInputFour.requestFocus();

			codeInputThree.setEnabled(false);
			codeInputThree.setBackground(appContext
					.getDrawable(R.drawable.register_code_input_has_code_enable));
			break;
		case 5:
			codeInputFive.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputFive.setEnabled(true);
			codeInputFive.requestFocus();

			codeInputFour.setEnabled(false);
			codeInputFour.setBackground(appContext
					.getDrawable(R.drawable.register_code_input_has_code_enable));
			break;
		case 6:
			codeInputSix.setBackground(appContext
					.getDrawable(R.drawable.register_input_select));
			codeInputSix.setEnabled(true);
			codeInputSix.requestFocus();

			codeInputFive.setEnabled(false);
			codeInputFive.setBackground(appContext
					.getDrawable(R.drawable.register_code_input_has_code_enable));
			break;
		case 7:
			last = true;
			break;
		}

		if (last) {
			codeInputSix.clearFocus();
			codeInputSix.setEnabled(false);
			codeInputSix
					.setBackground(appContext
							.getDrawable(R.drawable.register_code_input_has_code_enable));

			String code = codeInputOne.getText().toString()
					+ codeInputTwo.getText().toString()
					+ codeInputThree.getText().toString()
					+ codeInputFour.getText().toString()
					+ codeInputFive.getText().toString()
					+ codeInputSix.getText().toString();
			// Three wrong entries use up the tries: after a code arrives codeAttempts is 3, and
			// wrong entries leave it at 2 and then 1, each with the error banner; the third shows
			// the timeout banner and leaves 0. After that even the right code fails until a resend
			// sets it back to 3.
			if (verificationCode.equals(code) && codeAttempts >= 1) {
				setStage(2);
			} else {
				if (codeAttempts <= 1) {
					showHint(true,
							getString(R.string.code_time_out_hint));
					codeAttempts--;
				} else {
					showHint(true, getString(R.string.code_error_hint));
					codeAttempts--;
				}
				// Every failed check empties the boxes and starts again from box one.
				clearCodeInputs();
			}
		}
	}

	@Override
	public void finish() {
		// Every exit slides this screen out to the right, matching the slide-in set in bindViews.
		super.finish();
		overridePendingTransition(R.anim.page_do_nothing,
				R.anim.page_slide_right_out);
	}

	// uploads a cached report if one is pending, otherwise requests the
	// verification code
	public void resumeRegistration() {

		// A non-empty cache means a report is waiting. It is uploaded first with its own access
		// token, and retryHandler then asks for the code; with no cache the code is requested at
		// once.
		if (!AppPrefs.getLogoutReportCache(appContext, "").equals("")) {
			try {
				JSONObject reportObject = new JSONObject(
						AppPrefs.getLogoutReportCache(appContext, ""));
				apiRequester
						.sendTestReports(appContext, retryHandler, reportObject
										.getString("accessToken"),
								reportObject.getString("reportInsert"),
								reportObject.getString("reportDelete"));
			} catch (JSONException e) {
				e.printStackTrace();
				// a malformed cache can't be sent: it is cleared and the code requested
				AppPrefs.setLogoutReportCache(appContext, "");
				// Any non-zero message makes retryHandler skip clearing and go straight to the
				// code request.
				retryHandler.sendEmptyMessage(-4);
			}
		} else {
			apiRequester.sendVerificationMail(appContext, requestCodeHandler, emailInput
							.getText().toString(),
					RequestDispatcher.RequestType.registration,
					AppHelper.getLanguage());
		}
	}

	@Override
	public void onEmailValid() {
		// The guard keeps a second check from starting while the first is pending; codeSending is
		// cleared by the response handlers.
		if (!codeSending) {
			apiRequester
					.sendValidateUsername(appContext, emailInput.getText().toString(), sendCodeHandler);
			progressBar.setVisibility(View.VISIBLE);
			codeSending = true;
		}
	}

	@Override
	public void onPasswordConfirmed() {
		// Registers with the email captured when the code arrived, because emailInput now holds
		// the password.
		if (!passwordSubmitting) {
			progressBar.setVisibility(View.VISIBLE);
			passwordSubmitting = true;
			apiRequester.sendRegisterOrLogin(appContext, registerHandler, email, confirmPasswordInput
									.getText().toString());
		}
	}

	// a second back press within two seconds leaves the registration flow
	@Override
	public void onBackPressed() {
		// A first press only shows a toast and records the time; a second press within 2000 ms
		// leaves. When the guide activity is still open, both it and this screen are finished.
		if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
			if (NewGuildActivity.activity != null) {
				// leave the entire registration flow
				finish();
				NewGuildActivity.activity.finish();
			}
			super.onBackPressed();
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.leave_back_hint),
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	/*************/
	/* OVERRIDES */
	/*************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: textProvider must exist before bindViews reads its context, and
		// cycleCalculator is built only after appContext is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		textProvider = new TextProvider(this);
		registerHelper = new RegisterPresenter(this, textProvider);
		bindViews();
		cycleCalculator = new CycleCalculator(new TextProvider(appContext), this);
		loadSavedValues();
		bindListeners();
		initSettings();

		setStage(stage);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing so it does not outlive the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	// listens for user to delete
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handles the case of backspacing through the 6 code boxes
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// The highest enabled box is the active one; delete empties the box before it, moves
			// the focus back there and disables the box that was active. With boxes one to three
			// filled and box four active, delete clears box three and makes it active again.
			if (codeInputSix.isEnabled()) {
				codeInputFive.setText("");
				focusCodeInput(5);
				codeInputSix.setEnabled(false);
			} else if (codeInputFive.isEnabled()) {
				codeInputFour.setText("");
				focusCodeInput(4);
				codeInputFive.setEnabled(false);
			} else if (codeInputFour.isEnabled()) {
				codeInputThree.setText("");
				focusCodeInput(3);
				codeInputFour.setEnabled(false);
			} else if (codeInputThree.isEnabled()) {
				codeInputTwo.setText("");
				focusCodeInput(2);
				codeInputThree.setEnabled(false);
			} else if (codeInputTwo.isEnabled()) {
				codeInputOne.setText("");
				focusCodeInput(1);
				codeInputTwo.setEnabled(false);
			}
		}

		// The key event is always passed on, so the normal key handling still runs after the boxes
		// change.
		return super.onKeyDown(keyCode, event);
	}

	// true while the activity is in the foreground
	private boolean resumed;

	@Override
	public void onPause() {
		// Read by popFragmentBackStack so server responses that arrive while paused leave the
		// fragment back stack alone.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}
}
