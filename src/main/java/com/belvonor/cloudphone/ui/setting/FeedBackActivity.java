/*
 * Lets a signed-in user type feedback and send it to the server. initData loads the stored token
 * and wires a submit button. The button either shows a timed tip for empty input or calls
 * feedBackSubmit, which posts the text with the token's JWT through Retrofit and closes the screen
 * on a 200 or 201 reply. A text watcher shows the same kind of timed tip once the input reaches
 * 500 characters, and onDestroy dismisses any tip still showing.
 */
package com.belvonor.cloudphone.ui.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.FeedBackContent;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedBackActivity extends BaseActivity {

    private static final String TAG = "FeedBackActivity";

    private EditText feedEditText;

    /**
     * Captured from the edit text on each click and read later by feedBackSubmit, so it holds the
     * text as of the last submit press.
     */
    private String suggestions;

    /**
     * Read once in initData and used by feedBackSubmit; a later change to the stored token is not
     * seen by this screen.
     */
    private Token token;

    private Button submit;

    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread that showed the tip.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable dismissTipRunnable;

    @Override
    protected int setLayoutId() {
        return R.layout.setting_feedback;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.toolbar_title_feedback);

        feedEditText = findViewById(R.id.feed_content);

        submit = findViewById(R.id.check_submit);
        token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());

        // A single shared Runnable, so both the empty-input tip and the length tip schedule the
        // same dismiss after 2000 ms.
        dismissTipRunnable = this::dismissTipDialog;

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestions = feedEditText.getText().toString();
                // Only an exactly empty string is rejected; text made only of spaces is still
                // sent.
                if (suggestions == null || suggestions.equals("")) {
                    showTipsDialog("请输入您的意见");
                    mHandler.postDelayed(dismissTipRunnable,2000);
                } else {
                    feedBackSubmit();
                }
            }
        });

        feedEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit at or above 500 characters. Each further keystroke past that
                // length shows the tip again and queues another dismiss, and the watcher itself
                // does not shorten the text.
                if (editable.toString().length() >= 500) {
                    showTipsDialog("最大字数为500");
                    mHandler.postDelayed(dismissTipRunnable, 2000);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismissing directly keeps a tip shown within the last 2000 ms from outliving the
        // activity.
        dismissTipDialog();
        super.onDestroy();
    }

    private void feedBackSubmit()
    {
        PhoneService service = ApiClient.getClient().create(PhoneService.class);
        final Call<Void> callRegisterInfo = service.feedBack(token.getJWT(),new FeedBackContent(suggestions));
        callRegisterInfo.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any other status is only logged and the screen stays open, e.g. a 400 reply
                // leaves the text in place.
                int result = response.code();
                LogUtils.i(TAG, "意见反馈已提交 code为 " + result + " result " + response.message().toString());
                if (result == 201 || result == 200){
                    ToastUtils.showToast("意见反馈已提交");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network failures are only logged; the user sees no message.
                LogUtils.eTag(TAG, "向WEB端发送登录请求失败,错误原因：" + t.getMessage());
            }
        });
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
