/*
 * Shows two stored lists, test results and basal body temperature readings, on two tabs of one
 * screen, and lets the user filter them by a date range, check rows to delete or share, open a
 * chart fragment or start a new analysis. Every list change goes through loadReportData or
 * loadBbtRows. These rebuild the row maps from JsonStorage, put a header row first and set the
 * adapter again, so callers save and restore the scroll position around them. Two flags shape the
 * screen: editMode for checking rows, entered by long press, and selectMode for a range picked in
 * the setting dialog. A startTime and endTime of zero mean the default window, and Back and the
 * cancel button leave these states in turn before the screen closes.
 */
package com.dortalor.lh.record;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.BasicActivity;
import com.dortalor.lh.CalendarView2;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.MainActivity;
import com.dortalor.lh.R;
import com.dortalor.lh.analysis.FingerActivity;
import com.dortalor.lh.analysis.ProcessActivity;
import com.dortalor.lh.analysis.ResultActivity;
import com.dortalor.lh.guide.register.RegisterActivity;
import com.dortalor.lh.presenter.CalendarDayPresenter;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.lh.tutorial.ProcessTutorialActivity;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the view for both CalendarDayPresenter and CycleCalculator; only the fertile and
 * ovulation callbacks do any work here, storing a formatted date in dateText for the report list's
 * suggestion.
 */
public class MainRecordActivity extends BasicActivity implements CalendarView2, CycleListener {

    public static boolean firstRun = true;
    private RelativeLayout cancelLayout;
    private RelativeLayout chartButton;
    private RelativeLayout settingButton;
    private RelativeLayout shareLayout;
    private RelativeLayout deleteButton;
    private RelativeLayout analysisLayout;
    private LinearLayout selectItemArea;
    private LinearLayout selectNoItemArea;
    /**
     * Holds whichever dialog was shown last (analysis, setting, delete or sign-up); the button
     * handlers dismiss through this field, so showing a new dialog replaces the reference to the
     * previous one.
     */
    private Dialog dialog;
    private Context context;
    private ListView reportListView;
    private RelativeLayout haveDataArea;
    private RelativeLayout noDataArea;
    private RelativeLayout testTab;
    private RelativeLayout bbtTab;
    private TextView testText;
    private TextView bbtText;
    private View testLine;
    private View bbtLine;
    private ListView bbtListView;
    private RelativeLayout haveBbtArea;
    private RelativeLayout noBbtArea;
    /**
     * Row maps for the test tab; index 0 is a header placeholder with result and utctime 0 that is
     * never checked, so real rows start at 1 and a size above 1 means there is data.
     */
    private ArrayList<HashMap<String, Object>> reportRows = new ArrayList<>();
    /**
     * Row maps for the temperature tab, with the same kind of header row at index 0; each bbt
     * value is kept as a formatted string in the chosen unit.
     */
    private ArrayList<HashMap<String, Object>> bbtRows = new ArrayList<>();
    private ReportListAdapter reportAdapter;
    private BbtRecordAdapter bbtAdapter;
    private JSONArray reportData = new JSONArray();
    private JSONArray noteData = new JSONArray();
    /**
     * Number of checked rows as last counted by updateCount; the delete button only opens its
     * dialog while this is above zero.
     */
    private int selectedCount = 0;
    private TextView countText;
    private IconFontTextView closeIcon;
    /**
     * True while rows can be checked for delete or share; the status entry of each row map copies
     * it whenever the lists are rebuilt.
     */
    private boolean editMode = false;
    /**
     * Date range for both lists in milliseconds; when both are 0 the loaders use a 720-day window
     * ending at the newest stored record's time.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * True while the lists are limited to a range chosen in the setting dialog; the title then
     * shows that range's name.
     */
    private boolean selectMode = false;
    /**
     * Text shown in countText when nothing is being counted: the record title, or the name of the
     * chosen range.
     */
    private String titleText = "";
    /**
     * True when the test tab is active, false for the temperature tab; most handlers branch on it
     * so they act on one list only.
     */
    private boolean reportMode = true;
    private CalendarDayPresenter dayPresenter;
    private CycleCalculator cycleAnalyzer;
    /**
     * Last date formatted by the fertile or ovulation callbacks; loadReportData passes it to the
     * report adapter as the suggestion.
     */
    private String dateText = "";
    /**
     * Time of the last accepted click, used to drop any click that comes within 500 ms of it.
     */
    private long lastClickTime = 0;

