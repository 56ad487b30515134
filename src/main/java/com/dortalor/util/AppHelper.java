/*
 * Static helpers shared by the app: shared date formatters, millisecond date arithmetic, device
 * and locale details, connectivity checks, text sharing and JSON checks. initDeviceInfo must run
 * before getRequestInfo, the device getters or isDefaultTempUnitC return anything but their
 * initial values. It asks PeriodAlarms for the version string and reads a unit table from the
 * assets to choose Celsius and metric. getCurrentYearMonth reads three stored record lists through
 * JsonStorage and returns the year and month of the earliest first entry, falling back to the
 * current month. The formatter fields are single shared SimpleDateFormat instances used by every
 * caller.
 */
package com.dortalor.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {

    // Celcius or Fahrenheit
    private static Boolean celsius = true;
    /**
     * Set by initDeviceInfo from isMetricLocale; it stays true until that call.
     */
    private static Boolean metric = true;
    
    /**
     * Formatters without a locale argument use the device's default locale for month, weekday and
     * AM/PM text.
     */
    public static SimpleDateFormat dateMonthDay = new SimpleDateFormat("MM/dd");
    public static SimpleDateFormat ampmTime12 = new SimpleDateFormat("a hh:mm");
    /**
     * Unlike chineseAmpmTime below, this pattern starts with a space, so its output does too.
     */
    public static SimpleDateFormat chineseTime12 = new SimpleDateFormat(" a hh:mm", Locale.CHINA);
    /**
     * "kk" counts hours 1 to 24, so 13:05 prints as "13:05 PM" and midnight as "24:00 AM".
     */
    public static SimpleDateFormat time24Ampm = new SimpleDateFormat("kk:mm a");
    public static SimpleDateFormat chineseAmpmTime = new SimpleDateFormat("a hh:mm", Locale.CHINA);
    public static SimpleDateFormat time24 = new SimpleDateFormat("kk:mm");
    public static SimpleDateFormat dateTimeFull = new SimpleDateFormat("dd/MM/yyyy, a hh:mm");
    /**
     * "HH" counts hours 0 to 23, so midnight gives "00", unlike the "kk" patterns above.
     */
    public static SimpleDateFormat hour24 = new SimpleDateFormat("HH");
    public static SimpleDateFormat monthDayYear = new SimpleDateFormat("MMM/dd/yyyy");
    public static SimpleDateFormat weekdayDate = new SimpleDateFormat("yyyy/MMMM/d/EEEE");
    public static SimpleDateFormat dayOfMonth = new SimpleDateFormat("d");
    public static SimpleDateFormat dayTwoDigit = new SimpleDateFormat("dd");
    public static SimpleDateFormat monthYear = new SimpleDateFormat("MMM yyyy");
    /**
     * startOfDay round-trips through this pattern, and getCurrentYearMonth splits its output on
     * '-'.
     */
    public static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat longDate = new SimpleDateFormat("dd MMM (E), yyyy");
    public static SimpleDateFormat yearOnly = new SimpleDateFormat("yyyy");
    public static SimpleDateFormat monthNumber = new SimpleDateFormat("M");

    /**
     * Plain holder read and written only through setPageMode and getPageMode; no value is given a
     * meaning here.
     */
    private static int pageMode;
    private static String versionName = "1.6.0";
    
    private static String osVersion;
    private static String deviceModel;
    private static String platform;
    private static String language;
    private static String appVersion;
    
    private static long endTime = 0, startTime = 0;
    
    /**
     * The context is not used, and the time is always formatted in the China locale's short style,
     * whatever the device locale.
     */
    public static String formatTime (Context context, Date d) {
    	return DateFormat.getTimeInstance (DateFormat.SHORT, Locale.CHINA).format (d);
    }

    /**
     * Same as formatTime, but with the China locale's medium date style.
     */
    public static String formatDate (Context context, Date d) {
    	return DateFormat.getDateInstance (DateFormat.MEDIUM, Locale.CHINA).format (d);
    }
    
    /**
     * Returns true unconditionally.
     */
    public static boolean canRecord() {
        return true;

    }

    
    /**
     * Returns true unconditionally.
     */
    public static boolean canExport() {
        return true;

    }

    /** The locale's temperature unit, set by initDeviceInfo. */
    public static boolean isDefaultTempUnitC() {
        return celsius;
    }

    /** False for null, "" and the JSON text "null". */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty() && !str.equals("null");
    }

    /** Client side of a request: local time in seconds, time zone and app version. */
    public static String getRequestInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("client_time", System.currentTimeMillis() / 1000);
            info.put("time_zone", java.util.TimeZone.getDefault().getID());
            // appVersion is null until initDeviceInfo runs, and org.json's put removes a key given
            // a null value, so "app_version" is then missing from the output.
            info.put("app_version", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
    
    /**
     * Months are counted as 30-day blocks: 360 × 86,400,000 = 31,104,000,000 ms. Month lengths and
     * daylight-saving shifts are ignored, unlike addDays.
     */
    public static long minus12Months(long time) {
        return time - 86400000L * 360;
    }

    public static long minus3Months(long time) {
        return time - 86400000L * 90;
    }

    /**
     * 30 × 86,400,000 = 2,592,000,000 ms.
     */
    public static long minus1Months(long time) {
        return time - 86400000L * 30;
    }

    public static long minus6Months(long time) {
        return time - 86400000L * 180;
    }
    
    public static long minusWeek(long time) {

        // 7 × 86,400,000 = 604,800,000 ms.
        long weekTargetTime = 86400000L * 7;

        return time - weekTargetTime;

    }

    /**
     * Returns local midnight of the given instant in the default time zone, or 0 if the parse
     * fails. A null argument fails when it is unboxed.
     */
    public static long startOfDay(Long time) {
        long returnTime = 0;
        // Formatting to "yyyy-MM-dd" drops the time of day, and parsing that back gives the first
        // millisecond of the same local day.
        String day = isoDate.format(new Date(time));
        try {
            returnTime = isoDate.parse(day).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnTime;
    }

    /**
     * Moves a time by whole calendar days in the default time zone.
     */
    public static long addDays(long time, int days) {
        // Calendar.add keeps the wall-clock time across daylight-saving changes, so one added day
        // may be 23 or 25 hours. A negative count moves backwards.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }


    /**
     * Puts four AppPrefs entries back to empty, false or 0.
     */
    public static void resetPrefs(Context context) {
    	
        AppPrefs.setBoardUpdateInfo(context, "");
        AppPrefs.setDeviceSupportBoardJson(context, "");
        AppPrefs.setDeviceSupport(context, false);
        AppPrefs.setDeviceDensityDpi(context, 0);
    }

    public static void setPageMode(int mode) {
        pageMode = mode;
    }

    public static int getPageMode() {
        return pageMode;
    }

    /**
     * Call once before the getters below and before getRequestInfo. The version comes out like
     * "1.2(12)" for version name 1.2 and version code 12.
     */
    public static void initDeviceInfo(Context context) {
    	
        osVersion = "Android_" + Build.VERSION.RELEASE;
        deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        platform = "android";
        language = Locale.getDefault().getLanguage();
        appVersion = PeriodAlarms.getAppVersion(context, true);
        // Both locale checks open and parse the same asset separately. Each defaults to true when
        // the file can't be read or no entry matches.
        celsius = isCelsiusLocale (context);
        metric  = isMetricLocale (context);
    }
    
    public static String getOsVersion() {
        return osVersion;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getAppVersion () {
        return appVersion;
    }

    public static String getPlatform() {
        return platform;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
    
    public static void setEndTime(long endTime) {
        AppHelper.endTime = endTime;
    }

    /**
     * Converts the pixel width to dp and truncates: 1080 px at density 2.625 gives 411.43,
     * returned as 411.
     */
    public static int getScreenWidthDp (Context context) {
    	
    	float px = context.getResources().getDisplayMetrics().widthPixels;
    	float density = context.getResources().getDisplayMetrics().density; 
    	return (int) (px / density);
    }

    /**
     * Counts a network that is still connecting as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    
    /**
     * Looks only at the Wi-Fi network and requires it to be fully connected, which is stricter
     * than isNetworkAvailable.
     */
    public static boolean isWifiConnected (Context context) {
    	
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time.
     */
    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(intent, "Shearing Option"));
    }
    
    public static boolean isValidEmail (String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array. Any other text
     * gives false.
     */
    public static boolean isJson (String str) {
    	
    	try {
    		new JSONObject (str);
    	}
    	catch (JSONException jse1) {
    		try {
    			new JSONArray (str);
    		}
    		catch (JSONException jse2) {
    			return false;
    		}
    	}
    	
    	return true;
    }

    /**
     * Builds a key of lowercased language, '_', uppercased country (for example "en" and "us" give
     * "en_US"). It then scans the asset's array for entries whose "ID" contains that key.
     */
    private static boolean isCelsiusLocale (Context context) {
        boolean celsius = true;

        // With an empty language the key becomes just "_" plus the country, such as "_US".
        String language =  (Locale.getDefault().getLanguage().toLowerCase().equals(""))?"":(Locale.getDefault().getLanguage().toLowerCase());
        language+="_";
        language+=Locale.getDefault().getCountry().toUpperCase();
        StringBuilder temp = new StringBuilder();
        try {
            InputStream input = context.getAssets().open("pixo/support_setting/unit.json");
            // The lines are joined without separators before parsing, which JSON allows since line
            // breaks are only whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                temp.append(nextLine);
            }
            reader.close();
            JSONArray jsonArray = new JSONArray(temp.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                // This is a substring match, so an ID such as "en_US_POSIX" also matches "en_US".
                if (jsonArray.getJSONObject(i).getString("ID").contains(language)) {
                    // The first matching entry whose unit isn't exactly "Celsius" decides false
                    // and stops the scan. Matching entries that say "Celsius" let the scan
                    // continue. A missing key throws JSONException, which is caught below and
                    // leaves true.
                    if (!jsonArray.getJSONObject(i).getString("TemperatureUnit").equals("Celsius")) {
                        celsius = false;
                        break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return celsius;
    }

    /**
     * Same lookup as isCelsiusLocale, but the key field is "UsesMetricSystem", and any matching
     * value other than "1" gives false.
     */
    private static boolean isMetricLocale(Context context) {
        boolean metroUnit = true;

        String language = (Locale.getDefault().getLanguage().toLowerCase().equals("")) ? "" : (Locale.getDefault().getLanguage().toLowerCase());
        language += "_";
        language += Locale.getDefault().getCountry().toUpperCase();
        StringBuilder temp = new StringBuilder();
        try {
            InputStream input = context.getAssets().open("pixo/support_setting/unit.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                temp.append(nextLine);
            }
            reader.close();
            JSONArray jsonArray = new JSONArray(temp.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getString("ID").contains(language)) {
                    if (!jsonArray.getJSONObject(i).getString("UsesMetricSystem").equals("1")) {
                        metroUnit = false;
                        break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return metroUnit;
    }

    public static long getElapsedTime () {
    	return endTime - startTime;
    }

    /**
     * Returns {year, month} with the month from 1 to 12. Each list's entry 0 is skipped, and entry
     * 1 is used as its first record.
     */
    public static int[] getCurrentYearMonth(){
        boolean nullKind=false;
        int year=0,month=0;
        JSONArray cycleStorage=null,reportStorage=null,noteStorage=null;


        // ---------------------------------------------------------------------------------------------
        try {

            reportStorage=JsonStorage.loadRecords("report");
            noteStorage=JsonStorage.loadRecords("dataNote");
            cycleStorage = JsonStorage.loadRecords("periodCycle");
        } catch (Exception e) {
            e.printStackTrace();
            nullKind=true;
        }
        // ---------------------------------------------------------------------------------------------
        if (!nullKind) {
            try {
                long minDate=0;
                long cycleDate=0;
                long reportTime=0;
                long noteTime=0;

                // A list needs at least two entries to contribute; otherwise its time stays 0 and
                // is ignored by the minimum below.
                if(cycleStorage.length()>1){
                    JSONObject cycleObject = new JSONObject(cycleStorage.get(1).toString());
                    cycleDate = cycleObject.getLong("perStartDay");
                }


                if(reportStorage.length()>1){
                    JSONObject reportObject=new JSONObject(reportStorage.get(1).toString());
                    reportTime=reportObject.getLong("createTime");
                }

                if(noteStorage.length()>1){
                    JSONObject noteObject=new JSONObject(noteStorage.get(1).toString());
                    noteTime=noteObject.getLong("date");
                }


                // The cycle start is the base. The report time and then the note time replace it
                // when they are nonzero and either smaller or the base is still zero.
                minDate=cycleDate;
                if((minDate==0 || minDate>reportTime) && reportTime!=0){
                    minDate=reportTime;
                }

                if((minDate==0 || minDate>noteTime) && noteTime!=0){
                    minDate=noteTime;
                }

                // When all three times are 0, the lines below still format the epoch, but the
                // fallback block then overwrites the year and month with today's.
                if(minDate==0){
                    nullKind=true;
                }

                // Splitting "yyyy-MM-dd" on '-' gives [year, month, day]; Integer.valueOf drops
                // the leading zero, so "07" becomes 7.
                year=Integer.valueOf(AppHelper.isoDate.format(new Date(minDate)).split("-")[0]);
                month=Integer.valueOf(AppHelper.isoDate.format(new Date(minDate)).split("-")[1]);

            } catch (JSONException e) {
                e.printStackTrace();
                nullKind=true;
            }
        }

        // ----------------------------------------------------------------------------------------------
        if(nullKind){
            year=Integer.valueOf(AppHelper.isoDate.format(new Date(System.currentTimeMillis())).split("-")[0]);
            month=Integer.valueOf(AppHelper.isoDate.format(new Date(System.currentTimeMillis())).split("-")[1]);
        }

        return new int[]{year,month};
    }


    /**
     * Picks which report key holds the result: "modifyStatus" when getLhValueSmartOpen is on (its
     * default is true), otherwise "result".
     */
    public static String getResultField (Context context) {

    	if (AppPrefs.getLhValueSmartOpen (context, true)) {
    		return "modifyStatus";
    	}
    	else {
    		return "result";
    	}
    }

}
