/*
 * Draws a floating button with a badge and a two-item expandable menu inside an overlay window,
 * and turns touches into vertical drags or taps. Touches on the button are intercepted here. Down
 * and move events reposition the window through WindowManager.updateViewLayout, using the layout
 * params handed in by setParams. An up event whose total travel stays within 5 px toggles the
 * menu. Expanding and collapsing animate the menu layout's height between zero and the height
 * measured once after construction, and notify the expand listener so FloatWindowManager can show
 * or hide its tap-catching backdrop. setParams must be called before any drag or screen change,
 * since both write into those params.
 */
package com.belvonor.cloudphone.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.floatingball.FloatMenuItem;
import com.belvonor.cloudphone.utils.ScreenUtil;
import com.blankj.utilcode.util.LogUtils;

import q.rorbin.badgeview.QBadgeView;

public class FloatButtonView extends FrameLayout {

    private static final String TAG = "FloatButtonView";
    public static final int ANIMATION_DONE = 292;

    /**
     * Copied from the root layout's declared width and height so FloatWindowManager can size the
     * window to match; they are the raw layout values, so they may be the MATCH_PARENT or
     * WRAP_CONTENT constants if the layout uses them.
     */
    public int viewWidth;
    public int viewHeight;

    private static final float BUTTON_DIAMETER = 44f;

    private static final float MARGIN_RIGHT = 10f;
    private static final float MARGIN_TOP = 29.5f;

    private static final int EDGE_ANIMATION_DURATION = 240;

    private static final int MOVE_ANIMATION_DURATION = 320;

    private static final int HIDE_DELAY = 500;

    public int mStatusBarHeight;

    public int mToolbarHeight;

    /**
     * Finger position at ACTION_DOWN in screen pixels, with the status bar height taken off y; on
     * ACTION_UP it is compared with xInScreen/yInScreen to tell a tap from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;

    /**
     * Latest finger position in the same status-bar-adjusted coordinates, updated on down and
     * move.
     */
    float xInScreen;
    float yInScreen;

    /**
     * Offset of the finger inside this view at ACTION_DOWN, kept so the window follows the finger
     * without its top edge jumping to the finger.
     */
    float xInView;
    float yInView;

    /**
     * Filled by getInAndOutPoints as start x, start y, target x, target y, each truncated to a
     * whole pixel.
     */
    private float[] mInAndOutPoints = new float[4];

    private final WindowManager windowManager;

    private final FloatWindowManager mFloatWindowManager;

    /**
     * Changed only inside the posted runnables of expand and collapse, so it flips one main-loop
     * turn after those methods return.
     */
    private Boolean isExpanded = false;

    private final AnimateGenerator mAnimateGenerator;

    private Configuration mConfiguration;

    private final RelativeLayout baseRelativeLayout;

    final LinearLayout firstExpandableLayout;

    private final ImageView floatButton;

    private QBadgeView mBadgeNumber;

    private View subMenuLayout;

    private View topButtonLayout;

    private int mScreenHeight;
    private int mScreenWidth;

    private OnFloatViewClickListener listener;
    private OnExpandListener onExpandListener;

    private final Handler handler = new Handler();

    private WindowManager.LayoutParams mLayoutParams;

    private final Context mContext;


    /**
     * 第一个子菜单布局测量得到的高度
     */
    int firstLayoutHeight;

    private boolean isShowFirstLayout = false;

    private boolean isFristShow = true;

    public FloatButtonView(Context context, FloatWindowManager floatWindowManager) {
        super(context);
        this.mFloatWindowManager = floatWindowManager;
        this.mContext = context;
        mAnimateGenerator = new AnimateGenerator(mFloatWindowManager);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.layout_float_button, this);

        // The badge is drawn by a QBadgeView attached to the float_badge_bg view and pinned to its
        // top-end corner.
        View badgeView =  findViewById(R.id.float_badge_bg);
        mBadgeNumber = new QBadgeView(context);
        mBadgeNumber.bindTarget(badgeView).setShowShadow(false).setGravityOffset(2, false).setBadgePadding(5, true)
                .setBadgeBackgroundColor(Color.parseColor("#FF3131"))
                .setBadgeGravity(Gravity.END | Gravity.TOP);

        floatButton = (ImageView) findViewById(R.id.float_button_iv);

        firstExpandableLayout = (LinearLayout) findViewById(R.id.main_ll);

        FloatMenuItem menuEnter = (FloatMenuItem) findViewById(R.id.global_float_button_mean_enter);
        FloatMenuItem menuExit = (FloatMenuItem) findViewById(R.id.global_float_button_mean_exit);
        // Both menu items collapse the menu first and then report the click with position 0, so a
        // listener must tell them apart by the view it receives.
        menuEnter.setOnClickListener(v -> {
            collapse();
            if (listener != null) {
                listener.onclick(v, 0);
            }
        });
        menuExit.setOnClickListener(v -> {
            collapse();
            if (listener != null) {
                listener.onclick(v, 0);
            }
        });