    /**
     * Handles the screen's buttons and also the buttons of the delete and sign-up dialogs, which
     * register this same listener.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View click) {
            // A second tap less than 500 ms after the last accepted one is ignored, e.g. taps 300
            // ms apart count once; Math.abs makes the check hold even if the clock moved
            // backwards.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            switch (click.getId()) {
                case R.id.report_main_layout_btn_cancel:
                    // Cancel steps back one state at a time: first out of row checking, then out
                    // of the date range, and only then closes the screen.
                    if (editMode) {
                        editMode = false;
                        int itemPosition = 0;
                        int top = 0;
                        if (reportMode) {
                            // The loaders call setAdapter, which resets the scroll, so the first
                            // visible position and its top offset are saved first and restored
                            // after the reload.
                            itemPosition = reportListView.getFirstVisiblePosition();
                            View v = reportListView.getChildAt(0);
                            top = (v == null) ? 0 : v.getTop();
                            loadReportData();
                            reportAdapter.notifyDataSetChanged();
                            reportListView.invalidateViews();
                            reportListView.setSelectionFromTop(itemPosition, top);
                        } else {
                            itemPosition = bbtListView.getFirstVisiblePosition();
                            View v = bbtListView.getChildAt(0);
                            top = (v == null) ? 0 : v.getTop();
                            loadBbtRows();
                            bbtAdapter.notifyDataSetChanged();
                            bbtListView.invalidateViews();
                            bbtListView.setSelectionFromTop(itemPosition, top);
                        }
                        // Passing false resets the count to 0 and shows titleText again.
                        updateCount(false);
                        selectItemArea.setVisibility(View.GONE);
                        // While a range is active its title and back icon stay, and the tool area
                        // stays hidden.
                        if (!selectMode) {
                            selectNoItemArea.setVisibility(View.VISIBLE);
                            closeIcon.setText(getResources().getString(R.string.ic_cancel));
                        }
                    } else {
                        if (selectMode) {
                            setSelectMode(false);
                        } else {
                            finish();
                        }
                    }
                    break;
                case R.id.report_lay_btn_analysis:
                    // Only page mode 0 offers a new analysis; any other mode just shows a hint.
                    if (AppHelper.getPageMode() == 0) {
                        showAnalysisDialog();
                    } else {
                        Toast.makeText(context, getString(R.string.connect_us_hint),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.report_tools_lay_btn_setting:
                    showSettingDialog();
                    break;
                case R.id.report_tools_lay_btn_delete:
                    // Delete does nothing until at least one row is checked.
                    if (selectedCount > 0) {
                        showDeleteDialog();
                    }
                    break;
                case R.id.custom_report_delete_dialog_text_yes:
                    // The dialog is dismissed first; deleteChecked then leaves edit mode and
                    // reloads the list.
                    if (dialog != null) {
                        dialog.dismiss();
                        deleteChecked();
                    }
                    break;
                case R.id.custom_report_delete_dialog_text_no:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                case R.id.report_tools_lay_btn_share:
                    AppHelper.shareText(MainRecordActivity.this, getString(R.string.app_name), buildShareText());
                    break;
                // Opens registration with the setting flag set, then closes both this screen and
                // the activity held in MainActivity.currentActivity.
                case R.id.custom_sign_up_lay_btn_sign_up:
                    Intent intent = new Intent();
                    Bundle bunlde = new Bundle();
                    bunlde.putBoolean("setting", true);
                    intent.putExtras(bunlde);
                    intent.setClass(context, RegisterActivity.class);
                    startActivity(intent);
                    dialog.dismiss();

                    MainRecordActivity.this.finish();
                    MainActivity.currentActivity.finish();
                    break;
                case R.id.custom_sign_up_lay_btn_cancel:
                    dialog.dismiss();
                    break;
                case R.id.report_tools_lay_btn_chart:
                    // The chart needs a stored email; with an empty one the user is asked to sign
                    // up instead.
                    String email = AppPrefs.getMyInfoEmail(context, "");
                    if (!email.equals("")) {
                        showFragment("report_fragment_chart");
                    } else {
                        showSignUpDialog();
                    }
                    break;
                case R.id.report_tab_test_area:
                    selectTab(true);
                    break;
                case R.id.report_tab_bbt_area:
                    selectTab(false);
                    break;
            }
        }
    };

    /**
     * Adds the chart fragment over the lists with slide animations and puts it on the back stack,
     * so Back pops it; any other tag returns without a transaction.
     */
    private void showFragment(String fragmentTag) {
        Fragment fragment = null;
        switch (fragmentTag) {
            case "report_fragment_chart":
                // The Celsius preference picks ReportChartFragment, Fahrenheit picks
                // ReportChartFragment2.
                if (AppPrefs.getTempUnitC(context, AppHelper.canExport())) {
                    fragment = new ReportChartFragment();
                } else {
                    fragment = new ReportChartFragment2();
                }
                break;
            default:
                return;
        }
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_anim_slide_up, R.animator.fragment_anim_slide_do_nothing,
                        R.animator.fragment_anim_slide_do_nothing, R.animator.fragment_anim_slide_down)
                .add(R.id.report_fragment_container, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * Switches tabs: clears the date range and all checking state, reloads both lists, then marks
     * the chosen tab with full opacity and its underline and shows its data or empty area.
     */
    private void selectTab(boolean onTest) {
        startTime = 0;
        endTime = 0;
        // resetState runs before reportMode changes, so its setSelectMode(false) reloads the tab
        // being left; both lists have already been rebuilt by then.
        resetState();
        if (onTest) {
            testText.setAlpha(1);
            bbtText.setAlpha(0.5f);
            testLine.setVisibility(View.VISIBLE);
            bbtLine.setVisibility(View.INVISIBLE);
        } else {
            testText.setAlpha(0.5f);
            bbtText.setAlpha(1);
            testLine.setVisibility(View.INVISIBLE);
            bbtLine.setVisibility(View.VISIBLE);
        }
        // updateLayoutState reads reportMode, so it must be set before that call.
        reportMode = onTest;
        updateLayoutState();
    }

    /**
     * A long press on a real row enters edit mode; the header at position 0 and a press while
     * already editing are ignored. Returning true consumes the press, so no item click follows it.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
            if (position != 0 && !editMode) {
                int itemPosition = 0;
                int top = 0;
                if (reportMode) {
                    itemPosition = reportListView.getFirstVisiblePosition();
                    View view = reportListView.getChildAt(0);
                    top = (view == null) ? 0 : view.getTop();
                    // editMode is set before the reload so that every rebuilt row map gets status
                    // true.
                    editMode = true;
                    loadReportData();
                    reportAdapter.notifyDataSetChanged();
                    reportListView.invalidateViews();
                    reportListView.setSelectionFromTop(itemPosition, top);
                } else {
                    itemPosition = bbtListView.getFirstVisiblePosition();
                    View view = bbtListView.getChildAt(0);
                    top = (view == null) ? 0 : view.getTop();
                    editMode = true;
                    loadBbtRows();
                    bbtAdapter.notifyDataSetChanged();
                    bbtListView.invalidateViews();
                    bbtListView.setSelectionFromTop(itemPosition, top);
                }
                closeIcon.setText(getResources().getString(R.string.ic_back));
                selectItemArea.setVisibility(View.VISIBLE);
                // Delete stays hidden until a row is checked; updateCount shows it.
                deleteButton.setVisibility(View.INVISIBLE);
                selectNoItemArea.setVisibility(View.GONE);
            }
            return true;
        }
    };

    /**
     * A tap on a real row: on the test tab it opens that result, or toggles the row's check while
     * editing; on the temperature tab only editing reacts.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
            if (position != 0) {
                int itemPosition = 0;
                int top = 0;
                if (reportMode) {
                    itemPosition = reportListView.getFirstVisiblePosition();
                    View view = reportListView.getChildAt(0);
                    top = (view == null) ? 0 : view.getTop();
                    if (!editMode) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // reportRows is the adapter's data with the header at index 0, so the
                            // list position indexes it directly.
                            jsonObject.put("utctime", reportRows.get(position).get("utctime").toString());
                            jsonObject.put("result", reportRows.get(position).get("result").toString());
                            Intent intent = new Intent();
                            intent.putExtra("jsonObj", jsonObject.toString());
                            intent.putExtra("oldPage", true);
                            intent.setClass(context, ResultActivity.class);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        reportAdapter.toggleChecked(position);
                        reportAdapter.notifyDataSetChanged();
                        reportListView.invalidateViews();
                        updateCount(true);
                        reportListView.setSelectionFromTop(itemPosition, top);
                    }
                } else {
                    itemPosition = bbtListView.getFirstVisiblePosition();
                    View v2 = bbtListView.getChildAt(0);
                    top = (v2 == null) ? 0 : v2.getTop();
                    if (editMode) {
                        bbtAdapter.toggleChecked(position);
                        bbtAdapter.notifyDataSetChanged();
                        bbtListView.invalidateViews();
                        updateCount(true);
                        bbtListView.setSelectionFromTop(itemPosition, top);
                    }
                }
            }
        }
    };

    /**
     * When check is true, counts the checked rows of the active adapter and shows the count, using
     * the singular text for 0 or 1 and the plural one above that. When check is false, only resets
     * the count to 0 and shows titleText.
     */
    private void updateCount(boolean check) {
        selectedCount = 0;
        String str = titleText;
        if (check) {
            if (reportMode) {
                for (int i = 0; i < reportAdapter.getData().size(); i++) {
                    // Every row map, the header included, has a Boolean checked entry, so this
                    // cast holds.
                    if ((Boolean) reportAdapter.getData().get(i).get("checked")) {
                        selectedCount++;
                    }
                }
            } else {
                for (int i = 0; i < bbtAdapter.getData().size(); i++) {
                    if ((Boolean) bbtAdapter.getData().get(i).get("checked")) {
                        selectedCount++;
                    }
                }
            }
            // e.g. 0 checked gives "0 " plus the singular text and hides delete, 1 checked shows
            // delete, and 3 checked uses the plural text.
            if (selectedCount <= 1) {
                deleteButton.setVisibility(selectedCount == 0 ? View.INVISIBLE : View.VISIBLE);
                str = selectedCount + " " + getString(R.string.report_item_select);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                str = selectedCount + " " + getString(R.string.report_item_selects);
            }
        }
        countText.setText(str);
    }

    /**
     * Handles the two buttons of the analysis dialog.
     */
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View click) {
            switch (click.getId()) {
                case R.id.custom_analysis_over_dialog_text_yes:
                    Intent intent = new Intent();
                    // With no stored board JSON or a stored density of 0 the finger step starts
                    // first; otherwise the process tutorial runs while its preference is still
                    // true, and the process screen itself after that. This screen then closes.
                    if (AppPrefs.getDeviceSupportBoardJson(context, "").equals("")
                            || AppPrefs.getDeviceDensityDpi(context, 0) == 0) {
                        intent.setClass(MainRecordActivity.this, FingerActivity.class);
                    } else {
                        if (AppPrefs.getTutorialProcessAgain(context, true)) {
                            intent.setClass(MainRecordActivity.this, ProcessTutorialActivity.class);
                        } else {
                            intent.setClass(MainRecordActivity.this, ProcessActivity.class);
                        }
                    }
                    startActivity(intent);
                    dialog.dismiss();
                    MainRecordActivity.this.finish();
                    break;
                case R.id.custom_analysis_over_dialog_text_no:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_test_report);

        // Both helpers get this activity as their view, so their callbacks land in the methods
        // below; they must exist before selectTab leads into loadReportData.
        dayPresenter = new CalendarDayPresenter(new TextProvider(this), this);
        cycleAnalyzer = new CycleCalculator(new TextProvider(this), this);

        // initViews sets the context field, so it must run before JsonStorage.initStorage(context)
        // and before the listeners are bound to the views it looks up.
        initViews();
        JsonStorage.initStorage(context);

        bindListeners();

        // Selecting the test tab does the first load of both lists and sets the first layout.
        selectTab(true);
    }

