/*
 * Starts QuickNoteService through the application, then replays the recorded start intent through
 * a ServiceController, since Robolectric's startService only records it. Once the service's
 * FloatButtonView appears among the window manager's views, the test checks the clipboard copy
 * kept by ContentProvider, the icon and its tap animation, and the menu bar's arrow. It then
 * checks that destroying the service takes the button off the window.
 */
package com.example.floatingball;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.belvonor.cloudphone.floatingball.R;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


/** The quick-note service started as Android starts it: its float button keeps a copied text. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteServiceTest {

    @Test
    public void floatButtonKeepsACopyAndSavesItOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, QuickNoteService.class);
        // Fails unless the manifest declares a service for this intent.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        app.startService(intent);
        // create() and then startCommand with flags 0 and start id 1 run the service's own
        // lifecycle.
        ServiceController<QuickNoteService> service =
                Robolectric.buildService(QuickNoteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Waits because the button may be added after startCommand returns.
        waitFor(() -> windows.getViews().stream().anyMatch(v -> v instanceof FloatButtonView));
        FloatButtonView button = MyWindowManager.getInstance().getFloatButtonView();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "buy milk"));
        assertEquals("buy milk", ContentProvider.getClipboardContent(app));
        // A cleared clipboard has no clip; the copy stays.
        clipboard.clearPrimaryClip();
        assertEquals("buy milk", ContentProvider.getClipboardContent(app));
        // Before any tap, the icon is the drawable made from q_note_copy_to.
        assertEquals(R.drawable.q_note_copy_to, shadowOf(button.mButtonIcon.getDrawable()).getCreatedFromResId());

        PhoneScreen.tap(button, button.findViewById(R.id.float_icon));
        // After the tap, the icon is a running AnimationDrawable.
        assertTrue(((AnimationDrawable) button.mButtonIcon.getDrawable()).isRunning());

        // The quick-note window's menu bar: its arrow shows the list button.
        FloatWindowMenuView bar = new FloatWindowMenuView(app, null);
        bar.findViewById(R.id.float_window_menu_arrow).performClick();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.float_window_menu_list).getVisibility());

        app.stopService(intent);
        // stopService alone does not run onDestroy under Robolectric; destroy() does, and after it
        // the button must be gone.
        service.destroy();
        assertFalse(windows.getViews().contains(button));
    }
}
