/*
 * Stores app settings and cached values as typed key-value pairs in one private SharedPreferences
 * file named after the app package. Each setter and getter ties a fixed string key to one type and
 * delegates to a private writeX or readX helper. Each helper opens the shared prefs field on first
 * use from whatever Context it is given. Getters return the caller's default when a key has never
 * been written, and clearAll wipes the whole file at once.
 */
package com.dortalor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    /**
     * Shared by every helper and filled once by initPrefs. The first call that finds it null
     * supplies the Context, and later Contexts only matter if it is null again.
     */
    private static SharedPreferences prefs;

    /**
     * Each setter and its getter must use the identical key string. Renaming a key in only one of
     * them, or in both, leaves values stored under the old name unreachable.
     */
    public static void setTutorialMainAgain(Context mContext, boolean value){
        writeBoolean(mContext, "Tutorial_Main_Again", value);
    }
    /**
     * defValue comes back only when the key is absent from the file, not when it holds false.
     */
    public static boolean getTutorialMainAgain(Context mContext, boolean defValue){
        return readBoolean(mContext, "Tutorial_Main_Again",  defValue);
    }

    public static void setTutorialCalendarAgain(Context mContext, boolean value){
        writeBoolean(mContext, "Tutorial_Calendar_Again", value);
    }
    public static boolean getTutorialCalendarAgain(Context mContext, boolean defValue){
        return readBoolean(mContext, "Tutorial_Calendar_Again",  defValue);
    }
    public static void setTutorialProcessAgain(Context mContext, boolean value){
        writeBoolean(mContext, "Tutorial_Process_Again", value);
    }
    public static boolean getTutorialProcessAgain(Context mContext, boolean defValue){
        return readBoolean(mContext, "Tutorial_Process_Again",  defValue);
    }


    /**
     * Each boolean flag has its own key, so changing one never alters another.
     */
    public static void setDateNoteEverUpdate(Context mContext, boolean value){
        writeBoolean(mContext, "Date_Note_Ever_Update", value);
    }
    public static boolean getDateNoteEverUpdate(Context mContext, boolean defValue){
        return readBoolean(mContext, "Date_Note_Ever_Update",  defValue);
    }

    public static void setStatementIsConfirm(Context mContext, boolean value){
        writeBoolean(mContext, "Statement_Is_Confirm", value);
    }
    public static boolean getStatementIsConfirm(Context mContext, boolean defValue){
        return readBoolean(mContext, "Statement_Is_Confirm",  defValue);
    }
    public static void setHighAddCycleHint(Context mContext, boolean value){
        writeBoolean(mContext, "High_Add_Cycle_Hint", value);
    }
    public static boolean getHighAddCycleHint(Context mContext, boolean defValue){
        return readBoolean(mContext, "High_Add_Cycle_Hint",  defValue);
    }

    /**
     * A key must be read with the same type it was written with. SharedPreferences throws
     * ClassCastException if, for example, getFloat finds an int stored under that key.
     */
    private static float readFloat(Context c, String key, float defVal){
        if(prefs==null)
            initPrefs(c);
        return prefs.getFloat(key, defVal);
    }

    /**
     * The int and long keys in this class are separate, so a value written with writeLong cannot
     * be read back through readInt.
     */
    private static int readInt(Context c, String key, int defVal){
        if(prefs==null)
            initPrefs(c);
        return prefs.getInt(key, defVal);
    }
    private static long readLong(Context c, String key, long defVal){
        if(prefs==null)
            initPrefs(c);
        return prefs.getLong(key, defVal);
    }

    /**
     * Returns defVal unchanged, including a null default, when the key is missing.
     */
    private static String readString(Context c, String key, String defVal){
        if(prefs==null)
            initPrefs(c);
        return prefs.getString(key, defVal);
    }

    /**
     * Removes every key in the file, login tokens and unit flags included, not only one feature's
     * entries. apply updates the in-memory map at once and writes to disk in the background.
     */
    public static void clearAll(Context c){
        if(prefs==null)
            initPrefs(c);
        // edit needs a non-null prefs, which is why every helper repeats the lazy init guard
        // before using it.
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.clear();
        mEditor.apply();
    }

    public static void setMyInfoCm(Context c, float value){
        writeFloat(c, "My_Info_CM", value);
    }
    /**
     * Package-private, like its getter, so only classes in com.dortalor.util can change the stored
     * version.
     */
    static void setJsonVersion(Context c, int value){
        writeInt(c, "Json_Version", value);
    }
    /**
     * Stores the long exactly as the caller passes it; no unit or time-zone conversion happens
     * here.
     */
    public static void setMyCycleLastPeriodDate(Context c, long value){
        writeLong(c, "MyCycle_Last_Period_Date", value);
    }
    public static void setMyInfoEmail(Context c, String value){
        writeString(c, "My_Info_EMAIL", value);
    }
    public static void setReminderSettingDurTwoDayOpen(Context c, boolean value){
        writeBoolean(c, "Reminder_Setting_Dur_Two_Day_Open", value);
    }

    private static boolean readBoolean(Context c, String key, boolean defVal){
        if(prefs==null)
            initPrefs(c);
        return prefs.getBoolean(key, defVal);
    }

    public static float getMyInfoCm(Context c, float defVal){
        return readFloat(c, "My_Info_CM", defVal);
    }
    static int getJsonVersion(Context c, int defVal){
        return readInt(c, "Json_Version", defVal);
    }
    public static long getMyCycleLastPeriodDate(Context c, long defVal){
        return readLong(c, "MyCycle_Last_Period_Date", defVal);
    }
    public static String getMyInfoEmail(Context c, String defVal){
        return readString(c, "My_Info_EMAIL", defVal);
    }
    /**
     * The file name is the package name and the mode is MODE_PRIVATE, so every helper in this
     * class reads and writes that one file.
     */
    private static void initPrefs(Context c){
        prefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }
    /**
     * The new value is visible to reads through the same prefs object as soon as apply returns,
     * even before the disk write finishes.
     */
    private static void writeFloat(Context c, String key, float value){
        if(prefs==null)
            initPrefs(c);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putFloat(key, value);
        mEditor.apply();
    }
    private static void writeInt(Context c, String key, int value){
        if(prefs==null)
            initPrefs(c);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putInt(key, value);
        mEditor.apply();
    }
    private static void writeLong(Context c, String key, long value){
        if(prefs==null)
            initPrefs(c);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putLong(key, value);
        mEditor.apply();
    }
    /**
     * SharedPreferences treats putString with a null value as a remove, so the matching getter
     * then returns its default again.
     */
    private static void writeString(Context c, String key, String value){
        if(prefs==null)
            initPrefs(c);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(key, value);
        mEditor.apply();
    }
    private static void writeBoolean(Context c, String key, boolean value){
        if(prefs==null)
            initPrefs(c);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putBoolean(key, value);
        mEditor.apply();
    }
    /**
     * Together with the Dur_Actual, Anal and per-time entries below, this key pairs a boolean
     * switch with a long value stored separately. Nothing here keeps the two consistent.
     */
    public static boolean getReminderSettingDurTwoDayOpen(Context c, boolean defVal){
        return readBoolean(c, "Reminder_Setting_Dur_Two_Day_Open", defVal);
    }


    public static void setMyInfoKg(Context c, float value){
        writeFloat(c, "My_Info_KG", value);
    }
    public static void setMyInfoAge(Context c, int value){
        writeInt(c, "My_Info_Age", value);
    }
    public static void setReminderSettingDurPerTime(Context c, long value){
        writeLong(c, "Reminder_Setting_Dur_Per_Time", value);
    }
    /**
     * The access and refresh tokens are independent keys, and writing one never clears the other.
     */
    public static void setAccessToken(Context c, String value){
        writeString(c, "Access_Token", value);
    }
    public static void setReminderSettingDurActualOpen(Context c, boolean value){
        writeBoolean(c, "Reminder_Setting_Dur_Actual_Open", value);
    }


    public static float getMyInfoKg(Context c, float defVal){
        return readFloat(c, "My_Info_KG", defVal);
    }
    public static int getMyInfoAge(Context c, int defVal){
        return readInt(c, "My_Info_Age", defVal);
    }
    public static long getReminderSettingDurPerTime(Context c, long defVal){
        return readLong(c, "Reminder_Setting_Dur_Per_Time", defVal);
    }
    public static String getAccessToken(Context c, String defVal){
        return readString(c, "Access_Token", defVal);
    }
    public static boolean getReminderSettingDurActualOpen(Context c, boolean defVal){
        return readBoolean(c, "Reminder_Setting_Dur_Actual_Open", defVal);
    }


    public static void setMyInfoTtc(Context c, int value){
        writeInt(c, "My_Info_TTC", value);
    }
    public static void setReminderSettingDurActualTime(Context c, long value){
        writeLong(c, "Reminder_Setting_Dur_Actual_Time", value);
    }
    public static void setRefreshToken(Context c, String value){
        writeString(c, "Refresh_Token", value);
    }
    public static void setReminderSettingAnalOpen(Context c, boolean value){
        writeBoolean(c, "Reminder_Setting_Anal_Open", value);
    }

    public static int getMyInfoTtc(Context c, int defVal){
        return readInt(c, "My_Info_TTC", defVal);
    }
    public static long getReminderSettingDurActualTime(Context c, long defVal){
        return readLong(c, "Reminder_Setting_Dur_Actual_Time", defVal);
    }
    public static void setReportDeleteItem(Context c, String value){
        writeString(c, "Report_Delete_Item", value);
    }
    public static boolean getReminderSettingAnalOpen(Context c, boolean defVal){
        return readBoolean(c, "Reminder_Setting_Anal_Open", defVal);
    }


    public static String getReportDeleteItem(Context c, String defVal){
        return readString(c, "Report_Delete_Item", defVal);
    }
    public static void setMyCycleFlowDay(Context c, int value){
        writeInt(c, "MyCycle_Flow_Day", value);
    }
    public static void setReminderSettingAnalRepeatTime(Context c, long value){
        writeLong(c, "Reminder_Setting_Anal_Repeat_Time", value);
    }
    /**
     * The stored key is spelled "LHValue_Smart_Open", which differs from the method name, so
     * existing data depends on this exact string.
     */
    public static void setLhValueSmartOpen(Context c, boolean value){
        writeBoolean(c, "LHValue_Smart_Open", value);
    }

    public static int getMyCycleFlowDay(Context c, int defVal){
        return readInt(c, "MyCycle_Flow_Day", defVal);
    }
    public static long getReminderSettingAnalRepeatTime(Context c, long defVal){
        return readLong(c, "Reminder_Setting_Anal_Repeat_Time", defVal);
    }
    public static void setLogoutReportCache(Context c, String value){
        writeString(c, "Logout_Report_Cache", value);
    }
    public static boolean getLhValueSmartOpen(Context c, boolean defVal){
        return readBoolean(c, "LHValue_Smart_Open", defVal);
    }


    public static String getLogoutReportCache(Context c, String defVal){
        return readString(c, "Logout_Report_Cache", defVal);
    }
    public static void setUserBasicLoginStatus(Context c, boolean value){
        writeBoolean(c, "User_Basic_Login_Status", value);
    }
    public static void setMyCycleCycleDuration(Context c, int value){
        writeInt(c, "MyCycle_Cycle_Duration", value);
    }
    public static void setReportUpdateDataTime(Context c, long value){
        writeLong(c, "Report_Update_Data_Time", value);
    }
    /**
     * The string is stored as given; any JSON content is neither parsed nor validated here.
     */
    public static void setDeviceSupportBoardJson(Context c, String value){
        writeString(c, "Device_Support_Board_Json", value);
    }

    public static boolean getUserBasicLoginStatus(Context c, boolean defVal){
        return readBoolean(c, "User_Basic_Login_Status", defVal);
    }
    public static int getMyCycleCycleDuration(Context c, int defVal){
        return readInt(c, "MyCycle_Cycle_Duration", defVal);
    }
    public static long getReportUpdateDataTime(Context c, long defVal){
        return readLong(c, "Report_Update_Data_Time", defVal);
    }
    public static String getDeviceSupportBoardJson(Context c, String defVal){
        return readString(c, "Device_Support_Board_Json", defVal);
    }
    public static void setDeviceDensityDpi(Context c, int value){
        writeInt(c, "Device_Density_DPI", value);
    }
    public static void setRecheckStatement(Context c, long value){
        writeLong(c, "Recheck_Statement", value);
    }

    public static void setUserInfoUpdateStatus(Context c, boolean value){
        writeBoolean(c, "User_Info_Update_Status", value);
    }

    public static int getDeviceDensityDpi(Context c, int defVal){
        return readInt(c, "Device_Density_DPI", defVal);
    }
    public static long getRecheckStatement(Context c, long defVal){
        return readLong(c, "Recheck_Statement", defVal);
    }
    public static void setBoardUpdateInfo(Context c, String value){
        writeString(c, "Board_Update_Info", value);
    }

    public static boolean getUserInfoUpdateStatus(Context c, boolean defVal){
        return readBoolean(c, "User_Info_Update_Status", defVal);
    }

    public static String getBoardUpdateInfo(Context c, String defVal){
        return readString(c, "Board_Update_Info", defVal);
    }
    public static void setStatementNeedToEcho(Context c, int value){
        writeInt(c, "Statement_Need_To_Echo", value);
    }
    public static void setCalendarUpdateStatus(Context c, boolean value){
        writeBoolean(c, "Calendar_Update_Status", value);
    }
    /**
     * Keys are case-sensitive, so the capital Z in "Device_TimeZone" must be kept for earlier
     * values to be found.
     */
    public static void setDeviceTimezone(Context c, String value){
        writeString(c, "Device_TimeZone", value);
    }

    public static int getStatementNeedToEcho(Context c, int defVal){
        return readInt(c, "Statement_Need_To_Echo", defVal);
    }
    public static boolean getCalendarUpdateStatus(Context c, boolean defVal){
        return readBoolean(c, "Calendar_Update_Status", defVal);
    }
    public static String getDeviceTimezone(Context c, String defVal){
        return readString(c, "Device_TimeZone", defVal);
    }
    /**
     * The Max and Min durations are separate int keys. Nothing here checks them against each other
     * or against MyCycle_Cycle_Duration.
     */
    public static void setMyCycleCycleDurationMax(Context c, int value){
        writeInt(c, "MyCycle_Cycle_Duration_Max", value);
    }
    public static void setReportUpdateStatus(Context c, boolean value){
        writeBoolean(c, "Report_Update_Status", value);
    }

    public static int getMyCycleCycleDurationMax(Context c, int defVal){
        return readInt(c, "MyCycle_Cycle_Duration_Max", defVal);
    }
    public static void setDateNoteUpdateStr(Context c, String value){
        writeString(c, "Date_Note_Update_Str", value);
    }
    public static boolean getReportUpdateStatus(Context c, boolean defVal){
        return readBoolean(c, "Report_Update_Status", defVal);
    }
    /**
     * The getter and setter for the Min key are far apart in the file, so both must change
     * together if the key string is edited.
     */
    public static int getMyCycleCycleDurationMin(Context c, int defVal){
        return readInt(c, "MyCycle_Cycle_Duration_Min", defVal);
    }
    public static String getDateNoteUpdateStr(Context c, String defVal){
        return readString(c, "Date_Note_Update_Str", defVal);
    }
    public static void setDeviceSupport(Context c, boolean value){
        writeBoolean(c, "Device_Support", value);
    }
    public static void setMyCycleCycleDurationMin(Context c, int value){
        writeInt(c, "MyCycle_Cycle_Duration_Min", value);
    }
    public static void setCycleFix(Context c, String value){
        writeString(c, "Cycle_Fix", value);
    }

    public static boolean getDeviceSupport(Context c, boolean defVal){
        return readBoolean(c, "Device_Support", defVal);
    }
    public static String getCycleFix(Context c, String defVal){
        return readString(c, "Cycle_Fix", defVal);
    }
    public static void setErrorNeedToUpdate(Context c, boolean value){
        writeBoolean(c, "Error_Need_To_Update", value);
    }
    public static void setWxNickname(Context c, String value){
        writeString(c, "WX_Nickname", value);
    }

    public static boolean getErrorNeedToUpdate(Context c, boolean defVal){
        return readBoolean(c, "Error_Need_To_Update", defVal);
    }
    public static String getWxNickname(Context c, String defVal){
        return readString(c, "WX_Nickname", defVal);
    }
    /**
     * These unit flags are plain booleans, and the caller's default decides which unit applies
     * before the first write.
     */
    public static void setTempUnitC(Context c, boolean value){
        writeBoolean(c, "Temp_Unit_C", value);
    }

    public static boolean getTempUnitC(Context c, boolean defVal){
        return readBoolean(c, "Temp_Unit_C", defVal);
    }
    public static void setCmUnitCache(Context c, boolean value){
        writeBoolean(c, "CM_Unit_Cache", value);
    }

    public static boolean getCmUnitCache(Context c, boolean defVal){
        return readBoolean(c, "CM_Unit_Cache", defVal);
    }
    public static void setKgUnitCache(Context c, boolean value){
        writeBoolean(c, "KG_Unit_Cache", value);
    }

    public static boolean getKgUnitCache(Context c, boolean defVal){
        return readBoolean(c, "KG_Unit_Cache", defVal);
    }




}
