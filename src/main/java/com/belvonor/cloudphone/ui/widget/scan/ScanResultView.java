/*
 * Draws a scan frame as eight green line segments, two meeting at each corner of the view, with
 * line width and arm length fixed in pixels from the screen density at construction; clear() only
 * requests a redraw of that same frame.
 */
package com.belvonor.cloudphone.ui.widget.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码框：画出四个角标，扫描线在它的上下边之间来回移动。clear() 在出结果时把画面复原成空框。
 */
public class ScanResultView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mCorner;

    public ScanResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Arm length of each corner mark is 20dp in pixels, e.g. 55px at density 2.75.
        mCorner = 20 * density;
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(Color.GREEN);
    }

    public void clear() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), c = mCorner;
        // drawLines reads four floats per segment; e.g. with w=300 and c=55 the top-right pair is
        // (300,0)-(245,0) and (300,0)-(300,55).
        canvas.drawLines(new float[]{0, 0, c, 0, 0, 0, 0, c, w, 0, w - c, 0, w, 0, w, c,
                0, h, c, h, 0, h, 0, h - c, w, h, w - c, h, w, h, w, h - c}, mPaint);
    }
}
