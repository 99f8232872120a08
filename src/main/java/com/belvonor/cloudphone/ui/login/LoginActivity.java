/*
 * Drives the login screen: it wires the input widgets to a LoginViewModel, checks the credentials
 * locally before calling individualLogin, and reacts to the view model's LiveData results. On
 * success it stores the username, password and token in preferences and uploads a stored push
 * token if there is one. It then either opens PhoneActivity at once or first sends the user to the
 * system notification settings, continuing to PhoneActivity when that screen returns. Every error
 * message, including codes passed in through the "FAILED_TO_LOGIN" intent extra, goes through
 * showLoginFailed, which shows one shared dialog that a main-thread handler hides after four
 * seconds.
 */
package com.belvonor.cloudphone.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.TipsErrorTypes;
import com.belvonor.cloudphone.data.MachineInfo;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.widget.TipsErrorDialog;
import com.belvonor.cloudphone.utils.FastClickUtils;
import com.belvonor.cloudphone.utils.PermissionUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.UploadPermissionUtil;
import com.belvonor.cloudphone.utils.keyboard.PreventKeyboardBlockUtil;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getName();


    private LoginViewModel loginViewModel;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button mLoginButton;
    private View empty;



    private TipsErrorDialog tipsErrorDialog;

    private boolean isShowPwd = false;
    private ImageView mPwdIsShowIv;

    private static final int APPLICATION_NOTIFY_SWITCH_REQ_CODE = 100;
    private TextView applyInternalTest;

    /**
     * Main-thread handler used only to schedule hideDialog after an error message is shown.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Dismisses the dialog only while it is still showing, so a late run after the dialog was
     * already closed does nothing.
     */
    Runnable hideDialog = new Runnable() {
        @Override
        public void run() {
            if (tipsErrorDialog != null && tipsErrorDialog.isShowing()) {
                tipsErrorDialog.dismiss();
            }
        }
    };

    @Override
    protected int setLayoutId() {
        // Window styling is applied here as a side effect before the layout id is returned: a
        // coloured status bar, and content laid out under it with light status bar icons.
        Window window = getWindow();
        View decorView = window.getDecorView();
        window.setStatusBarColor(getResources().getColor(R.color.head_bg));
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(visibility);
        return R.layout.activity_login;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initWindowStatus(Window window) {
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        LogUtils.iTag(TAG,"initData: start ");
        // The permission result code is only logged; login setup continues whether or not the
        // permission is granted.
        PermissionUtils.request(this,PermissionUtils.PERMISSIONS_WRITE,code -> {
            LogUtils.dTag(TAG,"Permission request integer："+code);
        });

        // The provider is scoped to this activity, so the same LoginViewModel instance survives
        // configuration changes.
        loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        initStatusBar(findViewById(R.id.base_layout));
        ImageView logoImage = findViewById(R.id.logo_image);
        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        ImageView userClearIv = findViewById(R.id.user_clear_iv);
        mPwdIsShowIv = findViewById(R.id.pwd_is_show_iv);
        mLoginButton = findViewById(R.id.login);
        empty = findViewById(R.id.empty_login);
        CheckBox saveBox = findViewById(R.id.save_password);
        ImageView loadingGifIv = findViewById(R.id.loading_gif_iv);
        RelativeLayout savePasswordRelativeLayout = findViewById(R.id.save_password_rl);

        Glide.with(this).load(R.drawable.loading_gif_bg).into(loadingGifIv);



        // Created once and reused for every error message on this screen.
        tipsErrorDialog = new TipsErrorDialog(this, getWindowManager());

        // The row flips the checkbox itself: it reads the current state and sends the negated
        // value to the view model. setChecked then also fires the saveBox listener, so
        // updateSavePassword receives the same value twice.
        savePasswordRelativeLayout.setOnClickListener((v -> {
            boolean checked = saveBox.isChecked();
            LogUtils.dTag(TAG, "点击记住密码， checked == " + !checked);
            loginViewModel.updateSavePassword(!checked);
            saveBox.setChecked(!checked);
        }));

        // A username error takes precedence over a password error, so at most one message is shown
        // per state change.
        loginViewModel.getLoginFormState().observe(this, loginFormState -> {
            if (loginFormState == null) {
                return;
            }

            if (loginFormState.getUsernameError() != null
                    || loginFormState.getPasswordError() != null) {
                showLoginFailed(loginFormState.getUsernameError() != null
                        ? loginFormState.getUsernameError() : loginFormState.getPasswordError());
            }
        });

        loginViewModel.getLoginResult().observe(this, loginResult -> {
            // A null result is reported as a server failure.
            if (null == loginResult) {
                showLoginFailed(R.string.server_failed);
                return;
            }
            // The loading animation started by the login button is hidden before the outcome is
            // shown.
            loadingGifIv.setVisibility(View.GONE);
            // Error and success are checked independently; each LoginResult constructor sets only
            // one of them.
            if (loginResult.getError() != null) {
                showLoginFailed(loginResult.getError());
            }
            if (loginResult.getSuccess() != null) {

                updateUiWithUser(loginResult.getSuccess());
            }
        });

        // isShowPwd tracks the current mode, and each tap switches both the input type and the eye
        // icon to the other mode.
        mPwdIsShowIv.setOnClickListener(v -> {
            if (isShowPwd) {
                isShowPwd = false;
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mPwdIsShowIv.setImageDrawable(getResources().getDrawable(R.mipmap.login_hide_pwd_icon));
            } else {
                isShowPwd = true;
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mPwdIsShowIv.setImageDrawable(getResources().getDrawable(R.mipmap.login_show_pwd_icon));
            }
        });

        userClearIv.setOnClickListener(v -> usernameEditText.setText(""));

        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit looks up the trimmed username in the stored "user_info_map" and fills
                // in its password if found, otherwise clears the password. For example, typing
                // "abc" one character at a time clears the password for "a" and "ab" and fills it
                // only once "abc" matches a key.
                Map<String, String> userInfoMap = (Map<String, String>) PreferenceUtil.getObject(PhoneApp.getAppContext(), "user_info_map");
                if (userInfoMap != null && userInfoMap.containsKey(s.toString().trim())) {
                    passwordEditText.setText(userInfoMap.get(s.toString().trim()));
                } else {
                    passwordEditText.setText("");
                }
            }
        });

        TextWatcher pwdAfterTextChangedListener = new TextWatcher() {
            private String mPwdBeforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mPwdBeforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.equals(mPwdBeforeText, s.toString())) {
                    return;
                }
            }
        };

        passwordEditText.addTextChangedListener(pwdAfterTextChangedListener);

        mLoginButton.setOnClickListener(v -> {

            // Taps that FastClickUtils reports as too fast are ignored, so a double tap cannot
            // send two login requests.
            if (FastClickUtils.isFastClick()) {
                return;
            }

            LogUtils.iTag(TAG,"点击登录按钮，判断用户名密码合法性。");

            // The username is checked first: an empty one gets isnull_username and any other
            // invalid one gets invalid_username. The password is checked only after the username
            // passes. Only when both pass is the loading animation shown and the untrimmed text
            // sent to individualLogin.
            if(!loginViewModel.isUserNameValid(usernameEditText.getText().toString())) {
                if(usernameEditText.getText().toString().isEmpty()) {
                    showLoginFailed(R.string.isnull_username);
                } else {
                    showLoginFailed(R.string.invalid_username);
                }
            } else {
                if(!loginViewModel.isPasswordValid(passwordEditText.getText().toString())) {
                    showLoginFailed(R.string.invalid_password);
                } else {
                    loadingGifIv.setVisibility(View.VISIBLE);
                    LogUtils.iTag(TAG,"开始登录。");
                    loginViewModel.individualLogin(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString());
                }
            }
        });

        // Keeps the view model's save-password flag in step with the box, including changes made
        // by setChecked elsewhere in this method.
        saveBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            loginViewModel.updateSavePassword(isChecked);
        });

        // Saved credentials are restored only when both are non-empty. The username is set before
        // the password because the username watcher would otherwise clear or overwrite it.
        // setChecked(true) also triggers updateSavePassword(true).
        String pre_user_name = SPUtils.getInstance("cloud_phone").getString("pref_user_name", "");
        String pre_user_pwd = SPUtils.getInstance("cloud_phone").getString("pref_user_pwd", "");
        if (pre_user_name != null && pre_user_pwd != null) {
            if(!pre_user_name.isEmpty() && !pre_user_pwd.isEmpty()) {
                usernameEditText.setText(pre_user_name);
                passwordEditText.setText(pre_user_pwd);
                saveBox.setChecked(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain and loss. The error extra is removed after it is read, so its
        // message appears only once. A missing extra reads as 0, and a code without a matching
        // case shows nothing.
        super.onWindowFocusChanged(hasFocus);

        Intent intent = getIntent();
        if(null != intent) {
            int errorType = intent.getIntExtra("FAILED_TO_LOGIN", 0);
            LogUtils.iTag(TAG, "onWindowFocusChanged:登录页面提示错误信息，errorType == " + errorType);
            switch (errorType) {
                case TipsErrorTypes.LOADING_PHONE_FAILED:
                    showLoginFailed(R.string.no_cloud_phone);
                    break;
                case TipsErrorTypes.CODEC_VALID_ERROR:
                    showLoginFailed(R.string.lack_decoder);
                    break;
                case TipsErrorTypes.SERVER_KICK_OFF_LINE:
                    /**
                     * 被踢下线
                     */
                    showLoginFailed(R.string.kick_off_line);
                    break;
                case TipsErrorTypes.SERVER_RESTART_ERROR:
                    showLoginFailed(R.string.server_restart_fail);
                    break;
                case TipsErrorTypes.RESTART_PHONE_NOT_PERMISSION:
                    showLoginFailed(R.string.server_phone_not_permission);
                    break;
                case TipsErrorTypes.RESTART_PHONE_STATUS_ERROR:
                    showLoginFailed(R.string.server_phone_status_error);
                    break;
                default:
                    break;
            }
            intent.removeExtra("FAILED_TO_LOGIN");
        }

        // When both fields hold non-blank text, the form is revalidated so the form-state observer
        // can report errors for restored or prefilled credentials.
        if(!usernameEditText.getText().toString().trim().isEmpty()
                && !passwordEditText.getText().toString().trim().isEmpty()) {
            loginViewModel.loginDataChanged(usernameEditText.getText().toString(),
                    passwordEditText.getText().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard helper is registered only after initData has found the views, and it is
        // released again in onPause.
        if (mLoginButton != null) {
            PreventKeyboardBlockUtil.getInstance(this)
                    .setBtnView(empty)
                    .register();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreventKeyboardBlockUtil.getInstance(this).unRegister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed so that no dialog window outlives the activity; a pending
        // hideDialog run then finds it not showing.
        if (tipsErrorDialog != null && tipsErrorDialog.isShowing()) {
            tipsErrorDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the notification settings screen continues to PhoneActivity, whatever
        // the result code.
        switch (requestCode) {
            case APPLICATION_NOTIFY_SWITCH_REQ_CODE:
                jumpPhoneActivity();
                break;
            default:
                break;
        }
    }

    private void jumpPhoneActivity() {
        Intent intent = new Intent(LoginActivity.this, PhoneActivity.class);
        // finish() removes the login screen, so back navigation from PhoneActivity does not return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void updateUiWithUser(Token token) {
        LogUtils.iTag(TAG,"登录成功，跳转云手机界面。");

        // The login flag, credentials and token are saved before navigating away.
        PreferenceUtil.put(this, "login_status", true);

        String userName = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        PreferenceUtil.saveUsername(PhoneApp.getAppContext(), userName);
        PreferenceUtil.savePassword(PhoneApp.getAppContext(), password);
        PreferenceUtil.savePreToken(PhoneApp.getAppContext(), token);

        // Both upload permission flags are reset to false on each successful login.
        UploadPermissionUtil.getInstance().setUploadPermission(false, false);

        String mDeviceToken = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "push_token", "");
        if (!TextUtils.isEmpty(mDeviceToken)) {
            // The push token upload runs asynchronously and is not awaited: navigation below
            // proceeds at once, and both callbacks only log the outcome.
            Call<ResponseBody> tokenCall = ApiClient.getClient().create(PhoneService.class).uploadPushToken(token.getJWT(), new MachineInfo(mDeviceToken));
            tokenCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int code = response.code();
                    LogUtils.iTag(TAG, "推送token上传返回码：" + code);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("上传推送token请求失败")));
                }
            });
        }

        boolean notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        LogUtils.iTag(TAG, "通知是否被拦截：notificationsEnabled == " + notificationsEnabled);
        // When notifications are blocked, confirming opens the settings screen, and the flow
        // resumes in onActivityResult. Cancelling goes straight to PhoneActivity.
        if (!notificationsEnabled) {
            new XPopup.Builder(this).asConfirm("", "需要从通知管理中打开通知开关，才能接收到通知。", "取消", "去设置",
                    new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            LogUtils.iTag(TAG, "upload file click PositiveButton， jump system setting");

                            goToSetting();
                        }
                    },
                    () -> {
                        jumpPhoneActivity();
                    }, false).show();

        } else {
            jumpPhoneActivity();
        }
    }

    private void goToSetting() {
        Intent intent = new Intent();
        // The intent is chosen by API level. API 26+ opens app notification settings with the
        // standard package extra. API 21–25 uses the same action with app_package and app_uid
        // extras. Older versions fall back to the app details page. It is started for a result so
        // that onActivityResult can continue the login flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.0
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            // 其他
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        startActivityForResult(intent, APPLICATION_NOTIFY_SWITCH_REQ_CODE);
    }


    private void showLoginFailed(@StringRes Integer errorString) {
        // Any pending hide is cancelled first, so each message gets a full 4000 ms. For example,
        // errors at 0 s and 3 s keep the dialog open until 7 s, not 4 s. If the dialog is null,
        // nothing is shown.
        mHandler.removeCallbacks(hideDialog);

        if (tipsErrorDialog != null) {
            tipsErrorDialog.setTipsText(getResources().getString(errorString));
            tipsErrorDialog.show();
            mHandler.postDelayed(hideDialog, 4000);
        }
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
