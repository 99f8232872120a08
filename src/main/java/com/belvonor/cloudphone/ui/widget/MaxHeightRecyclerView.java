/*
 * A RecyclerView whose height can be capped by a maxHeight attribute in XML. With a positive cap,
 * measuring uses it as an upper bound, so the list grows with its content up to the cap and
 * scrolls beyond it.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.R;

public class MaxHeightRecyclerView extends RecyclerView {

    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context) {
        // Built from code, no attribute is read and the cap stays 0, so measuring is unchanged.
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The field's current value, 0, is the default when the attribute is absent. Negative
        // layout constants such as wrap_content fail the positive test in onMeasure and leave the
        // height uncapped.
        mMaxHeight = styledAttributes.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, mMaxHeight);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The AT_MOST spec replaces the parent's height spec. For example, with a 300px cap, ten
        // 50px rows measure 300px and four rows measure 200px.
        super.onMeasure(widthSpec, mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
