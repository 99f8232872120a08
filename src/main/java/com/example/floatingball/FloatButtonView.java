/*
 * Shows a draggable floating ball in its own window, with an expandable menu paged by a ViewPager2
 * whose items come from getFloatData. Touches on the ball icon are intercepted and routed through
 * onTouchEvent. Down records the start point, and move drags the window vertically and shows or
 * colours the trash can. Up either plays AnimateGenerator's edge animation, stops QuickNoteService
 * when the ball is dropped in the trash, or treats the gesture as a tap that toggles the menu or
 * saves clipboard content. One Handler runs the delayed tasks that reset the icon and opacity, and
 * mInAndOutPoints carries start and target coordinates to AnimateGenerator.
 */
package com.example.floatingball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.belvonor.cloudphone.floatingball.FloatMenuItem;
import com.belvonor.cloudphone.floatingball.LocalFloatButtonView;
import com.belvonor.cloudphone.floatingball.R;
import com.skydoves.expandablelayout.ExpandableLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatButtonView extends RelativeLayout {

    private static final String TAG = FloatButtonView.class.getSimpleName();
    /**
     * Ball size in dp; getTargetPoint adds it to MARGIN_RIGHT to place the target point that far
     * in from the right screen edge.
     */
    private static final float BUTTON_DIAMETER = 44;
    /**
     * Height in dp of the top zone that counts as the trash can; converted once to pixels in the
     * constructor.
     */
    private static final float TRASH_CAN_HEIGHT = 60;
    private static final float MARGIN_RIGHT = 10;
    private static final float MARGIN_TOP = 29.5f;
    /**
     * Delays in milliseconds for the Handler tasks: the save spinner, the clipboard icon timeout,
     * and hideTask.
     */
    private static final int SAVE_CLIPBOARD_DURATION = 2000;
    private static final int CLIPBOARD_EDIT_WAIT = 3000;
    private static final int HIDE_DELAY = 500;
    private static final int ROTATION_ANIMATION_DURATION = 300;
    private Context mContext;
    private MyWindowManager mMyWindowManager;
    private AnimateGenerator mAnimateGenerator;
    private WindowManager windowManager;
    private WindowManager.LayoutParams mParams;
    /**
     * Refreshed by every getStatusBarHeight call; it holds the top of the visible display frame in
     * pixels.
     */
    public int mStatusBarHeight;
    public View mButtonView;
    public FloatMenuItem mButtonIcon;
    public ImageView mShareIcon;
    private int mTrashCanHeight;
    /**
     * True from showClipboardIcon until showDefaultIconTask or stopCycleProgressAnim runs; while
     * true, a tap saves the clip instead of preparing the menu move points.
     */
    public boolean isInClipMode = false;
    public boolean isInCallMode = false;
    /**
     * Guards saveClip; cleared again only by stopCycleProgressAnim.
     */
    public boolean isAnimRunning = false;
    /**
     * Touch position inside this view at ACTION_DOWN, subtracted from screen positions to get the
     * view's top-left corner.
     */
    private float xInView;
    private float yInView;
    /**
     * Screen position at ACTION_DOWN with the status bar height removed; compared with
     * xInScreen/yInScreen to tell a tap from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * Latest touch position in screen pixels, also with the status bar removed, updated on down
     * and move.
     */
    private float xInScreen;
    private float yInScreen;
    /**
     * Mirrors the menu's state after the last toggle; while true, down and move events are
     * ignored, so the ball cannot be dragged.
     */
    private Boolean isExpanded = false;
    private View childLayout, parentIcon;
    private ExpandableLayout expandableLayout;
    private ViewPager2 cloudPhoneMenu;
    private FloatButtonMenuAdapter adapter;
    private LocalFloatButtonView.OnFloatViewClickListener listener;

    public int viewWidth;
    public int viewHeight;
    /**
     * Animation coordinates: indices 0 and 1 hold the start x and y, and 2 and 3 the target x and
     * y. They are filled by getOriginalPoint/getTargetPoint or onConfigurationChanged and consumed
     * by replaceButton.
     */
    private float[] mInAndOutPoints = new float[4];

    /**
     * Bound to the thread that builds the view; it only schedules and cancels the Runnables below,
     * so each of them runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public interface OnFloatViewClickListener {
        void onclick(View childView);
    }

    private Runnable hideTask = new Runnable() {

        @Override
        public void run() {
            // Skips the opacity update when the button is no longer showing.
            if (mMyWindowManager.isButtonShowing()) {
                mMyWindowManager.updateFloatButtonAlpha(mContext, 1.0f);
            }
        }
    };

    private Runnable stopCycleProgressAnim = new Runnable() {

        @Override
        public void run() {
            // The icon still holds the AnimationDrawable set by saveClip, which is stopped before
            // the icon is replaced.
            AnimationDrawable mAnim =
                    (AnimationDrawable) mButtonIcon.getDrawable();
            mAnim.stop();
            // After saving, the icon shows whether the note buffer now has content.
            if (ContentProvider.isBufferEmpty(mContext)) {
                mButtonIcon.setItemImage(R.drawable.q_note_icn);
            } else {
                mButtonIcon.setItemImage(R.drawable.q_note_buffer_icn);
            }
            mHandler.post(hideTask);
            // Clearing both flags ends clip mode and lets a later saveClip start again.
            isInClipMode = false;
            isAnimRunning = false;
        }
    };

    private Runnable showDefaultIconTask = new Runnable() {

        @Override
        public void run() {
            // Runs CLIPBOARD_EDIT_WAIT ms after showClipboardIcon when no tap saved the clip: the
            // clipboard is cleared and the default icon and full opacity are restored.
            isInClipMode = false;
            ContentProvider.cleanClipboard(mContext);
            mButtonIcon.setItemImage(R.drawable.q_note_icn);
            mMyWindowManager.updateFloatButtonAlpha(mContext, 1.0f);
        }
    };

    @SuppressLint("NewApi")
    public FloatButtonView(Context context, MyWindowManager myWindowManager) {
        super(context);
        mContext = context;
        mMyWindowManager = myWindowManager;
        mAnimateGenerator = new AnimateGenerator(mMyWindowManager);
        // Used to move this view's own window during drags; mParams must be set through setParams
        // before the first touch.
        windowManager =
                (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_button, this);
        mButtonView = findViewById(R.id.float_button_layout);
        mButtonIcon = findViewById(R.id.float_icon);
        ViewGroup.LayoutParams layoutParams = mButtonView.getLayoutParams();
        // Size taken from the inflated layout's params as declared in the XML, not a measured
        // size.
        viewWidth = layoutParams.width;
        viewHeight = layoutParams.height;
        // dp times the display density, e.g. 60 dp at density 2.0 gives 120 px.
        mTrashCanHeight = (int) getPxFromDp(TRASH_CAN_HEIGHT);

        initFloatMenu();

        // A non-empty buffer at creation shows the buffer icon instead of the layout default.
        if (!ContentProvider.isBufferEmpty(context)) {
            Log.d(TAG, "Buffer is not empty");
            showBufferIcon();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initFloatMenu() {
        //浮动菜单相关初始化
        expandableLayout = findViewById(R.id.expandable);
        // Without the expandable layout, none of the menu fields are set.
        if (expandableLayout != null) {
            //浮球
            parentIcon = expandableLayout.findViewById(R.id.float_icon);
            //浮球相关动作控件
            childLayout = expandableLayout.findViewById(R.id.float_button_menu_layout);

            cloudPhoneMenu = findViewById(R.id.cloud_phone_menu);
            adapter = new FloatButtonMenuAdapter(mContext);
            // listener is still null at this point; setListener passes the real one later.
            adapter.setOnFloatMenuClickListener(listener);
            adapter.setData(getFloatData(mContext, FloatButtonConstants.TYPE_FLOAT_YUN_PHONE));

            cloudPhoneMenu.setAdapter(adapter);
            // Each height reported by the adapter becomes the pager's fixed height, so the pager
            // grows or shrinks with the reported content.
            adapter.setOnHeightChangeListener(new FloatButtonMenuAdapter.OnHeightChangeListener() {
                @Override
                public void onHeightChange(int height) {
                    ViewGroup.LayoutParams layoutParams = cloudPhoneMenu.getLayoutParams();
                    layoutParams.height = height;

                    cloudPhoneMenu.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Stores the listener and hands it to the adapter, which exists only if initFloatMenu found
     * the expandable layout.
     */
    public void setListener(LocalFloatButtonView.OnFloatViewClickListener listener) {
        this.listener = listener;
        adapter.setOnFloatMenuClickListener(listener);
    }

    /**
     * Collapses only when expanded, keeping isExpanded in step with the layout.
     */
    public void collapseExpandableLayout() {
        if (expandableLayout != null && expandableLayout.isExpanded()) {
            isExpanded = false;
            expandableLayout.collapse();
        }
    }

    public void resetViewPager() {
        if (cloudPhoneMenu != null) {
            // Jumps to the first page without animation.
            cloudPhoneMenu.setCurrentItem(0, false);
        }
    }

    // type 100: cloud phone menu, type 101: real phone menu
    public static List<FloatMenuItemData> getFloatData(Context context, int type) {
        // Builds a new list on each call: nine entries for TYPE_FLOAT_YUN_PHONE, two for
        // TYPE_FLOAT_DESKTOP, and null for any other type, which callers must handle.
        List<FloatMenuItemData> menuItems = new ArrayList<>();
        switch (type) {
            case FloatButtonConstants.TYPE_FLOAT_YUN_PHONE:
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_MAIN, R.mipmap.float_home_icon, context.getString(R.string.float_menu_main)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_REPLACE, R.mipmap.float_replace_icon, context.getString(R.string.float_menu_replace)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_BACK, R.mipmap.float_back_icon, context.getString(R.string.float_menu_back)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_REAL, R.mipmap.float_phone_icon, context.getString(R.string.float_menu_real)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_UPLOAD, R.mipmap.float_upload_icon, context.getString(R.string.float_menu_upload)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_SETTING, R.mipmap.float_setting_icon, context.getString(R.string.float_menu_setting)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_TAKE_PICTURE, R.mipmap.float_take_picture, context.getString(R.string.float_menu_take_picture)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_TAKE_VIDEO, R.mipmap.float_take_video, context.getString(R.string.float_menu_take_video)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_EXIT, R.mipmap.float_exit_icon, context.getString(R.string.float_menu_exit)));
                break;
            case FloatButtonConstants.TYPE_FLOAT_DESKTOP:
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_ENTER, R.mipmap.float_replace_cloud_phone_icon, context.getString(R.string.float_menu_enter)));
                menuItems.add(new FloatMenuItemData(FloatButtonConstants.ID_EXIT, R.mipmap.float_exit_icon, context.getString(R.string.float_menu_exit)));
                break;
            default:
                return null;
        }
        return menuItems;
    }

    /**
     * Collapses the menu first so the data swap never happens while it is open; expandableLayout
     * must not be null here.
     */
    public void showCloudLayout(Context context) {
        if (expandableLayout.isExpanded()) {
            isExpanded = false;
            expandableLayout.collapse();
        }

        adapter.setData(getFloatData(context, FloatButtonConstants.TYPE_FLOAT_YUN_PHONE));
    }

    /**
     * Same steps as showCloudLayout, but loads the two desktop entries.
     */
    public void showRealLayout(Context context) {
        if (expandableLayout.isExpanded()) {
            isExpanded = false;
            expandableLayout.collapse();
        }
        adapter.setData(getFloatData(context, FloatButtonConstants.TYPE_FLOAT_DESKTOP));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending hideTask so it cannot run against a detached view.
        stopHideTask();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // New screen size from the configuration in dp, converted to pixels by AnimateGenerator.
        int height =
                (int) mAnimateGenerator.getPxFromDp(mContext,
                        newConfig.screenHeightDp);
        int width =
                (int) mAnimateGenerator.getPxFromDp(mContext,
                        newConfig.screenWidthDp);
        // With the window closed, the ball moves at once to x equal to the screen width at half
        // height. Otherwise only the animation points change, so the next replaceButton animates
        // from that spot to the recalculated target.
        if (!mMyWindowManager.isWindowShowing()) {
            mMyWindowManager.updateFloatButtonXY(width, height / 2);
            mMyWindowManager.updateFloatButton(mContext);
        } else {
            getTargetPoint();
            mInAndOutPoints[0] = width;
            mInAndOutPoints[1] = height / 2;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Rect currentRegion = new Rect();
        Rect childRegion = new Rect();
        Rect parentRegion = new Rect();
        childLayout.getHitRect(childRegion);
        expandableLayout.getHitRect(parentRegion);
        // Only touches inside the ball icon are intercepted and handled by onTouchEvent; others go
        // to the menu children. Without an icon, every touch is intercepted.
        if (parentIcon != null) {
            parentIcon.getHitRect(currentRegion);
            if (currentRegion.contains((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move are dropped while the menu is open, so the ball stays put; up is always
        // handled. Returning true keeps the rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!isExpanded) {
                    handleACTION_MOVE(event);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (!isExpanded) {
                    handleACTION_DOWN(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handleACTION_UP(event);
                break;
            default:
                break;
        }
        return true;
    }

    public void showShareIcon() {
        mShareIcon.setVisibility(View.VISIBLE);
    }

    public void showClipboardIcon() {
        // Enters clip mode at full opacity and schedules showDefaultIconTask; a tap within
        // CLIPBOARD_EDIT_WAIT ms cancels it through saveClip.
        isInClipMode = true;
        mMyWindowManager.updateFloatButtonAlpha(mContext, 1.0f);
        mButtonIcon.setItemImage(R.drawable.q_note_copy_to);
        mHandler.postDelayed(showDefaultIconTask, CLIPBOARD_EDIT_WAIT);
    }

    public void setParams(WindowManager.LayoutParams param) {
        mParams = param;
    }

    public void showDefaultIcon() {
        mButtonIcon.setItemImage(R.drawable.q_note_icn);
    }

    public void showBufferIcon() {
        mButtonIcon.setItemImage(R.drawable.q_note_buffer_icn);
    }

    /**
     * Plays AnimateGenerator's move animation over mInAndOutPoints, which a tap that opened the
     * menu or a configuration change must have filled first.
     */
    public void replaceButton(Context context) {
        mAnimateGenerator.buttonMoveAnimRun(context, false,
                mInAndOutPoints);
    }

    public void highlightButton() {
        // Sets the view's own alpha, whereas hideTask changes the window alpha through
        // MyWindowManager.
        stopHideTask();
        mButtonView.setAlpha(1.0f);
    }

    public void dismissShareIcon() {
        mShareIcon.setVisibility(View.GONE);
    }

    public void startHideTask() {
        // Restores full window opacity HIDE_DELAY ms later unless stopHideTask runs first.
        mHandler.postDelayed(hideTask, HIDE_DELAY);
    }

    public void stopHideTask() {
        mHandler.removeCallbacks(hideTask);
    }

    private void handleACTION_DOWN(MotionEvent event) {
        // Window alpha goes back to 1 through the layout params before the drag starts.
        mParams.alpha = 1.0f;
        windowManager.updateViewLayout(this, mParams);
        stopHideTask();
        // ACTION_DOWN
        xInView = event.getX();
        yInView = event.getY();
        xDownInScreen = event.getRawX();
        // Screen y is measured below the status bar, matching isInTrashCan, which adds the bar
        // back to its threshold.
        yDownInScreen = event.getRawY() - getStatusBarHeight();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();
    }

    private void handleACTION_MOVE(MotionEvent event) {
        xInScreen = event.getRawX();
        yInScreen = event.getRawY() - getStatusBarHeight();
        stopHideTask();
        // The window follows the finger vertically only.
        updateViewPosition();
        // The trash can appears white once the finger is more than 100 dp from the down point on
        // either axis. It turns red while the finger is in the top zone and white again when the
        // finger leaves.
        if (isMotionEventShowTrashCan()
                && !mMyWindowManager.isTrashCanShowing()) {
            mMyWindowManager.showTrashCan(mContext);
            mMyWindowManager.setTrashCanWhite(mContext);
        }
        if (isInTrashCan() && mMyWindowManager.isTrashCanShowing()) {
            mMyWindowManager.setTrashCanRed(mContext);
        }

        if (!isInTrashCan() && mMyWindowManager.isTrashCanShowing()) {
            mMyWindowManager.setTrashCanWhite(mContext);
        }
    }

    private void handleACTION_UP(MotionEvent event) {
        // A drag with the menu closed ends in a drop; a tap, or any up while the menu is open,
        // counts as a click.
        if (!isMotionEventClick() && !isExpanded) {
            handleReplace();
        } else {
            handleClick();
        }
    }

    protected void handleClick() {
        if (expandableLayout != null) {
            // Computed before toggling, so isExpanded holds the state the layout is moving to.
            isExpanded = !expandableLayout.isExpanded();
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            } else {
                expandableLayout.expand();
            }
        }

        // Clip mode takes precedence: the menu still toggles, but the tap saves the clip instead
        // of preparing the move points.
        if (isInClipMode) {
            saveClip();
        } else if (isExpanded) {
            stopHideTask();
            // Opening the menu records where the ball is now and where it should go, for a later
            // replaceButton.
            getInAndOutPoints();
        }
    }

    private void handleReplace() {
        // A drop inside the trash zone while the trash can shows stops QuickNoteService; any other
        // drop plays the edge animation and schedules hideTask. The trash can is dismissed either
        // way.
        if (isInTrashCan() && mMyWindowManager.isTrashCanShowing()) {
            mContext.stopService(new Intent(mContext, QuickNoteService.class));
        } else {
            mAnimateGenerator.buttonGoEdgeAnimRun(mContext);
            startHideTask();
        }
        mMyWindowManager.dismissTrashCan(mContext);
    }

    private void saveClip() {
        Log.d(TAG, "save clip content into note");
        // Repeated taps during the save animation are ignored. Cancelling showDefaultIconTask keeps
        // it from clearing the clipboard mid-save.
        if (!isAnimRunning) {

            mHandler.removeCallbacks(showDefaultIconTask);
            // Swaps in the progress drawable, which must be an AnimationDrawable for the cast
            // below; stopCycleProgressAnim stops it SAVE_CLIPBOARD_DURATION ms later.
            mButtonIcon.setItemImage(R.drawable.quick_note_progress_cycle);
            AnimationDrawable mAnim =
                    (AnimationDrawable) mButtonIcon.getDrawable();
            mAnim.start();
            isAnimRunning = true;
            mHandler.postDelayed(stopCycleProgressAnim, SAVE_CLIPBOARD_DURATION);
        }
    }

    private boolean isMotionEventClick() {
        // Within 5 px on both axes counts as a tap, e.g. down at (100, 200) and up at (103, 204).
        float xDiff = Math.abs(xDownInScreen - xInScreen);
        float yDiff = Math.abs(yDownInScreen - yInScreen);
        return (xDiff <= 5 && yDiff <= 5) ? true : false;
    }

    private boolean isInTrashCan() {
        // yInScreen already has the status bar removed, so the threshold adds it back. For
        // example, a 120 px trash height plus a 50 px bar gives 170, so a touch at y 150 counts as
        // inside.
        int validYZone = mTrashCanHeight + getStatusBarHeight();
        return (yInScreen < validYZone) ? true : false;
    }

    private boolean isMotionEventShowTrashCan() {
        // 100 dp converted to pixels sets how far a drag must go before the trash can shows.
        float distance = mAnimateGenerator.getPxFromDp(mContext, 100);
        float xDiff = Math.abs(xDownInScreen - xInScreen);
        float yDiff = Math.abs(yDownInScreen - yInScreen);
        return (xDiff > distance || yDiff > distance) ? true : false;
    }

    private void updateViewPosition() {
        // Places the window top at the finger's screen y minus its offset inside the view; x is
        // left unchanged.
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    private int getStatusBarHeight() {
        // The visible frame's top is taken as the status bar height and cached in
        // mStatusBarHeight.
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        mStatusBarHeight = rect.top;
        return mStatusBarHeight;
    }

    private float getPxFromDp(float dp) {
        // Density comes from the default display of MyWindowManager's window manager.
        DisplayMetrics dm = new DisplayMetrics();
        mMyWindowManager.getWindowManager(mContext).getDefaultDisplay()
                .getMetrics(dm);
        return dp * dm.density;
    }

    private void getInAndOutPoints() {
        getOriginalPoint();
        getTargetPoint();
    }

    private void getOriginalPoint() {
        // The start point is the view's current top-left on screen: finger position minus the
        // offset inside the view, truncated to whole pixels.
        float xDistance = xInScreen - xInView;
        float yDistance = yInScreen - yInView;
        mInAndOutPoints[0] = (int) xDistance;
        mInAndOutPoints[1] = (int) yDistance;
    }

    private void getTargetPoint() {
        // The target lies BUTTON_DIAMETER plus MARGIN_RIGHT in from the right edge and MARGIN_TOP
        // down. For example, width 1080 at density 3 gives x 1080 - 162 = 918 and y 88 after
        // truncating 88.5.
        float xDistance =
                mMyWindowManager.getScreenWidth(mContext)
                        - (getPxFromDp(BUTTON_DIAMETER + MARGIN_RIGHT));
        float yDistance = getPxFromDp(MARGIN_TOP);
        mInAndOutPoints[2] = (int) xDistance;
        mInAndOutPoints[3] = (int) yDistance;
    }
}
