/*
 * Backs the login screen: it checks the typed username and password into a form-state LiveData and
 * sends one of two asynchronous Retrofit login requests, whose outcome arrives later as a
 * LoginResult. The isSavePassWord flag, set through updateSavePassword, decides what happens to
 * the credentials when login or individualLogin is called. When set, they are written to the
 * "cloud_phone" SPUtils store and to the "user_info_map" object. When not set, the username is
 * removed from that map. The flag is read at call time, so updateSavePassword must run before the
 * login call for the choice to apply. individualLogin also records in preferences whether the
 * account is an individual user, along with its expiry fields.
 */
package com.belvonor.cloudphone.ui.login;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.LoginInfo;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.User;
import com.belvonor.cloudphone.data.login.LoginRepository;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginViewModel extends ViewModel {

    private static final String TAG = "LoginViewModel";

    /**
     * Holds the result of the latest validation: a username error resource, a password error
     * resource, or a valid state.
     */
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    /**
     * Gets one LoginResult per request, set from the Retrofit callbacks with setValue. That works
     * because Retrofit on Android delivers enqueue callbacks on the main thread.
     */
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;
    /**
     * Stays false until updateSavePassword(true), so by default a login does not remember the
     * password.
     */
    private boolean isSavePassWord = false;

    /**
     * Package-private; instances come from LoginViewModelFactory.
     */
    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * 保存用户信息到本地并发起登录请求。
     */
    public void login(String username, String password) {
        //保存用户信息到本地
        Map<String, String> map = (Map<String, String>) PreferenceUtil.getObject(PhoneApp.getAppContext(), "user_info_map");
        // On a first login the map is not stored yet, so an empty one is used, and saving it below
        // creates the entry.
        if (map == null) {
            map = new HashMap<>();
        }
        // Remembering keeps each account's password under its username in the map, plus the last
        // pair in the two SP keys. Not remembering drops only this username and leaves other
        // accounts' entries intact.
        if (isSavePassWord) {
            //保存用户名密码至sp
            LogUtils.iTag(TAG, "用户选择记住密码。");
            SPUtils.getInstance("cloud_phone").put("pref_user_name", username);
            SPUtils.getInstance("cloud_phone").put("pref_user_pwd", password);

            map.put(username, password);
        } else {
            map.remove(username);
        }
        PreferenceUtil.saveObject(PhoneApp.getAppContext(), "user_info_map", map);

        // A new service proxy is created on every call, from ApiClient.getNewClient().
        PhoneService phoneService = ApiClient.getNewClient().create(PhoneService.class);

        LogUtils.iTag(TAG, "向WEB端发起登录请求。username = " + username);
        Call<Token> call = phoneService.login(new User(username, password));
        // enqueue returns at once, so the caller only sees the outcome through loginResult.
        call.enqueue(new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                int code = response.code();
                // Status mapping: 200 yields a LoginResult with the body token, 400 or 401 yields
                // login_failed, and any other code such as 500 yields server_failed. onFailure
                // fires only when no HTTP response arrives, for example with no network.
                if (code == 200) {
                    LogUtils.iTag(TAG, "接收到WEB端响应，登录成功，" + "code == " + code);
                    loginResult.setValue(new LoginResult(response.body()));
                } else if (code == 401 || code == 400) {
                    LogUtils.eTag(TAG, "接收到WEB端响应，登录失败，账号或密码错误 " + "code == " + code);
                    loginResult.setValue(new LoginResult(R.string.login_failed));
                } else {
                    LogUtils.eTag(TAG, "接收到WEB端响应，登录失败，服务器异常 " + "code == " + code);
                    loginResult.setValue(new LoginResult(R.string.server_failed));
                }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                LogUtils.eTag(TAG, "向WEB端发送登录请求失败,错误原因：" + t.getMessage());
                loginResult.setValue(new LoginResult(R.string.net_failed));
            }
        });
    }

    /**
     * 个人登录
     */
    public void individualLogin(String username, String password) {
        //保存用户信息到本地
        Map<String, String> map = (Map<String, String>) PreferenceUtil.getObject(PhoneApp.getAppContext(), "user_info_map");
        if (map == null) {
            map = new HashMap<>();
        }
        if (isSavePassWord) {
            //保存用户名密码至sp
            LogUtils.iTag(TAG, "用户选择记住密码。");
            SPUtils.getInstance("cloud_phone").put("pref_user_name", username);
            SPUtils.getInstance("cloud_phone").put("pref_user_pwd", password);

            map.put(username, password);
        } else {
            map.remove(username);
        }
        PreferenceUtil.saveObject(PhoneApp.getAppContext(), "user_info_map", map);

        PhoneService phoneService = ApiClient.getNewClient().create(PhoneService.class);

        LogUtils.iTag(TAG, "向WEB端发起登录请求。username = " + username);
        Call<LoginInfo> call = phoneService.individualLogin(new User(username, password));
        call.enqueue(new Callback<LoginInfo>() {
            @Override
            public void onResponse(Call<LoginInfo> call, Response<LoginInfo> response) {
                int code = response.code();
                if (code == 200) {
                    LogUtils.iTag(TAG, "接收到WEB端响应，登录成功，" + "code == " + code);
                    // A null body makes body.isExpire throw, so this catch turns it into
                    // server_failed instead of a crash.
                    try {
                        //不为空，个人用户  返回数据为空，则不是个人用户
                        LoginInfo body = response.body();
                        // The account counts as individual if the expired flag is set or either
                        // time string is non-empty. For example, isExpire false, todayExpireTime
                        // empty and endTime set gives individual. In the else branch only the flag
                        // is reset, and the earlier expiry keys keep their old values.
                        if (body.isExpire || (!TextUtils.isEmpty(body.todayExpireTime) || !TextUtils.isEmpty(body.endTime))) {
                            PreferenceUtil.put(PhoneApp.getAppContext(), "is_individual_users", true);
                            LogUtils.iTag(TAG, "是个人用户：" + body.userId);
                            // Null times are stored as "" so readers always find a string.
                            PreferenceUtil.put(PhoneApp.getAppContext(), "individual_user_end_time", body.endTime == null ? "" : body.endTime);
                            PreferenceUtil.put(PhoneApp.getAppContext(), "today_expire_time", body.todayExpireTime == null ? "" : body.todayExpireTime);
                            PreferenceUtil.put(PhoneApp.getAppContext(), "is_expire", body.isExpire);
                        } else {
                            PreferenceUtil.put(PhoneApp.getAppContext(), "is_individual_users", false);
                        }
                        // Both kinds of user continue the same way: only the jwt is passed on,
                        // wrapped in a Token.
                        loginResult.setValue(new LoginResult(new Token(body.jwt)));
                    } catch (Exception e) {
                        LogUtils.eTag(TAG, "解析登录数据失败：" + Log.getStackTraceString(e));
                        loginResult.setValue(new LoginResult(R.string.server_failed));
                    }
                } else if (code == 401 || code == 400) {
                    LogUtils.eTag(TAG, "接收到WEB端响应，登录失败，账号或密码错误 " + "code == " + code);
                    loginResult.setValue(new LoginResult(R.string.login_failed));
                } else {
                    LogUtils.eTag(TAG, "接收到WEB端响应，登录失败，服务器异常 " + "code == " + code);
                    loginResult.setValue(new LoginResult(R.string.server_failed));
                }
            }

            @Override
            public void onFailure(Call<LoginInfo> call, Throwable t) {
                LogUtils.eTag(TAG, "向WEB端发送登录请求失败,错误原因：" + t.getMessage());
                loginResult.setValue(new LoginResult(R.string.net_failed));
            }
        });
    }

    /**
     * The username is checked first, so at most one error shows at a time, and the password error
     * appears only once the username passes.
     */
    public void loginDataChanged(String email, String password) {
        if (!isUserNameValid(email)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    /**
     * Applies the same checks in the same order, with the same outcomes as loginDataChanged.
     */
    public void checkChanged(String email, String password) {
        if (!isUserNameValid(email)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    /**
     * Turning saving off deletes the two SP keys at once. The map entry for a username is removed
     * only at that user's next login.
     */
    public void updateSavePassword(boolean isSave) {
        isSavePassWord = isSave;
        if (!isSave) {
            //清除sp中的用户名密码
            SPUtils.getInstance("cloud_phone").remove("pref_user_name");
            SPUtils.getInstance("cloud_phone").remove("pref_user_pwd");
        }
    }

    // A placeholder username validation check
    public boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // A placeholder password validation check
    public boolean isPasswordValid(String password) {
        // Only rejects null and whitespace-only input; no length or character rule is applied.
        return password != null && !password.trim().isEmpty();
    }
}
