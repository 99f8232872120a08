/*
 * Builds a modal wait dialog in the TipsDialog style whose content holds a loading indicator. The
 * constructor inflates the layout, starts the indicator, then centers the window and sizes it to
 * its content, so a caller only has to construct and show it.
 */
package com.belvonor.cloudphone.ui.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.belvonor.cloudphone.R;

/**
 * 居中的加载等待框：转动的加载指示器和“加载中”文字。大小随内容，windowManager 不用于计算大小。
 */
public class DefaultWaitDialog extends Dialog {

    public DefaultWaitDialog(@NonNull Context context, WindowManager windowManager) {
        super(context, R.style.TipsDialog);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_default_wait);
        ((AVLoadingIndicatorView) findViewById(R.id.wait_loading_view)).show();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The attributes object is edited in place and then written back, because setAttributes is
        // what makes the window lay out again with the new gravity and size.
        window.setAttributes(layoutParams);
    }
}
