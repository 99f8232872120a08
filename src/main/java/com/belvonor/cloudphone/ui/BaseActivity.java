/*
 * Base class for the app's screens. onCreate locks large and extra-large screens to landscape and
 * all others to portrait, then initView inflates the subclass layout and sets the status bar and
 * navigation flags for one of three modes: full screen, toolbar, or plain with the navigation bar
 * hidden. initData runs last. Subclasses answer the four abstract hooks and can use the toolbar
 * helpers from initData onward. One TipsErrorDialog, created in onStart, is shared by
 * showTipsDialog and showErrorDialog and dismissed in finish. backClick gives a
 * press-twice-to-exit rule, and onPause and onResume hand this activity to MyActivityManager.
 */
package com.belvonor.cloudphone.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.widget.TipsErrorDialog;
import com.belvonor.cloudphone.utils.MyActivityManager;
import com.blankj.utilcode.util.LogUtils;

import java.util.Optional;

public abstract class BaseActivity extends AppCompatActivity {
    public static final String TAG = "BaseActivity";

    //标题
    private TextView toolTitle;
    /**
     * Set to this in initView and used by setTitleText to read string resources.
     */
    private Context mContext;
    private ImageView imageRightButton;
    private TextView mTextRightButton;

    /**
     * Time in milliseconds of the last back press that showed the exit toast, or -1 before any
     * such press; only backClick reads and writes it.
     */
    private long lastBackPressTime = -1;

    /**
     * Created once in the first onStart and kept across later starts; it is null before that, so
     * both show methods do nothing until the activity has started.
     */
    private TipsErrorDialog tipsErrorDialog;

    //提供给子界面复写用来设置当前布局id,告诉页面要使用哪一个XML布局进行显示
    protected abstract int setLayoutId();

    //是否有Toolbar
    protected abstract boolean hasToolbar();

    //是否有全屏
    protected abstract boolean isFullScreen();

