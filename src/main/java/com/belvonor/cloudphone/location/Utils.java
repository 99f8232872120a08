/*
 * Two helpers for the place picker: asking for the location permissions and checking for a
 * connected network.
 */
package com.belvonor.cloudphone.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 选地点页面用到的小工具。
 */
public final class Utils {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Utils() {
    }

    /**
     * 没有定位权限时向用户申请，结果以 requestCode 回到 onRequestPermissionsResult。
     */
    public static void openCheckPermission(Activity activity, int requestCode) {
        // Asks for both permissions together as soon as either one is missing; when both are
        // granted, nothing is requested and no result callback follows.
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
                return;
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
