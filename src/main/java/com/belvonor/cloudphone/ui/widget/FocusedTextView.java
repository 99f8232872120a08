/*
 * A text view that reports itself as focused at all times, so focus-dependent behaviour such as
 * marquee scrolling runs without holding real focus.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FocusedTextView extends AppCompatTextView {
    public FocusedTextView(Context context) {
        super(context);
    }

    public FocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /*
     * Override默认的实现，使该View在任何时候都宣称自己获得了Focus。
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