    // 设置数据
    protected abstract void initData(Bundle savedInstanceState);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both branches call initView; only the requested orientation differs.
        super.onCreate(savedInstanceState);
        //平板电脑设置成横屏,手机竖屏
        if (isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            initView(savedInstanceState);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            initView(savedInstanceState);
        }
    }

    /**
     * Order matters here. setContentView must come before any findViewById, and initData runs last
     * so subclasses see the toolbar views already bound. Full screen wins over hasToolbar, and
     * then the toolbar fields stay null, so setTitleText, setToolbarRightImageView and
     * setToolbarRightTextView do nothing.
     */
    private void initView(Bundle savedInstanceState) {
        setContentView(setLayoutId());
        mContext = this;
        if (isFullScreen()) {
            fullScreen();
        } else {
            if (hasToolbar()) {   //有标题栏的页面
                Toolbar mToolbar = findViewById(R.id.toolbar);
                toolTitle = findViewById(R.id.toolbar_title);
                imageRightButton = findViewById(R.id.image_right);
                mTextRightButton = findViewById(R.id.text_right);
                // The toolbar's navigation icon acts as the back button.
                mToolbar.setNavigationOnClickListener(v -> onBackPressed());
                // Passing true sets the light status bar flag, so the status bar icons are drawn
                // dark.
                setAndroidNativeLightStatusBar(true);
            } else {
                //修改状态栏颜色
                Window window = getWindow();
                View decorView = window.getDecorView();
                window.setStatusBarColor(getResources().getColor(R.color.head_bg));
                // The light status bar flag gives dark icons on the head_bg colour, and layout
                // fullscreen lets content extend under the status bar.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                setHideVirtualKey(window);
                // The system shows the navigation bar again after some gestures and reports a
                // visibility change; reapplying the flags each time hides it again.
                window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> setHideVirtualKey(window));
            }
        }
        // 初始化数据
        initData(savedInstanceState);
    }

    /**
     * 判断设备是否为平板
     */
    public static boolean isTablet(Context context) {
        // The size bits of screenLayout rise in the order small, normal, large, xlarge, so both
        // large and xlarge screens count as tablets.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置右边按钮图标
     */
    protected void setToolbarRightImageView(Integer resid, View.OnClickListener listener) {
        // A null resid leaves the icon as it is, but the listener is still set below when the
        // layout has the icon.
        if (resid != null) {
            if (imageRightButton != null) {
                imageRightButton.setVisibility(View.VISIBLE);
                // The icon is set as the background, and the view is then forced to 24dp square,
                // replacing the size given in the layout.
                imageRightButton.setBackgroundResource(resid);
                ViewGroup.LayoutParams lParams = imageRightButton.getLayoutParams();
                // For example, dp2px(24) on a screen of density 2.75 gives 66 pixels.
                lParams.height = dp2px(24);
                lParams.width = dp2px(24);
                imageRightButton.setLayoutParams(lParams);
            }
        }
        if (imageRightButton != null) {
            imageRightButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置右边按钮文字
     */
    protected void setToolbarRightTextView(int resid, int colorId, View.OnClickListener onClickListener) {
        // A resid of 0 changes nothing, not even the listener. setTextColor takes colorId as a
        // colour value, not a resource id, and 0 keeps the current colour.
        if (resid != 0) {
            if (mTextRightButton != null) {
                mTextRightButton.setVisibility(View.VISIBLE);
                mTextRightButton.setText(resid);
                if (colorId != 0) {
                    mTextRightButton.setTextColor(colorId);
                }
                mTextRightButton.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * 长度转换
     */
    protected int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 24dp at
        // density 2.75 is 66.0 + 0.5 = 66.5, which truncates to 66, and 5dp at density 1.5 is 7.5
        // + 0.5 = 8.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (tipsErrorDialog == null) {
            tipsErrorDialog = new TipsErrorDialog(this, this.getWindowManager());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both popActivity here and pushActivity in onPause receive this activity, once per resume
        // and once per pause.
        MyActivityManager.getInstance().popActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyActivityManager.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 修改状态栏字体颜色和icon颜色为灰色和黑色
     */
    public void setAndroidNativeLightStatusBar(boolean dark) {
        View decor = getWindow().getDecorView();
        if (dark) {
            // The true branch sets the same flag pair initView uses for screens without a toolbar.
            // The false branch drops the light status bar flag, so the icons go back to the system
            // default, and adds layout stable.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public void setTitleText(Integer resid) {
        // Does nothing for 0, or when the layout has no toolbar title view, as in full screen or
        // toolbar-less screens.
        if (resid != 0 && toolTitle != null) {
            toolTitle.setText(mContext.getResources().getString(resid));
        }
    }

    /**
     * 唯一一个最后tips的Dialog
     */
    public void showTipsDialog(String text) {
        // Only one tip shows at a time. A call made while the dialog is already up, or with null
        // or empty text, is dropped, not queued.
        if (tipsErrorDialog != null && !TextUtils.isEmpty(text) && !tipsErrorDialog.isShowing()) {
            tipsErrorDialog.setTipsText(text);
            tipsErrorDialog.show();
        }
    }

    /**
     * 错误提示弹出到顶部
     */
    public void showErrorDialog(String text) {
        if (tipsErrorDialog != null && !TextUtils.isEmpty(text) && !tipsErrorDialog.isShowing()) {
            tipsErrorDialog.setTipsText(text);
            //在顶部弹出提示
            WindowManager.LayoutParams params = tipsErrorDialog.getWindow().getAttributes();
            getWindowManager().getDefaultDisplay();
            // Pins the dialog to the top of the window, 30 pixels down. These attributes stay on
            // the shared dialog window, so a later showTipsDialog also appears at the top.
            params.gravity = Gravity.TOP;
            params.y = 30;
            tipsErrorDialog.getWindow().setAttributes(params);
            tipsErrorDialog.show();
        }
    }

    @Override
    public void finish() {
        LogUtils.iTag(TAG, "关闭界面: " + getLocalClassName());
        // Dismissing before super.finish keeps the dialog window from outliving the activity.
        dismissTipDialog();
        super.finish();
    }

    /**
     * 关闭正在显示的提示框
     */
    public void dismissTipDialog() {
        if (tipsErrorDialog != null && tipsErrorDialog.isShowing()) {
            tipsErrorDialog.dismiss();
        }
    }

    /**
     * Empty when the layout has no toolbar title; otherwise the current title text, which may be
     * an empty string.
     */
    protected Optional<String> getTitleText() {
        if (toolTitle != null) {
            return Optional.ofNullable(toolTitle.getText().toString());
        }
        return Optional.empty();
    }

    public View initStatusBar(ViewGroup viewGroup) {
        if (viewGroup == null) {
            LogUtils.eTag(TAG, "initStatusBar: viewGroup == null");
            return null;
        }
        View view = new View(this);
        // The height is the system status bar height in pixels, so the view reserves the strip the
        // status bar covers when content is drawn under it.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        view.setBackgroundColor(getResources().getColor(R.color.head_bg));
        // Index 0 places the strip before every other child, which puts it at the top in a
        // vertical layout.
        viewGroup.addView(view, 0, params);

        return view;
    }

    protected void backClick() {
        long currentTime = System.currentTimeMillis();

        // Exits only when this press comes at most 2000 ms after the press that showed the toast.
        // For example, a toast at 10000 followed by a press at 11500 exits, while a press at 12500
        // shows the toast again and restarts the two-second window.
        if (lastBackPressTime == -1 || (currentTime - lastBackPressTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks the dimension up by name among the platform's resources. getIdentifier returns 0
        // when no such resource exists, and the height then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = context.getResources().getDimensionPixelOffset(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 获取到消息
     */
    public void getEventMessage(EventMessageInfo eventMessageInfo) {
    }


    /**
     * initView calls this when isFullScreen is true, in place of any toolbar or status bar colour
     * setup.
     */
    protected void fullScreen() {
        //修改状态栏颜色
        Window window = getWindow();
        View decorView = window.getDecorView();
        window.setStatusBarColor(Color.TRANSPARENT);
        int visibility = decorView.getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(visibility);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 隐藏虚拟键盘
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // setSystemUiVisibility replaces the whole flag set, so from here the decor view carries
        // exactly uiOptions: sticky immersive mode with the navigation bar hidden and the layout
        // extended under both system bars. FLAG_FULLSCREEN above hides the status bar.
        decorView.setSystemUiVisibility(uiOptions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // On Android 9 and later, short-edges mode lets the window draw into a display cutout
            // along the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * initView calls this for screens with no toolbar, and the visibility listener calls it again
     * on every change.
     */
    public void setHideVirtualKey(Window window) {
        //隐藏虚拟键盘的代码， 兼容所有版本
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // 4.4以上使用沉浸式粘性模式，以下使用低调模式
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode keeps the bars hidden after a swipe shows them briefly. Below
            // KitKat that flag is unavailable, and low profile only dims the bars.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }
}
