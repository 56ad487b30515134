/*
 * Uploads a device log string to the server and reports the outcome through an Android Message.
 * uploadDeviceLog posts the string as form field "params" through signAndPost. It then sets what
 * to the reply's integer "status", or -4 when the reply is empty or not valid JSON. It puts the
 * raw reply in obj and sends the message.
 */
package com.dortalor.api;

import android.content.Context;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.dortalor.lhkernel.utils.HttpFormClient;

public class DeviceLogApi
{
    static void uploadDeviceLog(Context context, Message msg, String id_info)
    {
        String url = getApiUrl() + "update_device_log.php";

        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("params", id_info));
        String result = signAndPost(context, url, params, true);

        if(!result.equals("")){
            try {
                JSONObject jsonObj = new JSONObject(result);
                msg.what = jsonObj.getInt("status");
            }catch (JSONException e){
                e.printStackTrace();
                msg.what = -4;
            }
        }else {
            msg.what = -4;
        }
        msg.obj = result;
        msg.sendToTarget();
    }

    private static String getApiUrl()
    {
        return ServerApi.getLhApiUrl();
    }

    static String signAndPost(Context context, String url, List<NameValuePair> params, boolean timestamp)
    {
        // With no parameters, neither timestamp nor checksum is added and an empty form is posted.
        if(params.size() > 0){
            BasicNameValuePair check_sum;
            if(timestamp){
                long ts = System.currentTimeMillis() / 1000L;
                params.add(new BasicNameValuePair("timestamp", String.valueOf(ts)));
                // The checksum is the timestamp plus the length of the first parameter's value, so
                // ts 1700 with "abcd" gives 1704. Index 0 is still the caller's first entry,
                // because the timestamp was appended after it.
                check_sum = new BasicNameValuePair("checksum", String.valueOf(ts + params.get(0).getValue().length()));
            }else {
                check_sum = new BasicNameValuePair("checksum", String.valueOf(params.get(0).getValue().length()));
            }
            params.add(check_sum);
        }
        byte[] postData = HttpFormClient.encodeForm(params);
        // HTTPS URLs go through the Context-taking client, and any other URL uses the plain post.
        if(url.contains("https://"))
            return HttpFormClient.postBytesHttps(context, url, postData);
        else
            return HttpFormClient.postBytes(url, postData);
    }
}
