/*
 * Two-tab home screen in which a radio group switches between PhoneListFragment and MainFragment
 * in one container. Each tab's fragment is created and added once, tagged with its radio id name.
 * Later switches hide and show fragments instead of replacing them, so views and state survive and
 * PhoneListFragment receives onHiddenChanged. initData recovers the tagged fragments and then
 * checks the home button, which drives the first switch.
 */
package com.belvonor.cloudphone.ui.phone;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.setting.MainFragment;

public class SelectPhoneActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private PhoneListFragment mPhoneFragment;
    private MainFragment mMainFragment;
    @Override
    protected int setLayoutId() {
        return R.layout.activity_select_phone;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.cloud_phone);
        ((TextView)findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.cloud_phone));
        // After a recreation the fragment manager has brought the tabs' fragments back.
        mPhoneFragment = (PhoneListFragment) getSupportFragmentManager().findFragmentByTag("rd_home");
        mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("rd_mind");
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener is registered before this, so the selection change this check makes reaches
        // onCheckedChanged and shows the first tab.
        RadioButton rb = findViewById(R.id.rd_home);
        rb.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every existing tab is hidden first, so only the chosen one stays visible after the
        // commit.
        hideAllFragment(ft);
        switch (checkedId) {
            case R.id.rd_home:
                if (mPhoneFragment == null) {
                    mPhoneFragment = new PhoneListFragment();
                    // The tag must match the lookup in initData, or a recreated activity would add
                    // a second copy.
                    ft.add(R.id.select_phone_container_fl, mPhoneFragment, "rd_home");
                } else {
                    ft.show(mPhoneFragment);
                }
                break;
            case R.id.rd_mind:
                if (mMainFragment == null) {
                    mMainFragment = new MainFragment(this);
                    ft.add(R.id.select_phone_container_fl, mMainFragment, "rd_mind");
                } else {
                    ft.show(mMainFragment);
                }
                break;
            default:
                // Any id other than the two tab buttons is treated as a programming error.
                throw new IllegalStateException("Unexpected value: " + checkedId);
        }
        // commit is asynchronous, so the show or add takes effect on a later main-thread pass.
        ft.commit();
    }
    /**
     * Tabs that were never opened are still null and are skipped.
     */
    public void hideAllFragment(FragmentTransaction ft) {
        if (mPhoneFragment != null) {
            ft.hide(mPhoneFragment);
        }
        if (mMainFragment != null) {
            ft.hide(mMainFragment);
        }
    }
    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }
}
