/*
 * Compound menu entry that inflates an icon-and-label layout into itself, fills both from the
 * FloatMenuItem XML attributes, and lets callers replace the icon or text afterwards.
 */
package com.belvonor.cloudphone.floatingball;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FloatMenuItem extends RelativeLayout {

    private ImageView itemSrc;
    private TextView itemText;

    /**
     * Both constructors take an AttributeSet, so the item is always built with attributes, as from
     * XML; each routes through initView.
     */
    public FloatMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FloatMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Passing this as root attaches the inflated children directly to this RelativeLayout and
        // returns this, so view and this find the same children.
        View view = RelativeLayout.inflate(context, R.layout.float_menu_item, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatMenuItem);

        itemSrc = view.findViewById(R.id.float_menu_item_iv);
        itemText = findViewById(R.id.float_menu_item_tv);

        if (null != typedArray) {
            // A missing text or src attribute yields null, which leaves the label empty and the
            // icon cleared.
            String text = typedArray.getString(R.styleable.FloatMenuItem_text);
            Drawable src = typedArray.getDrawable(R.styleable.FloatMenuItem_src);

            itemText.setText(text);
            itemSrc.setImageDrawable(src);
        }

        typedArray.recycle();
    }

    public void setItemImage(int resId) {
        itemSrc.setImageResource(resId);
    }

    public Drawable getDrawable() {
        return itemSrc.getDrawable();
    }

    public void setItemSrc(int res) {
        itemSrc.setImageResource(res);
    }

    public void setItemText(String text) {
        itemText.setText(text);
    }
}
