/*
 * Keeps a fixed list of Android permissions, finds which of them the app currently lacks, and
 * forwards a request for a given set to the system. The array returned by haveNoPermissions can be
 * passed directly as the permissions argument of requstPersmissions; before API 23 that array is
 * empty, so there is nothing to ask for.
 */
package com.brilevex.common.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionsManager {
    private static final String TAG = "PermissionsManager";
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.EXPAND_STATUS_BAR
    };
    /**
     * Returns at once; the user's answer is delivered later to the activity's permission-result
     * callback with the same requestCode.
     */
    public static void requstPersmissions(Activity activity, String[] permissions, int requestCode) {
       ActivityCompat.requestPermissions(activity,permissions,requestCode);
    }
    public static String[] haveNoPermissions(Context context) {
        ArrayList<String> permissionList = new ArrayList<>();
        // Before API 23 permissions are granted at install time, so an empty array, never null, is
        // returned.
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M){
            return new String[]{};
        }
        String pkg = context.getPackageName();
        // Outside an incoming IPC call these return this process's own ids, so each check is made
        // against the app itself.
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        for (String permission : PERMISSIONS) {

            if (PermissionChecker.checkPermission(context, permission, pid, uid, pkg) != PermissionChecker.PERMISSION_GRANTED) {
                permissionList.add(permission);
                Log.d(TAG, "haveNoPermissions: "+ Build.BRAND);
                Log.i(TAG, "haveNoPermissions : " + permission);
            }
        }
        // Missing entries keep their order from PERMISSIONS; an empty array means every listed
        // permission is granted.
        return permissionList.toArray(new String[permissionList.size()]);
    }
}
