/*
 * Builds and starts the floating button's animations through MyWindowManager, which supplies the
 * button and window views and applies each animated position to the on-screen button.
 * okButtonFadeAnimRun cross-fades the button with the window's OK button and scales the window in
 * or out. buttonMoveAnimRun slides the button between two points and, when the slide ends, either
 * chains into okButtonFadeAnimRun to reveal the window or starts the manager's hide task.
 * buttonGoEdgeAnimRun snaps the button sideways to the nearer screen side, and the dp/px helpers
 * read the display density through the same manager.
 */
package com.example.floatingball;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;

public class AnimateGenerator {

  private static final String TAG = AnimateGenerator.class.getSimpleName();
  private static final int FADE_ANIMATION_DURATION = 100;
  private static final int MOVE_ANIMATION_DURATION = 320;
  private static final int EDGE_ANIMATION_DURATION = 240;
  private static final int SCALE_ANIMATION_DURATION = 160;
  private MyWindowManager mMyWindowManager;
  /**
   * Message code sent to the handler given to okButtonFadeAnimRun, only after a closing run (in
   * greater than out) has finished.
   */
  public static final int ANIMATION_DONE = 292;

  public AnimateGenerator(MyWindowManager myWindowManager) {
    this.mMyWindowManager = myWindowManager;
  }

  /**
   * Multiplies by the default display's density, e.g. 10 dp at density 3.0 gives 30 px;
   * getDpFromPx divides by the same factor.
   */
  public float getPxFromDp(Context context, float dp) {
    DisplayMetrics dm = new DisplayMetrics();
    mMyWindowManager.getWindowManager(context).getDefaultDisplay().getMetrics(dm);
    return dp * dm.density;
  }

  public float getDpFromPx(Context context, float px) {
    DisplayMetrics dm = new DisplayMetrics();
    mMyWindowManager.getWindowManager(context).getDefaultDisplay().getMetrics(dm);
    return px / dm.density;
  }


