/*
 * Gates the account data export behind a password re-check and then requests the export from the
 * server. Lifecycle order matters: onAttach stores the host as accountView, onCreateView inflates
 * rootView, and onActivityCreated runs initViews, loadData and bindListeners. verifyPassword sends
 * a login request whose reply reaches verifyHandler; on success it swaps in the export area and
 * stores fresh tokens. The export button sends a request whose reply reaches exportHandler, which
 * shows the returned key, posts a notification and records a reminder. The requesting and
 * exporting flags block duplicate requests until each reply arrives.
 */
package com.dortalor.lh.setting.account.export;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.api.AccountRequest;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.ExportDataPresenter;
import com.dortalor.lh.remind.ReminderNotifier;
import com.dortalor.lh.setting.account.AccountView;
import com.dortalor.lh.text.TextProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setting -> Account -> Export Data
 */
public class ExportDataFragment extends Fragment implements ExportDataView {

    /**
     * Built in initViews; both requests go through it and reply by posting a Message to the
     * matching handler.
     */
    private AccountRequest apiClient;
    /**
     * Host activity cast in onAttach; it holds the export-allowed flag that survives leaving this
     * screen and opens the forgot-password page.
     */
    private AccountView accountView;  // Account Activity
    private ExportDataPresenter presenter;

    // Views
    private RelativeLayout backLayout;
    private RelativeLayout forgetPwdLayout;  // Forget Password
    private RelativeLayout currentArea;  // Current password areas
    private RelativeLayout exportArea;   // Export Data areas
    private RelativeLayout loadingArea;  // Loading data
    private RelativeLayout hintArea;     // Hint area
    private RelativeLayout hintAreaBackground;
    private TextView titleText;
    private TextView infoText;
    private EditText pwdInput;  // Current password input
    private Button confirmButton;
    private Button exportButton;  // Export Data button
    private TextView hintText;
    /**
     * Set in onCreateView; initViews looks up every view through it, so it must run after
     * inflation.
     */
    private View rootView; // Root view
    /**
     * Read from preferences in initViews and again in loadData; stays empty if no email is stored.
     */
    private String email = "";

