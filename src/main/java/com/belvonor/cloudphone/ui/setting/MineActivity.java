/*
 * Hosts MainFragment in the settings container under a toolbar, with a right-side icon that opens
 * SettingsActivity. The title is saved under TITLE_TAG in onSaveInstanceState and restored in
 * initData. A back-stack listener resets the title whenever the stack becomes empty again. Up
 * navigation pops a pushed fragment first and falls back to the default only when nothing was
 * popped.
 */
package com.belvonor.cloudphone.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.BaseActivity;

public class MineActivity extends BaseActivity {

    private static final String TITLE_TAG = "settingsActivityTitle";

    @Override
    protected int setLayoutId() {
        return R.layout.activity_mine;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, and the title comes from saved state. The settings icon is set either way.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new MainFragment(this))
                    .commit();
            setTitleText(R.string.toolbar_title_mine);
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }
        setToolbarRightImageView(R.drawable.setting_icon, view -> {
            jumpSettingActivity(view);
        });
        getSupportFragmentManager()
                .addOnBackStackChangedListener(
                        () -> {
                            // Fires on every back-stack change but acts only at count zero, when
                            // the root MainFragment is showing again.
                            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                                setTitleText(R.string.toolbar_title_mine);
                            }
                        });
    }

    private void jumpSettingActivity(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // getTitleText gives an Optional, so nothing is saved when there is no title, and the
        // restore then reads null from getCharSequence.
        getTitleText().ifPresent(s -> outState.putCharSequence(TITLE_TAG, s));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // popBackStackImmediate returns false on an empty stack, so the super call runs only at
        // the root page.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    protected void backClick() {
        // Uses the default back handling, which pops a pushed fragment before finishing the
        // activity.
        super.onBackPressed();
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    public static class SwitchPhoneFragment extends DialogFragment {

        public SwitchPhoneFragment() {
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Returns the DialogFragment default, so this dialog supplies no content view of its
            // own.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
}
