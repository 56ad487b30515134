package com.dortalor.api;

import android.content.Context;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

import org.apache.a.h.l;
import org.apache.a.w;
import org.json.JSONException;
import org.json.JSONObject;

import com.dortalor.lhkernel.utils.HttpFormClient;

public class DeviceLogApi
{
    static void uploadDeviceLog(Context context, Message msg, String id_info)
    {
        String url = getApiUrl() + "update_device_log.php";

        List<w> params = new LinkedList<>();
        params.add(new l("params", id_info));
        String result = signAndPost(context, url, params, true);

        if(!result.equals("")){
            try {
                JSONObject jsonObj = new JSONObject(result);
                msg.what = jsonObj.getInt("status");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else {
            msg.what = -4;
        }
        msg.obj = result;
        msg.sendToTarget();
    }

    private static String getApiUrl()
    {
        String default_url = "https://service.example/web_app2/API/";
        String ver_url = "CameraApi/20180723/";
        return default_url + ver_url;
    }

    private static String signAndPost(Context context, String url, List<w> params, boolean timestamp)
    {
        if(params.size() > 0){
            l check_sum;
            if(timestamp){
                long ts = System.currentTimeMillis() / 1000L;
                params.add(new l("timestamp", String.valueOf(ts)));
                check_sum = new l("checksum", String.valueOf(ts + params.get(0).b().length()));
            }else {
                check_sum = new l("checksum", String.valueOf(params.get(0).b().length()));
            }
            params.add(check_sum);
        }
        byte[] postData = HttpFormClient.encodeForm(params);
        if(url.contains("https://"))
            return HttpFormClient.postBytesHttps(context, url, postData);
        else
            return HttpFormClient.postBytes(url, postData);
    }
}
