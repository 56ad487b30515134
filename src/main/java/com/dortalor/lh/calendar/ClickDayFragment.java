/*
 * Shows and edits one calendar day. It reads year, month and day from the fragment arguments,
 * loads or creates that day's note record (period level, intercourse, note text, moods, basal
 * temperature) and counts the day's test reports from JsonStorage, then paints the toggles, mood
 * icons, temperature text and report list. A CalendarPresenter and a CycleCalculator receive this
 * fragment as their listener, and the record callbacks it implements only store values and raise
 * flags in shared fields. Clicks, mood taps and the temperature dialog change fields and views
 * only; onPause writes the note back and then, depending on period and on which flag was raised,
 * deletes, rewrites or adds a stored period-cycle record. The setup calls in onActivityCreated
 * depend on each other and must keep their order.
 */
package com.dortalor.lh.calendar;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortalor.custom.scrollwheelwidget.WheelVerticalView;
import com.dortalor.custom.scrollwheelwidget.adapters.NumericWheelAdapter;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.AbstractWheel;
import com.dortalor.custom.scrollwheelwidget.wheelwidget.OnWheelChangedListener;
import com.dortalor.lh.CycleListener;
import com.dortalor.lh.R;
import com.dortalor.lh.presenter.CalendarPresenter;
import com.dortalor.lh.presenter.CycleCalculator;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so the presenters can report what they find about this day
 * through the record methods, and BackHandler so a back press can be held while the period area is
 * open with no level chosen.
 */
