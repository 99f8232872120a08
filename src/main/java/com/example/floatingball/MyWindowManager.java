/*
 * A process-wide singleton that owns three overlay windows: the float button (with a full-screen
 * backing layer), the note editor window, and the trash can strip. Each add or show method builds
 * its view and LayoutParams lazily, and adds them to the system WindowManager only while the view
 * field is null. Each dismiss method removes the view and nulls the field, so a later call
 * recreates it, and the is*Showing methods test those same fields. The views call back here to
 * move, fade or resize their windows. The system WindowManager is cached from the first Context
 * passed in.
 */
package com.example.floatingball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.belvonor.cloudphone.floatingball.LocalFloatButtonView;
import com.belvonor.cloudphone.floatingball.R;
import com.skydoves.expandablelayout.ExpandableLayout;

public class MyWindowManager {
    private static final String TAG = MyWindowManager.class.getSimpleName();

    /* single instance */
    private static MyWindowManager myWindowManager;

    /**
     * The editor and trash can params survive dismissal, so re-adding those windows reuses their
     * old size and position. Only the button params are cleared, by dismissFloatButton.
     */
    private WindowManager.LayoutParams mFloatButtonParams;
    private WindowManager.LayoutParams mFloatWindowParams;
    private WindowManager.LayoutParams mTrashCanParams;

    private WindowManager mWindowManager;

    private TrashCanView mTrashCanView = null;
    private FloatButtonView mFloatButtonView = null;
    private FloatWindowView mFloatWindowView = null;

    /**
     * Created, added and removed together with the float button; it is GONE except while the
     * expandable menu is open.
     */
    private RelativeLayout emptyLayout;
    private WindowManager.LayoutParams emptyWindowsParams;

    private MyWindowManager() {
    }

    private final int MSG_RUN_FLIP_ANIM = 4096;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Synchronized so concurrent first calls still create exactly one instance, which the static
     * field keeps for the life of the process.
     */
    public static synchronized MyWindowManager getInstance() {
        if (myWindowManager == null) {
            myWindowManager = new MyWindowManager();
        }
        return myWindowManager;
    }

    public void createFloatButton(Context context) {
        Log.i(TAG, "++++++++++++++++createFloatButton");
        showButton(context);
        mHandler.sendEmptyMessageDelayed(MSG_RUN_FLIP_ANIM, 500);
    }

    public void setFloatMenuClickListener(LocalFloatButtonView.OnFloatViewClickListener listener) {
        if (mFloatButtonView != null && listener != null) {
            mFloatButtonView.setListener(listener);
        }
    }

    public void showFloatButton(Context context) {
        showButton(context);
        // showButton has just ensured the button exists, so this call cannot reach a null view.
        mFloatButtonView.startHideTask();
    }

    private void showButton(Context context) {
        Log.i(TAG, "++++++++++++++++showFloatButton");

        WindowManager windowManager = getWindowManager(context);

        // The button starts at x equal to the full width and y at half the height. On a 1080 by
        // 2340 screen that is x 1080, y 1170, measured from the top-left because of the START|TOP
        // gravity.
        int x = getScreenWidth(context);
        int y = getScreenHeight(context);

        if (mFloatButtonView == null) {
            mFloatButtonView = new FloatButtonView(context, this);

            // Params are rebuilt only when null. After dismissFloatButton they are rebuilt at the
            // default right-edge position, while otherwise the last dragged position is kept.
            if (mFloatButtonParams == null) {
                mFloatButtonParams = new WindowManager.LayoutParams();
                mFloatButtonParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                mFloatButtonParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL passes touches outside the button to the windows behind it, and
                // NOT_FOCUSABLE keeps the button from taking key input.
                mFloatButtonParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mFloatButtonParams.gravity = Gravity.START | Gravity.TOP;
                mFloatButtonParams.width = mFloatButtonView.viewWidth;
                mFloatButtonParams.height = mFloatButtonView.viewHeight;
                mFloatButtonParams.x = x;
                mFloatButtonParams.y = y / 2;
                mFloatButtonParams.windowAnimations = android.R.style.Animation_Dialog;
            }

            mFloatButtonView.setParams(mFloatButtonParams);

            // full-screen layer behind the expanded menu, collapses it on click
            emptyLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            emptyLayout.setLayoutParams(layoutParams);
            emptyLayout.setVisibility(View.GONE);
            emptyWindowsParams = new WindowManager.LayoutParams();
            emptyWindowsParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            emptyWindowsParams.format = PixelFormat.RGBA_8888;
            // No size is set, so the default LayoutParams of MATCH_PARENT in both directions make
            // this layer cover the screen.
            emptyWindowsParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            emptyLayout.setOnClickListener(v -> {
                if (mFloatButtonView != null) {
                    mFloatButtonView.collapseExpandableLayout();
                    emptyLayout.setVisibility(View.GONE);
                }
            });

            ExpandableLayout expandableLayout = mFloatButtonView.findViewById(R.id.expandable);
            if (expandableLayout != null) {
                // Opening the menu shows the backing layer, gives the menu its background and
                // resets its pager. Closing hides the layer and makes the current background fully
                // transparent.
                expandableLayout.setOnExpandListener(expand -> {
                    if (expand) {
                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        if (mFloatButtonView != null) {
                            mFloatButtonView.findViewById(R.id.float_button_layout).setBackground(
                                    ContextCompat.getDrawable(context, R.drawable.shape_float_menu_bg)
                            );
                            mFloatButtonView.resetViewPager();
                        }
                    } else {
                        if (emptyLayout != null) {
                            emptyLayout.setVisibility(View.GONE);
                        }
                        if (mFloatButtonView != null) {
                            mFloatButtonView.findViewById(R.id.float_button_layout).getBackground().setAlpha(0);
                        }
                    }
                });
            }
            // The backing layer is added first so the button window is stacked above it and stays
            // clickable while the menu is open.
            windowManager.addView(emptyLayout, emptyWindowsParams);
            windowManager.addView(mFloatButtonView, mFloatButtonParams);
        }
    }

