// Stand-in for the XPopup library (com.lxj.xpopup): ConfirmPopupView as a plain confirm dialog; only the members this app calls.
package com.lxj.xpopup.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * A confirm dialog. With a bind layout, that layout is inflated in the constructor (so callers
 * can look up their own views before show()) and shown as is. Without one, a title, a content
 * line and cancel / confirm buttons are built in code.
 */
public class ConfirmPopupView extends Dialog {

    private final OnConfirmListener confirmListener;
    // Qualified: Dialog inherits a member type of the same simple name.
    private final com.lxj.xpopup.interfaces.OnCancelListener cancelListener;

    /**
     * With a bind layout, this stub sets no title, content or button text and attaches no
     * listener, so neither listener fires. XPopup instead finds the title, content, cancel and
     * confirm views by id in that layout and fills and wires them.
     */
    public ConfirmPopupView(Context context, int bindLayoutId, CharSequence title,
            CharSequence content, CharSequence cancelText, CharSequence confirmText,
            OnConfirmListener confirmListener,
            com.lxj.xpopup.interfaces.OnCancelListener cancelListener,
            boolean isHideCancel) {
        // Built on Dialog here, while XPopup's ConfirmPopupView is a view that the library
        // attaches and shows itself.
        super(context);
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (bindLayoutId != 0) {
            setContentView(LayoutInflater.from(context).inflate(bindLayoutId, null, false));
        } else {
            setContentView(buildDefaultLayout(context, title, content, cancelText, confirmText,
                    isHideCancel));
        }
    }

    private View buildDefaultLayout(Context context, CharSequence title, CharSequence content,
            CharSequence cancelText, CharSequence confirmText, boolean isHideCancel) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);

        TextView titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        root.addView(titleView);

        TextView contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setPadding(0, pad / 2, 0, pad);
        contentView.setText(content);
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);

        TextView cancelButton = makeButton(context, TextUtils.isEmpty(cancelText) ? "Cancel" : cancelText, pad);
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setVisibility(isHideCancel ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            dismiss();
        });
        buttons.addView(cancelButton);

        TextView confirmButton = makeButton(context, TextUtils.isEmpty(confirmText) ? "OK" : confirmText, pad);
        confirmButton.setTextColor(Color.rgb(0x21, 0x96, 0xF3));
        confirmButton.setOnClickListener(v -> {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
            dismiss();
        });
        buttons.addView(confirmButton);
        return root;
    }

    private static TextView makeButton(Context context, CharSequence text, int pad) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setClickable(true);
        return button;
    }
}
