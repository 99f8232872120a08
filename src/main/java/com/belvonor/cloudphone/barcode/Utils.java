/*
 * Opens this app's system details page, built from a "package:" URI with the app's own package
 * name. It is started for a result, so the activity is called back with requestCode when the user
 * returns.
 */
package com.belvonor.cloudphone.barcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 扫码页面用到的小工具。
 */
public final class Utils {

    private Utils() {
    }

    /**
     * 打开本应用的系统设置页，让用户手动开权限；返回时以 requestCode 回到 onActivityResult。
     */
    public static void openSettingsPermissionActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
