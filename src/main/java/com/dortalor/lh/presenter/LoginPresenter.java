/*
 * Checks login and new-password input, reporting success through the LoginStepListener callbacks
 * and each failure through showHint with a string from the TextProvider. saveUserInfo restores an
 * account payload: it parses the UserInfo array twice, first writing profile and cycle settings
 * into AppPrefs, then rebuilding calendar cycles, test reports and date notes into JsonStorage.
 * The second pass reads the cycle duration stored by the first, so the order of the passes
 * matters.
 */
package com.dortalor.lh.presenter;

import com.dortalor.lh.R;
import com.dortalor.lh.guide.login.LoginStepListener;
import com.dortalor.lh.text.TextProvider;
import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.util.JsonStorage;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter {

    private LoginStepListener view;

    private TextProvider resources;

    public LoginPresenter(final LoginStepListener view,
                          final TextProvider resources){
        this.view = view;
        this.resources = resources;
    }

    /**
     * onEmailValid runs only for an address that is both non-empty and valid. Any other input shows the
     * email format hint.
     */
    public void checkEmail(String account){
        if(AppHelper.isValidEmail(account) && !account.equals("")){
            view.onEmailValid();
        }else{
            view.showHint(true,resources.getString(
                    R.string.email_format_error_hint));
        }
    }

    /**
     * Email format is checked first, then only that the password is non-empty; no length rule
     * applies here, unlike checkPasswordConfirm.
     */
    public void checkLogin(String account,String password){
        if(AppHelper.isValidEmail(account)){
            if(!password.equals("")){
                view.onLoginInputValid();
            }else{
                view.showHint(true,resources.getString(R.string.account_or_passwd_error_hint));
            }
        }else{
            view.showHint(true,resources.getString(R.string.email_format_error_hint));
        }
    }

    /**
     * Returns false when the payload has no UserInfo key or a JSONException arises, in which case
     * values written before the failure stay written. userData is turned into JSON through its
     * toString output each time it is read.
     */
    public boolean saveUserInfo(Object userData){
        try
        {
            if(! new JSONObject(userData.toString()).has("UserInfo"))
            {
                return false;
            }
            JSONArray jsonArray = new JSONArray(new JSONObject(userData.toString()).getString("UserInfo"));
            for(int i=0;i<jsonArray.length();i++)
            {
                // Each array item is reparsed from its string form before its keys are walked.
                JSONObject userConf = new JSONObject(jsonArray.get(i).toString());
                Iterator keys = userConf.keys();
                while (keys.hasNext()) {
                    String key = (String)keys.next();

                    // Keys not listed here, including those handled in the second pass, are
                    // ignored.
                    switch(key)
                    {
                        case "age":
                            if(userConf.has("age")){
                                try{
                                    // A value that getInt cannot read stores 1 instead.
                                    int age = userConf.getInt("age");
                                    AppPrefs.setMyInfoAge(resources.getContext(), age);
                                }catch(Exception e){
                                    AppPrefs.setMyInfoAge(resources.getContext(), 1);
                                }
                            }
                            break;
                        case "weight":
                            if(userConf.has("weight")){
                                try{
                                    // weight is read as a string and parsed, so a number or
                                    // numeric text works; anything else stores 0.
                                    float weight = Float.valueOf(userConf.getString("weight"));
                                    AppPrefs.setMyInfoKg(resources.getContext(), weight);
                                }catch(Exception e){
                                    AppPrefs.setMyInfoKg(resources.getContext(), 0);
                                }
                            }
                            break;
                        case "height":
                            if(userConf.has("height")){
                                try{
                                    // Same parsing as weight; failure stores 0.
                                    float ht = Float.valueOf(userConf.getString("height"));
                                    AppPrefs.setMyInfoCm(resources.getContext(), ht);
                                }catch(Exception e){
                                    AppPrefs.setMyInfoCm(resources.getContext(), 0);
                                }
                            }
                            break;
                        case "ttc":
                            if(userConf.has("ttc"))
                            {
                                try{
                                    // An unreadable ttc stores 0.
                                    int ttc = userConf.getInt("ttc");
                                    AppPrefs.setMyInfoTtc(resources.getContext(), ttc);
                                }catch(Exception e){
                                    AppPrefs.setMyInfoTtc(resources.getContext(), 0);
                                }
                            }
                            break;
                        case "avg_period_day":
                            if(userConf.has("avg_period_day"))
                            {
                                try{
                                    // Stored as the flow day setting, falling back to 5.
                                    int avg_period_day = userConf.getInt("avg_period_day");
                                    AppPrefs.setMyCycleFlowDay(resources.getContext(), avg_period_day);
                                }catch(Exception e){
                                    AppPrefs.setMyCycleFlowDay(resources.getContext(), 5);
                                }
                            }
                            break;
                        case "avg_cycle_day":
                            if(userConf.has("avg_cycle_day"))
                            {
                                try{
                                    // Stored as the cycle duration that the calendar pass reads,
                                    // falling back to 28.
                                    int avg_cycle_day = userConf.getInt("avg_cycle_day");
                                    AppPrefs.setMyCycleCycleDuration(resources.getContext(), avg_cycle_day);
                                }catch(Exception e){
                                    AppPrefs.setMyCycleCycleDuration(resources.getContext(), 28);
                                }
                            }
                            break;
                        case "avg_cycle_day_max":
                            if(userConf.has("avg_cycle_day_max"))
                            {
                                try{
                                    int avg_cycle_day_max = userConf.getInt("avg_cycle_day_max");
                                    // The max and min settings both fall back to 0.
                                    AppPrefs.setMyCycleCycleDurationMax(resources.getContext(), avg_cycle_day_max);
                                }catch(Exception e){
                                    AppPrefs.setMyCycleCycleDurationMax(resources.getContext(), 0);
                                }
                            }
                            break;
                        case "avg_cycle_day_min":
                            if(userConf.has("avg_cycle_day_min"))
                            {
                                try{
                                    int avg_cycle_day_min = userConf.getInt("avg_cycle_day_min");
                                    AppPrefs.setMyCycleCycleDurationMin(resources.getContext(), avg_cycle_day_min);
                                }catch(Exception e){
                                    AppPrefs.setMyCycleCycleDurationMin(resources.getContext(), 0);
                                }
                            }
                            break;
                    }


                }

            }


            // Second pass over the same array, run after every setting above is stored.
            JSONArray jsonArray2 = new JSONArray(new JSONObject(userData.toString()).getString("UserInfo"));
            for(int i=0;i<jsonArray2.length();i++)
            {
                JSONObject userConf = new JSONObject(jsonArray2.get(i).toString());
                Iterator keys = userConf.keys();
                while (keys.hasNext()) {
                    String key = (String)keys.next();

                    switch(key)
                    {

                        case "calendar":
                            if(userConf.has("calendar"))
                            {
                                // An empty calendar string adds nothing, yet the update status
                                // below is still cleared.
                                if(AppHelper.isNotEmpty(userConf.getString("calendar")))
                                {
                                    // The calendar field holds a JSON array encoded as a string,
                                    // parsed here.
                                    JSONArray entries = new JSONArray(userConf.getString("calendar"));
                                    for(int k =0;k<entries.length();k++)
                                    {
                                        JSONObject jsonObject = entries.getJSONObject(k);
                                        Long periodStart;
                                        Long fertileStart;
                                        Long fertileEnd;
                                        Long nextPeriodStart;
                                        int flowDays;
                                        int  avg_cycle;
                                        // Every entry except the last takes its cycle length from
                                        // the next entry's start, so the length is the gap between
                                        // consecutive start_date values.
                                        if(k != entries.length()-1)
                                        {
                                            // start_date and end_date are in seconds; starts
                                            // become ms by multiplying by 1000.
                                            periodStart = jsonObject.getLong("start_date") *1000l;
                                            nextPeriodStart = entries.getJSONObject(k + 1).getLong("start_date")*1000l;
                                            // Inclusive day count from seconds: an end 4 days
                                            // after the start gives 5, the same day gives 1.
                                            flowDays = (int) ((jsonObject.getLong("end_date") - jsonObject.getLong("start_date")) / (24 * 60 * 60)) + 1;
                                            // Example: starts 28 days apart give avg_cycle 28.
                                            avg_cycle = (int) ((nextPeriodStart - periodStart) / (24L * 60L * 60L * 1000L));
                                            fertileStart = nextPeriodStart - 18 * 24 * 60 * 60 * 1000l;
                                            fertileEnd = fertileStart + 6 * 24 * 60 * 60 * 1000l;
                                        }

                                        else
                                        {
                                            // A stored duration of 0 is replaced by 28 before the
                                            // last entry projects its next start from it.
                                            if(AppPrefs.getMyCycleCycleDuration(resources.getContext(), 28) == 0)
                                                AppPrefs.setMyCycleCycleDuration(resources.getContext(), 28);
                                            periodStart = jsonObject.getLong("start_date") *1000l;
                                            // For the last entry the next start is periodStart
                                            // plus the stored duration, e.g. 28 days, and
                                            // avg_cycle is that same duration.
                                            nextPeriodStart = periodStart + AppPrefs.getMyCycleCycleDuration(resources.getContext(), 28)*24L*60*60*1000l;
                                            flowDays = (int) ((jsonObject.getLong("end_date") - jsonObject.getLong("start_date")) / (24 * 60 * 60)) + 1;
                                            avg_cycle = AppPrefs.getMyCycleCycleDuration(resources.getContext(), 28);
                                            fertileStart = nextPeriodStart - 18 * 24 * 60 * 60 * 1000l;
                                            fertileEnd = fertileStart + 6 * 24 * 60 * 60 * 1000l;

                                            // Only the last entry's start is saved as the last
                                            // period date.
                                            AppPrefs.setMyCycleLastPeriodDate(resources.getContext(), periodStart);
                                        }
                                        // Each entry, in array order, is handed to
                                        // addCycleAndTrimPrevious with the false flag.
                                        JsonStorage.addCycleAndTrimPrevious(periodStart, fertileStart, fertileEnd, nextPeriodStart, flowDays, avg_cycle, resources.getContext(), false);
                                    }
                                }
                                AppPrefs.setCalendarUpdateStatus(resources.getContext(),false);
                            }
                            break;

                        case "report_data":
                            if(userConf.has("report_data"))
                            {
                                if(AppHelper.isNotEmpty(userConf.getString("report_data")))
                                {
                                    // report_data is likewise a string holding a JSON array; its
                                    // entries are rebuilt under the local field names.
                                    JSONArray entries = new JSONArray(userConf.getString("report_data"));

                                    JSONArray mArray = new JSONArray();
                                    for (int k = 0; k < entries.length(); k ++ )
                                    {
                                        JSONObject jobject = entries.getJSONObject(k);
                                        JSONObject jRecord = new JSONObject();
                                        // Server seconds become ms; real_value maps to result and
                                        // smart_value to modifyStatus, the field CycleCalculator
                                        // tests against 3.
                                        jRecord.put("createTime", jobject.getLong("create_utc_time") * 1000l);
                                        jRecord.put("testCount", jobject.getInt("testCount"));
                                        jRecord.put("result", jobject.getInt("real_value"));
                                        jRecord.put("modifyStatus", jobject.getInt("smart_value"));
                                        // These string fields are required; a missing one throws
                                        // JSONException and saveUserInfo returns false.
                                        jRecord.put("firstHighCheck", jobject.getString("firstHighCheck"));
                                        jRecord.put("firstHighTime", jobject.getString("firstHighTime"));
                                        jRecord.put("firstPeakCheck", jobject.getString("firstPeakCheck"));
                                        jRecord.put("firstPeakTime", jobject.getString("firstPeakTime"));
                                        jRecord.put("gRatio", jobject.getString("gRatio"));

                                        // When osVer is present appVer and device must be too;
                                        // when absent all three are stored as 0.
                                        if(jobject.has("osVer")) {
                                            jRecord.put("osVer", jobject.getString("osVer"));
                                            jRecord.put("appVer", jobject.getString("appVer"));
                                            jRecord.put("device", jobject.getString("device"));
                                        }else{
                                            jRecord.put("osVer", 0);
                                            jRecord.put("appVer", 0);
                                            jRecord.put("device", 0);
                                        }

                                        mArray.put(jRecord);
                                    }

                                    // All mapped reports are handed over in one call, in payload
                                    // order.
                                    JsonStorage.restoreResults(mArray, resources.getContext());
                                }
                                // Cleared even when report_data is empty.
                                AppPrefs.setReportUpdateStatus(resources.getContext(),false);
                            }
                            break;


                        case "calendar_notes_data":
                            if(userConf.has("calendar_notes_data"))
                            {
                                if(AppHelper.isNotEmpty(userConf.getString("calendar_notes_data"))) {
                                    // Notes are rebuilt into new objects and restored together
                                    // with one restoreDateNotes call.
                                    JSONArray entries = new JSONArray(userConf.getString("calendar_notes_data"));
                                    JSONArray mArray = new JSONArray();
                                    JSONObject object;
                                    for (int k = 0; k < entries.length(); k++) {
                                        object = new JSONObject();
                                        // period_flow becomes period, which CycleCalculator counts
                                        // as 1 when shifting the window.
                                        object.put("period", entries.getJSONObject(k).getInt("period_flow"));

                                        // Only 1 maps to true; any other integer maps to false.
                                        if (entries.getJSONObject(k).getInt("intercourse") == 1)
                                            object.put("intercourse", true);
                                        else
                                            object.put("intercourse", false);
                                        object.put("note", entries.getJSONObject(k).getString("notes"));
                                        // notes_time is a numeric string in seconds; a non-numeric
                                        // one raises NumberFormatException, which the
                                        // JSONException handler here does not catch.
                                        object.put("date", Long.valueOf(entries.getJSONObject(k).getString("notes_time")) * 1000l);
                                        object.put("mood", entries.getJSONObject(k).getString("mood"));
                                        object.put("bbt", entries.getJSONObject(k).getString("bbt"));
                                        mArray.put(object);
                                    }
                                    JsonStorage.restoreDateNotes(mArray, resources.getContext());
                                    // Unlike the calendar and report flags, this one is set only
                                    // when notes were restored.
                                    AppPrefs.setDateNoteEverUpdate(resources.getContext(), true);
                                }
                            }
                            break;
                    }

                }

            }
            // Reached only when both passes ran without a JSONException.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();


        }

        return  false;
    }

    /**
     * Length 6 to 20 inclusive is checked before the match, so a 5-character password shows the
     * limit hint whatever the confirmation is.
     */
    public void checkPasswordConfirm(String password,String passwordConfirm){
        if(password.length() >= 6 && password.length() <= 20){
            if(password.equals(passwordConfirm)){
                view.onNewPasswordValid();
            }else{
                view.showHint(true,resources.getString(
                        R.string.confirm_passwd_error_hint));
            }
        }else{
            view.showHint(true,resources.getString(R.string.passwd_limit_hint));
        }
    }

}
