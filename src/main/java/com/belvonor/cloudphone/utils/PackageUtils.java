/*
 * Static helpers that ask ActivityManager about the top task and the running processes, and that
 * bring this app's task to the front. The methods share no state, and each fetches the service
 * from the given context on every call.
 */
package com.belvonor.cloudphone.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.LogUtils;

import java.util.Iterator;
import java.util.List;

public class PackageUtils {
    /**
     * Compared for exact equality against process names in isAppOnForeground, so only a process
     * named exactly this counts.
     */
    private final static String PACKAGE_NAME = "com.belvonor.cloudphone";
    //相机包名
    public final static String CAMERA_NAME = ".camera";

    /**
     * 校验运动相机相机是否为最上层
     */
    public static boolean isCameraUi(Context context) {
        ActivityManager activityManager;
        List<ActivityManager.RunningTaskInfo> list;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取正在运行的activity列表
        list = activityManager.getRunningTasks(1);
        // Only one task is requested, so only the topmost is examined; an empty or null list
        // yields false.
        if (list != null && list.size() > 0) {
            // 获得当前显示的activity
            ComponentName componentName = list.get(0).topActivity;
            LogUtils.iTag("BaseActivity", "isCameraUi:" + componentName.getPackageName());
            // Uses contains, not endsWith, so any package with CAMERA_NAME anywhere in its name
            // matches.
            if (componentName.getPackageName().contains(CAMERA_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取最上层Activity的类名，无权限时返回空字符串
     */
    public static String getClassName(Context context) {
        // Returns "" when SecurityException is thrown or no task is listed. Note that the class name
        // is returned, not the package name.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (list == null || list.size() == 0) {
                return "";
            }
            ComponentName topComponent = list.get(0).topActivity;
            LogUtils.dTag("BaseActivity", "checkPackageName: topComponent.getClassName = " + topComponent.getPackageName());
            return topComponent.getClassName();
        } catch (SecurityException e) {
            LogUtils.eTag("BaseActivity", "isCameraFromPhone: " + e.getMessage());
            e.printStackTrace();
            return "";
        }

    }

    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list reads as not in the foreground.
        if (appProcesses == null)
            return false;
        boolean isOnTop = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Requires exactly IMPORTANCE_FOREGROUND; a visible but lower importance counts as
            // false.
            if (appProcess.processName.equals(PACKAGE_NAME) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isOnTop = true;
                break;
            }
        }
        return isOnTop;
    }

    public static void setTopApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // From Lollipop the first of this app's own tasks is moved to the front and the loop stops
        // after one; an empty task list does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            Iterator<ActivityManager.AppTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                ActivityManager.AppTask task = iterator.next();
                task.moveToFront();
                break;
            }
        } else {
            // Below Lollipop, scans up to 100 running tasks and moves to the front the first one
            // whose top activity belongs to this package.
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : list) {
                if (runningTaskInfo.topActivity.getPackageName()
                        .equals(context.getPackageName())) {
                    activityManager.moveTaskToFront(runningTaskInfo.id, 0);
                    return;
                }
            }
        }

    }
}
