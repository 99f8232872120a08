/*
 * Animates three dots in a row, enlarging one per frame. A self-reposting Runnable advances the
 * frame index every 120 ms and redraws; show starts that loop, while hide and detachment cancel
 * it.
 */
package com.belvonor.cloudphone.ui.widget.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载指示器：三个依次放大的圆点，show 时显示并转动，hide 时隐藏。
 */
public class AVLoadingIndicatorView extends View {

    private static final long FRAME_DELAY = 120;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frame;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2, so the enlarged dot steps left to right and wraps.
            frame = (frame + 1) % 3;
            invalidate();
            // Reposts itself, so the loop continues until removeCallbacks cancels it.
            postDelayed(this, FRAME_DELAY);
        }
    };

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#2F7BFF"));
    }

    public void show() {
        setVisibility(VISIBLE);
        // Removing first stops repeated show calls from stacking loops that would advance frames
        // faster.
        removeCallbacks(tick);
        post(tick);
    }

    public void hide() {
        removeCallbacks(tick);
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending tick so the loop stops scheduling once the view leaves the window.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        // Each dot gets a third of the width; at 300×60, step is 100, radius is 15 and the active
        // dot is 22.5.
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, i == frame ? radius * 1.5f : radius, paint);
        }
    }
}
