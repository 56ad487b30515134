/*
 * Schedules reminder alarms and bundles assorted utilities: file reading, version strings, dp
 * conversion, keyboard control, data reset and report sync. In resetAlarms, when an email is
 * stored, it restores the reminder list, and scheduleCycleAlarms adds records derived from the
 * latest cycle through JsonStorage.addReminderAlarm. scheduleAlarms then cancels request codes 0
 * to 8 and 99 and registers one AlarmManager alarm clock per stored record. Every alarm is a
 * broadcast to ReminderReceiver with action "LH.ALARM" and an int "type" extra. The request code
 * decides which pending alarm a new one replaces. syncReports caches pending report changes before
 * AppPrefs.clearAll wipes the preferences, then restores defaults and alarms.
 */
package com.dortalor.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.dortalor.lh.remind.ReminderReceiver;
import com.dortalor.lhkernel.camera.KernelSettings;
import com.dortalor.lhkernel.jni.LHJni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodAlarms {

    /**
     * With offset 2, the nth test record (counting from 0) gets request code n + 2. This keeps
     * test alarms after the period (0) and actual-day (1) codes; seven records take codes 2 to 8.
     */
    private static int requestCodeOffset = 2; // added to the test alarm type and its request code

    /**
     * Joins the two version strings from LHJni into the form "[ ixFv:<first>,ixCT&GV:<second> ]".
     */
    public static String getLibraryVersion() {
        String ret = "";

        ret += "[ ixFv:" + LHJni.LHGetVersion("Version", "Finger") + ",";

        ret += "ixCT&GV:" + LHJni.LHGetVersion("Version", "Value") + " ]";

        return ret;
    }


    /**
     * Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
     */
    public static int dpToPx(float dp, Context context) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        return (int) px;
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static String getAppVersion(Context context, boolean withCode) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (withCode) {
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        }
        return packageInfo.versionName;
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static String readFile(File file) {
        String content = "";
        try {
            FileInputStream stream = new FileInputStream(file);
            content = readStream(stream);
            stream.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return content;
        }
    }

    // reads all lines, each followed by a newline
    private static String readStream(InputStream stream) throws IOException {
        // No charset is given, so the platform default decodes the bytes, unlike the UTF-8 reader
        // in AppHelper's locale checks.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        reader.close();
        return builder.toString();
    }


    // ----------------------------------------------------------------------------------------------------------------
    public static void setHighAlarm(Context context) {
        long currentTime = System.currentTimeMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction ("LH.ALARM");
        intent.putExtra("type", 50);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long targetTime =currentTime +4*60*60*1000L;

        alarmManager.setAlarmClock( new AlarmManager.AlarmClockInfo(targetTime, pendingIntent), pendingIntent );

        Log.d("TESTLHToHighAlarm","Set high alarm" + AppHelper.dateTimeFull.format(new Date(targetTime)));

    }

    // camera settings string -----------------------------------------------------------------------
    public static String buildCameraInfoJson() {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("API2", KernelSettings.cameraSettings.supportText());
            jsonObj.put("FocalLen", KernelSettings.cameraSettings.focalLengthText());
            jsonObj.put("SensorWH",KernelSettings.cameraSettings.sensorSizeText());
            jsonObj.put("ViewAngleHW",KernelSettings.cameraSettings.viewAngleText());
            jsonObj.put("ISO",KernelSettings.cameraSettings.isoText());
            jsonObj.put("Exposure",KernelSettings.cameraSettings.exposureText());
            jsonObj.put("AE_FPS",KernelSettings.cameraSettings.aeFpsText());
            jsonObj.put("AE_Mode",KernelSettings.cameraSettings.aeModeText());
            jsonObj.put("AF_Mode",KernelSettings.cameraSettings.afModeText());
            jsonObj.put("AWB_Mode",KernelSettings.cameraSettings.awbModeText());
            jsonObj.put("LEN_F",KernelSettings.cameraSettings.apertureText());
            jsonObj.put("BlackPattern",KernelSettings.cameraSettings.blackLevelText());
            jsonObj.put("Format",KernelSettings.cameraSettings.formatText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void cancelHighAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        // Extras are not part of PendingIntent matching, so this intent without "type" still
        // matches setHighAlarm's (same receiver, action and request code 50).
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction ("LH.ALARM");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The existing PendingIntent is cancelled, and any alarm registered for a matching intent
        // is removed from AlarmManager as well.
        pendingIntent.cancel();
        alarmManager.cancel(PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void resetAlarms(Context context) {

        // With no stored email (the default is "") nothing is restored or scheduled.
        String currentEmail = AppPrefs.getMyInfoEmail(context, "");

        if (!currentEmail.equals("")) {
            JsonStorage.restoreReminderAlarms(context);

            // rebuild the reminder records from the latest cycle, then register them
            try {
                // Order matters: records must be added to "reminderAlarm" before scheduleAlarms
                // reads them. If scheduleCycleAlarms throws, scheduleAlarms is skipped, and the
                // exception is only logged.
                scheduleCycleAlarms(context);
                scheduleAlarms(context);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void scheduleAlarms(Context context) throws IOException, JSONException {

    	AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        if (alarmManager != null) {
            JSONArray jsonArray = JsonStorage.loadRecords("reminderAlarm");

            int testCount=0;



            // Clears every request code this method can use: 0 (period), 1 (actual day), 2 to 8
            // (up to seven test records) and 99 (auto reload). Index 9 stands for code 99, so no
            // stale alarm survives a reschedule.
            for(int index=0; index< 10; index++ ){
                Intent intent = new Intent(context, ReminderReceiver.class);
                intent.setAction ("LH.ALARM");

                if(index==9){
                    alarmManager.cancel(PendingIntent.getBroadcast(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.cancel();
                }else{
                    alarmManager.cancel(PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.cancel();
                }

            }
            Log.d("TESTLH", "First Clear all alarm");

            Log.d("TESTLH", "Set alarm start------");
            // Entry 0 is not a reminder, so records start at index 1.
            if (jsonArray.length() != 1) {
                for (int index = 1; index < jsonArray.length(); index++) {
                    // Create JsonObject from JsonString and read details...

                    JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());

                    // The type chooses both the request code and the "type" extra that
                    // ReminderReceiver gets; types other than 0, 1, 2 and 99 are ignored.
                    int type = jsonObject.getInt("type");

                    if (type == 0) {
                        // ===============================================================================
                        Intent intent = new Intent(context, ReminderReceiver.class);
                        intent.setAction("LH.ALARM");
                        intent.putExtra("type", 0);

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // A record dated 0 is logged but never scheduled.
                        if(jsonObject.getLong("date")!=0){
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(jsonObject.getLong("date"), pendingIntent), pendingIntent);
                        }
                        Log.d("TESTLH", "Set per alarm"+AppHelper.dateTimeFull.format(new Date(jsonObject.getLong("date"))));
                        // ===============================================================================

                    } else if (type == 1) {
                        // ===============================================================================
                        Intent intent = new Intent(context, ReminderReceiver.class);
                        intent.setAction ("LH.ALARM");
                        intent.putExtra("type", 1);

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        if(jsonObject.getLong("date")!=0){
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo( jsonObject.getLong("date"), pendingIntent), pendingIntent);
                        }
                        Log.d("TESTLH", "Set actual alarm"+AppHelper.dateTimeFull.format(new Date(jsonObject.getLong("date"))));
                        // ===============================================================================
                    }else if(type==2){
                        // ===============================================================================
                        Intent intent = new Intent(context, ReminderReceiver.class);
                        intent.setAction ("LH.ALARM");
                        // The extra is the title's first comma-separated field plus the offset.
                        // The title "7,day" from scheduleCycleAlarms gives 9, and "1,day" gives 3.
                        intent.putExtra("type", Integer.valueOf(jsonObject.getString("title").split(",")[0])+requestCodeOffset);

                        // The request code comes from the record's position among test records,
                        // not from its title. Each test alarm needs a distinct code, because a
                        // repeated code would yield the same PendingIntent and replace the earlier
                        // alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, testCount+requestCodeOffset, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        if(jsonObject.getLong("date")!=0){
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo( jsonObject.getLong("date"), pendingIntent), pendingIntent);
                        }
                        Log.d("TESTLH", "Set test alarm"+AppHelper.dateTimeFull.format(new Date(jsonObject.getLong("date"))));
                        // ===============================================================================
                        testCount++;
                    }else if(type==99){
                        // ===============================================================================
                        Intent intent = new Intent(context, ReminderReceiver.class);
                        intent.setAction ("LH.ALARM");
                        intent.putExtra("type", 99);

                        // Code 99 matches the one cleared at index 9 above, so only one
                        // auto-reload alarm is pending at a time.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        if(jsonObject.getLong("date")!=0) {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo( jsonObject.getLong("date"), pendingIntent), pendingIntent);
                        }
                        Log.d("TESTLH", "Set Auto Reload alarm"+AppHelper.dateTimeFull.format(new Date(jsonObject.getLong("date"))));
                        // ===============================================================================
                    }
                }
                Log.d("TESTLH", "Set alarm finish line ------ ");
            }
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    public static void hideKeyboard(Context context) {

        // The context must be an Activity, because its window supplies the token.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void toggleKeyboard(Context context) {

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard if it is hidden and hides it if it is shown.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void resetData(Context context) {
        // Preferences are cleared before the default files are restored.
        AppPrefs.clearAll(context);
        JsonStorage.restoreDefaultFiles(context);
    }


    // ----------------------------------------------------------------------------------------------------------------
    public static void syncReports(Context context) {
        // The token, the delete list, the report JSON and the update flag are all read before
        // clearAll below, which wipes them.
        String reportDeleteItem = AppPrefs.getReportDeleteItem(context, "");

        String token = AppPrefs.getAccessToken(context, "");
        String json = "";
        try {
            // If building fails, json stays "" and is still cached below when the update flag is
            // set.
            json = buildReportJson(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean reportStorageBeInsert = AppPrefs.getReportUpdateStatus(context, false);

        AppPrefs.clearAll(context);

        // cache pending report changes
        if (reportStorageBeInsert) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("accessToken", token);
                jObject.put("reportInsert", json);
                jObject.put("reportDelete", reportDeleteItem);

                // Written after clearAll, so the cache survives the wipe.
                AppPrefs.setLogoutReportCache(context, jObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Default files and the reminder list are restored before scheduleAlarms reads
        // "reminderAlarm".
        JsonStorage.restoreDefaultFiles(context);
        JsonStorage.restoreReminderAlarms(context);

        try {
            scheduleAlarms(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    private static void scheduleCycleAlarms(Context context) throws IOException, JSONException {
        JSONArray jsonArray = JsonStorage.loadRecords("periodCycle");
        // More than one entry means at least one cycle exists after entry 0.
        if (jsonArray.length() > 1) {
            // Captured once, so every comparison below uses the same instant.
            long now = System.currentTimeMillis ();

            // start with most recent cycle
            JSONObject jsonObject = new JSONObject(JsonStorage.loadRecords("periodCycle").get(JsonStorage.loadRecords("periodCycle").length() - 1).toString());

            // 2-days reminder setting
            boolean twoDayReminderOn = false;
            if (AppPrefs.getReminderSettingDurTwoDayOpen(context, true)) {
                twoDayReminderOn = true;


                // 172,800,000 ms is 2 × 86,400,000, so the reminder falls two days before
                // perEndDay at the set time. It is added only if that moment is still ahead.
                if ((jsonObject.getLong("perEndDay") - 172800000L + AppPrefs.getReminderSettingDurPerTime(context, 10 * 60 * 60 * 1000L)) > now) {
                    JsonStorage.addReminderAlarm("Your period will begin in 2 days!", "", jsonObject.getLong("perEndDay") - 172800000L + AppPrefs.getReminderSettingDurPerTime(context, 10 * 60 * 60 * 1000L), true, 0);
                }


            }

            // actual period day reminder
            boolean actualDayReminderOn = false;
            if (AppPrefs.getReminderSettingDurActualOpen(context, true)) {
                actualDayReminderOn = true;


                // Once perEndDay has passed, the reminder goes on today at the set time. If that
                // time has gone by, it goes on tomorrow: at 15:00 with a 10:00 setting, it lands
                // at 10:00 the next day.
                if (now > jsonObject.getLong("perEndDay")) {
                    if (AppHelper.startOfDay(now) + AppPrefs.getReminderSettingDurActualTime(context, 10 * 60 * 60 * 1000L) <= now) {
                        JsonStorage.addReminderAlarm("To record actual period day!", "", AppHelper.startOfDay(now) + AppPrefs.getReminderSettingDurActualTime(context, 10 * 60 * 60 * 1000L) + 86400000L, true, 1);
                    } else {
                        JsonStorage.addReminderAlarm("To record actual period day!", "", AppHelper.startOfDay(now) + AppPrefs.getReminderSettingDurActualTime(context, 10 * 60 * 60 * 1000L), true, 1);
                    }
                } else {
                    // While perEndDay is still ahead, the reminder sits on perEndDay plus the set
                    // time.
                    JsonStorage.addReminderAlarm("To record actual period day!", "", jsonObject.getLong("perEndDay") + AppPrefs.getReminderSettingDurActualTime(context, 10 * 60 * 60 * 1000L), true, 1);
                }
            }

            // seven daily analysis reminders
            boolean analysisReminderOn = false;
            if (AppPrefs.getReminderSettingAnalOpen(context, true)) {
                analysisReminderOn = true;

                for (int index = 0; index < 7; index++) {
                    // One reminder per day for seven days from ferStartDay, with titles counting
                    // down from "7,day" to "1,day". The first branch needs the slot to be ahead
                    // and ferStartDay to differ from ferEndDay.
                    if (jsonObject.getLong("ferStartDay") + 86400000L*index + AppPrefs.getReminderSettingAnalRepeatTime(context, 10 * 60 * 60 * 1000L) > now &&
                    		jsonObject.getLong("ferStartDay")!= jsonObject.getLong("ferEndDay")) {
                    	
                    		// Index 2 with a 10:00 setting gives ferStartDay + 2 × 86,400,000 +
                    		// 36,000,000.
                    		JsonStorage.addReminderAlarm((7 - index) + ",day", "",  jsonObject.getLong("ferStartDay")  + 86400000L*index + AppPrefs.getReminderSettingAnalRepeatTime(context, 10 * 60 * 60 * 1000L), true, 2);
                            
                    } else {
                        // otherwise shift the reminder by the cycle duration
                    	if(jsonObject.getLong("ferStartDay")  + ((index+jsonObject.getLong("Duration")) * 86400000L) + AppPrefs.getReminderSettingAnalRepeatTime(context, 10 * 60 * 60 * 1000L)>now){
                    		// The fallback slot is Duration days later: with Duration 28 and index
                    		// 3, it is ferStartDay + 31 days + the set time, added only if still
                    		// ahead.
                    		JsonStorage.addReminderAlarm((7-index)+",day", "", jsonObject.getLong("ferStartDay")  + ((index+jsonObject.getLong("Duration")) * 86400000L) + AppPrefs.getReminderSettingAnalRepeatTime(context, 10 * 60 * 60 * 1000L), true, 2);
                    	}
                    }
                }
            }

            // auto reload alarm, registered when any reminder is enabled
            if(twoDayReminderOn || actualDayReminderOn || analysisReminderOn){
                // Each flag is true only when its own preference is on. The reload lands on
                // perEndDay, or Duration days after it once perEndDay has passed.
                long endDay = jsonObject.getLong("perEndDay");

                if((now-endDay)>0){
                    JsonStorage.addReminderAlarm("AutoReload", "", endDay + jsonObject.getLong("Duration") * 86400000L , true, 99);
                }else{
                    JsonStorage.addReminderAlarm("AutoReload", "", endDay , true, 99);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    private static String buildReportJson(Context context) throws IOException, JSONException {
        JSONArray returnArray = new JSONArray();
        JSONArray jsonArray = JsonStorage.loadRecords("report");
        for (int index = 1; index < jsonArray.length(); index++) {
            JSONObject jsonObject = new JSONObject(jsonArray.getString(index));

            JSONObject jsonObjectCopyOfReport = new JSONObject();

            // A nonzero last-update time (in seconds) limits the list to reports created after it.
            // When it is 0, every report is included.
            if (!(AppPrefs.getReportUpdateDataTime(context, 0L) == 0L)) {
                if (jsonObject.getLong("createTime") / 1000L > AppPrefs.getReportUpdateDataTime(context, 0L)) {
                    // Integer division truncates: createTime 12,345,678 ms becomes "12345". A
                    // missing key throws JSONException, which reaches syncReports.
                    jsonObjectCopyOfReport.put("createTime", String.valueOf(jsonObject.getLong("createTime") / 1000));
                    jsonObjectCopyOfReport.put("testCount", jsonObject.getString("testCount"));
                    jsonObjectCopyOfReport.put("realStatus", jsonObject.getString("result"));
                    jsonObjectCopyOfReport.put("modifyStatus", jsonObject.getString("modifyStatus"));
                    jsonObjectCopyOfReport.put("firstHighCheck", jsonObject.getString("firstHighCheck"));
                    jsonObjectCopyOfReport.put("firstHighTime", jsonObject.getString("firstHighTime"));
                    jsonObjectCopyOfReport.put("firstPeakCheck", jsonObject.getString("firstPeakCheck"));
                    jsonObjectCopyOfReport.put("firstPeakTime", jsonObject.getString("firstPeakTime"));
                    jsonObjectCopyOfReport.put("gRatio", jsonObject.getString("gRatio"));
                    jsonObjectCopyOfReport.put("osVer", jsonObject.getString("osVer"));
                    jsonObjectCopyOfReport.put("appVer", jsonObject.getString("appVer"));
                    jsonObjectCopyOfReport.put("device", jsonObject.getString("device"));
                    jsonObjectCopyOfReport.put("isShow", true);
                    returnArray.put(jsonObjectCopyOfReport);
                }
            } else {
                jsonObjectCopyOfReport.put("createTime", String.valueOf(jsonObject.getLong("createTime") / 1000));
                jsonObjectCopyOfReport.put("testCount", jsonObject.getString("testCount"));
                jsonObjectCopyOfReport.put("realStatus", jsonObject.getString("result"));
                jsonObjectCopyOfReport.put("modifyStatus", jsonObject.getString("modifyStatus"));
                jsonObjectCopyOfReport.put("firstHighCheck", jsonObject.getString("firstHighCheck"));
                jsonObjectCopyOfReport.put("firstHighTime", jsonObject.getString("firstHighTime"));
                jsonObjectCopyOfReport.put("firstPeakCheck", jsonObject.getString("firstPeakCheck"));
                jsonObjectCopyOfReport.put("firstPeakTime", jsonObject.getString("firstPeakTime"));
                jsonObjectCopyOfReport.put("gRatio", jsonObject.getString("gRatio"));
                jsonObjectCopyOfReport.put("osVer", jsonObject.getString("osVer"));
                jsonObjectCopyOfReport.put("appVer", jsonObject.getString("appVer"));
                jsonObjectCopyOfReport.put("device", jsonObject.getString("device"));
                jsonObjectCopyOfReport.put("isShow", true);
                returnArray.put(jsonObjectCopyOfReport);
            }
        }

        return returnArray.toString();

    }

}
