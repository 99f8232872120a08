/*
 * An overlay that shows a connection status text and a wait area with a loading indicator while
 * intercepting every touch. setConnectTimeout starts a countdown of one-second ticks on a Handler
 * supplied from outside. When the count runs out, the text switches to a timeout message and the
 * wait area hides. A touch restarts the count; releaseTimeOut, a non-empty connection text or a
 * non-visible state stops it. setHandler must be called before any method that posts or removes
 * the runnable.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.widget.loading.AVLoadingIndicatorView;
import com.blankj.utilcode.util.LogUtils;

public class NetWorkConnectView extends RelativeLayout {
    private static final String TAG = NetWorkConnectView.class.getName();

    /**
     * Countdown length in one-second ticks, so 120 gives about two minutes.
     */
    private static final int TIME_OUT = 120;
    private final Context mContext;
    private AVLoadingIndicatorView mLoadingView;
    private LinearLayout mWaitLayout;
    private TextView netWorkText;
    private Handler mHandler;
    private int time = TIME_OUT;
    /**
     * True from setConnectTimeout until the count runs out or is released. While it is true,
     * another setConnectTimeout only restarts the count.
     */
    public boolean isRunning = false;
    private TouchListener listener;

    private boolean isShowing = false;

    /**
     * Each tick decrements time and reposts itself one second later. Starting from 120, the 120th
     * tick brings time to 0 and shows the timeout text instead of reposting.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            time--;
            if (time > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                LogUtils.iTag(TAG, "run: time out");
                isRunning = false;
                // Resets the count so the next setConnectTimeout starts from the full length.
                time = TIME_OUT;
                netWorkText.setText(mContext.getResources().getString(R.string.net_work_connect_time_out));
                mWaitLayout.setVisibility(View.GONE);
            }
        }
    };


    public NetWorkConnectView(Context context) {
        super(context);
        mContext = context;
        initView();
    }


    /**
     * Unlike the usual View constructors, this one takes the context as its last argument.
     */
    public NetWorkConnectView(AttributeSet attrs, int defStyleAttr, Context context) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }


    public NetWorkConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public boolean isShowing() {
        return isShowing;
    }


    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setNetWorkText(String connectionInfo) {
        // Empty text, or a call before initView has run, changes nothing on screen, but the
        // countdown is still cancelled below.
        if (!TextUtils.isEmpty(connectionInfo) && netWorkText != null) {
            netWorkText.setText(connectionInfo);
            mWaitLayout.setVisibility(View.GONE);
        }
        releaseTimeOut();
    }


    public interface TouchListener {
        void onTouchDialog();
    }

    private void initView() {
        View view = inflate(mContext, R.layout.dialog_net_work_connect, this);
        netWorkText = view.findViewById(R.id.net_text);
        mLoadingView = view.findViewById(R.id.loading_view);
        mWaitLayout = view.findViewById(R.id.show_wait_layout);
        mLoadingView.show();
    }

    /**
     * 设置连接超时
     */
    public Boolean setConnectTimeout() {
        LogUtils.iTag(TAG, "setConnectTimeout: isRunning = " + isRunning);
        if (!isRunning) {
            isRunning = true;
            netWorkText.setText(mContext.getResources().getString(R.string.server_disconnect));
            mWaitLayout.setVisibility(View.VISIBLE);
            // The first tick fires one second after the wait area appears.
            mHandler.postDelayed(runnable, 1000);
        } else {
            // Already counting, so this restarts from TIME_OUT without posting a second runnable;
            // only one tick chain runs at a time.
            time = TIME_OUT;
        }

        // True after either branch.
        return isRunning;
    }

    @Override
    public void setVisibility(int visibility) {
        // INVISIBLE and GONE both count as hidden and stop the countdown before the change is
        // applied.
        isShowing = (visibility == View.VISIBLE);
        LogUtils.iTag(TAG, "releaseTimeOut: isShowing = " + isShowing);
        if (!isShowing) {
            releaseTimeOut();
        }
        super.setVisibility(visibility);
    }

    public void releaseTimeOut() {
        mHandler.removeCallbacks(runnable);
        time = TIME_OUT;
        isRunning = false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.iTag(TAG, "onTouchEvent: ");
        if (listener != null) {
            listener.onTouchDialog();
        }
        // Each touch restarts the count, so the timeout fires only after 120 seconds with no
        // touch.
        time = TIME_OUT;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this view's own onTouchEvent, so child views never
        // receive touches.
        return true;
    }
}