    public void showRealLayout(Context context) {
        if (mFloatButtonView != null) {
            mFloatButtonView.showRealLayout(context);
        }
    }

    public void showCloudLayout(Context context) {
        if (mFloatButtonView != null) {
            mFloatButtonView.showCloudLayout(context);
        }
    }

    /**
     * Shows only the float button; the editor window is added by addFloatWindow.
     */
    public void showFloatWindow(Context context) {
        showButton(context);
    }

    public void addFloatWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        int x = getScreenWidth(context);
        int y = getScreenHeight(context);

        if (mFloatWindowView == null) {
            mFloatWindowView = new FloatWindowView(context, this);

            if (mFloatWindowParams == null) {
                mFloatWindowParams = new WindowManager.LayoutParams();

                mFloatWindowParams.format = PixelFormat.TRANSPARENT;
                // Centres on the screen using viewWidth from the editor's layout. A 1080-pixel
                // screen and an 800-pixel view give 540 - 400 = 140.
                mFloatWindowParams.x = x / 2 - mFloatWindowView.viewWidth / 2;
                mFloatWindowParams.y = 0;
                mFloatWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to FloatWindowView, which saves and
                // dismisses. Leaving out NOT_FOCUSABLE lets the editors take the keyboard and the
                // back key.
                mFloatWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                // The window shrinks rather than being covered when the soft keyboard opens.
                mFloatWindowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                mFloatWindowParams.gravity = Gravity.START | Gravity.TOP;
                mFloatWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mFloatWindowParams.height = y / 2;
            }
            windowManager.addView(mFloatWindowView, mFloatWindowParams);
        }
    }

    public void showTrashCan(Context context) {
        // Shows only the float button; the trash can window is added by addTrashCan.
        showButton(context);
    }

    public void addTrashCan(Context context) {
        Log.i(TAG, "+++++++++++++++++showTrashCan");
        WindowManager windowManager = getWindowManager(context);

        int x = getScreenWidth(context);

        if (mTrashCanView == null) {
            mTrashCanView = new TrashCanView(context);

            if (mTrashCanParams == null) {
                mTrashCanParams = new WindowManager.LayoutParams();
                mTrashCanParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                mTrashCanParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCHABLE lets every touch pass through the strip; its look changes only
                // through setTrashCanRed and setTrashCanWhite.
                mTrashCanParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mTrashCanParams.gravity = Gravity.START | Gravity.TOP;
                mTrashCanParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mTrashCanParams.height = TrashCanView.viewHeight;
                mTrashCanParams.x = x / 2;
                mTrashCanParams.y = 0;
                mTrashCanParams.windowAnimations = android.R.style.Animation_InputMethod;

                mTrashCanView.setParams(mTrashCanParams);
                Log.i(TAG, "x = " + mTrashCanParams.x +", y = " + x);
            }
            windowManager.addView(mTrashCanView, mTrashCanParams);
        }
    }

    public FloatButtonView getFloatButtonView() {
        return mFloatButtonView;
    }

    public FloatWindowView getFloatWindowView() {
        return mFloatWindowView;
    }

    /**
     * These three setters only change the params object and require it to exist, that is, between
     * showButton and dismissFloatButton. Nothing moves on screen until updateFloatButton calls
     * updateViewLayout.
     */
    public void updateFloatButtonXY(int x, int y){
        mFloatButtonParams.x = x;
        mFloatButtonParams.y = y;
    }

    public void updateFloatButtonX(int x){
        mFloatButtonParams.x = x;
    }

    public void updateFloatButtonY(int y){
        mFloatButtonParams.y = y;
    }

    public void updateFloatButton(Context context){
        if (mFloatButtonView != null){
            WindowManager windowManager = getWindowManager(context);
            windowManager.updateViewLayout(mFloatButtonView, mFloatButtonParams);
        }
    }

    /**
     * Unlike the position setters, this applies at once, and it needs both the button and its
     * params to exist.
     */
    public void updateFloatButtonAlpha(Context context, float alpha){
        mFloatButtonParams.alpha = alpha;
        WindowManager windowManager = getWindowManager(context);
        windowManager.updateViewLayout(mFloatButtonView, mFloatButtonParams);
    }

    public void dismissFloatWindow(Context context) {
        if (mFloatWindowView != null) {
            mWindowManager = getWindowManager(context);
            mWindowManager.removeView(mFloatWindowView);
            mFloatWindowView = null;
        }
    }

    /**
     * Expects mFloatWindowParams to be set whenever the view exists, which addFloatWindow
     * ensures. A 1080-pixel landscape height gives 486; a 2340-pixel portrait height gives 1170.
     */
    public void updateFloatWindowLandscapeHeight(Context context, boolean isLandscape){
        if (mFloatWindowView != null){
            mWindowManager = getWindowManager(context);
            if (isLandscape)
                mFloatWindowParams.height = (int)(getScreenHeight(context) * 0.45);
            else
                mFloatWindowParams.height = (int)(getScreenHeight(context) * 0.5);
            mWindowManager.updateViewLayout(mFloatWindowView, mFloatWindowParams);
        }
    }

    public void dismissTrashCan(Context context) {
        Log.i(TAG, "-----------------dismissTrashCan");

        if (mTrashCanView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mTrashCanView);
            mTrashCanView = null;
        }
    }
    public void setTrashCanRed(Context context){
        if (mTrashCanView != null)
            mTrashCanView.setTrashCanRed(context);
    }
    public void setTrashCanWhite(Context context){
        if (mTrashCanView != null)
            mTrashCanView.setTrashCanWhite(context);
    }

    /**
     * Removing the button also removes its backing layer and drops the button params, so the next
     * showButton starts fresh at the default position.
     */
    public void dismissFloatButton(Context context) {
        Log.i(TAG, "---------------dismissFloatButton");
        if (mFloatButtonView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mFloatButtonView);
            mFloatButtonView = null;
            mFloatButtonParams = null;
        }
        if (emptyLayout != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(emptyLayout);
            emptyLayout = null;
            emptyWindowsParams = null;
        }
    }

    public boolean isWindowShowing() {
        return mFloatWindowView != null;
    }

    public boolean isTrashCanShowing() {
        return mTrashCanView != null;
    }

    public boolean isButtonShowing() {
        return mFloatButtonView != null;
    }

    public void startFloatButtonHideTask() {
        if(isButtonShowing()){
            mFloatButtonView.startHideTask();
        }
    }

    /**
     * Goes through the editor's save-to-buffer path; the window itself is removed later, after the
     * fade.
     */
    public void dismissWindowAndBuffer() {
        if (isWindowShowing())
            mFloatWindowView.dismissAndSave2Buffer();
    }

    /**
     * Cached from the first context given; the contexts passed in later calls are ignored.
     */
    public WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * Reads the current display size, so width and height swap after rotation. The system may
     * leave some of its own screen decorations out of this size.
     */
    public int getScreenWidth(Context context){
        Point size = new Point();
        getWindowManager(context).getDefaultDisplay().getSize(size);
        return size.x;
    }

    public int getScreenHeight(Context context){
        Point size = new Point();
        getWindowManager(context).getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Neither share-icon method checks for null, so both require the button to be showing.
     */
    public void showFloatButtonShareIcon() {
        mFloatButtonView.showShareIcon();
    }

    public void dismissFloatButtonShareIcon() {
        mFloatButtonView.dismissShareIcon();
    }
}