        baseRelativeLayout = (RelativeLayout)findViewById(R.id.float_base);
        viewWidth = baseRelativeLayout.getLayoutParams().width;
        viewHeight = baseRelativeLayout.getLayoutParams().height;

        // Measuring with 0 for both specs (UNSPECIFIED mode, size 0) lets the children report
        // their natural sizes before the view is attached.
        measure(0, 0);

        // The menu height is read before collapse shrinks it to zero; in the reverse order 0 would
        // be stored and expand would have nothing to grow to.
        this.post(() -> {
            firstLayoutHeight = firstExpandableLayout.getMeasuredHeight();
            firstExpandableLayout.setVisibility(INVISIBLE);

            collapse();
        });

    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    public void setListener(OnFloatViewClickListener listener) {
        this.listener = listener;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mLayoutParams = params;
    }

    public void setConfiguration(Configuration configuration) {
        this.mConfiguration = configuration;
        // Converts the configuration's dp screen size to pixels through the animate generator;
        // onScreenChange only logs these values.
        mScreenHeight = (int) mAnimateGenerator.getPxFromDp(mContext, mConfiguration.screenHeightDp);
        mScreenWidth = (int) mAnimateGenerator.getPxFromDp(mContext, mConfiguration.screenWidthDp);
    }

    public void setBadgeNum(int num) {
        if (floatButton != null) {
            // A positive count shows the badge but always passes -1 to QBadgeView instead of num;
            // zero or a negative value hides it, which is how dismissFloatButton clears it with
            // -1.
            if (num > 0) {
                mBadgeNumber.setBadgeNumber(-1);
                mBadgeNumber.setVisibility(VISIBLE);
            }else {
                mBadgeNumber.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        LogUtils.dTag(TAG, "onFinishInflate: onAnimationUpdate");
        super.onFinishInflate();
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touches inside the round button's hit rectangle are taken over; touches elsewhere
        // fall through to the menu items so their click listeners fire.
        Rect mRect = new Rect();
        floatButton.getHitRect(mRect);
        boolean isClick = mRect.contains((int) ev.getX(), (int) ev.getY());
        if (isClick) {
            LogUtils.dTag(TAG, "onInterceptTouchEvent 1");
            return true;
        }
        LogUtils.dTag(TAG, "onInterceptTouchEvent 2");
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the menu is open, down and move are ignored, so the window cannot be dragged and
        // the tap test on up reuses the coordinates of the tap that opened it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isExpanded) {
                    handleActionDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isExpanded) {
                    handleActionMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handleActionUp(event);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture's move and up events coming to this
        // view.
        return true;
    }

    private void handleActionDown(MotionEvent event) {
        LogUtils.dTag(TAG, "handleActionDown");
        xInView = event.getX();
        yInView = event.getY();
        xDownInScreen = event.getRawX();
        // The status bar height is taken off every raw y here and in handleActionMove, so
        // down-to-move differences are unaffected and only the window placement sees the shift.
        yDownInScreen = event.getRawY() - getStatusBarHeight();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();
    }

    private void handleActionMove(MotionEvent event) {
        LogUtils.dTag(TAG, "handleActionMove");
        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();
        // 手指移动的时候更新小悬浮窗的位置
        updateViewPosition();
    }

    private void handleActionUp(MotionEvent event) {
        LogUtils.dTag(TAG, "handleActionUp isExpanded = " + isExpanded );
        if (isMotionEventClick()) {
            if (isExpanded) {
                collapse();
            } else {
                expand();
            }
        }
    }

    public void collapse() {

        if (onExpandListener != null) {
            onExpandListener.onExpand(false);
        }
        // The 10 ms animation from 1 to 0 shrinks the menu height almost at once; posting it
        // queues it behind earlier posted work, such as the constructor's height capture.
        this.post(() -> {
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();

                    ViewGroup.LayoutParams layoutParams = firstExpandableLayout.getLayoutParams();
                    layoutParams.height = (int) (firstLayoutHeight * percent);
                    firstExpandableLayout.setLayoutParams(layoutParams);

                }
            });
            animator.setDuration(10);
            animator.start();
            isExpanded = false;
        });
    }

    private void expand() {

        if (onExpandListener != null) {
            onExpandListener.onExpand(true);
        }
        // Made visible before the posted 100 ms animation grows the height from 0 to
        // firstLayoutHeight; collapse never hides it again, it only shrinks it to height 0.
        firstExpandableLayout.setVisibility(View.VISIBLE);
        this.post(() -> {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();

                    LogUtils.dTag(TAG, "expand onAnimationUpdate: percent = " + percent);
                    LogUtils.dTag(TAG, "expand onAnimationUpdate: firstLayoutHeight = " + firstLayoutHeight);

                    ViewGroup.LayoutParams layoutParams = firstExpandableLayout.getLayoutParams();
                    // Example: with firstLayoutHeight 240 px, a frame at percent 0.5 sets the
                    // height to 120 px.
                    layoutParams.height = (int) (firstLayoutHeight * percent);
                    firstExpandableLayout.setLayoutParams(layoutParams);

                }
            });
            animator.setDuration(100);
            animator.start();
            isExpanded = true;
        });
    }

    /**
     * 判断手指的移动事件是否属于点击事件
     * 手指在屏幕上的滑动范围小于5，则判定为点击事件
     */
    private boolean isMotionEventClick() {
        LogUtils.dTag(TAG, "xDownInScreen "+ xDownInScreen);
        LogUtils.dTag(TAG, "xInScreen "+ xInScreen);
        LogUtils.dTag(TAG, "yDownInScreen "+ yDownInScreen);
        LogUtils.dTag(TAG, "yInScreen "+ yInScreen);
        float xDiff = Math.abs(xDownInScreen - xInScreen);
        float yDiff = Math.abs(yDownInScreen - yInScreen);
        LogUtils.dTag(TAG, "xDiff "+ xDiff);
        LogUtils.dTag(TAG, "yDiff "+ yDiff);
        // The threshold is in pixels and inclusive on both axes: down at (100, 400) and up at
        // (103, 404) is a tap, while (100, 400) to (100, 406) is a drag.
        return (xDiff <= 5 && yDiff <= 5);
    }

    private void updateViewPosition() {
        // Only y follows the finger, so dragging moves the window vertically while x stays where
        // it was placed; example: raw y 800, status bar 60 and grab offset 20 give a window y of
        // 720.
        mLayoutParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mLayoutParams);
    }


    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and falls back to 0 when the
        // id is not found.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ?
                getResources().getDimensionPixelSize(resourceId) :
                0;
    }

    private int getSoftNavigationBarSize() {
        // Same lookup as getStatusBarHeight for the navigation bar height, 0 when absent.
        final int resourceId = getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        return resourceId > 0 ?
                getResources().getDimensionPixelSize(resourceId) :
                0;
    }

    private float getPxFromDp(float dp) {
        // Multiplies by display density: 44 dp at density 2.0 is 88 px.
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    private void getInAndOutPoints() {
        // The start point comes from the latest touch minus the grab offset; the target is a fixed
        // spot near this view's top-right corner.
        getOriginalPoint();
        getTargetPoint();
    }

    private void getOriginalPoint() {
        float xVal = (xInScreen - xInView);
        float yVal = (yInScreen - yInView);

        mInAndOutPoints[0] = (int)xVal;
        mInAndOutPoints[1] = (int)yVal;
    }

    private void getTargetPoint() {
        // Example at density 2.0 with a 1080 px wide view: x = 1080 − (44 + 10) × 2 = 972 and y =
        // 29.5 × 2 = 59.
        float xVal = (getWidth() - getPxFromDp(BUTTON_DIAMETER + MARGIN_RIGHT));
        float yVal = getPxFromDp(MARGIN_TOP);

        mInAndOutPoints[2] = (int) xVal;
        mInAndOutPoints[3] = (int) yVal;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change reaches onScreenChange, not just a switch to landscape; the
        // flag is only logged.
        boolean isHorizontal = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        onScreenChange(isHorizontal);
    }

    public void onScreenChange(boolean isHorizontal) {
        // An open menu is collapsed first so the window is not repositioned with the menu
        // expanded.
        if (isExpanded) {
            collapse();
        }

        LogUtils.dTag("FloatButtonView", "onScreenChange: isHorizontal " + isHorizontal);

        LogUtils.dTag(TAG, "onScreenChange:  height= " + mScreenHeight);
        LogUtils.dTag(TAG, "onScreenChange:  width= " + mScreenWidth);

        final int screenWidth = ScreenUtil.getScreenWidth(mContext);
        final int screenHeight = ScreenUtil.getScreenHeight(mContext);

        LogUtils.dTag(TAG, "onScreenChange:  screenHeight= " + screenHeight);
        LogUtils.dTag(TAG, "onScreenChange:  screenWidth= " + screenWidth);

        // Resets the window to the spot createFloatButton uses, x at the screen width and y at
        // half the screen height, but only while it is attached, because updateViewLayout needs an
        // added view.
        if (mFloatWindowManager.isWindowShowing()) {
            mLayoutParams.x = screenWidth;
            mLayoutParams.y = screenHeight / 2;
            windowManager.updateViewLayout(this, mLayoutParams);
        }
    }

    /**
     * pos is 0 for both built-in menu items.
     */
    public interface OnFloatViewClickListener {
        void onclick(View v, int pos);
    }

    /**
     * Receives true when expand starts and false when collapse starts, before either animation
     * runs.
     */
    public interface OnExpandListener {
        void onExpand(boolean isExpand);
    }

}
