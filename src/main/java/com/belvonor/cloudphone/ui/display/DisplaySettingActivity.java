/*
 * Shows a settings screen where the user picks one of three definition keys ("SD", "HD", "FHD") by
 * tapping its row, and toggles a switch image for the app-wide PhoneApp.isDisplay flag. The chosen
 * key is written to preferences under "definition" and read back in initData, which checks the
 * matching box. A map from key to CheckBox lets saveDefinitionStatus check only the box whose key
 * equals the argument. The switch image is set from the static flag on open and swapped each time
 * the flag is flipped.
 */
package com.belvonor.cloudphone.ui.display;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.service.PingService;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;

import java.util.HashMap;

/**
 * 分辨率设置类
 *
 **/
public class DisplaySettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DisplaySettingActivity.class.getCanonicalName();
    /**
     * Links each definition key to its CheckBox. It is filled in initData, so saveDefinitionStatus
     * changes nothing before that runs.
     */
    private final HashMap<String, CheckBox> mResolutionCheckboxMap = new HashMap<>();
    private Boolean isDisplay = false;
    private String currentDefinition;


    @Override
    protected int setLayoutId() {
        return R.layout.activity_cloud_setting;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }


    /**
     * Wires the three rows to onClick, then restores the saved definition and the switch image.
     * The switch state comes from the static PhoneApp.isDisplay, so it reflects state held outside
     * this activity.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        //获取控件
        setTitleText(R.string.toolbar_title_definition_setting);
        CheckBox SDCheckBox = findViewById(R.id.sd_resolution_checkbox);
        CheckBox HDCheckBox = findViewById(R.id.hd_resolution_checkbox);
        CheckBox FHDCheckBox = findViewById(R.id.fhd_resolution_checkbox);
        ImageView realNetworkSpeed = this.findViewById(R.id.network_button);

        // These keys must be the same strings that onClick writes to preferences, because
        // saveDefinitionStatus compares them by string equality.
        mResolutionCheckboxMap.put("SD", SDCheckBox);
        mResolutionCheckboxMap.put("HD", HDCheckBox);
        mResolutionCheckboxMap.put("FHD", FHDCheckBox);
        //设置单击事件
        findViewById(R.id.definition_sd_rl).setOnClickListener(this);
        findViewById(R.id.definition_hd_rl).setOnClickListener(this);
        findViewById(R.id.definition_fhd_rl).setOnClickListener(this);
        //视图操作
        String definition = (String) PreferenceUtil.get(getApplicationContext(), "definition", "HD");
        this.currentDefinition = definition;
        saveDefinitionStatus(definition);
        realNetworkSpeed.setImageResource(PhoneApp.isDisplay ? R.mipmap.switch_open : R.mipmap.switch_close);
        LogUtils.iTag(TAG, "当前分辨率：" + PhoneApp.getPhoneDefinition());

        //通过监听事件控制开启与关闭
        realNetworkSpeed.setOnClickListener(v -> {
            // The flag is flipped first and the image is then chosen from its new value, so the
            // icon always matches the stored state.
            PhoneApp.isDisplay = !PhoneApp.isDisplay;
            if (PhoneApp.isDisplay) {
                LogUtils.iTag(TAG, "实时网速按钮开启");
                realNetworkSpeed.setImageResource(R.mipmap.switch_open);
            } else {
                LogUtils.iTag(TAG, "实时网速按钮关闭");
                realNetworkSpeed.setImageResource(R.mipmap.switch_close);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Any view other than the SD or HD row lands in the FHD branch. Only the three rows
        // register this listener in initData.
        if (v.getId() == R.id.definition_sd_rl) {
            // The checkboxes are updated before the preference is written. For example, tapping
            // the HD row checks HD, unchecks SD and FHD, and stores "HD".
            saveDefinitionStatus("SD");
            PreferenceUtil.put(getApplicationContext(), "definition", "SD");
            LogUtils.iTag(TAG, "选中的分辨率: SD");
        } else if (v.getId() == R.id.definition_hd_rl) {
            saveDefinitionStatus("HD");
            PreferenceUtil.put(getApplicationContext(), "definition", "HD");
            LogUtils.iTag(TAG, "选中的分辨率: HD");
        } else {
            saveDefinitionStatus("FHD");
            PreferenceUtil.put(getApplicationContext(), "definition", "FHD");
            LogUtils.iTag(TAG, "选中的分辨率: FHD");
        }
    }


    /**
     * 保存选中的清晰度
     */
    public void saveDefinitionStatus(String checkDefinition) {
        // Visits every entry and checks a box only when its key equals checkDefinition. A key that
        // is not in the map leaves all three boxes unchecked.
        mResolutionCheckboxMap.forEach((definition, checkBox) -> {
            checkBox.setChecked(TextUtils.equals(checkDefinition, definition));
        });
    }


    /**
     * 切换按钮点击事件
     * @param isChecked 状态
     */
    public void onCheckedChangeListener(boolean isChecked) {
        Intent intent = new Intent(DisplaySettingActivity.this, PingService.class);

        if (isChecked) {
            LogUtils.iTag(TAG, "显示信号强度");
        } else {
            LogUtils.iTag(TAG, "关闭信号强度");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