    /**
     * Every close, including those from the button handlers, plays the slide-down exit that
     * matches the slide-up entry set in initViews.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.page_do_nothing, R.anim.page_slide_down);
    }

    /**
     * Deletes the checked rows of the active tab, leaves edit mode and refreshes the list, count
     * and layout. Test results are removed by their utctime; temperature readings are kept but
     * their bbt field is set to "0", which loadBbtRows then skips.
     */
    private void deleteChecked() {
        editMode = false;
        int itemPosition = 0;
        int top = 0;
        if (reportMode) {
            ArrayList<Long> items = new ArrayList<>();
            for (int i = 0; i < reportRows.size(); i++) {
                // The header row stays unchecked because clicks at position 0 are ignored; its
                // utctime is an Integer 0, so a Long cast on it would throw.
                if ((Boolean) reportRows.get(i).get("checked")) {
                    items.add((Long) reportRows.get(i).get("utctime"));
                }
            }
            JsonStorage.deleteTestResults(items, context);
            itemPosition = reportListView.getFirstVisiblePosition();
            View v = reportListView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            loadReportData();
            reportAdapter.notifyDataSetChanged();
            reportListView.invalidateViews();
            reportListView.setSelectionFromTop(itemPosition, top);
        } else {
            ArrayList<Long> items = new ArrayList<>();
            for (int i = 0; i < bbtRows.size(); i++) {
                if ((Boolean) bbtRows.get(i).get("checked")) {
                    items.add((Long) bbtRows.get(i).get("utctime"));
                }
            }
            JsonStorage.updateDateNoteField(items, "bbt", "0", context);
            itemPosition = bbtListView.getFirstVisiblePosition();
            View view = bbtListView.getChildAt(0);
            top = (view == null) ? 0 : view.getTop();
            loadBbtRows();
            bbtAdapter.notifyDataSetChanged();
            bbtListView.invalidateViews();
            bbtListView.setSelectionFromTop(itemPosition, top);
        }
        updateCount(false);
        // After the delete the list may hold only its header, so the empty area may now need to
        // show.
        updateLayoutState();
        selectItemArea.setVisibility(View.GONE);
        if (!selectMode) {
            selectNoItemArea.setVisibility(View.VISIBLE);
            closeIcon.setText(getResources().getString(R.string.ic_cancel));
        }
    }

