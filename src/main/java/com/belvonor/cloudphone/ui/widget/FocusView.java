/*
 * Draws a fixed-size square white outline and positions it by translation so that its centre lands
 * on a requested point, with no layout changes.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 拍照界面点击对焦时显示的对焦框：一个固定大小的方框，由 FocusOverlayManager 摆到手指处并显示、隐藏。
 */
public class FocusView extends View {

    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FocusView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 72 dp converted to pixels, so a density of 2 gives 144 px.
        mSize = (int) (72 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs, so the view is always mSize square whatever its
        // layout params say.
        setMeasuredDimension(mSize, mSize);
    }

    /**
     * 把方框的中心移到 (x, y)。
     */
    public void moveTo(int x, int y) {
        // Translation is relative to the laid-out position; with mSize 144, x = 300 gives
        // translationX 228.
        setTranslationX(x - mSize / 2f);
        setTranslationY(y - mSize / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the rectangle edge, so insetting by its width keeps the line
        // from being clipped at the view bounds.
        float inset = mPaint.getStrokeWidth();
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }
}
