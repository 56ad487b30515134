/*
 * Walks the runtime permission flow one step at a time for an Activity: storage write first, then
 * camera, then the overlay and write-settings screens. Each granted dialog result comes back
 * through handlePermissionResult, which restarts requestAllPermissions to ask for the next missing
 * item; a denial finishes the Activity. The Context passed in must be an Activity, because it is
 * cast for requests and for finish.
 */
package com.dortalor.lhkernel.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    private static int pendingRequest = 0;

    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Context context) {
        switch (requestCode) {
            // Code 1 is storage and 2 is camera; a grant moves on to the next permission, while a
            // denial or an empty result array falls through to finish.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestAllPermissions(context);
                    return;
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestAllPermissions(context);
                    return;
                }
            }
            break;
            // Any other code returns with the Activity left running.
            default:
                return;
        }
        ((Activity) context).finish();
    }

    public static void requestAllPermissions(Context context) {
        // Below Android M permissions are granted at install, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        int requestCode;
        String permission;

        if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            requestCode = 1;
        } else if (!hasPermission(context, Manifest.permission.CAMERA)) {
            permission = Manifest.permission.CAMERA;
            requestCode = 2;
        } else {
            requestOverlayPermissions(context);
            return;
        }
        // Only one permission is requested per call; the next comes after its result arrives.
        requestPermission(context, permission, requestCode);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the permission is already held; otherwise it shows the system dialog and
     * returns false, and the answer arrives later in handlePermissionResult.
     */
    private static boolean requestPermission(Context context, String permission, int requestCode) {
        if (!hasPermission(context, permission)) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestOverlayPermissions(Context context) {
        // The overlay screen opens first with request code 4, and the write-settings screen (code
        // 5) opens only once overlays are already allowed.
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 4);
        } else if (!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 5);
        }
    }
}
