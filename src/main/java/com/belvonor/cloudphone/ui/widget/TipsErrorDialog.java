/*
 * Shows a centered tip message in a dialog that is 65% of the display width. Tapping the text
 * closes the dialog unless isNeedDismiss(false) was called. The constructor builds the view, so
 * setTipsText can be called right after construction.
 */
package com.belvonor.cloudphone.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvonor.cloudphone.R;

public class TipsErrorDialog extends Dialog {

    private TextView tipsTextView;

    private boolean isNeedDismiss = true;

    public TipsErrorDialog(Context context, WindowManager wm) {
        super(context, R.style.TipsDialog);
        initView(wm);
    }

    public void setTipsText(String text) {
        tipsTextView.setText(text);
    }

    private void initView(WindowManager wm) {
        setContentView(R.layout.dialog_tips_layout);
        tipsTextView = (TextView) findViewById(R.id.show_tips_tv);
        tipsTextView.setOnClickListener(v -> {
            // The flag is read at tap time, so a change made while the dialog is showing applies
            // to the next tap.
            if (isNeedDismiss) {
                dismiss();
            }
        });
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Display display = wm.getDefaultDisplay();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // For example, on a 1080-pixel-wide display, 1080 * 0.65 gives 702 after the int cast. The
        // height follows the content.
        layoutParams.width = (int) (display.getWidth() * 0.65);   //设置宽度
        window.setAttributes(layoutParams);
    }

    public void isNeedDismiss(boolean need) {
        isNeedDismiss = need;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
