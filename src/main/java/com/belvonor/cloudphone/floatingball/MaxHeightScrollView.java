/*
 * ScrollView that caps its measured height at an optional maxHeight attribute: onMeasure swaps the
 * height spec for AT_MOST maxHeight, so the view grows with its content up to that cap and scrolls
 * beyond it. The remaining overrides delegate to ScrollView unchanged.
 */
package com.belvonor.cloudphone.floatingball;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView implements View.OnScrollChangeListener {

    private int scrollHeight = 0;
    private int currentHeight = 0;
    private int maxHeight;  //最大高度
    private float startY;
    private float endY;
    private static final String  TAG = "MaxHeightScrollView";


    public MaxHeightScrollView(Context context) {
        this(context, null);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        // Falls back to the field's initial 0 when the attribute is absent, which leaves measuring
        // uncapped.
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, maxHeight);
        typedArray.recycle();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(maxHeight > 0){
            // Replaces the parent's spec outright, so a parent limit smaller than maxHeight is
            // ignored: with maxHeight 600 px, 900 px of content measures 600 and 400 px measures
            // 400.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }

}
