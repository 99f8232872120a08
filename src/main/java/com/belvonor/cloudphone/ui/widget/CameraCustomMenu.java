/*
 * Floating camera control that can be dragged while collapsed, snaps to the nearer horizontal
 * screen edge on release, and expands into a row of menu items. Touches over the menu layout are
 * intercepted only while collapsed, so the container tracks a drag through down and move and
 * handles the release; while expanded, the item and handle views receive the clicks. A release
 * toggles the menu when it was a tap or the menu was open, and then always runs the edge snap,
 * which sets isRight and so decides which side handle shows and how expand and collapse place the
 * view. Item clicks collapse the menu and are passed on to the registered CustomMenuClick.
 */
package com.belvonor.cloudphone.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.utils.ScreenUtil;

public class CameraCustomMenu extends LinearLayout implements View.OnClickListener {

    static  final String TAG=CameraCustomMenu.class.getName();

    /**
     * Starts true, so until the first collapse drags are ignored and any release reaching
     * onTouchEvent toggles the menu.
     */
    private boolean isExpanded=true;

     RelativeLayout mCameraMenuLayout;


    private LinearLayout mScanButton;
    private LinearLayout mReplaceCamera;
    private LinearLayout mFlashLight;
    private ImageView mFlashLightIv;
    private LinearLayout mTakePic;
    private LinearLayout mRightButton;
    LinearLayout mLeftButton;
     /**
      * Shared layout params of the menu row; the expand and collapse animators rewrite its width
      * on every frame.
      */
     ViewGroup.LayoutParams mMenuLayoutParams;

    /**
     * Finger offset inside the view at touch-down, subtracted from the raw screen position while
     * dragging so the same point of the view stays under the finger.
     */
    private float xInView;
    private  float yInView;
    /**
     * Screen position and time at touch-down, compared with the latest move position in
     * isEventClick to tell a tap from a drag.
     */
    private float xDownInScreen;
    private  float yDownInScreen;
    /**
     * Latest raw screen position; it is only updated while collapsed, and buttonGoEdgeAnimRun uses
     * its x to choose the edge.
     */
    private float xMoveInScreen;
    private float yMoveInScreen;
    private long mDownTime;

    LinearLayout mCameraMenuLl;
     /**
      * Natural width of the menu row, read once after the first layout pass; it stays 0 until that
      * posted read runs, and expand and collapse scale it by the animated fraction.
      */
     int mCameraMenuLlWidth;


    private View mCameraLeftView;
    private ImageView mLeftIamgeView;

    private View mCameraRightView;
    private ImageView mRightIamgeView;

     /**
      * Set by buttonGoEdgeAnimRun when the view snaps to the right edge; chooses which handle is
      * visible and whether the animations pin the view to the right side.
      */
     boolean  isRight=false;




     Context mContext;

    public CameraCustomMenu(Context context) {
        super(context);
        this.mContext=context;
        initView();
    }