    /**
     * Rebuilds bbtRows from the stored dataNote records, last array index first. It keeps nonzero
     * readings inside the range, converts them to Fahrenheit when Celsius is not chosen, then sets
     * the adapter again.
     */
    private void loadBbtRows() {
        long start = startTime;
        long end = endTime;
        try {
            noteData = JsonStorage.loadRecords("dataNote");
            bbtRows.clear();

            // Header row at index 0 with placeholder values; it is added even when no records are
            // stored.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("bbt", 0);
            map.put("utctime", 0);
            map.put("checked", false);
            map.put("status", editMode);
            bbtRows.add(map);

            int i = noteData.length();
            while (i > 0) {
                // With no range set, the window ends at the date of the last stored record, or now
                // if that date is 0, and starts 720 days earlier (62,208,000,000 ms). Both bounds
                // are then nonzero, so this runs only on the first pass.
                if (start == 0 && end == 0) {
                    end = noteData.getJSONObject(noteData.length() - 1).getLong("date");
                    end = (end == 0) ? System.currentTimeMillis() : end;
                    start = end - (720 * 24 * 60 * 60 * 1000L);
                }
                // Records are read from the end of the array backwards, so rows appear in reverse
                // stored order.
                JSONObject object = new JSONObject(noteData.get(i - 1).toString());
                double bbt = object.getDouble("bbt");
                long time = object.getLong("date");
                // A bbt of 0 means no reading and is skipped. The upper bound adds one day to end,
                // so readings made on the end day are kept; e.g. with end at the start of today, a
                // reading from this morning passes.
                if (bbt != 0 && time > start && time < (end + 24 * 60 * 60 * 1000L)) {
                    if (!AppPrefs.getTempUnitC(context, AppHelper.canExport())) {
                        // e.g. 36.5 becomes 36.5 × 9 / 5 + 32 = 97.7.
                        bbt = (bbt) * 9 / 5 + 32;
                    }
                    map = new HashMap<String, Object>();
                    // Two decimals, so 97.7 is stored as "97.70"; Locale.ROOT keeps a dot as the
                    // decimal mark whatever the device language.
                    map.put("bbt", String.format(Locale.ROOT, "%.2f", bbt));
                    map.put("utctime", time);
                    map.put("checked", false);
                    map.put("status", editMode);
                    bbtRows.add(map);
                }
                i--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bbtAdapter.setData(bbtRows);
        bbtListView.setAdapter(bbtAdapter);
    }

    /**
     * Drops edit mode, reloads both lists, clears the count and select area, and ends any date
     * range.
     */
    private void resetState() {
        editMode = false;
        loadReportData();
        loadBbtRows();
        reportAdapter.notifyDataSetChanged();
        reportListView.invalidateViews();
        bbtAdapter.notifyDataSetChanged();
        bbtListView.invalidateViews();
        updateCount(false);
        selectItemArea.setVisibility(View.GONE);
        if (!selectMode) {
            selectNoItemArea.setVisibility(View.VISIBLE);
            closeIcon.setText(getResources().getString(R.string.ic_cancel));
        }
        // Also clears startTime and endTime and reloads the current tab once more.
        setSelectMode(false);
    }

    /**
     * The lists are rebuilt after a back stack change only while a fragment tagged as the chart is
     * still found.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment chartFragment = getFragmentManager().findFragmentByTag("report_fragment_chart");
                if (chartFragment != null) {
                    loadReportData();
                    reportAdapter.notifyDataSetChanged();
                    reportListView.invalidateViews();
                    loadBbtRows();
                    bbtAdapter.notifyDataSetChanged();
                    bbtListView.invalidateViews();
                }
            }
        };
    }

    /**
     * Plays the slide-up entry animation, registers the back stack listener, stores the context
     * and looks up every view the handlers use; it also creates both adapters, which the loaders
     * fill later.
     */
    private void initViews() {
        overridePendingTransition(R.anim.page_slide_up, R.anim.page_do_nothing);
        getFragmentManager().addOnBackStackChangedListener(createBackStackListener());
        context = this;
        cancelLayout = (RelativeLayout) findViewById(R.id.report_main_layout_btn_cancel);
        selectItemArea = (LinearLayout) findViewById(R.id.report_tools_select_item_area);
        selectNoItemArea = (LinearLayout) findViewById(R.id.report_tools_select_no_item_area);
        chartButton = (RelativeLayout) findViewById(R.id.report_tools_lay_btn_chart);
        settingButton = (RelativeLayout) findViewById(R.id.report_tools_lay_btn_setting);
        deleteButton = (RelativeLayout) findViewById(R.id.report_tools_lay_btn_delete);
        shareLayout = (RelativeLayout) findViewById(R.id.report_tools_lay_btn_share);
        analysisLayout = (RelativeLayout) findViewById(R.id.report_lay_btn_analysis);

        haveBbtArea = (RelativeLayout) findViewById(R.id.report_lay_have_data_bbt_area);
        noBbtArea = (RelativeLayout) findViewById(R.id.report_lay_no_bbt_area);
        haveDataArea = (RelativeLayout) findViewById(R.id.report_lay_have_data_area);
        noDataArea = (RelativeLayout) findViewById(R.id.report_lay_no_data_area);

        testTab = (RelativeLayout) findViewById(R.id.report_tab_test_area);
        bbtTab = (RelativeLayout) findViewById(R.id.report_tab_bbt_area);
        testText = (TextView) findViewById(R.id.report_tab_test_text);
        bbtText = (TextView) findViewById(R.id.report_tab_bbt_text);

        testLine = findViewById(R.id.report_tab_test_line);
        bbtLine = findViewById(R.id.report_tab_bbt_line);

        reportListView = (ListView) findViewById(R.id.report_list_view);
        bbtListView = (ListView) findViewById(R.id.report_bbt_list_view);

        reportAdapter = new ReportListAdapter(this);
        bbtAdapter = new BbtRecordAdapter(this);

        //Select
        closeIcon = (IconFontTextView) findViewById(R.id.report_main_close_icon);
        countText = (TextView) findViewById(R.id.report_main_text_count_check);
        // Starts with the record title; setSelectMode and updateCount change this text later.
        titleText = getString(R.string.common_record);
        countText.setText(titleText);
    }

    /**
     * Both lists share the same item and long-press listeners, which pick the list to act on by
     * reportMode.
     */
    private void bindListeners() {
        cancelLayout.setOnClickListener(clickListener);
        analysisLayout.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        chartButton.setOnClickListener(clickListener);

        reportListView.setOnItemClickListener(itemClickListener);
        reportListView.setOnItemLongClickListener(longClickListener);

        bbtListView.setOnItemClickListener(itemClickListener);
        bbtListView.setOnItemLongClickListener(longClickListener);

        testTab.setOnClickListener(clickListener);
        bbtTab.setOnClickListener(clickListener);
    }

    /**
     * Shows the data or empty area of the active tab and hides both areas of the other tab. The
     * chart and setting buttons show only when the active list holds more than its header row;
     * e.g. a list of size 1 counts as empty.
     */
    private void updateLayoutState() {
        if (reportMode) {
            if (reportRows.size() > 1) {
                haveDataArea.setVisibility(View.VISIBLE);
                noDataArea.setVisibility(View.INVISIBLE);
                chartButton.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
            } else {
                haveDataArea.setVisibility(View.INVISIBLE);
                noDataArea.setVisibility(View.VISIBLE);
                chartButton.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
            }
            haveBbtArea.setVisibility(View.INVISIBLE);
            noBbtArea.setVisibility(View.INVISIBLE);
        } else {
            if (bbtRows.size() > 1) {
                haveBbtArea.setVisibility(View.VISIBLE);
                noBbtArea.setVisibility(View.INVISIBLE);
                chartButton.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
            } else {
                haveBbtArea.setVisibility(View.INVISIBLE);
                noBbtArea.setVisibility(View.VISIBLE);
                chartButton.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
            }
            haveDataArea.setVisibility(View.INVISIBLE);
            noDataArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A sign-up prompt that cannot be closed by touching outside it; both of its buttons go to
     * clickListener.
     */
    private void showSignUpDialog() {
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setContentView(R.layout.custom_sign_up_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RelativeLayout signUpButton = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_sign_up);
        RelativeLayout cancel = (RelativeLayout) dialog.findViewById(R.id.custom_sign_up_lay_btn_cancel);
        signUpButton.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Range picker: choosing an option sets endTime to the start of today and startTime back by a
     * week or by 1, 3, 6 or 12 months. It then names the range in titleText and enters select
     * mode, which reloads the active list.
     */
    private void showSettingDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_report_setting_dur_dialog);
        RadioGroup funnelGroup = (RadioGroup) dialog.findViewById(R.id.custom_report_setting_btn_group);
        funnelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // e.g. with the last-week option, rows later than a week before today's start and
                // before the end of today pass the loaders' range test.
                Long endTimeMms = AppHelper.startOfDay(System.currentTimeMillis());
                endTime = endTimeMms;
                switch (checkedId) {
                    case R.id.custom_report_setting_btn_last_week:
                        titleText = getString(R.string.report_last_week);
                        startTime = AppHelper.minusWeek(endTimeMms);
                        break;
                    case R.id.custom_report_setting_btn_last_month:
                        titleText = getString(R.string.report_last_month);
                        startTime = AppHelper.minus1Months(endTimeMms);
                        break;
                    case R.id.custom_report_setting_btn_last_three_month:
                        titleText = getString(R.string.report_last_three_month);
                        startTime = AppHelper.minus3Months(endTimeMms);
                        break;
                    case R.id.custom_report_setting_btn_last_six_month:
                        titleText = getString(R.string.report_last_six_month);
                        startTime = AppHelper.minus6Months(endTimeMms);
                        break;
                    case R.id.custom_report_setting_btn_last_twelve_month:
                        titleText = getString(R.string.report_last_twelve_month);
                        startTime = AppHelper.minus12Months(endTimeMms);
                        break;
                }
                dialog.dismiss();
                setSelectMode(true);
            }
        });
        dialog.show();
    }

