/*
 * Shows the stored reminder records as a list and handles what the user can do with them.
 * loadReminders reads the "reminderShow" records from JsonStorage newest first, turns each into a
 * map of display fields, and hands the list to ReminderListAdapter. The shared selectMode flag
 * switches taps between two behaviours: normal mode marks a row read and opens the calendar or the
 * analysis dialog, while select mode toggles row checks so they can be deleted. onCreate must bind
 * views before anything else, and it initialises storage before the first load. One click listener
 * serves both the toolbar and whichever dialog is held in the shared dialog field. A settings
 * fragment can be pushed on the back stack, and the list reloads once it is gone.
 */
package com.dortalor.lh.remind;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.analysis.FingerActivity;
import com.dortalor.lh.analysis.ProcessActivity;
import com.dortalor.lh.calendar.CalendarActivity;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.tutorial.ProcessTutorialActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handlers look rows up with reminders.get(position), so they rely on the adapter rows being
 * built from this same list in the same order.
 */
public class ReminderActivity extends BasicActivity {
    // bind views
    private RelativeLayout cancelButton;
    private RelativeLayout settingButton;
    private RelativeLayout menuButton;
    private IconFontTextView menuIcon;
    private Context context;
    private ListView listView;
    private IconFontTextView backIconView;
    private TextView titleView;

    private RelativeLayout noReminderArea;

    private RelativeLayout haveReminderArea;

    // data member
    private boolean hasReminders = false;
    /**
     * One map per displayed row, newest first, with the keys title, contain, date (long), hint
     * (Boolean), type (int), checked and status.
     */
    private ArrayList<HashMap<String, Object>> reminders = new ArrayList<>();
    /**
     * Set to true only when a stored email is present, and never set back to false.
     */
    private boolean signedIn = false;
    /**
     * Turned on by a long press and turned off by cancel, back or a finished deletion. Its value
     * is copied into each row's "status" entry at load time.
     */
    private boolean selectMode = false;
    /**
     * Shared by clickListener and itemClickListener, so a tap on either one within 500 ms of an
     * accepted tap on the other is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Recomputed from zero on each updateTitle call. When leaving select mode it stays 0.
     */
    private int checkedCount = 0;

    private ReminderListAdapter adapter;
    /**
     * Holds the dialog shown most recently: sign-up, analysis or delete. clickListener dismisses
     * whichever one is held here.
     */
    private Dialog dialog;

    /**
     * An empty stored email means the user is not signed in, and a sign-up dialog blocks the page.
     * The title is set either way. This needs context and titleView, so bindViews must run first.
     */
    private void loadUserState() {
        // check MyInfo data
        String guideFile = AppPrefs.getMyInfoEmail(context, "");
        if (!guideFile.equals("") ) {
            signedIn = true;
        }
        if (!signedIn ) {
            // show sign up dialog
            showSignUpDialog();
        }
        titleView.setText(getString(R.string.main_reminder));

    }

    /**
     * In select mode only the icons change and both reminder areas keep their current visibility.
     * Otherwise hasReminders picks which area is visible, and the menu icon shows "more" (which
     * opens the popup) or "setting" (which opens the settings fragment). settingButton ends up
     * hidden in every branch.
     */
    private void updateToolbar() {
        IconFontTextView icon;
        int iconRes;
        if (selectMode ) {
            backIconView.setText(getString(R.string.ic_back));
            menuIcon.setText(getString(R.string.ic_delete));
            settingButton.setVisibility(View.INVISIBLE);
        } else {
            if (hasReminders ) {
                noReminderArea.setVisibility(View.INVISIBLE);
                haveReminderArea.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
                icon = menuIcon;
                iconRes = R.string.ic_home_more;
            } else {
                noReminderArea.setVisibility(View.VISIBLE);
                haveReminderArea.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                icon = menuIcon;
                iconRes = R.string.ic_setting;
            }
            icon.setText(getString(iconRes));

        }
    }

    /**
     * Besides finding the views, this sets the slide-up enter transition and registers the back
     * stack listener. The adapter is created here, but it is only attached to the list inside
     * loadReminders.
     */
    private void bindViews() {
        overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);
        getFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        context = this;

