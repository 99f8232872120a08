/*
 * A centered, content-sized dialog with one tips text. setTipsText shows the dialog if it is
 * hidden and then sets the message from a string resource id, so one call both opens the dialog
 * and updates its message.
 */
package com.belvonor.cloudphone.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvonor.cloudphone.R;

public class RequestWaitDialog extends Dialog {
    private TextView tipsContextTv;

    public RequestWaitDialog(@NonNull Context context, WindowManager windowManager) {
        super(context, R.style.TipsDialog);
        initView(windowManager);
    }

    public void setTipsText(int tipsId) {
        if (!isShowing()) {
            show();
        }
        // tipsId must be a string resource id, since setText(int) looks the text up in resources.
        tipsContextTv.setText(tipsId);
    }


    private void initView(WindowManager windowManager) {
        setContentView(R.layout.dialog_request_wait_layout);
        tipsContextTv = findViewById(R.id.tips_context_tv);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        windowManager.getDefaultDisplay();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Changes to the attributes object take effect only once they are passed back through
        // setAttributes.
        window.setAttributes(layoutParams);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