    /**
     * Enters or leaves range mode. Leaving restores the record title and sets startTime and
     * endTime back to 0 for the default window; either way the active list is reloaded and the
     * layout updated.
     */
    private void setSelectMode(boolean enabled) {
        selectMode = enabled;
        if (selectMode) {
            closeIcon.setText(getResources().getString(R.string.ic_back));
            countText.setText(titleText);
            selectNoItemArea.setVisibility(View.INVISIBLE);
        } else {
            titleText = getString(R.string.common_record);
            countText.setText(titleText);
            selectNoItemArea.setVisibility(View.VISIBLE);
            closeIcon.setText(getResources().getString(R.string.ic_cancel));
            startTime = 0;
            endTime = 0;
        }
        if (reportMode) {
            loadReportData();
            reportAdapter.notifyDataSetChanged();
            reportListView.invalidateViews();
        } else {
            loadBbtRows();
            bbtAdapter.notifyDataSetChanged();
            bbtListView.invalidateViews();
        }
        updateLayoutState();
    }

    /**
     * The CycleListener and period callbacks have empty bodies here; only the fertile and
     * ovulation callbacks below store a date.
     */
    @Override
    public void updateCycle(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay, int flowDay, int duration, int index, boolean updateAlarm) {

    }

    @Override
    public void addCycle(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay, int flowDay, int duration, boolean updateAlarm, boolean highAdjust) {

    }

