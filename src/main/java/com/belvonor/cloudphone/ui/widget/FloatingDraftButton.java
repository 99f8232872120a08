/*
 * Draws a round floating button and lets the user drag it vertically within the screen. The button
 * is a filled inner circle and a ring, with centred text and an optional bitmap on top. While the
 * text is empty, a repeating animator cycles three network-level icons over a red disc. initView
 * loads the default icon and its scale factors, and creates the paints before any draw. onTouch
 * moves the view with layout() and treats a short press as a click by not consuming ACTION_UP.
 */
package com.belvonor.cloudphone.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.utils.ScreenUtil;

public class FloatingDraftButton extends View implements View.OnTouchListener {
    private static final String TAG = "FloatingDraftButton";
    public static String LIGHT_RED = "#DEBCAA";
    public static String RED = "#FF3131";
    public static String LIGHT_GREEN = "#D2EBD4";
    public static String GREEN = "#14CF2A";
    public static String LIGHT_ORANGE = "#DEDA9D";
    public static String ORANGE = "#FFA200";
    public static String LIGHT_GRAY = "#D3D3D3";
    public static String GRAY = "#BABABA";

    /**
     * Colours are stored as strings and parsed with Color.parseColor on every draw, so a value it
     * cannot parse throws during onDraw.
     */
    private String circleColor = RED;
    private String ringColor = LIGHT_RED;

    private Paint paint;
    private Paint bitPaint;
    private Paint circlePaint;

    private Bitmap bitmap;
    private String mText = "";

    private Paint mPaint;
    private Paint netPaint;


    //定义一个图标默认高度
    int viewSize = 55;
    private Bitmap floatBitmap;
    int floatBitmapWidth;
    int floatBitmapHeight;
    /**
     * Ratios from the icon's pixel size to viewSize in pixels; for example, 55 dp at density 2 is
     * 110 px, so a 220 px icon gets a scale of 0.5.
     */
    float scaleWidth;
    float scaleHeight;

    /**
     * Decoded once on the first startAnimator call and kept for later runs.
     */
    private Bitmap[] mNetLevelBitmaps = null;
    private Bitmap mNetLevelBitmap;


    /**
     * Raw screen coordinates: last* is updated on every move, while origin* keeps the ACTION_DOWN
     * point for the click check on ACTION_UP.
     */
    int lastX;
    int lastY;
    int originX;
    int originY;
    private ValueAnimator valueAnimator;


