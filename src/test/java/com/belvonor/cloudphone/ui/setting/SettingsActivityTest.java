/*
 * Robolectric tests of the settings and display-quality screens. Clicking the switches flips
 * static PhoneApp flags, and the speaker switch also sends a broadcast carrying its new value. The
 * display screen saves the chosen quality under "definition" in preferences, keeps exactly one
 * checkbox ticked, and shows the saved choice on a newly built screen.
 */
package com.belvonor.cloudphone.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.display.DisplaySettingActivity;
import com.belvonor.cloudphone.utils.PermissionUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesFlipTheirFlagsAndTheSpeakerOneIsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the screen is built, so the test runs with them
        // already held.
        shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS_LOCATION);
        // The flags are static and persist across tests in the same process, so they are given
        // known starting values before the screen reads them.
        PhoneApp.isRepeatLocation = false;
        PhoneApp.isUseSpeaker = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.repeat_location_switch).performClick();
        assertEquals(true, PhoneApp.isRepeatLocation);
        settings.findViewById(R.id.speaker_switch).performClick();
        assertEquals(false, PhoneApp.isUseSpeaker);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is taken as the speaker one, since it is the most recent send
        // after the click.
        Intent speaker = sent.get(sent.size() - 1);
        assertEquals("com.belvonor.cloudphone.SPEAKER_ACTION", speaker.getAction());
        // The default is true, so this assertion fails if the extra is missing as well as if it is
        // wrong.
        assertEquals(false, speaker.getBooleanExtra("speaker_key", true));

        settings.findViewById(R.id.definition_setting).performClick();
        assertEquals(DisplaySettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayQualityIsSavedAsDefinition() {
        Application app = RuntimeEnvironment.getApplication();
        DisplaySettingActivity display = Robolectric.buildActivity(DisplaySettingActivity.class).setup().get();
        // With nothing saved under "definition", HD is checked, which matches the "HD" default
        // used in the reads below.
        assertEquals(true, ((CheckBox) display.findViewById(R.id.hd_resolution_checkbox)).isChecked());

        // A row click both saves the value and moves the check: FHD becomes checked and HD is
        // cleared.
        display.findViewById(R.id.definition_fhd_rl).performClick();
        assertEquals("FHD", PreferenceUtil.get(app, "definition", "HD"));
        assertEquals(true, ((CheckBox) display.findViewById(R.id.fhd_resolution_checkbox)).isChecked());
        assertEquals(false, ((CheckBox) display.findViewById(R.id.hd_resolution_checkbox)).isChecked());

        display.findViewById(R.id.definition_sd_rl).performClick();
        assertEquals("SD", PreferenceUtil.get(app, "definition", "HD"));
        // A new screen shows what was saved.
        DisplaySettingActivity again = Robolectric.buildActivity(DisplaySettingActivity.class).setup().get();
        assertEquals(true, ((CheckBox) again.findViewById(R.id.sd_resolution_checkbox)).isChecked());
    }
}