    @Override
    public void showPeriodDay(int day) {

    }

    @Override
    public void updatePeriodNumber(int day) {

    }

    @Override
    public void showPeriodDayAgain(int day) {

    }

    @Override
    public void updatePeriodNumberAgain(int day) {

    }

    @Override
    public void showFertileDay(int day) {
        // Today's date, formatted, becomes the suggestion text.
        dateText = AppHelper.formatDate(context, new Date(System.currentTimeMillis()));
    }

    @Override
    public void updateFertileNumber(int day) {
        // Formats the date that lies day days from now; day * 86400L is already long before the
        // millisecond multiply, e.g. day 3 adds 259,200,000 ms.
        dateText = AppHelper.formatDate(context, new Date(System.currentTimeMillis() + day * 86400L * 1000L));
    }

    @Override
    public void showFertileDayAgain(int day) {
        dateText = AppHelper.formatDate(context, new Date(System.currentTimeMillis()));
    }

    @Override
    public void updateFertileNumberAgain(int day) {
        dateText = AppHelper.formatDate(context, new Date(System.currentTimeMillis() + day * 86400L * 1000L));
    }

    @Override
    public void updateOvulationNumber(int day) {
        dateText = AppHelper.formatDate(context, new Date(System.currentTimeMillis() + day * 86400L * 1000L));
    }

