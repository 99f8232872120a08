/*
 * Lets a signed-in user change their password. initData wires three masked fields, a submit button
 * and an inline rule hint, and the click handler checks the entries before submitPassword sends
 * the old and new password with the stored JWT. Every input tip is shown with showTipsDialog and
 * closed 2000 ms later through the shared dismissTipRunnable posted on mHandler. A 200 reply leads
 * to logout, and a 400 reply's JSON body picks the error tip. The oldPwd and newPwd fields carry
 * the values read on the last click into submitPassword, so that call must follow the click
 * handler setting them.
 */
package com.belvonor.cloudphone.ui.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.data.UpdatePassword;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModifyPwdActivity extends BaseActivity {

    private static final String TAG = "ModifyPwdActivity";

    private Token token;
    private String old_password = "";
    private EditText oldPwdEditText;
    private EditText newPwdEditText;
    private EditText confirmPwdEditText;
    private Button pwdSubmit;

    private String oldPwd = "";
    private String newPwd = "";
    private String confirmPwd = "";

    private TextView newPwd_error;
    /**
     * Main-thread handler that runs the delayed dialog dismissal; each tip on this screen posts
     * dismissTipRunnable here with a 2000 ms delay.
     */
    private Handler mHandler = new Handler();
    // 密码规则
    private static final String INPUT_PATTERN = "(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[^a-zA-Z0-9]).{8,30}";
    /**
     * Built once in initData and reused by every tip, so each postDelayed schedules the same
     * dismissTipDialog call.
     */
    private Runnable dismissTipRunnable;
    @Override
    protected void initData(Bundle bundle) {
        setTitleText(R.string.toolbar_title_chang_pwd);
        oldPwdEditText = findViewById(R.id.old_pwd_ev);
        newPwdEditText = findViewById(R.id.new_pwd_ev);

        confirmPwdEditText = findViewById(R.id.check_pwd_ev);
        pwdSubmit = findViewById(R.id.check_bt);
        newPwd_error = findViewById(R.id.new_pwd_error);
        oldPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dismissTipRunnable = () -> {
            dismissTipDialog();
        };
        // Loaded once when the screen is set up; the submit request uses this token and does not
        // read preferences again.
        token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
        old_password = PreferenceUtil.getPassword(PhoneApp.getAppContext());
        pwdSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPwd = oldPwdEditText.getText().toString();
                newPwd = newPwdEditText.getText().toString();
                confirmPwd = confirmPwdEditText.getText().toString();
                // Logs only the lengths of the three entries, not their contents.
                LogUtils.iTag(TAG, "old_password length " + oldPwd.length() + "/new password length " + newPwd.length() + "/confirm password length " + confirmPwd.length());
                // The empty check comes first, so three empty fields show the empty tip rather
                // than the mismatch tip. INPUT_PATTERN is not checked on submit; a bad format
                // comes back from the server as error 679.
                if (newPwd.equals("") || oldPwd.equals("") || confirmPwd.equals("")) {
                    showTipsDialog("密码不能为空");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                } else if (!confirmPwd.equals(newPwd)) {
                    showTipsDialog("两次密码输入不一致，请重新输入");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                } else {
                    submitPassword();
                }
            }
        });
        newPwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The rule is checked only when the field loses focus, not while typing.
                if (!hasFocus) {
                    // INPUT_PATTERN needs at least one digit, one uppercase letter, one lowercase
                    // letter and one other character, 8 to 30 characters in all. "Abcdef1!"
                    // matches; "abcdefg1" fails because it has no uppercase letter and no symbol.
                    Matcher m = Pattern.compile(INPUT_PATTERN).matcher(newPwdEditText.getText().toString());
                    // An empty field hides the hint, so clearing the field also clears the error.
                    if (!m.matches() && newPwdEditText.getText().toString().length() > 0) {
                        newPwd_error.setVisibility(View.VISIBLE);
                    } else {
                        newPwd_error.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        newPwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The LengthFilter below caps the field at 30 characters, so 30 is the largest
                // length this check can see. The same check is repeated for the other two fields.
                if (s.toString().length() >= 30) {
                    showTipsDialog("密码长度已经是最大长度");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                }
            }
        });

        confirmPwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 30) {
                    showTipsDialog("密码长度已经是最大长度");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                }
            }
        });

        oldPwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 30) {
                    showTipsDialog("密码长度已经是最大长度");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                }
            }
        });
        // Applied to all three fields after the length filter. Returning null keeps the inserted
        // text; otherwise the text with pattern matches removed and its ends trimmed is inserted
        // instead. A single typed character can never match a rule that needs eight characters, so
        // replaceAll removes nothing and only trim acts: typing "a" keeps "a", while typing a
        // space becomes "" and is dropped.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                Pattern p = Pattern.compile(INPUT_PATTERN);
                Matcher m = p.matcher(source);
                // Text that keeps to the password rule (pasted or autofilled) is taken as it is.
                return m.matches() ? null : m.replaceAll("").trim();
            }
        };

        // Filters run in array order, so inserted text is cut to fit within 30 characters before
        // the pattern filter sees it.
        oldPwdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30), filter});
        newPwdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30), filter});
        confirmPwdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30), filter});

    }

    /**
     * Sends the values last read by the click handler; the call is enqueued and the callback
     * handles the reply asynchronously.
     */
    private void submitPassword() {
        PhoneService service = ApiClient.getClient().create(PhoneService.class);
        Call<Void> call = service.modifyPassword(token.getJWT(), new UpdatePassword(oldPwd, newPwd));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int code = response.code();
                String result = response.message().toString();

                try {
                    LogUtils.iTag(TAG, "result " + result + "code " + code);
                    // Only 200 and 400 are acted on; any other status is only logged.
                    if (code == 200) {
                        ToastUtils.showToast("密码修改成功，请重新登录");
                        logout();
                    } else if (code == 400) {
                        // The 400 body is JSON whose code field selects the tip: 678 shows the
                        // wrong-old-password tip and 679 the bad-new-format tip. Any other value,
                        // or a missing field (optInt gives 0), shows nothing. Read or parse
                        // failures land in the catch and are only logged.
                        String data = response.errorBody().string();
                        if (data != null) {
                            JSONObject json = new JSONObject(data);
                            int err = json.optInt("code");
                            if (err == 678) {
                                showTipsDialog("旧密码输入有误");
                                mHandler.postDelayed(dismissTipRunnable, 2000);
                            } else if (err == 679) {
                                showTipsDialog("新密码格式错误");
                                mHandler.postDelayed(dismissTipRunnable, 2000);
                            }
                        }
                    }


                } catch (IOException | JSONException e) {
                    LogUtils.eTag(TAG, "修改失败 e" + e.getMessage());

                }
            }
            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                // A transport failure is only logged; the user sees no tip.
                LogUtils.eTag(TAG, "向WEB端发送登录请求失败,错误原因：" + e.getMessage());
            }
        });
    }

    /**
     * Blanks the stored current_http_ip, then posts TOKEN_UN_VALID on the default EventBus so
     * subscribers can react to the ended session, then closes this screen.
     */
    private void logout() {
        LogUtils.iTag(TAG, "退出登录");
        PreferenceUtil.put(PhoneApp.getAppContext(), "current_http_ip", "");
        EventMessageInfo ev = new EventMessageInfo<>(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID);
        EventBus.getDefault().post(ev);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes any tip that is still open before the activity is destroyed.
        dismissTipDialog();
        super.onDestroy();
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.settings_change_pwd;
    }


}
