/*
 * Takes the local phone list through one full cycle against the backend started by StandIn.start:
 * log in, see the empty list, add a phone through the add dialog, open it, then delete it through
 * the long-press confirm dialog. Both dialogs are fragments found by tag, and the activity is
 * recreated while each one is up. After each recreate, views are fetched again from screen.get(),
 * because the old activity's views no longer belong to the current screen. waitFor polls because
 * list changes arrive asynchronously.
 */
package com.belvonor.cloudphone.ui;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CloudPhone;

@RunWith(RobolectricTestRunner.class)
public class PhoneList2ActivityTest {

    /**
     * Setting the text is what drives the add button's enabled state checked below.
     */
    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void phoneIsAddedOpenedAndDeleted() throws Exception {
        // The backend and the login must be in place before the list screen is built, since the
        // screen loads on setup.
        StandIn.start(RuntimeEnvironment.getApplication());
        Screens.login("demo", "demo1234");
        ActivityController<PhoneList2Activity> screen = Robolectric.buildActivity(PhoneList2Activity.class).setup();
        waitFor(() -> screen.get().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        screen.get().findViewById(R.id.add_phone_btn).performClick();
        waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("add_phone_dialog") != null);
        // Each dialog outlives a rotation.
        screen.recreate();
        PhoneList2Activity list = screen.get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        View dialog = list.getSupportFragmentManager().findFragmentByTag("add_phone_dialog").getView();
        View add = dialog.findViewById(R.id.add_btn);
        // The add button waits for IP, port and display port.
        assertEquals(false, add.isEnabled());
        type(dialog, R.id.vm_ip, StandIn.HOST);
        type(dialog, R.id.vm_port, String.valueOf(CloudPhone.CONTROL_PORT));
        // IP and control port alone still leave the button off.
        assertEquals(false, add.isEnabled());
        type(dialog, R.id.vm_dport, String.valueOf(CloudPhone.DATA_PORT));
        type(dialog, R.id.vm_id, "1");
        type(dialog, R.id.vm_info, "测试机");
        assertEquals(true, add.isEnabled());
        add.performClick();
        // The new row appears only after the add completes asynchronously.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("测试机", ((TextView) rows.getChildAt(0).findViewById(R.id.phone_vm_info)).getText().toString());

        // A tap starts PhoneActivity with PhoneParams holding the typed id, IP and both ports.
        rows.getChildAt(0).performClick();
        Intent phone = shadowOf(list).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        PhoneParams params = phone.getParcelableExtra("key_phone_params");
        assertEquals("1", params.id);
        assertEquals(StandIn.HOST, params.ip);
        assertEquals(CloudPhone.CONTROL_PORT, params.cport);
        assertEquals(CloudPhone.DATA_PORT, params.dport);
        // The started intent is opened as a connected phone screen and finished straight away.
        PhoneScreen.openConnected(phone).finish();

        // A long press brings up the remove confirmation dialog.
        rows.getChildAt(0).performLongClick();
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("remove_phone_dlg") != null);
        screen.recreate();
        // The dialog fragment is looked up again after the recreate.
        DialogFragment confirm = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("remove_phone_dlg");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView left = screen.get().findViewById(R.id.recycler_view);
        // Done when the row is gone and the empty view is shown again.
        waitFor(() -> left.getChildCount() == 0 && screen.get().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }
}
