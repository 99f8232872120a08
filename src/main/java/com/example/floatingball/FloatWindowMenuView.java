/*
 * Inflates a bar of arrow, list and message icons. All three buttons report to onClick, but only
 * the arrow acts. Each arrow tap flips its rotation between down and up and toggles the list
 * button. It then shows the message button only when the phone is off hook and the arrow points
 * up. Attaching to a window resets the arrow to pointing down.
 */
package com.example.floatingball;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvonor.cloudphone.floatingball.R;

public class FloatWindowMenuView extends LinearLayout implements View.OnClickListener{
    /**
     * Rotation angles in degrees; the arrow's current rotation is the only record of whether the
     * bar is open.
     */
    private static final int ARROW_POINT_DOWN = 180;
    private static final int ARROW_POINT_UP = 0;
    private Context mContext;
    private MyWindowManager mMyWindowManager;
    private ImageView mArrowButton;
    private ImageView mListButton;
    private ImageView mMessageButton;
    private FloatWindowView mFloatWindowView;
    public FloatWindowMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMyWindowManager = MyWindowManager.getInstance();
        LayoutInflater.from(context).inflate(R.layout.float_window_main_icon, this);
        initView();
    }

    @Override
    protected void onAttachedToWindow(){
        // Each attach starts with the arrow down, whatever state it had before.
        mArrowButton.setRotation(ARROW_POINT_DOWN);
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.float_window_menu_arrow) {
            // The arrow must turn first, since setMessageButtonAvailable reads the new rotation.
            setArrowButtonDirection();
            setListButtonAvailable();
            setMessageButtonAvailable();
        }
    }
    private void initView(){
        mArrowButton = (ImageView)findViewById(R.id.float_window_menu_arrow);
        mListButton = (ImageView)findViewById(R.id.float_window_menu_list);
        mMessageButton = (ImageView)findViewById(R.id.float_window_menu_message);
        mArrowButton.setOnClickListener(this);
        mListButton.setOnClickListener(this);
        mMessageButton.setOnClickListener(this);
    }

    private void setListButtonAvailable(){
        // isShown is also false when an ancestor is hidden, and in that case this makes the list
        // button visible.
        if(mListButton.isShown()){
            mListButton.setVisibility(View.GONE);
        }else{
            mListButton.setVisibility(View.VISIBLE);
        }
    }

    private void setMessageButtonAvailable(){
        if(QuickNoteConfiguration.isPhoneOffHook(mContext) && mArrowButton.getRotation() == ARROW_POINT_UP){
            mMessageButton.setVisibility(View.VISIBLE);
        } else{
            mMessageButton.setVisibility(View.GONE);
        }
    }

    private void setArrowButtonDirection(){
        if(mArrowButton.getRotation() == ARROW_POINT_DOWN){
            mArrowButton.setRotation(ARROW_POINT_UP);
        }else{
            mArrowButton.setRotation(ARROW_POINT_DOWN);
        }
    }
}
