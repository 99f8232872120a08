/*
 * A compound button that inflates an image-and-text layout into itself and fills it from three
 * custom XML attributes: image, text and selected state. The chosen state goes through the
 * overridden setSelected, which logs it and passes it to LinearLayout. From there it reaches the
 * child views, so selector drawables on them can follow.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.blankj.utilcode.util.LogUtils;

public class HasTextAndImageButton extends LinearLayout {
    private static final String TAG = "HasTextAndImageButton";

    /**
     * This constructor does not inflate the child layout, so a view built in code without
     * attributes has no image or text children.
     */
    public HasTextAndImageButton(Context context) {
        super(context);
    }

    public HasTextAndImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public HasTextAndImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.button_image_and_text, this);
        ImageView btImage = view.findViewById(R.id.bt_image);
        TextView btText = view.findViewById(R.id.bt_text);

        //获取自定的属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HasTextAndImageButton);
        //获取相应属性的值
        int imageResId = typedArray.getResourceId(R.styleable.HasTextAndImageButton_image, R.mipmap.selected_phone_home_iv);
        // Text is null when unset, the image falls back to a default, and the flag falls back to
        // false.
        String attrsText = typedArray.getString(R.styleable.HasTextAndImageButton_text);
        boolean viewSelected = typedArray.getBoolean(R.styleable.HasTextAndImageButton_viewSelected, false);

        // The typed array is recycled only after all three values are read, because it must not be
        // used after recycling.
        typedArray.recycle();
        LogUtils.iTag(TAG, "attrsText == " + attrsText + ", viewSelected == " + viewSelected);

        btImage.setImageResource(imageResId);
        btText.setText(attrsText);
        // Called through the override, so the initial state is logged too.
        this.setSelected(viewSelected);

    }

    @Override
    public void setSelected(boolean selected) {
        LogUtils.iTag(TAG, "setSelected() selected == " + selected);
        super.setSelected(selected);
    }
}
