/*
 * A RelativeLayout that logs each layout pass and size change and tells one listener when its
 * height changes by more than 150 pixels.
 */
package com.belvonor.cloudphone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;

public class SellRelativeLayout extends RelativeLayout {

    private IOnScreenSizeChanged listener;

    public SellRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LogUtils.iTag("SellRelativeLayout", "SellRelativeLayout  onLayoutchanged:" + changed + "  l:" + l + "  t:" + t + "  r:" + r + "b:" + b);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.iTag("SellRelativeLayout", "SellRelativeLayout  onSizeChangedw:" + w + "  h:" + h + "  oldw:" + oldw + "  oldh:" + oldh);
        // Width changes alone never notify. Android passes oldh as 0 on the first sizing, so a
        // first height of 1920 (difference 1920) notifies. A later change from 1920 to 1100
        // (difference 820) also notifies, while 1920 to 1850 (difference 70) does not.
        if (listener != null && Math.abs(oldh - h) > 150) {
            listener.OnScreenChange(w, h, oldw, oldh);
        }

    }

    public void setOnScreenChange(IOnScreenSizeChanged onScreenChange) {
        this.listener = onScreenChange;
    }

}