  /**
   * Animates a value v from in to out in two stages. The button stage sets the OK button's alpha
   * to v and the float button's to 1 - v. The window stage sets the window's alpha and both scales
   * to v. Opening (in < out, e.g. 0 to 1) runs the button stage first and then the window stage;
   * closing runs them in reverse order. The handler is used only when in > out, so it may be null
   * for opening runs, as buttonMoveAnimRun passes it.
   */
  public void okButtonFadeAnimRun(Handler handler, final float in, final float out) {
    final FloatButtonView floatButtonView = mMyWindowManager.getFloatButtonView();
    final FloatWindowView floatWindowView = mMyWindowManager.getFloatWindowView();
    final ObjectAnimator buttonAnimator = ObjectAnimator
        .ofFloat(floatButtonView.mButtonView, "button", in, out)
        .setDuration(FADE_ANIMATION_DURATION);
    final ObjectAnimator windowAnimator = ObjectAnimator
        .ofFloat(floatWindowView.mWindowView, "window", in, out)
        .setDuration(SCALE_ANIMATION_DURATION);

    // 设置差值器
    buttonAnimator.setInterpolator(new LinearInterpolator());
    // Opening grows the window on an accelerating curve. Closing uses an anticipating curve, which
    // first pushes v slightly past in (for 1 to 0, a little above 1) before shrinking.
    if (in < out) {
      windowAnimator.setInterpolator(new AccelerateInterpolator());
    } else {
      windowAnimator.setInterpolator(new AnticipateInterpolator());
    }

    // 添加变化监听器
    buttonAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float v = (float) animation.getAnimatedValue();
            floatWindowView.mOkButton.setAlpha(v);
            floatButtonView.mButtonView.setAlpha(1f - v);
          }
        });

    windowAnimator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float v = (float) animation.getAnimatedValue();
            floatWindowView.mWindowView.setAlpha(v);
            floatWindowView.mWindowView.setScaleX(v);
            floatWindowView.mWindowView.setScaleY(v);
          }
        });

    // 添加动画执行结束监听器
    buttonAnimator.addListener(
        new ValueAnimator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
          }

          // Pins the window's scale pivot to the OK button's on-screen position. When opening,
          // this runs before the window stage, so the window grows from the button. When closing,
          // the window stage has already run with whatever pivot the window held.
          @Override
          public void onAnimationEnd(Animator animator) {
            // 设置缩放中心点
            int[] locations = new int[2];
            floatWindowView.mOkButton.getLocationOnScreen(locations);
            floatWindowView.mWindowView.setPivotX(locations[0]);
            floatWindowView.mWindowView.setPivotY(locations[1]);
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        });


    AnimatorSet animatorSet = new AnimatorSet();
    if (in < out) {
      animatorSet.play(buttonAnimator).before(windowAnimator);
    } else {
      animatorSet.play(windowAnimator).before(buttonAnimator);
    }
    animatorSet.addListener(new ValueAnimator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Only a closing run reports completion, so the caller acts once the window has shrunk and
        // the button is visible again.
        if (in > out) {
          handler.sendEmptyMessage(ANIMATION_DONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });
    animatorSet.start();
  }


  /**
   * locations holds two points, [0],[1] and [2],[3]. Showing the window moves the button from the
   * first point to the second; hiding moves it from the second back to the first. Both axes
   * animate together over 320 ms on an accelerate-decelerate curve.
   */
  public void buttonMoveAnimRun(final Context context, final boolean isShowWindow,
      float[] locations) {
    if (isShowWindow) {
      Log.i(TAG, "Show window anim，In：(" + locations[0] + "," + locations[1]
          + "), Out：(" + locations[2] + "," + locations[3] + ")");
    } else {
      Log.i(TAG, "show button anim，In：(" + locations[2] + "," + locations[3]
          + "), Out：(" + locations[0] + "," + locations[1] + ")");
    }
    FloatButtonView floatButtonView = mMyWindowManager.getFloatButtonView();

    final ObjectAnimator moveX;
    final ObjectAnimator moveY;

    if (isShowWindow) {
      mMyWindowManager.showFloatWindow(context);
      moveX = ObjectAnimator
          .ofFloat(floatButtonView.mButtonView, "xMove", locations[0], locations[2])
          .setDuration(MOVE_ANIMATION_DURATION);
      moveY = ObjectAnimator
          .ofFloat(floatButtonView.mButtonView, "yMove", locations[1], locations[3])
          .setDuration(MOVE_ANIMATION_DURATION);
    } else {
      moveX = ObjectAnimator
          .ofFloat(floatButtonView.mButtonView, "xMove", locations[2], locations[0])
          .setDuration(MOVE_ANIMATION_DURATION);
      moveY = ObjectAnimator
          .ofFloat(floatButtonView.mButtonView, "yMove", locations[3], locations[1])
          .setDuration(MOVE_ANIMATION_DURATION);
    }

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.playTogether(moveX, moveY);
    animatorSet.start();

    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // After an opening slide, fades in the OK button and scales up the window with no handler.
        // It then restores the buffered title or content unless the buffer is empty or the phone
        // is off hook.
        if (isShowWindow) {
          okButtonFadeAnimRun(null, 0f, 1f);
          if (!ContentProvider.isBufferEmpty(context) && !QuickNoteConfiguration
              .isPhoneOffHook(context)) {
            mMyWindowManager.getFloatWindowView().setBufferContent();
          }
        } else {
          mMyWindowManager.startFloatButtonHideTask();
        }
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });

    moveX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float v = (float) animation.getAnimatedValue();
        // The animated float is truncated to int before it is stored as the button's X. Each axis
        // listener also triggers its own layout update, so one frame can update the button twice.
        mMyWindowManager.updateFloatButtonX((int) v);
        mMyWindowManager.updateFloatButton(context);
      }
    });

    moveY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float v = (float) animation.getAnimatedValue();
        mMyWindowManager.updateFloatButtonY((int) v);
        mMyWindowManager.updateFloatButton(context);
      }
    });
  }


  /**
   * Reads the button view's left edge on screen and slides the button horizontally to 0 or to the
   * screen width, leaving Y unchanged.
   */
  public void buttonGoEdgeAnimRun(Context context) {
    final int[] locations = new int[2];
    FloatButtonView floatButtonView = mMyWindowManager.getFloatButtonView();
    floatButtonView.mButtonView.getLocationOnScreen(locations);
    int startX = locations[0];
    Log.d(TAG, "buttonGoEdgeAnimRun x = " + startX);
    Log.d(TAG, "screenWidth = " + mMyWindowManager.getScreenWidth(context));

    final int endX;
    // Compares the left edge with half the screen width. On a 1080-wide screen, x = 540 goes to
    // 1080 and x = 539 goes to 0.
    if (startX >= mMyWindowManager.getScreenWidth(context) / 2) {
      endX = mMyWindowManager.getScreenWidth(context);
    } else {
      endX = 0;
    }

    ObjectAnimator moveX = ObjectAnimator
        .ofFloat(floatButtonView.mButtonView, "move", startX, endX);
    moveX.setDuration(EDGE_ANIMATION_DURATION);
    moveX.setInterpolator(new AccelerateInterpolator());

    moveX.addListener(new ValueAnimator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });

    moveX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float moveValue = (float) animation.getAnimatedValue();
        // Each frame moves the button to the truncated X and re-applies its layout through the
        // manager.
        mMyWindowManager.updateFloatButtonX((int) moveValue);
        mMyWindowManager.updateFloatButton(context);
      }
    });

    moveX.start();
  }
}
