/*
 * Shows a floating menu button, choosing per call between a system overlay window driven by
 * MyWindowManager when overlay permission is granted and a view placed inside the given
 * FrameLayout otherwise. create, dismissFloatButton and collapse each check
 * Settings.canDrawOverlays again, so the path can change between calls, and switching to the
 * overlay tears down any in-layout button first. Menu taps from either path reach the current
 * OnButtonClicked through floatMenuClick.
 */
package com.belvonor.cloudphone;

import android.content.Context;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.belvonor.cloudphone.floatingball.LocalFloatButtonView;
import com.example.floatingball.FloatButtonView;
import com.example.floatingball.MyWindowManager;
import com.skydoves.expandablelayout.ExpandableLayout;

public class FloatButton {
    private Context mContext;
    /**
     * Non-null only while the in-layout button and its emptyLayout are attached to frameLayout;
     * null marks that they are absent.
     */
    private LocalFloatButtonView localfloatButtonView;
    private FrameLayout frameLayout;
    private RelativeLayout emptyLayout;
    /**
     * The listeners below read this field when a tap happens, so a later setButtonClicked also
     * redirects buttons already created.
     */
    private OnButtonClicked buttonClicked;

    public FloatButton(Context context, FrameLayout layout, OnButtonClicked clicked) {
        mContext = context;
        frameLayout = layout;
        buttonClicked = clicked;
    }

    public void setButtonClicked(OnButtonClicked clicked) {
        buttonClicked = clicked;
    }

    public void create() {
        if (Settings.canDrawOverlays(mContext)) {
            createGlobalFloatButton(mContext);
        } else {
            createLocalFloatButton();
        }
    }

    private void createGlobalFloatButton(Context context) {
        // Overlay permission can be granted after the in-layout button was shown; removing it here
        // keeps two buttons from showing at once.
        if (localfloatButtonView != null) {
            frameLayout.removeView(emptyLayout);
            frameLayout.removeView(localfloatButtonView);
            localfloatButtonView = null;
        }

        // The singleton keeps the overlay across calls, so it is only created when not already
        // showing, but the click listener is set again each time.
        if (!MyWindowManager.getInstance().isButtonShowing()) {
            MyWindowManager.getInstance().createFloatButton(mContext.getApplicationContext());
        }
        MyWindowManager.getInstance().setFloatMenuClickListener(position -> {
            buttonClicked.floatMenuClick(position);
        });
        MyWindowManager.getInstance().showCloudLayout(context);
    }

    private void createLocalFloatButton() {
        FrameLayout.LayoutParams params;

        // Repeated calls while the button exists do nothing, so views and listeners are attached
        // only once.
        if (localfloatButtonView == null) {
            localfloatButtonView = new LocalFloatButtonView(mContext);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            // Full-screen transparent layer that collapses the menu when tapped outside it
            emptyLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams relativeLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            emptyLayout.setLayoutParams(relativeLayoutParams);
            emptyLayout.setVisibility(View.GONE);
            emptyLayout.setOnClickListener(v -> {
                        if (localfloatButtonView != null) {
                            localfloatButtonView.collapseExpandableLayout();
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
            );

            ExpandableLayout mExpandableLayout = localfloatButtonView.findViewById(R.id.expandable);
            if (mExpandableLayout != null) {
                // Expanding shows the full-screen layer to catch outside taps and gives the menu
                // its background; collapsing hides the layer, makes the background fully
                // transparent and resets the pager.
                mExpandableLayout.setOnExpandListener(expanded -> {
                    if (expanded) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        localfloatButtonView.findViewById(R.id.float_button_layout).setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_float_menu_bg));
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        localfloatButtonView.findViewById(R.id.float_button_layout).getBackground().setAlpha(0);
                        localfloatButtonView.resetViewPager();
                    }
                });
            }

            // emptyLayout is added first so the button sits above it in drawing order and stays
            // tappable while the layer covers the rest.
            frameLayout.addView(emptyLayout);
            frameLayout.addView(localfloatButtonView, params);

            localfloatButtonView.setListener(position -> {
                buttonClicked.floatMenuClick(position);
            });
        }
    }

    public void dismissFloatButton() {
        // If overlay permission is present but no overlay is showing, this falls through to
        // removing the in-layout button instead.
        if (Settings.canDrawOverlays(mContext) && MyWindowManager.getInstance().isButtonShowing()) {
            MyWindowManager.getInstance().dismissFloatButton(mContext.getApplicationContext());
        } else {
            if (localfloatButtonView != null) {
                frameLayout.removeView(emptyLayout);
                frameLayout.removeView(localfloatButtonView);
                localfloatButtonView = null;
            }
        }
    }

    public void collapse(){
        if (Settings.canDrawOverlays(mContext)) {
            FloatButtonView floatButtonView = MyWindowManager.getInstance().getFloatButtonView();
            if(floatButtonView != null) {
                floatButtonView.collapseExpandableLayout();
            }
        } else {
            if(localfloatButtonView != null) {
                localfloatButtonView.collapseExpandableLayout();
            }
        }
    }

    public interface OnButtonClicked{
        void floatMenuClick(int position);
    }
}