    /**
     * Cancelling and nulling the animator is what lets a later startAnimator build a new one.
     */
    public void stopAnimator() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }
    }

    public boolean isRunning() {
        return valueAnimator != null && valueAnimator.isRunning();
    }

    public void startAnimator() {
        if (valueAnimator != null) {
            return;
        }
        // Values run from 0 to 6 in one second, slowing toward the end; the listener maps 0–2, 3–4
        // and 5–6 to the three icons.
        valueAnimator = ValueAnimator.ofInt(0, 6).setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // netPaint is created in initView, so this relies on the constructor having run.
        netPaint.setAntiAlias(true);
        netPaint.setStyle(Paint.Style.STROKE);

        if (mNetLevelBitmaps == null) {
            mNetLevelBitmaps = new Bitmap[]{
                    BitmapFactory.decodeResource(getResources(), R.drawable.net_level_1),
                    BitmapFactory.decodeResource(getResources(), R.drawable.net_level_2),
                    BitmapFactory.decodeResource(getResources(), R.drawable.net_level_3)
            };
        }

        // When text is set, the animator is created but not started, and the field stays non-null.
        // Further calls then return at the guard until stopAnimator clears it.
        if (TextUtils.isEmpty(mText)) {
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int progress = (int) animation.getAnimatedValue();
                    if (progress <= 2) {
                        mNetLevelBitmap = mNetLevelBitmaps[0];
                    } else if (progress <= 4) {
                        mNetLevelBitmap = mNetLevelBitmaps[1];
                    } else {
                        mNetLevelBitmap = mNetLevelBitmaps[2];
                    }
                    invalidate();
                }
            });
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.start();
        } else {
            mNetLevelBitmap = null;
        }
    }

    private void initView() {
        //获取浮游按钮的默认尺寸
        floatBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.float_button_icon);

        floatBitmapWidth = floatBitmap.getWidth();
        floatBitmapHeight = floatBitmap.getHeight();

        int newWith = ScreenUtil.dip2px(getContext(), viewSize);
        int newHeigth = ScreenUtil.dip2px(getContext(), viewSize);

        scaleWidth = ((float) newWith / floatBitmapWidth);
        scaleHeight = ((float) newHeigth / floatBitmapHeight);
        bitPaint = new Paint();
        paint = new Paint();
        circlePaint = new Paint();
        mPaint = new Paint();
        netPaint = new Paint();
    }

    private boolean isNetwork = true;

    /**
     * Takes effect only on the next invalidate, because this setter does not redraw.
     */
    public void setNetwork(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i(TAG, "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setmText(String mText) {
        this.mText = mText;
        invalidate();
    }

    /**
     * These two colour setters do not invalidate, so the new colour shows on the next draw.
     */
    public void setInnerCircleColor(String circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleColor(String ringColor) {
        this.ringColor = ringColor;
    }

    public FloatingDraftButton(Context context) {
        this(context, null);
    }

    public FloatingDraftButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingDraftButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i(TAG, "Constuctor");

        initView();
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;

        // The ring's stroke is 5 dp wide and centred on 24.5 dp, so it covers 22 to 27 dp and
        // overlaps the 22.5 dp fill by half a dp, which leaves no gap.
        int circleRadis = ScreenUtil.dip2px(getContext(), 22.5f);
        int strokeRadis = ScreenUtil.dip2px(getContext(), 24.5f);

        paint.setAntiAlias(false);

        paint.setColor(Color.parseColor(circleColor));

        circlePaint.setColor(Color.parseColor(ringColor));

        canvas.drawCircle(centerX, centerY, circleRadis, paint);

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ScreenUtil.dip2px(getContext(), 5));

        canvas.drawCircle(centerX, centerY, strokeRadis, circlePaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(sp2px(getContext(), 12f));

        // Any non-empty text hides the network icon even while the animator keeps running.
        if (!mText.equals("")) {
            mNetLevelBitmap = null;
        }

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float top = fontMetrics.top;//基线到字体上边框的距离
        float bottom = fontMetrics.bottom;//基线到字体下边框的距离

        // Shifts the baseline so the text box is centred on centerY; for example, top −40 and
        // bottom 10 give 50/2 − 10 = 15, which puts the baseline 15 px below centre.
        float baseLineY = (bottom - top) / 2 - bottom;//基线中间点的y轴计算公式

        canvas.drawText(mText, centerX, centerY + baseLineY, mPaint);

        bitPaint.setAntiAlias(true);
        bitPaint.setStyle(Paint.Style.STROKE);

        if (null != bitmap) {
            // A bitmap equal to the default icon is replaced by a scaled copy. Later draws compare
            // that copy, whose size differs, so the scaling runs once per setBitmap call.
            if (bitmap.sameAs(floatBitmap)){
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth,scaleHeight);
                bitmap = Bitmap.createBitmap(floatBitmap, 0, 0, floatBitmapWidth, floatBitmapHeight, matrix, true);
            }

            int bitmapTop = centerY - bitmap.getHeight() / 2;
            int bitmapLeft = centerX - bitmap.getWidth() / 2;

            canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, bitPaint);
        }

        //网络状态
        if (mNetLevelBitmap != null && isNetwork) {

            // Paints the fixed red colours over the discs, hiding the text and bitmap under the
            // animated icon.
            paint.setColor(Color.parseColor(RED));

            circlePaint.setColor(Color.parseColor(LIGHT_RED));

            canvas.drawCircle(centerX, centerY, strokeRadis, circlePaint);


            canvas.drawCircle(centerX, centerY, circleRadis, paint);

            canvas.drawBitmap(mNetLevelBitmap, getWidth() / 2 - mNetLevelBitmap.getWidth() / 2, getHeight() / 2 - mNetLevelBitmap.getHeight() / 2, netPaint);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) motionEvent.getRawX();
                lastY = (int) motionEvent.getRawY();
                originX = lastX;
                originY = lastY;
                break;
            case MotionEvent.ACTION_MOVE:

                //手指纵向移动的距离，只允许上下拖动
                int dy = (int) motionEvent.getRawY() - lastY;

                int l = view.getLeft();
                int b = view.getBottom() + dy;
                int r = view.getRight();
                int t = view.getTop() + dy;
                //设置不能移除手机屏幕
                if (l < 0) {
                    l = 0;
                    r = l + view.getWidth();
                }
                //状态栏高度
                if (t < ScreenUtil.getStatusHeight(getContext())) {
                    t = ScreenUtil.getStatusHeight(getContext());
                    b = t + view.getHeight();
                }

                //获取屏幕宽度 高度
                int width = ScreenUtil.getScreenWidth(getContext());
                int height = ScreenUtil.getScreenHeight(getContext());

                if (r > width) {
                    r = width;
                    l = r - view.getWidth();
                }
                if (b > height) {
                    b = height;
                    t = b - view.getHeight();
                }
                view.layout(l, t, r, b);
                lastX = (int) motionEvent.getRawX();
                lastY = (int) motionEvent.getRawY();
                view.postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Sums the x and y movement before taking the absolute value. Moving 5 right and 8
                // down gives 13 < 20, so the event is left unconsumed and the view's own click
                // handling can run.
                if (Math.abs((int) motionEvent.getRawX() - originX + (int) motionEvent.getRawY() - originY) < 20) {
                   return false;
                }
                return true;
        }
        return false;
    }

    public static int sp2px(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adds 0.5 before truncating to round to the nearest pixel: 14 sp at scaledDensity 1.75
        // gives 24.5 + 0.5 = 25.
        return (int) (sp * scale + 0.5f);
    }
}