    // Click event
    private long lastClickTime = 0;
    /**
     * All four clickable views share this listener, so the 500 ms debounce applies across them,
     * not per button.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: a click accepted at t=1000 sets lastClickTime; a click at t=1300 gives 300
            // < 500 and is ignored; a click at t=1600 gives 600 and is accepted. Math.abs also
            // rejects clicks if the clock moved back by under 500 ms.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {  // Fast clicking
                return;
            }
            lastClickTime = System.currentTimeMillis();

            // Hide keyboard
            PeriodAlarms.hideKeyboard(getActivity());

            switch (v.getId()) {
                case R.id.export_data_layout_btn_back:  // To previous page
                    // Clearing the flag means re-entering this screen shows the password area
                    // again.
                    accountView.setExportAllowed(false);
                    getFragmentManager().popBackStack();
                    break;
                case R.id.export_data_lay_btn_forget_pwd:  // To Forget password page
                    accountView.openForgotPassword("export");
                    break;
                case R.id.export_data_btn_current_confirm:  // Confirm current password
                    presenter.confirmPassword(email, pwdInput.getText().toString());
                    break;
                case R.id.export_data_btn_export_data:  // Export data
                    // exporting is reset only in exportHandler, so further taps are ignored until
                    // the server replies.
                    if (!exporting) {
                        exporting = true;
                        // Falls back to an empty token when none is stored; the request is still
                        // sent.
                        final String accessToken = AppPrefs.getAccessToken(getActivity(), "");
                        apiClient.exportProductData(exportHandler, accessToken, email, AppHelper.getRequestInfo());
                        loadingArea.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    // Handlers
    private boolean hintShowing = false;
    /**
     * Used only to schedule hideHintTask; onDestroy removes that callback.
     */
    private Handler handler = new Handler();
    /**
     * Plays the size-out animation, hides the hint and clears hintShowing so the next showHint
     * call is accepted.
     */
    Runnable hideHintTask = new Runnable() {
        @Override
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.register_hint_sizeout);
            hintArea.startAnimation(anim);
            hintArea.setVisibility(View.INVISIBLE);
            hintShowing = false;
        }
    };

    private boolean requesting = false;
    private boolean exporting = false;
    /**
     * msg.what 0 means the password was accepted, -1 means wrong credentials, and any other code
     * is treated as a server failure.
     */
    private Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Flags and the spinner are reset before the isAdded check, so a retry is possible
            // even when the reply arrives late.
            requesting = false;
            loadingArea.setVisibility(View.GONE);
            if (!isAdded()) return; // the screen was left before the reply
            String info = "";
            switch (msg.what) {
                case 0:   // Confirmed
                    showExportArea(true);
                    // Store tokens for currently signin
                    try {
                        // The export area is shown before parsing, so a malformed reply still
                        // unlocks export but leaves stored tokens unchanged; if accessToken parses
                        // but refresh_token is missing, only the access token is saved.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        final String newToken = json.get("accessToken").toString();
                        AppPrefs.setAccessToken(getActivity(), newToken);

                        final String refreshToken = json.get("refresh_token").toString();
                        AppPrefs.setRefreshToken(getActivity(), refreshToken);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:  // Current is wrong
                    info = getString(R.string.account_or_passwd_error_hint);
                    showHint(true, info);
                    break;
                default:  // Request failed
                    info = getString(R.string.server_fail_hint);
                    showHint(true, info);
                    break;
            }
        }
    };

    /**
     * msg.what 0 carries the key in msg.obj, -5 is the two-minute resend limit, and anything else
     * is a failure.
     */
    private Handler exportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            exporting = false;
            loadingArea.setVisibility(View.GONE);
            if (!isAdded()) return; // the screen was left before the reply
            switch (msg.what) {
                case 0:  // Success
                    // Stays empty if the reply cannot be parsed, and showExported still runs with
                    // that empty key.
                    String pass = "";
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        pass = json.getString("key");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showExported(pass);
                    break;
                case -5:  // Last sending request less than two minutes
                    showHint(true, getString(R.string.wait_two_min_hint));
                    break;
                default:  // Failed
                    showHint(true, getString(R.string.server_fail_hint));
                    break;
            }
        }
    };

    /** Constructor */
    public ExportDataFragment() {
        // Required empty public constructor
    }

    // ------------------------- Override Methods --------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws if the host does not implement AccountView, so a wrong host fails at attach time
        // instead of at first use.
        try {
            accountView = (AccountView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountView");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Below API level 23 only onAttach(Activity) is called
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                accountView = (AccountView) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement AccountView");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must come first: loadData and bindListeners use the views and presenter it
        // sets up.
        initViews();

        loadData();

        bindListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_export_data, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending hide from running after the fragment is destroyed.
        handler.removeCallbacks(hideHintTask);
    }

    // ---------------------- Interface Implement Methods ----------------------------
    @Override
    public void verifyPassword(String email, String password) {
        // Verify the password
        if (!requesting) {
            // Send requests to server
            apiClient.registerOrLogin(verifyHandler, email, password);
            // The spinner stays until verifyHandler hides it; calls made while requesting is true
            // are dropped.
            loadingArea.setVisibility(View.VISIBLE);
            requesting = true;
        }
    }

    /**
     * The current-password area and the export area are mutually exclusive: exactly one is
     * visible.
     */
    public void showExportArea(boolean show) {
        if (show) {
            currentArea.setVisibility(View.GONE);
            exportArea.setVisibility(View.VISIBLE);
        }
        else {
            currentArea.setVisibility(View.VISIBLE);
            exportArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void showHint(boolean error, String hintStr) {
        // A hint requested while another is showing is dropped, not queued.
        if (!hintShowing) {
            // Show hints on bottom area
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.register_hint_sizein);

            hintArea.setVisibility(View.VISIBLE);
            hintText.setText(hintStr);
            if (error) {
                // Errors use the red background with white text; other hints use a white
                // background with black text.
                hintAreaBackground.setBackgroundColor(getResources().getColor(R.color.lh_register_error_red));
                hintText.setTextColor(0xFFFFFFFF);
            }
            else {
                hintAreaBackground.setBackgroundColor(0xFFFFFFFF);
                hintText.setTextColor(0xFF000000);
            }

            hintShowing = true;
            hintArea.startAnimation(anim);
            // Each accepted hint hides itself 3000 ms later through hideHintTask.
            handler.postDelayed(hideHintTask, 3000);
        }
    }


    // ----------------------- Private Methods -----------------------------------
    private void initViews() {
        backLayout = (RelativeLayout) rootView.findViewById(R.id.export_data_layout_btn_back);
        forgetPwdLayout = (RelativeLayout) rootView.findViewById(R.id.export_data_lay_btn_forget_pwd);

        currentArea = (RelativeLayout) rootView.findViewById(R.id.export_data_lay_current_area);
        exportArea = (RelativeLayout) rootView.findViewById(R.id.export_data_lay_export_data_area);
        loadingArea = (RelativeLayout) rootView.findViewById(R.id.export_data_loading_area);

        hintArea = (RelativeLayout) rootView.findViewById(R.id.export_data_lay_hint_area);
        hintAreaBackground = (RelativeLayout) rootView.findViewById(R.id.export_data_lay_hint_area_bk);
        hintText = (TextView) rootView.findViewById(R.id.export_data_lay_hint_area_text);

        pwdInput = (EditText) rootView.findViewById(R.id.export_data_edit_pwd_input);
        confirmButton = (Button) rootView.findViewById(R.id.export_data_btn_current_confirm);

        exportButton = (Button) rootView.findViewById(R.id.export_data_btn_export_data);
        titleText = (TextView) rootView.findViewById(R.id.export_data_text_show_title);
        infoText = (TextView) rootView.findViewById(R.id.export_data_text_show_info);

        apiClient = new AccountRequest(getActivity());
        // The presenter receives this fragment as its ExportDataView and a TextProvider built from
        // the activity.
        presenter = new ExportDataPresenter(this, new TextProvider(getActivity()));

        email = AppPrefs.getMyInfoEmail(getActivity(), "");
    }

    /** Show the exported information */
    private void showExported(final String password) {
        // The button is made invisible rather than gone, so it keeps its space and can no longer
        // be tapped.
        exportButton.setVisibility(View.INVISIBLE);

        String str = getString(R.string.setting_account_export_data_exported);
        titleText.setText(str);

        str = getString(R.string.setting_account_export_data_check_email) + " <b>"
                + TextUtils.htmlEncode(email) + "</b><br>" + getString(R.string.setting_account_export_data_open_pwd)
                + " <b>" + TextUtils.htmlEncode(password) + "</b>";
        infoText.setText(Html.fromHtml(str));

        // Show notification
        String title = getString(R.string.setting_account_export_data_exported);
        str = getString(R.string.setting_account_export_data_check_email) + " " + email;
        // The notification repeats the check-your-email text with the plain, unescaped email.
        ReminderNotifier.showNotification(getActivity(), title, str, -1);

        // The reminder entry stores a single -1 in its hours array and the key in its minutes
        // array, stamped with the current time.
        JSONArray hours = new JSONArray();
        JSONArray minutes = new JSONArray();
        hours.put(-1);
        minutes.put(password);
        long startTime = System.currentTimeMillis();
        JsonStorage.addReminderShow(hours.toString(), minutes.toString(), startTime, true, -1);
    }

    private void loadData() {
        // Re-read here so the value is current even if initViews ran with an older stored email.
        email = AppPrefs.getMyInfoEmail(getActivity(), "");

        String str = getString(R.string.setting_account_export_data);
        titleText.setText(str);

        str = getString(R.string.setting_account_export_data_csv);
        infoText.setText(Html.fromHtml(str));

        // Show export area if the password is already confirmed
        showExportArea(accountView.isExportAllowed());
    }

    /**
     * Must run after initViews; otherwise every view here is still null.
     */
    private void bindListeners() {
        backLayout.setOnClickListener(clickListener);
        forgetPwdLayout.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
    }
}