        cancelButton = (RelativeLayout) findViewById(R.id.reminder_main_layout_btn_cancel);
        settingButton = (RelativeLayout) findViewById(R.id.reminder_tools_lay_btn_setting);
        menuButton = (RelativeLayout) findViewById(R.id.reminder_tools_lay_btn_menu);

        menuIcon = (IconFontTextView) findViewById(R.id.reminder_tools_icon_menu);

        backIconView = (IconFontTextView) findViewById(R.id.reminder_main_font_icon_back_view);
        titleView = (TextView) findViewById(R.id.reminder_main_text_title);

        noReminderArea = (RelativeLayout) findViewById(R.id.reminder_lay_no_reminder_area);
        haveReminderArea = (RelativeLayout) findViewById(R.id.reminder_lay_have_reminder_area);
        listView = (ListView) findViewById(R.id.reminder_main_listview);

        adapter = new ReminderListAdapter(context);

    }

    private void bindListeners() {
        cancelButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(longClickListener);

    }

    /**
     * The listener fires when the settings fragment is pushed as well as when it is popped. On a
     * push, findFragmentByTag still returns the fragment, so nothing is reloaded.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // This reloads only once the settings fragment is gone, so list changes made
                // there are picked up when it is closed.
                if (getFragmentManager().findFragmentByTag("reminder_fragment_setting") == null ) {
                    // update list view
                    loadReminders();
                    // loadReminders sets the adapter again, and no scroll position is restored
                    // here, unlike in refreshListKeepPosition.
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews();
                }
            }
        };
    }

    /**
     * Only the settings tag is handled; any other tag does nothing. The fragment is added on top
     * of the container and recorded on the back stack under the same tag that onBackPressed and
     * the back stack listener look up. The animations slide it in from the right on open and out
     * to the right on pop.
     */
    private void showFragment(String tag) {
        // check can add fragment
        switch (tag ) {
        case "reminder_fragment_setting":
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_anim_slide_right_in, R.animator.fragment_anim_slide_do_nothing,
                            R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_right_out)
                    .add(R.id.reminder_fragment_container, new ReminderSettingFragment(), "reminder_fragment_setting")
                    .addToBackStack("reminder_fragment_setting").commit();
            break;
        }

    }

    /**
     * JsonStorage is initialised before loadReminders, which reads its records. bindViews comes
     * first because every later step uses the fields it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        bindViews();
        loadUserState();
        JsonStorage.initStorage(context);
        bindListeners();
        loadReminders();
    }

    /**
     * One listener for the toolbar buttons and for the buttons inside the sign-up, analysis and
     * delete dialogs, which are told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // prevent two continuous click duration less than 500ms
            if (Math.abs(System.currentTimeMillis() - lastClickTime ) < 500 ) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            switch (v.getId()) {
            // In select mode the cancel button leaves selection and reloads, so every row gets
            // status false again. Outside select mode it closes the page.
            case R.id.reminder_main_layout_btn_cancel:
                if (selectMode ) {
                    //has long press on list item
                    //only update checked count;
                    updateTitle(false);
                    selectMode = false;
                    //change to cancel icon
                    backIconView.setText(getResources().getString(R.string.ic_cancel));

                    // auto refresh
                    refreshListKeepPosition();
                } else {
                    finish();
                }

                break;
            // The menu button deletes checked rows in select mode, opens the popup when there are
            // reminders, and opens settings when the list is empty.
            case R.id.reminder_tools_lay_btn_menu:
                if (selectMode ) {
                    // show delete item dialog
                    showDeleteDialog();
                } else {
                    if (hasReminders ) {
                        // show popup menu -- mark all as read
                        showPopupMenu(v);
                    } else {
                        // no reminders: open settings instead
                        showFragment("reminder_fragment_setting");
                    }
                }

                break;
            case R.id.reminder_tools_lay_btn_setting:
                showFragment("reminder_fragment_setting");
                break;

                // sign up dialog relative click
            case R.id.custom_sign_up_lay_btn_cancel:
                dialog.dismiss();
                finish();
                break;
            // Opens registration with the "setting" flag set to true, then closes both this page
            // and the page held in MainActivity's static currentActivity field.
            case R.id.custom_sign_up_lay_btn_sign_up:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("setting", true);
                intent.putExtras(bundle);
                intent.setClass(context, RegisterActivity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
                MainActivity.currentActivity.finish();
                break;
            case R.id.custom_analysis_over_dialog_text_no:
                dialog.dismiss();
                break;
            // Example: with no stored board JSON, or a stored density of 0, FingerActivity opens.
            // Otherwise the tutorial opens while the tutorial flag is true (which is the default),
            // and ProcessActivity opens once the flag is false. This page then closes.
            case R.id.custom_analysis_over_dialog_text_yes:
                dialog.dismiss();
                // 進入分析頁
                intent = new Intent();

                if (AppPrefs.getDeviceSupportBoardJson(context, "").equals("") || AppPrefs.getDeviceDensityDpi(context, 0) == 0 ) {
                    intent.setClass(ReminderActivity.this, FingerActivity.class);
                } else {
                    if (AppPrefs.getTutorialProcessAgain(context, true)) {
                        intent.setClass(ReminderActivity.this, ProcessTutorialActivity.class);
                    } else {
                        intent.setClass(ReminderActivity.this, ProcessActivity.class);
                    }
                }
                startActivity(intent);
                finish();
                break;
            case R.id.custom_report_delete_dialog_text_no:
                //when choose cancel, close dialog
                dialog.dismiss();
                break;
            case R.id.custom_report_delete_dialog_text_yes:
                //create new list
                if (dialog != null ) {
                    dialog.dismiss();
                    deleteSelected();
                }
                break;
            }
        }
    };

    // item listview long click
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        // Returning true marks the long press as handled. A long press while already in select
        // mode changes nothing.
        @Override
        public boolean onItemLongClick(AdapterView<?>parent, View view,int position, long id) {
            // start select mode when first long click
            if (!selectMode ) {
                // selectMode is set before the reload so that loadReminders stamps status true on
                // every row and updateToolbar switches to the back and delete icons. The menu
                // button is then hidden until updateTitle sees at least one checked row.
                selectMode = true;


                // refresh list
                refreshListKeepPosition();

                // update toolbar
                menuButton.setVisibility(View.INVISIBLE);

            }
            return true;
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?>parent, View view,int position, long id) {
            // This uses the same debounce and the same timestamp as clickListener.
            if (Math.abs(System.currentTimeMillis() - lastClickTime ) < 500 ) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            // The first visible row and its pixel offset are captured before any refresh so that
            // setSelectionFromTop can put the scroll back afterwards.
            int pos = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            // In select mode a tap only toggles the check and recounts the title. No navigation
            // happens.
            if (selectMode ) {
                // update list
                adapter.toggleChecked(position);
                // refresh itself
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                updateTitle(true);
                listView.setSelectionFromTop(pos, top);

            } else {
                // The cast assumes every row has a Boolean "hint", which loadReminders sets for
                // every row it builds.
                if (((Boolean) reminders.get(position).get("hint"))) {
                    // mark as read
                    // refresh itself
                    adapter.clearHint(position);
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews();
                    listView.setSelectionFromTop(pos, top);
                }

                // Types 2 and 50 lead to analysis, but only when page mode is 0; otherwise a toast
                // is shown. Type 0 opens the calendar with no extras, and type 1 passes the row
                // date as "reminderTime". Any other type stops after clearing the hint.
                if ((int) reminders.get(position).get("type") == 2 || (int) reminders.get(position).get("type") == 50 ) {
                    if (AppHelper.getPageMode() == 0 ) {
                        showAnalysisOverDialog();
                    } else {
                        Toast.makeText(context, getString(R.string.connect_us_hint), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Intent to Calendar
                    Intent intent;
                    if ((int) reminders.get(position).get("type") == 0 ) {
                        intent = new Intent();
                    } else if ((int) reminders.get(position).get("type") == 1 ) {
                        intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putLong("reminderTime", (long) reminders.get(position).get("date"));
                        intent.putExtras(bundle);
                    } else {
                        return;
                    }
                    intent.setClass(ReminderActivity.this, CalendarActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        }
    };

    /**
     * The popup has two actions. "All read" clears the hint on every unread row and keeps the
     * scroll. "Hide all" calls JsonStorage.restoreReminderShows and reloads, and that reload does
     * not restore the scroll.
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.reminder_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.reminder_popup_menu_all_read:
                    int pos = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();

                    // make all as read
                    for (int i = 0; i < reminders.size(); i++) {
                        // Only rows whose hint is true are passed to clearHint.
                        if ((Boolean) reminders.get(i).get("hint") ) {
                            //clear hint
                            adapter.clearHint(i);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews();
                    listView.setSelectionFromTop(pos, top);
                    break;
                case R.id.reminder_popup_menu_hide_all:
                    // make all "reminderShow" as hide
                    JsonStorage.restoreReminderShows(ReminderActivity.this);
                    // reload and update itself
                    loadReminders();
                    break;
                }
                return true;
            }
        });
        popup.show();
    }

    // dialog for "sign up" prompt
    private void showSignUpDialog() {
        // Neither an outside touch nor back closes this dialog. Its two buttons are the only
        // exits, and both finish this page.
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setContentView(R.layout.custom_sign_up_dialog);

        // 設定使用者在這個dialog裡不可關閉
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // 設定完全透明背景
        dialog.getWindow().setBackgroundDrawable
                (new ColorDrawable(Color.TRANSPARENT));


        RelativeLayout btnSignUp = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_sign_up);
        RelativeLayout btnCancel = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_cancel);

        btnSignUp.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        dialog.show();
    }

    // dialog for no test possible
    private void showAnalysisOverDialog() {
        // Unlike the sign-up dialog, this one keeps the default cancel behaviour. Its yes and no
        // buttons are routed through clickListener by id.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_analysis_over_mins_dialog);
        TextView btnYes = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_yes);
        TextView btnNo = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_no);

        btnYes.setOnClickListener(clickListener);
        btnNo.setOnClickListener(clickListener);

        dialog.show();
    }

    private void showDeleteDialog() {
        // The title and body text are set in code from string resources. Yes leads to
        // deleteSelected through clickListener, and no only dismisses.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_report_delete_item_dialog);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_title);
        TextView txtContain = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_contain);
        TextView btnYes = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_yes);
        TextView btnNo = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_no);

        String title = getResources().getString(R.string.report_data_item_title);
        String contain = getResources().getString(R.string.report_data_item_contain);
        txtTitle.setText(title);
        txtContain.setText(contain);

        btnYes.setOnClickListener(clickListener);
        btnNo.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * With select true, the checked flags in the adapter's items are counted. Example: 0 checked
     * gives "0" plus the singular label and hides the menu; 1 gives the singular label with the
     * menu shown; 3 gives "3" plus the plural label. With select false the plain reminder title
     * comes back.
     */
    private void updateTitle(boolean select) {
        String label;
        checkedCount = 0;
        if (select ) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if ((boolean) adapter.getItems().get(i).get("checked") ) {
                    checkedCount++;
                }
            }
            if (checkedCount <= 1 ) {
                menuButton.setVisibility(checkedCount == 0 ? View.INVISIBLE : View.VISIBLE);
                label = checkedCount + " " + getString(R.string.report_item_select);
            } else {
                menuButton.setVisibility(View.VISIBLE);
                label = checkedCount + " " + getString(R.string.report_item_selects);
            }
        } else {
            label = getString(R.string.main_reminder);
        }
        titleView.setText(label);
    }

    /**
     * The position is captured before loadReminders, because that method sets the adapter again.
     * Example: if row 5 is first and scrolled 20 px up, top is -20 and the list returns to exactly
     * that spot.
     */
    private void refreshListKeepPosition() {
        int pos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // reload and update itself
        loadReminders();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        listView.setSelectionFromTop(pos, top);
    }

    /**
     * Builds a 1-based, comma-separated list of checked rows ending with "0". Example: rows 0 and
     * 2 checked gives "1,3,0", and no rows checked gives "0". The numbers are positions in the
     * displayed newest-first list, not indices into the stored array.
     */
    private void deleteSelected() {
        String str = "";
        for (int i = 0; i < reminders.size(); i++) {
            if ((boolean)reminders.get(i).get("checked") ) {
                str += (i + 1) + ",";
            }
        }
        // add 0 marking the end
        str += "0";

        Log.d("DeletePosition", str);

        // delete the checked positions from the stored reminders
        JsonStorage.deleteReminderShows(str, context);

        // resume state
        updateTitle(false);
        // Selection ends only after the storage call, and the reload then stamps status false on
        // every remaining row.
        selectMode = false;

        //change to cancel icon
        backIconView.setText(getResources().getString(R.string.ic_cancel));

        // auto refresh
        refreshListKeepPosition();
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish is overridden, every way of closing this page, including those from
        // dialogs and navigation, uses the slide-down exit.
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_down);
    }

    // set Reminders content
    public void loadReminders() {
        // Clearing first means a failed parse below leaves only the rows built before the failure.
        reminders.clear();
        try {
            // The loop runs from the last element down to index 1, so the newest record comes
            // first and element 0 is never shown. With 0 or 1 records the list stays empty.
            JSONArray reminderJsonArray = JsonStorage.loadRecords("reminderShow");
            // latest is the first
            if (reminderJsonArray.length() > 1 ) {

                for (int i = reminderJsonArray.length() - 1; i > 0; i--) {
                    // Each element is rebuilt from its string form into a new JSONObject before
                    // its fields are read.
                    JSONObject object = new JSONObject(reminderJsonArray.get(i).toString());
                    HashMap<String, Object> map = new HashMap<>();

                    // A title that parses as JSON marks a record whose text is built here from
                    // resources according to its type. Any other title, together with its contain
                    // text, is shown as stored.
                    if (AppHelper.isJson(object.getString("title"))) {
                        // For type -1, contain is an array, and its first element is appended
                        // after the export subtitle.
                        if (object.getInt("type") == -1 ) {
                            JSONArray contain = new JSONArray(object.getString("contain"));
                            String title = getString(R.string.reminder_export_data);
                            String ctn = getString(R.string.reminder_export_subtitle) + " " + contain.getString(0);

                            map.put("title", title);
                            map.put("contain", ctn);
                            map.put("date", object.getLong("date"));
                            map.put("hint", object.getBoolean("hint"));
                            map.put("type", object.getInt("type"));
                            map.put("checked", false);

                        } else if (object.getInt("type") == 0 ) {
                            // check contain information
                            JSONArray contain = new JSONArray(object.getString("contain"));
                            // contain is read as [string resource id, text, epoch millis]. The row
                            // text joins the resource string, the text and the millis formatted
                            // with AppHelper.isoDate.
                            String title = "";
                            // parse
                            title += this.getString(contain.getInt(0));
                            title += contain.getString(1);
                            title += AppHelper.isoDate.format(new Date(contain.getLong(2)));

                            map.put("title", this.getString(R.string.reminder_noti_default_contain_per));
                            map.put("contain", title);
                            map.put("date", object.getLong("date"));
                            map.put("hint", object.getBoolean("hint"));
                            map.put("type", object.getInt("type"));
                            map.put("checked", false);

                        } else if (object.getInt("type") == 1 ) {
                            // Type 1 rows use fixed strings; only the date and hint come from the
                            // record.
                            String title = getString(R.string.reminder_actual_period);
                            String ctn = getString(R.string.reminder_actual_per_text);
                            map.put("title", title);
                            map.put("contain", ctn);
                            map.put("date", object.getLong("date"));
                            map.put("hint", object.getBoolean("hint"));
                            map.put("type", object.getInt("type"));
                            map.put("checked", false);
                        } else if (object.getInt("type") == 50 ) {
                            // 測試２
                            JSONArray contain = new JSONArray(object.getString("title"));
                            // The title is parsed as an array for type 50, and either value of its
                            // first element yields the same notification title.
                            String title = "";
                            if (contain.getInt(0) != 50 ) {
                                title = getString(R.string.second_test_reminder_notification_title);
                            } else {
                                title = getString(R.string.second_test_reminder_notification_title);
                            }
                            String ctn = getString(R.string.second_test_reminder_notification);
                            map.put("title", title);
                            map.put("contain", ctn);
                            map.put("date", object.getLong("date"));
                            map.put("hint", object.getBoolean("hint"));
                            map.put("type", object.getInt("type"));
                            map.put("checked", false);
                        } else {
                            // Test remind
                            // check contain information
                            JSONArray contain = new JSONArray(object.getString("title"));
                            // Example: a title array of length 4 with element 3 equal to 7 gives
                            // "last" plus the all-day text. Values 2 to 6 give the matching
                            // ordinal, and any other value gives "first". For any other length,
                            // elements 0 and 2 are string resource ids placed around the text in
                            // element 1.
                            String title = "";
                            if (contain.length() == 4 ) {
                                String week = "";
                                switch (contain.getInt(3)) {
                                default:
                                    week = getString(R.string.common_ordinal_one);
                                    break;
                                case 2:
                                    week = getString(R.string.common_ordinal_two);
                                    break;
                                case 3:
                                    week = getString(R.string.common_ordinal_three);
                                    break;
                                case 4:
                                    week = getString(R.string.common_ordinal_four);
                                    break;
                                case 5:
                                    week = getString(R.string.common_ordinal_five);
                                    break;
                                case 6:
                                    week = getString(R.string.common_ordinal_six);
                                    break;
                                case 7:
                                    week = getString(R.string.common_last);
                                    break;
                                }

                                title += week + " " + getString(R.string.reminder_noti_test_all_day);
                            } else {
                                title += getString(contain.getInt(0)) + contain.getString(1);
                                title += getString(contain.getInt(2));
                            }

                            String ctn = getString(R.string.reminder_noti_test_three);
                            map.put("title", title);
                            map.put("contain", ctn);
                            map.put("date", object.getLong("date"));
                            map.put("hint", object.getBoolean("hint"));
                            map.put("type", object.getInt("type"));
                            map.put("checked", false);
                        }


                    } else {
                        // Every branch fills the same seven keys, and checked always starts false
                        // after a load.
                        map.put("title", object.getString("title"));
                        map.put("contain", object.getString("contain"));
                        map.put("date", object.getLong("date"));
                        map.put("hint", object.getBoolean("hint"));
                        map.put("type", object.getInt("type"));
                        map.put("checked", false);
                    }
                    // status only reflects selectMode at load time, which is why entering or
                    // leaving select mode always triggers a reload.
                    map.put("status", selectMode);

                    reminders.add(map);
                }
            }
        } catch (Exception e) {
            // The exception is only printed. The adapter is still set below, so the page shows
            // whatever rows were built before the error.
            e.printStackTrace();
        }

        // The adapter gets the list and is attached to the list view on every load, and this is
        // what resets the scroll position.
        adapter.setItems(reminders);
        listView.setAdapter(adapter);

        // updateToolbar depends on hasReminders being recomputed first.
        hasReminders = reminders.size() > 0;
        updateToolbar();
    }


    @Override
    public void onBackPressed() {
        // check current fragment
        Fragment f = getFragmentManager().findFragmentByTag("reminder_fragment_setting");
        // Back is handled in order of precedence: it first leaves select mode, then pops the
        // settings fragment, and only then closes the page.
        if (selectMode ) {
            //has long press on list item
            //only update checked count;
            updateTitle(false);
            selectMode = false;
            //change to cancel icon
            backIconView.setText(getResources().getString(R.string.ic_cancel));

            // auto refresh
            refreshListKeepPosition();
        } else {
            // back by system
            if (f != null ) {
                // Popping the fragment fires the back stack listener, which reloads the list once
                // the fragment is gone.
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
        }
    }
}
