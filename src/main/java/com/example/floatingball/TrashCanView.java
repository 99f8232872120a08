/*
 * Inflates the trash can layout into a view that its owner places through the window manager using
 * the params passed to setParams. It switches between a white icon and a red icon, and after
 * either call exactly one of the two is visible.
 */
package com.example.floatingball;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvonor.cloudphone.floatingball.R;

public class TrashCanView extends RelativeLayout{
	//自定义悬浮窗的布局参数
	public WindowManager.LayoutParams mParams;
	//悬浮窗的高度
	public static int viewHeight;
	public WindowManager windowManager;
	private ImageView mTrashCan;
	private ImageView mTrashCanRed;
	public TrashCanView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.trash_can, this);
		View view = findViewById(R.id.trash_can);
		// Read from the layout params rather than measured, so it is set before the view has been
		// laid out.
		viewHeight = view.getLayoutParams().height;
		mTrashCan = (ImageView) findViewById(R.id.trash_can_icon);
		mTrashCanRed = (ImageView) findViewById(R.id.trash_can_icon_red);
	}
	
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}
	
	public void setTrashCanRed(Context context) {
		mTrashCan.setVisibility(View.GONE);
		mTrashCanRed.setVisibility(View.VISIBLE);
	}
	
	public void setTrashCanWhite(Context context) {
		mTrashCan.setVisibility(View.VISIBLE);
		mTrashCanRed.setVisibility(View.GONE);
	}
}