    /**
     * Rebuilds reportRows from the stored report records, last array index first, inside the
     * range. It marks the first row of each calendar date, asks the presenter for the fertile
     * state and passes dateText to the adapter.
     */
    public void loadReportData() {
        try {
            reportData = JsonStorage.loadRecords("report");
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportRows.clear();
        boolean first = false;
        long start = startTime;
        long end = endTime;
        int i = reportData.length();
        String last = "";
        int total = 0;
        while (i > 0) {
            try {
                JSONObject object = new JSONObject(reportData.get(i - 1).toString());
                // The result key comes from AppHelper.getResultField rather than being fixed.
                int result = object.getInt(AppHelper.getResultField(context));
                long time = object.getLong("createTime");
                // On the first pass a header row is added and i is raised by one, so after the i--
                // below the same record is read again as a data row. With an empty array no pass
                // runs and no header is added.
                if (total == 0) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("first", true);
                    map.put("result", 0);
                    map.put("utctime", 0);
                    map.put("checked", false);
                    map.put("status", editMode);
                    reportRows.add(map);
                    i++;
                    total++;
                } else {
                    // Same default window as loadBbtRows: from 720 days before the last record's
                    // createTime, or before now if that is 0, up to one day after it.
                    if ((start == 0 && end == 0)) {
                        end = reportData.getJSONObject(reportData.length() - 1).getLong("createTime");
                        end = (end == 0) ? System.currentTimeMillis() : end;
                        start = end - (720 * 24 * 60 * 60 * 1000L);
                    }
                    if (time > start && time < (end + 24 * 60 * 60 * 1000L)) {
                        // i equals the array length only for the first data row read, which always
                        // starts a date group; later rows start one only when their formatted date
                        // differs from the last row kept. e.g. two results on the same day give
                        // first true, then false.
                        if (i == reportData.length()) {
                            first = true;
                        } else {
                            if (last.equals(AppHelper.formatDate(this, new Date(time)))) {
                                first = false;
                            } else {
                                first = true;
                            }
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("first", first);
                        map.put("result", result);
                        map.put("utctime", time);
                        map.put("checked", false);
                        map.put("status", editMode);
                        reportRows.add(map);
                        last = AppHelper.formatDate(this, new Date(time));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            i--;
        }
        try {
            Long today = AppHelper.startOfDay(System.currentTimeMillis());
            // Passes the last periodCycle record, the start of today, the average cycle duration
            // with 28 as the stored default, and the result of noPeakReportSince; any fertile or
            // ovulation callback it makes stores a new dateText. With no cycles stored, get(-1)
            // throws and dateText keeps its old value.
            JSONObject periodDay = new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString());
            dayPresenter.updateFertileDayState(periodDay, today, cycleAnalyzer.averageDuration(JsonStorage.loadRecords("periodCycle"), AppPrefs.getMyCycleCycleDuration(context, 28)), cycleAnalyzer.noPeakReportSince(JsonStorage.loadRecords("periodCycle"), JsonStorage.loadRecords("report")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setAdapter resets the scroll, which is why callers save and restore it around this
        // method.
        reportAdapter.setData(reportRows);
        reportAdapter.setSuggestion(dateText);
        reportListView.setAdapter(reportAdapter);
    }

    /**
     * Back follows the cancel button's order with one step more: leave edit mode, then range mode,
     * then pop the setting or chart fragment if one is present, and only then finish.
     */
    @Override
    public void onBackPressed() {
        Fragment resultFragment = getFragmentManager().findFragmentByTag("report_fragment_setting");
        Fragment chartFragment = getFragmentManager().findFragmentByTag("report_fragment_chart");
        if (editMode) {
            editMode = false;
            if (reportMode) {
                int itemPosition = reportListView.getFirstVisiblePosition();
                View v = reportListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                loadReportData();
                reportAdapter.notifyDataSetChanged();
                reportListView.invalidateViews();
                reportListView.setSelectionFromTop(itemPosition, top);
            } else {
                int itemPosition = bbtListView.getFirstVisiblePosition();
                View v = bbtListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                loadBbtRows();
                bbtAdapter.notifyDataSetChanged();
                bbtListView.invalidateViews();
                bbtListView.setSelectionFromTop(itemPosition, top);
            }
            updateCount(false);
            selectItemArea.setVisibility(View.GONE);
            if (!selectMode) {
                closeIcon.setText(getResources().getString(R.string.ic_cancel));
                selectNoItemArea.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectMode) {
                setSelectMode(false);
            } else {
                if (resultFragment == null && chartFragment == null) {
                    finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Confirmation for deleting the checked rows; yes and no go to clickListener, where yes calls
     * deleteChecked.
     */
    private void showDeleteDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_report_delete_item_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_title);
        TextView contain = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_contain);
        TextView yesText = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_yes);
        TextView noText = (TextView) dialog.findViewById(R.id.custom_report_delete_dialog_text_no);

        // This local titleText hides the field of the same name, so the field keeps its value.
        String titleText = getResources().getString(R.string.report_data_item_title);
        String containText = getResources().getString(R.string.report_data_item_contain);
        title.setText(titleText);
        contain.setText(containText);

        yesText.setOnClickListener(clickListener);
        noText.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Lists the checked rows of the active tab as date and time followed by the level (results 1,
     * 2 and 3 map to low, high and peak, any other value gives an empty level) or the temperature
     * with its unit, and ends with the share-by line.
     */
    private String buildShareText() {
        String signString = "";
        ArrayList<HashMap<String, Object>> rows = reportMode ? reportRows : bbtRows;
        for (int i = 0; i < rows.size(); i++) {
            if ((Boolean) rows.get(i).get("checked")) {
                String signDate = AppHelper.formatDate(context, new Date((long) rows.get(i).get("utctime")))
                        + AppHelper.formatTime(context, new Date((long) rows.get(i).get("utctime")));
                String signNumber = reportMode ? "" : rows.get(i).get("bbt") + getString(AppPrefs.getTempUnitC(context,
                        AppHelper.canExport()) ? R.string.common_temp_c : R.string.common_temp_f);
                // On the temperature tab the switch value is 0, so no case matches and signNumber
                // keeps the temperature text.
                switch (reportMode ? (int) rows.get(i).get("result") : 0) {
                    case 1:
                        signNumber = context.getResources().getString(R.string.common_low);
                        break;
                    case 2:
                        signNumber = context.getResources().getString(R.string.common_high);
                        break;
                    case 3:
                        signNumber = context.getResources().getString(R.string.common_peak);
                        break;
                }
                signString += signDate + " " + signNumber + "\n";
            }
        }
        signString += "\n\n" + getString(R.string.common_share_by) + " " + getString(R.string.app_name);
        return signString;
    }

    /**
     * Asks whether to start a new analysis; its two buttons go to dialogClickListener.
     */
    private void showAnalysisDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_analysis_over_mins_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_title);
        TextView contain = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_contain);
        TextView yesText = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_yes);
        TextView noText = (TextView) dialog.findViewById(R.id.custom_analysis_over_dialog_text_no);

        yesText.setOnClickListener(dialogClickListener);
        noText.setOnClickListener(dialogClickListener);
        dialog.show();
    }
}
