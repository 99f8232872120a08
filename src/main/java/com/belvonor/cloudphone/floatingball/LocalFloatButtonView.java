/*
 * Floating ball whose header icon toggles an expandable menu, a ViewPager2 filled by
 * FloatButtonMenuAdapter with the TYPE_FLOAT_YUN_PHONE data. Touches on the header are
 * intercepted: while collapsed, ACTION_DOWN records the finger's offset and screen position,
 * ACTION_MOVE drags the view vertically between the status bar and navigation bar, and ACTION_UP
 * toggles the menu when the finger moved at most 5 px. The isExpanded flag mirrors the expandable
 * layout and gates dragging, and the recorded coordinates feed the drag, the click test and the
 * stored menu points. Call setListener after construction so menu clicks reach the caller.
 */
package com.belvonor.cloudphone.floatingball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.example.floatingball.FloatButtonConstants;
import com.example.floatingball.FloatButtonMenuAdapter;
import com.example.floatingball.FloatButtonView;
import com.skydoves.expandablelayout.ExpandableLayout;
import com.skydoves.expandablelayout.OnExpandListener;

public class LocalFloatButtonView extends FrameLayout {

    private static final String TAG = "LocalFloatButtonView";

    private RelativeLayout rootLayout;

    private ExpandableLayout expandableLayout;

    private View topButtonLayout;

    private View subMenuLayout;

    private ViewPager2 cloudPhoneMenu;

    private OnFloatViewClickListener listener;

    private FloatButtonMenuAdapter adapter;

    /**
     * Finger position inside this view at ACTION_DOWN; subtracting it from the screen position
     * keeps the same point of the view under the finger while dragging.
     */
    private float xInView;
    private float yInView;

    private float xInScreen;//当前点击的相对于屏幕的坐标
    private float yInScreen;//当前点击的相对于屏幕的坐标

    private float xDownInScreen;//第一次点击的的相对于屏幕的坐标
    private float yDownInScreen;//第一次点击的的相对于屏幕的坐标

    public static final int ANIMATION_DONE = 0x124;

    private int mStatusBarHeight;//状态栏的高度
    private int mToolbarHeight;//toolbar的高度
    private int viewWidth;
    private int viewHeight;

    /**
     * Dp values; getTargetPoint converts them to pixels with getPxFromDp.
     */
    private static final float MARGIN_RIGHT = 10;
    private static final float MARGIN_TOP = 29.5f;//margin top

    private static final float BUTTON_DIAMETER = 44f;//按钮的直径

    private static final int HIDE_DELAY = 500;
    private static final int EDGE_ANIMATION_DURATION = 240;
    private static final int MOVE_ANIMATION_DURATION = 320;

    /**
     * Indices 0 and 1 hold the origin x and y, 2 and 3 the target x and y, truncated to whole
     * pixels and refilled each time the menu opens.
     */
    private float[] mInAndOutPoints = new float[4];//存储按钮位置信息

    /**
     * Must stay in step with expandableLayout: onTouchEvent reads it to allow dragging only while
     * collapsed, and handleClick and collapseExpandableLayout are the only writers.
     */
    private Boolean isExpanded = false;

    private final Handler handler = new Handler();

    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    public interface OnFloatViewClickListener {
        void onclick(int position);
    }

