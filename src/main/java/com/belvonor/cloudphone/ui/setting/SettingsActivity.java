/*
 * Settings menu screen. Three rows open the change-password, display and about screens, and two
 * image toggles flip the app-wide PhoneApp.isRepeatLocation and PhoneApp.isUseSpeaker flags,
 * swapping between the switch_open and switch_close images to match. The speaker toggle also
 * broadcasts its new value so other components can follow it.
 */
package com.belvonor.cloudphone.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.display.DisplaySettingActivity;
import com.belvonor.cloudphone.utils.PermissionUtils;

public class SettingsActivity extends BaseActivity {
    private static final String TITLE_TAG = "settingsActivity";


    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(R.string.toolbar_title_settings);
        findViewById(R.id.change_pwd).setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, ModifyPwdActivity.class)));

        findViewById(R.id.definition_setting).setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, DisplaySettingActivity.class)));

        findViewById(R.id.about).setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, AboutActivity.class)));

        ImageView repeatLocationSwitch = findViewById(R.id.repeat_location_switch);

        // Without location permission the switch shows off and the shared flag is forced to false,
        // whatever value it held before.
        if (PermissionUtils.hasPermissions(SettingsActivity.this, PermissionUtils.PERMISSIONS_LOCATION)) {
            if (PhoneApp.isRepeatLocation) {
                repeatLocationSwitch.setImageResource(R.mipmap.switch_open);
            } else {
                repeatLocationSwitch.setImageResource(R.mipmap.switch_close);
            }
        } else {
            repeatLocationSwitch.setImageResource(R.mipmap.switch_close);
            PhoneApp.isRepeatLocation = false;
        }

        // Flips the shared flag, then sets the image from its new value.
        repeatLocationSwitch.setOnClickListener(v -> {
            PhoneApp.isRepeatLocation = !PhoneApp.isRepeatLocation;

            if (PhoneApp.isRepeatLocation) {
                repeatLocationSwitch.setImageResource(R.mipmap.switch_open);
            } else {
                repeatLocationSwitch.setImageResource(R.mipmap.switch_close);
            }
        });

        ImageView speakerSwitch = findViewById(R.id.speaker_switch);
        speakerSwitch.setImageResource(PhoneApp.isUseSpeaker ? R.mipmap.switch_open : R.mipmap.switch_close);
        speakerSwitch.setOnClickListener((View v) -> {
            PhoneApp.isUseSpeaker = !PhoneApp.isUseSpeaker;

            if (PhoneApp.isUseSpeaker) {
                speakerSwitch.setImageResource(R.mipmap.switch_open);
            } else {
                speakerSwitch.setImageResource(R.mipmap.switch_close);
            }

            // Sent after the flag flips, carrying the new value under speaker_key; for example,
            // true when the switch now shows open.
            Intent intent = new Intent("com.belvonor.cloudphone.SPEAKER_ACTION");
            intent.putExtra("speaker_key", PhoneApp.isUseSpeaker);
            sendBroadcast(intent);
        });
    }

    @Override
    protected void backClick() {
        // The toolbar back action uses the standard back-press behaviour.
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

    @Override
    protected int setLayoutId() {
        return R.layout.activity_settings;
    }
}
