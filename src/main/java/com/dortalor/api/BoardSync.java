/*
 * Records in app preferences whether the server reports this device as supported. start() uploads
 * the saved board update info through the dispatcher's sendLog, and the reply comes back to
 * statusHandler. boardHandler stores board coordinates from a server reply that matches this
 * device. Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
 * thread that constructs BoardSync, and that thread must have one.
 */
package com.dortalor.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.dortalor.dialog.MonthOptions;
import com.dortalor.util.AppPrefs;

public class BoardSync
{
    private Activity activity;
    private Context context;
    private RequestDispatcher requester;

    /**
     * Status 2 or -2 marks the device as supported, and any other status is only logged under
     * LH_API_STATUS.
     */
    private Handler statusHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            switch(message.what){
                case -2:
                case 2:
                    AppPrefs.setDeviceSupport(context, true);
                    break;
                default:
                    Log.d("LH_API_STATUS", String.valueOf(message.what));
                    break;
            }
        }
    };

    private Handler boardHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            switch(message.what){
                case -1:
                    Log.d("LH_API_STATUS", "Device Camera Not Support!");
                    break;
                case 0:
                    try {
                        JSONObject json = new JSONObject(message.obj.toString());
                        // Only a reply whose device_name equals MonthOptions.deviceInfo is stored.
                        // For example, board_x "12" and board_y "34" are saved as
                        // {"x":"12","y":"34"}.
                        if(json.getString("device_name").equals(MonthOptions.deviceInfo)){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("x", json.getString("board_x"));
                            jsonObject.put("y", json.getString("board_y"));
                            Log.d("board_json", String.valueOf(jsonObject.toString()));
                            AppPrefs.setDeviceSupport(context, true);
                            AppPrefs.setDeviceSupportBoardJson(context, jsonObject.toString());
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.d("LH_API_STATUS", String.valueOf(message.what));
                    break;
            }
        }
    };


    public BoardSync(Activity a, Context c, RequestDispatcher dis)
    {
        activity = a;
        context = c;
        requester = dis;
    }

    public void start()
    {
        requester.sendLog(context, statusHandler, AppPrefs.getBoardUpdateInfo(context, ""));
    }
}
