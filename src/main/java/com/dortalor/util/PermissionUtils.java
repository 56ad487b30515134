/*
 * Walks an Activity through runtime permissions one at a time on API 23 and later: storage, camera
 * and phone state through system dialogs, then the overlay and write-settings screens.
 * requestNeededPermissions asks for the first item that is missing. onRequestPermissionsResult
 * calls it again after each grant, so the chain moves forward until nothing is missing, and any
 * denial finishes the Activity. Methods that request or finish cast their Context to Activity.
 */
package com.dortalor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {


   // Number of times the write-settings permission was found missing
   private static int denialCount = 0;

    /**
     * Codes 1 to 3 match the requests made by requestNeededPermissions, and other codes are
     * ignored. Only the first result is checked because each request carries a single permission.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, Context mContext) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-running the chain skips what is now granted and asks for the next missing
                    // item.
                    requestNeededPermissions(mContext);

                } else {
                    ((Activity) mContext).finish();
                }

                break;
            }
            // Camera and phone-state results are handled exactly like the storage result.
            case 2: case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestNeededPermissions(mContext);

                } else {
                    ((Activity) mContext).finish();
                }

                break;
            }

        }

    }

    public static void requestNeededPermissions(Context mContext) {

        // Below API 23 permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The else-if chain makes at most one request per call. For example, with storage
            // granted and camera missing, only code 2 is sent.
            if (!hasPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE"))
                requestPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE", 1);
            else if (!hasPermission(mContext, "android.permission.CAMERA"))
                requestPermission(mContext, "android.permission.CAMERA", 2);
            else if (!hasPermission(mContext, "android.permission.READ_PHONE_STATE"))
                requestPermission(mContext, "android.permission.READ_PHONE_STATE", 3);
            else
                requestOverlayOrWriteSettings(mContext);

        }
    }

    public static boolean hasPermission(Context c, String permission) {
        boolean ret = false;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED)
            ret = true;
        return ret;
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the asynchronous
     * system dialog and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    private static boolean requestPermission(Context mContext, String permission, int reqCode) {
        boolean ret = true;
        if (!hasPermission(mContext, permission)) {
            ret = false;
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{permission},
                    reqCode);
        }
        return ret;
    }


    public static void refreshBrightnessMode(Context mContext) throws Settings.SettingNotFoundException {
        int mode = 0;
        // Writes back the same value it reads, so the mode is unchanged. The read throws
        // SettingNotFoundException if the setting is absent, and the write needs write-settings
        // access.
        mode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);

    }


    @TargetApi(23)
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @TargetApi(23)
    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static void checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay access the Activity finishes at once, with no second prompt.
            if (!canDrawOverlays(context)) {
                ((Activity) context).finish();
            } else if (canDrawOverlays(context) && !canWriteSettings(context)) {
                // The first time overlay is granted but write-settings is not, the chain runs
                // again; on any later such check the Activity finishes. The counter is static and
                // never reset in this class, so it lasts for the whole process.
                denialCount++;
                if (denialCount == 1) {
                    requestNeededPermissions(context);
                } else {
                    ((Activity) context).finish();
                }
            }
        }
    }

    @TargetApi(23)
    private static void requestOverlayOrWriteSettings(Context context) {
        // Overlay access is asked for first, and the write-settings screen opens only once overlay
        // is granted. The screens report back to the Activity under request codes 4 and 5.
        if (!canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 4);
        } else {
            // When both are granted nothing is left to ask, so no screen opens.
            if (canWriteSettings(context)) {
                return;
            }

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 5);
        }
    }
}
