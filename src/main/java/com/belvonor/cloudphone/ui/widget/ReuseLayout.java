/*
 * A LinearLayout row inflated from one layout, with a title text and an optional status text. The
 * row is configured from the XML attributes title, hasStatus, statusText and statusColor.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belvonor.cloudphone.R;

public class ReuseLayout extends LinearLayout {

    private TextView titleTextView;

    private TextView statusTextView;

    public ReuseLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ReuseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's views as its children and returns
        // this view, so the lookups below search its own children.
        View root = LayoutInflater.from(context).inflate(R.layout.widget_reuse_layout, this);
        titleTextView = root.findViewById(R.id.title_text_tv);
        statusTextView = (TextView) root.findViewById(R.id.status_tv);
        // With no attributes, both text views keep whatever the inflated layout defines.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ReuseMenuLayout);
            boolean hasStatus = typedArray.getBoolean(R.styleable.ReuseMenuLayout_hasStatus, false);
            String titAttr = typedArray.getString(R.styleable.ReuseMenuLayout_title);
            String statusAttr = typedArray.getString(R.styleable.ReuseMenuLayout_statusText);
            // The status colour is black when the attribute is absent.
            int statusColorAttr = typedArray.getColor(R.styleable.ReuseMenuLayout_statusColor, Color.BLACK);
            // Every value is read into a local before recycle, because the TypedArray must not be
            // used afterwards.
            typedArray.recycle();
            if (hasStatus) {
                statusTextView.setVisibility(VISIBLE);
                statusTextView.setText(statusAttr);
                statusTextView.setTextColor(statusColorAttr);
            } else {
                // Unless hasStatus is true, the status text and colour attributes are ignored and
                // the status view takes no space.
                statusTextView.setVisibility(GONE);
            }
            titleTextView.setText(titAttr);
        }

    }
}
