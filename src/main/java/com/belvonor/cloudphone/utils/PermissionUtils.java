/*
 * Runtime permission helpers: permission groups as constant arrays, synchronous checks, and
 * requests that report back through a Consumer with 0 for granted and -1 for denied. On Android M
 * and later, request hands any ungranted permissions to a headless PermissionRequestFragment added
 * to the activity. That fragment asks the system in onCreate, turns the grant results into 0 or
 * -1, and removes itself. Below M, request only checks the current grant and answers at once,
 * since runtime prompts do not exist there.
 */
package com.belvonor.cloudphone.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Each array is passed whole to request or hasPermissions, and the callback reports one result
     * for the whole group.
     */
    public static final String[] PERMISSIONS_PHONE_SMS = new String[]{
            //电话
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            //短信

            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
    };

    public static final String CONTACTS_TIPS = "联系人";
    public static final String CAMERA_TIPS = "相机";
    public static final String[] PERMISSIONS_PHONE_CONTACTS = new String[]{
            //联系人
            Manifest.permission.READ_CONTACTS
    };

    public static final String[] PERMISSIONS_WRITE = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    public static final String[] PERMISSIONS_RTMP_VIDEO = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS
    };
    public static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};

    public static final String[] PERMISSIONS_ALL_FILE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    public static final String[] PERMISSIONS_AUDIO_RECORD = {Manifest.permission.RECORD_AUDIO,};

    /**
     * 检查是否有对应的权限
     */
    public static boolean hasPermissions(Context context, @NonNull String... permissions) {

        // 六点零以下直接返回
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // A null context or null array counts as all granted, and so does an empty array;
        // otherwise the first denied permission returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The callback may run before this method returns: always below M, and on M or later when the
     * permission is already held. Otherwise it runs later from the fragment's result.
     */
    public static void request(FragmentActivity activity, String permission, final Consumer<Integer> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestWithFragment(activity, permission, callback);
        } else {
            boolean hasPermission = has(activity, permission);
            if (hasPermission) {
                // isGrant 0 代表权限允许 -1 代表权限被拒绝
                callback.accept(0);
            } else {
                callback.accept(-1);
            }
        }
    }

    /**
     * Same as the single-permission overload, except that 0 is reported only when every permission
     * in the array is granted.
     */
    public static void request(FragmentActivity activity, String[] permission, final Consumer<Integer> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestWithFragment(activity, permission, callback);
        } else {
            boolean hasPermission = has(activity, permission);
            if (hasPermission) {
                // isGrant 0 代表权限允许 -1 代表权限被拒绝
                callback.accept(0);
            } else {
                callback.accept(-1);
            }
        }
    }

    public static void requestWithFragment(final FragmentActivity activity, final String permission, final Consumer<Integer> callback) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Resolves to the single-String has overload, which checks through Context.checkPermission
        // with this process's pid and uid.
        boolean hasPermission = has(activity, permission);
        if (!hasPermission) {
            PermissionRequestFragment fragment = new PermissionRequestFragment(new String[]{permission}, callback);
            // The fragment has no tag and no view; commitAllowingStateLoss keeps this from
            // throwing if the activity has already saved its state.
            fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss();
        } else {
            callback.accept(0);
        }
    }

    public static void requestWithFragment(final FragmentActivity activity, final String[] permission, final Consumer<Integer> callback) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // If even one of several permissions is missing, the fragment requests the whole array
        // again.
        boolean hasPermission = has(activity, permission);
        if (!hasPermission) {
            PermissionRequestFragment fragment = new PermissionRequestFragment(permission, callback);
            fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss();
        } else {
            callback.accept(0);
        }
    }

    /**
     * 检查权限
     *
     * @param context         上下文
     * @param permissionArray 权限（数组）
     * @return 是否拥有全部权限
     */
    private static boolean has(Context context, String... permissionArray) {
        // Every entry is checked, and any one not granted makes the result false; an empty array
        // returns true.
        List<String> refusePermission = new ArrayList<>();

        boolean hasAllPermission = true;
        for (String perm : permissionArray) {
            //判断是否拥有全部的权限
            int isGrant = checkPermission(context, perm);
            if (isGrant != PackageManager.PERMISSION_GRANTED) {// PERMISSION_DENIED(拒绝) PERMISSION_GRANTED(允许)
                hasAllPermission = false;
                refusePermission.add(perm);
            }
        }
        if (refusePermission.size() == 0) {
            //有权限，直接处理函数
        } else {
            //没有权限
            hasAllPermission = false;
        }
        return hasAllPermission;
    }

    /**
     * Java picks this overload over the varargs one whenever a single String is passed.
     */
    private static boolean has(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static int checkPermission(Context context, String perm) {
        return ContextCompat.checkSelfPermission(context, perm);
    }

    /**
     * 检查是否有权限不需要显示申请理由（shouldShowRequestPermissionRationale 返回 false）
     */
    public static boolean isRejected(Activity activity, String[] permissions) {
        // True as soon as any permission has its rationale flag false. That flag is also false for
        // a permission that has never been requested.
        boolean isRejected = false;
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                isRejected = true;
                break;
            }
        }
        return isRejected;
    }

    /**
     * Callback type for the request methods; each call to request leads to at most one accept.
     */
    public interface Consumer<T> {
        void accept(T t);
    }

    public static class PermissionRequestFragment extends Fragment {
        private final String[] mPermissions;
        private final Consumer<Integer> mCallback;

        /**
         * The permissions and callback live only in fields, not in arguments, so they are lost if
         * the system recreates the fragment.
         */
        public PermissionRequestFragment(String[] permissions, Consumer<Integer> callback) {
            this.mPermissions = permissions;
            this.mCallback = callback;
        }

        /**
         * Used when the framework recreates the fragment; with null fields it neither requests nor
         * reports.
         */
        public PermissionRequestFragment() {
            this.mPermissions = null;
            this.mCallback = null;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mPermissions != null) {
                // Request code 0 is fixed, and onRequestPermissionsResult does not check it.
                requestPermissions(mPermissions, 0);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself before reporting, so it is gone even when no callback
            // runs.
            getFragmentManager().beginTransaction().remove(this).commit();
            boolean isGrant = true;
            // An empty grantResults, which happens when the request is interrupted, yields no
            // callback at all; otherwise a single denial makes the result -1.
            if (mCallback != null && grantResults.length != 0) {
                for (int grantResult : grantResults) {
                    // PERMISSION_DENIED(拒绝) PERMISSION_GRANTED(允许)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGrant = false;
                        break;
                    }
                }
                // isGrant 0 代表权限允许 -1 代表权限被拒绝
                mCallback.accept(isGrant ? 0 : -1);
            }
        }
    }
}