    public CameraCustomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;
        initView();
    }

    public CameraCustomMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext=context;
        initView();
    }

    public void setCustomMenuClick(CustomMenuClick customMenuClick){
        this.mCustomMenuClick=customMenuClick;
    }





    private void initView(){
        // Inflating with this as root attaches the layout directly to the container, so every
        // lookup below searches the inflated tree.
        View cameraButton= LayoutInflater.from(mContext).inflate(R.layout.float_camera_button,this);
        mCameraMenuLayout=cameraButton.findViewById(R.id.camera_menu_layout);
        mScanButton=cameraButton.findViewById(R.id.scan_camera);
        mReplaceCamera=cameraButton.findViewById(R.id.replace_camera);
        mFlashLight=cameraButton.findViewById(R.id.flash_light);
        mFlashLightIv=cameraButton.findViewById(R.id.flash_light_iv);
        mTakePic=cameraButton.findViewById(R.id.take_pic);
        mLeftButton=cameraButton.findViewById(R.id.left_button);
        mRightButton=cameraButton.findViewById(R.id.right_button);
        mCameraMenuLl=cameraButton.findViewById(R.id.camer_menu_ll);
        mCameraLeftView=cameraButton.findViewById(R.id.camera_left_view);
        mCameraRightView=cameraButton.findViewById(R.id.camera_right_view);
        mLeftIamgeView=cameraButton.findViewById(R.id.camera_left_image);
        mRightIamgeView=cameraButton.findViewById(R.id.camera_right_image);

        mMenuLayoutParams=mCameraMenuLl.getLayoutParams();
        // Measured width is only known after layout, so it is read in a posted runnable rather
        // than here.
        post(() -> mCameraMenuLlWidth=mCameraMenuLl.getMeasuredWidth());



        mScanButton.setOnClickListener(this);
        mReplaceCamera.setOnClickListener(this);
        mFlashLight.setOnClickListener(this);
        mTakePic.setOnClickListener(this);

        // Only the handle facing the screen interior is shown (see buttonGoEdgeAnimRun), and each
        // handle toggles the menu only when its side matches isRight.
        mLeftButton.setOnClickListener(view -> {
            Log.d(TAG, "initView: mLeftButton isRight "+isRight);
            if(!isRight){

            }else{
                handleClick();
            }
        });

        mRightButton.setOnClickListener(view -> {
            Log.d(TAG, "initView: mRightButton isRight "+isRight);
            if(isRight){

            }else{
                handleClick();
            }
        });
    }





    private CustomMenuClick mCustomMenuClick;
    @Override
    public void onClick(View view) {
        // Any menu item tap closes the menu first; the listener, if one is set, then gets the
        // tapped view so it can tell which item it was.
        collapse();
        if(mCustomMenuClick!=null){
            mCustomMenuClick.onMenuClick(view);
        }
    }

    /**
     * Changes only the flash icon between its on and off images.
     */
    public void setFlashLightImageView(boolean flashLightisOpen){
        Drawable drawable;
        if(flashLightisOpen){
            drawable =getResources().getDrawable(R.mipmap.take_video_open_light);
        }else{
            drawable =getResources().getDrawable(R.mipmap.take_video_close_light);
        }
        mFlashLightIv.setImageDrawable(drawable);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move are tracked only while collapsed, so an open menu can't be dragged; up is
        // always handled so a release can toggle and snap. Returning true keeps the rest of the
        // gesture coming to this view.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(!isExpanded){
                    handleActionDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(!isExpanded){
                    handleActionMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handleActionUp(event);
                break;
        }

        return true;
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The hit rect is in this view's coordinates, matching ev.getX and getY here; taking the
        // gesture only when collapsed lets a collapsed control be dragged while an expanded one
        // passes touches on to its items.
        Rect rect=new Rect();
        mCameraMenuLayout.getHitRect(rect);

        int x= (int) ev.getX();
        int y= (int) ev.getY();

        if(rect.contains(x,y)){
            if(!isExpanded){
                Log.d(TAG, "onInterceptTouchEvent 1");
                return  true;
            }else{
                return false;
            }
        }
        Log.d(TAG, "onInterceptTouchEvent 2");
        return false;
    }

    private void handleActionDown(MotionEvent event){
        Log.d(TAG, "handleActionDown");
        //触摸视图的x坐标
        xInView=event.getX();
        yInView=event.getY();
        xDownInScreen=event.getRawX();
        yDownInScreen=event.getRawY();
        //手指实时移动的坐标
        xMoveInScreen=event.getRawX();
        yMoveInScreen=event.getRawY();
        // The move position was seeded with the down position above, so a tap with no move event
        // measures zero distance; this time starts the 300 ms tap window.
        mDownTime=System.currentTimeMillis();
        Log.d(TAG, "handleActionDown: xMoveInScreen "+xMoveInScreen);
        Log.d(TAG, "handleActionDown: yMoveInScreen "+yMoveInScreen);

    }


    private void handleActionMove(MotionEvent event){
        //手指实时移动的坐标
        Log.d(TAG, "handleActionMove");
        xMoveInScreen=event.getRawX();
        yMoveInScreen=event.getRawY();
        updateViewPosition();
    }

    private void updateViewPosition(){
        // Top-left is the finger position minus the in-view offset; a finger at (500, 900) that
        // touched 40, 30 inside the view gives (460, 870).
        int x= (int) (xMoveInScreen-xInView);
        int y= (int) (yMoveInScreen-yInView);

        int mStatusBarHeight= ScreenUtil.getStatusBarHeight(mContext);

        Rect rect=new Rect();

        getWindowVisibleDisplayFrame(rect);
        // Keeps the top from going above the status bar; a y past the visible frame height minus
        // the navigation bar size is replaced by the frame height minus the status bar height.
        if(y<mStatusBarHeight){
            y= mStatusBarHeight;
        } else if(y>rect.height()- ScreenUtil.getSoftNavigationBarSize(mContext)){
            y=rect.height()-mStatusBarHeight;
        }

        Log.d(TAG, "updateViewPosition: Y = " + y);

        // setX and setY work through translation, so the edge snap later overwrites this x.
        setX(x);
        setY(y);
    }


    private void handleActionUp(MotionEvent event){
        Log.d(TAG, "handleActionUp: isExpanded = " + isExpanded);
        Log.d(TAG, "handleActionUp: isEventClick = " + isEventClick());
        // A release toggles when the menu was open (closing it) or the gesture was a tap; a real
        // drag only moves the control. The snap runs afterwards in every case.
        if(isExpanded || isEventClick()){
            handleClick();
        }
        buttonGoEdgeAnimRun();
    }

    private void handleClick(){
        if(isExpanded){
            collapse();
        }else{
          expand();
        }
    }



    private void expand(){
        Log.d(TAG,"expand: ");
        // The state flips before the posted animation so touch handling sees the new state at
        // once.
        isExpanded = true;
        mCameraMenuLl.setVisibility(VISIBLE);
        // On the right edge the handle sits left of the menu, so the left handle is shown and the
        // right one hidden; on the left edge it is the reverse.
        if(isRight){
            mLeftIamgeView.setImageDrawable(getResources().getDrawable(R.mipmap.camera_menu_right));
            mCameraLeftView.setVisibility(VISIBLE);
            mCameraRightView.setVisibility(GONE);
        }else{
            mRightIamgeView.setImageDrawable(getResources().getDrawable((R.mipmap.camera_menu_left)));
            mCameraLeftView.setVisibility(GONE);
            mCameraRightView.setVisibility(VISIBLE);
        }
        // Posted so the row is visible and laid out before its width is animated from 0 to full
        // over 100 ms.
        post(() -> {
            ValueAnimator valueAnimator=ValueAnimator.ofFloat(0.0f,1.0f);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent= (float) animation.getAnimatedValue();
                    Log.d(TAG,"expand onAnimationUpdate: percent = "+percent);

                    mMenuLayoutParams.width= (int) (mCameraMenuLlWidth*percent);
                    mCameraMenuLl.setLayoutParams(mMenuLayoutParams);
                    Log.d(TAG, "onAnimationUpdate mCameraMenuLayout.getMeasuredWidth() "+mCameraMenuLayout.getMeasuredWidth());

                    Log.d(TAG, "onAnimationUpdate isRight "+isRight);
                    if(isRight){
                        int screenWidth=ScreenUtil.getScreenWidth(mContext);
                        Log.d(TAG, "onAnimationUpdate: screenWidth "+screenWidth );
                        // Pins the control's right side to the screen edge as the row grows: with
                        // screen 1080, row 400, handle 120 and percent 0.5, the translation is
                        // 1080 - 200 - 120 = 760.
                        setTranslationX(screenWidth-mCameraMenuLlWidth*percent-
                                mLeftButton.getWidth());
                    }

                }
            });
            valueAnimator.setDuration(100);
            valueAnimator.start();
        });

    }
    private void collapse(){
        Log.d(TAG, "collapse: ");
        isExpanded=false;
        // The row is hidden immediately; the width animation that follows runs on the hidden row
        // and ends at width 0.
        mCameraMenuLl.setVisibility(GONE);
        if(isRight){
            mLeftIamgeView.setImageDrawable(getResources().getDrawable(R.mipmap.camera_menu_left));
        }else{
            mRightIamgeView.setImageDrawable(getResources().getDrawable(R.mipmap.camera_menu_right));
        }

        Log.d(TAG, "collapse: isRight "+isRight);
        post(() -> {
            ValueAnimator valueAnimator=ValueAnimator.ofFloat(1.0f,0.0f);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent= (float) animation.getAnimatedValue();
                    Log.d(TAG,"collapse onAnimationUpdate: percent = "+percent);
                    mMenuLayoutParams.width= (int) (mCameraMenuLlWidth*percent);
                    mCameraMenuLl.setLayoutParams(mMenuLayoutParams);
                    if(isRight){
                        int screenWidth=ScreenUtil.getScreenWidth(mContext);
                        Log.d(TAG, "onAnimationUpdate: screenWidth "+screenWidth );
                        // Re-aligns the control's right side with the screen edge using its
                        // current, shrinking width.
                        setTranslationX((screenWidth-getWidth()));
                    }

                }
            });
            valueAnimator.setDuration(100);
            valueAnimator.start();
        });




    }

    /**
     * A gesture counts as a tap when the finger moved at most 16 dp on each axis within 300 ms; at
     * density 3.0 the slop is 48 px, so a 30 px drift in 200 ms is a tap and a 60 px one is not.
     */
    private boolean isEventClick(){
        Log.d(TAG, "handleActionMove: yMoveInScreen "+ yMoveInScreen);
        Log.d(TAG, "isEventClick: Y"+(yDownInScreen-yMoveInScreen));

        float xDistance=Math.abs(xDownInScreen-xMoveInScreen);
        float yDistance=Math.abs(yDownInScreen-yMoveInScreen);

        long moveTime=Math.abs(mDownTime-System.currentTimeMillis());
        Log.d(TAG, "isEventClick: moveTime "+moveTime);

        Resources resources=mContext.getResources();
        DisplayMetrics dm= resources.getDisplayMetrics();
        float density=dm.density;
        Log.d(TAG, "initView: density "+density);

        float clickSlop=density*16;

        if(xDistance<=clickSlop&&yDistance<=clickSlop&&moveTime<=300){
            return true;
        }else{
            return false;
        }
    }

    public void buttonGoEdgeAnimRun(){


        Log.d(TAG, "buttonGoEdgeAnimRun xMoveInScreen = "+xMoveInScreen);
        int screenWidth=ScreenUtil.getScreenWidth(mContext);
        Log.d(TAG, "screenWidth = "+screenWidth);

        int moveTo=0;

        // The screen centre decides the edge: on a 1080 px screen a release at x 540 or more goes
        // right and moveTo becomes 1080 minus the view width; otherwise moveTo stays 0, the left
        // edge.
        if(xMoveInScreen>=screenWidth/2){
            isRight=true;
            mRightButton.setVisibility(GONE);
            mLeftButton.setVisibility(VISIBLE);
            moveTo=screenWidth-getWidth();
        }else{
            isRight=false;
            mRightButton.setVisibility(VISIBLE);
            mLeftButton.setVisibility(GONE);
        }

        // A release already within one view width of the chosen edge jumps there with no
        // animation.
        if(!isRight&&xMoveInScreen<getWidth()){
            Log.d(TAG, "buttonGoEdgeAnimRun getWidth() "+getWidth());
            setTranslationX(0);

        }else if(isRight&&screenWidth-xMoveInScreen<getWidth()){
            Log.d(TAG, "buttonGoEdgeAnimRun getWidth() "+getWidth());
            setTranslationX((screenWidth-getWidth()));


        }else{

            // Animates translationX from the raw finger x to the edge over 200 ms with
            // acceleration; the listener also sets each value, truncated to whole pixels.
            ObjectAnimator objectAnimator=ObjectAnimator.ofFloat(CameraCustomMenu.this,"translationX",xMoveInScreen,moveTo);
            objectAnimator.setDuration(200);
            objectAnimator.setInterpolator(new AccelerateInterpolator());
            objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float xValue= (float) animation.getAnimatedValue();
                    setTranslationX((int) xValue);

                }
            });
            objectAnimator.start();
        }

    }

    /**
     * Implemented by the owner to learn which menu item view was tapped.
     */
    public interface CustomMenuClick{
        void onMenuClick(View view);
    }
}