    /**
     * Only a Context constructor exists, so the view is built in code rather than inflated from
     * XML.
     */
    public LocalFloatButtonView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_button, this);
        rootLayout = this.findViewById(R.id.float_button_layout);

        expandableLayout = rootLayout.findViewById(R.id.expandable);
        topButtonLayout = expandableLayout.findViewById(R.id.float_icon);
        subMenuLayout = expandableLayout.findViewById(R.id.float_button_menu_layout);
        cloudPhoneMenu = expandableLayout.findViewById(R.id.cloud_phone_menu);
        expandableLayout = this.findViewById(R.id.expandable);

        if (null != expandableLayout) {
            //展开或者折叠后，头部布局的背景
            expandableLayout.setOnExpandListener(new OnExpandListener() {
                @Override
                public void onExpand(boolean expanded) {
                    // Expanding installs the menu background on the header; collapsing keeps that
                    // drawable but makes it fully transparent.
                    if (expanded) {
                        LocalFloatButtonView.this.topButtonLayout.setBackground(
                                ContextCompat.getDrawable(context, R.drawable.shape_float_menu_bg));
                    } else {
                        LocalFloatButtonView.this.topButtonLayout.getBackground().setAlpha(0);
                    }
                }
            });

            cloudPhoneMenu = findViewById(R.id.cloud_phone_menu);
            //设置适配器
            {
                adapter = new FloatButtonMenuAdapter(context);
                // listener is still null at this point; setListener hands the real one to the
                // adapter later.
                adapter.setOnFloatMenuClickListener(listener);

                adapter.setData(FloatButtonView.getFloatData(context, FloatButtonConstants.TYPE_FLOAT_YUN_PHONE));

                cloudPhoneMenu.setAdapter(adapter);

                //设置监听接口
                adapter.setOnHeightChangeListener(new FloatButtonMenuAdapter.OnHeightChangeListener() {

                    @Override
                    public void onHeightChange(int viewHeight) {
                        // Resizes the pager to the height the adapter reports; setLayoutParams
                        // requests a new layout so the change shows.
                        ViewGroup.LayoutParams params = cloudPhoneMenu.getLayoutParams();
                        params.height = viewHeight;
                        cloudPhoneMenu.setLayoutParams(params);
                    }
                });
            }
        }
    }

    public void setListener(OnFloatViewClickListener l) {
        listener = l;
        adapter.setOnFloatMenuClickListener(l);
    }

    /**
     * Does nothing unless the layout is open; clearing isExpanded before collapsing returns touch
     * handling to drag mode.
     */
    public void collapseExpandableLayout () {
        if (null != expandableLayout) {
            if (expandableLayout.isExpanded()) {
                isExpanded = false;
                expandableLayout.collapse();
            }
        }
    }

    public void resetViewPager() {
        if (null != cloudPhoneMenu) {
            cloudPhoneMenu.setCurrentItem(0);
        }
    }

    /**
     * Claims only gestures inside the header's hit rectangle, so the ball gets taps and drags
     * while other touches reach the menu; onTouchEvent also calls it as a plain hit test.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Rect bounds = new Rect();
        topButtonLayout.getHitRect(bounds);
        if (bounds.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true so the rest of the gesture keeps arriving. ACTION_UP is always handled,
        // even while expanded. While collapsed, a gesture that starts off the ball is refused, so
        // it reaches the views below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isExpanded) {
                    if (!onInterceptTouchEvent(event)) {
                        return false;
                    }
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
        }

        return true;
    }


    /**
     * Down and current screen positions start equal, so an ACTION_UP with no move in between
     * counts as a click; both drop the status bar height to match handleActionMove.
     */
    private void handleActionDown(MotionEvent event) {
        //获取相对于按钮的坐标
        Log.d(TAG, "handleActionDown");
        xInView = event.getX();
        yInView = event.getY();

        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY() - getStatusBarHeight();

        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();

        stopHideTask();
    }

    private void handleActionMove(MotionEvent event) {
        Log.d(TAG, "handleActionMove");
        //获取相对于屏幕的坐标，即以屏幕左上角为原点
        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();

        updateViewPosition();
    }

    private void handleActionUp(MotionEvent event) {
        Log.d(TAG, "handleActionUp isExpanded = " + isExpanded);
        // While expanded no down or move is recorded, so any ACTION_UP closes the menu; while
        // collapsed, a small movement toggles and a larger one ends the drag.
        if (isMotionEventClick() || isExpanded) {
            handleClick();
        } else {
            buttonGoEdgeAnimRun();
        }
    }

    private void handleClick() {
        Log.d(TAG, "handleClick");
        // The flag flips before toggleLayout so it matches the state being entered; opening also
        // cancels the hide task and records the origin and target points.
        isExpanded = !isExpanded;
        expandableLayout.toggleLayout();
        if (isExpanded) {
            stopHideTask();
            getInAndOutPoints();
        }
    }

    private boolean isMotionEventClick() {
        Log.d(TAG, "xDownInScreen " + xDownInScreen);
        Log.d(TAG, "xInScreen " + xInScreen);
        Log.d(TAG, "yDownInScreen " + yDownInScreen);
        Log.d(TAG, "yInScreen " + yInScreen);
        float xDiff = Math.abs(xDownInScreen - xInScreen);
        float yDiff = Math.abs(yDownInScreen - yInScreen);

        Log.d(TAG, "xDiff " + xDiff);
        Log.d(TAG, "yDiff " + yDiff);
        // Tolerance is 5 raw pixels per axis: down at (100, 300) and up at (103, 304) gives diffs
        // 3 and 4, a click; up at (100, 310) gives 10, a drag.
        if (xDiff <= 5 && yDiff <= 5) {
            return true;
        }
        return false;
    }

    private void updateViewPosition() {
        // New top edge is the finger's y minus its offset in the view, clamped between the status
        // bar height and the visible frame height less the navigation bar: with 72, 2000 and 126,
        // a y of 1950 becomes 1874. Only setY is applied, so x never changes.
        int y = (int)(yInScreen - yInView);
        // 状态栏不能到屏幕头，屏幕底部需要移去虚拟键盘的位置
        Rect outRect = new Rect();
        getWindowVisibleDisplayFrame(outRect);
        if (y < getStatusBarHeight()) {
            y = getStatusBarHeight();
        } else if (y > outRect.height() - getSoftNavigationBarSize()) {
            y = outRect.height() - getSoftNavigationBarSize();
        }
        setY(y);
    }

    // 获取手机状态栏的高度
    private int getStatusBarHeight() {
        int result = 0;
        // Looks the system dimension up by name and returns 0 when the platform does not define
        // it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getSoftNavigationBarSize() {
        int softNavigationBar = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            softNavigationBar = getResources().getDimensionPixelSize(resourceId);
        }
        return softNavigationBar;
    }


    public void startHideTask() {
        // Each call queues another run of hideTask; stopHideTask removes every pending one.
        handler.postDelayed(hideTask, HIDE_DELAY);
    }

    public void stopHideTask() {
        handler.removeCallbacks(hideTask);
    }

    private float getPxFromDp(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    private void getInAndOutPoints() {
        getOriginalPoint();
        getTargetPoint();
    }

    //获取原始坐标信息
    private void getOriginalPoint() {
        float originX = xInScreen - xInView;
        float originY = yInScreen - yInView;
        mInAndOutPoints[0] = (int) originX;
        mInAndOutPoints[1] = (int) originY;
    }

    //获取目标位置信息
    private void getTargetPoint() {
        // With width 1080 and density 3.0, targetX is 1080 - (44 + 10) × 3 = 918 and targetY is
        // 29.5 × 3 = 88.5, stored as 88.
        float targetX = getWidth() - getPxFromDp(BUTTON_DIAMETER + MARGIN_RIGHT);//减去按钮直径和右边距
        float targetY = getPxFromDp(MARGIN_TOP);

        mInAndOutPoints[2] = (int) targetX;
        mInAndOutPoints[3] = (int) targetY;
    }

    public void buttonGoEdgeAnimRun() {

        int[] location = new int[2];

        //获取控件左上角在屏幕中的位置
        this.getLocationOnScreen(location);
        int x = location[0];

        Log.d(TAG, "buttonGoEdgeAnimRun x = " + x);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        Log.d(TAG, "screenWidth = " + screenWidth);
        // Compares the view's left edge on screen with half the screen width: x 600 on a 1080-px
        // display is in the right half since 600 >= 540.
        if (x >= screenWidth / 2) {
            rootLayout.getHeight();
        }
    }
}
