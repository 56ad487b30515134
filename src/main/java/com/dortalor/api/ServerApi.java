package com.dortalor.api;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.dortalor.lhkernel.utils.HttpFormClient;
import com.dortalor.util.AppPrefs;

/**
 * Calls of the account and sync server. Each one posts a form to "<base><method>.php" (the fields,
 * then timestamp and checksum, as DeviceLogApi does) and answers through msg: what = the reply's
 * "status" (-4 when there is no reply), obj = the raw reply (at least "").
 */
public class ServerApi
{
    private static final String DEFAULT_URL = "http://127.0.0.1:8081/CVS_api/LH/";

    /**
     * The server base, ending in "/": system property "lh.api.base", else the local server.
     */
    public static String getLhApiUrl()
    {
        String url = System.getProperty("lh.api.base", DEFAULT_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * fields are name/value pairs; null values are sent as "".
     */
    private static List<NameValuePair> form(String... fields)
    {
        List<NameValuePair> params = new LinkedList<>();
        for (int i = 0; i + 1 < fields.length; i += 2)
            params.add(new BasicNameValuePair(fields[i], fields[i + 1] == null ? "" : fields[i + 1]));
        return params;
    }

    private static void call(Context context, Message msg, String method, String... fields)
    {
        answer(msg, DeviceLogApi.signAndPost(context, getLhApiUrl() + method + ".php", form(fields), true));
    }

    private static void answer(Message msg, String result)
    {
        msg.what = result.equals("") ? -4 : status(result);
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * The reply's "status"; 0 for a reply that is not JSON.
     */
    private static int status(String result)
    {
        try {
            return new JSONObject(result).getInt("status");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * True only for a JSON reply whose "status" is 0.
     */
    private static boolean accepted(String result)
    {
        try {
            return new JSONObject(result).getInt("status") == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void sendVerificationMail(Context context, Message msg, String account, String type, String lang)
    {
        call(context, msg, "sendVerificationMail", "account", account, "type", type, "lang", lang);
    }

    public static void validateUsername(Context context, Message msg, String account)
    {
        call(context, msg, "validateUsername", "account", account);
    }

    public static void registerOrLogin(Context context, Message msg, String account, String password, String extra)
    {
        call(context, msg, "registerOrLogin", "account", account, "password", password, "extra", extra);
    }

    public static void resetPassword(Context context, Message msg, String account, String password)
    {
        call(context, msg, "resetPassword", "account", account, "password", password);
    }

    public static void getUserConf(Context context, Message msg, String token)
    {
        call(context, msg, "getUserConf", "accessToken", token);
    }

    /**
     * Sends the 8 profile values kept in the preferences, under the keys getUserConf returns them.
     */
    public static void updateUserInfo(Context context, Message msg, String token)
    {
        call(context, msg, "updateUserInfo", "accessToken", token,
                "age", String.valueOf(AppPrefs.getMyInfoAge(context, 1)),
                "weight", String.valueOf(AppPrefs.getMyInfoKg(context, 0f)),
                "height", String.valueOf(AppPrefs.getMyInfoCm(context, 0f)),
                "ttc", String.valueOf(AppPrefs.getMyInfoTtc(context, 0)),
                "avg_period_day", String.valueOf(AppPrefs.getMyCycleFlowDay(context, 5)),
                "avg_cycle_day", String.valueOf(AppPrefs.getMyCycleCycleDuration(context, 28)),
                "avg_cycle_day_max", String.valueOf(AppPrefs.getMyCycleCycleDurationMax(context, 0)),
                "avg_cycle_day_min", String.valueOf(AppPrefs.getMyCycleCycleDurationMin(context, 0)));
    }

    public static void updateCalendar(Context context, Message msg, String token, String calendar)
    {
        call(context, msg, "updateCalendar", "accessToken", token, "calendar", calendar);
    }

    public static void updateCalendarNotes(Context context, Message msg, String token, String notes)
    {
        call(context, msg, "updateCalendarNotes", "accessToken", token, "calendar_notes_data", notes);
    }

    public static void updateTestReport(Context context, Message msg, String token, String reports, String deletes)
    {
        call(context, msg, "updateTestReport", "accessToken", token, "report_data", reports, "report_delete", deletes);
    }

    public static void checkStatementVersion(Context context, Message msg, String token)
    {
        call(context, msg, "checkStatementVersion", "accessToken", token);
    }

    public static void updateUserStatement(Context context, Message msg, String token)
    {
        call(context, msg, "updateUserStatement", "accessToken", token);
    }

    public static void cleanUserData(Context context, Message msg, String token)
    {
        call(context, msg, "cleanUserData", "accessToken", token);
    }

    public static void exportProductData(Context context, Message msg, String token, String email, String clientInfo)
    {
        call(context, msg, "exportProductData", "accessToken", token, "email", email, "client_time", clientInfo);
    }

    /**
     * Trades a WeChat sign-in code for the account id ("third_account") and "nickname".
     */
    public static void exchangeWeChatCode(Context context, Message msg, String code)
    {
        call(context, msg, "testConnection", "code", code);
    }

    /**
     * Posts to the given page address; the reply is the address of the page to show.
     */
    public static void fetchPageUrl(Context context, String url, Message msg)
    {
        answer(msg, DeviceLogApi.signAndPost(context, url, form("url", url), true));
    }

    /**
     * Reports the newest analysis session (getExternalFilesDir/kernel) as an abnormal strip, with
     * the device; clears Error_Need_To_Update once the server took it.
     */
    public static synchronized void uploadErrorReports(Context context)
    {
        File[] sessions = sessionDirs(context);
        File newest = null;
        for (File dir : sessions)
            if (newest == null || dir.lastModified() > newest.lastModified())
                newest = dir;
        List<NameValuePair> params = form("accessToken", AppPrefs.getAccessToken(context, ""),
                "device", Build.MODEL, "os", Build.VERSION.RELEASE, "session", newest == null ? "" : newest.getName());
        String result = DeviceLogApi.signAndPost(context, getLhApiUrl() + "uploadErrorReports.php", params, true);
        if (accepted(result))
            AppPrefs.setErrorNeedToUpdate(context, false);
    }

    /**
     * Uploads each analysis session file (multipart field "userfile") and deletes it, and then its
     * emptied folder, once the server took it. Waits while an error report is pending, which
     * names its session.
     */
    public static synchronized void uploadPendingPhotos(Context context)
    {
        if (AppPrefs.getErrorNeedToUpdate(context, false))
            return;
        String url = getLhApiUrl() + "uploadPendingPhotos.php";
        for (File dir : sessionDirs(context)) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                List<NameValuePair> params = form("accessToken", AppPrefs.getAccessToken(context, ""), "session", dir.getName());
                String result = url.contains("https://") ? HttpFormClient.uploadFileHttps(context, url, params, files[i])
                        : HttpFormClient.uploadFile(url, params, files[i]);
                if (!accepted(result))
                    return;
                files[i].delete();
            }
            dir.delete();
        }
    }

    private static File[] sessionDirs(Context context)
    {
        File root = context.getExternalFilesDir(null);
        File[] dirs = root == null ? null : new File(root, "kernel").listFiles((FileFilter) File::isDirectory);
        return dirs == null ? new File[0] : dirs;
    }
}
