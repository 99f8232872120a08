/*
 * ProgressBar that draws its progress as a percentage label near the right end of the bar. Each
 * setProgress call first rebuilds the label text, then lets ProgressBar store the value and
 * redraw, and onDraw paints the label over the standard bar.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DownloadProgressBar extends ProgressBar {

    private Paint mPaint;
    private String text;

    public DownloadProgressBar(Context context) {
        super(context);
        initView();
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 更新显示的百分比文字后再调用ProgressBar的setProgress（）方法。
     * @param progress
     */
    @Override
    public synchronized void setProgress(int progress) {
        // The text is updated before super, so any redraw that follows already sees the new
        // percentage.
        setValue(progress);
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = new Rect();		//rect是一个矩形，刚好装进Text
        mPaint.getTextBounds(text, 0, text.length(), rect);    //获取text的矩形，存在rect中。
        // Centres the label on the point 90% across and halfway down; on a 500 by 40 bar that
        // point is (450, 20).
        int textX = getWidth()*9/10 - rect.centerX();   //调整text的水平位置
        int textY = getHeight()/2 - rect.centerY();     //调整text的垂直位置
        canvas.drawText(this.text, textX, textY, this.mPaint);		//绘制text

    }

    /**
     * 初始化绘制文字的画笔
     */
    private void initView() {
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(32);
    }

    /**
     * 用于修改显示百分比的值。
     */
    private void setValue(int progress) {
        //下载百分比=progress*100/max
        this.text = progress * 100 / getMax() + "%";
    }
}
