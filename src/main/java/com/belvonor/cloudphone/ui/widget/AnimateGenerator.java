/*
 * Converts lengths between dp and pixels using the density of the default display, which it
 * reaches through the window manager of the FloatWindowManager given at construction; it also
 * holds animation timing constants.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class AnimateGenerator {

    private static final String TAG="AnimateGenerator";
    private static final int SCALE_ANIMATION_DURATION=160;
    private static final int FADE_ANIMATION_DURATION=100;
    private static final int EDGE_ANIMATION_DURATION=240;
    private static final int MOVE_ANIMATION_DURATION=320;
    public static final int ANIMATION_DONE=292;
 
    private FloatWindowManager mFloatWindowManager;
    public AnimateGenerator(FloatWindowManager windowManager){
        this.mFloatWindowManager=windowManager;
    }
    /**
     * Multiplies by the display density, so 16 dp on a display of density 2.0 gives 32 px;
     * getDpFromPx divides by the same density to reverse it.
     */
    public float getPxFromDp(Context context, float dp) {
        DisplayMetrics displayMetrics=new DisplayMetrics();
        mFloatWindowManager.getWindowManager(context).getDefaultDisplay()
                .getMetrics(displayMetrics);
        return dp * displayMetrics.density;
    }

    public  float getDpFromPx(Context context, float px) {
        DisplayMetrics displayMetrics=new DisplayMetrics();
        mFloatWindowManager.getWindowManager(context).getDefaultDisplay()
                .getMetrics(displayMetrics);
        return px / displayMetrics.density;
    }
}
