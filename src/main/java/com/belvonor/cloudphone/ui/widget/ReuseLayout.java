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

/**
 * Row with a title and an optional status text, configured from the ReuseMenuLayout attributes.
 */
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
        View root = LayoutInflater.from(context).inflate(R.layout.widget_reuse_layout, this);
        titleTextView = root.findViewById(R.id.title_text_tv);
        statusTextView = (TextView) root.findViewById(R.id.status_tv);
        // Without attrs, both texts keep the values from the layout.
        if (attrs != null) {
            // These indices follow the order the ReuseMenuLayout styleable generates: 0 status
            // flag, 1 status color, 2 status text, 3 title. Changing the attribute order changes
            // their meaning.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ReuseMenuLayout);
            boolean hasStatus = typedArray.getBoolean(0, false);
            String titAttr = typedArray.getString(3);
            String statusAttr = typedArray.getString(2);
            int statusColorAttr = typedArray.getColor(1, Color.BLACK);
            typedArray.recycle();
            // The status is hidden unless the flag is true. Its color defaults to black.
            if (hasStatus) {
                statusTextView.setVisibility(VISIBLE);
                statusTextView.setText(statusAttr);
                statusTextView.setTextColor(statusColorAttr);
            } else {
                statusTextView.setVisibility(GONE);
            }
            titleTextView.setText(titAttr);
        }

    }
}
