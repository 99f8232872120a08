/*
 * Lets the user type a code by hand and hands it back to the caller as an activity result. On
 * creation it schedules its own finish after the scan time given in the intent, 30 seconds by
 * default. onDestroy removes that pending finish. The buttons go back, switch to scanning, or
 * return non-blank text under the result extra.
 */
package com.belvonor.cloudphone.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.blankj.utilcode.util.LogUtils;

/**
 * 扫码输入页面
 */
public class InputCodeActivity extends AppCompatActivity {
    private static final String TAG = "InputCodeActivity";
    public static final String EXTRA_RESULT = "result";
    EditText mEdit;
    /**
     * Both are set only when a launching intent exists, and together they form the auto-close
     * timer.
     */
    private Handler handler;
    private Runnable finishRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_code);
        mEdit = findViewById(R.id.edit_text);
        Intent intent = getIntent();
        if (intent != null) {
            // The value is in milliseconds, as postDelayed expects: an extra of 15000 closes the
            // page after 15 s, and a missing extra gives 30000.
            long scanTime = intent.getLongExtra(Constants.EXTRA_SCAN_TIME, 30 * 1000);
            LogUtils.iTag(TAG, "scanTime = " + scanTime);
            finishRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            // The main looper makes finish run on the UI thread.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(finishRunnable, scanTime);
        }
    }

    public void onClick(View v) {
        // The clicked view's id picks the action.
        switch (v.getId()) {
            case R.id.action_bar_back: {
                hideSoftKey(mEdit);
                // Back returns this code with no data, so the caller can tell it apart from
                // switching to scan, which leaves the default cancelled result.
                setResult(CloudPhoneContents.TAG_SCAN_RESULT_INPUT_BACK);
                finish();
            } break;
            case R.id.switch_to_scan:
                hideSoftKey(mEdit);
                finish();
                break;
            case R.id.ok:
                // Blank or whitespace-only text is ignored and the page stays open; other text is
                // returned untrimmed, so "  ab " comes back as "  ab ".
                if (!TextUtils.isEmpty(mEdit.getText().toString().trim())) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT, mEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    hideSoftKey(mEdit);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finish so it cannot fire after the activity is gone.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }

    //隐藏虚拟键盘
    private void hideSoftKey(View editText) {
        // The hide call uses the view's window token, so the view must be attached to a window.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}