public  class   ClickDayFragment   extends Fragment
        implements CycleListener , PeriodRecorder, BackHandler{

    private   int   year;
    private   int   month;
    private   int   day;
    /**
     * Period level of the day: 0 means none and 1 to 4 pick one of the four period backgrounds; it
     * is written into the note record by onPause.
     */
    private   int   period;
    /**
     * Index into the stored periodCycle array, set by every record callback; onPause and
     * scheduleByAction use it to pick the cycle to delete or rewrite.
     */
    private   int   cycleIndex;
    /**
     * Number of stored reports whose createTime formats to the same string as dateKey; loadDayData
     * only increments it, so it is correct only for a single call of that method.
     */
    private   int   reportCount;
    /**
     * Fallback lengths in days. recordSymptomFlow replaces prevFlowDays and recordPeriodFlow
     * replaces cycleLength, and onPause reaches scheduleFlowPrev or scheduleCycleAlarm only after
     * the matching callback raised its flag, so those methods read the value the callback passed.
     */
    private   int   prevFlowDays  =   22;
    private   int   cycleLength  =   22;
    /**
     * Wheel state of the temperature dialog: the whole degree per unit, plus the tenth and
     * hundredth digits that the set button joins into bbtInput.
     */
    private   int   fahrenheitWhole;
    private   int   celsiusWhole;
    private   int   bbtWhole;
    private   int   bbtTenth;
    private   int   bbtHundredth;


    /**
     * Time value passed by the last record callback; onPause compares it with 1 to choose between
     * deleting the cycle and moving it.
     */
    private   long   cycleTime;
    /**
     * Flow day count for this date, first set from CalendarPresenter.getFlowCount and then
     * overwritten by any record callback that passes a flow value; scheduleByAction uses it to
     * shift a period start backwards.
     */
    private   long   flowCount;
    /**
     * Day-of-period number from the presenter, turned into a label by updatePeriodDayText.
     */
    private   long   periodDay;

    private   boolean   intercourse;
    private   boolean   reportListOpen;
    /**
     * Each of these flags is set only by its record callback and never cleared in this class;
     * onPause tests them in a fixed order, so when several are set the first one tested decides
     * the action.
     */
    private   boolean   symptomFlowRecorded;
    private   boolean   noteRecorded;
    private   boolean   medicationRecorded;
    private   boolean   exerciseRecorded;
    private   boolean   bleedingRecorded;
    private   boolean   crampsRecorded;
    private   boolean   spottingRecorded;
    private   boolean   periodStartRecorded;
    private   boolean   dischargeRecorded;
    private   boolean   sleepRecorded;
    /**
     * Cleared in loadDayData right before the presenter calls and set again only by the record
     * callbacks; while true the period yes and no buttons are shown.
     */
    private   boolean   dataChanged;
    /**
     * True when the presenter places the day inside a predicted period; it tints the tools bar
     * blue whenever no period level is shown.
     */
    private   boolean   cycleFlagged;
    /**
     * Mood toggles, restored from stored mood codes 1 to 4 and flipped by onMoodClickListener.
     */
    private   boolean   happyOn;
    private   boolean   joyOn;
    private   boolean   sadOn;
    private   boolean   angryOn;
    /**
     * Holds the last argument given to showPeriodColor; together with period 0 it makes both back
     * paths show the hint dialog instead of leaving.
     */
    private   boolean   periodShown;
    /**
     * Set by the keyboard listener while the layout is shrunk; the listener uses it to act once
     * when the keyboard closes.
     */
    private   boolean   keyboardShown;
    private   boolean   periodFlowRecorded;
    private   boolean   periodEndRecorded;
    private   boolean   moodRecorded;
    private   boolean   painRecorded;

    private   RelativeLayout backLayout;
    private   RelativeLayout perNoLayout;
    private   RelativeLayout perYesLayout;
    private   RelativeLayout interNoLayout;
    private   RelativeLayout interYesLayout;
    private   RelativeLayout openTestLayout;
    private   RelativeLayout perBkOneLayout;
    private   RelativeLayout perBkTwoLayout;
    private   RelativeLayout perBkThreeLayout;
    private   RelativeLayout perBkFourLayout;
    private   RelativeLayout periodLayout;
    private   RelativeLayout periodButtonLayout;
    private   RelativeLayout openBbtLayout;

    private   TextView  perNoText;
    private   TextView   perYesText;
    private   TextView   interNoText;
    private   TextView   interYesText;
    private   TextView   noteHintText;
    private   TextView   reportCountText;
    private   TextView   reportNoneText;
    private   TextView   titleDayText;
    private   TextView   periodDayText;
    private   TextView   bbtText;

    private   LinearLayout   toolsBar;
    private   ImageView periodBkView;
    private   ImageView   moodHappyView;
    private   ImageView   moodJoyView;
    private   ImageView   moodSadView;
    private   ImageView   moodAngryView;
    private   EditText   noteEdit;
    private   ListView   reportList;
    private   CalendarListAdapter reportAdapter;
    /**
     * Rows for the report list, rebuilt by loadReports; each map holds utctime, result and count
     * entries and is handed to CalendarListAdapter.
     */
    private  ArrayList<HashMap<String, Object>> reportItems  =
            new  ArrayList<HashMap<String,Object>>();

    /**
     * The day as formatted by AppHelper.longDate; stored notes and reports belong to this day when
     * their millisecond time formats to the same string.
     */
    private   String   dateKey;
    private   String   note;
    /**
     * Basal temperature for the note record, kept as Celsius text (two decimals when set through
     * the dialog in Fahrenheit) or the string 0 when none is set.
     */
    private   String   bbt;
    /**
     * Last value confirmed in the dialog, in the unit shown there; empty until the set button is
     * pressed, and used to preset the wheels on the next opening.
     */
    private   String   bbtInput  =   "";

    /**
     * Mood codes of the day; rebuilt by saveMoods and stored as its JSON text by onPause.
     */
    private   JSONArray   moods;
    /**
     * All stored report records, assigned only when this day has at least one; loadReports filters
     * them by dateKey again.
     */
    private   JSONArray   reports  =   new   JSONArray();

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). Multiplying an int day count by it promotes
     * to long, so 28 days give 2419200000 without int overflow.
     */
    private   long    dayMillis  =   86400000L;

    /**
     * Holds whichever dialog was opened last, the temperature picker or the period hint, since
     * both methods assign it.
     */
    private   Dialog   bbtDialog;

    /**
     * Kept so onDestroyView can detach the global layout listener from the activity content view,
     * which outlives this fragment's view.
     */
    private   View   keyboardContent;
    private   ViewTreeObserver.OnGlobalLayoutListener   keyboardListener;

    /**
     * Both helpers are built with this fragment as listener, so the record callbacks below are how
     * their findings reach this class.
     */
    private   CalendarPresenter calendarPresenter;
    private   CycleCalculator   cycleCalculator;

    /**
     * One handler for every toggle and area click, dispatched by view id.
     */
    View.OnClickListener onCheckClickListener  =   new   View.OnClickListener() {
        @Override
        public  void   onClick(View v){
            switch (v.getId()){
                case   R.id.calendar_click_day_layout_btn_back:
                    // Leaving while the period area is open with no level picked shows the hint
                    // dialog and stays here; handleBack applies the same test to the system back
                    // key.
                    if(periodShown && period == 0){
                        showHintDialog();
                    }else{
                        // Popping the back stack removes this fragment, which is what leads to
                        // onPause and the save; the keyboard is hidden so it does not remain over
                        // the previous screen.
                        getFragmentManager().popBackStack();
                        PeriodAlarms.hideKeyboard(getActivity());
                    }
                    break;
                case   R.id.calendar_setting_lay_btn_per_yes:
                    // Yes only opens the level area and repaints; period keeps its value until one
                    // of the four level buttons sets it.
                    showPeriodColor(true);
                    break;
                case   R.id.calendar_setting_lay_btn_per_no:
                    // period is cleared before showPeriodColor so the background it draws is the
                    // level 0 one, and the blue tint comes after because showPeriodColor(false)
                    // paints the bar white.
                    period  =   0;
                    showPeriodColor(false);
                    if(cycleFlagged){
                        showToolsBlue();
                    }
                    break;
                case   R.id.calendar_setting_lay_btn_inter_yes:
                    intercourse  =   true;
                    showInterColor(intercourse);
                    break;
                case   R.id.calendar_setting_lay_btn_inter_no:
                    intercourse  =   false;
                    showInterColor(intercourse);
                    break;
                case   R.id.calendar_setting_text_note_hint_text:
                    // Swaps the hint for the edit field, focuses it and toggles the soft keyboard;
                    // when the keyboard later closes on empty text the keyboard listener swaps
                    // back.
                    showNoteEdit(true);
                    noteEdit.requestFocus();
                    PeriodAlarms.toggleKeyboard(getActivity());
                    break;
                case   R.id.calendar_setting_lay_btn_open_test_area:
                    // Taps do nothing on a day without reports; otherwise the list toggles, and
                    // each opening rebuilds the rows before sizing the list, because
                    // setListHeightToContent reads the adapter that loadReports attaches.
                    if(reportCount > 0){
                        if(!reportListOpen){
                            reportList.setVisibility(View.VISIBLE);
                            reportListOpen  =   true;
                            loadReports();
                            setListHeightToContent(reportList);
                        }else{
                            reportListOpen  =   false;
                            reportList.setVisibility(View.GONE);
                        }
                    }
                    break;
                case  R.id.calendar_setting_lay_btn_per_bk_one:
                    // Each level button stores its level and redraws the matching background at
                    // once; the level reaches storage only in onPause.
                    period = 1;
                    showPeriodBackground(period);
                    break;
                case  R.id.calendar_setting_lay_btn_per_bk_two:
                    period = 2;
                    showPeriodBackground(period);
                    break;
                case  R.id.calendar_setting_lay_btn_per_bk_three:
                    period = 3;
                    showPeriodBackground(period);
                    break;
                case  R.id.calendar_setting_lay_btn_per_bk_four:
                    period = 4;
                    showPeriodBackground(period);
                    break;

                case   R.id.calendar_setting_lay_btn_open_bbt_area:
                    // Opens the wheel dialog; the chosen value lands in bbt only when its set
                    // button is pressed.
                    showBbtDialog();
                    break;
            }
        }
    };

    /**
     * Toggles one mood, repaints all four icons and rebuilds moods from the flags; nothing is
     * written here, onPause stores moods with the note.
     */
    private   View.OnClickListener    onMoodClickListener   =   new   View.OnClickListener()  {
        @Override
        public  void   onClick(View v)  {
            switch   (v.getId())   {
                case   R.id.calendar_setting_img_btn_mood_happy_area:
                    happyOn = !happyOn;
                    break;
                case   R.id.calendar_setting_img_btn_mood_joy_area:
                    joyOn   =   !joyOn;
                    break;
                case   R.id.calendar_setting_img_btn_mood_sad_area:
                    sadOn   =   !sadOn;
                    break;
                case   R.id.calendar_setting_img_btn_mood_angry_area:
                    angryOn   =   !angryOn;
                    break;

            }
            // All four icons are repainted, not just the tapped one, since refreshMoodIcons
            // derives each from its flag.
            refreshMoodIcons();
            saveMoods();
        }
    };


    @Override
    public  void   onActivityCreated(Bundle saveInstanceSate) {
        super.onActivityCreated(saveInstanceSate);
        // The helpers are created first because loadDayData asks them about the day.
        calendarPresenter   =   new   CalendarPresenter(new TextProvider(getActivity()), this);
        cycleCalculator   =   new   CycleCalculator(new   TextProvider(getActivity()),   this);
        // Order matters: views are bound before listeners are attached and before readArguments
        // writes the title, readArguments sets dateKey that loadDayData needs, and
        // updateReportCount shows the count loadDayData computed.
        bindViews();
        bindClickListeners();
        setKeyboardListener();
        readArguments();
        loadDayData();
        updateReportCount();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view becomes getView(), which bindViews searches once onActivityCreated
        // runs.
        return inflater.inflate(R.layout.fragment_calendar_click_day, container,
                false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits on the activity's content view, so without removing it the callback
        // would keep touching noteEdit and noteHintText after this view is gone.
        if (keyboardContent != null && keyboardListener != null) {
            keyboardContent.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Days after the current moment are not saved at all. Otherwise the note text is read
            // from the field, the whole note record is written, and then at most one cycle change
            // runs, picked by period and by the flags the record callbacks raised.
            Long dayTime  =   AppHelper.longDate.parse(dateKey).getTime();
            if(dayTime  > System.currentTimeMillis()){
                return;
            }else{
                note  =  noteEdit.getText().toString();
            JsonStorage.updateDateNote(period, intercourse, note,
                        dayTime, moods.toString() , bbt, getActivity());
                Log.d("TESTLH", period+"/"+intercourse+"/"+note);

                // With no period level, medication or exercise are tested before period start or
                // end, so they win when both were raised.
                if  (period == 0){
                    if(medicationRecorded || exerciseRecorded){
                            // On flow day 1 the cycle is deleted when the callback time was 1 and
                            // otherwise moved to begin the day after this one; flow days 2 to 7
                            // close the flow at this day; day 8 and later change nothing.
                            if(flowCount == 1){
                                if(cycleTime == 1){
                                    JsonStorage.deletePeriodCycle(cycleIndex, getActivity());
                                } else {
                                    // Exercise uses twiceHadLast, which in slot one also refits
                                    // the previous cycle to end where the moved one starts;
                                    // medication uses next, which does not.
                                    if(exerciseRecorded){
                                        scheduleByAction("twiceHadLast",cycleIndex,"one");
                                    }else{
                                        scheduleByAction("next",cycleIndex,"one");
                                    }
                                }
                            }else{
                                if(flowCount<8 && flowCount > 1){
                                    scheduleByAction("close",cycleIndex,"one");
                                }
                            }

                    }else if(periodStartRecorded || periodEndRecorded){
                        // Period start and period end follow the same day 1 and days 2 to 7 rule
                        // but use the first and middle slots, which size the cycle from the next
                        // stored cycle instead of the preferred duration.
                        if(periodStartRecorded){
                        if(flowCount == 1){
                            if(cycleTime == 1){
                                JsonStorage.deletePeriodCycle(cycleIndex, getActivity());
                            } else {
                                scheduleByAction("next",cycleIndex,"first");
                            }
                        }else{
                            if(flowCount<8 && flowCount > 1){
                                scheduleByAction("close",cycleIndex,"first");
                            }
                        }
                        }else{
                            if(flowCount == 1){
                                if(cycleTime == 1){
                                    JsonStorage.deletePeriodCycle(cycleIndex, getActivity());
                                } else {
                                    scheduleByAction("next",cycleIndex,"middle");
                                }
                            }else{
                                if(flowCount<8 && flowCount > 1){
                                    scheduleByAction("close",cycleIndex,"middle");
                                }
                            }
                        }

                     }

                }  else {
                    // With a level set, the first raised flag in this chain decides; when both
                    // cramps and sleep were raised only the cramps branch (default, slot one)
                    // runs.
                    if(bleedingRecorded){
                        scheduleByAction("openInFlow",cycleIndex,"one");
                    }else if(crampsRecorded){
                        scheduleByAction("default",cycleIndex,"one");
                    }else if(spottingRecorded) {
                        scheduleByAction("twice",cycleIndex,"one");
                    }else if(dischargeRecorded){
                        scheduleByAction("openInFlow",cycleIndex,"first");
                    }else if(sleepRecorded){
                        scheduleByAction("default",cycleIndex,"first");
                    }else if(moodRecorded){
                        scheduleByAction("openInFlow",cycleIndex,"middle");
                    }else if(painRecorded){
                        scheduleByAction("default",cycleIndex,"middle");
                    }else if(noteRecorded){
                        // The last three branches add a cycle instead of rewriting one:
                        // scheduleFlowNext uses the preferred length, scheduleFlowPrev uses
                        // prevFlowDays, and scheduleCycleAlarm writes at the index before
                        // cycleIndex using cycleLength.
                        scheduleFlowNext();
                    }else if(symptomFlowRecorded){
                        scheduleFlowPrev();
                    }else if(periodFlowRecorded){
                        scheduleCycleAlarm(cycleIndex - 1);
                    }
                }
            }
        }catch   (ParseException   e){
            e.printStackTrace();
        }
    }

    @Override
    public void updateCycle(long flowSymptomDay, long perStartDay, long ovulDay, long perEndDay,
                  int cycleIndex, int duration, int flowDay, boolean flowRecorded){

    }

    @Override
    public void addCycle(long flowSymptomDay, long perStartDay, long ovulDay, long perEndDay,
                  int cycleIndex, int duration, boolean flowRecorded, boolean flagTwo){

    }

    /**
     * The record callbacks only store the cycle index, the time and a flag; nothing is written
     * until onPause reads them.
     */
    @Override
    public void recordPeriodFlow(int cycle, int day, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        periodFlowRecorded = true;
        dataChanged = true;
        // The day argument becomes the cycle length that scheduleCycleAlarm uses.
        cycleLength = day;
    }

    @Override
    public void recordSymptomFlow(int cycle,  int day, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        symptomFlowRecorded = true;
        dataChanged = true;
        // The day argument becomes the length that scheduleFlowPrev uses.
        prevFlowDays = day;
    }

    @Override
    public void recordPeriodStart(int cycle, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        periodStartRecorded = true;
        dataChanged = true;
    }

    @Override
    public void recordNote(int cycle,long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        noteRecorded = true;
        dataChanged = true;
    }

    @Override
    public void recordPeriodEnd(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        periodEndRecorded = true;
        // Callbacks that pass a flow value replace the flow count loaded from the presenter, so
        // the later callback of two wins.
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordMood(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        moodRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordPain(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        painRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordDischarge(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        dischargeRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordSleep(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        sleepRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordExercise(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        exerciseRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordMedication(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        medicationRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordBleeding(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        bleedingRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordSpotting(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        spottingRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public void recordCramps(int cycle, long flow, long timeMillis) {
        cycleIndex = cycle;
        cycleTime = timeMillis;
        crampsRecorded = true;
        flowCount = flow;
        dataChanged = true;
    }

    @Override
    public boolean handleBack(){
        if(periodShown && period == 0){
          showHintDialog();
            return true;
        }else{
            return false;
        }
    }
    /**
     * Adds a cycle at index cycle that starts on this day and lasts cycleLength days; with
     * cycleLength 28 the end is start plus 2419200000 ms.
     */
    private   void   scheduleCycleAlarm(int cycle){
        try {
            Long    newPeriodStart  =   AppHelper.longDate.parse(dateKey).getTime();
            Long    newPeriodEnd  =   newPeriodStart  +   cycleLength*dayMillis;
            // Ovulation day and flow-symptom day are both placed at fixed millisecond offsets
            // counted from the end, so they move with the cycle length.
            Long    ovulationDay  =   newPeriodEnd  -   1555200000L;
            Long    flowSymptomDay  =   ovulationDay  +   518400000L;
            JsonStorage.addPeriodCycle(cycle,newPeriodStart,ovulationDay,flowSymptomDay,newPeriodEnd,1,cycleLength, getActivity());

        }catch(ParseException e){
            e.printStackTrace();
        }
    }


    /**
     * Starts a new cycle on this day using the preferred cycle duration (28 when none is stored),
     * records this day as the last period date, and lets JsonStorage add the cycle and trim the
     * previous one.
     */
    private   void   scheduleFlowNext(){
        try {
            Long    newPeriodStart  =   AppHelper.longDate.parse(dateKey).getTime();
            // This local hides the field of the same name, so the callback-supplied cycleLength
            // plays no part here.
            int cycleLength = AppPrefs.getMyCycleCycleDuration(getActivity(),28);
            Long    newPeriodEnd  =   newPeriodStart  +   cycleLength*dayMillis;
            Long    ovulationDay  =   newPeriodEnd  -   1555200000L;
            Long    flowSymptomDay  =   ovulationDay  +   518400000L;
            AppPrefs.setMyCycleLastPeriodDate(getActivity(), newPeriodStart);
          JsonStorage.addCycleAndTrimPrevious(newPeriodStart, ovulationDay, flowSymptomDay, newPeriodEnd, 1, cycleLength, getActivity(), true);

        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * Same shape as scheduleFlowNext but the start is this day and the length is prevFlowDays from
     * recordSymptomFlow; the last period date preference is left unchanged.
     */
    private   void   scheduleFlowPrev(){
        try {
            Long    prevHadPeriod  =   AppHelper.longDate.parse(dateKey).getTime();
            Long    newPeriodEnd  =   prevHadPeriod  +   prevFlowDays*dayMillis;
            Long    ovulationDay  =   newPeriodEnd  -   1555200000L;
            Long    flowSymptomDay  =   ovulationDay  +   518400000L;
            JsonStorage.addCycleAndTrimPrevious(prevHadPeriod, ovulationDay, flowSymptomDay, newPeriodEnd, 1, prevFlowDays, getActivity(), true);

        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * Rewrites one stored cycle: the action picks the new start day and flow-day count, and the
     * slot picks how the length is found and whether the previous cycle is refitted. The current
     * record is read at the field cycleIndex while writes go to the cycle argument; onPause passes
     * cycleIndex for both. Any JSON or parse error ends the method in the catch and leaves earlier
     * writes in place.
     */
    private   void   scheduleByAction(String action, int cycle, String positionSlot){
        try {
            JSONArray actualPeriodCycles = JsonStorage.loadRecords("periodCycle");
            JSONObject actualCycle = actualPeriodCycles.getJSONObject(cycleIndex);
            int actualCycleflowDays = actualCycle.getInt("flowDay");
            Long actualCyclePerStart = 0L;
            Long actualCyclePerEnd = 0L;
            Long actualCycleOvulDay = 0L;
            Long actualCycleLuteal = 0L;
            int newCycleLength = 0;
            int newCycleFlowDays = 0;
            Long newPeriodStart = 0L;
            // An action not listed leaves the start at 0 and the flow days at 0.
            switch (action){
                case    "next":{
                    newCycleFlowDays = actualCycleflowDays - 1;
                    // next and twiceHadLast start the cycle the day after this one with one flow
                    // day fewer than stored, so a stored 5 becomes 4.
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime() + dayMillis;
                    break;
                }
                case    "openInFlow":{
                    newCycleFlowDays = (int)flowCount;
                    // openInFlow moves the start back so this day is flow day flowCount: with
                    // flowCount 3 the start is two days before this day and the flow days stay 3.
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime() - (flowCount-1)*dayMillis;
                    break;
                }
                case    "default":{
                    newCycleFlowDays = (int)flowCount;
                    // default and twice start the cycle on this day and take flowCount as its flow
                    // days.
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime();
                    break;
                }
                case   "twice":{
                    newCycleFlowDays = (int)flowCount;
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime();
                    break;
                }
                case  "close":{
                    newCycleFlowDays = (int)flowCount - 1;
                    // close moves the start back the same way as openInFlow but keeps one flow day
                    // fewer, so flowCount 4 gives 3.
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime() - (flowCount-1)*dayMillis;
                    break;
                }
                case    "twiceHadLast":{
                    newCycleFlowDays = actualCycleflowDays - 1;
                    newPeriodStart  = AppHelper.longDate.parse(dateKey).getTime() + dayMillis;
                    break;
                }
            }
            Long  newPeriodEnd;
            Long  newOvulationDay;
            Long    newFlowSymptomDay;

            // In slot first the flow days are recomputed: after a period start they are one less
            // than stored when flowCount is 1 and flowCount minus 1 otherwise, and without it they
            // are flowCount. The next stored cycle must exist; when it does not, getJSONObject
            // throws and nothing is written.
            if(positionSlot.equals("first")){
                JSONObject nextCycle = actualPeriodCycles.getJSONObject(cycleIndex + 1);
                int actualFlowDaysTwo = actualCycle.getInt("flowDay");
                if(periodStartRecorded){
                    if(flowCount == 1){
                        newCycleFlowDays = actualFlowDaysTwo  - 1;
                    }else{
                        newCycleFlowDays = (int) (flowCount - 1);
                    }
                }else{
                    newCycleFlowDays = (int) flowCount;
                }
                Long nextPeriodStart = nextCycle.getLong("perStartDay");
                Long newDifference = nextPeriodStart - newPeriodStart;
                // Whole days only. The gap is rounded to the nearest day, so an hour gained or lost
                // at a clock change does not alter the length.
                int newDifferenceLength = (int) Math.round(newDifference.doubleValue() / dayMillis);
                // The end lands on the whole day nearest the next cycle's start, so the rewritten
                // cycle runs up to the next one.
                newPeriodEnd  =   newPeriodStart  +   newDifferenceLength*dayMillis;
                newOvulationDay  =   newPeriodEnd  -   1555200000L;
                newFlowSymptomDay  =   newOvulationDay  +   518400000L;
                JsonStorage.updatePeriodCycle(newPeriodStart,newOvulationDay,newFlowSymptomDay, newPeriodEnd, newCycleFlowDays, newDifferenceLength, getActivity(), cycle, true);


            }else if(positionSlot.equals("one")){
                // Slot one sizes the cycle from the preferred duration (28 when none is stored)
                // instead of from a neighbouring cycle, and records the new start as the last
                // period date.
                int cycleDuration = AppPrefs.getMyCycleCycleDuration(getActivity(),28);
                newPeriodEnd  =   newPeriodStart  + cycleDuration  *dayMillis;
                newOvulationDay  =   newPeriodEnd  -   1555200000L;
                newFlowSymptomDay  =   newOvulationDay  +   518400000L;
                JsonStorage.updatePeriodCycle(newPeriodStart,newOvulationDay,newFlowSymptomDay,
                        newPeriodEnd,newCycleFlowDays,cycleDuration, getActivity(), cycle, true);

                AppPrefs.setMyCycleLastPeriodDate(getActivity(), newPeriodStart);
              // twice and twiceHadLast refit the previous cycle to end where this one starts:
              // previous start on day 0 and new start on day 27 give it a length of 27. With
              // cycleIndex 0 there is no previous entry, getJSONObject throws and the catch ends
              // the method after the current cycle was already written.
              if(action.equals("twice") || action.equals("twiceHadLast")){
                  JSONObject prevCycle = actualPeriodCycles.getJSONObject(cycleIndex-1);
                  int flowDaysLastCycle = prevCycle.getInt("flowDay");
                  Long  differenceNow = newPeriodStart - prevCycle.getLong("perStartDay");
                  newCycleLength = (int) Math.round(differenceNow.doubleValue() / dayMillis);

                  actualCyclePerStart = prevCycle.getLong("perStartDay");
                  actualCyclePerEnd  =   actualCyclePerStart  +   newCycleLength*dayMillis;
                  actualCycleOvulDay  =   actualCyclePerEnd  -   1555200000L;
                  actualCycleLuteal  =   actualCycleOvulDay  +   518400000L;
                  JsonStorage.updatePeriodCycle(actualCyclePerStart,actualCycleOvulDay,actualCycleLuteal,
                          actualCyclePerEnd,flowDaysLastCycle,newCycleLength, getActivity(), cycleIndex - 1, true);


              }

            }else if(positionSlot.equals("middle")){
                // Slot middle sizes the cycle to the next stored cycle like slot first, but
                // recomputes the flow days from periodEndRecorded instead of periodStartRecorded.
                JSONObject nextCycle = actualPeriodCycles.getJSONObject(cycleIndex + 1);
                int actualFlowDaysTwo = actualCycle.getInt("flowDay");
                if(periodEndRecorded){
                    if(flowCount == 1){
                        newCycleFlowDays = actualFlowDaysTwo  - 1;
                    }else{
                        newCycleFlowDays = (int) (flowCount - 1);
                    }
                }else{
                    newCycleFlowDays = (int) flowCount;
                }
                Long nextPeriodStart = nextCycle.getLong("perStartDay");
                Long newDifference = nextPeriodStart - newPeriodStart;
                int newDifferenceLength = (int) Math.round(newDifference.doubleValue() / dayMillis);
                newPeriodEnd  =   newPeriodStart  +   newDifferenceLength*dayMillis;
                newOvulationDay  =   newPeriodEnd  -   1555200000L;
                newFlowSymptomDay  =   newOvulationDay  +   518400000L;
                JsonStorage.updatePeriodCycle(newPeriodStart,newOvulationDay,newFlowSymptomDay, newPeriodEnd, newCycleFlowDays, newDifferenceLength, getActivity(), cycle, true);
                // For next the previous cycle gets its stored Duration plus one day as length, so
                // 28 becomes 29, and its derived days move with the new end.
                if(action.equals("next")){
                    JSONObject prevCycle = actualPeriodCycles.getJSONObject(cycleIndex-1);
                    int flowDaysLastCycle = prevCycle.getInt("flowDay");
                    actualCyclePerStart = prevCycle.getLong("perStartDay");
                    int lastPeriodEnd = prevCycle.getInt("Duration") + 1;
                    actualCyclePerEnd  =   actualCyclePerStart  +   lastPeriodEnd*dayMillis;
                    actualCycleOvulDay  =   actualCyclePerEnd  -   1555200000L;
                    actualCycleLuteal  =   actualCycleOvulDay  +   518400000L;
                    JsonStorage.updatePeriodCycle(actualCyclePerStart,actualCycleOvulDay,actualCycleLuteal,
                            actualCyclePerEnd,flowDaysLastCycle,lastPeriodEnd, getActivity(),cycleIndex - 1, true);
                }else if(action.equals("default")){
                    JSONObject prevCycle = actualPeriodCycles.getJSONObject(cycleIndex-1);
                    int flowDaysLastCycle = prevCycle.getInt("flowDay");
                    Long  differenceNow = newPeriodStart - prevCycle.getLong("perStartDay");
                    newCycleLength = (int) Math.round(differenceNow.doubleValue() / dayMillis);

                    actualCyclePerStart = prevCycle.getLong("perStartDay");
                    actualCyclePerEnd  =   actualCyclePerStart  +   newCycleLength*dayMillis;
                    actualCycleOvulDay  =   actualCyclePerEnd  -   1555200000L;
                    actualCycleLuteal  =   actualCycleOvulDay  +   518400000L;
                    JsonStorage.updatePeriodCycle(actualCyclePerStart,actualCycleOvulDay,actualCycleLuteal,
                            actualCyclePerEnd,flowDaysLastCycle,newCycleLength, getActivity(), cycleIndex - 1, true);
                }


            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Detects the soft keyboard by comparing root and content heights on every layout pass; when a
     * shown keyboard closes, an empty note goes back to the hint and a non-empty one only loses
     * focus.
     */
    public   void   setKeyboardListener(){
        final   View   content  =    getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // The view and listener are stored so onDestroyView can detach them.
        keyboardContent  =   content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener  =  new   ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public  void   onGlobalLayout()   {
                int heightDiff  =   content.getRootView().getHeight() - content.getHeight();
                if (heightDiff  >   100) {
                    //if more than 100 pixels, its probably a keyboard...
                    keyboardShown   =   true;
                }else  {
                // The reaction runs once per close because keyboardShown is cleared right after
                // it.
                if(keyboardShown){
                    if(noteEdit.getText().toString().equals("")){
                        noteHintText.setVisibility(View.VISIBLE);
                        noteEdit.setVisibility(View.GONE);
                    }else{
                       noteEdit.clearFocus();
                    }
                    keyboardShown = false;
                }
                    }
               }
                           });
        }

    /**
     * Must run after onCreateView, since it searches getView(); the adapter is created here but
     * only attached by loadReports.
     */
    private   void   bindViews(){
        backLayout= (RelativeLayout)this.getView().findViewById(R.id.calendar_click_day_layout_btn_back);
        perNoLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_no);
        perYesLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_yes);
        interNoLayout  =  (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_inter_no);
        interYesLayout  =  (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_inter_yes);
        openTestLayout  =  (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_open_test_area);
        perBkOneLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_bk_one);
        perBkTwoLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_bk_two);
        perBkThreeLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_bk_three);
        perBkFourLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_per_bk_four);
        openBbtLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_open_bbt_area);
        periodLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_period_area);
        periodButtonLayout = (RelativeLayout)this.getView().findViewById(R.id.calendar_setting_lay_btn_period_area);
        toolsBar =(LinearLayout)this.getView().findViewById(R.id.calendar_click_day_tools_bar);
        periodBkView = (ImageView)this.getView().findViewById(R.id.calendar_setting_img_per_bk);
        perNoText = (TextView)this.getView().findViewById(R.id.calendar_setting_text_per_no);
        perYesText = (TextView)this.getView().findViewById(R.id.calendar_setting_text_per_yes);
        interNoText  =  (TextView)this.getView().findViewById(R.id.calendar_setting_text_inter_no);
        interYesText  =  (TextView)this.getView().findViewById(R.id.calendar_setting_text_inter_yes);
        noteHintText = (TextView)this.getView().findViewById(R.id.calendar_setting_text_note_hint_text);
        reportCountText  =   (TextView)this.getView().findViewById(R.id.calendar_setting_text_report_count);
        reportNoneText  =   (TextView)this.getView().findViewById(R.id.calendar_setting_text_report_none);
        titleDayText = (TextView)this.getView().findViewById(R.id.calendar_click_day_text_title_day);
        periodDayText  =   (TextView)this.getView().findViewById(R.id.calendar_setting_text_period_day);
        bbtText = (TextView)this.getView().findViewById(R.id.calendar_setting_text_bbt);
        moodHappyView = (ImageView)this.getView().findViewById(R.id.calendar_setting_img_btn_mood_happy_area);
        moodJoyView = (ImageView)this.getView().findViewById(R.id.calendar_setting_img_btn_mood_joy_area);
        moodSadView = (ImageView)this.getView().findViewById(R.id.calendar_setting_img_btn_mood_sad_area);
        moodAngryView = (ImageView)this.getView().findViewById(R.id.calendar_setting_img_btn_mood_angry_area);
        noteEdit   =   (EditText)this.getView().findViewById(R.id.calendar_setting_text_note_edit_text);
        reportList   =   (ListView)this.getView().findViewById(R.id.calendar_setting_listview);
        reportAdapter = new   CalendarListAdapter(getActivity());
        }

    private   void   bindClickListeners(){
        backLayout.setOnClickListener(onCheckClickListener);
        perNoLayout.setOnClickListener(onCheckClickListener);
        perYesLayout.setOnClickListener(onCheckClickListener);
        interNoLayout.setOnClickListener(onCheckClickListener);
        interYesLayout.setOnClickListener(onCheckClickListener);
        noteHintText.setOnClickListener(onCheckClickListener);
        openTestLayout.setOnClickListener(onCheckClickListener);
        perBkOneLayout.setOnClickListener(onCheckClickListener);
        perBkTwoLayout.setOnClickListener(onCheckClickListener);
        perBkThreeLayout.setOnClickListener(onCheckClickListener);
        perBkFourLayout.setOnClickListener(onCheckClickListener);
        openBbtLayout.setOnClickListener(onCheckClickListener);
        moodHappyView.setOnClickListener(onMoodClickListener);
        moodJoyView.setOnClickListener(onMoodClickListener);
        moodSadView.setOnClickListener(onMoodClickListener);
        moodAngryView.setOnClickListener(onMoodClickListener);
        }

    /**
     * Builds year-month-day text, parses it with isoDate and reformats it with longDate, so
     * dateKey matches the format used to compare stored times. A parse failure leaves dateKey in
     * the raw joined form and the title unset.
     */
    private   void   readArguments(){
        year    =   getArguments().getInt("year");
        month    =   getArguments().getInt("month");
        day    =   getArguments().getInt("day");
        dateKey   =   year  +   "-"  +  month  +  "-"  +  day;
        try {
            Date    isoDate   =   AppHelper.isoDate.parse(dateKey);
            dateKey   =   AppHelper.longDate.format(isoDate.getTime());
            titleDayText.setText(AppHelper.formatDate(getActivity(),isoDate));
        }catch   (ParseException   e)   {
            e.printStackTrace();
        }
        }

    /**
     * Loads the day's note or creates a blank one, asks the presenter where the day falls in the
     * stored cycles, paints the period, intercourse, note, temperature and mood views, and counts
     * the day's reports. Any exception stops the rest of these steps at the point it is thrown.
     */
    private   void   loadDayData(){
        try {
            JSONArray notes = JsonStorage.loadRecords("dataNote");
            boolean noteWasNew = true;
            // Stops at the first note whose date formats to dateKey; noteWasNew stays true only
            // when none matches, including when the array is empty.
            for (int i = 0; i < notes.length(); i++) {
                JSONObject noteNow = new JSONObject(notes.get(i).toString());
                String dateKeyNow = AppHelper.longDate.format(noteNow.getLong("date"));
                if(!dateKey.equals(dateKeyNow)){
                  noteWasNew = true;
                }else{
                    noteWasNew  = false;
                    period = noteNow.getInt("period");
                    intercourse = noteNow.getBoolean("intercourse");
                    note = noteNow.getString("note");
                    // A stored bbt that reads as integer 0 is kept as the string 0, the marker
                    // used elsewhere for no temperature.
                    if(noteNow.getInt("bbt") == 0){
                        bbt = "0";
                    }else {
                        bbt = noteNow.getString("bbt");
                    }
                    // Mood text that is not JSON yields an empty array, so no mood flag is
                    // restored.
                    if(AppHelper.isJson(noteNow.getString("mood"))){
                        moods = new JSONArray(noteNow.getString("mood"));
                    }else{
                        moods = new JSONArray();
                    }
                    break;

                }
            }
            // A first visit writes a blank record for the day so onPause has one to update.
            if(noteWasNew){
                period  =   0;
                intercourse   = false;
                note  =   "";
                moods = new JSONArray();
                bbt = "0";
                JsonStorage.addDateNote(period,intercourse,note,AppHelper.longDate.parse(dateKey).getTime(),moods.toString() ,bbt, getActivity());
            }
            // dataChanged is cleared here and only the record callbacks set it, so the test below
            // is true only when one of them ran during the presenter calls that follow.
            dataChanged  =   false;
            cycleFlagged  =   false;
            Long dayTime  =   AppHelper.longDate.parse(dateKey).getTime();
            JSONArray periodCycles = JsonStorage.loadRecords("periodCycle");
            int cyclePos = calendarPresenter.findCycleIndex(periodCycles, dayTime);
            // The period level is replaced by what resolvePeriod returns for the cycle found to
            // contain this day.
            period   =   calendarPresenter.resolvePeriod(periodCycles.getJSONObject(cyclePos), noteWasNew, dayTime, period);
            periodDay   =   calendarPresenter.getPeriodDay(periodCycles.getJSONObject(cyclePos), dayTime);
            flowCount = calendarPresenter.getFlowCount(periodCycles.getJSONObject(cyclePos), dayTime);
            cycleFlagged   =   calendarPresenter.isInPredictedPeriod(periodCycles.getJSONObject(cyclePos), dayTime, System.currentTimeMillis(),
                    cycleCalculator.averageDuration(periodCycles, AppPrefs.getMyCycleCycleDuration(getActivity(),28)));
            calendarPresenter.checkDayState(periodCycles, dayTime, flowCount);

            // While a callback marked the day, the yes and no buttons show and the bar colour
            // follows the level; otherwise they are hidden and only the predicted-period tint
            // applies.
            if(dataChanged   ||   (cycleFlagged  &&   dataChanged))   {
                periodButtonLayout.setVisibility(View.VISIBLE);
                if(period != 0){
                    showPeriodColor(true);
                }else{
                    showPeriodColor(false);
                    if(cycleFlagged){
                        showToolsBlue();
                    }
                }
            }else   {
                periodButtonLayout.setVisibility(View.GONE);
                if(cycleFlagged) {
                    showToolsBlue();
                }
            }
            // Called after bbt and moods are loaded, because it also paints the temperature and
            // restores the mood icons.
            updatePeriodDayText(periodDay);
            showInterColor(intercourse);
            // An empty note shows the hint; a stored note opens the edit field with its text.
            if(note.equals("")){
                showNoteEdit(false);
            }else{
                showNoteEdit(true);
                noteEdit.setText(note);
            }
            // Counts reports whose createTime formats to dateKey; the whole array is kept only
            // when at least one matches.
            JSONArray reportAll = JsonStorage.loadRecords("report");
            for (int i = 0; i < reportAll.length(); i++) {
                JSONObject report = new JSONObject(reportAll.get(i).toString());
                String dateKeyNow = AppHelper.longDate.format(report.getLong("createTime"));
                if(dateKey.equals(dateKeyNow)){
                    reportCount++;
                }
            }
            if(reportCount>0){
                reports = reportAll;
            }
        } catch (Exception e){
              e.printStackTrace();
        }
    }

    private   void   showToolsBlue(){
        // Paints the tools bar blue for a day inside a predicted period.
        toolsBar.setBackgroundColor(getActivity().getResources().getColor(R.color.lh_circle_blue));
    }

    /**
     * Shows exactly one of the hint text and the edit field.
     */
    private   void   showNoteEdit(boolean show){
        if(show){
            noteHintText.setVisibility(View.GONE);
            noteEdit.setVisibility(View.VISIBLE);
        }else{
            noteHintText.setVisibility(View.VISIBLE);
            noteEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Walks all reports from last to first, so rows appear in reverse storage order; count keeps
     * each report's index in the full array, not its row position.
     */
    private   void   loadReports(){
        reportItems.clear();
       for(int i = reports.length() - 1; i >= 0; i--){
           try {
               JSONObject reportNow = new JSONObject(reports.get(i).toString());
               HashMap<String, Object> entry = new HashMap<String, Object>();
               String dateKeyNow = AppHelper.longDate.format(reportNow.getLong("createTime"));
               if(dateKey.equals(dateKeyNow)){
                   entry.put("utctime",  reportNow.getLong("createTime"));
                   entry.put("result", reportNow.getInt(AppHelper.getResultField(getActivity())));
                   entry.put("count", i);
                   reportItems.add(entry);
               }
           } catch   (JSONException   e)   {
               e.printStackTrace();
           }
       }
        reportAdapter.setItems(reportItems);
        reportList.setAdapter(reportAdapter);
    }

    /**
     * Sizes the list to show every row at once by measuring each row and adding the dividers
     * between them: 3 rows of 60 px with 2 px dividers give 184. The click handler calls it only
     * when reportCount is above 0.
     */
    public   static   void   setListHeightToContent(ListView listview){
        CalendarListAdapter listAdapter   =   (CalendarListAdapter)   listview.getAdapter();
        if   (listAdapter   ==   null)   return;
        int totalHeight   =   0;
        for   (int   i   =   0;   i   <   listAdapter.getCount();   i++)   {
            View   rowView   =   listAdapter.getView(i,   null,   listview);
            // measure(0, 0) passes the unspecified mode, so each row reports its natural height.
            rowView.measure(0,   0);
            totalHeight   +=   rowView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams   params   =   listview.getLayoutParams();
        params.height   =   totalHeight   +   (listview.getDividerHeight()   *
                (listAdapter.getCount()   -   1));
        listview.setLayoutParams(params);
        listview.requestLayout();
    }

    /**
     * Yes fills the yes button, shows the level area and tints the bar pink; no fills the no
     * button, hides the area and paints the bar white.
     */
    private   void   showPeriodColor(boolean yes){
        if(yes){
            perNoText.setTextColor(getActivity().getResources().getColor(R.color.lh_calendar_setting_text_red));
            perYesText.setTextColor(getActivity().getResources().getColor(R.color.White));
            perYesLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_full_icon));
            perNoLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_icon));
            periodLayout.setVisibility(View.VISIBLE);
            toolsBar.setBackgroundColor(getActivity().getResources().getColor(R.color.lh_circle_pink));
        }else{
            perNoText.setTextColor(getActivity().getResources().getColor(R.color.White));
            perYesText.setTextColor(getActivity().getResources().getColor(R.color.lh_calendar_setting_text_red));
            perYesLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_icon));
            perNoLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_full_icon));
            periodLayout.setVisibility(View.GONE);
            toolsBar.setBackgroundColor(getActivity().getResources().getColor(R.color.White));
        }
        // The background follows the current period, so it shows the level 0 image whenever no
        // level is stored.
        showPeriodBackground(period);
        periodShown = yes;
    }


    /**
     * Levels 1 to 4 get their own image; any other value, 0 included, gets the level 0 image.
     */
    private   void   showPeriodBackground(int level){
        switch(level){
            case 1:
                periodBkView.setBackground(getActivity().getDrawable(R.drawable.calendar_setting_period_bk_1));
                break;
            case 2:
                periodBkView.setBackground(getActivity().getDrawable(R.drawable.calendar_setting_period_bk_2));
                break;
            case 3:
                periodBkView.setBackground(getActivity().getDrawable(R.drawable.calendar_setting_period_bk_3));
                break;
            case 4:
                periodBkView.setBackground(getActivity().getDrawable(R.drawable.calendar_setting_period_bk_4));
                break;
            default:
                periodBkView.setBackground(getActivity().getDrawable(R.drawable.calendar_setting_period_bk_0));

        }
    }

    /**
     * Besides the period-day label it fills the temperature text and restores the mood flags and
     * icons. Day values outside 1 to 7, 0 included, show the day one label.
     */
    private   void   updatePeriodDayText(long perDay){
        String   perDaySt = "";
        switch(((int)perDay)){
            case  1:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_one);
                break;
            case   2:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_two);
                break;
            case    3:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_three);
                break;
            case   4:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_four);
                break;
            case   5:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_five);
                break;
            case    6:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_six);
                break;
            case   7:
                perDaySt  = ""  +  getString(R.string.calendar_st_day_seven);
                break;
            default:
                perDaySt = ""  +  getString(R.string.calendar_st_day_one);

        }
        periodDayText.setText(perDaySt);
       // The string 0 shows a placeholder; otherwise the stored Celsius value is shown as is in
       // Celsius or converted, so 36.50 is shown as 97.70 in Fahrenheit.
       if(bbt.equals("0")){
           bbtText.setText("--.--");
           }else {
           String tempUnit;
           Double tempInFahrenheit;
           String bbtInFah;
           if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())){
               tempUnit = getString(R.string.common_temp_c);
           } else {
               tempUnit = getString(R.string.common_temp_f);
           }

           if(tempUnit.equals(getString(R.string.common_temp_c)) ){
             bbtInFah = bbt +   tempUnit;
            } else {
               tempInFahrenheit =   Double.valueOf(bbt)   *   9.0   /   5.0   +   32.0;
               bbtInFah = String.format(Locale.ROOT, "%.2f", tempInFahrenheit)  +  tempUnit;
           }
           bbtText.setText(bbtInFah);
           }

        // Only sets flags to true and ignores codes other than 1 to 4; icons are repainted here
        // only when the array has entries.
        if(moods.length()!=0){
            for(int i = 0; i < moods.length(); i++){
                try{
                    switch(moods.getInt(i)){
                        case    1 :
                            happyOn = true;
                            break;
                        case    2 :
                            joyOn = true;
                            break;
                        case    3 :
                            sadOn = true;
                            break;
                        case    4 :
                            angryOn = true;
                            break;
                        default:
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
        }
           refreshMoodIcons();
        }

}

    /**
     * Yes fills the yes button and no fills the no button, mirroring showPeriodColor without
     * touching the period area.
     */
    private   void   showInterColor(boolean yes){
        if(yes){
           interNoText.setTextColor(getActivity().getResources().getColor(R.color.lh_calendar_setting_text_red));
           interYesText.setTextColor(getActivity().getResources().getColor(R.color.White));
           interYesLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_full_icon));
           interNoLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_icon));
        }else{
           interNoText.setTextColor(getActivity().getResources().getColor(R.color.White));
           interYesText.setTextColor(getActivity().getResources().getColor(R.color.lh_calendar_setting_text_red));
           interYesLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_icon));
           interNoLayout.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_btn_full_icon));
        }
        }

    /**
     * Shows the count in brackets, such as (3), or the none text when reportCount is 0.
     */
    private   void   updateReportCount(){
        if(reportCount > 0){
            reportNoneText.setVisibility(View.INVISIBLE);
            reportCountText.setVisibility(View.VISIBLE);
            reportCountText.setText(" (" + reportCount  + ")");
        }else{
            reportNoneText.setVisibility(View.VISIBLE);
            reportCountText.setVisibility(View.INVISIBLE);
            reportCountText.setText(" (0)");
        }
    }

    /**
     * Each mood shows its grey drawable when off and its coloured one when on.
     */
    private   void   refreshMoodIcons(){
        if(!happyOn){
            moodHappyView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_happy_gary));
        }else{
            moodHappyView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_happy));
        }
        if(!joyOn){
            moodJoyView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_joy_gary));
        }else{
            moodJoyView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_joy));
        }
        if(!sadOn){
            moodSadView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_sad_gary));
        }else{
            moodSadView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_sad));
        }
        if(!angryOn){
            moodAngryView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_angry_gary));
        }else{
            moodAngryView.setBackground(getActivity().getDrawable(R.drawable.calendar_ic_setting_mood_angry));
        }
    }

    /**
     * Builds the array in fixed order 1 to 4, so happy and sad on give [1,3] whatever order they
     * were tapped in.
     */
    private   void   saveMoods(){
        moods  =   new   JSONArray();
         if(happyOn){
             moods.put(1);
         }
        if(joyOn){
            moods.put(2);
        }
        if(sadOn){
            moods.put(3);
        }
        if(angryOn){
            moods.put(4);
        }

    }

    /**
     * Builds a three-wheel picker for whole degree, tenth and hundredth in the unit from AppPrefs,
     * keeps the digits legal for each unit, presets the wheels from the last pick, the stored
     * value or a default, and on set stores the shown text and the Celsius value in bbt.
     */
    private   void   showBbtDialog()   {
        bbtDialog   =   new   Dialog(getActivity());
        bbtDialog.setContentView(R.layout.custom_setting_bbt_wheel_dialog);
        TextView    bbtTitleText   =   (TextView)    bbtDialog.findViewById(R.id.custom_setting_bbt_text_title);
        final   WheelVerticalView   bbtWheelOne   =   (WheelVerticalView)   bbtDialog.findViewById(R.id.custom_setting_bbt_wheel_one);
        final   WheelVerticalView   bbtWheelTwo   =   (WheelVerticalView)   bbtDialog.findViewById(R.id.custom_setting_bbt_wheel_two);
        final   WheelVerticalView   bbtWheelThree   =   (WheelVerticalView)   bbtDialog.findViewById(R.id.custom_setting_bbt_wheel_three);
        TextView   bbtSetButton  = (TextView) bbtDialog.findViewById(R.id.custom_setting_bbt_dialog_set);
        if( AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())){
            // An unset whole degree becomes 36 or 96, so pressing set without moving the first
            // wheel does not give 0.
            if(bbtWhole == 0){
                bbtWhole += 36;
            }
        } else {
            if(bbtWhole == 0){
                bbtWhole += 96;
            }
        }
        final String    tempUnit   =   AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())   ?
                getString(R.string.common_temp_c)   :   getString(R.string.common_temp_f);

        bbtTitleText.setText(getString(R.string.setting_bbt)   +   "("  +  tempUnit  +  ")");
        if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())) {
            // The Celsius first wheel offers 35 to 37 and its listener adds 35 to the index, so
            // index 1 is 36. At 35 the tenth is raised to at least 5, so the lowest value is
            // 35.50.
            bbtWheelOne.setViewAdapter(new NumericWheelAdapter(getActivity(), 35, 37));
            bbtWheelOne.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    celsiusWhole = newValue   +   35;
                    bbtWhole = celsiusWhole;
                    if(celsiusWhole == 35){
                        if(bbtTenth < 5){
                            bbtWheelTwo.setCurrentItem(5);
                            bbtTenth = 5;
                        }
                    }
                }
            });
            bbtWheelTwo.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));
            bbtWheelTwo.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    // At 35 a tenth below 5 is pushed back to 5; at 36 and 37 any digit is kept.
                    if(celsiusWhole == 35){
                        if(newValue<5){
                            bbtWheelTwo.setCurrentItem(5);
                            bbtTenth = 5;
                        }else{
                            bbtTenth = newValue;
                        }
                    }else{
                        bbtTenth = newValue;
                    }
                }
            });
            bbtWheelThree.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));
            bbtWheelThree.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    bbtHundredth = newValue;
                }
            });
        }else{
            // The Fahrenheit first wheel offers 95 to 100. At 95 the tenth is forced to 9, and at
            // 100 the tenth is capped at 3 and the hundredth at 8, so values run from 95.90 to
            // 100.38.
            bbtWheelOne.setViewAdapter(new NumericWheelAdapter(getActivity(), 95, 100));
            bbtWheelOne.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    fahrenheitWhole = newValue   +   95;
                    bbtWhole = fahrenheitWhole;
                    if(fahrenheitWhole == 95){
                        if(bbtTenth < 9){
                            bbtWheelTwo.setCurrentItem(9);
                            bbtTenth = 9;
                        }
                    }else if(fahrenheitWhole == 100){
                        if(bbtTenth > 3){
                            bbtWheelTwo.setCurrentItem(3);
                            bbtTenth = 3;
                        }
                        if(bbtHundredth > 8){
                            bbtWheelThree.setCurrentItem(8);
                            bbtHundredth = 8;
                        }
                    }
                }
            });
            bbtWheelTwo.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));
            bbtWheelTwo.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    // At 95 a tenth of 9 returns early without assigning bbtTenth, and any lower
                    // pick is moved back to 9.
                    if(fahrenheitWhole == 95){
                        if(newValue>=9){
                          return;
                        }else{
                            bbtWheelTwo.setCurrentItem(9);
                            bbtTenth = 9;
                        }
                    } else if(fahrenheitWhole == 100){
                        if(newValue<=3){
                            bbtTenth = newValue;
                        }else{
                            bbtWheelTwo.setCurrentItem(3);
                            bbtTenth = 3;
                        }
                    } else{
                        bbtTenth = newValue;
                    }
                }
            });
            bbtWheelThree.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));
            bbtWheelThree.addChangingListener(new   OnWheelChangedListener()   {
                @Override
                public   void   onChanged(AbstractWheel   wheel,   int   oldValue,   int   newValue)   {
                    // The hundredth is capped at 8 only at 100; at other degrees any digit is
                    // kept.
                    if(fahrenheitWhole == 100){
                        if(newValue>8){
                            bbtWheelThree.setCurrentItem(8);
                            bbtHundredth = 8;
                        }else{
                            bbtHundredth = newValue;
                        }
                    }else{
                        bbtHundredth = newValue;
                    }
                }
            });

        }

        // Three visible rows and no wrapping, so a wheel cannot pass from 9 back to 0.
        bbtWheelOne.setVisibleItems(3);
        bbtWheelOne.setCyclic(false);
        bbtWheelTwo.setVisibleItems(3);
        bbtWheelTwo.setCyclic(false);
        bbtWheelThree.setVisibleItems(3);
        bbtWheelThree.setCyclic(false);

        bbtSetButton.setOnClickListener(new   View.OnClickListener()   {
            @Override
            public   void   onClick(View   v)   {
                bbtDialog.dismiss();
                // Joins the digits, so 36, 5 and 7 become 36.57. In Fahrenheit the picked text is
                // shown but bbt stores the Celsius value with two decimals, so 98.60 becomes
                // 37.00.
                bbtInput  =   bbtWhole  +  "."  +  bbtTenth  +   bbtHundredth;
                bbtText.setText(bbtInput  +  " "+  tempUnit);
                if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())) {
                    bbt = bbtInput;
                }else{
                    double  tempInCelsius  =   (Float.valueOf(bbtInput) - 32.0F ) * 5.0F /  9.0F;
                    bbt = String.format(Locale.ROOT, "%.2f", tempInCelsius);
                }
            }
        });

        // Wheels are preset from the last confirmed pick of this fragment, else from the stored
        // bbt, else to a default.
        if(!bbtInput.equals("")){
            if(!bbtInput.contains("\\.")){
                bbtInput  +=  ".00";
            }
            // parts[0] gives the whole degree and, minus 35 or 95, the first wheel's index; the
            // (?!^) pattern splits the fraction into single characters, so 57 gives 5 and 7.
            String[] parts    =    bbtInput.split("\\.");
            if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())) {
                bbtWheelOne.setCurrentItem(Integer.valueOf(parts[0]) - 35);
                celsiusWhole = Integer.valueOf(parts[0]);
            }else{
                bbtWheelOne.setCurrentItem(Integer.valueOf(parts[0]) - 95);
                fahrenheitWhole = Integer.valueOf(parts[0]);
            }
            bbtWhole = Integer.valueOf(parts[0]);
            String[] parts2 = parts[1].split("(?!^)");
            bbtWheelTwo.setCurrentItem(Integer.valueOf(parts2[0]));
            bbtWheelThree.setCurrentItem(Integer.valueOf(parts2[1]));
            bbtTenth = Integer.valueOf(parts2[0]);
            bbtHundredth = Integer.valueOf(parts2[1]);
        }else{
            // With no temperature, the first wheel goes to index 1 (36 or 96), and in Fahrenheit
            // the tenth wheel also goes to 8.
            if(bbt.equals("0")){
                if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())){
                    bbtWheelOne.setCurrentItem(1);
                }else {
                    bbtWheelOne.setCurrentItem(1);
                    bbtWheelTwo.setCurrentItem(8);
                }
            }else{
                // A stored Celsius value is turned into Fahrenheit text first when that unit is
                // active, so 37.00 presets the wheels to 98, 6 and 0.
                String bbtNeedCount = bbt;
                if(!AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())){
                    double cEcount = Double.valueOf(bbtNeedCount);
                    double fCount   =   cEcount * 9.0 / 5.0 + 32.0;
                    bbtNeedCount = String.format(Locale.ROOT, "%.2f", fCount);
                }
                if(!bbtNeedCount.contains("\\.")){
                    bbtNeedCount  +=  ".00";
                }
                String[] parts = bbtNeedCount.split("\\.");
                if(AppPrefs.getTempUnitC(getActivity(), AppHelper.isDefaultTempUnitC())) {
                    bbtWheelOne.setCurrentItem(Integer.valueOf(parts[0]) - 35);
                    celsiusWhole = Integer.valueOf(parts[0]);
                } else{
                    bbtWheelOne.setCurrentItem(Integer.valueOf(parts[0]) - 95);
                    fahrenheitWhole = Integer.valueOf(parts[0]);
                }
                bbtWhole = Integer.valueOf(parts[0]);
                // An empty fraction puts both digit wheels at 0 without changing bbtTenth or
                // bbtHundredth.
                if(parts[1].equals("")){
                    bbtWheelTwo.setCurrentItem(0);
                    bbtWheelThree.setCurrentItem(0);
                }else{
                    String[] parts2 = parts[1].split("(?!^)");
                    bbtWheelTwo.setCurrentItem(Integer.valueOf(parts2[0]));
                    bbtWheelThree.setCurrentItem(Integer.valueOf(parts2[1]));
                    bbtTenth = Integer.valueOf(parts2[0]);
                    bbtHundredth = Integer.valueOf(parts2[1]);
                }

        }
    }
        bbtDialog.show();
    }

    /**
     * Tells the user a period level is still needed. An outside touch does not close it; only the
     * confirm text dismisses it, and the fragment stays open.
     */
    private   void   showHintDialog(){
        bbtDialog   =   new   Dialog(getActivity());
        bbtDialog.setContentView(R.layout.custom_hint_flow_dialog);
        bbtDialog.setCanceledOnTouchOutside(false);
        TextView   bbtCancel   =   (TextView)   bbtDialog.findViewById(R.id.custom_hint_flow_dialog_text_confirm);

        bbtCancel.setOnClickListener(new   View.OnClickListener()   {
            @Override
            public   void   onClick(View   v)   {
                bbtDialog.dismiss();
            }
        });
        bbtDialog.show();

    }

}
