/*
 * Builds the forgotten-password screen under Robolectric and checks that the texts gathered from
 * its content view begin with the expected heading, which proves the layout was inflated.
 */
package com.belvonor.cloudphone.ui.login;

import static org.junit.Assert.assertTrue;

import com.belvonor.cloudphone.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Test
    public void screenShowsItsLayout() {
        ForgetPasswordActivity screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        assertTrue(Screens.texts(screen.findViewById(android.R.id.content)).startsWith("忘记密码？"));
    }
}
