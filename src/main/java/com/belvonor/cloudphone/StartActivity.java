/*
 * Decides on launch where the user goes next. It shows the privacy dialog until the user has
 * agreed, asks for the draw-over-other-apps permission when that is missing, then opens the phone
 * screen for a stored login or the login screen otherwise. onCreate either jumps straight to
 * redirect() or calls showPrivacy(); agreeing leads to redirect() directly or through
 * permissionDlg(), whose settings round trip ends in onActivityResult. Agreement is kept under the
 * preference key privacy_protocol, read in onCreate and written by the dialog's listener, and each
 * path that redirects also finishes this activity.
 */
package com.belvonor.cloudphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = StartActivity.class.getName();
    /**
     * Cached value of the privacy_protocol preference, false when it was never written.
     */
    private boolean isPrivacyAgree;
    private PrivacyProtocolDialog privacyDialog;
    private Handler mHandler;
    /**
     * Request code that links the overlay settings screen opened in permissionDlg() to the check
     * in onActivityResult.
     */
    public static int APPLICATION_OVERLAY_PERMISSION_REQ_CODE = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Large and extra-large screens are locked to landscape, all others to portrait; the
        // request is made before super.onCreate runs.
        if (isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        int flags = getIntent().getFlags();
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the activity closes at once, before any layout
        // is inflated or the privacy and login checks run.
        boolean isBroughtToFront = (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        if (isBroughtToFront) {
            LogUtils.iTag(TAG, "onCreate FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            finish();
            return;
        }

        setContentView(R.layout.activity_start);
        LogUtils.iTag(TAG, "onCreate");
        Window window = getWindow();
        View decorView = window.getDecorView();
        window.setStatusBarColor(Color.TRANSPARENT);
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Created here on the main thread; the delayed redirects in the dialogs and in
        // onActivityResult post to it, so it must exist before showPrivacy() runs.
        mHandler = new Handler();
        isPrivacyAgree = (boolean) PreferenceUtil.get(getApplicationContext(), "privacy_protocol", false);
        // Skips the privacy dialog only when PreferenceUtil.isFirstStart reports false and
        // agreement was stored; otherwise the dialog shows again, also to a returning user who
        // refused earlier.
        if (!PreferenceUtil.isFirstStart(this) && isPrivacyAgree) {
            redirect();
            finish();
        } else {
            //跳转隐私页面
            showPrivacy();
        }
    }

    /**
     * Masks the screen size bits of the configuration; SCREENLAYOUT_SIZE_LARGE and
     * SCREENLAYOUT_SIZE_XLARGE count as tablet, small and normal do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void redirect() {
        boolean state = (boolean) PreferenceUtil.get(StartActivity.this, "login_status".trim(), false);
        String pwd = PreferenceUtil.getPassword(PhoneApp.getAppContext());
        String username = PreferenceUtil.getUsername(PhoneApp.getAppContext());
        LogUtils.iTag(TAG, "username=" + username);
        // The phone screen needs all three: login_status true and a non-empty stored password and
        // username. If any is missing, for example an empty password, the login screen opens
        // instead.
        if (state && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(username)) {
            Intent intent = new Intent(this, PhoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after returning from the overlay settings screen. Either way the next screen
        // opens after a 2000 ms delay, and when the permission is still off a non-cancelable
        // notice must first be confirmed with OK.
        if (requestCode == APPLICATION_OVERLAY_PERMISSION_REQ_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("未开启悬浮导航").setMessage("以后可以在设置中打开该功能").setCancelable(false).setPositiveButton("OK",
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    mHandler.postDelayed(() -> {
                                        redirect();
                                        finish();
                                    }, 2000);
                                }).create();
                dialog.show();
            } else {
                mHandler.postDelayed(() -> {
                    redirect();
                    finish();
                }, 2000);
            }
        }
    }

    /**
     * Builds, but does not show, a bottom-aligned non-cancelable dialog. Its positive button opens
     * this package's overlay permission settings with the request code, so the outcome lands in
     * onActivityResult. Its negative button redirects after 2000 ms without asking.
     */
    private AlertDialog permissionDlg() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("开启悬浮导航")
                .setMessage("允许在其他应用的上层显示").setCancelable(false).setPositiveButton("立即设置",
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            Uri uri = Uri.parse("package:" + getPackageName());
                            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                            startActivityForResult(overlayIntent, APPLICATION_OVERLAY_PERMISSION_REQ_CODE);
                        }).setNegativeButton("以后再说", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    mHandler.postDelayed(() -> {
                        redirect();
                        finish();
                    }, 2000);
                }).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        return dialog;
    }

    /**
     * The dialog's text comes from the PrivacyProtocol.txt asset, and taps outside the dialog do
     * not close it. The listener is attached right after show() on the same main-thread pass,
     * before any tap can be delivered.
     */
    private void showPrivacy() {
        privacyDialog = new PrivacyProtocolDialog(this);
        String content = initAssets("PrivacyProtocol.txt");
        privacyDialog.SetPrivacyText(content);
        Window window = privacyDialog.getWindow();
        window.setWindowAnimations(R.style.take_photo_anim);
        window.setBackgroundDrawableResource(R.color.zxing_transparent);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
        privacyDialog.setListener(new PrivacyProtocolDialog.OnAgreeDialogClickListener() {
            @Override
            public void onClickRefuse() {
                // Refusing stores false and finishes the activity without dismissing the dialog;
                // onDestroy dismisses it.
                PreferenceUtil.put(getApplicationContext(), "privacy_protocol", false);
                finish();
            }

            @Override
            public void onClickAgree() {
                PreferenceUtil.put(getApplicationContext(), "privacy_protocol", true);
                privacyDialog.dismiss();
                // When the overlay permission is already granted, the next screen opens
                // immediately, without the 2000 ms delay used on the permission paths.
                if (Settings.canDrawOverlays(PhoneApp.getAppContext())) {
                    redirect();
                    finish();
                } else {
                    AlertDialog permissionDlg = permissionDlg();
                    permissionDlg.show();
                }
            }
        });
    }

    /**
     * Reads an asset as UTF-8 line by line and appends a newline after each line, so CRLF endings
     * become LF and a non-empty result ends with one. For example, lines "a" and "b" separated by
     * CRLF give "a\nb\n". Returns null if the asset cannot be opened or read.
     */
    public String initAssets(String assetsName){
        try{
            InputStream inputStream = getAssets().open(assetsName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream,"UTF-8");
            BufferedReader bufferReader = new BufferedReader(inputStreamReader);
            String line = "";
            StringBuffer stringBuffer = new StringBuffer("");
            while ((line = bufferReader.readLine()) != null){
                stringBuffer.append(line).append("\n");
            }
            return stringBuffer.toString();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        try {
            getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("testLY", "StartActivity onStop.");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog here avoids the window leak Android reports when an
        // activity is destroyed with a dialog attached.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        privacyDialog = null;
        Log.d("testLY", "StartActivity onDestroy.");
    }
}
