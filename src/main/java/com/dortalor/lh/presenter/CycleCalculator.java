/*
 * Builds and revises projected period cycle records: the period start, a window placed 18 days
 * before the next start and 6 days long, the next start, flow days and duration. Projections go to
 * the CycleListener through addCycle and updateCycle. fillPeriodCycles reloads the periodCycle
 * records from JsonStorage before each step and hands the reloaded array to recalculateLastCycle.
 * recalculateLastCycle relies on averageDuration, report arrays carrying createTime and
 * modifyStatus, and note arrays carrying date and period. Exceptions are caught and printed rather
 * than passed on, except in averageDuration.
 */
package com.dortalor.lh.presenter;

import android.util.Log;

import com.dortalor.lh.CycleListener;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.JsonStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleCalculator {

    /**
     * One day in milliseconds; every offset here is a day count times this.
     */
    private final Long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private CycleListener view;
    private TextProvider resources;

    public CycleCalculator(final TextProvider resources,CycleListener cycleListener){
        this.view = cycleListener;
        this.resources = resources;
    }

    /**
     * Averages the Duration of entries strictly between the first and last, keeping only 21 to 90
     * days. preferredDuration always counts, which is why validNum starts at 1. Example: middle values 28, 30
     * and 100 with preferredDuration 29 give (28+30+29)/3 = 29. With two or fewer entries the result is preferredDuration.
     */
    public int averageDuration(JSONArray cycles, int preferredDuration) throws  JSONException{
        int countDuration = 0;
        int validNum=1;

        // Indexes 1 to length-2 only, so the first and last entries never count.
        for(int i=1;i<cycles.length()-1;i++)
        {
            int a = cycles.getJSONObject(i).getInt("Duration");
            if(a >= 21&& a <= 90)
            {
                countDuration += a;
                validNum++;
            }
        }
        // Float division then rounding, so 29.5 becomes 30.
        return Math.round(((float)(countDuration+preferredDuration)/validNum));

    }


    /**
     * Fills in projected cycles up to today from the stored periodCycle records; each added cycle
     * is then recomputed by recalculateLastCycle with the given reports and notes.
     */
    public void fillPeriodCycles( long today,  long periodStart,int flowDays,int avg_cycle_day,JSONArray reports,JSONArray notes)
    {
        try
        {

            // With one stored record, adds a cycle from periodStart and caps flowDays at the inclusive day
            // count up to today. Example: today 3.5 days after periodStart gives 4, so a flowDays of 5
            // becomes 4.
            if(JsonStorage.loadRecords("periodCycle").length() == 1)
            {
                int flowDaysSoFar = (int) ((((today - periodStart)) / DAY_MILLIS) + 1);
                if(flowDays > flowDaysSoFar)
                    flowDays = flowDaysSoFar;

                // Example: periodStart on day 0 with avg_cycle_day 28 puts the next start on day
                // 28 and the window from day 10 to day 16.
                Long nextPeriodStart = periodStart + avg_cycle_day * DAY_MILLIS;
                Long fertileStart = nextPeriodStart - 18 * DAY_MILLIS;

                Long fertileEnd = fertileStart + 6 * DAY_MILLIS;
                view.addCycle(periodStart, fertileStart, fertileEnd, nextPeriodStart, flowDays, avg_cycle_day,false,false);
                // Storage is reloaded here so the recomputation sees whatever addCycle stored.
                recalculateLastCycle(JsonStorage.loadRecords("periodCycle"),reports,notes,avg_cycle_day);
            }

            // Storage is re-read on every check. The loop ends only once the last record's
            // perEndDay plus Duration days passes today.
            while(((new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString())).getLong("perEndDay") +((new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString())).getLong("Duration")) * DAY_MILLIS)  <=today)
            {
                // Each projected cycle starts at the previous record's perEndDay, so records chain
                // end to start.
                long projectedStart = new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString()).getLong("perEndDay");

                Long nextPeriodStart = projectedStart + avg_cycle_day * DAY_MILLIS;
                Long fertileStart = nextPeriodStart - 18 * DAY_MILLIS;
                Long fertileEnd = fertileStart + 6 * DAY_MILLIS;

                // flowDays is the value passed in, or the capped value from the single-record
                // branch.
                view.addCycle(projectedStart, fertileStart, fertileEnd, nextPeriodStart, flowDays, avg_cycle_day,false,true);
                recalculateLastCycle(JsonStorage.loadRecords("periodCycle"),reports,notes,avg_cycle_day);
            }

        }catch(Exception e)
        {
            // Any exception, such as an empty record list making the last index -1, ends the
            // filling and is only printed.
            e.printStackTrace();
        }


    }


    // Adds the following cycle when exactly one report was taken after the last cycle's end
    public void checkNewCycle(JSONArray cycles,JSONArray reports,int flowDays,int avg_cycle_day)
    {

        try
        {
            // Fewer than two reports or cycles adds nothing.
            if(reports.length() > 1 && cycles.length() > 1)
            {
                long lastPerTime = cycles.getJSONObject(cycles.length()-1).getLong("perEndDay");
                int c =0;
                // Counts reports after lastPerTime from the newest back, stopping at the first
                // that is not later; index 0 is never read. Example: newest times T+2d, T+1d, T-1d
                // against lastPerTime T give 2, so nothing is added.
                for(int j= reports.length()-1;j>0;j--)
                {
                    JSONObject jReport = reports.getJSONObject(j);
                    long createTime = jReport.getLong("createTime");
                    if(createTime > lastPerTime)
                        c++;
                    else
                        break;
                }

                // Exactly one, so calls made after a second report arrives do not add the cycle
                // again.
                if(c == 1)
                {
                    Long nextPeriodStart = lastPerTime + avg_cycle_day*DAY_MILLIS;
                    Long fertileStart = nextPeriodStart - 18* DAY_MILLIS;

                    Long fertileEnd = fertileStart + 6 * DAY_MILLIS;
                    // The new cycle starts at the last record's perEndDay, as in fillPeriodCycles.
                    view.addCycle(lastPerTime, fertileStart, fertileEnd, nextPeriodStart, flowDays, avg_cycle_day,true,true);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the last record, and only when more than one exists. normalDuration enters
     * averageDuration as its preferredDuration.
     */
    public void recalculateLastCycle(JSONArray recordArray,JSONArray reportRecord,JSONArray saveNoteArray,int normalDuration)
    {
        int flowDays;
        if(recordArray.length() > 1)
        {
            try {
                int countDuration = averageDuration(recordArray,normalDuration);
                Log.d("countDuration","平均:"+countDuration);

                JSONObject jCycle = recordArray.getJSONObject(recordArray.length()-1);
                long periodStart = jCycle.getLong("perStartDay");
                // Without qualifying reports, the next start is periodStart plus the rounded
                // average, with the window 18 days earlier and 6 days long.
                long nextPeriodStart = periodStart + countDuration * DAY_MILLIS;
                long fertileStart = nextPeriodStart - 18 * DAY_MILLIS;
                long fertileEnd = fertileStart + 6 * DAY_MILLIS;
                // flowDays stays as stored and is also the span used to match notes below.
                flowDays = jCycle.getInt("flowDay");

                long twoCyclesEnd =nextPeriodStart+ countDuration*DAY_MILLIS;

                JSONArray peakTimes = new JSONArray();

                // Scans reports newest first, excluding index 0, and stops at the first one before
                // periodStart. It collects those with modifyStatus 3 that fall within two average cycles
                // after periodStart.
                for(int i = reportRecord.length()-1;i>0;i--)
                {
                    JSONObject jReport = reportRecord.getJSONObject(i);
                    long createTime = jReport.getLong("createTime");
                    int modifyStatus = jReport.getInt("modifyStatus");
                    if(createTime <periodStart)
                        break;
                    else
                    {
                        if(createTime > periodStart && createTime < twoCyclesEnd &&  modifyStatus == 3)
                        {
                            peakTimes.put(createTime);
                        }
                    }
                }

                if(peakTimes.length() >0) {
                    // peakTimes is newest first, so its last item is the oldest qualifying report;
                    // the next start becomes AppHelper.startOfDay of it plus 15 days. Example:
                    // that report 13 days after a midnight periodStart, with startOfDay returning
                    // that midnight, gives 28 cycle days.
                    nextPeriodStart =  AppHelper.startOfDay(peakTimes.getLong(peakTimes.length() - 1)) +  15 * DAY_MILLIS;
                    int cycleDays = (int)((nextPeriodStart-periodStart)/DAY_MILLIS);
                    // Cycle days are truncated and held to 21 to 90; 18 becomes 21 and 95 becomes
                    // 90, with nextPeriodStart moved to match.
                    if(cycleDays >= 21 && cycleDays <= 90)
                        countDuration = cycleDays;
                    else
                    {
                        if(cycleDays < 21)
                        {
                            countDuration = 21;
                            nextPeriodStart = periodStart + 21 * DAY_MILLIS;
                        }
                        else
                        {
                            countDuration = 90;
                            nextPeriodStart = periodStart + 90 * DAY_MILLIS;
                        }
                    }

                    fertileStart = nextPeriodStart-18* DAY_MILLIS;
                    // Setting the end equal to the start makes the note-based block below skip, so
                    // a report-derived record keeps a zero-length window.
                    fertileEnd = fertileStart;
                }

                if(fertileStart != fertileEnd)
                {
                    JSONArray array = new JSONArray();
                    // Collects the period value of notes dated from periodStart to flowDays days
                    // after it, inclusive, newest first, stopping at the first older note; index 0
                    // is never read.
                    for(int i = saveNoteArray.length()-1;i>0;i--)
                    {

                        JSONObject saveNoteObjetc = saveNoteArray.getJSONObject(i);
                        long date = saveNoteObjetc.getLong("date");
                        long a = saveNoteObjetc.getInt("period");
                        if(date <periodStart)
                            break;
                        if(periodStart <= date && date <= periodStart + flowDays* DAY_MILLIS)
                            array.put(a);
                    }

                    // The array is newest first, so counting from its end counts the oldest run of
                    // 1s. Example: oldest to newest flows 1, 1, 2 give flowShiftDays 2, a 2-day shift.
                    int flowShiftDays=0;
                    for(int k = array.length()-1;k>=0;k--)
                    {
                        int flow = array.getInt(k);
                        if(flow ==1)
                        {
                            flowShiftDays++;
                        }
                        else
                            break;
                    }
                    // The window is rebuilt from nextPeriodStart and moved later by flowShiftDays
                    // whole days.
                    fertileStart = nextPeriodStart - 18* DAY_MILLIS;
                    fertileEnd = fertileStart + 6* DAY_MILLIS;
                    if(flowShiftDays != 0)
                    {
                        fertileStart = fertileStart + flowShiftDays* DAY_MILLIS;
                        fertileEnd =fertileEnd + flowShiftDays* DAY_MILLIS;
                    }
                }


                // Starts true so that a failure reading the stored record still sends the update.
                boolean cycleChanged = true;
                try
                {
                    JSONObject lastCycle = recordArray.getJSONObject(recordArray.length()-1);

                    // Compares all six stored fields with the new values; only an exact match of
                    // every one skips updateCycle.
                    if(lastCycle.getLong("perStartDay") != periodStart)
                        cycleChanged = true;
                    else {
                        if(lastCycle.getLong("ferStartDay") != fertileStart)
                            cycleChanged = true;
                        else {
                            if (lastCycle.getLong("ferEndDay") != fertileEnd)
                                cycleChanged = true;
                            else {
                                if (lastCycle.getLong("perEndDay") != nextPeriodStart)
                                    cycleChanged = true;
                                else {
                                    if (lastCycle.getInt("flowDay") != flowDays)
                                        cycleChanged = true;
                                    else {
                                        if (lastCycle.getInt("Duration") != countDuration)
                                            cycleChanged = true;
                                        else
                                            cycleChanged = false;
                                    }

                                }
                            }
                        }
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(cycleChanged) {
                    // The index passed is that of the last record, the one just recomputed.
                    view.updateCycle(periodStart, fertileStart, fertileEnd, nextPeriodStart, flowDays, countDuration,recordArray.length()-1, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false when any report after the last record's perEndDay has modifyStatus 3, scanning
     * newest first, never reading index 0, and stopping at the first earlier report. A report
     * exactly at perEndDay neither stops the scan nor counts. With fewer than two cycles or
     * reports the answer is true.
     */
    public boolean noPeakReportSince(JSONArray cycles,JSONArray reports)
    {
        boolean noNewPeak = true;

        if(cycles.length() > 1 && reports.length() > 1)
        {
            try {
                JSONObject jCycle = cycles.getJSONObject(cycles.length()-1);
                long lastPerEndDay = jCycle.getLong("perEndDay");
                for(int i = reports.length()-1;i>0;i--)
                {
                    JSONObject jReport = reports.getJSONObject(i);
                    long createTime = jReport.getLong("createTime");
                    int modifyStatus = jReport.getInt("modifyStatus");

                    if (createTime < lastPerEndDay)
                        return noNewPeak;
                    else {
                        if(createTime > lastPerEndDay && modifyStatus == 3)
                            noNewPeak = false;
                    }
                }
            }catch(Exception e)
            {
                // On an exception the value found so far is returned.
                e.printStackTrace();
            }
        }
        return noNewPeak;
    }

}
