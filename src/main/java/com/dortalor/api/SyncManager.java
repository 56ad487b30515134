/*
 * Keeps local health data in step with the server. uploadPending sends each category whose dirty
 * preference is set (user info, period calendar, test reports with deletions, date notes) through
 * RequestDispatcher, and each category has its own Handler that receives the result code. A
 * per-category flag is set just before sending and cleared first thing in that Handler, so
 * repeated calls skip a category still awaiting its reply. Success clears the category's dirty
 * state, and codes -5, -6 and -7 open one relogin dialog. updateCalendar rebuilds period cycles
 * from stored records, and syncTermsStatus chooses between showing the terms screen, confirming
 * acceptance and rechecking the statement version.
 */
package com.dortalor.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dortalor.lh.R;
import com.dortalor.lh.guide.wx.WXGuideActivity;
import com.dortalor.lh.policy.CheckTermsActivity;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;
import com.dortalor.util.PeriodAlarms;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

    private Context context;
    /**
     * Used only to finish the current screen when the user confirms the relogin dialog.
     */
    private Activity activity;
    private RequestDispatcher api;

    /**
     * Each of these flags is true from its send until the matching handler runs, and only that
     * handler clears it.
     */
    private boolean userUpdating = false;
    private boolean calendarUploading = false;
    private boolean reportUploading = false;
    private boolean dateNoteUploading = false;
    /**
     * Set when the relogin dialog opens and never reset here, so at most one relogin dialog
     * appears per instance.
     */
    private boolean reloginDialogShown = false;
    /**
     * Also stops syncTermsStatus from opening the terms screen while a version check is
     * outstanding.
     */
    private boolean statementChecking = false;

    public SyncManager(Activity activity, Context context, RequestDispatcher api) {
        this.activity = activity;
        this.context = context;
        this.api = api;
    }

    /**
     * Turns server period entries (start_date and end_date in seconds) into cycle records in
     * milliseconds, appends them to the default cycles, then sorts and saves the result. Each
     * entry's cycle ends where the next entry starts, so the array must be in ascending start
     * order for durations to come out positive.
     */
    private void saveCalendarEntries(JSONArray data, Context context) throws IOException, JSONException {
        JSONArray calendarRecords = JsonStorage.loadDefaultPeriodCycles(context);
        JSONArray sortedData = data;
        JSONObject calendarRecord;
        for (int i = 0; i < sortedData.length(); i++) {
            JSONObject record = sortedData.getJSONObject(i);
            Log.d("LHCALENDARTIME", record.get("start_date").toString());
            Log.d("LHCALENDARTIME", record.get("end_date").toString());
            int flowDays;
            int cycleDays;
            long perStartDay;
            Long perEndDay;
            // Every entry except the last has a known next start. The last one has no successor,
            // so its cycle length comes from the stored preference instead.
            if(i != sortedData.length()-1)
            {
                perStartDay = record.getLong("start_date") * 1000;
                perEndDay = sortedData.getJSONObject(i+1).getLong("start_date") * 1000;
                // The end date is inclusive: a start of 0 and an end of 345600 seconds (4 days)
                // give flowDays 5. A next start 28 days later gives cycleDays 28.
                flowDays = (int)((record.getLong("end_date") - record.getLong("start_date")) / (3600 * 24))+1;
                cycleDays = (int)((perEndDay - perStartDay) / (1000 * 3600 * 24));
            }
            else
            {
                // A stored duration of 0 is replaced by 28 before use, so the fallback end below
                // is never equal to the start.
                if(AppPrefs.getMyCycleCycleDuration(context, 28) == 0)
                    AppPrefs.setMyCycleCycleDuration(context, 28);
                perStartDay = record.getLong("start_date") * 1000;
                // With a 28-day duration the end is start + 28 × 86,400,000 ms; the 24L keeps this
                // product in long.
                perEndDay = perStartDay + (AppPrefs.getMyCycleCycleDuration(context, 28) * 24L * 3600 * 1000);
                flowDays = (int)((record.getLong("end_date") - record.getLong("start_date")) / (3600 * 24))+1;
                cycleDays = AppPrefs.getMyCycleCycleDuration(context, 28);
            }
            // Fertile window: starts 18 days before the next period and lasts 6 days
            Long ferStartDay = perEndDay - 18*24*3600*1000;
            // Both day counts here are multiplied in int before widening. 18 days is 1,555,200,000
            // ms and still fits, but any count above 24 days would overflow.
            Long ferEndDay = ferStartDay + 6*24*3600*1000;
            calendarRecord = new JSONObject();
            calendarRecord.put("perStartDay", perStartDay);
            calendarRecord.put("ferStartDay", ferStartDay);
            calendarRecord.put("ferEndDay", ferEndDay);
            calendarRecord.put("perEndDay", perEndDay);
            calendarRecord.put("flowDay", flowDays);
            calendarRecord.put("Duration", cycleDays);
            // New records are added to the loaded default cycles rather than replacing them; the
            // sort afterwards restores start order.
            calendarRecords.put(calendarRecord);
        }
        JsonStorage.sortByKey(calendarRecords, "perStartDay");
        Log.d("LHCALENDAR", calendarRecords.toString());
        JsonStorage.savePeriodCycles(calendarRecords);
    }

    /**
     * Converts stored cycles back to the server's seconds format, where end_date is the last
     * bleeding day derived from flowDay rather than the stored perEndDay.
     */
    private String buildCalendarJson(Context context) throws IOException, JSONException{
        JSONArray calendarArray = new JSONArray();
        JSONArray calendarRecords = JsonStorage.loadRecords("periodCycle");
        // Index 0 is never sent. It serves only as the previous record for the duplicate check,
        // which is why uploadPending needs more than one record.
        for(int i = 1; i < calendarRecords.length(); i++)
        {
            JSONObject calendarRecord = calendarRecords.getJSONObject(i);
            JSONObject recordJSO = new JSONObject();
            long startDay = Long.valueOf(calendarRecord.get("perStartDay").toString())/1000;
            // For a flowDay of 5, end_date is start + 4 × 86400 seconds, the inverse of the +1 in
            // saveCalendarEntries.
            long endDay = Long.valueOf(calendarRecord.get("perStartDay").toString())/1000 + (Long.valueOf(calendarRecord.get("flowDay").toString()) -1) * 86400;
            recordJSO.put("start_date", startDay);
            recordJSO.put("end_date", endDay);
            // Skips a record whose start second equals the one before it, which drops duplicates
            // only when they sit next to each other after sorting.
            if(startDay != calendarRecords.getJSONObject(i-1).getLong("perStartDay")/1000)
                calendarArray.put(recordJSO);
        }
        Log.d("LHCALENDAR", calendarArray.toString());
        return calendarArray.toString();
    }

    /**
     * Collects test reports created after the last server-acknowledged time, or every report when
     * no time is stored yet. Index 0 of the stored list is skipped.
     */
    private String buildReportJson() throws IOException, JSONException
    {
        JSONArray requestArray = new JSONArray();
        JSONArray reportRecords = JsonStorage.loadRecords("report");
        for(int i = 1; i < reportRecords.length(); i++) {
            JSONObject oldJson = new JSONObject(reportRecords.getString(i));
            JSONObject reportJson = new JSONObject();
            // Comparison is in seconds: with a stored time of 1000, a createTime of 1,000,500 ms
            // becomes 1000 and is not sent, while 1,001,000 ms becomes 1001 and is.
            if(AppPrefs.getReportUpdateDataTime(context, 0L) == 0 || (oldJson.getLong("createTime")/1000 > AppPrefs.getReportUpdateDataTime(context, 0L)))
            {
                reportJson.put("createTime", String.valueOf(oldJson.getLong("createTime") / 1000));
                reportJson.put("testCount", oldJson.getString("testCount"));
                // The local "result" field is sent under the server name realStatus. Every other
                // field keeps its own name.
                reportJson.put("realStatus", oldJson.getString("result"));
                reportJson.put("modifyStatus", oldJson.getString("modifyStatus"));
                reportJson.put("firstHighCheck", oldJson.getString("firstHighCheck"));
                reportJson.put("firstHighTime", oldJson.getString("firstHighTime"));
                reportJson.put("firstPeakCheck", oldJson.getString("firstPeakCheck"));
                reportJson.put("firstPeakTime", oldJson.getString("firstPeakTime"));
                reportJson.put("gRatio", oldJson.getString("gRatio"));
                reportJson.put("osVer", oldJson.getString("osVer"));
                reportJson.put("appVer", oldJson.getString("appVer"));
                reportJson.put("device", oldJson.getString("device"));
                reportJson.put("isShow", true);
                requestArray.put(reportJson);
            }
        }
        return requestArray.toString();
    }

    /**
     * Returns the pending deletions stored in preferences, or an empty array when none are stored.
     * A stored value that is not a JSON array throws JSONException.
     */
    private String buildRecordsJson() throws JSONException
    {
        JSONArray testRecords = new JSONArray();
        if(!AppPrefs.getReportDeleteItem(context, "").equals("")) {
            testRecords = new JSONArray(AppPrefs.getReportDeleteItem(context, ""));
        }
        return testRecords.toString();
    }

    /**
     * After the first successful full upload only the queued changes are sent. Before that, every
     * stored note with a nonzero date is sent.
     */
    private String buildDateNoteJson() throws IOException, JSONException
    {
        JSONArray requestArray = new JSONArray();
        if (AppPrefs.getDateNoteEverUpdate(context, false)) {
            if (AppHelper.isNotEmpty(AppPrefs.getDateNoteUpdateStr(context, ""))) {
                requestArray = new JSONArray(AppPrefs.getDateNoteUpdateStr(context, ""));
            }
        } else {
            JSONArray dataRecords = JsonStorage.loadRecords("dataNote");
            for(int k = 0; k < dataRecords.length(); k++)
            {
                JSONObject reportJson = new JSONObject();
                // Notes with a date of 0 are left out. The date is converted from milliseconds to
                // the seconds used in notes_time.
                if(dataRecords.getJSONObject(k).getLong("date") != 0) {
                    reportJson.put("bbt", dataRecords.getJSONObject(k).getString("bbt"));
                    reportJson.put("mood", dataRecords.getJSONObject(k).getString("mood"));
                    reportJson.put("period_flow", dataRecords.getJSONObject(k).getString("period"));
                    reportJson.put("notes", dataRecords.getJSONObject(k).getString("note"));
                    reportJson.put("intercourse", dataRecords.getJSONObject(k).getBoolean("intercourse"));
                    reportJson.put("notes_time", dataRecords.getJSONObject(k).getLong("date") / 1000);
                    requestArray.put(reportJson);
                }
            }
        }
        return requestArray.toString();
    }

    /**
     * Builds a dialog that cannot be cancelled and whose only way out is confirm: it syncs
     * reports, opens the WeChat guide screen and finishes the current activity.
     */
    private void showReloginDialog() {
        // Set before the dialog shows, so every handler's check sees it even if several failing
        // replies arrive in a row.
        reloginDialogShown = true;
        Dialog dialog = new Dialog(this.context);
        dialog.setContentView(R.layout.custom_ask_logout_dialog);
        dialog.setCancelable(false);
        TextView logoutText = (TextView) dialog.findViewById(R.id.custom_ask_logout_dialog_text_confirm);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.custom_ask_logout_dialog_text_confirm:
                        PeriodAlarms.syncReports(context);
                        Intent i = new Intent();
                        i.setClass(context, WXGuideActivity.class);
                        context.startActivity(i);
                        activity.finish();
                };
            }
        });
        dialog.show();
    }

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs SyncManager. That thread must have one, such as the main thread, and all handlers
     * run their code there.
     */
    private Handler userUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            userUpdating = false;
            switch(msg.what) {
                case 0:
                    // Clearing the dirty flag keeps the next uploadPending from resending
                    // unchanged user info.
                    AppPrefs.setUserInfoUpdateStatus(context, false);
                    Log.d("LH_API_STATUS", "user update success!");
                    break;
                // These three codes are the ones treated as needing a fresh login. Any other
                // nonzero code is only logged, and the data stays dirty to be retried later.
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                    break;
                default:
                    Log.d("LH_API_STATUS", String.valueOf(msg.what));
            }
        }
    };

    private Handler calendarHandler = new Handler() {
        public void handleMessage(Message msg) {
            calendarUploading = false;
            switch(msg.what) {
                case 0:
                    AppPrefs.setCalendarUpdateStatus(context, false);
                    Log.d("LH_API_STATUS", "calendar success!");
                    break;
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                default:
                    Log.d("LH_API_STATUS_Calendar", String.valueOf(msg.what));
            }
        }
    };

    private Handler reportHandler = new Handler() {
        public void handleMessage(Message msg) {
            reportUploading = false;
            switch(msg.what) {
                case 0:
                    try {
                        // The success reply arrives as text in msg.obj and must contain
                        // testReport_update_time.
                        JSONObject reply = new JSONObject(msg.obj.toString());
                        AppPrefs.setReportUpdateStatus(context, false);
                        // This server time becomes the cutoff that buildReportJson compares
                        // against. If the field is missing, the update status is already cleared
                        // but the cutoff and deletion list stay as they were.
                        AppPrefs.setReportUpdateDataTime(context, reply.getLong("testReport_update_time"));
                        // Emptying the deletion list here means buildRecordsJson sends an empty
                        // array next time.
                        AppPrefs.setReportDeleteItem(context, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("LH_API_STATUS", "Report success!");
                    break;
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                default:
                    Log.d("LH_API_STATUS", String.valueOf(msg.what));
            }
        }
    };

    private Handler dateNoteHandler = new Handler() {
        public void handleMessage(Message msg) {
            dateNoteUploading = false;
            switch(msg.what) {
                case 0:
                    // Empties the queue of pending note changes. Nothing shown here sets the
                    // ever-updated flag, which decides whether buildDateNoteJson sends a full or
                    // partial upload.
                    AppPrefs.setDateNoteUpdateStr(context, "");
                    Log.d("LH_API_STATUS", "date note upload success!");
                    break;
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                default:
                    Log.d("LH_API_STATUS_DATENOTE", String.valueOf(msg.what));
            }
        }
    };

    private Handler statementCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
            statementChecking = false;
            switch(msg.what) {
                case 0:
                    try {
                        JSONObject reply = new JSONObject(msg.obj.toString());
                        int result = reply.getInt("statement_status");
                        // A nonzero status opens the terms screen with that status. Zero records
                        // the check time, which starts the 24-hour wait in syncTermsStatus.
                        if(result != 0) {
                            Intent i = new Intent();
                            i.setClass(context, CheckTermsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("status", result);
                            i.putExtras(bundle);
                            context.startActivity(i);
                        } else {
                            AppPrefs.setRecheckStatement(context, System.currentTimeMillis());
                        }
                        // Stored in both cases, so a nonzero status makes the next syncTermsStatus
                        // reopen the terms screen without a network call.
                        AppPrefs.setStatementNeedToEcho(context, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("LH_API_STATUS", "check statement success!");
                    break;
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                default:
                    Log.d("LH_API_STATUS", String.valueOf(msg.what));
            }
        }
    };

    /**
     * Has no in-flight flag, so each syncTermsStatus call made while acceptance is still
     * unconfirmed sends another request.
     */
    private Handler statementUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    AppPrefs.setStatementIsConfirm(context, false);
                    Log.d("LH_API_STATUS", "statement update success!");
                    break;
                case -5: case -6: case -7:
                    if(!reloginDialogShown) showReloginDialog();
                    Log.d("LH_API_STATUS", "need to relogin");
                default:
                    Log.d("LH_API_STATUS", String.valueOf(msg.what));
            }
        }
    };

    /**
     * Checks three branches in order and takes only the first that matches: reopen a pending terms
     * screen, send a pending acceptance, or recheck the statement version.
     */
    public void syncTermsStatus(){
        // A pending status is acted on only when an email is stored and no check is in flight, and
        // it needs no network.
        if(AppPrefs.getStatementNeedToEcho(context, 0) != 0 && !AppPrefs.getMyInfoEmail(context, "").equals("") && !statementChecking) {
            Intent i = new Intent();
            i.setClass(context, CheckTermsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("status", AppPrefs.getStatementNeedToEcho(context, 0));
            i.putExtras(bundle);
            context.startActivity(i);
        } else if (AppHelper.isNetworkAvailable(context) && AppPrefs.getStatementIsConfirm(context, false)) {
            api.sendStatementAccepted(context, statementUpdateHandler, AppPrefs.getAccessToken(context, ""));
        } else if(AppHelper.isNetworkAvailable(context) && !AppPrefs.getMyInfoEmail(context, "").equals("") && !statementChecking && (AppPrefs.getRecheckStatement(context, 0L) + 24*3600*1000 < System.currentTimeMillis())) {
            statementChecking = true;
            api.sendCheckStatementVersion(context, statementCheckHandler, AppPrefs.getAccessToken(context, ""));
        }
    }

    /**
     * Rebuilds cycles from stored records, leaving out duplicates and periods starting in the
     * future. The rebuilt set is saved only when its JSON text differs from the cached copy. Any
     * exception is logged and ignored.
     */
    public void updateCalendar(Context context){
        JSONArray calendarArray = new JSONArray();
        try {
            JSONArray calendarRecords = JsonStorage.loadRecords("periodCycle");
            for(int i = 1; i < calendarRecords.length(); i++)
            {
                JSONObject calendarRecord = calendarRecords.getJSONObject(i);
                JSONObject recordJSO = new JSONObject();
                long startDay = Long.valueOf(calendarRecord.get("perStartDay").toString())/1000;
                long endDay = Long.valueOf(calendarRecord.get("perStartDay").toString())/1000 + (Long.valueOf(calendarRecord.get("flowDay").toString()) -1) * 86400;
                recordJSO.put("start_date", startDay);
                recordJSO.put("end_date", endDay);
                // Unlike buildCalendarJson, this also drops periods whose start is not earlier
                // than the current second.
                if(startDay != calendarRecords.getJSONObject(i-1).getLong("perStartDay")/1000 && startDay<System.currentTimeMillis()/1000)
                    calendarArray.put(recordJSO);
            }
            // The cached string is updated before saving, so if saveCalendarEntries then fails,
            // the same data is not retried until it changes.
            if(!AppPrefs.getCycleFix(context, "").equals(calendarArray.toString())) {
                AppPrefs.setCycleFix(context, calendarArray.toString());
                saveCalendarEntries(calendarArray, context);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without network access or a stored email. Each category is tried in its own try
     * block, so a failure in one does not stop the others.
     */
    public void uploadPending() {
        if(AppHelper.isNetworkAvailable(context) && !AppPrefs.getMyInfoEmail(context, "").equals("")) {
            if(AppPrefs.getUserInfoUpdateStatus(context, false) && !userUpdating) {
                userUpdating = true;
                api.sendUserInfo(context, userUpdateHandler, AppPrefs.getAccessToken(context, ""));
            }

            try {
                // More than one record is needed because index 0 is never sent.
                if(AppPrefs.getCalendarUpdateStatus(context, false) && !calendarUploading && JsonStorage.loadRecords("periodCycle").length() > 1) {
                    String calendarBody = buildCalendarJson(context);
                    // The flag is set only after the body builds, so a build exception leaves it
                    // false and the next call retries.
                    calendarUploading = true;
                    api.sendCalendar(context, calendarHandler, AppPrefs.getAccessToken(context, ""), calendarBody);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                if(AppPrefs.getReportUpdateStatus(context, false) && !reportUploading) {
                    String reportBody = buildReportJson();
                    String recordsBody = buildRecordsJson();
                    reportUploading = true;
                    api.sendTestReports(context, reportHandler, AppPrefs.getAccessToken(context, ""), reportBody, recordsBody);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try{
                // Sends when queued note changes exist or notes have never been uploaded. Either
                // way, no note upload may already be in flight.
                if((!AppPrefs.getDateNoteUpdateStr(context, "").equals("") && !dateNoteUploading) || (!AppPrefs.getDateNoteEverUpdate(context, false) && !dateNoteUploading)) {
                    // Empty notes are removed before the body is built so they are not sent.
                    JsonStorage.removeEmptyDateNotes();
                    String dateNoteBody = buildDateNoteJson();
                    dateNoteUploading = true;
                    api.sendCalendarNotes(context, dateNoteHandler, AppPrefs.getAccessToken(context, ""), dateNoteBody);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }


            // Error reports go only on Wi-Fi and only when flagged. Pending photos go on every
            // call made while on Wi-Fi.
            if(AppPrefs.getErrorNeedToUpdate(context, false) && AppHelper.isWifiConnected(context)) {
                api.uploadErrorReports(context);
            }
            if(AppHelper.isWifiConnected(context)) {
                api.uploadPendingPhotos(context);
            }
        }
    }
}
