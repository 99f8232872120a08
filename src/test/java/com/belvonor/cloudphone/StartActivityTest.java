/*
 * Tests StartActivity's first-launch privacy dialog under Robolectric. Agreeing stores the
 * "privacy_protocol" flag and starts LoginActivity, and a later launch then skips the dialog.
 * Refusing stores false and finishes the activity. Each test builds the activity with setup() and
 * gets the dialog through privacyDialog. Overlay drawing is granted before every test; the last
 * test withdraws it, so agreeing first shows an AlertDialog asking for it, and its negative button
 * still leads on to login.
 */
package com.belvonor.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void overlayAllowed() {
        // With overlays granted, agreeing goes straight to login with no permission prompt in
        // between; the last test sets this back to false to reach that prompt.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Asserts that the latest dialog is a PrivacyProtocolDialog that is still showing, and returns
     * it, so a test fails here first if setup() did not open it.
     */
    private Dialog privacyDialog(ActivityController<StartActivity> controller) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyProtocolDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeOpensLoginAndTheDialogShowsOnce() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        privacyDialog(controller).findViewById(R.id.agree).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes only if agreeing wrote true.
        assertTrue((Boolean) PreferenceUtil.get(controller.get(), "privacy_protocol", false));

        // A second start goes straight on, without the dialog.
        ShadowDialog.reset();
        // Preferences live for the whole test, so this second activity sees the stored flag; the
        // reset above makes a null latest dialog prove that no dialog was shown this time.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refuseFinishes() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        privacyDialog(controller).findViewById(R.id.disagree).performClick();
        assertTrue(controller.get().isFinishing());
        // The default is true, so an absent key would fail this; it passes only if refusing
        // explicitly stored false.
        assertFalse((Boolean) PreferenceUtil.get(RuntimeEnvironment.getApplication(), "privacy_protocol", true));
    }

    @Test
    public void withoutOverlayPermissionAskFirstThenGoOn() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        privacyDialog(controller).findViewById(R.id.agree).performClick();
        // With overlays denied, the latest dialog after agreeing is the appcompat permission
        // prompt; the cast fails if something else was shown.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advancing the main looper by 3 s runs any posted or delayed step before the started
        // intent is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
